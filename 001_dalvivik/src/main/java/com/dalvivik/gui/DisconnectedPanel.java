/*
 * Builds the login form shown while disconnected and turns a Connect press into stored connection
 * settings followed by a "connecting" action sent to NetExtender. The inner LoginPanel creates the
 * server combo box, text fields, Connect button and error panel that the outer class then wires up
 * and reads. Typed passwords are passed to NetExtenderControl as soon as possible and replaced on
 * screen by an asterisk placeholder, with passwordFieldPlaceholder recording that swap. Choosing a
 * server fills the other fields from a matching saved profile. activating reloads profiles and
 * wipes fields according to the save preference.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;
import com.dalvivik.Profile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DisconnectedPanel extends NXPanel implements FocusListener,
		ActionListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Action commands handled by actionPerformed: CONNECT comes from the Connect button,
	 * DST_FIELD_CHANGED from the server combo box.
	 */
	public static final String CONNECT = "connect";
	public static final String DST_FIELD_CHANGED = "dstFieldChanged";

	private JLabel dstLabel;
	private JLabel usernameLabel;
	private JLabel passwordLabel;
	private JLabel domainLabel;
	private JComboBox dstField;
	private JTextField usernameField;
	private SecurePasswordField passwordField;
	/**
	 * True while the password field holds only the asterisk placeholder, meaning the real password
	 * already sits in NetExtenderControl; any edit of the field resets it to false.
	 */
	boolean passwordFieldPlaceholder = false;
	private JTextField domainField;
	private JComboBox profileSavePreferenceField;

	private JButton connectButton;
	private ErrorPanel errorText;
	
	private static final Logger logger = Logger.getLogger(DisconnectedPanel.class.getName());
	
	public DisconnectedPanel() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		
		// LoginPanel must be built first, because its constructor assigns dstField, the text
		// fields, connectButton and errorText, which the lines below dereference.
		add(new LoginPanel());
		
		// These strings are stored as the save preference and compared verbatim in activating, so
		// the text here and there must stay identical.
		profileSavePreferenceField = new JComboBox(
				new String[] {
						"Save name and password (if allowed)",
						"Save username only (if allowed)",
						"Do not save profile",
				});
		profileSavePreferenceField.setEditable(false);
		profileSavePreferenceField.setOpaque(false);
		add(Box.createRigidArea(new Dimension(0, 20)));
		add(profileSavePreferenceField);

		if (NetExtender.isMacMode()) {
			dstField.addFocusListener(AutoSelector.getInstance());
			usernameField.addFocusListener(AutoSelector.getInstance());
			passwordField.addFocusListener(AutoSelector.getInstance());
			domainField.addFocusListener(AutoSelector.getInstance());
		}

		dstField.addActionListener(this);
		dstField.setActionCommand(DST_FIELD_CHANGED);
		
		// Leaving the field with a newly typed, non-empty password hands it to NetExtenderControl,
		// zeroes the copy and shows the placeholder, so a later Connect skips re-reading it.
		passwordField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				if (!passwordFieldPlaceholder
						&& getPasswordLength() > 0) {
					char[] password = passwordField.getPassword();
					NetExtenderControl.getInstance().setPassword(password);
					Arrays.fill(password, (char)0);
					setPasswordFieldPlaceholder();
				}
			}
		});


		// Every insert, removal or change means the field no longer holds the untouched
		// placeholder.
		passwordField.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				passwordFieldPlaceholder = false;
			}
			public void insertUpdate(DocumentEvent e) {
				passwordFieldPlaceholder = false;
			}
			public void changedUpdate(DocumentEvent e) {
				passwordFieldPlaceholder = false;
			}
		});

		validate();
		repaint();
	}
	
	/**
	 * setText fires document events that clear the flag through the listener above, so the flag
	 * has to be set after setText.
	 */
	private void setPasswordFieldPlaceholder() {
		passwordField.setText("********************");
		passwordFieldPlaceholder = true;
	}

	/**
	 * Load saved profiles.
	 */
	public void loadProfiles() {

		try {
			Profile[] profiles = Profile.loadSavedProfiles();
			if (profiles == null) {
				logger.config("Could not load saved profiles");
				return;
			} else {
				logger.finer("Loaded " + profiles.length + " profiles.");
			}

			// Items are replaced only after a non-null load; each entry is the profile's toString
			// text, so the default profile is selected by matching that same string.
			dstField.removeAllItems();
			for (int i = 0; i < profiles.length; i++) {
				logger.finer("Profile: " + profiles[i].toClearString());
				if (profiles[i].hasEncryptedPassword()) {
					logger.finer("  Password: <saved>");
				} else {
					logger.finer("  Password: <null>");
				}
				dstField.addItem(profiles[i].toString());
			}

			Profile d = Profile.getDefaultProfile();
			if (d != null)
				dstField.setSelectedItem(d.toString());
		} catch (IOException e) {
			logger.config("Could not load saved profiles");
		}
	}

	/**
	 * The panel shows only for non-empty text; a message containing "PIN accepted" uses the
	 * success style, anything else the error style.
	 */
	public void setErrorText(String text) {
	
		errorText.setText(text);
		errorText.setVisible(text != null && text.length() > 0);
		if (text != null && text.indexOf("PIN accepted") >= 0) {
			errorText.setStatus(ErrorPanel.SUCCESS);
		} else {
			errorText.setStatus(ErrorPanel.ERROR);
		}
	}

	public void focusGained(FocusEvent e) {}

	public void focusLost(FocusEvent e) {
	
		logger.fine(e.getComponent().getName() + " lost focus");
	
		// "dstField" is the name LoginPanel gives the server combo box.
		if (e.getComponent().getName().equals("dstField")) {
			logger.fine("Detected entry for sslvpn appliance at :" + this.dstField.getSelectedItem());
		}
	}

	/**
	 * Reads a copy of the password only to count it, then zeroes that copy.
	 */
	private int getPasswordLength() {
		char[] pass = passwordField.getPassword();
		int len = pass.length;
		Arrays.fill(pass, (char)0);
		return len;
	}
	
	@SuppressWarnings("deprecation")
	public void actionPerformed(ActionEvent e) {

		String action = e.getActionCommand();

		// Reads the server from the selection; for plain text, everything from the first '(' on is
		// dropped.
		if (CONNECT.equals(action)) {
			logger.fine(action + " command received");

			String dstValue = null;
			if (dstField.getSelectedItem() instanceof Profile) {
				dstValue = ((Profile)dstField.getSelectedItem()).getServer();
			} else {
				dstValue = dstField.getSelectedItem() == null ? "" : (String) dstField.getSelectedItem();

				// For example "gw (home)" becomes "gw ", and text without '(' is kept whole.
				int parIdx = dstValue.indexOf('(');
				if (parIdx >= 0) {
					dstValue = dstValue.substring(0, parIdx);
				}
			}
			
			// Checks run in the order server, username, password, domain; the first empty one
			// shows its message and returns before anything is stored.
			String userNameValue = this.usernameField.getText();
			String resDomainValue = this.domainField.getText();

			// dstField missing
			if (dstValue.trim().length() == 0) {
				setErrorText("Please provide the SSL VPN address.");
				return;
			}
			//userNameValue missing
			if (userNameValue.trim().length() == 0) {
				setErrorText("Please enter a username.");
				return;
			}
			//passwordValue missing
			if (getPasswordLength() == 0) {
				// While the placeholder is shown the length is 20, so a password already handed
				// over passes this check.
				setErrorText("Please enter the password.");
				return;
			}
			//resolved domain Value missing
			if (resDomainValue.trim().length() == 0) {
				setErrorText("Please enter a domain.");
				return;
			}

			//all good remember what you need

			NetExtender nx = NetExtender.getInstance();
			// The same username, domain and server go both to NetExtender and to
			// NetExtenderControl.
			nx.setUsername(userNameValue);
			nx.setDomainValue(resDomainValue);
			//store where to connect
			nx.setDestinationIp(dstValue);
			
			nx.setProfileSavePreference((String) this.profileSavePreferenceField.getSelectedItem());

			NetExtenderControl nec = NetExtenderControl.getInstance();
			nec.setUsername(userNameValue);
			nec.setDomain(resDomainValue);
			nec.setDestination(dstValue);
			
			// If the placeholder is shown, the password was already handed over by the focus
			// listener or a profile load; otherwise the typed text is passed now, zeroed and
			// masked.
			if (!passwordFieldPlaceholder) {
				char[] password = passwordField.getPassword();
				NetExtenderControl.getInstance().setPassword(password);
				Arrays.fill(password, (char)0);
				setPasswordFieldPlaceholder();
			}

			NetExtender.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "connecting"));

		} else if (DST_FIELD_CHANGED.equals(action)) {
			// The host field changed: try to fetch a saved profile with the
			// name that was just entered and update the login fields
			// accordingly.
			
			if (dstField.getSelectedItem() instanceof Profile) {
				// Fills username, stored encrypted password and domain from the selected profile.
				Profile profile = (Profile)dstField.getSelectedItem();
				usernameField.setText(profile.getUsername());
				setEncryptedPassword(profile.getEncryptedPassword());
				domainField.setText(profile.getDomain());
			} else if (dstField.getSelectedItem() instanceof String) {
				// Typed or chosen text is looked up as a server name; with no match the three
				// login fields are cleared.
				Profile profile = Profile.getByServer((String)dstField.getSelectedItem());
				if (profile != null) {
					usernameField.setText(profile.getUsername());
					setEncryptedPassword(profile.getEncryptedPassword());
					domainField.setText(profile.getDomain());
					dstField.setSelectedItem(profile.getServer());
				} else {
					usernameField.setText("");
					setPassword("");
					domainField.setText("");
				}
			}

		}
	}

	private void setPassword(String password) {
		
		// Null or empty clears the field and flag; any other text goes to NetExtenderControl as
		// UTF-8 bytes, which are then zeroed.
		if (password == null || "".equals(password)) {
			passwordField.setText("");
			this.passwordFieldPlaceholder = false;
			
			return;
		}
		
		try {
			byte[] utf8 = password.getBytes("UTF-8");
			NetExtenderControl.getInstance().setPassword(utf8);
			Arrays.fill(utf8, (byte)0);
			
		} catch (UnsupportedEncodingException e) {
			logger.warning("Failed to load saved password from profile (UnsupportedEncodingException)");
		}

        setPasswordFieldPlaceholder();
	}
	
	/**
	 * Empty or null bytes clear the field; otherwise the encrypted bytes go to NetExtenderControl
	 * and only the placeholder is shown.
	 */
	private void setEncryptedPassword(byte[] pass) {
		if (pass == null || pass.length == 0) {
			this.passwordField.setText("");
			this.passwordFieldPlaceholder = false;
		} else {
			NetExtenderControl.getInstance().setEncryptedPassword(pass);
	        setPasswordFieldPlaceholder();
		}
	}

	@Override
	public JButton getDefaultButton() {
		return this.connectButton;
	}
	
	@Override
	public void activating() {
		super.activating();
	
		// Profiles reload first, then the save preference decides what to wipe: username-only
		// clears the password, no-save clears username and password.
		loadProfiles();
		
		// Make sure password has been wiped.
		String mode = NetExtender.getInstance().getProfileSavePreference();
		if ("Save username only (if allowed)".equals(mode)) {
			setPassword("");
		} else if ("Do not save profile".equals(mode)) {
			this.usernameField.setText("");
			setPassword("");
		}
	}
	
	@Override
	public void activated() {
		super.activated();
		
		// When the control asks to exit after disconnecting, the application exits with status 0
		// as soon as this panel appears.
		if (NetExtenderControl.getInstance().isExitAfterDisconnect()) {
			NetExtender.getInstance().exit(0);
		}
	}
	
	/**
	 * Creates and lays out the form widgets, assigning them to the outer panel's fields.
	 */
	private final class LoginPanel extends JPanel {
		public LoginPanel() {
			super();
			final NetExtender nx = NetExtender.getInstance();
						
			setLayout(new GridBagLayout());
			setBorder(new LineBorder(new Color(0xaaaaaa)));
			setBackground(Color.WHITE);
			setOpaque(true);

			dstField = new JComboBox();
			dstField.setEditable(true);
			dstField.setOpaque(false);

			dstLabel = new JLabel("Server:", SwingConstants.LEFT);
			dstLabel.setLabelFor(dstField);

			dstField.setName("dstField");

			// Server and domain are pre-filled from values NetExtender already holds.
			if (nx.getDestinationIp() != null)
				dstField.setSelectedItem(nx.getDestinationIp());

			usernameField = new JTextField();

			usernameLabel = new JLabel("Username:", SwingConstants.LEFT);
			usernameLabel.setLabelFor(usernameField);

			passwordField = new SecurePasswordField();

			passwordLabel = new JLabel("Password:", SwingConstants.LEFT);
			passwordLabel.setLabelFor(passwordField);

			domainField = new JTextField();
		
			if (nx.getDomainValue() != null) {
				domainField.setText(nx.getDomainValue());
			}

			domainLabel = new JLabel("Domain:", SwingConstants.LEFT);
			domainLabel.setLabelFor(domainField);

			connectButton = new JButton("Connect");
			connectButton.setActionCommand(CONNECT);
			connectButton.addActionListener(DisconnectedPanel.this);
			connectButton.setOpaque(false);


			errorText = new ErrorPanel();
			errorText.setVisible(false);
			
			addAndlayoutComponents();
		}

		private void addAndlayoutComponents() {
			Box vbox = new Box(BoxLayout.Y_AXIS);

			Box box = new Box(BoxLayout.Y_AXIS);
			box.setAlignmentX(0.5f);
			// The form column is capped at 298 by 153 pixels and centred.
			box.setMaximumSize(new Dimension(298, 153));

			errorText.setAlignmentX(0.5f);
			
			vbox.add(errorText);
			vbox.add(Box.createRigidArea(new Dimension(0, 6)));
			Box rowBox = null;

			rowBox = new Box(BoxLayout.X_AXIS); {
				rowBox.add(Box.createGlue());
				rowBox.add(dstLabel);
				
				// Every field gets a fixed 215 by 28 size; glue to the left of each label pushes
				// label and field to the right edge, keeping fields aligned.
				dstField.setMaximumSize(new Dimension(215, 28));
				dstField.setMinimumSize(new Dimension(215, 28));
				dstField.setPreferredSize(new Dimension(215, 28));
				
				rowBox.add(dstField);
				box.add(rowBox);
			}

			rowBox = new Box(BoxLayout.X_AXIS); {
				rowBox.setAlignmentX(0.5f);
				
				rowBox.add(Box.createGlue());
				rowBox.add(usernameLabel);
				
				usernameField.setMaximumSize(new Dimension(215, 28));
				usernameField.setMinimumSize(new Dimension(215, 28));
				usernameField.setPreferredSize(new Dimension(215, 28));				
				
				rowBox.add(usernameField);
				box.add(rowBox);
			}

			rowBox = new Box(BoxLayout.X_AXIS); {
				rowBox.setAlignmentX(0.5f);
				
				rowBox.add(Box.createGlue());
				rowBox.add(passwordLabel);
				
				passwordField.setMaximumSize(new Dimension(215, 28));
				passwordField.setMinimumSize(new Dimension(215, 28));
				passwordField.setPreferredSize(new Dimension(215, 28));				
				
				rowBox.add(passwordField);
				box.add(rowBox);
			}

			rowBox = new Box(BoxLayout.X_AXIS); {
				rowBox.setAlignmentX(0.5f);
				
				rowBox.add(Box.createGlue());
				rowBox.add(domainLabel);

				domainField.setMaximumSize(new Dimension(215, 28));
				domainField.setMinimumSize(new Dimension(215, 28));
				domainField.setPreferredSize(new Dimension(215, 28));				
				
				rowBox.add(domainField);
				box.add(rowBox);
			}

			Box buttonBox = new Box(BoxLayout.X_AXIS); {
				buttonBox.add(Box.createGlue());
				buttonBox.add(connectButton);
				box.add(buttonBox);
			}
			vbox.add(box);
			this.add(vbox);

		}
	}
}
