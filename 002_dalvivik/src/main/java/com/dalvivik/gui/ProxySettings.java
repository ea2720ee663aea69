/*
 * Edits HTTP proxy settings in a Swing panel and keeps them in the file .virtualassistproxy in the
 * user's home directory, one key=value line per setting. The public static fields are the one
 * store that every path goes through: loadProxySettings and loadSystemProxy fill them,
 * setValueToGui copies them into the widgets, getValuedFromGUI copies the widgets back, and
 * saveProxySettings writes them out. The constructor loads, fills and then enables or greys out
 * fields, in that order, so the window opens with the saved values. ShowProxySettings builds the
 * window on the event dispatch thread, and actionPerformed routes the buttons and the checkbox
 * through these same methods.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class ProxySettings extends JPanel implements ActionListener  {
	JFrame frame;
	
	private static final Logger logger = Logger.getLogger(ProxySettings.class.getName());
	private JPanel panel3;
	private JPanel panel2;
	private JCheckBox cbEnableProxy;
	private JPanel panel1;
	private JRadioButton rbAutoDetect;
	private JRadioButton rbAutoPac;
	private JRadioButton rbManual;
	private JLabel label1;
	private JTextField tfUrlAddress;
	private JTextField tfAddress;
	private JLabel lbAddress;
	private JTextField tfBypassAddress;
	private JLabel lbBypassAddress;
	private JTextField tfUserName;
	private JLabel lbUserName;
	private JLabel lbPassword;
	private JLabel lbPort;
	private JTextField tfPort;
	private JPasswordField pfPassword;
	private JButton btIEProxy;
	private JPanel panel6;
	private JPanel panel5;
	private JLabel label8;
	private JPanel panel4;
	private JButton btOk;
	private JButton btCancel;
	private JButton btApply;
	/**
	 * These statics are shared by every instance and visible to other classes, so a value loaded,
	 * imported or edited in one window stays in effect for the whole process; initProxySettings
	 * resets them to exactly these starting values, with port 808.
	 */
	public static boolean bEnabled = false;
	public static boolean bAutoProxy = false;
	public static boolean bBypassed = false;
	public static String strPacURL = "";
	public static String strServer = "";
	public static String strPort = "808";
	public static String strUserName = "";
	public static String strPassword = "";
	public static String strBypassProxy = "";
	/**
	 * Action commands are set on the widgets in initComponents and matched with equals in
	 * actionPerformed.
	 */
	public static final String OK = "ok";
	public static final String CANCEL = "cancel";
	public static final String APPLY = "apply";
	public static final String IEPROXY = "ieproxy";
	public static final String ENABLEPROXY = "enableproxy";
	public static final String AUTOPROXY = "autoproxy";
	public static final String AUTOPROXYPACURL = "autoproxypacurl";
	public static final String USERPROXY = "userproxy";

	/**
	 * The parent frame is kept so that OK and Cancel can hide and dispose the window that holds
	 * this panel.
	 */
	public ProxySettings(JFrame parent) {
		this.frame = parent;
		initComponents();
	}

	/**
	 * Builds three regions of a BorderLayout: the enable checkbox at the top, the proxy fields in
	 * the centre and the OK, Cancel and Apply row at the bottom. It then wires the listeners and
	 * fills the widgets from the loaded settings.
	 */
	private void initComponents() {
		panel3 = new JPanel();
		panel2 = new JPanel();
		cbEnableProxy = new JCheckBox();
		panel1 = new JPanel();
		rbAutoDetect = new JRadioButton();
		rbAutoPac = new JRadioButton();
		rbManual = new JRadioButton();
		label1 = new JLabel();
		tfUrlAddress = new JTextField();
		tfAddress = new JTextField();
		lbAddress = new JLabel();
		tfBypassAddress = new JTextField();
		lbBypassAddress = new JLabel();
		tfUserName = new JTextField();
		lbUserName = new JLabel();
		lbPassword = new JLabel();
		lbPort = new JLabel();
		tfPort = new JTextField();
		pfPassword = new JPasswordField();
		btIEProxy = new JButton();
		panel6 = new JPanel();
		panel5 = new JPanel();
		label8 = new JLabel();
		panel4 = new JPanel();
		btOk = new JButton();
		btCancel = new JButton();
		btApply = new JButton();

		//======== this ========
		setLayout(new BorderLayout(3, 3));

		//======== panel2 ========
		{
			panel2.setBorder(null);
			panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));

			//---- cbEnableProxy ----
			cbEnableProxy.setText("Enable Proxy Settings");
			cbEnableProxy.setVerticalAlignment(SwingConstants.TOP);
			cbEnableProxy.setHorizontalAlignment(SwingConstants.LEFT);
			panel2.add(cbEnableProxy);
		}
		add(panel2, BorderLayout.PAGE_START);

		//======== panel6 ========
		{
			panel6.setBorder(null);
			panel6.setLayout(new BoxLayout(panel6, BoxLayout.X_AXIS));

			//======== panel5 ========
			{
				panel5.setBorder(null);
				panel5.setLayout(new BoxLayout(panel5, BoxLayout.Y_AXIS));

				//---- label8 ----
				label8.setText("                       ");
				// This label of blanks sits before panel4 in the horizontal box and takes up width
				// to the left of the button row.
				panel5.add(label8);
			}
			panel6.add(panel5);

			//======== panel4 ========
			{
				panel4.setBorder(null);
				panel4.setLayout(new GridBagLayout());
				((GridBagLayout)panel4.getLayout()).columnWidths = new int[] {0, 63, 22, 56, 12, 13, 0};
				((GridBagLayout)panel4.getLayout()).rowHeights = new int[] {0, 0};
				((GridBagLayout)panel4.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
				((GridBagLayout)panel4.getLayout()).rowWeights = new double[] {1.0, 1.0E-4};

				//---- btOk ----
				btOk.setText("OK");
				btOk.setMaximumSize(new Dimension(65, 23));
				btOk.setMinimumSize(new Dimension(65, 23));
				panel4.add(btOk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));

				//---- btCancel ----
				btCancel.setText("Cancel");
				panel4.add(btCancel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));

				//---- btApply ----
				btApply.setText("Apply");
				panel4.add(btApply, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));
			}
			panel6.add(panel4);
		}
		add(panel6, BorderLayout.PAGE_END);

		//======== panel3 ========
		{
			panel3.setBorder(new TitledBorder("Proxy"));

			//---- lbAddress ----
			lbAddress.setText("Address:");

			//---- lbPort ----
			lbPort.setText("Port:");

			//---- lbBypassAddress ----
			lbBypassAddress.setText("Bypass Address:");

			//---- lbUserName ----
			lbUserName.setText("User Name:");

			//---- lbPassword ----
			lbPassword.setText("Password:");

			//---- btIEProxy ----
			btIEProxy.setText("Use system proxy settings");
			btIEProxy.setMaximumSize(new Dimension(65, 23));
			btIEProxy.setMinimumSize(new Dimension(65, 23));
			GroupLayout panel3Layout = new GroupLayout(panel3);
			panel3.setLayout(panel3Layout);
			// The labels share a leading column at a 10 pixel inset. The bypass, user name and
			// password fields are fixed at 195 pixels and pinned to the trailing edge with a 13
			// pixel margin, so they line up on the right whatever the label widths are.
			panel3Layout.setHorizontalGroup(
				panel3Layout.createParallelGroup()
					.addGroup(panel3Layout.createSequentialGroup()
						.addGap(10, 10, 10)
						.addGroup(panel3Layout.createParallelGroup()
							.addGroup(panel3Layout.createSequentialGroup()
								.addComponent(lbAddress)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(tfAddress, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
								.addComponent(lbPort, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(tfPort, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
								.addGap(16, 16, 16))
							.addGroup(panel3Layout.createSequentialGroup()
								.addComponent(lbBypassAddress)
								.addGap(206, 206, 206))
							.addGroup(panel3Layout.createSequentialGroup()
								.addComponent(lbUserName)
								.addGap(206, 206, 206))
							.addGroup(panel3Layout.createSequentialGroup()
								.addComponent(lbPassword)
								.addGap(236, 236, 236))))
					.addGroup(GroupLayout.Alignment.TRAILING, panel3Layout.createSequentialGroup()
						.addContainerGap(101, Short.MAX_VALUE)
						.addComponent(pfPassword, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
						.addGap(13, 13, 13))
					.addGroup(GroupLayout.Alignment.TRAILING, panel3Layout.createSequentialGroup()
						.addContainerGap(101, Short.MAX_VALUE)
						.addComponent(tfUserName, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
						.addGap(13, 13, 13))
					.addGroup(GroupLayout.Alignment.TRAILING, panel3Layout.createSequentialGroup()
						.addContainerGap(101, Short.MAX_VALUE)
						.addComponent(tfBypassAddress, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
						.addGap(13, 13, 13))
					.addGroup(GroupLayout.Alignment.TRAILING, panel3Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(btIEProxy, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addGap(6, 6, 6))
			);
			// Each lower label is offset 6 pixels below the top of its field so the two sit
			// roughly level; only address and port use baseline alignment.
			panel3Layout.setVerticalGroup(
				panel3Layout.createParallelGroup()
					.addGroup(panel3Layout.createSequentialGroup()
						.addGroup(panel3Layout.createParallelGroup()
							.addGroup(panel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(tfAddress, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
								.addComponent(lbAddress))
							.addGroup(panel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(tfPort, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
								.addComponent(lbPort)))
						.addGap(12, 12, 12)
						.addGroup(panel3Layout.createParallelGroup()
							.addGroup(panel3Layout.createSequentialGroup()
								.addGap(6, 6, 6)
								.addComponent(lbBypassAddress))
							.addComponent(tfBypassAddress, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
						.addGap(6, 6, 6)
						.addGroup(panel3Layout.createParallelGroup()
							.addGroup(panel3Layout.createSequentialGroup()
								.addGap(6, 6, 6)
								.addComponent(lbUserName))
							.addComponent(tfUserName, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
						.addGap(9, 9, 9)
						.addGroup(panel3Layout.createParallelGroup()
							.addGroup(panel3Layout.createSequentialGroup()
								.addGap(6, 6, 6)
								.addComponent(lbPassword))
							.addComponent(pfPassword, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(btIEProxy, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(-1, Short.MAX_VALUE))
			);
		}
		add(panel3, BorderLayout.CENTER);

		//---- cbEnableProxy ----
		cbEnableProxy.setActionCommand(ENABLEPROXY);
		cbEnableProxy.addActionListener(this);

		//---- btOk ----
		btOk.setActionCommand(OK);
		btOk.addActionListener(this);

		//---- btCancel ----
		btCancel.setActionCommand(CANCEL);
		btCancel.addActionListener(this);

		//---- btApply ----
		btApply.setActionCommand(APPLY);
		btApply.addActionListener(this);

		//---- btIEProxy ----
		btIEProxy.setActionCommand(IEPROXY);
		btIEProxy.addActionListener(this);

		// Loading must come before setValueToGui, or the widgets would show the defaults. If the
		// file is missing or unreadable, the statics keep what they held before, which is the
		// defaults on first use.
		loadProxySettings();
		setValueToGui();
		// This runs last because it reads the checkbox state that setValueToGui has just set.
		updateGui();
	}


	/**
	 * getValuedFromGUI uses this so that every setting starts from its default before it is taken
	 * from the widgets.
	 */
	private void initProxySettings(){
		bEnabled = false;
		bAutoProxy = false;
		bBypassed = false;
		strPacURL = "";
		strServer = "";
		strPort = "808";
		strUserName = "";
		strPassword = "";
		strBypassProxy = "";
	}

	/**
	 * Imports the desktop proxy by running gconftool-2 twice and parsing its text output into the
	 * statics. It returns false only when running or reading the command throws IOException. When
	 * the mode is not manual, it returns true with bEnabled false and the other settings
	 * untouched.
	 */
	private boolean loadSystemProxy() {
		BufferedReader out = null;
		String strAuth = "";
		bEnabled = false;

		try {
			//call command "gconftool-2"
			String strLine = null;
			Process p = Runtime.getRuntime().exec("gconftool-2 -R /system/proxy");
			out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Scanning stops at the first " mode" line that contains "manual" after position 0;
			// the rest of that output is not read.
			while ((strLine = out.readLine()) != null) {
				System.out.println("system/proxy:" + strLine);
				if (strLine.startsWith(" mode")) {
					if (strLine.indexOf("manual") > 0) {
						bEnabled = true;
						break;
					}
				}
			}

			System.out.println("bEnabled:" + bEnabled);
			if(!bEnabled)
				return true;

			//call command "gconftool-2"
			p = Runtime.getRuntime().exec("gconftool-2 -R /system/http_proxy");
			out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Each recognised line has the form " key = value", and the value is everything after
			// that prefix, so " port = 3128" gives strPort "3128". A line with nothing after the
			// prefix is skipped, and the earlier value stays.
			while ((strLine = out.readLine()) != null) {
				if (strLine.startsWith(" host = ")  && strLine.length() >
						" host = ".length()) {
					strServer = strLine.substring(" host = ".length());
				}
				else if (strLine.startsWith(" port = ")  && strLine.length() >
						" port = ".length()) {
					strPort = strLine.substring(" port = ".length());
				}
				else if (strLine.startsWith(" authentication_user = ")  && strLine.length() >
						" authentication_user = ".length()) {
					strUserName = strLine.substring(" authentication_user = ".length());
				}
				else if (strLine.startsWith(" authentication_password = ")  && strLine.length() >
						" authentication_password = ".length()) {
					strPassword = strLine.substring(" authentication_password = ".length());
				}
				else if (strLine.startsWith(" use_authentication = ") && strLine.length() >
						" use_authentication = ".length()) {
					strAuth = strLine.substring(" use_authentication = ".length());
				}
				else if (strLine.startsWith(" ignore_hosts = ") && strLine.length() >
						" ignore_hosts = ".length()) {
					strBypassProxy = strLine.substring(" ignore_hosts = ".length());
				}
			}

			// drop the credentials when the system proxy does not use authentication
			if(strAuth.equals("false")) {
				// Only the exact text "false" clears the credentials. If no use_authentication
				// line was read, strAuth stays empty and the user name and password are kept.
				strUserName = "";
				strPassword = "";
			}
			System.out.println("|" + strServer + "|" + strPort + "|" + strUserName);

		} catch (IOException e) {
			// This also covers a command that cannot be run; bEnabled was already cleared at the
			// start, so the caller's refresh shows the proxy as disabled.
			logger.warning("Use system proxy settings not support for this linux distribution.");
			return false;
		}

		return true;
	}


	/**
	 * Reads the settings file line by line, matching each key by its prefix and requiring at least
	 * one character after the equals sign. Keys absent from the file leave their static unchanged.
	 * enabled and autoproxy can only be switched on here, never off, so "enabled=0" keeps whatever
	 * bEnabled held. Returns false when the file does not exist or any line fails: "enabled=yes"
	 * makes parseInt throw, and the second catch returns false after the earlier lines have
	 * already been applied.
	 */
	private boolean loadProxySettings() {
		String userHomeDir = System.getProperty("user.home");
		try (FileInputStream fStream = new FileInputStream(userHomeDir + '/' + ".virtualassistproxy")) {
			DataInputStream dataStream = new DataInputStream(fStream);
			BufferedReader entireLineReader = new BufferedReader(new InputStreamReader(
					dataStream));

			String strLine = "";
			while((strLine = entireLineReader.readLine()) != null) {
				if(strLine.startsWith("enabled=") && strLine.length() > 8) {
					// "enabled=1" is 9 characters, so substring(8) gives "1"; trim allows spaces
					// around the digit.
					if (Integer.parseInt(strLine.substring(8).trim()) == 1) {
						bEnabled = true;
					}
				} else if(strLine.startsWith("autoproxy=") && strLine.length() >  10) {
					if (Integer.parseInt(strLine.substring(10).trim()) == 1) {
						bAutoProxy = true;
					}
				} else if (strLine.startsWith("pacurl=") && strLine.length() > 7) {
					// Unlike the two flags, string values are not trimmed, so trailing spaces in
					// the file become part of the value.
					strPacURL = strLine.substring(7);
				} else if (strLine.startsWith("server=") && strLine.length() > 7) {
					strServer = strLine.substring(7);
				} else if (strLine.startsWith("port=") && strLine.length() > 5) {
					strPort = strLine.substring(5);
				} else if (strLine.startsWith("username=") && strLine.length() > 9) {
					strUserName = strLine.substring(9);
				} else if (strLine.startsWith("password=") && strLine.length() > 9) {
					strPassword = strLine.substring(9);
				} else if (strLine.startsWith("bypassproxy=") && strLine.length() > 12) {
					strBypassProxy = strLine.substring(12);
				}
			}
		} catch (FileNotFoundException fileEx) {
			logger.info("Proxy file '~/.virtualassistproxy' not exist.");
			return false;
		} catch (Exception e) {
			logger.warning("Load Proxy from file '~/.virtualassistproxy' failed.");
			return false;
		}

		return true;
	}

	/**
	 * Creates the file if needed, restricts it to its owner and then rewrites it with all eight
	 * keys in a fixed order, one per line, in the format loadProxySettings reads. It returns false
	 * only when the file cannot be created; an IOException while setting permissions or writing is
	 * printed, and the method still returns true.
	 */
	private boolean saveProxySettings() {
		String userHomeDir = System.getProperty("user.home");
		File tFile = new File(userHomeDir + '/' + ".virtualassistproxy");
		if (!tFile.exists()) {
			try {
				tFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		BufferedWriter out = null;
		try {
			// The file holds the proxy password, so only its owner may read it.
			Files.setPosixFilePermissions(tFile.toPath(), PosixFilePermissions.fromString("rw-------"));
			// FileWriter truncates the file, so every save replaces the whole contents instead of
			// appending to them.
			out = new BufferedWriter(new FileWriter(userHomeDir + '/' + ".virtualassistproxy"));
			out.write("enabled=" + (bEnabled?"1":"0"));
			out.newLine();
			out.write("autoproxy=" + (bAutoProxy?"1":"0"));
			out.newLine();
			out.write("pacurl=" + strPacURL);
			out.newLine();
			out.write("server=" + strServer);
			out.newLine();
			out.write("port=" + strPort);
			out.newLine();
			out.write("username=" + strUserName);
			out.newLine();
			out.write("password=" + strPassword);
			out.newLine();
			out.write("bypassproxy=" + strBypassProxy);
			out.newLine();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flushing and closing in finally writes out buffered lines even when a write failed
			// partway, and the null check skips this when the writer was never opened.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return true;
	}

	/**
	 * Overwrites every static from the widgets. Any auto radio (rbAutoDetect or rbAutoPac) counts as
	 * auto proxy. All text is trimmed, including the password.
	 */
	private void getValuedFromGUI() {
		// Resetting first means the flags end up false unless the widgets turn them on, so nothing
		// carries over from an earlier file load.
		initProxySettings();

		if(cbEnableProxy.isSelected())
			bEnabled = true;

		if(rbAutoDetect.isSelected() || rbAutoPac.isSelected())
			bAutoProxy = true;

		strPacURL = tfUrlAddress.getText().trim();
		strServer = tfAddress.getText().trim();
		strPort = tfPort.getText().trim();
		strUserName = tfUserName.getText().trim();
		strPassword = pfPassword.getText().trim();
		strBypassProxy = tfBypassAddress.getText().trim();
	}

	/**
	 * The radio is derived from two fields. With auto set, rbAutoDetect is chosen for an empty PAC
	 * URL and rbAutoPac for a non-empty one; without auto, rbManual. So choosing rbAutoDetect and
	 * typing a URL comes back as rbAutoPac after saving and reloading.
	 */
	private void setValueToGui() {
		cbEnableProxy.setSelected(bEnabled);

		rbAutoDetect.setSelected(bAutoProxy && strPacURL.length() == 0);

		rbAutoPac.setSelected(bAutoProxy && strPacURL.length() > 0);

		// Exactly one radio ends up selected: manual when auto is off, otherwise detect or PAC
		// depending on whether the URL is empty.
		rbManual.setSelected(!bAutoProxy);

		tfUrlAddress.setText(strPacURL);
		tfAddress.setText(strServer);
		tfPort.setText(strPort);

		tfUserName.setText(strUserName);
		pfPassword.setText(strPassword);

		tfBypassAddress.setText(strBypassProxy);
	}

	/**
	 * Enables or greys out the URL, address, port, bypass, user name and password fields and their
	 * labels to match the checkbox. The radios and all four buttons are not touched here.
	 */
	private void updateGui() {
		boolean enabled = cbEnableProxy.isSelected();

		tfUrlAddress.setEnabled(enabled);
		label1.setEnabled(enabled);

		tfAddress.setEnabled(enabled);
		lbAddress.setEnabled(enabled);
		tfPort.setEnabled(enabled);
		lbPort.setEnabled(enabled);

		tfUserName.setEnabled(enabled);
		lbBypassAddress.setEnabled(enabled);
		pfPassword.setEnabled(enabled);
		lbUserName.setEnabled(enabled);

		tfBypassAddress.setEnabled(enabled);
		lbPassword.setEnabled(enabled);
	}
	/**
	 * Create the GUI and show it.  For thread safety, this method should be invoked from the event dispatch thread.
	 */
	private static void createAndShowGUI() {

        //Create and set up the window.
        JFrame frame = new JFrame("Proxy Settings");

        //Create and set up the content pane.
        final ProxySettings newContentPane = new ProxySettings(frame);
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
		frame.setResizable(false);
		frame.setLocationRelativeTo(VirtualAssist.getInstance().getMainFrame());
	}

	/**
	 * Only schedules the window creation on the event dispatch thread and returns at once, so it
	 * can be called from any thread; each call opens a new window.
	 */
	public static void ShowProxySettings() {
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
	}

	/**
	 * OK and Apply both copy the widgets into the statics, write the file and then call
	 * VirtualAssist.loadProxySettings, in that order, so that call runs after the statics and the
	 * file hold the new values; OK also closes the window. Cancel closes without writing, but
	 * statics already changed by a system proxy import stay changed in this process.
	 */
	public void actionPerformed(ActionEvent e) {
		if (OK.equals(e.getActionCommand())) {
			getValuedFromGUI();
			saveProxySettings();
			VirtualAssist.loadProxySettings();
			frame.setVisible(false);
			frame.dispose();
		} else if (CANCEL.equals(e.getActionCommand())) {
			frame.setVisible(false);
			frame.dispose();
		} else if (APPLY.equals(e.getActionCommand())) {
			getValuedFromGUI();
			saveProxySettings();
			VirtualAssist.loadProxySettings();
		} else if (IEPROXY.equals(e.getActionCommand())) {
			// The import writes straight into the statics without saving; the file changes only on
			// OK or Apply. Its result is not checked, so the widgets are refreshed even after a
			// failed import.
			loadSystemProxy();
			setValueToGui();
			updateGui();
		} else if (ENABLEPROXY.equals(e.getActionCommand())
				|| AUTOPROXY.equals(e.getActionCommand())
				|| AUTOPROXYPACURL.equals(e.getActionCommand())
				|| USERPROXY.equals(e.getActionCommand())) {
			// Checkbox clicks only enable or grey out fields; nothing is saved.
			updateGui();
		}
	}
}
