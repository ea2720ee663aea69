/*
 * Shows a certificate's details in a modal Swing dialog, taking them either from a raw byte buffer
 * or from an X509Certificate. A constructor stores one of the two sources and builds the layout of
 * labelled, read-only text areas. updatePanel then fills those areas from whichever source is set.
 * The static ShowCertificateDetail helpers run that sequence in order: construct, fill, pack,
 * position, show. The static helpers for splitting a distinguished name, computing a thumbprint
 * and formatting hex can also be used on their own.
 */
package com.dalvivik.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A modal dialog whose data source is fixed at construction; the text areas stay empty until
 * updatePanel is called.
 */
public class CertificateDetail extends JDialog {

	private final JPanel contentPanel = new JPanel();
	public static String CERT_FILE_PATH = "/tmp/virtualassist.pem";
	/**
	 * Unit for the fixed offsets that updatePanel reads from the raw buffer; the subject, issuer
	 * and serial fields all sit at multiples of 128.
	 */
	public static int MAX_NAME_LEN = 128;
	/**
	 * Second unit for buffer offsets, used for the serial number, thumbprint and date positions
	 * and as the length cap for the longer fields; changing either constant moves every offset in
	 * updatePanel.
	 */
	public static int MAX_LINE_LEN = 1024;
    /**
     * Private copy of the raw buffer; null when the certificate constructor was used or when the
     * caller passed an empty array.
     */
    private byte[] certDetail;
    /**
     * Set only by the certificate constructor; updatePanel uses it only when certDetail is null.
     */
    private X509Certificate mCertificate = null;

	private JTextArea txIssueToCN;
	private JTextArea txIssueToO;
	private JTextArea txIssueToOU;
	private JTextArea txIssueByCN;
	private JTextArea txIssueByO;
	private JTextArea txIssueByOU;
	private JTextArea txIssueToSN;
	private JTextArea txIssuedOn;
	private JTextArea txExpiredOn;
	private JTextArea txSHA256Fingerprint;
	private JTextArea txSHA1Fingerprint;
	public static final String CLOSE = "CLOSE";
	/**
	 * Height in pixels shared by every title, label and value row.
	 */
	public static final int LINE_HEIGHT = 23;
	public static final int LINE_WIDTH = 520;

	/**
	 * Width of the left-hand field labels, which the value text areas also use as their fixed
	 * width.
	 */
	public static final int LABEL_WIDTH = 160;
	public static final int INTERVAL_WIDTH = 40;

   /**
    *  Creates a modal dialog showing raw certificate detail bytes
    *
    * @param frame     parent frame
    * @param title     dialog title
    * @param detail    raw certificate detail bytes
    */

	public CertificateDetail(JFrame frame, String title, byte[] detail) {

        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is closed.
        super(frame, title, true);

        // An empty array is treated as no data: certDetail stays null, so updatePanel falls to the
        // certificate branch, and with no certificate set every field stays blank.
        if( detail.length > 0 ) {
            // The bytes are copied, so later changes to the caller's array cannot alter what the
            // dialog shows.
            certDetail = new byte[detail.length];
		    System.arraycopy(detail,0,certDetail,0,detail.length);
        } else {
            certDetail = null;
        }

		initComponents();

	}

   /**
    *  Creates a modal dialog showing an X.509 certificate
    *
    * @param frame     parent frame
    * @param title     dialog title
    * @param cert      certificate to show
    */

	public CertificateDetail(JFrame frame, String title, X509Certificate cert) {

        super(frame, title, true);

        // The reference is kept as given; certDetail stays null, so updatePanel reads from this
        // certificate.
        mCertificate = cert;

		initComponents();

	}

	/**
	 * Builds four stacked sections: Issued To, Issued By, Validity Period and Fingerprints. Each
	 * section has a bold title row and then an indented column of rows, each a label paired with a
	 * read-only text area. A Close button sits along the bottom. The text areas stored in fields
	 * are the only components that updatePanel touches later.
	 */
	private void initComponents() {

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The vertical BoxLayout stacks the sections in the order they are added, so reordering
		// the add calls reorders the dialog.
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		setResizable(false);

		//certtificate validate result
		JPanel pnlUsages = new JPanel();

		// The FlowLayout cast on the next line works only because a new JPanel has a FlowLayout by
		// default; calling setLayout on this panel first would make the cast throw.
		pnlUsages.setBorder(new EmptyBorder(5, 2, 10, 0));
		((FlowLayout)pnlUsages.getLayout()).setAlignment(FlowLayout.LEFT);
		pnlUsages.setBackground(UIManager.getColor("Button.background"));
		contentPanel.add(pnlUsages);

		// The heading is static text; nothing in this class checks certificate usages.
		JLabel lbUsages = new JLabel("This certificate has been verified for the following usages:");
		lbUsages.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
		lbUsages.setFont(new Font("Dialog", Font.BOLD, 12));
		pnlUsages.add(lbUsages);

		//panel for subject
		JPanel pnlIssueTo = new JPanel();
		// This section stacks a title row above a BorderLayout container. The container's WEST
		// slot holds an empty label INTERVAL_WIDTH (40 px) wide, which indents the field rows.
		pnlIssueTo.setBorder(new EmptyBorder(5, 2, 5, 0));
		contentPanel.add(pnlIssueTo);

		pnlIssueTo.setLayout(new BoxLayout(pnlIssueTo, BoxLayout.Y_AXIS));
		//title panel
		JPanel pnlTitleColumn = new JPanel();
		((FlowLayout)(pnlTitleColumn.getLayout())).setAlignment( FlowLayout.LEFT);
		pnlIssueTo.add(pnlTitleColumn);

		JLabel lbIssueToTitle = new JLabel("Issued To");
		lbIssueToTitle.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
		lbIssueToTitle.setFont(new Font("Dialog", Font.BOLD, 12));
		pnlTitleColumn.add(lbIssueToTitle);

		JPanel pnlContainerIssueTo = new JPanel();
		pnlIssueTo.add(pnlContainerIssueTo);
		pnlContainerIssueTo.setLayout(new BorderLayout(0,0));

		// The label has no text; it exists only to reserve 40 px of indent space on the left.
		JLabel lbIssueToIndent = new JLabel();
		lbIssueToIndent.setPreferredSize(new Dimension(INTERVAL_WIDTH, LINE_HEIGHT));
		pnlContainerIssueTo.add(lbIssueToIndent,	BorderLayout.WEST);

		JPanel pnlIssCont = new JPanel();
		pnlContainerIssueTo.add(pnlIssCont);
		pnlIssCont.setLayout(new BoxLayout(pnlIssCont, BoxLayout.Y_AXIS));
		JPanel pnlCNLine = new JPanel();
		pnlIssCont.add(pnlCNLine);
		// The alignment values affect placement inside the vertical BoxLayout of pnlIssCont; the
		// same pair is repeated on the other Issued To rows so that they line up with one another.
		pnlCNLine.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		pnlCNLine.setAlignmentX(Component.BOTTOM_ALIGNMENT);
		pnlCNLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssToCN = new JLabel("Common Name (CN)");
		lbIssToCN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssToCN.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlCNLine.add(lbIssToCN, BorderLayout.WEST);

		// Each value field is a JTextArea with word wrap that cannot be edited. This lets the user
		// select and copy the text while it still looks like a label, and the same setup is
		// repeated for every value field below.
		txIssueToCN = new JTextArea();
		txIssueToCN.setText("");
		txIssueToCN.setFont(new Font("Dialog", Font.PLAIN, 12));
		// Using the button background colour blends the text area into the panel instead of
		// showing the usual white editor background.
		txIssueToCN.setBackground(UIManager.getColor("Button.background"));
		txIssueToCN.setLineWrap(true);
		txIssueToCN.setEditable(false);
		txIssueToCN.setWrapStyleWord(true);
		// The preferred and maximum sizes hold each value to one LINE_HEIGHT row, so wrapped text
		// beyond the first line is clipped rather than growing the row.
		txIssueToCN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueToCN.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlCNLine.add(txIssueToCN, BorderLayout.CENTER);

		JPanel pnlOLine = new JPanel();
		pnlOLine.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		pnlOLine.setAlignmentX(Component.BOTTOM_ALIGNMENT);
		pnlIssCont.add(pnlOLine);
		// The 5 px bottom border adds spacing below this row; the first row of each block gets no
		// such border.
		pnlOLine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlOLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssToO = new JLabel("Organization (O)");
		lbIssToO.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssToO.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlOLine.add(lbIssToO, BorderLayout.WEST);

		txIssueToO = new JTextArea();
		txIssueToO.setText("");
		txIssueToO.setLineWrap(true);
		txIssueToO.setEditable(false);
		txIssueToO.setWrapStyleWord(true);
		txIssueToO.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueToO.setBackground(UIManager.getColor("Button.background"));
		txIssueToO.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueToO.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlOLine.add(txIssueToO, BorderLayout.CENTER);

		JPanel pnlOULine = new JPanel();
		pnlOULine.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		pnlOULine.setAlignmentX(Component.BOTTOM_ALIGNMENT);
		pnlIssCont.add(pnlOULine);
		pnlOULine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlOULine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssToOU = new JLabel("Organizational Unit (OU)");
		lbIssToOU.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssToOU.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlOULine.add(lbIssToOU, BorderLayout.WEST);

		txIssueToOU = new JTextArea();
		txIssueToOU.setText("");
		txIssueToOU.setLineWrap(true);
		txIssueToOU.setEditable(false);
		txIssueToOU.setWrapStyleWord(true);
		txIssueToOU.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueToOU.setBackground(UIManager.getColor("Button.background"));
		txIssueToOU.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueToOU.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlOULine.add(txIssueToOU, BorderLayout.CENTER);

		JPanel pnlSNLine = new JPanel();
		pnlIssCont.add(pnlSNLine);
		pnlSNLine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlSNLine.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		pnlSNLine.setAlignmentX(Component.BOTTOM_ALIGNMENT);
		pnlSNLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssToSN = new JLabel("Serial Number");
		lbIssToSN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssToSN.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlSNLine.add(lbIssToSN, BorderLayout.WEST);

		txIssueToSN = new JTextArea();
		txIssueToSN.setText("");
		txIssueToSN.setLineWrap(true);
		txIssueToSN.setEditable(false);
		txIssueToSN.setWrapStyleWord(true);
		txIssueToSN.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueToSN.setBackground(UIManager.getColor("Button.background"));
		txIssueToSN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueToSN.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlSNLine.add(txIssueToSN, BorderLayout.CENTER);
		//Certificate issue by
		JPanel pnlIssueBy = new JPanel();
		// Same title-plus-indented-column structure as Issued To, filled with the issuer fields.
		contentPanel.add(pnlIssueBy);
		pnlIssueBy.setLayout(new BoxLayout(pnlIssueBy, BoxLayout.Y_AXIS));

		JPanel pnlTitleIssueBy = new JPanel();
		((FlowLayout)pnlTitleIssueBy.getLayout()).setAlignment(FlowLayout.LEFT);
		pnlIssueBy.add(pnlTitleIssueBy);
		JLabel  lbIssueByTitle= new JLabel("Issued By");
		lbIssueByTitle.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
		pnlTitleIssueBy.add(lbIssueByTitle);
		lbIssueByTitle.setFont(new Font("Dialog", Font.BOLD, 12));

		JPanel pnlContainerIssBy = new JPanel();
		pnlIssueBy.add(pnlContainerIssBy);
		pnlContainerIssBy.setLayout(new BorderLayout(0, 0));
		JLabel lbIssueByIndent = new JLabel();
		lbIssueByIndent.setPreferredSize(new Dimension(INTERVAL_WIDTH, LINE_HEIGHT));
		pnlContainerIssBy.add(lbIssueByIndent, BorderLayout.WEST);

		JPanel pnlIssByCont = new JPanel();
		pnlContainerIssBy.add(pnlIssByCont, BorderLayout.CENTER);
		pnlIssByCont.setLayout(new BoxLayout(pnlIssByCont, BoxLayout.Y_AXIS));

		JPanel pnlByCNLine = new JPanel();
		pnlIssByCont.add(pnlByCNLine);
		pnlByCNLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssByCN = new JLabel("Common Name (CN)");
		lbIssByCN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssByCN.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlByCNLine.add(lbIssByCN, BorderLayout.WEST);

		txIssueByCN = new JTextArea();
		txIssueByCN.setText("");
		txIssueByCN.setLineWrap(true);
		txIssueByCN.setEditable(false);
		txIssueByCN.setWrapStyleWord(true);
		txIssueByCN.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueByCN.setBackground(UIManager.getColor("Button.background"));
		txIssueByCN.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueByCN.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlByCNLine.add(txIssueByCN, BorderLayout.CENTER);

		JPanel pnlByOLine = new JPanel();
		pnlIssByCont.add(pnlByOLine);
		pnlByOLine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlByOLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssByO = new JLabel("Organization (O)");
		lbIssByO.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssByO.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlByOLine.add(lbIssByO, BorderLayout.WEST);

		txIssueByO = new JTextArea();
		txIssueByO.setText("");
		txIssueByO.setLineWrap(true);
		txIssueByO.setEditable(false);
		txIssueByO.setWrapStyleWord(true);
		txIssueByO.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueByO.setBackground(UIManager.getColor("Button.background"));
		txIssueByO.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueByO.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlByOLine.add(txIssueByO, BorderLayout.CENTER);

		JPanel pnlByOULine = new JPanel();
		pnlIssByCont.add(pnlByOULine);
		pnlByOULine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlByOULine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssByOU = new JLabel("Organizational Unit (OU)");
		lbIssByOU.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssByOU.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlByOULine.add(lbIssByOU, BorderLayout.WEST);

		txIssueByOU = new JTextArea();
		txIssueByOU.setText("");
		txIssueByOU.setLineWrap(true);
		txIssueByOU.setEditable(false);
		txIssueByOU.setWrapStyleWord(true);
		txIssueByOU.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssueByOU.setBackground(UIManager.getColor("Button.background"));
		txIssueByOU.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssueByOU.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlByOULine.add(txIssueByOU, BorderLayout.CENTER);

		//Vailidty period
		JPanel pnlValidatePeriod = new JPanel();
		// Holds the Issued On and Expires On rows, filled from the buffer date offsets or from the
		// certificate's notBefore and notAfter.
		contentPanel.add(pnlValidatePeriod);
		pnlValidatePeriod.setLayout(new BoxLayout(pnlValidatePeriod,BoxLayout.Y_AXIS));

		JPanel pnlTIssuePeriod = new JPanel();
		((FlowLayout)pnlTIssuePeriod.getLayout()).setAlignment(FlowLayout.LEFT);
		pnlValidatePeriod.add(pnlTIssuePeriod);

		JLabel lbValidatePeriod = new JLabel("Validity Period");
		lbValidatePeriod.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
		pnlTIssuePeriod.add(lbValidatePeriod);
		lbValidatePeriod.setFont(new Font("Dialog", Font.BOLD, 12));

		JPanel pnlValidPeriodCont = new JPanel();
		pnlValidatePeriod.add(pnlValidPeriodCont);
		pnlValidPeriodCont.setLayout(new BorderLayout(0, 0));

		JLabel lbValidityIndent = new JLabel();
		lbValidityIndent.setPreferredSize(new Dimension(INTERVAL_WIDTH, LINE_HEIGHT));
		pnlValidPeriodCont.add(lbValidityIndent, BorderLayout.WEST);

		JPanel pnlValidatePeriodCont = new JPanel();
		pnlValidPeriodCont.add(pnlValidatePeriodCont, BorderLayout.CENTER);
		pnlValidatePeriodCont.setLayout(new BoxLayout(pnlValidatePeriodCont, BoxLayout.Y_AXIS));

		JPanel pnlIssuedOnLine = new JPanel();
		pnlValidatePeriodCont.add(pnlIssuedOnLine);
		pnlIssuedOnLine.setLayout(new BorderLayout(0, 0));
		JLabel lbIssuedOn = new JLabel("Issued On");
		lbIssuedOn.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbIssuedOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlIssuedOnLine.add(lbIssuedOn, BorderLayout.WEST);

		txIssuedOn = new JTextArea();
		txIssuedOn.setText("");
		txIssuedOn.setLineWrap(true);
		txIssuedOn.setEditable(false);
		txIssuedOn.setWrapStyleWord(true);
		txIssuedOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		txIssuedOn.setBackground(UIManager.getColor("Button.background"));
		txIssuedOn.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txIssuedOn.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlIssuedOnLine.add(txIssuedOn, BorderLayout.CENTER);

		JPanel pnlExpiredOnLine = new JPanel();
		pnlValidatePeriodCont.add(pnlExpiredOnLine);
		pnlExpiredOnLine.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlExpiredOnLine.setLayout(new BorderLayout(0, 0));
		JLabel lbExpiredOn = new JLabel("Expires On");
		lbExpiredOn.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		lbExpiredOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlExpiredOnLine.add(lbExpiredOn, BorderLayout.WEST);

		txExpiredOn = new JTextArea();
		txExpiredOn.setText("");
		txExpiredOn.setLineWrap(true);
		txExpiredOn.setEditable(false);
		txExpiredOn.setWrapStyleWord(true);
		txExpiredOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		txExpiredOn.setBackground(UIManager.getColor("Button.background"));
		txExpiredOn.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txExpiredOn.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		pnlExpiredOnLine.add(txExpiredOn, BorderLayout.CENTER);

		//Thumbprint
		JPanel pnlFingerprints = new JPanel();
		contentPanel.add(pnlFingerprints);
		pnlFingerprints.setLayout(new BoxLayout(pnlFingerprints, BoxLayout.Y_AXIS));

		JPanel pnlFingerPrintCont = new JPanel();
		((FlowLayout)pnlFingerPrintCont.getLayout()).setAlignment(FlowLayout.LEFT);
		pnlFingerprints.add(pnlFingerPrintCont);
		JLabel lbFingerPrints = new JLabel("Fingerprints");
		lbFingerPrints.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
		lbFingerPrints.setFont(new Font("Dialog", Font.BOLD, 12));
		pnlFingerPrintCont.add(lbFingerPrints);

		JPanel pnlFingerPrint = new JPanel();
		pnlFingerprints.add(pnlFingerPrint);
		pnlFingerPrint.setLayout(new BorderLayout(0, 0));
		JLabel lbFingerprintIndent = new JLabel();
		lbFingerprintIndent.setPreferredSize(new Dimension(INTERVAL_WIDTH, LINE_HEIGHT));
		pnlFingerPrint.add(lbFingerprintIndent, BorderLayout.WEST);

		JPanel pnlFingerthumbprint = new JPanel();
		pnlFingerPrint.add(pnlFingerthumbprint, BorderLayout.CENTER);
		pnlFingerthumbprint.setLayout(new BoxLayout(pnlFingerthumbprint, BoxLayout.Y_AXIS));

		// the SHA-256 label and text area are created but not added to the line panel
		JPanel pnlSHA256Line = new JPanel();
		pnlFingerthumbprint.add(pnlSHA256Line);
		pnlSHA256Line.setLayout(new BorderLayout(0,0));
		JLabel lbSHA256Print = new JLabel("SHA-256 Fingerprint");
		// The fingerprint labels are two rows tall (46 px), which sets the height of their line
		// panel.
		lbSHA256Print.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT*2));
		lbSHA256Print.setFont(new Font("Dialog", Font.PLAIN, 12));

		txSHA256Fingerprint = new JTextArea();
		txSHA256Fingerprint.setText("");
		txSHA256Fingerprint.setLineWrap(true);
		txSHA256Fingerprint.setEditable(false);
		txSHA256Fingerprint.setWrapStyleWord(true);
		txSHA256Fingerprint.setFont(new Font("Dialog", Font.PLAIN, 12));
		txSHA256Fingerprint.setBackground(UIManager.getColor("Button.background"));
		txSHA256Fingerprint.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txSHA256Fingerprint.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));

		JPanel pnlSHA1Line = new JPanel();
		pnlFingerthumbprint.add(pnlSHA1Line);
		pnlSHA1Line.setBorder(new EmptyBorder(0, 0, 5, 0));
		pnlSHA1Line.setLayout(new BorderLayout(0, 0));
		JLabel lbSHA1Print = new JLabel("SHA-1 Fingerprint");
		lbSHA1Print.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT*2));
		lbSHA1Print.setFont(new Font("Dialog", Font.PLAIN, 12));
		pnlSHA1Line.add(lbSHA1Print , BorderLayout.WEST);

		txSHA1Fingerprint = new JTextArea();
		txSHA1Fingerprint.setText("");
		txSHA1Fingerprint.setLineWrap(true);
		txSHA1Fingerprint.setEditable(false);
		txSHA1Fingerprint.setWrapStyleWord(true);
		txSHA1Fingerprint.setFont(new Font("Dialog", Font.PLAIN, 12));
		txSHA1Fingerprint.setBackground(UIManager.getColor("Button.background"));
		txSHA1Fingerprint.setPreferredSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		txSHA1Fingerprint.setMaximumSize(new Dimension(LABEL_WIDTH, LINE_HEIGHT));
		// Added without a constraint, which BorderLayout places in CENTER, to the right of the
		// SHA-1 label.
		pnlSHA1Line.add(txSHA1Fingerprint);


		//button
		JPanel pnlButtonBar = new JPanel();
		pnlButtonBar.setLayout((new FlowLayout(FlowLayout.RIGHT)));
		// The button bar goes in the content pane's SOUTH slot, outside the bordered contentPanel,
		// so it stays at the bottom below all sections.
		getContentPane().add(pnlButtonBar, BorderLayout.SOUTH);
		JButton okButton = new JButton("Close");
		// Hides and then releases the dialog; because the dialog is modal, this also returns
		// control to whoever called setVisible(true).
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		okButton.setActionCommand(CLOSE);
		pnlButtonBar.add(okButton);
		// As the root pane's default button, Close is triggered by pressing Enter anywhere in the
		// dialog.
		this.getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Copies values into the text areas from exactly one source: the raw buffer when it is set,
	 * otherwise the certificate, otherwise nothing. Text areas start out empty, so a source that
	 * is missing leaves them blank.
	 */
	private void updatePanel(){
        int ptr,len;
        // Buffer layout, with MAX_NAME_LEN 128 and MAX_LINE_LEN 1024: subject CN at 0, subject O
        // at 768, subject OU at 1024, issuer CN at 1280, issuer O at 2048, issuer OU at 2304,
        // serial at 2560, thumbprint at 3584, expiry at 4608 and issue date at 4736.
        if( certDetail != null ) {
            // each field is a zero-terminated string at a fixed offset
            ptr = MAX_NAME_LEN*20 + MAX_LINE_LEN*2 + MAX_NAME_LEN;
            len = 0;
            //issued on
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            // The scanned length is capped at 128 bytes for the dates. Bytes become text using the
            // platform default charset.
            txIssuedOn.setText(new String(certDetail,ptr,(len < 128)?len:128));

            //expire on
            ptr = MAX_NAME_LEN*20 + MAX_LINE_LEN*2;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txExpiredOn.setText(new String(certDetail,ptr,(len < 128)?len:128));

            //Issued to ----CN
            ptr = 0;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            // Name fields are capped at 256 bytes, twice MAX_NAME_LEN. For example, a CN of 300
            // non-zero bytes is shown as its first 256.
            txIssueToCN.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //Issued to ----O
            ptr = MAX_NAME_LEN*6;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txIssueToO.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //Issued to ----OU
            ptr = MAX_NAME_LEN*8;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txIssueToOU.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //serial number
            ptr = MAX_NAME_LEN*20;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            // The serial number can run up to MAX_LINE_LEN (1024) bytes before the cap applies.
            txIssueToSN.setText(new String(certDetail,ptr,(len < MAX_LINE_LEN)?len:MAX_LINE_LEN));

             //Issued by ----CN
            ptr = MAX_NAME_LEN*10;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txIssueByCN.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //issued by --- O
            ptr = MAX_NAME_LEN*16;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txIssueByO.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //issued by ---- OU
            ptr = MAX_NAME_LEN*18;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txIssueByOU.setText(new String(certDetail,ptr,(len < 256)?len:256));

            //thumbprint sha256
            ptr = MAX_NAME_LEN*20 + MAX_LINE_LEN;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            // 128*20 + 1024 = 3584, with the 1024-byte cap.
            txSHA256Fingerprint.setText(new String(certDetail,ptr,(len < MAX_LINE_LEN)?len:MAX_LINE_LEN));

            //the SHA-1 field shows the same thumbprint field
            ptr = MAX_NAME_LEN*20 + MAX_LINE_LEN;
            len = 0;
            while( certDetail[ptr + len] != 0 ) {
                len++;
            }
            txSHA1Fingerprint.setText(new String(certDetail,ptr,(len < MAX_LINE_LEN)?len:MAX_LINE_LEN));
        } else if( mCertificate != null ) {
			// Both principals are split into the fixed seven-slot array from getCertificateFields,
			// and entries are then picked by index.
			String[] issuerFields = getCertificateFields(mCertificate.getIssuerX500Principal().toString());
			String[] subjectFields = getCertificateFields(mCertificate.getSubjectX500Principal().toString());
			txIssuedOn.setText(mCertificate.getNotBefore().toString());
			txExpiredOn.setText(mCertificate.getNotAfter().toString());
			//issued to
			txIssueToCN.setText(subjectFields[1] != null ? subjectFields[1]:"");
			// Slot 3 is O and slot 2 is OU in that array; empty slots are null, and they are shown
			// as an empty string.
			txIssueToO.setText(subjectFields[3] != null ? subjectFields[3]:"");
			txIssueToOU.setText(subjectFields[2] != null ? subjectFields[2]:"");
			// The serial BigInteger is shown in lowercase hex without separators; for example, 255
			// becomes "ff".
			txIssueToSN.setText(mCertificate.getSerialNumber().toString(16));
			//issued by
			txIssueByCN.setText(issuerFields[1] != null ? issuerFields[1]:"");
			txIssueByO.setText(issuerFields[3] != null ? issuerFields[3]:"");
			txIssueByOU.setText(issuerFields[2] != null ? issuerFields[2]:"");
			// Both fingerprint areas get the output of getThumbPrint, a colon-separated hex
			// digest.
			txSHA256Fingerprint.setText(getThumbPrint(mCertificate));
			txSHA1Fingerprint.setText(getThumbPrint(mCertificate));
        }
	}

	/**
	 *  Splits a distinguished name into its fields.
	 *  Returns { EMAILADDRESS, CN, OU, O, L, ST, C }, multiple values joined by commas,
	 *  or null for an empty name.
	 */
	public  static String[] getCertificateFields(String distinguishedName) {
		// One buffer for each supported attribute; every matching value is appended with a
		// trailing comma, and removeLastComma strips the last one.
		StringBuffer CN = new StringBuffer();
		StringBuffer emailAddress = new StringBuffer();
		StringBuffer OU = new StringBuffer();
		StringBuffer O = new StringBuffer();
		StringBuffer L = new StringBuffer();
		StringBuffer ST = new StringBuffer();
		StringBuffer C = new StringBuffer();

		// A null or blank name returns null rather than an array, so callers that index the result
		// need a non-empty name.
		if (distinguishedName== null || distinguishedName.trim().equals("")){
			return null;
		}
		// Splits only on commas, with no handling of quoting or escapes. For example, "CN=A, O=B"
		// yields "CN=A" and " O=B", and trim removes the space.
		StringTokenizer tokens = new StringTokenizer(distinguishedName, ",", false);
		if (tokens != null){
			while (tokens.hasMoreElements()){
				String temp = (String)tokens.nextElement();
				if (temp == null)
					continue;
				temp = temp.trim();
				// Splitting on "=" gives the attribute name and then the text up to the next "=".
				// A token with no "=" or no value is skipped by the continue statements below.
				StringTokenizer splitedElement = new StringTokenizer(temp, "=", false);
				String fieldName = null , fieldValue = null;
				if (splitedElement != null && splitedElement.hasMoreElements() ){
					fieldName= (String)splitedElement.nextElement();
					if (fieldName == null)
						continue;

					fieldName = fieldName.trim();
					if (splitedElement.hasMoreElements() ){
						fieldValue = (String) splitedElement.nextElement();
					}
					else{
						continue;
					}
					// Values that are blank after trimming are dropped, so "OU= " adds nothing.
					if (fieldValue == null || fieldValue.trim().equals("")){
						continue;
					}

					// Names are matched by exact, case-sensitive string equality, and attributes
					// outside these seven are ignored.
					if("EMAILADDRESS".equals(fieldName)) {
						emailAddress.append(fieldValue +  ",");
					}
					else if("CN".equals(fieldName)) {
						CN.append(fieldValue +  ",");
					}
					else if("OU".equals(fieldName)){
						OU.append(fieldValue +  ",");
					}
					else if("O".equals(fieldName)){
						O.append(fieldValue +  ",");
					}
					else if("L".equals(fieldName)){
						L.append(fieldValue +  ",");
					}
					else if("ST".equals(fieldName)){
						ST.append(fieldValue +  ",");
					}
					else if("C".equals(fieldName)){
						C.append(fieldValue +  ",");
					}
				}
			}
		}
		// Fixed order: 0 EMAILADDRESS, 1 CN, 2 OU, 3 O, 4 L, 5 ST, 6 C. For example, "CN=Root,
		// OU=A, OU=B, O=Org, C=US" gives {null, "Root", "A,B", "Org", null, null, "US"}.
		ArrayList returnVal = new ArrayList();
		returnVal.add(removeLastComma(emailAddress.toString()));
		returnVal.add(removeLastComma(CN.toString()));
		returnVal.add(removeLastComma(OU.toString()));
		returnVal.add(removeLastComma(O.toString()));
		returnVal.add(removeLastComma(L.toString()));
		returnVal.add(removeLastComma(ST.toString()));
		returnVal.add(removeLastComma(C.toString()));

		return (String [])returnVal.toArray(new String[returnVal.size()]);

	}
	/**
	 * Removes one trailing comma and the surrounding whitespace, and returns null for text that
	 * ends up blank; for example, "A,B," becomes "A,B" and "," becomes null.
	 */
	private static  String removeLastComma(String val) {
		String returnVal ;
		if (val== null || val.trim().equals("")){
			return null;
		}
		// Only one final comma is removed, so the joined values keep their internal commas.
		if (val.charAt(val.length()-1) == ',') {
			returnVal = val.substring(0, val.length()-1);
		}
		else{
			returnVal = val.trim();
		}
		// A result that is blank after trimming becomes null, which is how callers tell that an
		// attribute is absent.
		return (returnVal.trim().equals("")?null:returnVal.trim());
	}

	/**
	 * Hashes the certificate's DER encoding from getEncoded() with SHA-1 and formats the 20-byte
	 * digest through hexify, which gives 59 characters: 40 hex digits plus 19 colons.
	 */
	public static String getThumbPrint(X509Certificate cert)  {

		MessageDigest md = null;
		byte[] digest = null;
		try {
			// The algorithm name alone decides which digest is produced; both fingerprint areas in
			// updatePanel show this same value.
			md = MessageDigest.getInstance("SHA-1");
			md.update(cert.getEncoded());
			digest = md.digest();
		} catch (NoSuchAlgorithmException|CertificateEncodingException e) { }

	   return hexify(digest);

	}

	/**
	 * Formats each byte as two uppercase hex digits, with a colon between bytes; for example,
	 * {0x0A, 0xFF} gives "0A:FF". An empty array gives an empty string.
	 */
	public static String hexify(byte bytes[]) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
		'9', 'A', 'B', 'C', 'D', 'E', 'F' };

		// Three characters per byte is an upper bound, since the last byte has no trailing colon.
		StringBuffer buf = new StringBuffer(bytes.length * 3);
		int i;
		int cnt = 0;
		for (i=0; i< bytes.length; i++) {
			// Masking before the shift keeps the index in the range 0..15 even for negative bytes.
			// For example, byte -1 (0xFF) gives 0xF0 >> 4 = 15, which is 'F'.
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
			cnt++;
			// cnt equals i+1, so the colon is skipped only after the last byte.
			if( cnt != bytes.length ) {
				buf.append(':');
			}
		}

		return buf.toString();
	}

	/**
	 * Shows the dialog for a raw detail buffer and returns only after the user closes it.
	 */
	public static void ShowCertificateDetail(JFrame frame, String title, byte[] detail) {
		// The dialog is created with no owner; frame is used only to position it.
		final CertificateDetail dlg = new CertificateDetail(null, title, detail);
		// updatePanel has to run before setVisible(true): for a modal dialog that call blocks
		// until the dialog closes, so filling the fields afterward would come too late.
		dlg.updatePanel();
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(frame);
		// Blocks here until the dialog is disposed by the Close button or the window close, since
		// DISPOSE_ON_CLOSE is set.
		dlg.setVisible(true);
    }

	/**
	 * Same sequence as the byte-array variant, with fields taken from the certificate's
	 * principals, dates, serial number and encoding.
	 */
	public static void ShowCertificateDetail(JFrame frame, String title, X509Certificate cert) {
		final CertificateDetail dlg = new CertificateDetail(null, title, cert);
		dlg.updatePanel();
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(frame);
		dlg.setVisible(true);
	}
}
