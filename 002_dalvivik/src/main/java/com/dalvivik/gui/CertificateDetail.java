/*
 * Builds a modal Swing dialog that reads an X.509 certificate from the file named by
 * CERT_FILE_PATH and shows it as read-only text: subject and issuer name fields, serial number,
 * validity dates, and SHA-256 and SHA-1 fingerprints. ShowCertificateDetail is the entry point.
 * The constructor lays out labelled rows with empty text areas through initComponents, updatePanel
 * then loads the certificate through generateCertificate and fills each area, and only after that
 * is the dialog packed, placed over the parent and shown. Distinguished names are split into
 * attribute maps by getAttributeMap, and digests become colon-separated uppercase hex through
 * getHexString and encodeHex. A missing file, a parse error or a non-X.509 result leaves every
 * area blank and is only logged.
 */
package com.dalvivik.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/***********************************************************************************************************************
 * Show certificate details in a dialog box
 *
 */

public class CertificateDetail extends JDialog {
	
	/**
	 * Holds the stacked sections and sits in the CENTER of the content pane; the button row goes
	 * straight into the content pane's SOUTH instead.
	 */
	private final JPanel contentPanel = new JPanel();
	
	private final static Logger logger = Logger.getLogger(CertificateDetail.class.getName());
    
	/**
	 * Read on each call of generateCertificate, so assigning it before ShowCertificateDetail
	 * selects the file that is loaded.
	 */
	public static String CERT_FILE_PATH="/tmp/virtualassist.pem"; //default certificate file
	private JButton btOk;
	private JButton btCancel;
	private JButton btApply;
	/**
	 * Read-only value areas, created in initComponents and written by updatePanel; they must exist
	 * before updatePanel runs or its setText calls fail with NullPointerException.
	 */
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
	public final static String CLOSE="CLOSE";
	
	
	/**
	 * Pixel sizes: every row is 23 high, section headers ask for 520 wide, row labels and value
	 * areas ask for 160 wide, and a blank 40-wide label forms the indent under each header.
	 */
	public final static int LINE_HEIGHT = 23;
	public final static int LINE_WIDTH = 500+20;
	public final static int LABEL_WIDTH = 160;
	public final static int INTERVAL_WIDTH = 40;
	
	/**
	 * Lookup table for encodeHex, indexed by a 4-bit value 0 to 15; getHexString uppercases its
	 * output afterwards.
	 */
	private final static char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };
	/**
	 * Name attribute keys that getAttributeMap prefills with "-", so a row whose attribute is
	 * absent from the certificate shows "-" rather than nothing.
	 */
	String[] ATTRIBUTES = new String[]{ "CN", "L", "ST", "O", "OU", "C", "STREET", "DC", "UID" };
	
	
	// Create the dialog.
	public CertificateDetail(JFrame parent, String certFilePath) {
		// certFilePath becomes the dialog title, and true makes the dialog modal, so the
		// setVisible(true) in ShowCertificateDetail blocks until the dialog is hidden.
		super(parent,certFilePath,true);	
		initComponents();
	    		
	}
	/**
	 * initialize all the GUI components
	 */
	private void initComponents() {
		FlowLayout flowLayout;
		
		// BorderLayout puts the stacked sections in CENTER and the Close button row in SOUTH.
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Y_AXIS stacks the sections top to bottom in the order they are added below: usage note,
		// Issued To, Issued By, Validity Period, Fingerprints.
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		// The size is fixed by pack() in ShowCertificateDetail from the preferred sizes set here.
		setResizable(false);
		{   //"This certificate has been verified for the following usages:"
			JPanel panel = new JPanel(); 
			panel.setBorder(new EmptyBorder(5, 2, 10, 0));
			// The cast works because a new JPanel's default layout is FlowLayout; LEFT alignment
			// keeps the header against the left edge.
			flowLayout = (FlowLayout) panel.getLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			// The same UIManager colour is used as the background of every value area, so the
			// read-only areas blend into the panel.
			panel.setBackground(UIManager.getColor("Button.background"));
			contentPanel.add(panel);
			JLabel label = new JLabel("This certificate has been verified for the following usages:");
	    	// LINE_WIDTH lets the header span the full dialog width while the indented rows below
	    	// use the narrower LABEL_WIDTH.
	    	label.setPreferredSize(new Dimension(LINE_WIDTH,LINE_HEIGHT));
	    	label.setFont(new Font("Dialog", Font.BOLD, 12));
	    	panel.add(label);
		}
		{	//Panel for Issued To
			JPanel panel = new JPanel();
			panel.setBorder(new EmptyBorder(5, 2, 5, 0));
			contentPanel.add(panel);
			// Each section is a vertical pair: a bold header row, then an indented block of
			// label/value rows.
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			{
				JPanel pn =new JPanel();
				flowLayout = (FlowLayout) pn.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				panel.add(pn);
				
				JLabel label = new JLabel("Issued To");
				label.setPreferredSize(new Dimension(LINE_WIDTH,LINE_HEIGHT));         
		        pn.add(label);
				label.setFont(new Font("Dialog", Font.BOLD, 12));
			}
			{
				JPanel pn =new JPanel();
				panel.add(pn);
				// The BorderLayout puts a blank INTERVAL_WIDTH label in WEST as an indent and the
				// field rows in CENTER.
				pn.setLayout(new BorderLayout(0, 0));
				JLabel label = new JLabel();
		        label.setPreferredSize(new Dimension(INTERVAL_WIDTH,LINE_HEIGHT));
		        pn.add(label,BorderLayout.WEST);	// to simulate the indent				
			
				{	// Panel containing CN,O and OU etc. fields  (each field is arranged in multilpe row)
					JPanel pn1 = new JPanel();
					pn.add(pn1);
					pn1.setLayout(new BoxLayout(pn1, BoxLayout.Y_AXIS));
				    {
				    	// CN field
				    	JPanel pn_in = new JPanel();			    	
						pn1.add(pn_in);
				        // Inside pn1's Y_AXIS BoxLayout only the X alignment is used;
				        // RIGHT_ALIGNMENT is 1.0, which lines rows up on their right edges.
				        pn_in.setAlignmentY(Component.RIGHT_ALIGNMENT);
				        pn_in.setAlignmentX(Component.RIGHT_ALIGNMENT);			        			        
				        pn_in.setLayout(new BorderLayout(0, 0));	// CN label on left ,and input on right
				        JLabel lb_CN = new JLabel("Common Name (CN)");
				        lb_CN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        lb_CN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        pn_in.add(lb_CN, BorderLayout.WEST);				        
				        
				        // Word-wrapped and not editable, so a long name wraps inside the area.
				        // BorderLayout stretches the CENTER area to whatever width remains after
				        // the 160-wide label.
				        txIssueToCN = new JTextArea();
				        txIssueToCN.setText("");
				        txIssueToCN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueToCN.setBackground(UIManager.getColor("Button.background"));
				        txIssueToCN.setLineWrap(true);
				        txIssueToCN.setEditable(false);
				        txIssueToCN.setWrapStyleWord(true); // doesn't break word
				        txIssueToCN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        txIssueToCN.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        pn_in.add(txIssueToCN, BorderLayout.CENTER);
				    }
				    { 
				    	// O field
				    	JPanel pn_in = new JPanel();
						pn1.add(pn_in);
						pn_in.setAlignmentY(Component.RIGHT_ALIGNMENT);
				        pn_in.setAlignmentX(Component.RIGHT_ALIGNMENT);
				        // The 5-pixel bottom border separates this row from the next one.
				        pn_in.setBorder(new EmptyBorder(0, 0, 5, 0));			        
				        pn_in.setLayout(new BorderLayout(0, 0));
				        JLabel lb_O = new JLabel("Organization (O)");
				        lb_O.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        lb_O.setFont(new Font("Dialog", Font.PLAIN, 12));
				        pn_in.add(lb_O, BorderLayout.WEST);					        
				        txIssueToO = new JTextArea();
				        txIssueToO.setText("");
				        txIssueToO.setLineWrap(true);
				        txIssueToO.setEditable(false);
				        txIssueToO.setWrapStyleWord(true); // doesn't break word
				        txIssueToO.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueToO.setBackground(UIManager.getColor("Button.background"));
				        txIssueToO.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        txIssueToO.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        pn_in.add(txIssueToO, BorderLayout.CENTER);
				        
				    }
				    { 
				    	// OU field
				    	JPanel pn_in = new JPanel();
						pn1.add(pn_in);
						pn_in.setAlignmentY(Component.RIGHT_ALIGNMENT);
				        pn_in.setAlignmentX(Component.RIGHT_ALIGNMENT);
				        pn_in.setBorder(new EmptyBorder(0, 0, 5, 0));			        
				        pn_in.setLayout(new BorderLayout(0, 0));
				        JLabel lb_OU = new JLabel("Organizational Unit (OU)");
				        lb_OU.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        lb_OU.setFont(new Font("Dialog", Font.PLAIN, 12));
				        pn_in.add(lb_OU, BorderLayout.WEST);					        
				        txIssueToOU = new JTextArea();
				        txIssueToOU.setText("");
				        txIssueToOU.setLineWrap(true);
				        txIssueToOU.setEditable(false);
				        txIssueToOU.setWrapStyleWord(true); // doesn't break word
				        txIssueToOU.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueToOU.setBackground(UIManager.getColor("Button.background"));
				        txIssueToOU.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        txIssueToOU.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        pn_in.add(txIssueToOU, BorderLayout.CENTER);
				    }	
				    { // Serial Number
				        JPanel pn_in = new JPanel();
				        pn1.add(pn_in);
				        pn_in.setBorder(new EmptyBorder(0, 0, 5, 0));
				        pn_in.setAlignmentY(Component.RIGHT_ALIGNMENT);
				        pn_in.setAlignmentX(Component.RIGHT_ALIGNMENT);
				        pn_in.setLayout(new BorderLayout(0, 0));
				        // Filled by updatePanel with the serial number as plain lowercase hex.
				        JLabel lb_SN = new JLabel("Serial Number");
				        lb_SN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        lb_SN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        pn_in.add(lb_SN, BorderLayout.WEST);					        
				        txIssueToSN = new JTextArea();
				        txIssueToSN.setText("");
				        txIssueToSN.setLineWrap(true);
				        txIssueToSN.setEditable(false);
				        txIssueToSN.setWrapStyleWord(true); // doesn't break word
				        txIssueToSN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueToSN.setBackground(UIManager.getColor("Button.background"));
				        txIssueToSN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); //!! the entire field has the same width and height
				        txIssueToSN.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        pn_in.add(txIssueToSN, BorderLayout.CENTER);	
				    }  
				}					   		       
			}			
		}
			
		{	//Panel for Issued by
			// Same structure as Issued To, but without a serial number row; filled from the
			// certificate's issuer name.
			JPanel panel = new JPanel();			
			contentPanel.add(panel);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); 
			{
				JPanel pn=new JPanel();
		        flowLayout = (FlowLayout) pn.getLayout();
		        flowLayout.setAlignment(FlowLayout.LEFT);
		        panel.add(pn);
		        JLabel label = new JLabel("Issued By");
		        label.setPreferredSize(new Dimension(LINE_WIDTH,LINE_HEIGHT));      
		        pn.add(label);
		        label.setFont(new Font("Dialog", Font.BOLD, 12));
			}
			{ 
				JPanel pn =new JPanel();
		        panel.add(pn);
		        pn.setLayout(new BorderLayout(0, 0));
		        JLabel label = new JLabel();
		        label.setPreferredSize(new Dimension(INTERVAL_WIDTH,LINE_HEIGHT));
		        pn.add(label,BorderLayout.WEST); //indent	
		        
		        {
		        	JPanel pn_right = new JPanel();
		        	pn.add(pn_right, BorderLayout.CENTER);
		        	pn_right.setLayout(new BoxLayout(pn_right, BoxLayout.Y_AXIS));
		        	
		        	{ // CN 
		        		JPanel cn_pn=new JPanel();
				        pn_right.add(cn_pn);
				        cn_pn.setLayout(new BorderLayout(0, 0));
				        JLabel lb_CN = new JLabel("Common Name (CN)");
				        lb_CN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
				        lb_CN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        cn_pn.add(lb_CN,BorderLayout.WEST);
				        txIssueByCN = new JTextArea();
				        txIssueByCN.setText("");
				        txIssueByCN.setLineWrap(true);
				        txIssueByCN.setEditable(false);
				        txIssueByCN.setWrapStyleWord(true); // doesn't break word
				        txIssueByCN.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueByCN.setBackground(UIManager.getColor("Button.background"));
				        txIssueByCN.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        txIssueByCN.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        cn_pn.add(txIssueByCN,BorderLayout.CENTER);
		        	}
		        	
		        	{ // O
		        		JPanel o_pn=new JPanel();
		        		pn_right.add(o_pn);
		        		o_pn.setBorder(new EmptyBorder(0, 0, 5, 0));
		        		o_pn.setLayout(new BorderLayout(0, 0));
				        JLabel lb_O = new JLabel("Organization (O)");
				        lb_O.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); 
				        lb_O.setFont(new Font("Dialog", Font.PLAIN, 12));
				        o_pn.add(lb_O,BorderLayout.WEST);
				        txIssueByO = new JTextArea();
				        txIssueByO.setText("");
				        txIssueByO.setLineWrap(true);
				        txIssueByO.setEditable(false);
				        txIssueByO.setWrapStyleWord(true); // doesn't break word
				        txIssueByO.setFont(new Font("Dialog", Font.PLAIN, 12));
				        txIssueByO.setBackground(UIManager.getColor("Button.background"));
				        txIssueByO.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); 
				        txIssueByO.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
				        o_pn.add(txIssueByO,BorderLayout.CENTER);
		        		
		        	}
		        	{ // OU
		        		JPanel o_pn=new JPanel();
		        		pn_right.add(o_pn);
		        		o_pn.setBorder(new EmptyBorder(0, 0, 5, 0));
		        		o_pn.setLayout(new BorderLayout(0, 0));
		        		JLabel lb_OU = new JLabel("Organizational Unit (OU)");
		        		lb_OU.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
		        		lb_OU.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		o_pn.add(lb_OU,BorderLayout.WEST);
		        		txIssueByOU = new JTextArea();
		        		txIssueByOU.setText("");
		        		txIssueByOU.setLineWrap(true);
		        		txIssueByOU.setEditable(false);
		        		txIssueByOU.setWrapStyleWord(true); // doesn't break word
		        		txIssueByOU.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		txIssueByOU.setBackground(UIManager.getColor("Button.background"));
		        		txIssueByOU.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
		        		txIssueByOU.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
		        		o_pn.add(txIssueByOU,BorderLayout.CENTER);
		        	}
		        }	
			}       	
	    }
		{	//Panel for Validity
			// Shows the certificate's notBefore and notAfter dates in the format chosen by
			// updatePanel.
			JPanel validityPanel = new JPanel();
			contentPanel.add(validityPanel);
			validityPanel.setLayout(new BoxLayout(validityPanel, BoxLayout.Y_AXIS));// Header
			{
				JPanel head =new JPanel();
				flowLayout = (FlowLayout) head.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				validityPanel.add(head);			
				JLabel validLabel = new JLabel("Validity Period");
				validLabel.setPreferredSize(new Dimension(LINE_WIDTH,LINE_HEIGHT));
				head.add(validLabel);
				validLabel.setFont(new Font("Dialog", Font.BOLD, 12));
			}
			{
				JPanel pn =new JPanel();
				validityPanel.add(pn);
				pn.setLayout(new BorderLayout(0, 0));
		        JLabel label = new JLabel();
		        label.setPreferredSize(new Dimension(INTERVAL_WIDTH,LINE_HEIGHT));
		        pn.add(label,BorderLayout.WEST);// indent			
				
		        {
		        	JPanel pn_in = new JPanel();
		        	pn.add(pn_in, BorderLayout.CENTER);
		        	pn_in.setLayout(new BoxLayout(pn_in, BoxLayout.Y_AXIS));
		        	
		        	{ //Issued On
		        		// Receives the formatted notBefore date.
		        		JPanel in = new JPanel();
		        		pn_in.add(in);
		        		in.setLayout(new BorderLayout(0, 0));
		        		JLabel lbIssuedOn = new JLabel("Issued On");
		        		lbIssuedOn.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
		        		lbIssuedOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		in.add(lbIssuedOn, BorderLayout.WEST);	// Label
		        		txIssuedOn = new JTextArea();
		        		txIssuedOn.setText("");
		        		txIssuedOn.setLineWrap(true);
		        		txIssuedOn.setEditable(false);
		        		txIssuedOn.setWrapStyleWord(true); // doesn't break word
		        		txIssuedOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		txIssuedOn.setBackground(UIManager.getColor("Button.background"));
		        		txIssuedOn.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
		        		txIssuedOn.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
		        		in.add(txIssuedOn,BorderLayout.CENTER);
		        	}
		        	{ //Expires on
		        		// Receives the formatted notAfter date.
		        		JPanel in = new JPanel();
		        		pn_in.add(in);
		        		in.setBorder(new EmptyBorder(0, 0, 5, 0));
		        		in.setLayout(new BorderLayout(0, 0));
		        		JLabel lbExpireOn = new JLabel("Expires On");
		        		lbExpireOn.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));      
		        		lbExpireOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		in.add(lbExpireOn, BorderLayout.WEST);	// Label
		        		txExpiredOn = new JTextArea();
		        		txExpiredOn.setText("");
		        		txExpiredOn.setLineWrap(true);
		        		txExpiredOn.setEditable(false);
		        		txExpiredOn.setWrapStyleWord(true); // doesn't break word
		        		txExpiredOn.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		txExpiredOn.setBackground(UIManager.getColor("Button.background"));
		        		txExpiredOn.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); 
		        		txExpiredOn.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
		        		in.add(txExpiredOn,BorderLayout.CENTER);
		        	}
		        }
			}
		}
		{	//Panel for Fingerprints
			// Each fingerprint row holds a long colon-separated string, so these rows are taller
			// than the others.
			JPanel panel = new JPanel();
			contentPanel.add(panel);
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));// Header
			{
				JPanel pn =new JPanel();
				flowLayout = (FlowLayout) pn.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				panel.add(pn);
				{
					JLabel label = new JLabel("Fingerprints");
	 				label.setPreferredSize(new Dimension(LINE_WIDTH,LINE_HEIGHT));      
					pn.add(label);
					label.setFont(new Font("Dialog", Font.BOLD, 12));
				}	        
			}
			{
				JPanel pn =new JPanel();
		        panel.add(pn);
		        pn.setLayout(new BorderLayout(0, 0));
		        JLabel label = new JLabel();
		        label.setPreferredSize(new Dimension(INTERVAL_WIDTH,LINE_HEIGHT));
		        pn.add(label,BorderLayout.WEST);	// indent
		        	
		        {	// fingerprint rows
		        	JPanel in = new JPanel();
		        	pn.add(in, BorderLayout.CENTER);
		        	in.setLayout(new BoxLayout(in, BoxLayout.Y_AXIS));
		        	
		        	{	//SHA-256
		        		JPanel sh = new JPanel();
		        		in.add(sh);
		        		sh.setLayout(new BorderLayout(0, 0));
		        		JLabel lbSHA256 = new JLabel("SHA-256 Fingerprint");
		        		// BorderLayout takes the taller of the WEST and CENTER preferred heights,
		        		// so this 46-pixel label (LINE_HEIGHT*2) makes the row 46 high. The value
		        		// area is stretched to that height, leaving room for a wrapped second
		        		// line.
		        		lbSHA256.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT*2)); // longer than other fields  
		        		lbSHA256.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		sh.add(lbSHA256, BorderLayout.WEST);
		        		txSHA256Fingerprint = new JTextArea();
		        		txSHA256Fingerprint.setText("");
		        		txSHA256Fingerprint.setLineWrap(true);
		        		txSHA256Fingerprint.setEditable(false);
		        		txSHA256Fingerprint.setWrapStyleWord(true); // doesn't break word
		        		txSHA256Fingerprint.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		txSHA256Fingerprint.setBackground(UIManager.getColor("Button.background"));
		        		txSHA256Fingerprint.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); 
		        		txSHA256Fingerprint.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
		        		// add without a constraint places the area in BorderLayout.CENTER.
		        		sh.add(txSHA256Fingerprint);
		        		        			
		        	}	
		        	{	//SHA-1
		        		JPanel sh = new JPanel();
		        		in.add(sh);
		        		sh.setBorder(new EmptyBorder(0, 0, 5, 0));
		        		sh.setLayout(new BorderLayout(0, 0));
		        		JLabel lbSHA1 = new JLabel("SHA-1 Fingerprint");
		        		lbSHA1.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT*2)); // longer than other fields 
		        		lbSHA1.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		sh.add(lbSHA1, BorderLayout.WEST);	
		        		txSHA1Fingerprint = new JTextArea();
		        		txSHA1Fingerprint.setText("");
		        		txSHA1Fingerprint.setLineWrap(true);
		        		txSHA1Fingerprint.setEditable(false);
		        		txSHA1Fingerprint.setWrapStyleWord(true); // doesn't break word
		        		txSHA1Fingerprint.setFont(new Font("Dialog", Font.PLAIN, 12));
		        		txSHA1Fingerprint.setBackground(UIManager.getColor("Button.background"));
		        		txSHA1Fingerprint.setPreferredSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT)); 
		        		txSHA1Fingerprint.setMaximumSize(new Dimension(LABEL_WIDTH,LINE_HEIGHT));
		        		sh.add(txSHA1Fingerprint);
		        		
		        	}
		        }		
			}
			
		}
		{	//panel for buttons
			// The Close button sits alone at the right of the bottom row.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
	
			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent evt) {
					// Hiding ends the modal wait in ShowCertificateDetail; dispose then releases
					// the window's native resources.
					setVisible(false);
					dispose();
				}
			});
			closeButton.setActionCommand(CLOSE);
			buttonPane.add(closeButton);
			// As the root pane's default button, Close is triggered by Enter.
			getRootPane().setDefaultButton(closeButton);
		}
		
	}
		
	/**
	 * Returns null when the file does not exist or the parsed certificate is not an
	 * X509Certificate. Parse and I/O errors propagate as exceptions; updatePanel catches them.
	 */
	private static X509Certificate generateCertificate()
			throws Exception {
		
		File f=new File(CERT_FILE_PATH);
		if(!f.exists()){
			logger.severe("Certificate file "+CERT_FILE_PATH+"not found!");
			return null;
		}
	    // An X.509 factory accepts either DER bytes or Base64 text framed by BEGIN/END CERTIFICATE
	    // lines.
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    Certificate c =   cf.generateCertificate(new FileInputStream(f));
	    // The instanceof check guards the cast before returning.
	    if(c instanceof X509Certificate){
	    	return (X509Certificate)c;
	    }  
	    return null;	    
	}
	/**
	* Parse certificate, and show the result in the dialog box
	*/
	private void updatePanel(){
		// Starts as null so that any failure in generateCertificate leaves every area with the ""
		// set in initComponents.
		X509Certificate cert=null;       	
        try {
        	cert=generateCertificate();
        } catch (Exception e) {
            // Any loading exception is reduced to this log line, and cert stays null.
            logger.info("Exception happend");
        }
        
        // Only a successfully loaded certificate writes to the areas; otherwise the dialog opens
        // blank.
        if(null != cert){
	        String strDate = null;
	        
	        // Date format: MM/dd/yy
	        Format formatter = new SimpleDateFormat("MM/dd/yy");
	        
	        strDate = formatter.format(cert.getNotBefore());
	        txIssuedOn.setText(strDate);
	        
	        strDate = formatter.format(cert.getNotAfter());
	        txExpiredOn.setText(strDate); 
	        
	        X500Principal subject = cert.getSubjectX500Principal();	        
	        
	        	        
	        Map<String, String> nameMap = getAttributeMap(subject);
	        
	        
	        // The prefill in getAttributeMap means a missing CN shows "-" rather than null.
	        txIssueToCN.setText(nameMap.get("CN"));	        	        
	        
	        txIssueToO.setText(nameMap.get("O"));
	        txIssueToOU.setText(nameMap.get("OU"));
	        // BigInteger.toString(16) gives lowercase hex with no leading zeros or colons, unlike
	        // the fingerprints; for example, a serial of 4095 shows as "fff".
	        txIssueToSN.setText(cert.getSerialNumber().toString(16));
	        
	        X500Principal issuedBy = cert.getIssuerX500Principal();
	        nameMap = getAttributeMap(issuedBy);
	        txIssueByCN.setText(nameMap.get("CN"));
	        txIssueByO.setText(nameMap.get("O"));
	        txIssueByOU.setText(nameMap.get("OU"));
	        
	        // The DER encoding; both fingerprints are digests of these bytes.
	        byte[] encodedCert=null;
	        try {
	        	//Return an encoded byte array of this Certificate
				encodedCert = cert.getEncoded();
			} catch (CertificateEncodingException e) {
				logger.warning("CertificateEncodingException raised!");
			}
			        
	        try {   	
	        	MessageDigest md256,md1;
				// SHA-256 yields 32 bytes, which getHexString turns into 64 hex digits plus 31
				// colons, 95 characters in all.
				md256 = MessageDigest.getInstance("SHA-256");
	        
				String SHA256 = getHexString(md256.digest(encodedCert));
				txSHA256Fingerprint.setText(SHA256);
				
				// "SHA" is the standard JCA name for SHA-1. Its 20 bytes give 40 digits and 19
				// colons, 59 characters. Both lookups share one try block, so if SHA-256 is
				// unavailable the SHA-1 area is left empty too.
				md1 = MessageDigest.getInstance("SHA");
				String SHA1 = getHexString(md1.digest(encodedCert));
				txSHA1Fingerprint.setText(SHA1);
			} catch (NoSuchAlgorithmException e) {				
				logger.warning("NoSuchAlgorithmException raised!");
			}			
        }       
	}		
	
	 // using these method below, in order to insert the ":" between two Hex char;
	 private String getHexString(byte []b) {
		 char[] readableChar = encodeHex(b,DIGITS_LOWER);
	        
		  StringBuilder sb = new StringBuilder();
		  for (int i = 0; i < readableChar.length; i++) {
		     // A colon goes before each even index except 0, that is, between each pair of digits
		     // that forms one byte.
		     if ((i % 2) == 0 && i > 0) {
		    		 sb.append(':');
		    	 
		     }
		     // The table is lowercase, so each digit is uppercased here.
		     sb.append(Character.toUpperCase(readableChar[i]));
		  }
		  return sb.toString();
		 }

	 /**
	  * Writes two digits per byte into an array of length 2*l, high half first; an empty input
	  * gives an empty array.
	  */
	 protected static char[] encodeHex(byte[] data, char[] toDigits) {
        final int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // The byte is sign-extended when promoted to int, but masking with 0xF0 keeps only
            // bits 4 to 7, so the index is always 0 to 15. For example, (byte)0xFF gives 0xF0 >>>
            // 4 = 15, which maps to 'f'.
            out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
            // The low mask gives the second digit; for (byte)0xFF that is 0x0F & -1 = 15, which
            // maps to 'f'.
            out[j++] = toDigits[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Returns a type-to-value map for one distinguished name. Every key in ATTRIBUTES is present,
     * and each value is either "-" or the parsed value.
     */
    private Map<String, String> getAttributeMap(final X500Principal x500Principal) {
        // Populate the map of attributes and their values
        Map<String, String> nameMap = new HashMap<String, String>();
                
        for(String attribute : ATTRIBUTES){
            nameMap.put(attribute, "-");
        }
        
        try {
            // getName() returns the RFC 2253 string form, which LdapName can parse.
            String x500UPN = x500Principal.getName();
            LdapName ln = new LdapName(x500UPN);
            // LdapName lists RDNs rightmost first. When a type repeats, a later put overwrites an
            // earlier one, so the leftmost occurrence in the string is what the map keeps.
            for(Rdn rdn : ln.getRdns()){
                // Uppercasing the type lets lowercase types match the ATTRIBUTES keys. Types not
                // in ATTRIBUTES are added as well but never displayed.
                nameMap.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
            }
        } catch(NamingException e){
        	// On a parse failure the error message is shown in the CN row, and every other key
        	// keeps its "-".
        	nameMap.put("CN",e.getMessage());

        }
        return nameMap;
    }

	/**
	 * The order matters: the constructor creates the areas, updatePanel fills them, pack sizes the
	 * fixed-size dialog, and setVisible(true) shows it. Because the dialog is modal, this method
	 * returns only after the dialog is closed.
	 */
	public static void ShowCertificateDetail(JFrame parent, String certFilePath){
		CertificateDetail dialog = new CertificateDetail(parent,certFilePath);
		dialog.updatePanel();
		// Makes the window's close box dispose the dialog, just as the Close button does.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);     
		dialog.setVisible(true);
	}
}
