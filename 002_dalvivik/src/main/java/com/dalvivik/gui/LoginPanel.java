/*
 * Builds the support-request login panel and runs the whole connection sequence when its button is
 * pressed. The server combo box is filled from saved profiles. On "Request Support" the typed
 * address is parsed by ParseNamePort, then the VirtualAssistControl singleton is driven through a
 * fixed order of calls: init, server and port setup, portal list request, portal choice,
 * supportLogin, the gateway login, and the disclaimer check. The field sPortal carries the chosen
 * portal from actionPerformed into saveConnectionAsProfile. On success the panel saves the address
 * as a profile and starts a StatusChangeMonitorThread on a new thread.
 */
package com.dalvivik.gui;

import com.dalvivik.Profile;
import com.dalvivik.StatusChangeMonitorThread;
import com.dalvivik.VirtualAssist;
import com.dalvivik.VirtualAssistControl;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LoginPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared singleton fetched at the end of the constructor; every step of the login sequence
	 * goes through it.
	 */
	private VirtualAssistControl vaControl;
	private StatusChangeMonitorThread statusThread;
	
	public static final String LOGIN = "login"; 
	public static final String DST_FIELD_CHANGED = "dstFieldChanged"; 
	
	public static final int PAD = 5;
	public static final int DLG_MIN_WIDTH = 40;
	public JButton btLogin;
	protected JComboBox cbServer;

	protected JLabel lbServer;
	protected JLabel lbDescription;
	
	protected Image vaIcon;
	
	/**
	 * Portal picked during the last login; saveConnectionAsProfile reads it, so it must be set
	 * before that call.
	 */
	private String sPortal = "";
	
    private static final Logger logger = Logger.getLogger(
    		LoginPanel.class.getName());

    public LoginPanel() {
		super();
		JPanel jp = new JPanel();

        jp.setSize(new Dimension(400,200));
        jp.setLayout(new GridBagLayout() );
        
        vaIcon = VirtualAssist.loadImage("img/va.png");
        
        cbServer = new JComboBox ();
        cbServer.setEditable(true);
		cbServer.setPreferredSize(new Dimension(120,25));
		cbServer.setMaximumSize(new Dimension(120,25));

		lbServer = new JLabel("Server:");
		lbServer.setLabelFor(cbServer);
		
		lbDescription = new JLabel("Request Support");
		
        btLogin = new JButton("Request Support");
        btLogin.setActionCommand (LOGIN);
        btLogin.addActionListener (this);

        // One constraints object is reused for every cell, so any field not reset carries over;
        // fill set to HORIZONTAL for cbServer also applies to btLogin.
        GridBagConstraints gc = new GridBagConstraints();
        
        //===================== row 0 =======================//
        gc.anchor = GridBagConstraints.CENTER; 
        gc.insets = new Insets (10, 10, 5, 5);
        gc.gridheight = 2;
        gc.gridwidth = 1;
        gc.gridx = 0;
        gc.gridy = 0;
        jp.add( new JLabel(new ImageIcon(vaIcon)), gc);

        //===================== row 2 =======================//
        gc.insets = new Insets (10, 10, 5, 5);
        gc.gridheight = 2;
        gc.gridwidth = 1;
        gc.gridx = 0;
        gc.gridy = 2;
        jp.add(lbDescription, gc);

        gc.insets = new Insets (10, 10, 5, 5);
		gc.gridheight = 1;
        gc.gridwidth = 1;
        gc.gridx = 1;
        gc.gridy = 0;
        jp.add(lbServer, gc);

        // Only the server box and the button stretch sideways; earlier cells keep the default fill
        // NONE.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets (10,10,5,5);
		gc.gridheight = 1;
        gc.gridwidth = 2;
        gc.gridx = 2;
        gc.gridy = 0;
        jp.add(cbServer, gc);
	
        gc.insets = new Insets (10,10,5,5);
        gc.gridheight = 2;
        gc.gridwidth = 2;
        gc.gridx = 2;
        gc.gridy = 3;
        jp.add(btLogin, gc);

        
        this.add (jp);
        this.validate();
        
        // Taken after the widgets exist and before loadProfiles, so it is ready before any button
        // press.
        vaControl = VirtualAssistControl.getInstance();
 
        
        loadProfiles();
	}

	/**
	 * Replaces the combo items with the saved profiles and selects the default one when there is
	 * one. If loading returns null or throws IOException, it returns before removeAllItems, so the
	 * existing items stay.
	 */
	public void loadProfiles() {
		try {
			Profile profiles[] = Profile.loadSavedProfiles();
			if (profiles == null) {
				logger.fine("Saved profiles is null");
				return;
			}
			
			cbServer.removeAllItems();
			for (int i = 0; i < profiles.length; i++) {
				cbServer.addItem(profiles[i]);
			}
			
			// auto-select the default profile
			Profile defaultProf = Profile.getDefaultProfile();
			if (defaultProf != null) {
				cbServer.setSelectedItem(defaultProf);
			}
		} catch (IOException ioe) {
			logger.warning("Could not load saved profiles");
		}
	}

	/**
	 * Stores the typed address, port included, as a profile. An existing profile with the same
	 * server text is reused rather than duplicated, its username and password are blanked, and its
	 * portal is set from sPortal, which is "" when "All Portals" was chosen.
	 */
	private void saveConnectionAsProfile() {
		
		// Reads the editor text rather than the selected item, so an address typed but not picked
		// from the list is still used.
		String server = cbServer.getEditor().getItem().toString().trim();
		Profile prof = Profile.getByServer(server);
		if (prof == null) {
			prof = new Profile();
			prof.setServer(server);
		}
		
		prof.setUsername("");
		prof.setPassword("");
		
		if (sPortal.length() > 0)
			prof.setPortal(sPortal);
		else
			prof.setPortal("");
		
		try {
			VirtualAssistControl.getInstance().saveProfiles(prof);
		} catch (IOException ioe) {
			logger.warning("Error saving profiles");
		}
	}

	/**
	 * Splits "host:port" into {host, port} and defaults the port to "443". For example, "gw" gives
	 * {"gw","443"}, "gw:8443" gives {"gw","8443"}, "[::1]:8443" gives {"[::1]","8443"} and "[::1]"
	 * gives {"[::1]","443"}. Returns null for an empty string, a missing ']' or an address that
	 * ends in ':'.
	 */
	public static String[] ParseNamePort(String namePort)
	{
		if(namePort.length()== 0)
			return null;
		
		int i = namePort.indexOf(':');
		if(i < 0)
			return new String[] { namePort, "443" };
		
		// Bracketed form: the port, if any, must directly follow ']'.
		if(namePort.startsWith("["))
		{
			int j=namePort.indexOf(']');
			if(j < 0)
				return null;
			if(j < namePort.length() -1 && ':' == namePort.charAt(namePort.indexOf(']')+1) )
			{
				// Rejects "[::1]:" because the last ':' is then the final character: lastIndexOf
				// gives 5 and the length is 6.
				if(namePort.length()> namePort.lastIndexOf(':')+1)
				{
					return new String[] { namePort.substring(0, namePort.indexOf("]")+1 ),
							namePort.substring(namePort.indexOf("]")+2 ) };	
				}
				else
				{
					return null;
				}
			}
			else
			{
				return new String[] { namePort, "443" };	
			}
		}
		else if(namePort.indexOf(":") != namePort.lastIndexOf(":"))
		{
			return new String[] { namePort, "443" };
		}
		else if(namePort.endsWith(":"))
		{
			return null;
		}
		// Exactly one ':' that is not last, so split gives two parts, e.g. "gw:8443" gives
		// {"gw","8443"}.
		return namePort.split(":");
		
	}
	
	/**
	 * Wraps text into lines no wider than width, which is raised to DLG_MIN_WIDTH (40) when
	 * smaller. Each "<br>" starts a new line. At each cut point it looks back up to 10 characters
	 * for a space, breaks there and drops the space; otherwise it cuts hard at the width. Example
	 * with width 40: a 50-character segment whose space is at index 37 gives [0,37) and then
	 * [38,50). Empty segments add no line.
	 */
	public static ArrayList<String> SplitString(String inputString, int width)
	{
		ArrayList<String> list = new ArrayList<String>();
		int startPos = 0;
		String tmpStr = inputString;
		
		String[] oneLine = tmpStr.split("<br>");
		int maxBackwardFindLength = 10;
		startPos= 0;
		int pointer = 0;
		int j = 0;
		int endPos = pointer;
		if(width<DLG_MIN_WIDTH)
			width = DLG_MIN_WIDTH;
		
		for(int i=0;i<oneLine.length;i++)
		{
			endPos = 0;
			j = 0;
			tmpStr = oneLine[i];
			while(startPos<tmpStr.length())
			{
				// endPos accumulates from the last break point, so each line spans at most width
				// characters counted from where the previous one ended.
				endPos += width;
				if(endPos >= tmpStr.length())
				{	
					if(startPos <= tmpStr.length()-1)
					{
						list.add(tmpStr.substring(startPos));
					}
					break;
				} 
				else if(endPos <= startPos )
				{
					break;
				}
				
				// look back a few characters for a space to break at
				pointer = endPos;
				j = 0;
				// Steps back from endPos at most 10 times, so pointer stops no lower than
				// endPos-10.
				while(tmpStr.charAt(pointer)!= ' ' ) 
				{
					--pointer;
					++j;
					if(j==maxBackwardFindLength)
						break;
				}
				if(tmpStr.charAt(pointer)== ' ')
				{
					list.add(tmpStr.substring(startPos, pointer));
					endPos = pointer+1;
					startPos = endPos;
				}
				else
				{
					// No space found nearby: the word is split at exactly endPos.
					list.add(tmpStr.substring(startPos, endPos) );
					
					startPos = endPos;
				}
			}
			// Each "<br>" segment is wrapped from its own start.
			startPos = 0;
		}
		
		return list;
	}
	
	/**
	 * Runs only on the LOGIN command for the full request; each failing step shows a message and
	 * returns, leaving later steps undone.
	 */
	public void actionPerformed(ActionEvent e) {
		String[] serv=null;
		String action = e.getActionCommand();
		if(LOGIN.equals (action)){
			// An address of "" or of only spaces is caught by the length test before ParseNamePort
			// sees it.
			String server = this.cbServer.getEditor().getItem().toString().trim();
			
			// A malformed address (a missing ']' or a trailing ':') also lands here and gets the
			// same message.
			if (server.length() == 0 || (serv=ParseNamePort(server)) == null) {
				JOptionPane.showMessageDialog(this, "Server can not be empty!");
				return;
			}
			
			// init comes before the setters so that the new server, port and username are set on
			// the control before any request.
			this.vaControl.init();
    		this.vaControl.setServer(serv[0]);
    		this.vaControl.setPort(serv[1]);
    		if(VirtualAssist.dUsername.equals(""))
    		{
    			this.vaControl.setUsername("");
    		}
    		else
    		{
    			this.vaControl.setUsername(VirtualAssist.dUsername);
    		}
    		// The first portal request does not ignore certificate alerts; only an explicit choice
    		// in CertificateDialog allows a second try.
    		this.vaControl.setIgnoreSecAlert(0);
    		int ret = this.vaControl.requestPortalList(VirtualAssist.getVersion());
    		if(VirtualAssist.NS_ERROR_SEC_ALERT == ret)
    		{
    			int rt = CertificateDialog.showCertDialog(VirtualAssist.getInstance().getMainFrame(), 
    					"Security Alert", this.vaControl.getCertificateFailMsg());
		    	// Result 1 retries just this once, 2 also marks the host trusted first, and any
		    	// other value stops the request.
		    	switch(rt)
		    	{
					case 1:
						break;
					case 2:
						this.vaControl.setHostTrusted();
						break;
					default:
						return;
		    	}
		    	this.vaControl.setIgnoreSecAlert(1);
		    	ret = this.vaControl.requestPortalList(VirtualAssist.getVersion());
    		}
    		// Both upgrade codes end the application through the main "quit" action instead of
    		// returning to the panel.
    		if(VirtualAssist.NS_ERROR_SAC_NEED_UPGRADE == ret || VirtualAssist.NS_ERROR_SAC_UPGRADE_REQUIRED == ret){
    			JOptionPane.showMessageDialog(this, "A newer version of Secure Virtual Assist is available and is a required update.\n" +
        		   		"You must update to continue.\n");
    			VirtualAssist.getInstance().actionPerformed(
    				new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"quit"));
    			return;
    		}	
    		else if(0 != ret)
			{
				logger.severe("request portal list failed!");
				JOptionPane.showMessageDialog(this, this.vaControl.getLastErrorMsg());
				return;
			}
    		// A single entry, including the one "" entry from an empty list, is used without
    		// asking; otherwise "All Portals" is placed first and mapped to "", and a cancelled
    		// dialog returns null and aborts.
    		String portals[] = this.vaControl.getPortalList().split(", ");
    		if( portals.length == 1)
    		{
    			sPortal = portals[0];
    		}
    		else
    		{
    		
    			Object[] possibilities = new Object[portals.length + 1];
    			possibilities[0] = "All Portals";
    			for (int i=0; i<portals.length; i++)
    			{
    				possibilities[i+1] = portals[i];
    			}
    			
    			ImageIcon icon = new ImageIcon("img/va.png");
    			
    			sPortal = (String)JOptionPane.showInputDialog(this,
    			    "Please select the portal associated\n" +
    			                    "with your Technician for service.",
    			                    "Portals",
    			                    JOptionPane.QUESTION_MESSAGE, new ImageIcon(VirtualAssist.loadImage("img/va.png")),
    			                    possibilities, possibilities[0]);
    			if (null == sPortal)
    				return;
    			
    			if ("All Portals".equals(sPortal) ) {
    				sPortal = "";
    			}
    			logger.fine("Selete portal:" + sPortal);
    		}
    		this.vaControl.setPortal(sPortal);
			int login_ret = -1;
			// login_ret keeps the supportLogin result for the checks below; on 1 the gateway login
			// runs here, and if that asks for a support code the user is prompted and one retry is
			// made.
			if((login_ret = this.vaControl.supportLogin(VirtualAssist.getVersion())) == 1)
			{	
				int rt;
				if((rt = this.vaControl.loginToSslvpn()) != 1)
				{
					if(rt == VirtualAssist.NS_ERROR_NEED_SUPPORTCODE)
					{
						String code = (String)JOptionPane.showInputDialog(this, "Enter the assistance code to\n" +
		                	"make the request:", "Assistance code", JOptionPane.PLAIN_MESSAGE,
							 null, null, null);
						
						if (null == code)
							return;
						code = code.trim();
						if(code.length() == 0 )
							return;
						
						this.vaControl.setSupportCode(code);
						int rt1;
						if((rt1 = this.vaControl.loginToSslvpn()) != 1)
						{
							if(VirtualAssist.NS_ERROR_NEED_SUPPORTCODE == rt1)
							{
								JOptionPane.showMessageDialog(this, "support code not correct!");
								return;
							}
							String errorMsg = this.vaControl.getLastErrorMsg();
							if( errorMsg.trim().length() > 0 )
							{
								JOptionPane.showMessageDialog(this, errorMsg);
							}
							else
							{
								JOptionPane.showMessageDialog(this,"loginToSslvpn failed");
							}
							
							// The error text is cleared after showing so a later failure with no
							// message falls back to the default text.
							this.vaControl.setLastErrorMsg("");
							return;
						}
					}
					else
					{
						String errorMsg = this.vaControl.getLastErrorMsg();
						if( errorMsg.trim().length() > 0 )
						{
							JOptionPane.showMessageDialog(this, errorMsg);
						}
						else
						{
							JOptionPane.showMessageDialog(this,"loginToSslvpn failed");
						}
						
						this.vaControl.setLastErrorMsg("");
						return;
					}
				}
			}
			// Here the code is stored and the gateway login is made with it once.
			if (VirtualAssist.NS_ERROR_NEED_SUPPORTCODE == login_ret) {
 				// "support code required!"
				String code = (String)JOptionPane.showInputDialog(this, "Enter the assistance code to\n" +
                	"make the request:", "Assistance code", JOptionPane.PLAIN_MESSAGE,
                 null, null, null);
				if (null == code)
					return;
				code = code.trim();
				if(code.length() == 0 )
					return;
				
				this.vaControl.setSupportCode(code);
				int rt2;
				if ((rt2 = this.vaControl.loginToSslvpn()) != 1) {
					String errorMsg = this.vaControl.getLastErrorMsg();
					JOptionPane.showMessageDialog(this, VirtualAssist.NS_ERROR_NEED_SUPPORTCODE == rt2 ? "support code not correct!"
							: errorMsg.trim().length() > 0 ? errorMsg : "loginToSslvpn failed");
					this.vaControl.setLastErrorMsg("");
					return;
				}
			} 
			else if (VirtualAssist.NS_ERROR_WRONG_PORTAL == login_ret) {
				JOptionPane.showMessageDialog(this, "The Portal you have specified is invalid.\n" +
						"Please contact your support provider for the proper portal name to enter.\n" +
						"Leave blank if you are unsure.\n" +
						"Portal is case sensitive.");
				return;
			}
			else if (45 == login_ret) {
				// For return code 45 this dialog is shown, and the login continues only if the
				// control holds a non-empty support code afterwards.
				new ExUserNameDialog(VirtualAssist.getInstance().getMainFrame());
				if("".equals(this.vaControl.getSupportCode()))
					return;
				int rt;
				if((rt = this.vaControl.loginToSslvpn()) != 1)
				{
					if(rt == VirtualAssist.NS_ERROR_NEED_SUPPORTCODE)
					{
						JOptionPane.showMessageDialog(this, "Invalid support code is input, please contact administrator to get valid support code.");
					}
					else
					{
						String errorMsg = this.vaControl.getLastErrorMsg();
						if( errorMsg.trim().length() > 0 )
						{
							JOptionPane.showMessageDialog(this, errorMsg);
						}
						else
						{
							JOptionPane.showMessageDialog(this,"Login failed!");
						}
						
						this.vaControl.setLastErrorMsg("");
					}
					return;
				}
			}
			else if (login_ret == VirtualAssist.NS_ERROR_USER_LOGIN_FAIL) 
			{
				String errorMsg = this.vaControl.getLastErrorMsg();
				if( errorMsg.trim().length() > 0 )
				{
					JOptionPane.showMessageDialog(this, errorMsg);
				}
				else
				{
					JOptionPane.showMessageDialog(this,"Login failed!");
				}
				
				this.vaControl.setLastErrorMsg("");
				return;
			}
			else if (login_ret == 1)
			{
			}
			else
			{
				// Any code not handled above ends the request with a generic message.
				JOptionPane.showMessageDialog(this, "Login failed!");
				return;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Called with 0 first; the status is then queried, and 1 is sent only after the user
			// accepts the disclaimer.
			this.vaControl.supportNoviceinvoke(0);

			if( StatusChangeMonitorThread.GUEST_STATE_DISCLAIMER == this.vaControl.queryCustomerStatus())
			{
				if(JOptionPane.YES_OPTION == VirtualAssist.ShowDisclaimerDialog(this, this.vaControl.getDisclaimer()))
					this.vaControl.supportNoviceinvoke(1);
				else
				{
					// Declining logs out, clears the waiting flag and sends "quit" to the main
					// application.
					this.vaControl.logoutSslvpn();
					VirtualAssist.getInstance().isWaitting = false;
					VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"quit"));
				}
			}

			
			// Notifies the main application before the profile is saved and the status monitor
			// starts.
			VirtualAssist.getInstance().actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "logining"));
			

			// save
			this.saveConnectionAsProfile();
			
			// Set before the monitor thread starts, so the thread sees the waiting state from its
			// first pass.
			VirtualAssist.getInstance().isWaitting = true;
			
			this.statusThread = new StatusChangeMonitorThread();
			(new Thread(this.statusThread)).start();

			
			
		} else if (DST_FIELD_CHANGED.equals(action)) {
			// Get the profile object from the "cbServer" combobox

			Profile profile;
			// A picked entry is a Profile; typed text arrives as a String and is looked up by
			// server.
			if (this.cbServer.getSelectedItem() instanceof Profile) {
				profile = (Profile) this.cbServer.getSelectedItem();
			} else if (this.cbServer.getSelectedItem() instanceof String) { // String type
				profile = Profile.getByServer((String) this.cbServer.getSelectedItem());
			}
		}

	}
	
 
}
