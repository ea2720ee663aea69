/*
 * Shows two certificate stores kept under the user's home directory in a tabbed Swing panel and
 * lets the user import, view, delete, export and reset them. Client certificates come from PKCS#12
 * files opened with a password, and each is saved as its own PEM file in a client folder. Trusted
 * CA certificates live together in one PEM bundle file, which is parsed into a list and rewritten
 * from that list. For each store an in-memory list of X509Certificate objects, a tree model and a
 * map from each top-level tree node to its Certificate are kept in step: loading fills all three,
 * and actionPerformed changes them and then saves. mActiveTab, set by the tab listener, picks the
 * store a button acts on, and mSelectedClientCertificate carries the certificate being handled
 * into the save and delete helpers.
 */
package com.dalvivik.gui;

import com.dalvivik.Certificate;
import com.dalvivik.NetExtenderControl;

import it.sauronsoftware.base64.Base64;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel is its own ActionListener: each button gets a private action command constant, and
 * actionPerformed dispatches on that string rather than on the button object.
 */
public class CertificateImportPanel extends JPanel implements ActionListener
{
	private DefaultMutableTreeNode mClientCertRootNode = null;
	private DefaultTreeModel mClientCertTreeModel = null;
	
	private DefaultMutableTreeNode mPubCertRootNode = null;
	private DefaultTreeModel mPubCertTreeModel = null;
	
	private JTree mClientCertTree = null;
	private JTree mPubCertTree = null;
	
	private JButton mImportButton = null;
	private JButton mDeleteButton = null;
	private JButton mCloseButton = null;
	private JButton mViewButton = null;
	private JButton mExportButton = null;
	private JButton mFactoryDefaultButton = null;
	
	private JFileChooser mCertFileChooser = null;
	
	private JComboBox mSelectedValueUpdateComponent = null;
	
	/**
	 * In-memory copy of the client store in load and import order; the duplicate check on import
	 * and the repository delete both work against it.
	 */
	private ArrayList<X509Certificate> mClientCertRepositoryList = new ArrayList<X509Certificate>();
	/**
	 * Mirror of the CA bundle in file order, including the first bundle entry that is never put in
	 * the tree. savePublicRepository rewrites the whole bundle from this list, so any certificate
	 * missing here is gone from the file after the next save.
	 */
	private ArrayList<X509Certificate> mPubCertRepositoryList = new ArrayList<X509Certificate> ();
	
	private JTextArea mHeaderLBL = null;
	/**
	 * These names are joined under user.home: the CA bundle lives at
	 * NETEXTENDER_DIR/PUB_CERT/ca-bundle.crt and client certificates are separate files inside
	 * NETEXTENDER_DIR/CLNT_CERT.
	 */
	private static final String NETEXTENDER_DIR		= ".netExtenderCerts";
	private static final String PUB_CERT_DIR		= "PUB_CERT";
	private static final String CLNT_CERT_DIR		= "CLNT_CERT";
	private static final String CA_BUNDLE_FILE		= "ca-bundle.crt";
	
	/**
	 * Matched by string equality in actionPerformed, so each button's command must stay unique.
	 */
	private static final String IMPORT_BTN_AC		= "Import_Button_AC";
	private static final String DELETE_BTN_AC		= "Delete_Button_AC";
	private static final String CLOSE_BTN_AC		= "Close_Button_AC";
	private static final String FACTORY_BTN_AC		= "Factory_Button_AC";
	private static final String VIEW_BTN_AC			= "View_Button_AC";
	private static final String EXPORT_BTN_AC		= "Export_Button_AC";
	
	public static final String CERTIMPDLG_BTN_IMPORT	= "Import";
	public static final String COMMON_STR_DELETE 		= "Delete";
	public static final String COMMON_STR_FACTORY 		= "Factory Default";
	public static final String COMMON_STR_OK 			= "Ok";
	public static final String COMMON_STR_CANCEL		= "Cancel";
	public static final String COMMON_STR_VIEW 			= "View";
	public static final String COMMON_STR_EXPORT 		= "Export";
	public static final String SELECT_IMPORTCERT		= "Select Certificate to import";
	public static final String COMMON_STR_REPOSITRY		= "Repository";
	public static final String CERTIMPDLG_LBL_ALWAYSACCEPT	= "Trusted Root Certification Authorities.";
	public static final String CERTIMPDLG_LBL_REPOCERTS	= "You have the following certificates in your trusted repository (Used for EPC only).";
	public static final String CERTIMPDLG_FC_SELECTCERT = "Select Certificate to import ...";
	public static final String CERTIMPDLG_LBL_CLIENT_CERTS			= "Client Certificates";
	public static final String CERTIMPDLG_LBL_PUBLIC_CERTS			= "Trusted CA Certificates";
	
	public static final String COMMON_CERT_CN						= "Common Name";
	public static final String COMMON_CERT_EMAIL					= "Email";
	public static final String COMMON_CERT_ORGNUNT					= "OU";
	public static final String COMMON_CERT_ORGN						= "Organization";
	public static final String COMMON_CERT_LOC						= "Location";
	public static final String COMMON_CERT_ST						= "State";
	public static final String COMMON_CERT_CO						= "Country";
	public static final String COMMON_CERT_ISSUER					= "Issued By";
	public static final String COMMON_CERT_ISSUEE					= "Issued To";
	public static final String COMMON_CERT_VALIDITY					= "Validity";
	public static final String COMMON_CERT_VALID_AFTER				= "Valid After";
	public static final String COMMON_CERT_VALID_TILL				= "Valid Until";
	public static final String COMMON_CERT_VALID					= "Valid";
	public static final String COMMON_CERT_EXPIRE					= "Expired";
	public static final String COMMON_CERT_NOTYET_VALID	    		= "Not yet valid";
	public static final String COMMON_CERT_VERSION					= "Version";
	public static final String COMMON_CERT_SERIAL					= "Serial";
	public static final String COMMON_STATUS						= "Status";
	
	
	public static final String COMMON_STR_SELECT					= "Select";
	
	public static final String ERROR_INVALID_PKCS12_FILE			= "This is invalid Certificate file";
	public static final String ERROR_CERT_ALREADY_EXISTSIN_STORE	= "This certificate already exists in the store";
	
	public static final String ENTER_IMPORT_PASSWD					= "Enter the import password";

	/* 
	 * Whenever a new certificate type is added
	 * each certificate will have corresponding certificate arraylist and
	 * in loadCertList certificate type is used along with the new arraylist
	 */
	public static final byte PUBLIC_CERTIFICATE						= 0; 
	public static final byte CLIENT_CERTIFICATE						= 1;
	
	/**
	 * Despite its name it also holds CA certificates. Import, delete, view and export assign it;
	 * saveToRepository and deleteCertificateFromRepository read it, so it must be set before
	 * either helper runs.
	 */
	private Certificate mSelectedClientCertificate = null;
	
	private static final Logger mLogger = Logger.getLogger(CertificateImportPanel.class.getName());
	
	/**
	 * Array snapshot of the last non-null client list passed to loadCertList, used only to refill
	 * the combo box.
	 */
	private Certificate[] mClientCertsInRepo = null;
	/**
	 * Keys are the top-level certificate nodes of both trees. Delete, view and export turn a
	 * selection into element 1 of its root path and look it up here, so a node must be registered
	 * when it is added and removed when it is deleted.
	 */
	private HashMap<DefaultMutableTreeNode, Certificate> mNameCertMap = null;
	
	/**
	 * Starts on the client store to match the tab shown first; the tab change listener keeps it in
	 * step with the selected tab afterwards.
	 */
	private byte mActiveTab = CLIENT_CERTIFICATE;
	/**
	 * Owner for the password dialog and the replace prompt; it is only read from button handlers,
	 * after the constructor has stored it.
	 */
	private JDialog parent = null;
	
	private static final boolean SAVE_TO_REPOSITORY_BINARY = false;
	
	/**
	 * init runs before the container is stored, which works because nothing during building or
	 * loading reads parent.
	 */
	public CertificateImportPanel(JDialog container)
	{
		super();
		init();
		parent = container;
	}
	
	/**
	 * Order matters: buildUI creates the roots, models and trees that loadCertList writes into, so
	 * it must come first. The controller checks the CA bundle before loadPublicRepository parses
	 * it.
	 */
	private void init()
	{
		mNameCertMap = new HashMap<DefaultMutableTreeNode, Certificate>();
		
		buildUI();
		getCertListFromRepository();
		// loadFromRepository returns null when the client folder is missing, and loadCertList
		// treats null by emptying the client tree.
		loadCertList(loadFromRepository(), CLIENT_CERTIFICATE);
		
		// Verifying existance of ca-bundle.crt file
		NetExtenderControl.getInstance().verifyRootCAFile(false);
		loadCertList(loadPublicRepository(), PUBLIC_CERTIFICATE);
	}
	
	/**
	 * This method will set the header of certification panel
	 * according to selected tab(Client_Certificate/Repository)
	 * @param activeTab Active tab of the certificate import panel
	 */
	private void setHeader(byte activeTab)
	{
		// Any value other than CLIENT_CERTIFICATE shows the CA header.
		if(activeTab == CLIENT_CERTIFICATE)
			mHeaderLBL.setText(CERTIMPDLG_LBL_REPOCERTS);
		else
			mHeaderLBL.setText(CERTIMPDLG_LBL_ALWAYSACCEPT);
	}
	
	private void buildUI()
	{
		mLogger.finer("buildUI() ...");
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setPreferredSize(new Dimension(530, 380));
		mainPanel.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel headerP = new JPanel(new BorderLayout());
		
		
		//MultiLine label
		mHeaderLBL = new JTextArea(CERTIMPDLG_LBL_REPOCERTS);
		// A read-only, transparent, word-wrapping text area is used so the long header sentence
		// wraps inside the panel. setHeader swaps its text when the tab changes.
		mHeaderLBL.setLineWrap(true);
		mHeaderLBL.setWrapStyleWord(true);
		mHeaderLBL.setEditable(false);
		mHeaderLBL.setOpaque(false);
		
		headerP.add(mHeaderLBL, BorderLayout.CENTER);
		
		JPanel publicCertTreePanel =new JPanel(new GridLayout(1, 1));
		publicCertTreePanel.add(getTreePanel(PUBLIC_CERTIFICATE));
		
		JPanel clientCertTreePane =new JPanel(new GridLayout(1, 1));
		clientCertTreePane.add(getTreePanel(CLIENT_CERTIFICATE));
		
		JTabbedPane  tabbedPane= new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Insertion order fixes the indexes the listener tests: the client tab is index 0 and the
		// CA tab is index 1.
		tabbedPane.addTab(CERTIMPDLG_LBL_CLIENT_CERTS, clientCertTreePane);
		tabbedPane.addTab(CERTIMPDLG_LBL_PUBLIC_CERTS, publicCertTreePanel);
		
		tabbedPane.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
		    {
		        JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
		        int index = sourceTabbedPane.getSelectedIndex();
		        // On the CA tab the factory reset and export buttons appear, since both handlers
		        // work only on the bundle. mActiveTab switches as well, so later Import, Delete
		        // and View presses go to the selected store.
		        if(index == 1)
		        {
		        	mFactoryDefaultButton.setVisible(true);
		        	mExportButton.setVisible(true);
		        	setHeader(PUBLIC_CERTIFICATE);
		        	mActiveTab = PUBLIC_CERTIFICATE;
		        }
		        else
		        {
		        	mFactoryDefaultButton.setVisible(false);
		        	mExportButton.setVisible(false);
		        	setHeader(CLIENT_CERTIFICATE);
		        	mActiveTab = CLIENT_CERTIFICATE;
		        }
		    }
		});
		
		// Now make the button panel
		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel actionButtonPanel = new JPanel();
		actionButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
		mImportButton = new JButton(CERTIMPDLG_BTN_IMPORT);
		mImportButton.setActionCommand(IMPORT_BTN_AC);
		mImportButton.addActionListener(this);
		
		mExportButton = new JButton(COMMON_STR_EXPORT);
		mExportButton.setActionCommand(EXPORT_BTN_AC);
		mExportButton.addActionListener(this);
		
		mViewButton = new JButton(COMMON_STR_VIEW);
		mViewButton.setActionCommand(VIEW_BTN_AC);
		mViewButton.addActionListener(this);
		
		mDeleteButton = new JButton(COMMON_STR_DELETE);
		mDeleteButton.setActionCommand(DELETE_BTN_AC);
		mDeleteButton.addActionListener(this);
		
		mFactoryDefaultButton = new JButton(COMMON_STR_FACTORY);
		mFactoryDefaultButton.setActionCommand(FACTORY_BTN_AC);
		mFactoryDefaultButton.addActionListener(this);
		
		mCloseButton = new JButton(COMMON_STR_OK);
		mCloseButton.setActionCommand(CLOSE_BTN_AC);
		mCloseButton.addActionListener(this);
		
		actionButtonPanel.add(mImportButton);
		actionButtonPanel.add(mExportButton);
		actionButtonPanel.add(mViewButton);
		actionButtonPanel.add(mDeleteButton);
		
		actionButtonPanel.add(mFactoryDefaultButton);
		
		JPanel closeButtonPanel = new JPanel();
		closeButtonPanel.add(mCloseButton);
		
		closeButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

		// Packing all in button panel
		buttonPanel.add(actionButtonPanel, BorderLayout.WEST);
		buttonPanel.add(closeButtonPanel, BorderLayout.EAST);
		
		//Packing all in main panel
		mainPanel.add(headerP, BorderLayout.NORTH);
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		add(mainPanel);
		
		// One chooser serves both import, through showDialog, and export, through showSaveDialog.
		// Hidden files are shown so dot-folders such as the certificate folder can be browsed.
		mCertFileChooser = new JFileChooser();
		mCertFileChooser.setMultiSelectionEnabled(false);
		
		mCertFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		mCertFileChooser.setFileHidingEnabled(false);
		mCertFileChooser.setDialogTitle(SELECT_IMPORTCERT);
		
		// The Ok button is built and wired to CLOSE_BTN_AC but hidden in this layout.
		mCloseButton.setVisible(false);
	}
	
	/**
	 * This method creates a panel containing
	 * the JTree according to the parameter- certificateType. 
	 * @param certificateType Type of the Certificate for which panel is required
	 * @return JPanel JPanel with JTree of client certificates 
	 * or JPanel with JTree of Trusted CA Certificates
	 */
	private JPanel getTreePanel(int certificateType)
	{
		JPanel retPanel = new JPanel(new GridLayout(1, 1));
		if(certificateType == CLIENT_CERTIFICATE)
		{
			retPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			mClientCertRootNode = new DefaultMutableTreeNode(COMMON_STR_REPOSITRY);
			mClientCertTreeModel = new DefaultTreeModel(mClientCertRootNode);
			JPanel treeHolder = new JPanel(new GridLayout(1, 1));
			treeHolder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mClientCertTree = new JTree(mClientCertTreeModel);
			mClientCertTree.setRootVisible(true);
			mClientCertTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			treeHolder.add(mClientCertTree);
			retPanel.add(new JScrollPane(treeHolder));
		}
		else if(certificateType == PUBLIC_CERTIFICATE)
		{
			retPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			mPubCertRootNode = new DefaultMutableTreeNode(COMMON_STR_REPOSITRY);
			mPubCertTreeModel = new DefaultTreeModel(mPubCertRootNode);
			JPanel treeHolder = new JPanel(new GridLayout(1, 1));
			treeHolder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mPubCertTree = new JTree(mPubCertTreeModel);
			mPubCertTree.setRootVisible(true);
			treeHolder.add(mPubCertTree);
			retPanel.add(new JScrollPane(treeHolder));
		}
		return retPanel;
	}
	
	public void showDialog(boolean showHide)
	{
		setVisible(showHide);
	}

	/**
	 * The box is refilled only by later client-store loadCertList calls and by the close action.
	 * The constructor's own load runs before any box can be set here.
	 */
	public void setUpdateUIComponent(JComboBox component)
	{
		mSelectedValueUpdateComponent = component;
	}
	
	/**
	 * Replaces the tree and list of one store with the given certificates. A null list empties
	 * that tree, and entries that are null or have no X509 object are left out of the tree. The
	 * combo box still receives every entry of a non-null client list, including those left out.
	 */
	public void loadCertList(ArrayList<Certificate> certArrayList, byte certificateType)
	{
		mLogger.finer("loadCertList() ...");
		if(certificateType == CLIENT_CERTIFICATE)
		{
			if(certArrayList != null)
			{
				mClientCertsInRepo = certArrayList.toArray(new Certificate[0]);
				// Clear up the combo box
				if(mSelectedValueUpdateComponent != null)
				{
					// The box is emptied and refilled from the snapshot so it matches the new list
					// exactly instead of growing on each reload.
					mSelectedValueUpdateComponent.removeAllItems();
					for(int cnt = 0; cnt < mClientCertsInRepo.length; cnt++) 
						mSelectedValueUpdateComponent.addItem(mClientCertsInRepo[cnt]);
				}
				
				mClientCertRepositoryList = new ArrayList<X509Certificate>();
				
				// obtain the each x509 certificate object and add to repository
				// and also update the local tree model
				deleteNodes(certificateType);
				
				for(int nodeCntr = 0; nodeCntr < certArrayList.size(); nodeCntr++)
				{
					if(certArrayList.get(nodeCntr) == null || 
							certArrayList.get(nodeCntr).getX509Certificate() == null)
						continue;
					
					mLogger.finer("Loading Client Cert [" + certArrayList.get(nodeCntr).getCertFilePath() + "]");
					
					mClientCertRepositoryList.add(certArrayList.get(nodeCntr).getX509Certificate());
					// DefaultMutableTreeNode keeps Object identity for equals and hashCode, so a
					// later map lookup succeeds only with this exact node instance taken back out
					// of the tree.
					DefaultMutableTreeNode node = getCertTree(certArrayList.get(nodeCntr).getX509Certificate());
					mNameCertMap.put(node, certArrayList.get(nodeCntr));
					addToClientCertTree(node);
				}
				
				// getFirstLeaf returns the root itself when it has no children, so this scroll
				// also runs on an empty list.
				mClientCertTree.scrollPathToVisible(new TreePath(
						mClientCertRootNode.getFirstLeaf().getPath()));
			}
			else
			{
				mClientCertRepositoryList.clear();
				deleteNodes(certificateType);
			}
		}
		else if(certificateType == PUBLIC_CERTIFICATE)
		{
			if(certArrayList != null)
			{
				// obtain the each x509 certificate object and add to repository
				// and also update the local tree model
				mPubCertRepositoryList.clear();
				deleteNodes(certificateType);
				
				for(int nodeCntr = 0; nodeCntr < certArrayList.size(); nodeCntr++)
				{
					if(certArrayList.get(nodeCntr) == null ||
							certArrayList.get(nodeCntr).getX509Certificate() == null)
						continue;
					
					mLogger.finer("Loading Public Cert [" + certArrayList.get(nodeCntr).getCertFilePath() + "]");
					
					// The first bundle entry is still added to the list even though it is kept out
					// of the tree, so savePublicRepository writes it back. The test is on the raw
					// index: if entry 0 was null and skipped above, every later entry is shown.
					mPubCertRepositoryList.add(certArrayList.get(nodeCntr).getX509Certificate());
					DefaultMutableTreeNode node = getCertTree(certArrayList.get(nodeCntr).getX509Certificate());
					
					// NOT to show First certificate in ca-bundle.crt file
					if(nodeCntr > 0)
					{
						// Only displayed nodes enter the map, so the hidden first certificate can
						// never be chosen for view, delete or export.
						mNameCertMap.put(node, certArrayList.get(nodeCntr));
						addToPubCertTree(node);
					}
				}
				mPubCertTree.scrollPathToVisible(new TreePath(
					mPubCertRootNode.getFirstLeaf().getPath()));
			}
			else
				deleteNodes(certificateType);
		}
	}
	
	/**
	 * This method deletes all nodes from respective repository tree(Trusted CA or Client)
	 * @param certType - Type of the certificate [PUBLIC_CERTIFICATE/CLIENT_CERTIFICATE]
	 */
	private void deleteNodes(int certType)
	{
		if(certType == CLIENT_CERTIFICATE)
		{
			if(mClientCertRootNode != null)
			{
				mClientCertRootNode.removeAllChildren();
				mClientCertTreeModel.reload();
				mClientCertTree.repaint();
			}
		}
		else
		{
			if(mPubCertRootNode != null)
			{
				mPubCertRootNode.removeAllChildren();
				mPubCertTreeModel.reload();
				mPubCertTree.repaint();
			}
		}
	}
	
	/**
	 * Rows are collapsed from the last one upward, because collapsing a row removes the rows under
	 * it and would shift the indexes still to be visited. Both add methods call this, and it acts
	 * on the client tree in either case.
	 */
	private void collapseTree()
	{
		for(int counter = mClientCertTree.getRowCount() - 1;
			counter >= 0  ; counter--)
		{
			mClientCertTree.collapseRow(counter);
		}
	}
	
	/**
	 * Removes at most one trailing comma and trims the result; text that is blank or becomes blank
	 * turns into null. For example "Unit A,Unit B," becomes "Unit A,Unit B", "a,," becomes "a,"
	 * and "," becomes null.
	 */
	private static String removeLastComma(String orgString)
	{
		if((orgString == null) || orgString.trim().equals(""))
			return null;
		
		String returnString = null;
		if(orgString.charAt(orgString.length() - 1) == ',')
		{
			returnString = orgString.substring(0, (orgString.length() - 1));
		}
		else
		{
			returnString = orgString.trim();
		}
		returnString = ((returnString.trim().equals("")) ? null : returnString.trim());
		
		return returnString;
	}

	/**
	 * Splits a distinguished name into seven values, in the order email, CN, OU, O, L, ST, C, with
	 * null for each attribute that is absent. Repeated attributes are joined with commas. For
	 * "CN=Test CA, OU=Unit A, OU=Unit B, C=XX" the result is {null, "Test CA", "Unit A,Unit B",
	 * null, null, null, "XX"}. Blank input returns null instead of an array.
	 */
	public static String[] getCertificateFields(String inFields)
	{
		StringBuffer cnBuffer = new StringBuffer();
		StringBuffer emailBuffer = new StringBuffer();
		StringBuffer ouBuffer = new StringBuffer();
		StringBuffer orgBuffer = new StringBuffer();
		StringBuffer locBuffer = new StringBuffer();
		StringBuffer stateBuffer = new StringBuffer();
		StringBuffer countryBuffer = new StringBuffer();
		
		if((inFields == null) || inFields.trim().equals(""))
		{
			return null;
		}
		
		// The name is split on every comma, so a value that itself contains a comma is broken into
		// separate tokens, and a token without "=" is dropped.
		StringTokenizer attributeTokens = new StringTokenizer(inFields, ",", false);
		if(attributeTokens != null)
		{
			while(attributeTokens.hasMoreElements())
			{
				String attribute = (String)attributeTokens.nextElement();
				if(attribute == null)
				{
					continue;
				}
				
				attribute = attribute.trim();
				
				// Only the text between the first and second "=" is used as the value, so "CN=a=b"
				// yields "a". A name with no value, such as "CN=", is skipped, and attribute names
				// not listed below are ignored.
				StringTokenizer nameValueTokens = new StringTokenizer(attribute, "=", false);
				if((nameValueTokens != null) && nameValueTokens.hasMoreElements())
				{
					String fieldName = (String)nameValueTokens.nextElement();
					if(fieldName == null)
					{
						continue;
					}
					
					fieldName = fieldName.trim();
					String fieldValue = null;
					if(nameValueTokens.hasMoreElements())
					{
						fieldValue = (String)nameValueTokens.nextElement();
					}
					
					if((fieldValue == null) || fieldValue.trim().equals(""))
					{
						continue;
					}
					
					if( fieldName.equals("EMAILADDRESS") )
					{
						emailBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("CN"))
					{
						cnBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("OU"))
					{
						ouBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("O"))
					{
						orgBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("L"))
					{
						locBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("ST"))
					{
						stateBuffer.append(fieldValue + ",");
					}
					else if (fieldName.equals("C"))
					{
						countryBuffer.append(fieldValue + ",");
					}
				}
			}
		}
		
		// The array always has seven slots in this fixed order; getPrincipalNodeWithValue reads
		// them by position.
		ArrayList<String> arrayListCert = new ArrayList<String>();
		
		arrayListCert.add(removeLastComma(emailBuffer.toString()));
		arrayListCert.add(removeLastComma(cnBuffer.toString()));
		arrayListCert.add(removeLastComma(ouBuffer.toString()));
		arrayListCert.add(removeLastComma(orgBuffer.toString()));
		arrayListCert.add(removeLastComma(locBuffer.toString()));
		arrayListCert.add(removeLastComma(stateBuffer.toString()));
		arrayListCert.add(removeLastComma(countryBuffer.toString()));
		
		return (arrayListCert.toArray(new String[arrayListCert.size()]));
	}

	/**
	 * Opens the file as a PKCS#12 key store with the given password and returns the first
	 * certificate of the longest certificate chain found among its aliases. Any failure, such as a
	 * wrong password, a missing file or a non-X509 entry, prints a stack trace and returns null.
	 * The caller owns the password array and clears it afterwards.
	 */
	public static X509Certificate getCertificateFromP12(String fileName, char[] password)
	{
		X509Certificate x509Certificate = null;
		InputStream certStream = null;
		try
		{
			//Open the certificate file from the local drive and convert into x509 object
			KeyStore ks = KeyStore.getInstance("PKCS12");
			certStream = new FileInputStream(fileName);
			ks.load(certStream, password);
			Enumeration<String> aliases = ks.aliases();
			Vector<String> aliasNames = new Vector<String>();
			while(aliases.hasMoreElements())
			{
				aliasNames.addElement(aliases.nextElement());
			}
			
			String[] aliasArray = new String[aliasNames.size()];
			aliasNames.copyInto(aliasArray);

			if(aliasArray != null)
			{
				java.security.cert.Certificate[] certificates = null;
				for(int elmntCntr = 0; elmntCntr < aliasArray.length; elmntCntr++)
				{
					java.security.cert.Certificate[] certElements = ks.getCertificateChain(aliasArray[elmntCntr]);
					// A null chain is replaced by the next one found, and a longer chain wins over
					// a shorter one. For example, with alias A having no chain, B a chain of 1 and
					// C a chain of 3, the result comes from C. When lengths are equal the earlier
					// alias stays.
					if((certificates == null) || ((certElements != null) && (certificates.length < certElements.length)))
					{
						certificates = certElements;
					}
				}
				
				if(certificates != null)
				{
					X509Certificate[] convertedCerts = new X509Certificate[certificates.length];

					for(int cnt = 0; cnt < certificates.length; cnt++)
					{
						// A non-X509 entry throws ClassCastException here, which the catch below
						// turns into a null result.
						convertedCerts[cnt] = (X509Certificate)(certificates[cnt]);
					}
					
					// Index 0 of a key store chain is the certificate of the key entry itself, and
					// the certificates after it are its issuers.
					x509Certificate = ((convertedCerts != null) && (convertedCerts.length > 0) &&
										(convertedCerts[0] instanceof X509Certificate)) ?
										(convertedCerts[0]) : null;
				}
			}
		}
		catch(Exception pkcsException)
		{
			pkcsException.printStackTrace();
		}
		finally
		{
			try
			{
				if(certStream != null)
				{
					certStream.close();
				}
			}
			catch(IOException exp)
			{
			}
		}

		return x509Certificate;
	}
	
	/**
	 * This method add the PUBLIC_CERTIFICATE node to the TRUSTED_CA tree
	 * @param node DefaultMutableTreeNode object of PUBLIC_CERTIFICATE
	 */
	private void addToPubCertTree(DefaultMutableTreeNode node)
	{
		collapseTree();
		mPubCertTreeModel.insertNodeInto(node, mPubCertRootNode, mPubCertRootNode.getChildCount());
	}
	
	/**
	 * This method add the CLIENT_CERTIFICATE node to the Client certificate tree
	 * @param node DefaultMutableTreeNode object with CLIENT_CERTIFICATE
	 */
	private void addToClientCertTree(DefaultMutableTreeNode node)
	{
		collapseTree();
		mClientCertTreeModel.insertNodeInto(node, mClientCertRootNode, mClientCertRootNode.getChildCount());
	}
	
	@SuppressWarnings("unused")
	private void getPrincipalNodeWithValue(String inPrinc, DefaultMutableTreeNode node)
	{
		
		String CDLG_NOT_PART_OF_CERT = "CERTDLG_NOT_PART_OF_CERT";
		String CDLG_NOT_PART_OF_CERT_EMAIL =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_CN =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_OU =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_ORG =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_LOC =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_ST =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		String CDLG_NOT_PART_OF_CERT_C =  "<" + CDLG_NOT_PART_OF_CERT + ">";
		
		String country =  "";
		String state =  "";
		String location =  "";
		String org =  "";
		String ou =  "";
		String cn =  "";
		String email =  "";
		
		String fields[] = getCertificateFields(inPrinc);
		try
		{
			if(fields != null)
			{
				if(fields[0] != null)
				{
					email = fields[0];
				}
				if(fields[1] != null)
				{
					cn = fields[1];
				}
				if(fields[2] != null)
				{
					ou = fields[2];
				}
				if(fields[3] != null)
				{
					org = fields[3];
				}
				if(fields[4] != null)
				{
					location = fields[4];
				}
				if(fields[5] != null)
				{
					state = fields[5];
				}
				if(fields[6] != null)
				{
					country = fields[6];
				}
			}
		}
		catch(Exception ex)
		{
			// Do Nothing
		}
		
		node.add(new DefaultMutableTreeNode(COMMON_CERT_CN + ": " + cn));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_EMAIL + ": " + email));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_ORGNUNT + ": " + ou));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_ORGN + ": " + org));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_LOC + ": " + location));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_ST + ": " + state));
		node.add(new DefaultMutableTreeNode(COMMON_CERT_CO + ": " + country));
	}
	
	/**
	 * This method get a certificate tree for each certificate
	 * @param certificate XC509Certificate
	 * @return DefaultMutableTreeNode
	 */
	private DefaultMutableTreeNode getCertTree(X509Certificate certificate)
	{
		if(certificate == null)
			return null;
		
		// Prepare the ISSUED BY tree
		DefaultMutableTreeNode issuerInfoNode = new DefaultMutableTreeNode(COMMON_CERT_ISSUER + ": ");
		// The issuer string is kept because it becomes the label when the subject has no CN.
		String issuer = certificate.getIssuerX500Principal().toString();
		getPrincipalNodeWithValue(issuer, issuerInfoNode);
		
		// Prepare the ISSUED TO tree
		DefaultMutableTreeNode subjectInfoNode = new DefaultMutableTreeNode(COMMON_CERT_ISSUEE + ": ");
		getPrincipalNodeWithValue(certificate.getSubjectX500Principal().toString(), subjectInfoNode);
		
		DefaultMutableTreeNode validity = new DefaultMutableTreeNode(COMMON_CERT_VALIDITY + ": ");
		validity.add(new DefaultMutableTreeNode(COMMON_CERT_VALID_AFTER + ": " + certificate.getNotBefore()));
		validity.add(new DefaultMutableTreeNode(COMMON_CERT_VALID_TILL + ": " + certificate.getNotAfter()));
		// The validity check result is not reported; the status stays empty
		String status = "";
		try
		{
			certificate.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
		}
		catch (CertificateNotYetValidException e)
		{
		}
		validity.add(new DefaultMutableTreeNode(COMMON_STATUS + ": " + status));
		
		// The first child is the "Common Name: ..." row, so the text after the first colon is the
		// subject CN, with a leading space.
		String fullName = subjectInfoNode.getFirstChild().toString();
		fullName = fullName.substring(fullName.indexOf(":") + 1);
		
		// With no CN the issuer is used, with ", " turned into "/". For example "CN=Root CA,
		// O=Org" becomes "CN=Root CA/O=Org", which contains no comma and is kept whole by the
		// split below.
		if((fullName == null) || fullName.trim().equals("") || (fullName.trim().length() == 0))
		{
			fullName = issuer.replaceAll(", ", "/");
		}
		else
		{
			fullName = fullName.trim();
		}
		// Only the text before the first comma is kept, so a CN joined from several values, such
		// as "A,B", is labelled "A". A blank result becomes "Certificate".
		StringTokenizer tokenList = new StringTokenizer(fullName, ",", false);
		if(tokenList != null)
		{
			if(tokenList.hasMoreElements())
			{
				fullName = ((String)tokenList.nextElement());
			}
			if((fullName == null) || fullName.trim().equals(""))
			{
				fullName = "Certificate";
			}
		}
		
		DefaultMutableTreeNode certNode = new DefaultMutableTreeNode(fullName.trim());
		certNode.add(subjectInfoNode);
		certNode.add(issuerInfoNode);
		certNode.add(validity);
		certNode.add(new DefaultMutableTreeNode(COMMON_CERT_VERSION + ": " + certificate.getVersion()));
		// The serial is shown in hexadecimal; for example 255 appears as "ff".
		certNode.add(new DefaultMutableTreeNode(COMMON_CERT_SERIAL + ": " +  certificate.getSerialNumber().toString(16)));
		
		
		return certNode;
	}
	
	
	/**
	 * Only the client list is checked. java.security.cert.Certificate.equals compares encoded
	 * forms, so two separately parsed copies of the same certificate count as equal.
	 */
	private boolean isCertificateInStore(X509Certificate Xcert)
	{
		if(mClientCertRepositoryList.size() > 0)
		{
			return(mClientCertRepositoryList.contains(Xcert));
		}	
		return false;
	}
	
	
	/**
	 * Executes UNIX system commands
	 * @param command - UNIX system command
	 * @return <code>true</code> if command successfully executed <code>false</code> otherwise
	 */
	private  boolean executeSystemCmd(String command)
	{
		boolean cmdStatus = true;
		
		mLogger.info("execute cmd [" + command + "]");
		try
		{
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			BufferedReader cmdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String cmdOutStr = cmdOut.readLine();
			
			while(cmdOutStr != null)
			{
				cmdStatus = false;
				mLogger.info("cmd output:" + cmdOutStr);
				cmdOutStr = cmdOut.readLine();
			}
			
			cmdOut.close();
		}
		catch (IOException ex)
		{
			cmdStatus = false;
		}
		catch (InterruptedException ex)
		{
			cmdStatus = false;
		}
		
		return cmdStatus;
	}
	
	/**
	 * Executes UNIX system commands given as separate arguments
	 * @param command - UNIX system command and its arguments
	 * @return <code>true</code> if command successfully executed <code>false</code> otherwise
	 */
	private boolean executeSystemCmd(String[] command)
	{
		boolean cmdStatus = true;
		
		mLogger.info("execute cmd " + Arrays.toString(command));
		try
		{
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			BufferedReader cmdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String cmdOutStr = cmdOut.readLine();
			
			while(cmdOutStr != null)
			{
				cmdStatus = false;
				mLogger.info("cmd output:" + cmdOutStr);
				cmdOutStr = cmdOut.readLine();
			}
			
			cmdOut.close();
		}
		catch (IOException ex)
		{
			cmdStatus = false;
		}
		catch (InterruptedException ex)
		{
			cmdStatus = false;
		}
		
		return cmdStatus;
	}
	
	/**
	 * Null entries are skipped, so this can run after temp file creation failed part way through
	 * and left some of the files unset.
	 */
	private static void deleteFiles(File... files)
	{
		for(File file : files)
		{
			if(file != null)
				file.delete();
		}
	}

	/**
	 * This method import the *.pem certificate from <code>certFileName</code>
	 * @param certificateType Type of the certificate-Client Certificate or Trusted CA
	 * @param certFileName <code>String</code> certificate file path
	 * @return <code>true</code> if certificate import is successfully done, else <code>false</code>
	 */
	private boolean importCertificate(int certificateType, String certFileName)
	{
		boolean importedAtLeastOneCert = false;
		if(certificateType != CLIENT_CERTIFICATE)
		{
			File certFile = new File(certFileName);
			if(!certFile.exists())
			{
				return false;
			}
			
			String certStore = System.getProperty("user.home");
			File dirAttach = new File(certStore);
			File caBundleFile = new File(dirAttach, NETEXTENDER_DIR + "/" + PUB_CERT_DIR + "/" + CA_BUNDLE_FILE);
			
			
			//Check if openssl exist in the system or not
			boolean isOpenSSLExist = true;
			try
			{
				// When standard output is empty, readLine returns null and indexOf throws; the
				// catch then marks openssl as missing, as it does when the output has a "no
				// openssl in" message after its first character.
				Process process = Runtime.getRuntime().exec("which openssl");
				process.waitFor();
				BufferedReader cmdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String str = cmdOut.readLine();
				if(str.indexOf("no openssl in") > 0)
				{
					// This seems not exist openssl command.
					mLogger.warning(str);
					isOpenSSLExist = false;
				}
			}
			catch(Exception e)
			{
				isOpenSSLExist = false;
			}
			if(isOpenSSLExist)
			{
				boolean cmdSuccess = false;
				File tmpCert = null;
				File tmpCert1 = null;
				File tmpCert2 = null;
				try
				{
					// tmpCert holds what is left of the input, tmpCert1 receives the rest after
					// each certificate is removed, and tmpCert2 holds the single certificate that
					// openssl extracted.
					tmpCert = File.createTempFile("snwl-cert", ".pem");
					tmpCert1 = File.createTempFile("snwl-cert1", ".pem");
					tmpCert2 = File.createTempFile("snwl-cert2", ".pem");
				}
				catch(IOException ex)
				{
					mLogger.info("copy imported file to tmp folder failed");
					deleteFiles(tmpCert, tmpCert1, tmpCert2);
					return false;
				}
				// The input is copied so the loop can cut it down without touching the user's
				// file; cp prints nothing on success, which is what executeSystemCmd counts as
				// success.
				if(executeSystemCmd(new String[] {"cp", certFileName, tmpCert.getAbsolutePath()}))
					cmdSuccess = true;
				else
				{
					mLogger.info("copy imported file to tmp folder failed");
					deleteFiles(tmpCert, tmpCert1, tmpCert2);
					return false;
				}
				
				// Each pass handles the first certificate in tmpCert and then replaces tmpCert
				// with the text after that certificate. The loop ends when openssl fails, a parse,
				// append or copy step fails, or no lines follow the last end marker.
				while(true)
				{
					// openssl x509 reads only the first certificate of its input, so tmpCert2
					// receives exactly one PEM block on each pass.
					cmdSuccess = executeSystemCmd(new String[] {"openssl", "x509", "-in", tmpCert.getAbsolutePath(),
							"-outform", "PEM", "-out", tmpCert2.getAbsolutePath()});
					if(!cmdSuccess)
					{
						mLogger.warning("Convert to PEM format failed");
						break;
					}
								
					try
					{
						CertificateFactory certFactory = CertificateFactory.getInstance("X.509");		
						X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new FileInputStream(tmpCert2));
						boolean duplicate = false;
						// Duplicates are compared against the CA list, which includes the hidden
						// first bundle entry, so re-importing that certificate is also skipped.
						if(cert != null)
						{
							for(int cnt = 0; cnt < mPubCertRepositoryList.size(); cnt++)
							{
								if(cert.equals(mPubCertRepositoryList.get(cnt)))
								{
									mLogger.warning("Certificate already exist");
									duplicate = true;
									break;
								}
							}
						}
						
						if((cert != null) && (duplicate == false))
						{
							InputStream in = null;
							BufferedReader reader = null;
							BufferedWriter writer = null;
							try
							{
								in = new FileInputStream(tmpCert2);
								reader = new BufferedReader(new InputStreamReader(in));
								// The true flag opens the bundle in append mode so earlier
								// certificates stay in the file.
								writer = new BufferedWriter(new FileWriter(caBundleFile, true));
								String line = null;
								while ((line = reader.readLine()) != null)
								{
									writer.write(line);
									writer.newLine();
								}
							}
							catch (IOException ex)
							{
								mLogger.warning("Failed append certificate:" + caBundleFile.getAbsolutePath());
								break;
							}
							finally
							{
								if (in != null)
									in.close();
								if (reader != null)
									reader.close();
								if (writer != null)
									writer.close();
							}
							
							// The certificate is added to the list, the tree and the map together
							// so delete and view can find it later.
							importedAtLeastOneCert = true;
							mSelectedClientCertificate = new Certificate(cert, "");
							mPubCertRepositoryList.add(cert);
							DefaultMutableTreeNode node = getCertTree(cert);
							mNameCertMap.put(node, mSelectedClientCertificate);
							addToPubCertTree(node);
						}
					}
					catch(Exception e)
					{
						mLogger.info("Failed to import certificate:");
						break;
					}
					
					try
					{
						// Strip the certificate just handled and go on with the rest of the file
						InputStream in = new FileInputStream(tmpCert);
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						BufferedWriter writer = new BufferedWriter(new FileWriter(tmpCert1));
						String line = null;
						// Trace for two certificates: lines up to the first end marker leave the
						// state at 0 and are dropped; the end marker sets it to 2 and is dropped;
						// the next line moves it to 1, and it and every later line are written.
						// With a single certificate and nothing after it, the state ends at 2 and
						// the loop stops.
						int completeCert = 0; // 0 = in this line, 1 all line, 2 end mark only
						while ((line = reader.readLine()) != null)
						{
							if(completeCert == 2)
								completeCert = 1;
							if((line.indexOf("-----END") != -1) && (line.indexOf("CERTIFICATE-----") != -1) && completeCert != 1)
								completeCert = 2;
							
							if(completeCert == 1)
							{
								writer.write(line);
								writer.newLine();
							}
						}
						in.close();
						reader.close();
						writer.close();
						
						// State 1 means some lines followed the end marker. They become the new
						// tmpCert, and if no certificate remains, openssl fails on the next pass
						// and ends the loop.
						if(completeCert == 1)
						{
							cmdSuccess = executeSystemCmd(new String[] {"cp", tmpCert1.getAbsolutePath(), tmpCert.getAbsolutePath()});
						}
						else
						{
							break;
						}
					}
					catch(IOException ex)
					{
						mLogger.warning("Failed to import certificate:" + ex.toString());
						break;
					}
				}
				
				// The three temp files are removed on every path out of the loop.
				deleteFiles(tmpCert, tmpCert1, tmpCert2);
			}
			else
			{
				// Fallback without openssl: each BEGIN...END block is written to the bundle and
				// parsed. Unlike the openssl path, the parsed certificate is added without
				// comparing it to the list. importedAtLeastOneCert turns true as soon as a BEGIN
				// line is seen, even if that block later fails to parse.
				InputStream in = null;
				BufferedReader reader = null;
				BufferedWriter writer = null;
				try
				{
					in = new FileInputStream(certFile);
					reader = new BufferedReader(new InputStreamReader(in));
					writer = new BufferedWriter(new FileWriter(caBundleFile, true));
					String line = null;
					boolean completeCert = false;
					StringBuilder builder = new StringBuilder();
					String newLine = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null)
					{
						if(line.indexOf("BEGIN CERTIFICATE") != -1)
						{
							completeCert = true;
							importedAtLeastOneCert = true;
						}
						if(completeCert)
						{
							writer.write(line);
							writer.newLine();
							builder.append(line);
							builder.append(newLine);
						}
						// A block that does not parse is logged and dropped from the tree, but its
						// lines are already in the bundle. The buffer is cleared either way, so
						// the next block starts fresh.
						if(line.indexOf("-----END CERTIFICATE-----") != -1)
						{
							completeCert = false;
							try
							{
								CertificateFactory certFactory = CertificateFactory.getInstance("X.509");		
								X509Certificate cert = (X509Certificate)certFactory.generateCertificate(
										new ByteArrayInputStream(builder.toString().getBytes("UTF-8")));
	
								mSelectedClientCertificate = new Certificate(cert, "");
								mPubCertRepositoryList.add(cert);
								DefaultMutableTreeNode node = getCertTree(cert);
								mNameCertMap.put(node, mSelectedClientCertificate);
								addToPubCertTree(node);
							}
							catch (CertificateException exp)
							{
								mLogger.warning("Unable to load certificate:");
							}
							builder.setLength(0);
						}
					}
					in.close();
					reader.close();
					writer.close();
				}
				catch (Exception ex)
				{
					mLogger.warning("Failed to import certificate:" + ex.toString());
				}
			}
			// Rewrites the bundle from the list, so the final file holds exactly the certificates
			// in mPubCertRepositoryList, whatever was appended above.
			savePublicRepository();
		}
		
		return importedAtLeastOneCert;
	}
	
	/**
	 * Dispatches on the action command; Import, Delete and View act on the store named by
	 * mActiveTab, while Export and Factory Default always act on the CA bundle.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		String actionCommand = ev.getActionCommand();
		
		if(actionCommand == null)
		{
			return;
		}
		
		if(actionCommand.equals(IMPORT_BTN_AC))
		{
			mLogger.finer("User selected IMPORT button ...");
			// Clearing the previous choice keeps an earlier selection from showing up when the
			// chooser is cancelled; the approve check below also guards that case.
			mCertFileChooser.setSelectedFile(null);
			final int retVal = mCertFileChooser.showDialog(this, COMMON_STR_SELECT);
			File selectedFile = mCertFileChooser.getSelectedFile();
			
			if(mActiveTab == CLIENT_CERTIFICATE)
			{
				if((selectedFile != null) && (retVal == JFileChooser.APPROVE_OPTION))
				{
					// The dialog is modal, so showDialog(true) blocks until OK, Cancel or the
					// window close disposes it, and only then are the results read.
					JPasswordDialog passwordDlg = new JPasswordDialog(parent, true);
					passwordDlg.setLocationRelativeTo(this);
					passwordDlg.showDialog(true);
					if(! passwordDlg.isDlgCanceled())
					{
						char[] passwd = passwordDlg.getResult();
						X509Certificate certificate = null;
						try 
						{
							certificate = CertificateImportPanel.getCertificateFromP12(selectedFile.getAbsolutePath(), passwd);
						}
						finally 
						{
							// The finally block wipes the password characters even if
							// getCertificateFromP12 throws.
							if(passwd != null)
								Arrays.fill(passwd, (char) 0x0000);
						}
						
						if(certificate == null)
						{
							JOptionPane.showMessageDialog(this,
									ERROR_INVALID_PKCS12_FILE);
							return;
						}
						if(isCertificateInStore(certificate))
						{
							JOptionPane.showMessageDialog(this, 
									ERROR_CERT_ALREADY_EXISTSIN_STORE,
									"Error",
									JOptionPane.ERROR_MESSAGE);
						}
						else
						{
							mLogger.finer("Selected Certificate ["+selectedFile.getAbsolutePath()+"]");
							// mSelectedClientCertificate must be set before saveToRepository,
							// which writes exactly that certificate to a new file.
							mSelectedClientCertificate = new Certificate(certificate, selectedFile.getAbsolutePath());
							mClientCertRepositoryList.add(certificate);
							DefaultMutableTreeNode node = getCertTree(certificate);
							mNameCertMap.put(node, mSelectedClientCertificate);
							addToClientCertTree(node);
							saveToRepository();
	
						}
					}
				}
			}
			else
			{
				if ((selectedFile != null) && (retVal == JFileChooser.APPROVE_OPTION))
				{
					// CA imports need no password because the bundle takes PEM text; the import
					// result is not shown to the user.
					importCertificate(PUBLIC_CERTIFICATE, selectedFile.getAbsolutePath());
				}
			}
		}
		else if(actionCommand.equals(DELETE_BTN_AC))
		{
			TreeNode[] nodesToRoot = null;
			if(mActiveTab == CLIENT_CERTIFICATE)
			{
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mClientCertTree.getLastSelectedPathComponent();
				if(selectedNode != null)
				{
					// Obtain the Tree Path starting from the root
					nodesToRoot = mClientCertTreeModel.getPathToRoot(selectedNode);
				}
				
				// A tree can have only one branch for each certificate so the certificate to 
				// be deleted can be  chosen by navigating from node[1]
				if((nodesToRoot != null) && (nodesToRoot.length > 1))
				{
					// Path element 0 is the root and element 1 is the certificate branch, so
					// selecting any detail row under a certificate still deletes the whole
					// certificate.
					mSelectedClientCertificate = mNameCertMap.get(nodesToRoot[1]);
					if(mSelectedClientCertificate != null)
					{
						// The repository is updated before the map entry is removed because
						// deleteCertificateFromRepository reads mSelectedClientCertificate, which
						// was just taken from the map.
						deleteCertificateFromRepository(mActiveTab);
						mNameCertMap.remove(nodesToRoot[1]);
						mClientCertTreeModel.removeNodeFromParent((MutableTreeNode) nodesToRoot[1]);
						mClientCertTreeModel.reload();
						mClientCertTree.repaint();
					}
				}
			}
			else
			{
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mPubCertTree.getLastSelectedPathComponent();
				if(selectedNode != null)
				{
					// Obtain the Tree Path starting from the root
					nodesToRoot = mPubCertTreeModel.getPathToRoot(selectedNode);
				}
				
				// A tree can have only one branch for each certificate so the certificate to 
				// be deleted can be  chosen by navigating from node[1]
				if((nodesToRoot != null) && (nodesToRoot.length > 1))
				{
					mSelectedClientCertificate = mNameCertMap.get(nodesToRoot[1]);
					if(mSelectedClientCertificate != null)
					{
						deleteCertificateFromRepository(mActiveTab);
						mNameCertMap.remove(nodesToRoot[1]);
						mPubCertTreeModel.removeNodeFromParent((MutableTreeNode) nodesToRoot[1]);
						mPubCertTreeModel.reload();
						mPubCertTree.repaint();
					}
				}
			}
		}
		else if(actionCommand.equals(FACTORY_BTN_AC))
		{
			// Verifying existance of ca-bundle.crt file
			NetExtenderControl.getInstance().verifyRootCAFile(true);
			// After the controller resets the bundle file, the CA list and tree are rebuilt from
			// it.
			loadCertList(loadPublicRepository(), PUBLIC_CERTIFICATE);
		}
		else if(actionCommand.equals(CLOSE_BTN_AC))
		{
			if(mSelectedValueUpdateComponent != null)
			{
				// Adds the last handled certificate to the combo box, which may be null if nothing
				// was imported or selected yet.
				mSelectedValueUpdateComponent.addItem(mSelectedClientCertificate);
				
				mLogger.finer("Closing CertImportDlg");
			}
		}
		else if(actionCommand.equals(VIEW_BTN_AC))
		{
			TreeNode[] nodesToRoot = null;
			boolean client = mActiveTab == CLIENT_CERTIFICATE;
			// The same root-path lookup as Delete, on whichever tree belongs to the active tab.
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) (client ? mClientCertTree : mPubCertTree).getLastSelectedPathComponent();
			if(selectedNode != null)
			{
				// Obtain the Tree Path starting from the root
				nodesToRoot = (client ? mClientCertTreeModel : mPubCertTreeModel).getPathToRoot(selectedNode);
			}
			
			// A tree can have only one branch for each certificate so the certificate to 
			// be viewed can be  chosen by navigating from node[1]
			if((nodesToRoot != null) && (nodesToRoot.length > 1))
			{
				mSelectedClientCertificate = mNameCertMap.get(nodesToRoot[1]);
				if(mSelectedClientCertificate != null)
				{
					CertificateDetail.ShowCertificateDetail(null, "Certificate", 
							mSelectedClientCertificate.getX509Certificate());
				}
			}
		}
		else if(actionCommand.equals(EXPORT_BTN_AC))
		{
			// The export target is chosen first; the certificate is then taken from the CA tree
			// selection, and nothing is written if no certificate row is selected.
			int retVal = mCertFileChooser.showSaveDialog(this);
			if(retVal == JFileChooser.APPROVE_OPTION)
			{
				File selectedFile = mCertFileChooser.getSelectedFile();
				mLogger.warning(selectedFile.getAbsolutePath());
				if(selectedFile.exists())
				{
					Object[] options = {"Cancel","Replace"};
					// The dialog returns the index of the clicked option; only index 1, "Replace",
					// continues, while Cancel (0) or closing the window (-1) stops the export.
					if(1 != JOptionPane.showOptionDialog(parent, "A file named \"" + selectedFile.getName() + "\" already exists. Do you want to replace it?",
							"Warning",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[1]))
						return;
				}
				TreeNode[] nodesToRoot = null;
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mPubCertTree.getLastSelectedPathComponent();
				if(selectedNode != null)
				{
					// Obtain the Tree Path starting from the root
					nodesToRoot = mPubCertTreeModel.getPathToRoot(selectedNode);
				}
				
				// A tree can have only one branch for each certificate so the certificate to 
				// be exported can be  chosen by navigating from node[1]
				if((nodesToRoot != null) && (nodesToRoot.length > 1))
				{
					mSelectedClientCertificate = mNameCertMap.get(nodesToRoot[1]);
					if(mSelectedClientCertificate != null)
					{
						Writer writer = null;
						try
						{
							FileOutputStream fileOut = new FileOutputStream(selectedFile);
							writer = new OutputStreamWriter(fileOut, Charset.forName("UTF-8"));
							byte[] encodedCert;
							encodedCert = mSelectedClientCertificate.getX509Certificate().getEncoded();
							writer.write("-----BEGIN CERTIFICATE-----\n");
							// The Base64 text is written in lines of at most 64 characters between
							// PEM markers. For 130 characters the loop writes 64, a newline, 64, a
							// newline and 2.
							char[] base64str = new String(Base64.encode(encodedCert)).toCharArray();
							for (int offset = 0, len = base64str.length; offset < len; offset += 64)
							{
								if (offset > 0)
									writer.write('\n');
								writer.write(base64str, offset, (len - offset > 64) ? 64 : len - offset);
							}
							writer.write("\n-----END CERTIFICATE-----\n");
							writer.flush();
						}
						catch (CertificateEncodingException exp)
						{
							mLogger.warning("Certificate Encoding Exception");
						}
						catch (IOException ex)
						{
							mLogger.warning("IO Exception during export certificate");
						}
						finally
						{
							if (writer != null)
							{
								try
								{
									writer.close();
								}
								catch (IOException exp)
								{
									mLogger.warning("Export certification: failed to close writer");
								}
							}
						}
					}
				}
			}
			else
			{
				mLogger.info("Export certificate operation canceled");
			}
		}
	}
	
	/**
	 * Only logs; the client list is actually read by loadFromRepository during init.
	 */
	public void getCertListFromRepository()
	{
		mLogger.finer("getCertListFromRepository() ...");
	}
	
	/**
	 * Parses the CA bundle into Certificate objects with a null file path. Lines are collected
	 * until a line exactly equal to the end marker, and then the collected text is parsed as one
	 * certificate. A missing or unreadable file is logged and yields an empty list, never null.
	 */
	private ArrayList<Certificate> loadPublicRepository()
	{
		ArrayList<Certificate> certList = new ArrayList<Certificate>();
		String certStore = System.getProperty("user.home");
		File dirAttach = new File(certStore);
		File caBundleFile = new File(dirAttach, NETEXTENDER_DIR + "/" + PUB_CERT_DIR + "/" + CA_BUNDLE_FILE);
		
		BufferedReader reader = null;
		try
		{
			InputStream in = new FileInputStream(caBundleFile.getAbsolutePath());
			reader = new BufferedReader(new InputStreamReader(in));
			
			StringBuilder builder = new StringBuilder();
			String eleStr = null;
			String newLine = System.getProperty("line.separator");
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			while ((eleStr = reader.readLine()) != null)
			{
				builder.append(eleStr);
				builder.append(newLine);
				// compareTo returns 0 only for an exact match, so an end line with extra spaces or
				// other characters does not close a block and its text runs into the next one.
				if (0 == eleStr.compareTo("-----END CERTIFICATE-----")) 
				{
					try 
					{
						X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
								new ByteArrayInputStream(builder.toString().getBytes("UTF-8")));
						certList.add(new Certificate(cert, null));
					}
					catch (CertificateException e) 
					{
						mLogger.warning("Unable to load certificate:");
					}
					// The buffer is cleared whether or not parsing worked, so one bad block does
					// not spoil the blocks after it.
					builder.setLength(0);
				}
			}
		}
		catch(CertificateException exp)
		{
			mLogger.warning("Unable to load certificate:");
		}
		catch (IOException ex)
		{
			mLogger.warning("Unable to load certificate:" + ex.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					mLogger.warning("loadPublicRepository: Failed to close buffered reader");
				}
			}
		}
		
		return certList;
	}
	
	/**
	 * Creates the CA folder if needed, then overwrites the bundle with every non-null certificate
	 * in mPubCertRepositoryList as a 64-column PEM block. If the folder cannot be created it
	 * returns without writing.
	 */
	private void savePublicRepository()
	{
		try
		{
			FileOutputStream fileOut = null;
			String certStore = System.getProperty("user.home");
			File dirAttach = new File(certStore);
			File certStoreDir = new File(dirAttach, NETEXTENDER_DIR + "/" + PUB_CERT_DIR);
			if(!certStoreDir.exists() && !certStoreDir.mkdirs())
			{
				mLogger.warning("Unable to create directory:"+certStoreDir.getAbsolutePath());
				return;
			}
			
			// The random number is only logged; the bundle keeps its fixed file name.
			Random rnd = new Random();
			long n = rnd.nextLong();
			mLogger.finer("random number:"+n);
			File caBundleFile = new File(dirAttach, NETEXTENDER_DIR + "/" + PUB_CERT_DIR + "/" + CA_BUNDLE_FILE);
			// A new FileOutputStream truncates the bundle, so the list must already hold every
			// certificate to keep.
			fileOut = new FileOutputStream(caBundleFile);
			Charset charset = Charset.forName("UTF-8");
			Writer writer = new OutputStreamWriter(fileOut, charset);   
			
			for(int index=0; index<mPubCertRepositoryList.size(); index++)
			{
				if((mPubCertRepositoryList.get(index) == null))
				{
					continue;
				}
				
				byte[] encodedCert = mPubCertRepositoryList.get(index).getEncoded();
				
				writer.write("-----BEGIN CERTIFICATE-----\n");
				char[] base64str = new String(Base64.encode(encodedCert)).toCharArray();
				for (int offset = 0, len = base64str.length; offset < len; offset += 64)
				{
					if (offset > 0)
						writer.write('\n');
					writer.write(base64str, offset, (len - offset > 64) ? 64 : len - offset);
				}
				writer.write("\n-----END CERTIFICATE-----\n");
				writer.flush();
			}
			writer.close();
			fileOut.close();
		}
		catch(CertificateEncodingException exp)
		{
			mLogger.warning("Encoding certificate failed.");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns one Certificate for each file in the client folder that parses as an X.509
	 * certificate, with that file's path, or null when the folder is missing or cannot be listed.
	 * Files that fail to parse or open are logged and skipped.
	 */
	private ArrayList<Certificate> loadFromRepository()
	{
		ArrayList<Certificate> certList = new ArrayList<Certificate>();
		
		String certStore = System.getProperty("user.home");
		File dirAttach = new File(certStore);
		File certStoreDir = new File(dirAttach, NETEXTENDER_DIR + "/" + CLNT_CERT_DIR);
		
		//check if certStoreDir exists
		if(!certStoreDir.exists() || certStoreDir.listFiles() == null)
		{
			mLogger.finer("No certificate founds.");
			return null;
		}
		File[] files = certStoreDir.listFiles();
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			for(int index=0; index<files.length; index++)
			{
				try
				{
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new FileInputStream(files[index]));
					certList.add(new Certificate(cert, files[index].getAbsolutePath()));
				}
				catch (CertificateException e)
				{
					mLogger.warning("Unable to load certificate:"+files[index].getAbsolutePath()); 
				}
				catch (IOException ex)
				{
					mLogger.warning("Unable to load certificate:"+ex.toString());
				}
			}
		}
		catch(CertificateException exp)
		{
		}
		
		return certList;
	}
	
	/**
	 * Writes mSelectedClientCertificate as a PEM file into the client folder, creating the folder
	 * if needed.
	 */
	private void saveToRepository()
	{
		mLogger.finer("saveToRepository() ...");
		
		FileOutputStream fileOut = null;
		Writer writer=null;
		
		try
		{
			String certStore = System.getProperty("user.home");
			File dirAttach = new File(certStore);
			File certStoreDir =  new File(dirAttach, NETEXTENDER_DIR + "/" + CLNT_CERT_DIR);
			if(!certStoreDir.exists() && !certStoreDir.mkdirs())
			{
				mLogger.warning("Unable to create directory:"+certStoreDir.getAbsolutePath());
				return;
			}

			Random rnd = new Random();
			long n = rnd.nextLong();
			mLogger.finer("random number:"+n);

			// The file name is a random long printed in decimal, for example -42 gives a file
			// named "-42"; loadFromRepository reads every file in the folder whatever its name.
			File outputFile = new File(certStoreDir, String.valueOf(n));
			fileOut = new FileOutputStream(outputFile);
			byte[] encodedCert;
			encodedCert = mSelectedClientCertificate.getX509Certificate().getEncoded();
			mLogger.finer("Import certificate to:" + outputFile.getAbsolutePath());
			Charset charset = Charset.forName("UTF-8");
			writer = new OutputStreamWriter(fileOut, charset);

			writer.write("-----BEGIN CERTIFICATE-----\n");
			mLogger.finer("cert:" + new String(Base64.encode(encodedCert)));
			char[] base64str = new String(Base64.encode(encodedCert)).toCharArray();
			for (int offset = 0, len = base64str.length; offset < len; offset += 64)
			{
				if (offset > 0)
					writer.write('\n');
				writer.write(base64str, offset, (len - offset > 64) ? 64 : len - offset);
			}
			writer.write("\n-----END CERTIFICATE-----\n");
			writer.flush();
		}
		catch(CertificateEncodingException exp)
		{
			mLogger.warning("Encoding certificate failed.");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ex)
				{
					mLogger.warning("saveToRepository: Failed to close writer");
				}
			}
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch (IOException ex)
				{
					mLogger.warning("saveToRepository: Failed to close file output stream");
				}
			}
		}
	}
	
	/**
	 * Removes mSelectedClientCertificate from the list of the given store. For the client store it
	 * also deletes the first file in the folder whose parsed content equals it; for the CA store
	 * it rewrites the bundle from the list.
	 */
	private void deleteCertificateFromRepository(int activeTab)
	{
		if(activeTab == CLIENT_CERTIFICATE)
		{
			mLogger.finer("deleteCertificateFromRepository() ...");
			
			// ArrayList.remove(Object) removes only the first equal entry.
			mClientCertRepositoryList.remove(mSelectedClientCertificate.getX509Certificate());
			
			String certStore = System.getProperty("user.home");
			File dirAttach = new File(certStore);
			File certStoreDir = new File(dirAttach, NETEXTENDER_DIR + "/" + CLNT_CERT_DIR);
			
			//check if certStoreDir exists
			if(!certStoreDir.exists() || certStoreDir.listFiles() == null)
			{
				mLogger.finer("Certificate not founds.");
				return;
			}
			File[] files = certStoreDir.listFiles();
			try
			{
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				for(int index=0; index<files.length; index++)
				{
					try
					{
						X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new FileInputStream(files[index]));
						
						// The scan stops at the first matching file, so a second file holding the
						// same certificate stays on disk.
						if(cert.equals(mSelectedClientCertificate.getX509Certificate()))
						{
							files[index].delete();
							break;
						}
					}
					catch (CertificateException e)
					{
						mLogger.warning("Unable to load certificate:"+files[index].getAbsolutePath()); 
					}
					catch (IOException ex)
					{
						mLogger.warning("Unable to load certificate:"+ex.toString());
					}
				}
			}
			catch(CertificateException exp)
			{
			}
		}
		else if(activeTab == PUBLIC_CERTIFICATE)
		{
			mLogger.finer("deleteCertificateFromRepository() ...");
			
			mPubCertRepositoryList.remove(mSelectedClientCertificate.getX509Certificate());
			savePublicRepository();
		}
	}
	
	/**
	 * Modal password prompt used by client import. After showDialog returns, isDlgCanceled tells
	 * whether Cancel, Escape or the window close ended it, and getResult holds the characters
	 * typed when OK was pressed.
	 */
	class JPasswordDialog extends JDialog
	{
		private SecurePasswordField mPassFieldTF = null;
		private JButton mOKBTN = null;
		private JButton mCancelBTN = null;
		private char[] mValue = null;
		private boolean mUserCancelDlg = false;
		
		public JPasswordDialog(JDialog inParent, boolean inModal)
		{
			super(inParent, inModal);
			buildUI();
		}
		
		private void buildUI()
		{
			setResizable(false);
			
			final JDialog dialog = this;
			JPanel mainP = new JPanel(new BorderLayout());
			
			// Closing the window counts as a cancel, so the caller never reads a password from a
			// dialog that was dismissed.
			this.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent ev)
				{
					mUserCancelDlg = true;
					dialog.dispose();
				}
			});
			
			JPanel mainTopP = new JPanel(new GridLayout(1, 1, 5, 0));
			mainTopP.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
			JLabel passwordL = new JLabel(ENTER_IMPORT_PASSWD + ": ");
			mPassFieldTF = new SecurePasswordField();
			mPassFieldTF.addKeyListener(new KeyAdapter()
			{
				// Enter confirms the dialog, Escape cancels it
				public void keyTyped(KeyEvent ev)
				{
					char keyStroke = ev.getKeyChar();
					switch(keyStroke)
					{
						case KeyEvent.VK_ENTER:
							mOKBTN.doClick();
							break;
						case KeyEvent.VK_ESCAPE:
							mCancelBTN.doClick();
							break;
						default:
							break;
					}
				}
			});
					
			mainTopP.add(passwordL);
			mainTopP.add(mPassFieldTF);
			
			JPanel buttonsPanel = new JPanel(new BorderLayout());
			
			mOKBTN = new JButton(COMMON_STR_OK);
			// Any array left from an earlier OK is wiped before being replaced, and dispose then
			// clears the field, so the typed text remains only in mValue.
			mOKBTN.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					if(mValue != null)
						Arrays.fill(mValue, (char) 0x0000);
					mValue = mPassFieldTF.getPassword();
					dialog.dispose();
				}
			});
			mCancelBTN = new JButton(COMMON_STR_CANCEL);
			mCancelBTN.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					mUserCancelDlg = true;
					dialog.dispose();
				}
			});
			
			JPanel subButtonsP = new JPanel();
			subButtonsP.add(mCancelBTN);
			subButtonsP.add(mOKBTN);
			
			buttonsPanel.add(subButtonsP, BorderLayout.EAST);
			
			mainP.add(mainTopP, BorderLayout.CENTER);
			mainP.add(buttonsPanel, BorderLayout.SOUTH);
			
			getContentPane().add(mainP);
			
			pack();
		}
		
		public void showDialog(boolean showHide)
		{
			this.setVisible(showHide);
		}
		
		/**
		 * Returns the stored array itself, not a copy, so the caller's wipe also clears the
		 * dialog's copy.
		 */
		public char[] getResult()
		{
			return mValue;
		}
		
		public boolean isDlgCanceled()
		{
			return mUserCancelDlg;
		}
		
		/**
		 * Setting the field to null after clearing makes repeated calls from dispose and finalize
		 * do nothing.
		 */
		private void clearPasswordField()
		{
			if(mPassFieldTF != null)
			{
				mPassFieldTF.clear();
				mPassFieldTF = null;
			}
		}
		
		/**
		 * Every close path, whether OK, Cancel or the window close, goes through dispose, so the
		 * field is cleared each time the dialog ends.
		 */
		public void dispose()
		{
			clearPasswordField();
			super.dispose();
		}
		
		protected void finalize() throws Throwable
		{
			clearPasswordField();
			super.finalize();
		}
	}
}
