/*
 * Shows a fixed "Disconnecting..." message above an indeterminate progress bar inside a light grey
 * box with a 30-pixel padding border. Apart from construction, only activated changes anything,
 * resizing the bar once the panel has a width.
 */
package com.dalvivik.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class DisconnectingPanel extends NXPanel {
	
	private static final long serialVersionUID = 1L;
	private JLabel label;
	private JProgressBar progress;
	

	public DisconnectingPanel() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(Box.createRigidArea(new Dimension(0, 80)));
		Box box = new Box(BoxLayout.Y_AXIS);
		box.setBackground(new Color(0xf8f8f8));
		box.setAlignmentX(0.5f);
		box.setBorder(new CompoundBorder(
				new LineBorder(new Color(0xdadada)),
				new MatteBorder(30, 30, 30, 30, box.getBackground())));
		box.setOpaque(true);

		label = new JLabel("Disconnecting...", SwingConstants.LEADING);
		label.setAlignmentX(0.0f);

		progress = new JProgressBar();
		progress.setIndeterminate(true);
		progress.setOpaque(false);
		progress.setMinimumSize(new Dimension(360, 20));
		progress.setMaximumSize(new Dimension(360, 20));
		progress.setPreferredSize(new Dimension(360, 20));
		progress.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		box.add(label);
		box.add(progress);
		add(box);
	}

	@Override
	public void activated() {
		// Sets the bar's minimum width to 80% of the panel width, for example 500 pixels gives
		// 400; maximum and preferred stay at 360.
		progress.setMinimumSize(new Dimension((int)(getWidth() * 0.8), 20));
	}
}
