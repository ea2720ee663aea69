package com.dalvivik.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A modal dialog that provides a simple way to obtain password input
 * from the user.
 */
public class PasswordDialog extends JDialog implements ActionListener, 
	DocumentListener 
{
	private static final long serialVersionUID = 1L;
	
	private SecurePasswordField passwordField;
	private JButton okButton;
	private JButton cancelButton;
	private boolean clickedOk = false;
	
	private static final String OK = "ok";
	private static final String CANCEL = "cancel";

	/**
	 * Obtain a password input from the user and return it.
	 * 
	 * @param parentFrame
	 *            - the frame on which to center the dialog.
	 * @param label
	 *            - the message shown above the password field.
	 * @param title
	 *            - the dialog title.
	 * @return the character array input from the user, or null if cancelled.
	 */
	public static char[] getPassword(Frame parentFrame, String label, String title) {
		PasswordDialog dialog = new PasswordDialog(parentFrame, label, title);
		// The dialog is modal, so this blocks until OK or Cancel hides it or the window is closed.
		dialog.setVisible(true);

		char[] password = null;
		
		// Closing the window leaves clickedOk false, so the method returns null, the same as
		// Cancel.
		if (dialog.clickedOk) {
			password = dialog.passwordField.getPassword();
		}

		// Runs after the password is read, because it wipes the field.
		dialog.clearPassword();
		
		return password;
	}
	
	/**
	 * Construct a new JDialog with contents appropriate for password request.
	 * 
	 * @param parent
	 *            frame on which to center this dialog.
	 * @param label
	 *            Message to display to the user before prompting for password
	 *            entry.
	 * @param title
	 *            the dialog title.
	 */
	private PasswordDialog(Frame parent, String label, String title) {
		super( parent, title, true );
		setResizable( false );
		
		JPanel innerPanel = new JPanel(new GridBagLayout());
		
		setContentPane(innerPanel);
		okButton = new JButton("OK");
		okButton.setActionCommand(OK);
		okButton.addActionListener( this );
		// OK stays disabled, and Enter does nothing, until the field holds at least one character.
		// This is kept up by passwordChanged.
		okButton.setEnabled(false);
		getRootPane().setDefaultButton(okButton);

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener( this );

		GridBagConstraints gBC = new GridBagConstraints();
		gBC.insets = new Insets(5,5,5,5);
		gBC.gridy = 0;
		gBC.gridx = 0;
		gBC.gridwidth = 2;
		gBC.gridheight = 1;
		gBC.fill = GridBagConstraints.HORIZONTAL;
		innerPanel.add(new JLabel(label),gBC);
		
		gBC.gridy = 1;
		
		passwordField = new SecurePasswordField();
		passwordField.getDocument().addDocumentListener(this);
		innerPanel.add(passwordField, gBC);
		
	    gBC.gridy = 2;
	    gBC.gridwidth = 1;
	    gBC.anchor = GridBagConstraints.SOUTHEAST;
	    gBC.fill = GridBagConstraints.NONE;
	    // The OK column takes almost all spare width. With its southeast anchor this pushes both
	    // buttons to the right.
	    gBC.weightx = 100.0;
	    innerPanel.add(okButton, gBC);

	    gBC.gridx = 1;
	    gBC.weightx = 1.0;
	    innerPanel.add(cancelButton, gBC);
	    
	    innerPanel.validate();
		pack();
		
		// Widens a narrow dialog to 90% of the parent. A parent 500 wide gives at least 450.
		if( parent != null  && getWidth() < parent.getWidth() *.9 )
		{
			setSize( (int) ( parent.getWidth() *.9 ), getHeight() );
			innerPanel.validate();
		}

		setLocationRelativeTo( parent );
	}

	public void actionPerformed(ActionEvent ae) {

		if (OK.equals(ae.getActionCommand())) 
		{
			clickedOk = true;
			setVisible(false);
		} 
		else if (CANCEL.equals(ae.getActionCommand())) 
		{
			clickedOk = false;
			setVisible(false);
		}
	}
	
	public void clearPassword() {
		passwordField.clear();
	}

	/**
	 * Every kind of document change rechecks whether OK may be enabled.
	 */
	public void changedUpdate(DocumentEvent event) {
		passwordChanged();
	}

	public void insertUpdate(DocumentEvent event) {
		passwordChanged();
	}

	public void removeUpdate(DocumentEvent event) {
		passwordChanged();
	}
	
	public void passwordChanged() {
		okButton.setEnabled(passwordField.getPasswordLength() > 0);
	}
}
