/*
 * Builds and runs the Swing front end for a connection that the NetExtenderControl singleton
 * carries out. main() sets up logging, copies command-line options into the singleton instance,
 * checks that a windowing toolkit is available, and then hands go() to the event dispatch thread.
 * go() reads the version, tries the Mac-specific setup, enforces the PID lock file, and builds the
 * frame, menus, dialogs and root panel; it then auto-connects when a session id was given. Every
 * view change passes through actionPerformed(). It receives string commands from menu items, from
 * the window-close handler and from this class itself, switches the root panel's view, and starts
 * the worker thread that runs nxControl. Log records go to a console handler with a custom
 * formatter, and initNxlogHandler() can add a handler that forwards them to nxControl.
 */
package com.dalvivik;

import com.dalvivik.gui.AboutDialog;
import com.dalvivik.gui.CertificateDialog;
import com.dalvivik.gui.LogDialog;
import com.dalvivik.gui.NetExtenderRootPanel;
import com.dalvivik.gui.PasswordDialog;
import com.dalvivik.gui.PreferencesDialog;
import com.dalvivik.gui.RsaNewPinDialog;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class NetExtender implements ActionListener
{
	/**
	 * Command strings that actionPerformed() matches with equals(). The menu commands are attached
	 * to items in initMenus(), and the state names (CONNECTING, DISCONNECTED and so on) are
	 * dispatched as ActionEvents.
	 */
	public static final String DISCONNECT = "disconnect";
	public static final String CONNECTING = "connecting";
	public static final String CONNECTED = "connected";
	public static final String AUTH_FAILED = "auth_failed";
	public static final String SHOW_LOG = "show_log";
	public static final String GENERATE_TSR = "generate_tsr";
	public static final String DISCONNECTING = "disconnecting";
	public static final String DISCONNECTED = "disconnected";
	public static final String RECONNECT = "reconnect";
	public static final String PREFERENCES = "preferences";
	public static final String ABOUT = "about";
	public static final String QUIT = "quit";
	/**
	 * Allowed values of profileSavePreference, which saveConnectionAsProfile() tests when deciding
	 * whether to save a profile and what to put in it.
	 */
	public static final String SAVE_NAME_AND_PASS = "Save name and password (if allowed)";
	public static final String SAVE_NAME_ONLY = "Save username only (if allowed)";
	public static final String SAVE_NOTHING = "Do not save profile";
	public static final String DEBUG_SHOW_DISCONNECTED_PANEL = "debug_show_disconnected_panel";
	public static final String DEBUG_SHOW_CONNECTING_PANEL = "debug_show_connecting_panel";
	public static final String DEBUG_SHOW_CONNECTED_PANEL = "debug_show_connected_panel";
	public static final String DEBUG_SHOW_DISCONNECTING_PANEL = "debug_show_disconnecting_panel";
	public static final String DEBUG_666 = "debug_666";
	
	public static final String DESTINATION_FIELD_NAME = "dstField";
	
	/**
	 * getClientIps() reads the IPv4 client address from this file; only its first line is used,
	 * after trimming.
	 */
	public static final String CLIENT_IP_FILE = "/etc/ppp/sslvpn.clientip";
	
	/**
	 * Set to true only when MacHandler.init() succeeds in go(). It must be settled before
	 * initMenus() runs, because it decides the frame height and which menus are built.
	 */
	private static boolean macMode = false;
	
	/**
	 * Filled lazily by loadIcon() the first time it is called, and reused after that.
	 */
	private static Image nxIcon = null;
	
	/**
	 * Assigned by readVersion(), and null if the properties file has no VERSION key. On a read
	 * failure go() sets "(version unknown)" instead, and the -V paths set "-1".
	 */
	private static String version;
	
	private String pppStatusFile;
	
	JFrame mainFrame; // the main NetExtender window
	JPanel mainPanel;
	NetExtenderRootPanel rootPanel; // the panel that shows either the login GUI or the logged-in GUI
	LogDialog logDialog; // the popup dialog that shows the log
	AboutDialog aboutDialog; // the About dialog
	PreferencesDialog preferencesDialog;
	
	JButton showLogButton;
	JButton showRoutesButton;
	JButton showOptionsButton;
	
	// the main menu
	JMenuBar menuBar;
	// "Window" menu
	JMenu windowMenu;
	// Item in the "Window" menu
	JMenuItem mLog;
	// Item in the "Help" menu
	JMenuItem mGenerateTsr;
	// Debug menu (only available if a system property is defined)
	JMenu debugMenu;
	// Items in the "Debug" menu
	JMenuItem mShowDisconnectedPanel;
	JMenuItem mShowConnectingPanel;
	JMenuItem mShowConnectedPanel;
	JMenuItem mShowDisconnectingPanel;
	JMenuItem mDebug666;
	
	// Command-line args
	private String destinationIp;
	private String username;
	private String domainValue;
	
	// Command-line arg - more specific auto-connect
	private String sessionId;
	
	/**
	 * The default allows the password to be saved; an auto-connect from the command line switches
	 * this to SAVE_NAME_ONLY.
	 */
	private String profileSavePreference = SAVE_NAME_AND_PASS;
	

	int connectingCounter = 0;

	/**
	 * The NetExtenderControl module that does most of our actual work
	 */
	private NetExtenderControl nxControl;

	/**
	 * Assigned only by initLogging(). go(), loadImage() and the other static helpers log through
	 * it, so initLogging() must run before any of them.
	 */
	private static Logger logger;
	

	/**
	 * Created lazily by getInstance(). handleCommandLineArgs() stores its values on this same
	 * object before go() reads them.
	 */
	private static NetExtender instance;
	
	
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NetExtender getInstance() 
    {
  	  if (instance != null) {
  		  return instance;
  	  }
  	  instance = new NetExtender();
  	  
  	  return instance;
    }
    
    private NetExtender()
    {
    }
    
	/**
	 * Runs on the event dispatch thread through createAndShowGUI(). The order matters: initMenus()
	 * needs macMode and the frame, initDialogs() needs the frame, and the auto-connect needs
	 * rootPanel, which createGui() creates.
	 */
	public void go()
	{

		// Get the version
		try
		{
			// If the version cannot be read, startup continues and uses a fixed text in its place.
			readVersion();
			logger.info("NetExtender version " + getVersion());
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error reading version number", e);
			version = "(version unknown)";
		}
		
		// Mac-specific initialization.
		try
		{
			// When the Mac classes are absent, MacHandler.init() fails with NoClassDefFoundError,
			// which is an Error rather than an Exception and so needs its own catch; macMode then
			// stays false.
			MacHandler.init();
			macMode = true;
			JFrame.setDefaultLookAndFeelDecorated(true);
		} catch (NoClassDefFoundError e)
		{
			logger.config("Mac classes not found; Mac-specific features will be disabled");
		} catch (Exception e)
		{
			logger.config("Mac classes not found; Mac-specific features will be disabled");
		}
		
		this.nxControl = NetExtenderControl.getInstance();
		
		// In Mac mode the process exits with status 1 unless it is running from the Applications
		// directory.
		if (macMode && !nxControl.isRunningInApplicationsDir())
		{
			JOptionPane.showMessageDialog(null, "Please copy NetExtender to your Applications folder and run it from there.", "NetExtender Error", JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}
		
		// The -xapps option clears wantLockFile, which skips the single-instance check.
		if (wantLockFile)
		{
			// A false result means the lock file could not be created; the dialog reports this as
			// another instance already running, and the process exits with status 1.
			if (!NetExtenderControl.getInstance().createPidLockFile())
			{
				JOptionPane.showMessageDialog(null, "Another NetExtender instance is already running.  NetExtender will now exit.", "NetExtender", JOptionPane.OK_OPTION);
				System.exit(1);
			}
		}
		
		mainFrame = new JFrame("NetExtender");
		mainFrame.setIconImage(loadIcon());
				
		if (macMode)
		{
			mainFrame.setSize(new Dimension(600, 470));
		}
		else
		{
			mainFrame.setSize(new Dimension(600, 520));
		}
		mainFrame.setResizable(false);
		// Closing the window goes through the same QUIT path as the menu item, so exit() can
		// disconnect and clean up.
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				NetExtender.this.actionPerformed(new ActionEvent(mainFrame, ActionEvent.ACTION_PERFORMED, QUIT));
			}
		});
		
		// Create the menus
		initMenus();
		
		// A null argument centres the frame on the screen; the dialogs created next are positioned
		// relative to the frame.
		mainFrame.setLocationRelativeTo(null);
		
		initDialogs();
		
		this.pppStatusFile = nxControl.getPPPFileLocation();
		logger.fine("PPP status file is at " + pppStatusFile);
		
		// Creates rootPanel. displayErrorMessage() and actionPerformed() use rootPanel, so neither
		// may run before this call.
		createGui();
		
		// Auto-connect, if we have the appropriate command-line args
		logger.fine("sessionId = " + (sessionId != null ? "****" : null));
		// The auto-connect runs only when -s supplied a session id. Destination, username and
		// domain are passed on as given and may be null if their options were left out.
		if (sessionId != null)
		{
			logger.finer("nxControl.setDestination(\"" + destinationIp + "\")");
			nxControl.setDestination(destinationIp);
			logger.finer("nxControl.setSessionId(\"****\")");
			nxControl.setSessionId(sessionId);
			logger.finer("nxControl.setUsername(\"" + username + "\")");
			nxControl.setUsername(username);
			logger.finer("nxControl.setPassword(\"x\")");
			// No password prompt happens on this path; nxControl receives a fixed one-byte array.
			nxControl.setPassword(new byte[] { 'x' });
			logger.finer("nxControl.setDomain(\"" + domainValue + "\")");
			nxControl.setDomain(domainValue);

			logger.info("Trying to auto-connect...");
			// With SAVE_NAME_ONLY, the profile saved after an auto-connect never includes the
			// password.
			this.setProfileSavePreference(SAVE_NAME_ONLY);

			// Takes the same path as a user-started connect: shows the connecting view, runs the
			// install check and starts nxThread.
			actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CONNECTING));
		}
	}
	
	/**
	 * Reads VERSION from version.properties on the class path. If it is not there or loading it
	 * throws IOException, it retries from the working directory. version stays null if the key is
	 * absent.
	 */
	private static void readVersion() throws FileNotFoundException, IOException
	{
		ClassLoader cl = NetExtender.class.getClassLoader();
		Properties p = new Properties();
		// getResourceAsStream gives null when the resource is missing. Throwing
		// FileNotFoundException, which is an IOException, routes that case to the
		// working-directory fallback below.
		try (InputStream in = cl.getResourceAsStream("version.properties"))
		{
			if (in == null)
				throw new FileNotFoundException("version.properties");
			p.load(in);
		} catch (IOException e)
		{
			// If this second attempt also fails, the IOException propagates to the caller. In go()
			// and in both -V handlers a failure here is caught.
			try (InputStream in = new FileInputStream("version.properties"))
			{
				p.load(in);
			}
		}
		version = p.getProperty("VERSION");
	}
	
	public static Image loadIcon()
	{
		if (nxIcon == null)
		{
			nxIcon = loadImage("img/nx32.png");
		}
		return nxIcon;
	}
	
	/**
	 * Resolves the name through the class loader first, and otherwise passes it to the Toolkit as
	 * a plain file path. logger must already be initialized.
	 */
	public static Image loadImage(String filename)
	{
		logger.finer("loadIcon: filename = " + filename);
		
        ClassLoader cl = NetExtender.class.getClassLoader();
        URL iconUrl = cl.getResource(filename);
        Image image = null;
        
        logger.finer("loadIcon: iconUrl = " + iconUrl);
        
        if (iconUrl != null)
        {
        	image = Toolkit.getDefaultToolkit().getImage(iconUrl);
        }
        else
        {
        	image = Toolkit.getDefaultToolkit().getImage(filename);
        }
        
        return image;
	}
	
	/**
	 * All three dialogs are created once and reused; actionPerformed() only toggles their
	 * visibility.
	 */
	private void initDialogs()
	{
		// Log dialog
		logDialog = new LogDialog();
		logDialog.setLocationRelativeTo(mainFrame);

		// About dialog
		aboutDialog = new AboutDialog(mainFrame);
		aboutDialog.setLocationRelativeTo(mainFrame);

		// Preferences dialog
		preferencesDialog = new PreferencesDialog(mainFrame);
		preferencesDialog.setLocationRelativeTo(mainFrame);
	}
	
	/**
	 * Initializes all the menus and menu items and add them to the main menu
	 * bar.
	 */
	private void initMenus()
	{
		JMenuItem mQuit;
		JMenu helpMenu;
		JMenuItem mAbout;
		
		menuBar = new JMenuBar();
		
		// In Mac mode this method creates no Exit, Preferences or About items.
		if (!macMode)
		{
			// Only put the "NetExtender" menu in outside Mac mode.
				JMenu netExtenderMenu = new JMenu("NetExtender");
				netExtenderMenu.setMnemonic(KeyEvent.VK_N);
				menuBar.add(netExtenderMenu);
			
			mQuit = new JMenuItem("Exit", KeyEvent.VK_X);
			mQuit.setActionCommand(QUIT);
			mQuit.addActionListener(this);
				netExtenderMenu.add(mQuit);
		}
			
		//-------------------------------------------
		// "Window" menu
		//-------------------------------------------
		windowMenu = new JMenu("Window");
		windowMenu.setMnemonic(KeyEvent.VK_W);
		menuBar.add(windowMenu);
		
		// "Log" menu item
		mLog = new JMenuItem("Log", KeyEvent.VK_L);
		mLog.setActionCommand(SHOW_LOG);
		mLog.addActionListener(this);
			windowMenu.add(mLog);
			
		// Outside Mac mode, put the Preferences menu item in the "Window" menu
		if (!macMode)
		{
			JMenuItem mPreferences = new JMenuItem("Preferences", KeyEvent.VK_P);
			mPreferences.setActionCommand(PREFERENCES);
			mPreferences.addActionListener(this);
			windowMenu.add(mPreferences);
		}
			
		//-------------------------------------------
		// "Help" menu
		//-------------------------------------------
		helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);
		
		// "Generate TSR" menu item
		mGenerateTsr = new JMenuItem("Generate diagnostic report...", KeyEvent.VK_G);
		mGenerateTsr.setActionCommand(GENERATE_TSR);
		mGenerateTsr.addActionListener(this);
			helpMenu.add(mGenerateTsr);
			
		if (!macMode)
		{
			// These only appear in the Help menu outside Mac mode
				helpMenu.add(new JSeparator());
			mAbout = new JMenuItem("About NetExtender", KeyEvent.VK_A);
			mAbout.setActionCommand(ABOUT);
			mAbout.addActionListener(this);
				helpMenu.add(mAbout);
		}

		
		// Add Debug menu if running in debug mode
		if (Boolean.valueOf(System.getProperty("com.dalvivik.nx.debug")).booleanValue())
		{
			debugMenu = new JMenu("Debug");
			debugMenu.setMnemonic(KeyEvent.VK_D);
				menuBar.add(debugMenu);
			
			// Generate menu items
			mShowDisconnectedPanel = new JMenuItem("Show disconnected panel", KeyEvent.VK_D);
			mShowConnectingPanel = new JMenuItem("Show connecting panel", KeyEvent.VK_C);
			mShowConnectedPanel = new JMenuItem("Show connected panel", KeyEvent.VK_O);
			mShowDisconnectingPanel = new JMenuItem("Show disconnecting panel", KeyEvent.VK_I);
			mDebug666 = new JMenuItem("DEBUG_666", KeyEvent.VK_G);
			
			// Associate the menu items with event Strings
			mShowDisconnectedPanel.setActionCommand(DEBUG_SHOW_DISCONNECTED_PANEL);
			mShowConnectingPanel.setActionCommand(DEBUG_SHOW_CONNECTING_PANEL);
			mShowConnectedPanel.setActionCommand(DEBUG_SHOW_CONNECTED_PANEL);
			mShowDisconnectingPanel.setActionCommand(DEBUG_SHOW_DISCONNECTING_PANEL);
			mDebug666.setActionCommand(DEBUG_666);
			
			// Register event listeners on the menu items
			mShowDisconnectedPanel.addActionListener(this);
			mShowConnectingPanel.addActionListener(this);
			mShowConnectedPanel.addActionListener(this);
			mShowDisconnectingPanel.addActionListener(this);
			mDebug666.addActionListener(this);
			
			// Add the menu items to the Debug menu
			debugMenu.add(mShowDisconnectedPanel);
			debugMenu.add(mShowConnectingPanel);
			debugMenu.add(mShowConnectedPanel);
			debugMenu.add(mShowDisconnectingPanel);
			debugMenu.add(mDebug666);
		}
		
		// Places menu bar into frame
		mainFrame.setJMenuBar(menuBar);
	}
	
	/**
	 * Opens on the disconnected view and makes the frame visible only after the content pane is in
	 * place.
	 */
	private void createGui()
	{
		rootPanel = new NetExtenderRootPanel(mainFrame);
		
		mainFrame.setContentPane(rootPanel);
		
		rootPanel.showGui("GUI_DISCONNECTED");
		
		mainFrame.setVisible(true);
	}
	
	/**
	 * Delegates to rootPanel, so it needs createGui() to have run first.
	 */
	public void displayErrorMessage(String message)
	{
		rootPanel.displayErrorMessage(message);
	}
	
	/**
	 * Returns null when the user cancels. Before returning, it asks nxControl to disconnect, so a
	 * caller that gets null should expect the connection attempt to be ending.
	 */
	public char[] promptForPassword(String title)
	{
		char[] password = PasswordDialog.getPassword(mainFrame, title, "NetExtender");
		if (password == null)
		{
			// User cancelled the password dialog
			nxControl.disconnectNX();
		}
		return password;
	}
	
	/**
	 * Follows the same cancel rule as promptForPassword(): a null result comes after
	 * disconnectNX() has been called.
	 */
	public char[] getRsaNewPin(String prompt)
	{
		char[] newPin = RsaNewPinDialog.getNewPin(mainFrame, prompt);
		if (newPin == null)
		{
			// User cancelled the password dialog
			nxControl.disconnectNX();
		}
		return newPin;
	}
	
	/**
	 * Because the dialog supplies the yes/no choice, the prompt's own "(y/n)" suffix is stripped.
	 * For example, "Use system PIN? (y/n):" becomes "Use system PIN?".
	 */
	public char[] getRsaSysPin(String prompt)
	{
		// Kill any trailing " (y/n)" or "(y/n)" or "(y/n):"
		String cleanedPrompt = prompt.replaceAll(" *\\(y/n\\) *:?", "");
		
		// TODO: this dialog doesn't have a Cancel button
		if (JOptionPane.showConfirmDialog(mainFrame, cleanedPrompt, "NetExtender", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			// Only an explicit Yes produces 'y'; a No or a closed dialog gives 'n'.
			return new char[] { 'y' };
		}
		else
		{
			return new char[] { 'n' };
		}
	}

	/**
	 * Works like promptForPassword() but with a different dialog title; cancelling it also
	 * triggers disconnectNX().
	 */
	public char[] getRsaNextToken(String prompt)
	{
		char[] password = PasswordDialog.getPassword(mainFrame, prompt, "RSA Next Token");
		if (password == null)
		{
			// User cancelled the password dialog
			nxControl.disconnectNX();
		}
		return password;
	}
	
	/**
	 * Shows certificate verification dialog.
	 */
	public int getCertVerifyConfirm(String prompt, byte[] certBytes)
	{
		// The dialog's int result is passed back to the caller unchanged.
		return CertificateDialog.showCertDialog(mainFrame, "Certificate Viewer", prompt, certBytes);
	}
	
	/**
	 * A negative daysLeft means the password must be changed before login. Exactly 1 uses the
	 * singular wording, and every other value, 0 included, uses the plural; for example, 0 gives
	 * "expire in 0 days". The option to change the password is offered only when nxControl allows
	 * it.
	 */
	public void showPasswordExpirationWarning(int daysLeft)
	{
		String prompt;
		
		if (nxControl.mayUserChangePassword())
		{
			if (daysLeft < 0)
			{
				prompt = "You must change your password before logging in.  Do you want to change it now?";
			}
			else if (daysLeft == 1)
			{
				prompt = "Your password will expire in 1 day.\nDo you want to change it now?";
			}
			else
			{
				prompt = "Your password will expire in " + daysLeft + " days.\nDo you want to change it now?";
			}
			
			if (JOptionPane.showConfirmDialog(mainFrame, prompt, "NetExtender", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				interactiveChangePassword();
			}
		}
		else
		{
			if (daysLeft < 0)
			{
				prompt = "You must change your password before logging in.  Please contact your administrator for assistance.";
			}
			else if (daysLeft == 1)
			{
				prompt = "Your password will expire in 1 day.\nYou should change it as soon as possible.";
			}
			else
			{
				prompt = "Your password will expire in " + daysLeft + " days.\nYou should change it as soon as possible.";
			}
			
			JOptionPane.showMessageDialog(mainFrame, prompt, "NetExtender", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Repeats the three prompts until both new-password entries match. Each char array is zeroed
	 * once it has been turned into UTF-8 bytes. The byte arrays are zeroed after the request is
	 * sent, and again in finally to cover a return on cancel.
	 */
	private void interactiveChangePassword()
	{
		boolean gotPass = false;
		byte[] oldPassBytes = null;
		byte[] newPassBytes = null;
		
		try
		{
			// A cancel at any of the three prompts returns at once without sending anything.
			while (!gotPass)
			{
				char[] currentPassword = null;
				
				currentPassword = PasswordDialog.getPassword(mainFrame, "Enter your current password:", "NetExtender");
				if (currentPassword == null)
				{
					return;
				}
				oldPassBytes = ArrayConversion.charArrayToUtf8ByteArray(currentPassword);
				Arrays.fill(currentPassword, '\0');
				currentPassword = null;
	
				char[] newPassword;
				char[] copyOfNewPassword;
				newPassword = PasswordDialog.getPassword(mainFrame, "Enter your desired new password:", "NetExtender");
				if (newPassword == null)
				{
					return;
				}
				newPassBytes = ArrayConversion.charArrayToUtf8ByteArray(newPassword);
				copyOfNewPassword = PasswordDialog.getPassword(mainFrame, "Re-enter your desired new password:", "NetExtender");
				if (copyOfNewPassword == null)
				{
					Arrays.fill(newPassword, '\0');
					newPassword = null;
					return;
				}
	
				// The check compares the two char arrays entered this round. newPassBytes was
				// built from the first entry before the comparison, so it is what gets sent.
				if (Arrays.equals(newPassword, copyOfNewPassword))
				{
					gotPass = true;
				}
				else
				{
					JOptionPane.showMessageDialog(mainFrame, "Passwords do not match - try again.", "NetExtender", JOptionPane.WARNING_MESSAGE);
				}
	
				Arrays.fill(newPassword, '\0');
				Arrays.fill(copyOfNewPassword, '\0');
				newPassword = null;
				copyOfNewPassword = null;
				
			}
	
			// A one-element array used as an out-parameter; its first element supplies the text
			// shown when the change fails.
			String[] errMsgHolder = new String[1];
			boolean success = nxControl.sendPassChange(getDestinationIp(), getUsername(), getDomainValue(), oldPassBytes,
							newPassBytes, errMsgHolder);
			Arrays.fill(oldPassBytes, (byte) 0);
			Arrays.fill(newPassBytes, (byte) 0);
			oldPassBytes = null;
			newPassBytes = null;
	
			if (success)
			{
				// When connected, the result appears in a dialog; otherwise it appears on the
				// disconnected view, asking the user to log in again.
				if (nxControl.isConnected())
				{
					JOptionPane.showMessageDialog(mainFrame, "Your password was changed successfully.", "NetExtender", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					displayErrorMessage("Your password was changed successfully.  Please log in with your new password.");
				}
			}
			else
			{
				JOptionPane.showMessageDialog(mainFrame, "Password change failed!\n" + errMsgHolder[0], "NetExtender", JOptionPane.WARNING_MESSAGE);
			}
		}
		finally
		{
			if (oldPassBytes != null)
			{
				Arrays.fill(oldPassBytes, (byte) 0);
				oldPassBytes = null;
			}
			if (newPassBytes != null)
			{
				Arrays.fill(newPassBytes, (byte) 0);
				newPassBytes = null;
			}
		}
	}
	
	/**
	 * The single dispatcher for every command string. It is registered on the menu items, called
	 * by the window-close handler, and called recursively from the CONNECTING branch. Each branch
	 * switches rootPanel to the matching view.
	 */
	public void actionPerformed(ActionEvent e)
	{
		
		String eventString = e.getActionCommand();
		logger.fine("actionPerformed(" + eventString + ")");
		
		if (AUTH_FAILED.equals(eventString))
		{
			rootPanel.showGui("GUI_DISCONNECTED");
			// If nxControl supplies no message, a generic text is shown.
			String message = nxControl.getAuthMessage();
			if (message != null)
			{
				displayErrorMessage(message);
			}
			else
			{
				displayErrorMessage("Authentication Failed");
			}
		}
		else if (QUIT.equals(eventString))
		{
			exit(0);
		}
		else if (ABOUT.equals(eventString))
		{
			aboutDialog.setVisible(true);
		}
		else if (PREFERENCES.equals(eventString))
		{
			preferencesDialog.setVisible(true);
		}
		else if (DISCONNECT.equals(eventString))
		{
			// This branch only requests the disconnect and shows the disconnecting view; the
			// switch back to the disconnected view comes from a later DISCONNECTED command.
			nxControl.disconnectNX();
			rootPanel.showGui("GUI_DISCONNECTING");
		}
		else if (DISCONNECTING.equals(eventString))
		{
			rootPanel.showGui("GUI_DISCONNECTING");
		}
		else if (DISCONNECTED.equals(eventString))
		{
			rootPanel.showGui("GUI_DISCONNECTED");
			
			// Brings the frame to the front when it lacks either activation or focus, so the user
			// sees that the connection ended.
			if (!mainFrame.isActive() || !mainFrame.isFocusOwner())
			{
				mainFrame.requestFocus();
				mainFrame.toFront();
			}
		}
		else if (CONNECTING.equals(eventString))
		{
			boolean canProceed;

			rootPanel.showGui("GUI_CONNECTING");
			
			// If the previous worker is still running, this branch only logs a warning and starts
			// no new thread, so the connecting view stays on screen. A finished worker is dropped
			// so that a new one can start.
			if (nxThread != null)
			{
				if (nxThread.isAlive())
				{
					logger.warning("Previous NetExtender thread still alive");
				}
				else
				{
					logger.fine("Previous NetExtender thread was not alive");
					nxThread = null;
				}
			}
			
			// Do a maintenance install, if needed
			if (nxThread == null)
			{
				canProceed = true;
				// When an install is needed, the connection proceeds only if the user accepts the
				// maintenance prompt and fixPppdPermission() reports success.
				if (nxControl.isInstallNeeded())
				{
					canProceed = false;
					if (nxControl.promptForMaintenance())
					{
						canProceed = nxControl.fixPppdPermission();
					}
				}
				
				if (canProceed)
				{
					nxThread = new Thread(nxControl);
					logger.fine("Starting the nx thread");
					logger.fine("Launching connection thread");
					nxThread.start();
				}
				else
				{
					// If we can't connect (i.e. install or upgrade is necessary), go back to the disconnected GUI
					this.actionPerformed(new ActionEvent(this, 0, DISCONNECTED));
				}
			}
		}
		else if (RECONNECT.equals(eventString))
		{
			rootPanel.showGui("GUI_CONNECTING");

			// Unlike CONNECTING, this branch waits for the old worker to finish. join() blocks the
			// calling thread, and the loop joins again if it is interrupted before the thread
			// ends.
			if (nxThread != null)
			{
				while (nxThread.isAlive())
				{
					logger.info("Previous NetExtender thread still alive. Waiting...");
					try
					{
						nxThread.join();
						logger.info("Done waiting.");
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			nxThread = new Thread(nxControl);
			logger.fine("Starting the nx thread");
			logger.fine("Launching connection thread");
			nxThread.start();
		}
		else if (CONNECTED.equals(eventString))
		{
			// After the connected view is shown, the server flags are logged and a profile is
			// saved according to profileSavePreference.
			rootPanel.showGui("GUI_CONNECTED");
			
			// Handle the "Save profile" option here, if necessary
			logger.finer("uninstallAfterExit: " + nxControl.isUninstallAfterExit());
			logger.finer("exitAfterDisconnect: " + nxControl.isExitAfterDisconnect());
			logger.finer("noProfileCreate: " + nxControl.isNoProfileCreate());
			logger.finer("allowSavePassword: " + nxControl.isAllowSavePassword());
			logger.finer("allowSaveUser: " + nxControl.isAllowSaveUser());
			
			saveConnectionAsProfile();
		}
		else if (SHOW_LOG.equals(eventString))
		{
			logDialog.setVisible(true);
		}
		else if (GENERATE_TSR.equals(eventString))
		{
			generateTsr();
		}

		/*
		 * DEBUG
		 */
		else if (DEBUG_SHOW_DISCONNECTED_PANEL.equals(eventString))
		{
			rootPanel.showGui("GUI_DISCONNECTED");
		}
		else if (DEBUG_SHOW_CONNECTING_PANEL.equals(eventString))
		{
			rootPanel.showGui("GUI_CONNECTING");
		}
		else if (DEBUG_SHOW_CONNECTED_PANEL.equals(eventString))
		{
			rootPanel.showGui("GUI_CONNECTED");
		}
		else if (DEBUG_SHOW_DISCONNECTING_PANEL.equals(eventString))
		{
			rootPanel.showGui("GUI_DISCONNECTING");
		}
		else if (DEBUG_666.equals(eventString))
		{
			displayErrorMessage("<html>this is a really really really really really really really really really long message</html>");
		}
		else
		{
			// Unknown commands are only logged; nothing else changes.
			logger.warning("Unknown Event: " + e);
		}
	}
	
	/**
	 * Prompts for the destination file of the diagnostic report and
	 * generates the report there.
	 */
	private void generateTsr()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Save diagnostic report...");
		// Proposed file name; the user can choose any path.
		chooser.setSelectedFile(new File("nxdiag.tgz"));
		int returnVal = chooser.showSaveDialog(mainFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			String dest = null;
			try
			{
				// If getCanonicalPath() throws, dest is still null and the error dialog shows
				// "null" as the attempted path.
				dest = file.getCanonicalPath();
				nxControl.generateTsr(dest);
				JOptionPane.showMessageDialog(mainFrame, "A diagnostic report has been created at:\n" + dest, "NetExtender Diagnostic Report", JOptionPane.INFORMATION_MESSAGE);
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(mainFrame, "An error occurred while creating the diagnostic report.\n\nAttempted to create:\n" + dest + "\n\nError:\n" + e.toString(), "NetExtender Diagnostic Report", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Saves nothing when the preference is SAVE_NOTHING or nxControl forbids profile creation. The
	 * username is stored as an empty string unless saving the user is allowed. The password flag
	 * is true only for SAVE_NAME_AND_PASS when the server also allows saving passwords, and a save
	 * failure is only logged.
	 */
	private void saveConnectionAsProfile()
	{
		// Do nothing if the "Do not save profile" option was selected
		if (this.profileSavePreference != SAVE_NOTHING && !nxControl.isNoProfileCreate())
		{
			Profile p = new Profile();
			p.setServer(this.destinationIp);
			
			// Save username?
			if (nxControl.isAllowSaveUser())
			{
				p.setUsername(this.username);
			}
			else
			{
				p.setUsername("");
			}
			
			p.setDomain(this.domainValue);
			
			try
			{
				// Save password?
				NetExtenderControl.getInstance().saveProfiles(p, this.profileSavePreference == SAVE_NAME_AND_PASS && nxControl.isAllowSavePassword());
			} catch (IOException e)
			{
				logger.severe("Error saving profiles");
			}
		}
	}
	
	
	/**
	 * Reached only through the invokeLater job in main(), so go() runs on the event dispatch
	 * thread.
	 */
	private static void createAndShowGUI()
	{
		getInstance().go();
	}
	
	/**
	 * Returns at most two entries: the IPv4 address from CLIENT_IP_FILE first, then the IPv6
	 * address from nxControl. Any failure to read the file is logged as a warning, so the list can
	 * be empty.
	 */
	public static ArrayList<String> getClientIps()
	{
		ArrayList<String> ips = new ArrayList<String>();
		String line = null;
		
		try
		{
			line = getClientIpFromFile(CLIENT_IP_FILE);
			if (line != null)
			{
				ips.add(line);
			}
		} catch (Exception e1)
		{
			logger.warning("Could not read IPv4 client address from " + CLIENT_IP_FILE + ":");
			logger.warning("  " + e1);
			logger.warning("  (If IPv4 client addresses are disabled, this warning is harmless)");
		}
		
		line = NetExtenderControl.getInstance().getClientIPv6Addr();
		if (line != null)
		{
			ips.add(line);
		}
		
		return ips;
	}
	
	/**
	 * Returns the trimmed first line, or null when the file is empty. A missing file throws
	 * FileNotFoundException to the caller.
	 */
	private static String getClientIpFromFile(String filename) throws FileNotFoundException, IOException
	{
		BufferedReader r = null;
		r = new BufferedReader(new FileReader(filename));
		String line = r.readLine();
		r.close();
		
		if (line != null)
		{
			line = line.trim();
		}
		
		return line;
	}
	
	public static void main(String[] args)
	{
		// A -V in the first position is handled before logging is set up: the version goes to
		// standard error and the process exits with status 1.
		if (args.length > 0 && args[0].equals("-V"))
		{
			try
			{
				readVersion();
			} catch (Exception e)
			{
				version = "-1";
			}
			System.err.println(version);
			System.exit(1);
		}

		// Must come before handleCommandLineArgs() and anything else that writes to logger.
		initLogging();
		
		// Other stuff is done in createAndShowGUI(), which is handed off to the event dispatch thread

		// See if we need to skip our .pid lock file check
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-xapps")) {
				wantLockFile = false;
				break;
			}
		}
		
		// Handle command-line args
		handleCommandLineArgs(args);
		
		// Make sure we have a windowing system
		try
		{
			// Without a usable display this call fails, and the process exits with status 1 after
			// logging the text-mode alternative.
			Toolkit.getDefaultToolkit();
		}
		catch (Throwable e)
		{
			// We may have an HeadlessException or UnsatisfiedLinkError or similar.
			String newline = System.getProperty("line.separator");
			String message =
					"There was a problem creating the graphical interface." + newline +
					"Please make sure you have a compatible version of Java installed." + newline +
					"DalviVik recommends Sun Java 1.4 or higher." + newline +
					"Alternatively, you can run the text-based version of NetExtender:" + newline +
					"  /usr/sbin/netExtender";

			logger.severe(newline + message);
			System.exit(1);
		}

		//Schedule a job for the event dispatch thread:
		//creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					logger.fine("Calling createAndShowGUI()");
					createAndShowGUI();
					logger.fine("Returned from createAndShowGUI()");
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Each option that takes a value consumes the next argument through ++i, and one given as the
	 * last argument, with no value, is skipped. For example, "-d host -u" sets only the
	 * destination. Unrecognised arguments are ignored, and -V anywhere prints the version and
	 * exits with status 1.
	 */
	private static void handleCommandLineArgs(String[] args)
	{
		for (int i=0; i<args.length; i++) {
			logger.fine("args[" + i + "] = " + args[i]);
			if (args[i].equals("-s") && args.length > i + 1) {
				logger.fine("Param: sessionId = ****");
				getInstance().setSessionId(args[++i]);
			}
			else if (args[i].equals("-d") && args.length > i + 1) {
				logger.fine("Param: destination = " + args[i + 1]);
				getInstance().setDestinationIp(args[++i]);
			}
			else if (args[i].equals("-u") && args.length > i + 1) {
				logger.fine("Param: username = " + args[i + 1]);
				getInstance().setUsername(args[++i]);
			}
			else if (args[i].equals("-D") && args.length > i + 1) {
				logger.fine("Param: domain = " + args[i + 1]);
				getInstance().setDomainValue(args[++i]);
			}
			else if (args[i].equals("-V")) {
				try {
					readVersion();
				} catch (Exception e) {
					version = "-1";
				}
				System.err.println(version);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Maps the NXLOGPRIORITY environment variable (case ignored) to a java.util.logging level. For
	 * example, "debug" becomes FINER, INFO and NOTICE become CONFIG, and an unset or unrecognised
	 * value keeps INFO. The root logger's handlers are all removed, and one console handler at
	 * that level is attached to the "com.dalvivik" logger.
	 */
	static private void initLogging()
	{
		String strPriority = System.getenv("NXLOGPRIORITY");
		String logLevel = "INFO"; // default
		
		// Convert from PRI constant to Level constant
		if (strPriority != null) {
			strPriority = strPriority.toUpperCase();
			if ("FATAL".equals(strPriority) || "ERROR".equals(strPriority)) {
				logLevel = "SEVERE";
			}
			else if ("WARN".equals(strPriority)) {
				logLevel = "WARNING";
			}
			else if ("INFO".equals(strPriority) || "NOTICE".equals(strPriority)) {
				logLevel = "CONFIG";
			}
			else if ("DEBUG".equals(strPriority)) {
				logLevel = "FINER";
			}
			else if ("TRACE".equals(strPriority)) {
				logLevel = "FINEST";
			}
		}
		
		Logger rootLogger = Logger.getLogger("");
		Level localLevel = Level.parse(logLevel.toUpperCase());
		Handler[] handlers = rootLogger.getHandlers();
		for(int handlerIndex = 0; handlerIndex < handlers.length; handlerIndex++) {
			rootLogger.removeHandler(handlers[handlerIndex]);
		}

		Formatter formatter = new NetExtenderLogFormatter();
		Handler consoleHandler = new ConsoleHandler();
		
	    consoleHandler.setLevel(localLevel);
	    consoleHandler.setFormatter(formatter);
	    //
	    // Add to the desired logger
	    //
	    Logger comDalvivikLogger = Logger.getLogger("com.dalvivik");
	    comDalvivikLogger.setLevel(localLevel);
	    comDalvivikLogger.addHandler(consoleHandler);
	    
	    // Assigned only after the handlers are installed, so the first message below already uses
	    // the custom format.
	    logger = Logger.getLogger(NetExtender.class.getName());
	    logger.info("Logging initialized.");
	}

	/**
	 * Adds a second output for every "com.dalvivik" record: NetExtenderLogHandler forwards each
	 * record to nxControl.nxlog().
	 */
	static public void initNxlogHandler()
	{
		Handler nxlogHandler = new NetExtenderLogHandler();
	    Logger comDalvivikLogger = Logger.getLogger("com.dalvivik");
	    comDalvivikLogger.addHandler(nxlogHandler);
	}

	static public final class NetExtenderLogHandler extends Handler
	{
		// Log levels passed to nxlog
		private static final int NXLOG_TRACE = 0;
		private static final int NXLOG_DEBUG = 1;
		private static final int NXLOG_INFO = 2;
		private static final int NXLOG_NOTICE = 3;
		private static final int NXLOG_WARN = 4;
		private static final int NXLOG_ERROR = 5;
		private static final int NXLOG_FATAL = 6;
		
		@Override
		public void close() throws SecurityException
		{
			// No-op
		}

		@Override
		public void flush()
		{
			// No-op
		}

		/**
		 * Maps by Level identity: SEVERE becomes ERROR, WARNING becomes WARN, INFO and CONFIG
		 * become INFO, FINE and FINER become DEBUG, FINEST becomes TRACE, and any other level
		 * stays INFO. It forwards the raw message text, without formatting or parameters.
		 */
		@Override
		public void publish(LogRecord record)
		{
			// Don't bother allocating new objects for log messages that won't be sent to the file
			if (isLoggable(record))
			{
				int level = NXLOG_INFO;
				if (record.getLevel() == Level.SEVERE)
				{
					level = NXLOG_ERROR;
				}
				else if (record.getLevel() == Level.WARNING)
				{
					level = NXLOG_WARN;
				}
				else if (record.getLevel() == Level.INFO || record.getLevel() == Level.CONFIG)
				{
					level = NXLOG_INFO;
				}
				else if (record.getLevel() == Level.FINE || record.getLevel() == Level.FINER)
				{
					level = NXLOG_DEBUG;
				}
				else if (record.getLevel() == Level.FINEST)
				{
					level = NXLOG_TRACE;
				}
				
				NetExtenderControl.getInstance().nxlog(level, record.getMessage());
			}
		}
	}
	
	/**
	 * Produces one line per record: timestamp with zone, level name, logger name and message.
	 * Then, for each throwable in the cause chain, it writes its toString() and its stack frames
	 * indented by two spaces; every link after the first is preceded by a "Caused by:" line.
	 */
	private final static class NetExtenderLogFormatter extends Formatter
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		String newline = System.getProperty("line.separator");
		
		public String format(LogRecord record)
		{
			StringBuffer sb = new StringBuffer();
			boolean first = true;
			
			sb.append(sdf.format(new Date(record.getMillis())))
				.append(' ')
				.append(record.getLevel().getName())
				.append(' ')
				.append(record.getLoggerName())
				.append(' ')
				.append(record.getMessage())
				.append(newline);
			Throwable t = record.getThrown();
			while (t != null)
			{
				if (!first)
				{
					sb.append("Caused by:")
					.append(newline);
				}
				sb.append(t.toString())
					.append(newline);
				StackTraceElement[] st = t.getStackTrace();
				for (int i=0; i<st.length; i++)
				{
					sb.append("  ")
						.append(st[i])
						.append(newline);
				}
				t = t.getCause();
				first = false;
			}
			
			return sb.toString();
		}
	}

	/**
	 * Never returns. It disconnects if connected, optionally asks whether to delete all saved
	 * profiles when nxControl reports the uninstall-after-exit preference, lets nxControl run its
	 * exit handling, and then terminates the JVM.
	 */
	public void exit(int exitStatus)
	{
		if (nxControl.isConnected())
		{
			nxControl.disconnectNX();
		}
		if (nxControl.isUninstallAfterExitPref())
		{
			if (JOptionPane.showConfirmDialog(mainFrame, "Do you want to remove all the existing connection profiles?", "Uninstalling NetExtender", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				Profile.deleteAllSavedProfiles();
			}
		}
		this.nxControl.onNxExit();
		
		System.exit(exitStatus);
	}

	public String getDestinationIp()
	{
		return destinationIp;
	}

	/**
	 * Along with the other setters below, this is called by handleCommandLineArgs() before go();
	 * go() and saveConnectionAsProfile() read the values later.
	 */
	public void setDestinationIp(String destinationIp)
	{
		this.destinationIp = destinationIp;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getDomainValue()
	{
		return domainValue;
	}

	public void setDomainValue(String domain)
	{
		this.domainValue = domain;
	}
	
	public String getProfileSavePreference()
	{
		return profileSavePreference;
	}

	public void setProfileSavePreference(String profileSavePreference)
	{
		this.profileSavePreference = profileSavePreference;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Are we running as a Mac application ("Mac mode")?
	 */
	public static boolean isMacMode()
	{
		return macMode;
	}

	/**
	 * The worker running nxControl. The CONNECTING and RECONNECT branches of actionPerformed()
	 * replace it.
	 */
	Thread nxThread;

	/**
	 * Static so that main() can clear it, through -xapps, before the instance's go() reads it.
	 */
	private static boolean wantLockFile = true;



	/**
	 * Can return null if readVersion() found no VERSION key.
	 */
	public static String getVersion()
	{
		return version;
	}

	/**
	 * Returns null until go() has built the frame.
	 */
	public JFrame getMainFrame() {
		return mainFrame;
	}

}
