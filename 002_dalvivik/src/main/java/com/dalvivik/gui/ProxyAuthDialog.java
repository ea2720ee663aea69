/*
 * Shows a modal dialog that asks for a user name and password for a named server and returns them
 * as a two-element array. getCredentials builds the dialog and shows it; because the dialog is
 * modal, setVisible blocks until a button or the window close disposes it. actionPerformed sets
 * clickedOk, and getCredentials then reads the two text fields. It returns {user, password} after
 * OK, or null after Cancel or a closed window.
 */
package com.dalvivik.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ProxyAuthDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays false unless OK is pressed, so closing the window counts as a cancel.
	 */
	private boolean clickedOk = false;

	JButton cancelButton;
	JButton okButton;
	
	/**
	 * The password is turned from char[] into a String, and the user name is returned untrimmed;
	 * for example "bob" and "pw" give {"bob","pw"}.
	 */
	public static String[] getCredentials(JFrame parent, String proxyHost, String prompt)
	{
		String[] cred = new String[2];
		ProxyAuthDialog pad = new ProxyAuthDialog(parent, proxyHost, prompt);
		pad.setVisible(true);
		if(pad.clickedOk)
		{
			cred[0] = (pad.txtSnicwall.getText());
			cred[1] = String.valueOf(pad.txtPassword.getPassword());
			return cred;
		}
		else
			return null;
	}
	

	private final JPanel contentPanel = new JPanel();
	/**
	 * User name field, read by getCredentials after the dialog closes.
	 */
	private JTextField txtSnicwall;
	private JPasswordField txtPassword;
	private static final String OK = "ok";
	private static final String CANCEL = "cancel";
	
	public ProxyAuthDialog(JFrame parent, String proxyHost, String prompt) {
		// The true argument makes the dialog modal, which is what lets getCredentials read the
		// result right after setVisible.
		super(parent, "Authentication Required", true);
		getContentPane().setLayout(new BorderLayout());
		JPanel promptPanel = new JPanel();
		getContentPane().add(promptPanel, BorderLayout.NORTH);
		
		JTextArea textArea = new JTextArea();
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 12));
		textArea.setEditable(false);
		textArea.setBackground(UIManager.getColor("Button.background"));
		textArea.setColumns(40);
		textArea.setWrapStyleWord(true);
		textArea.setRows(2);
		textArea.setLineWrap(true);
		// The server name and its prompt are placed in a read-only, word-wrapped text area above
		// the fields.
		textArea.setText("The server "+proxyHost +" requires a username and password. The server says: "+ prompt +".");
		textArea.setPreferredSize(new Dimension(330,50));
		textArea.setMaximumSize(new Dimension(330,60));
		promptPanel.add(textArea);
		
		
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{20, 60, 60, 60, 60, 60, 0};
		gbl_contentPanel.rowHeights = new int[]{10, 30, 30, 10};
		gbl_contentPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel lblSnicwall = new JLabel("User name:");
			GridBagConstraints gbc_lblSnicwall = new GridBagConstraints();
			gbc_lblSnicwall.gridwidth = 2;
			gbc_lblSnicwall.insets = new Insets(0, 0, 5, 10);
			gbc_lblSnicwall.gridx = 1;
			gbc_lblSnicwall.gridy = 1;
			contentPanel.add(lblSnicwall, gbc_lblSnicwall);
		}
		{
			txtSnicwall = new JTextField();
			GridBagConstraints gbc_txtSnicwall = new GridBagConstraints();
			gbc_txtSnicwall.insets = new Insets(0, 0, 5, 0);
			gbc_txtSnicwall.gridwidth = 2;
			gbc_txtSnicwall.fill = GridBagConstraints.BOTH;
			gbc_txtSnicwall.gridx = 3;
			gbc_txtSnicwall.gridy = 1;
			contentPanel.add(txtSnicwall, gbc_txtSnicwall);
			txtSnicwall.setColumns(10);
		}
		{
			JLabel lblPassword = new JLabel("Password:");
			GridBagConstraints gbc_lblPassword = new GridBagConstraints();
			gbc_lblPassword.gridwidth = 2;
			gbc_lblPassword.insets = new Insets(5, 0, 0, 10);
			gbc_lblPassword.gridx = 1;
			gbc_lblPassword.gridy = 2;
			contentPanel.add(lblPassword, gbc_lblPassword);
		}
		{
			txtPassword = new JPasswordField();
			GridBagConstraints gbc_txtPassword = new GridBagConstraints();
			gbc_txtPassword.insets = new Insets(5, 0, 0, 0);
			gbc_txtPassword.gridwidth = 2;
			gbc_txtPassword.fill = GridBagConstraints.BOTH;
			gbc_txtPassword.gridx = 3;
			gbc_txtPassword.gridy = 2;
			contentPanel.add(txtPassword, gbc_txtPassword);
			txtPassword.setColumns(10);
		}
	
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

			getContentPane().add(buttonPane, BorderLayout.SOUTH);

			okButton = new JButton("OK");
			okButton.setActionCommand("ok");
			okButton.addActionListener(this);
			buttonPane.add(okButton);
			// The default button makes Enter in either field act as OK.
			getRootPane().setDefaultButton(okButton);

			cancelButton = new JButton("Cancel");
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			buttonPane.add(cancelButton);

		}
		// DISPOSE_ON_CLOSE ends the modal wait without touching clickedOk.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.pack();
		this.setLocationRelativeTo(parent);
		this.setResizable(false);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		
		// Both buttons dispose the dialog; getCredentials can still read the fields
		// afterwards.
		if("ok".equals(e.getActionCommand()))
		{
			clickedOk = true;
			this.dispose();
		}
		else if("cancel".equals(e.getActionCommand()))
		{
			clickedOk = false;
			this.dispose();
		}
		else
		{
			// Any other command is only printed, and the dialog stays open.
			System.out.println("event:"+ e.getActionCommand());
		}
	}

}
