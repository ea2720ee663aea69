/*
 * Shows a modal warning about a problem with a site's security certificate and asks the user to
 * Accept, Cancel, Always Trust or View Certificate. The dialog is built, packed and shown by
 * showCertDialog. Because the dialog is modal, setVisible(true) blocks until a button hides it or
 * the title bar closes it, and the caller then reads the choice from the static result field.
 * Always Trust also sets the trust flag on the control object. View Certificate opens a detail
 * view of the copied certificate bytes and leaves this dialog open.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;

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

public class CertificateDialog extends JDialog implements ActionListener {
	
	/**
	 * Stacks the intro row and the warning row top to bottom in the center of the content pane.
	 * The buttons sit in a separate south panel.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Static, so shared by every dialog: 1 Accept, 0 Cancel, 2 Always Trust. Each dialog starts
	 * from Cancel, so closing it from the title bar means Cancel.
	 */
	public static int result = 0;
	/**
	 * Holds a private copy of the caller's certificate bytes, or null when the caller passed an
	 * empty array. It is handed to the detail view.
	 */
	private byte[] certDetail;

	/**
	 * The warning text area, whose default text the constructor replaces with the caller's comment
	 * when that comment is not empty.
	 */
	private JTextArea txWarning;
	/**
	 * These pixel sizes are public and not final, so a change affects every dialog built
	 * afterwards. For example, the warning row is TEXT_HEIGHT + TEXT_HEIGHT / 2 = 80 + 40 = 120
	 * pixels high.
	 */
	public static int  LINE_WIDTH = 510;
	public static int  TEXT_HEIGHT = 80;
	public static int  LINE_HEIGHT = 30;
	public static int  BUTTON_WIDTH = 120;
	
	/**
	 * Action commands that tie each button to its branch in actionPerformed.
	 */
	public static final String YES = "YES";
	public static final String NO = "NO";
	public static final String TRUST = "TRUST";
	public static final String VIEWCERT = "VIEWCERT";
	public JLabel lblCA;
 
    private Image largeIcon;
    private Image alertIcon;
    /**
     * Create the dialog.
     */
    public CertificateDialog(JFrame aFrame, String aTitle, String aComment, byte[] aCert) {
    	// Passing true makes the dialog modal, which is what lets showCertDialog read result right
    	// after setVisible returns.
    	super(aFrame, aTitle, true);
    	// initComponents wraps these images in ImageIcons, so they must be loaded before it runs.
    	largeIcon = NetExtender.loadImage("img/nx48.png");
    	alertIcon = NetExtender.loadImage("img/alert_warn.png");
        initComponents();
        // aComment and aCert must not be null, since their length is read directly. An empty
        // comment keeps the default warning text set in initComponents.
        if(aComment.length() > 0) {
        	txWarning.setText(aComment);
        }
        
        // The bytes are copied, so later changes to the caller's array do not change what View
        // Certificate shows.
        if(aCert.length > 0) {
        	certDetail = new byte[aCert.length];
        	System.arraycopy(aCert, 0, certDetail, 0, aCert.length);
        } else {
        	certDetail = null;
        }
        
    }

    private void initComponents() {
       	getContentPane().setLayout(new BorderLayout());
       	this.setResizable(false);
       	contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
       	contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
       	getContentPane().add(contentPanel, BorderLayout.CENTER);
       	
       	{
	       	JPanel line1 = new JPanel();
	        line1.setBorder(new EmptyBorder(5, 0, 15, 0));
	        // The text areas take the button background so that they blend into their rows instead
	        // of looking like input fields.
	        line1.setBackground(UIManager.getColor("Button.background"));
	       	contentPanel.add(line1);
	       	
	       	line1.setLayout(new BorderLayout(5, 0));
	       	
	       	JLabel lbl = new JLabel(new ImageIcon(largeIcon));
	       	line1.add(lbl, BorderLayout.WEST);
	       	
	       	JTextArea tx = new JTextArea();
	       	tx.setBackground(UIManager.getColor("Button.background"));
	       	tx.setFont(new Font("Dialog", Font.PLAIN, 12));
	       	tx.setLineWrap(true);
	       	tx.setWrapStyleWord(true);
	       	 
	       	tx.setEditable(false);
	       	tx.setText("Information you exchange with this site cannot be viewed or changed by others. However, there is a problem with the site's security certificate.");
	       	line1.add(tx, BorderLayout.CENTER);
	       	// Fixes the intro row at 510 by 80 pixels. The text wraps by word within that width.
	       	line1.setPreferredSize(new Dimension(LINE_WIDTH, TEXT_HEIGHT));
       	}
       	
       	{
       		JPanel line2 = new JPanel();
       		line2.setBorder(new EmptyBorder(0, 0, 15, 0));
       		line2.setBackground(UIManager.getColor("Button.background"));
    		contentPanel.add(line2);
       		GridBagLayout gbl_line2 = new GridBagLayout();
       		// The grid has three columns and four rows. Only column 2, which holds the warning
       		// text, takes extra width, and rows 0 to 2 share extra height equally. The trailing
       		// Double.MIN_VALUE entries belong to the empty extra column and row.
       		gbl_line2.columnWidths = new int[]{0, 0, 0, 0};
       		gbl_line2.rowHeights = new int[]{0, 0, 0, 0, 0};
       		gbl_line2.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
       		gbl_line2.rowWeights = new double[]{1.0, 1.0, 1.0, 0.0, Double.MIN_VALUE};
       		line2.setLayout(gbl_line2);
       		
       		// Blank spacer labels in column 0 give the first column a small fixed width on each
       		// row.
       		JLabel lbl = new JLabel("  ");
       		GridBagConstraints gbc = new GridBagConstraints();
       		gbc.insets = new Insets(0, 0, 5, 5);
       		gbc.gridx = 0;
       		gbc.gridy = 0;
    		line2.add(lbl, gbc);
    		
    		 gbc = new GridBagConstraints();
    		gbc.fill = GridBagConstraints.HORIZONTAL;
    		gbc.insets = new Insets(0, 0, 5, 5);
    		gbc.gridx = 1;
    		gbc.gridy = 0;
    		// lblCA shows the alert icon in column 1, next to the warning text.
    		lblCA = new JLabel(new ImageIcon(alertIcon));
    		line2.add(lblCA, gbc);
    		
    		txWarning = new JTextArea();
    		lblCA.setLabelFor(txWarning);
	       	txWarning.setBackground(UIManager.getColor("Button.background"));
	       	txWarning.setFont(new Font("Dialog", Font.PLAIN, 12));
	       	txWarning.setLineWrap(true);
	       	txWarning.setWrapStyleWord(true);
	       	 
	       	txWarning.setEditable(false);
	       	txWarning.setText("The security certificate not trust. View the certificate to determine whether you want to trust the certifying authority.");
	       	gbc = new GridBagConstraints();
	       	gbc.insets = new Insets(0, 0, 5, 0);
	       	gbc.fill = GridBagConstraints.BOTH;
	       	gbc.gridx = 2;
	       	gbc.gridy = 0;
	       	line2.add(txWarning, gbc);
	       	
	       	line2.setPreferredSize(new Dimension(LINE_WIDTH, TEXT_HEIGHT + (TEXT_HEIGHT / 2)));
	       	
	       	JLabel lblSpacerRow1 = new JLabel(" ");
	       	gbc = new GridBagConstraints();
	       	gbc.insets = new Insets(0, 0, 5, 5);
	       	gbc.gridx = 0;
	       	gbc.gridy = 1;
	       	line2.add(lblSpacerRow1, gbc);
	       	
	       	JLabel lblSpacerRow2 = new JLabel("     ");
	       	gbc = new GridBagConstraints();
	       	gbc.insets = new Insets(0, 0, 5, 5);
	       	gbc.gridx = 0;
	       	gbc.gridy = 2;
	       	line2.add(lblSpacerRow2, gbc);
	       	
	       	// This label spans columns 1 and 2 of row 2, lining it up under the icon and the
	       	// warning text.
	       	JLabel lblProceed = new JLabel("Do you want to proceed?");
	       	lblProceed.setFont(new Font("Dialog", Font.PLAIN, 12));
	       	gbc = new GridBagConstraints();
	       	gbc.gridwidth = 2;
	       	gbc.fill = GridBagConstraints.BOTH;
	       	gbc.insets = new Insets(0, 0, 5, 0);
	       	gbc.gridx = 1;
	       	gbc.gridy = 2;
	       	line2.add(lblProceed, gbc);
           	
       	}
       	
       	{
       		JPanel line3 = new JPanel();
       		// The button area goes in the south region of the content pane, below the stacked rows
       		// and outside contentPanel.
       		getContentPane().add(line3, BorderLayout.SOUTH);
    		{   
    			JPanel line4 = new JPanel();
    			// Arranges a 60-pixel blank, the button grid and a 30-pixel blank from left to
    			// right, which offsets the buttons slightly to the right.
    			line4.setLayout(new BoxLayout(line4, BoxLayout.X_AXIS));
    			line3.add(line4);
    			
    			JLabel lblBlank = new JLabel();
    			lblBlank.setPreferredSize(new Dimension(60, LINE_HEIGHT));
    			lblBlank.setHorizontalAlignment(SwingConstants.LEFT);
    			line4.add(lblBlank);
    			
    			JPanel btnPanel = new JPanel();
    			line4.add(btnPanel);
    			// Zero rows with four columns lets the grid grow by rows, so the four buttons fill
    			// a single row of equal widths with 5-pixel gaps.
    			btnPanel.setLayout(new GridLayout(0, 4, 5, 0));
    			
		       	JButton acceptButton = new JButton("Accept");
		       	acceptButton.setFont(new Font("Dialog", Font.PLAIN, 10));
		       	btnPanel.add(acceptButton);
		       	
		       	JButton cancelOption = new JButton("Cancel");
		       	cancelOption.setFont(new Font("Dialog", Font.PLAIN, 10));
		       	btnPanel.add(cancelOption);
		       	
		       	JButton alwaysTrust = new JButton("Always Trust");
		       	alwaysTrust.setFont(new Font("Dialog", Font.PLAIN, 10));
		       	btnPanel.add(alwaysTrust);
		       	
		       	JButton viewCert = new JButton("View Certificate");
		       	viewCert.setFont(new Font("Dialog", Font.PLAIN, 10));
		       	btnPanel.add(viewCert);
		       	
		       	JLabel lblBlank1 = new JLabel();
		       	lblBlank1.setPreferredSize(new Dimension(30, LINE_HEIGHT));
    			line4.add(lblBlank1);
    			
    			line4.setPreferredSize(new Dimension(LINE_WIDTH, LINE_HEIGHT));
    			
    		       	// button click event edit
		       		acceptButton.setActionCommand(YES);
		       		acceptButton.addActionListener(this);
		       		
		       		cancelOption.setActionCommand(NO);
		       		cancelOption.addActionListener(this);
		       		
		       		alwaysTrust.setActionCommand(TRUST);
		       		alwaysTrust.addActionListener(this);
		       		
		       		viewCert.setActionCommand(VIEWCERT);
		       		viewCert.addActionListener(this);
		    		
    				}
    			}
        }
    
    
    @Override
	public void actionPerformed(ActionEvent e) {
    	// Each closing branch sets result before hiding the dialog: 1 for Accept, 0 for Cancel, 2
    	// for Always Trust. The View Certificate branch sets nothing, so result and the dialog
    	// stay as they were.
    	if (YES.equals(e.getActionCommand())) {
    		// yes
    		result = 1;
    		setVisible(false);
    	} else if(NO.equals(e.getActionCommand())) {
    		// no
    	    result = 0;
    		setVisible(false);
    	} else if(TRUST.equals(e.getActionCommand())) {
    		// alwaysTrust
    		result = 2;
    		// Always Trust records the choice on the control object as well as in result.
    		NetExtenderControl.getInstance().setTrustCert(1);
    		setVisible(false);
    	} else if(VIEWCERT.equals(e.getActionCommand())) {
    		// view certificate
    		CertificateDetail.ShowCertificateDetail(null, "Certificate", certDetail);
    	}
	}
    
    /**
     * aFrame is used only to position the dialog; the dialog itself is created with a null owner.
     * The return value is 1, 0 or 2, as set in actionPerformed.
     */
    public static int showCertDialog(JFrame aFrame, String aTitle, String aComment, byte[] aCert) {
    	CertificateDialog dialog = new CertificateDialog(null, aTitle, aComment, aCert);
    	// result is static, so without this reset a choice left over from an earlier dialog would
    	// be returned when this one is closed from the title bar.
    	result = 0;
    	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	dialog.pack();
        dialog.setLocationRelativeTo(aFrame);
        // Blocks here until a button hides the dialog or the window is closed.
        dialog.setVisible(true);
        // Disposing after the modal call releases the window. The choice survives because it is
        // kept in the static field, not in the dialog.
        dialog.dispose();
		// Read after the modal dialog closes. It holds this dialog's choice, or Cancel if the
		// window was closed from the title bar.
		return result;
    }
}
