/*
 * A modal Swing dialog warns that a site's security certificate has a problem and lets the user
 * choose Accept, Cancel, Always Trust or View Certificate. showCertDialog builds the dialog,
 * resets the shared static result to 0, and shows it. That call blocks until a button hides the
 * dialog or the title bar closes it, and then result is returned: 1 for Accept, 0 for Cancel, 2
 * for Always Trust. initComponents lays out a title row, a warning row and a button row. Each
 * button carries an action command that actionPerformed matches to set result. View Certificate
 * opens the detail view and leaves this dialog open.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class CertificateDialog extends JDialog implements ActionListener
{
	/**
	 * Stacks the title panel and the certificate panel vertically in the centre of the dialog; the
	 * button row goes to the south of the content pane instead.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * This field is static, so all dialogs share it. showCertDialog starts each dialog from
	 * Cancel, so closing it from the title bar means Cancel, and reads it after the modal dialog
	 * returns.
	 */
	public static int result = 0;
	private static final Logger logger = Logger.getLogger(CertificateDetail.class.getName());

	/**
	 * Starts with a default warning text, which the constructor replaces only when a non-empty
	 * message is passed.
	 */
	private JTextArea txWarning;
	/**
	 * Pixel sizes used for preferred sizes, for example each row is LINE_WIDTH wide. They are
	 * static but not final, so a change affects only dialogs built afterwards.
	 */
	public static int LINE_WIDTH = 510;
	public static int TEXT_HEIGHT = 80;
	public static int LINE_HEIGHT = 30;
	public static int BUTTON_WIDTH = 120;
	/**
	 * Action commands given to the buttons and compared in actionPerformed.
	 */
	public static final String YES = "YES";
	public static final String NO = "NO";
	public static final String TRUST = "TRUST";
	public static final String VIEWCERT = "VIEWCERT";
	/**
	 * Shows the alert icon and is set as the label for txWarning.
	 */
	public JLabel lblCA;
	
	private Image largeIcon = VirtualAssist.loadImage("img/va.png");
	private Image alertIcon = VirtualAssist.loadImage("img/alert.gif");

	/**
	 * Create the dialog.
	 */
	public CertificateDialog(JFrame parent, String title, String msg)
	{
		// The true flag makes the dialog modal, so setVisible(true) in showCertDialog blocks until
		// the dialog is hidden.
		super(parent, title, true);
		initComponents();
		// msg must be non-null; an empty string keeps the default warning text.
		if (msg.length() > 0)
		{
			txWarning.setText(msg);
		}
	}

	private void initComponents()
	{
		getContentPane().setLayout(new BorderLayout());
		setResizable(false);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel panelTitle = new JPanel();
		panelTitle.setBorder(new EmptyBorder(5, 0, 15, 0));
		panelTitle.setBackground(UIManager.getColor("Button.background"));
		contentPanel.add(panelTitle);
		panelTitle.setLayout(new BorderLayout(5, 0));
		panelTitle.add(new JLabel(new ImageIcon(largeIcon)), BorderLayout.WEST);

		JTextArea txCAHint = new JTextArea();
		txCAHint.setBackground(UIManager.getColor("Button.background"));
		txCAHint.setFont(new Font("Dialog", Font.PLAIN, 12));
		txCAHint.setLineWrap(true);
		txCAHint.setWrapStyleWord(true);
		txCAHint.setEditable(false);
		txCAHint
				.setText("Information you exchange with this site cannot be viewed or changed by others. However, there is a problem with the site's security certificate.");
		panelTitle.add(txCAHint, BorderLayout.CENTER);

		panelTitle.setPreferredSize(new Dimension(LINE_WIDTH, TEXT_HEIGHT));

		JPanel panelCA = new JPanel();
		panelCA.setBorder(new EmptyBorder(0, 0, 15, 0));
		panelCA.setBackground(UIManager.getColor("Button.background"));
		contentPanel.add(panelCA);
		GridBagLayout gbl_panelCA = new GridBagLayout();
		// Four columns and five rows. Column 2 alone has weight 1.0, so any extra width goes to
		// the warning text area.
		gbl_panelCA.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_panelCA.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		gbl_panelCA.columnWeights = new double[] { 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_panelCA.rowWeights = new double[] { 1.0, 1.0, 1.0, 0.0, Double.MIN_VALUE };
		panelCA.setLayout(gbl_panelCA);

		// A blank label in column 0 indents rows 0 to 2 from the panel edge.
		JLabel lblFirst = new JLabel("  ");
		GridBagConstraints gbc_lblFirst = new GridBagConstraints();
		gbc_lblFirst.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirst.gridx = 0;
		gbc_lblFirst.gridy = 0;
		panelCA.add(lblFirst, gbc_lblFirst);

		GridBagConstraints gbc_lblCA = new GridBagConstraints();
		gbc_lblCA.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCA.insets = new Insets(0, 0, 5, 5);
		gbc_lblCA.gridx = 1;
		gbc_lblCA.gridy = 0;
		lblCA = new JLabel(new ImageIcon(alertIcon));
		panelCA.add(lblCA, gbc_lblCA);

		txWarning = new JTextArea();
		lblCA.setLabelFor(txWarning);
		txWarning.setBackground(UIManager.getColor("Button.background"));
		txWarning.setFont(new Font("Dialog", Font.PLAIN, 12));
		txWarning.setLineWrap(true);
		txWarning.setWrapStyleWord(true);
		txWarning.setEditable(false);
		txWarning
				.setText("The security certificate not trust. View the certificate to determine whether you want to trust the certifying authority.");

		GridBagConstraints gbc_textArea = new GridBagConstraints();
		gbc_textArea.insets = new Insets(0, 0, 5, 0);
		gbc_textArea.fill = GridBagConstraints.BOTH;
		gbc_textArea.gridx = 2;
		gbc_textArea.gridy = 0;
		panelCA.add(txWarning, gbc_textArea);
		// Height is TEXT_HEIGHT plus half of it, which is 80 + 40 = 120 pixels with the defaults.
		panelCA.setPreferredSize(new Dimension(LINE_WIDTH, TEXT_HEIGHT
				+ (TEXT_HEIGHT / 2)));

		JLabel lblSecond = new JLabel(" ");
		GridBagConstraints gbc_lblSecond = new GridBagConstraints();
		gbc_lblSecond.insets = new Insets(0, 0, 5, 5);
		gbc_lblSecond.gridx = 0;
		gbc_lblSecond.gridy = 1;
		panelCA.add(lblSecond, gbc_lblSecond);

		JLabel lblThird = new JLabel("     ");
		GridBagConstraints gbc_lblThird = new GridBagConstraints();
		gbc_lblThird.insets = new Insets(0, 0, 5, 5);
		gbc_lblThird.gridx = 0;
		gbc_lblThird.gridy = 2;
		panelCA.add(lblThird, gbc_lblThird);

		JLabel lblEnd = new JLabel("Do you want to proceed?");
		lblEnd.setFont(new Font("Dialog", Font.PLAIN, 12));
		GridBagConstraints gbc_lblEnd = new GridBagConstraints();
		// Spans columns 1 and 2, so the question starts under the alert icon and runs across the
		// text column.
		gbc_lblEnd.gridwidth = 2;
		gbc_lblEnd.fill = GridBagConstraints.BOTH;
		gbc_lblEnd.insets = new Insets(0, 0, 5, 0);
		gbc_lblEnd.gridx = 1;
		gbc_lblEnd.gridy = 2;
		panelCA.add(lblEnd, gbc_lblEnd);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JLabel lblLeft = new JLabel();
		lblLeft.setPreferredSize(new Dimension(60, LINE_HEIGHT));
		lblLeft.setHorizontalAlignment(SwingConstants.LEFT);
		buttonPane.add(lblLeft);

		JPanel panelbtn = new JPanel();
		buttonPane.add(panelbtn);
		// Zero rows and four columns gives one row of four equal-width buttons with a 5-pixel gap.
		panelbtn.setLayout(new GridLayout(0, 4, 5, 0));

		JButton okButton = new JButton("Accept");
		okButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		panelbtn.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		panelbtn.add(cancelButton);

		JButton trustButton = new JButton("Always Trust");
		trustButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		panelbtn.add(trustButton);

		JButton viewCertButton = new JButton("View Certificate");
		viewCertButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		panelbtn.add(viewCertButton);
		
		JLabel lblRight = new JLabel();
		lblRight.setPreferredSize(new Dimension(30, LINE_HEIGHT));
		buttonPane.add(lblRight);
		
		buttonPane.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));

		okButton.setActionCommand(YES);
		okButton.addActionListener(this);
		cancelButton.setActionCommand(NO);
		cancelButton.addActionListener(this);
		trustButton.setActionCommand(TRUST);
		trustButton.addActionListener(this);
		viewCertButton.setActionCommand(VIEWCERT);
		viewCertButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Accept, Cancel and Always Trust each store their code in the shared result and hide the
		// dialog. Hiding it ends the modal wait in showCertDialog.
		if (YES.equals(e.getActionCommand()))
		{
			result = 1;
			setVisible(false);
		}
		else if (NO.equals(e.getActionCommand()))
		{
			result = 0;
			setVisible(false);
		}
		else if (TRUST.equals(e.getActionCommand()))
		{
			result = 2;
			setVisible(false);
		}
		else if (VIEWCERT.equals(e.getActionCommand()))
		{
			// Opens the certificate details; result is left unchanged and this dialog stays open.
			CertificateDetail.ShowCertificateDetail(null, "Certificate");
		}
	}
	
	public static int showCertDialog(JFrame parent, String title, String msg)
	{
		// The dialog gets no owner frame; parent is used only to position it.
		CertificateDialog cd = new CertificateDialog(null, title, msg);
		// result is static and keeps the last dialog's value, so it is reset here. Closing from
		// the title bar then reads as Cancel (0).
		result = 0;
		cd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		cd.pack();
		cd.setLocationRelativeTo(parent);
		// Blocks here until a button hides the dialog or it is closed.
		cd.setVisible(true);
		return result;
	}
}
