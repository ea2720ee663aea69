/*
 * Modal dialog that asks for a new PIN twice and returns it only when OK was pressed. The static
 * getNewPin builds the dialog, blocks on setVisible, reads the result, then disposes of the dialog
 * and wipes both fields. Document listeners on both fields check the entries again after every
 * edit to enable or disable OK.
 */
package com.dalvivik.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RsaNewPinDialog extends JDialog implements ActionListener, DocumentListener {

	private static final long serialVersionUID = 1L;

	private SecurePasswordField pin1;
	private SecurePasswordField pin2;
	private JButton okButton;
	private JButton cancelButton;
	private boolean clickedOk = false;
	
	private static final String OK = "ok";
	private static final String CANCEL = "cancel";

	/**
	 * Returns a fresh copy of the PIN, which belongs to the caller. It returns null when Cancel
	 * was pressed or the window was closed, because clickedOk stays false in those cases. Clearing
	 * the fields afterward does not affect the returned copy.
	 */
	public static char[] getNewPin(Frame parent, String message) {
		RsaNewPinDialog dialog = new RsaNewPinDialog(parent, message);
		dialog.setVisible(true);		// Blocks until dialog is closed
		char[] newPin = dialog.getPin();
		dialog.dispose();
		dialog.clearPinFields();
		return newPin;
	}
	
	private RsaNewPinDialog(Frame parent, String message) {
		super(parent, "New PIN", true);
		
		setResizable(false);
		
		JPanel contents = new JPanel(new GridBagLayout());
		setContentPane(contents);
		
		okButton = new JButton("OK");
		okButton.setActionCommand(OK);
		okButton.addActionListener(this);
		okButton.setEnabled(false);
		
		getRootPane().setDefaultButton(okButton);
		
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener(this);
		
		// Row 0 holds the message across three columns. Rows 1 and 2 hold the labels in column 0
		// and the fields spanning columns 1 and 2. Row 3 holds OK in column 1 and Cancel in column
		// 2.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridy = 0; 
		c.gridx = 0;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		contents.add(new JLabel(message), c);
		
		c.gridy = 1; 
		c.gridwidth = 1;
		contents.add(new JLabel("Enter new PIN:"), c);
		
		c.gridy = 2; 
		contents.add(new JLabel("Re-enter new PIN:"), c);

		c.gridx = 1; 
		c.gridy = 1; 
		c.gridwidth = 2;
		pin1 = new SecurePasswordField();
		pin1.getDocument().addDocumentListener(this);
		contents.add(pin1, c);
		
		c.gridy = 2; 
		pin2 = new SecurePasswordField();
		pin2.getDocument().addDocumentListener(this);
		contents.add(pin2, c);

		// Row of buttons below the input fields
		c.gridy = 3;
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.fill = GridBagConstraints.NONE;
		
		c.gridwidth = 1;
		contents.add(okButton, c);
		c.gridx = 2;
		contents.add(cancelButton, c);
		
		contents.validate();
		pack();
		
		setLocationRelativeTo(parent);
	}

	private void clearPinFields() {
		pin1.clear();
		pin2.clear();
	}
	
	private char[] getPin() {
		if (clickedOk) {
			return pin1.getPassword();
		} else {
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (OK.equals(e.getActionCommand())) {
			clickedOk = true;
			setVisible(false);
		} else if (CANCEL.equals(e.getActionCommand())) {
			clickedOk = false;
			setVisible(false);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		pinChanged();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		pinChanged();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		pinChanged();
	}
	
	/**
	 * OK is enabled only for non-empty, equal entries; for example, 1234 and 123 keep it disabled.
	 * getPassword returns copies, so zeroing them leaves the fields' contents intact.
	 */
	public void pinChanged() {
		char[] pin1Contents = pin1.getPassword();
		char[] pin2Contents = pin2.getPassword();
		okButton.setEnabled(pin1Contents.length > 0 && pin2Contents.length > 0 && Arrays.equals(pin1Contents, pin2Contents));
		
		// Zero out the return values of getPassword right away
		Arrays.fill(pin1Contents, (char) 0);
		Arrays.fill(pin2Contents, (char) 0);
	}

}
