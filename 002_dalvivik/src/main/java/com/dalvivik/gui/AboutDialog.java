package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * About Dialog Class
 */
public class AboutDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private Image largeIcon = null;
	private JButton okButton;
	
	public AboutDialog (Frame frame) {
		super(frame, "About Secure Virtual Assist", true);
		setResizable(false);
		largeIcon = VirtualAssist.loadImage("img/va.png");
		okButton  = new JButton("OK");
		okButton.setActionCommand(OK);
		okButton.addActionListener(this);
		getRootPane().setDefaultButton(okButton);
		JPanel contentPanel = new JPanel();
		this.setContentPane(contentPanel);
		contentPanel.setLayout(new GridBagLayout());
		// One constraints object is reused for every cell, so each block below sets only the
		// fields it changes and inherits the rest from the block before it. Reordering the blocks
		// changes the layout.
		GridBagConstraints gridc = new GridBagConstraints();
		gridc.anchor 		= GridBagConstraints.NORTHWEST;
		gridc.insets 		= new Insets(10, 10, 5, 5);
		// The icon spans rows 0 and 1, beside the title and version lines in column 1.
		gridc.gridheight 	= 2;
		gridc.weighty 		= 80.0;
		contentPanel.add(new JLabel(new ImageIcon (largeIcon)), gridc);
		
		gridc.gridy      	= 2;
		gridc.gridheight 	= 1;
		gridc.gridwidth  	= 3;
		gridc.fill       	= GridBagConstraints.HORIZONTAL;
		gridc.insets 		= new Insets(0, 10, 0, 10);
		contentPanel.add(new JSeparator(SwingConstants.HORIZONTAL), gridc);
		
		gridc.gridy      	= 3;
		gridc.gridwidth  	= 2;
		gridc.fill       	= GridBagConstraints.NONE;
		gridc.insets 		= new Insets(5, 10, 10, 5);
		contentPanel.add(new JLabel("\u00A9 2015 DalviVik"),gridc);
		
		gridc.gridx      	= 1;
		gridc.gridy      	= 0;
		gridc.anchor 		= GridBagConstraints.SOUTHWEST;
		gridc.weighty 		= 40.0;
		gridc.insets 		= new Insets(10, 5, 5, 10);
		contentPanel.add(new JLabel("DalviVik SSL-VPN Secure Virtual Assist"), gridc);
		
		gridc.gridy      	= 1;
		gridc.anchor 		= GridBagConstraints.NORTHWEST;
		gridc.insets 		= new Insets(0, 5, 5, 10);
		// With no version, the cell gets an empty panel, added with default constraints rather
		// than gridc.
		if (VirtualAssist.getVersion() != null) {
			contentPanel.add(new JLabel("Version: "+VirtualAssist.getVersion()), gridc);
		} else {
			contentPanel.add(new JPanel());
		}
		
		gridc.gridx      	= 2;
		gridc.gridy      	= 3;
		gridc.gridwidth  	= 1;
		gridc.weighty 		= 0;
		gridc.anchor 		= GridBagConstraints.NORTHEAST;
		gridc.insets 		= new Insets(5, 5, 10, 10);
		contentPanel.add(okButton, gridc);
		contentPanel.validate();
		// pack sizes the dialog to the components' preferred sizes; because the dialog is not
		// resizable, the user cannot change that size.
		pack();
	}
	
	private static final String OK = "ok";
	
	/**
	 * OK only hides the dialog and does not dispose it, so the same instance can be shown again.
	 */
	public void actionPerformed (ActionEvent e) {
		String cmd = e.getActionCommand();
		if (OK.equals(cmd)) {
			this.setVisible(false);
		}
	}

}
