/*
 * A modal dialog collects a user name and an assistance code and passes them to the
 * VirtualAssistControl singleton. The constructor builds the layout, packs the dialog and shows
 * it, so constructing it blocks the caller until the dialog is disposed. OK accepts only two
 * non-empty trimmed values, stores them with setUsername and setSupportCode, and disposes the
 * dialog. Cancel disposes it without storing anything, so callers read the result back from
 * VirtualAssistControl.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;
import com.dalvivik.VirtualAssistControl;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ExUserNameDialog : 
 * This is a new dialog that allow user to enter user name.
 */
public class ExUserNameDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private Image largeIcon;
	private JButton okButton;
	/**
	 * Action commands that actionPerformed uses to tell the two buttons apart.
	 */
	private final static String CANCEL = "cancel";
	private final static String OK = "ok";
	private JButton cancelButton;
	private JTextField tbUsername;
	private JTextField tbSupportcode;

	private VirtualAssistControl vaControl;

	public ExUserNameDialog(Frame owner)
	{
		// Make it a modal dialog box
		super(owner, "Authentication", true);

		setResizable(false);

		/* Retrieve the images */
		largeIcon = VirtualAssist.loadImage("img/va.png");

		/* I need these buttons... */
		okButton = new JButton("OK");
		okButton.setActionCommand(OK);
		okButton.addActionListener(this);

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener(this);

		/* and these...*/
		tbUsername = new JTextField(18);

		tbSupportcode = new JTextField(18);
		
		// Pressing Enter in either text field fires OK.
		getRootPane().setDefaultButton(okButton);
                                                       
		/* Layout the components */
		JPanel cp = new JPanel();
		setContentPane(cp);
		cp.setLayout(new GridBagLayout());

		// One constraints object is reused for every component. Any field not reset before an add
		// keeps its previous value.
		GridBagConstraints cons = new GridBagConstraints();

		// x, y, The grid coordinates of the component
		cons.anchor = GridBagConstraints.NORTHWEST;
		cons.insets = new Insets(10, 10, 5, 5);
		// With gridx and gridy left at their defaults, the icon takes the first cell and spans
		// rows 0 and 1 of column 0.
		cons.gridheight = 2; // The number of grid cells in height
		cons.gridwidth = 1; // The number of grid cells in width
		// This weight also applies to every later component until it is set back to 0 for the
		// button row.
		cons.weighty = 80; // The number of units of system space in the x or y
		// direction

		cp.add(new JLabel(new ImageIcon(largeIcon)), cons);

		cons.gridx = 1;
		cons.gridy = 0;
		// The two prompt labels span columns 1 and 2 beside the icon.
		cons.gridwidth = 2;
		cons.gridheight = 1;
		cons.anchor = GridBagConstraints.SOUTHWEST;
		cons.insets = new Insets(10, 5, 0, 10);
		cp.add(new JLabel("Enter information needed for"), cons);

		cons.gridx = 1;
		cons.gridy = 1;
		cons.gridwidth = 2;
		cons.gridheight = 1;
		cons.anchor = GridBagConstraints.SOUTHWEST;
		cons.insets = new Insets(0, 5, 5, 10);
		cp.add(new JLabel("customer authentication : "), cons);

		cons.gridx = 0;
		cons.gridy = 2;
		cons.gridwidth = 1;
		cons.gridheight = 1;				
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = new Insets(5, 10, 10, 5);
		cp.add(new JLabel("User Name  :"), cons);

		cons.gridx = 1;
		cons.gridy = 2;
		cons.gridwidth = 2;
		cons.gridheight = 1;		
        // No fill keeps the field at its 18-column preferred width.
        cons.fill = GridBagConstraints.NONE;
		cons.insets = new Insets(5, 10, 10, 5);
		cp.add(tbUsername, cons);

		cons.gridx = 0;
		cons.gridy = 3;
		cons.gridwidth = 1;
		cons.gridheight = 1;	
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = new Insets(5, 10, 10, 5);
		cp.add(new JLabel("Assistance Code :"), cons);

		cons.gridx = 1;
		cons.gridy = 3;
		cons.gridwidth = 2;
		cons.gridheight = 1;	
        cons.fill = GridBagConstraints.NONE;
		cons.insets = new Insets(5, 10, 10, 5);
		cp.add(tbSupportcode, cons);

		cons.gridx = 1;
		cons.gridy = 4;
		cons.gridwidth = 1;
		// Zero vertical weight for the OK and Cancel buttons, which share row 4.
		cons.weighty = 0;
		cons.anchor = GridBagConstraints.SOUTHEAST;
		cons.insets = new Insets(5, 5, 10, 10);

		cp.add(okButton, cons);

		cons.gridx = 2;
		cons.gridy = 4;
		cons.gridwidth = 1;
		cons.weighty = 0;
		cons.anchor = GridBagConstraints.SOUTHWEST;
		cons.insets = new Insets(5, 5, 10, 10);

		cp.add(cancelButton, cons);

		cp.validate();

		/* Show the Dialog */
		pack();

		setLocationRelativeTo(owner);
		// Because the dialog is modal, this call does not return until it is disposed. vaControl
		// is therefore still unset while the dialog is showing, and actionPerformed fetches the
		// instance itself.
		setVisible(true);

		vaControl = VirtualAssistControl.getInstance();
	}

	/**
	 * Handle the ok and cancel actions
	 */
	public void actionPerformed(ActionEvent e)
	{
		// OK checks the fields in order and stops at the first empty one.
		if (OK.equals(e.getActionCommand()))
		{
			/*
			 * Need to update a user.
			 */
			if ("".equals(tbUsername.getText().trim()))
			{
				JOptionPane.showMessageDialog(this, "Please fill in a user name.");
				return;
			}

			if ("".equals(tbSupportcode.getText().trim()))
			{
				JOptionPane.showMessageDialog(this, "Please fill in a valid Assistance Code.");
				return;
			}

			vaControl = VirtualAssistControl.getInstance();
			// The trimmed values are stored, so surrounding spaces never reach the control.
			vaControl.setUsername(tbUsername.getText().trim());
			vaControl.setSupportCode(tbSupportcode.getText().trim());

			// Disposing ends the modal wait, and the constructor then returns to its caller.
			dispose();
		}
		else if (CANCEL.equals(e.getActionCommand()))
		{
			// Cancel stores nothing, so any name or code VirtualAssistControl already held stays
			// as it was.
			vaControl = VirtualAssistControl.getInstance();

			setVisible(false);
			dispose();
		}
	}
}
