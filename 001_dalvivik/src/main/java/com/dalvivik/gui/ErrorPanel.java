/*
 * Shows a message in a fixed 380 by 52 box painted in one of two styles, error or success.
 * setStatus picks the border, background and text colours plus the icon, and paintComponent draws
 * them. setVisible hides only the text and painted box while isVisible keeps reporting true, so
 * the panel keeps its place in a layout whether or not a message is shown.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ErrorPanel extends JPanel {

	public static final int ERROR = 0;
	public static final int SUCCESS = 1;
	private static final Color BORDER_COLOR_ERROR = new Color(0x917f7f);
	private static final Color BACKGROUND_COLOR_ERROR = new Color(0xf2e4e4);
	private static final Color TEXT_COLOR_ERROR = new Color(0x990000);
	private static final Color BORDER_COLOR_SUCCESS = new Color(0x82917f);
	private static final Color BACKGROUND_COLOR_SUCCESS = new Color(0xe6f2e4);
	private static final Color TEXT_COLOR_SUCCESS = new Color(0x009900);
	private static final Image ICON_ERROR = NetExtender.loadImage("img/alert_error.gif");
	private static final Image ICON_SUCCESS = NetExtender.loadImage("img/alert_success.gif");

	private JTextArea messageDisplay;
	private Color borderColor;
	private Color backgroundColor;
	private Color textColor;
	private Image icon;
	private boolean visible;

	public ErrorPanel() {
		this(ERROR);
	}

	public ErrorPanel(int status) {
		super();

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// Starts with two empty lines; setStatus below overrides the red foreground.
		messageDisplay = new JTextArea("\n\n");
		messageDisplay.setFont(NetExtenderRootPanel.FONT);
		messageDisplay.setForeground(Color.RED);
		messageDisplay.setEditable(false);
		messageDisplay.setWrapStyleWord(true);
		messageDisplay.setLineWrap(true);
		messageDisplay.setMaximumSize(new Dimension(330, 38));
		messageDisplay.setMinimumSize(new Dimension(330, 38));
		messageDisplay.setPreferredSize(new Dimension(330, 38));

		setMaximumSize(new Dimension(380, 52));
		setMinimumSize(new Dimension(380, 52));
		setPreferredSize(new Dimension(380, 52));
		
		// The 40-pixel gap on the left leaves room for the icon drawn in paintComponent.
		add(Box.createRigidArea(new Dimension(40, 0)));
		add(messageDisplay);
		
		setStatus(status);
	}

	public void setStatus(int status) {
		switch (status) {
		case ERROR:
			borderColor = BORDER_COLOR_ERROR;
			backgroundColor = BACKGROUND_COLOR_ERROR;
			textColor = TEXT_COLOR_ERROR;
			icon = ICON_ERROR;
			break;
		case SUCCESS:
			borderColor = BORDER_COLOR_SUCCESS;
			backgroundColor = BACKGROUND_COLOR_SUCCESS;
			textColor = TEXT_COLOR_SUCCESS;
			icon = ICON_SUCCESS;
			break;
		default:
			// Only ERROR and SUCCESS are accepted; any other value throws and leaves the previous
			// style partly unchanged only if set before this point.
			throw new IllegalArgumentException("Status must be ErrorPanel.ERROR or ErrorPanel.SUCCESS");
		}

		messageDisplay.setBackground(backgroundColor);
		messageDisplay.setForeground(textColor);
	}

	public void setText(String msg) {
		messageDisplay.setText(msg);
	}
	
	/**
	 * Always true, so layouts keep reserving this panel's space; the real state is held in the
	 * visible field.
	 */
	public boolean isVisible() {
		return true;
	}
	
	/**
	 * Hides or shows only the text and the opaque background, leaving the panel itself laid out.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		messageDisplay.setVisible(visible);
		setOpaque(visible);
		repaint();
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (!visible)
			return;
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
		// The icon is drawn 10 pixels down inside the 40-pixel left gap, and the border is drawn
		// last so it lies over the filled background.
		g.drawImage(icon, 0, 10, this);
		g.setColor(borderColor);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
