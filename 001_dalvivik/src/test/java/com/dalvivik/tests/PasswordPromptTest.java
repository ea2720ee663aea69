/*
 * Runs login flows that need answers in dialogs: password expiry and change, token PIN prompts, a
 * gateway message, a password asked for when none was given, auto-reconnect after dropped links,
 * an exit requested on disconnect, and a command-line start with a session id. It reuses
 * ConnectTest's gateway, form and polling helpers. option answers JOptionPane questions and answer
 * fills password dialogs, and each queues its click on the event thread and waits for the window
 * to close. Each test uses its own user from the gateway's users file.
 */
package com.dalvivik.tests;

import static com.dalvivik.tests.ConnectTest.*;
import static org.junit.Assert.*;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;
import com.dalvivik.gui.ConnectedPanel;
import com.dalvivik.gui.DisconnectedPanel;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password expiry and change, the prompts the gateway asks for through the engine, auto-reconnect,
 * the gateway's exit-after-disconnect policy and the command-line connect, with the stand-ins.
 */
public class PasswordPromptTest {

	@BeforeClass
	public static void start() throws Exception {
		startGateway();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopGateway();
	}

	/** waits for a showing message or question, presses its button, and returns its text */
	static String option(String button) throws Exception {
		JOptionPane p = waitFind(JOptionPane.class, c -> true);
		Thread.sleep(300); // JOptionPane resets its value when its window-shown event arrives
		clickAndWait(SwingUtilities.getWindowAncestor(p), button);
		// Read after the window has closed; the message object stays on the pane.
		return p.getMessage().toString();
	}

	/** waits for the password dialog that shows prompt, types text into its fields and presses button */
	static void answer(String prompt, String text, String button) throws Exception {
		// The dialog is found through the window of a label whose text equals prompt exactly, so
		// any other wording makes the wait time out.
		Window w = SwingUtilities.getWindowAncestor(waitFind(JLabel.class, c -> prompt.equals(c.getText())));
		edt(() -> {
			// Every password field in the dialog gets the same text.
			for (JPasswordField f : all(w, JPasswordField.class, c -> true))
				f.setText(text);
			return null;
		});
		clickAndWait(w, button);
	}

	static void clickAndWait(Window w, String button) throws Exception {
		AbstractButton b = button(w, button);
		SwingUtilities.invokeLater(b::doClick);
		// Waits until the window is gone, so the next search finds a new dialog.
		waitFor(() -> !w.isShowing());
	}

	/**
	 * next holds the new password and, when longer than one, a different re-entry. With one value
	 * both prompts get it; with two, the mismatch path runs.
	 */
	static void changePassword(String old, String... next) throws Exception {
		answer("Enter your current password:", old, "OK");
		answer("Enter your desired new password:", next[0], "OK");
		answer("Re-enter your desired new password:", next[next.length - 1], "OK");
	}

	static String usersLine(String user) throws Exception {
		// Reads the users file, which the gateway rewrites on a change. get() throws when the user
		// has no line.
		return Files.readAllLines(users.toPath()).stream().filter(l -> l.startsWith(user + ":")).findFirst().get();
	}

	@Test
	public void testPasswordExpiresSoon() throws Exception {
		connect("bob", "old", null);
		assertEquals("Your password will expire in 1 day.\nDo you want to change it now?", option("Yes"));
		changePassword("old", "new1", "typo");
		assertEquals("Passwords do not match - try again.", option("OK"));
		changePassword("old", "new1");
		assertEquals("Your password was changed successfully.", option("OK"));
		// The line has lost its expires flag and holds the new password.
		assertEquals("bob:new1:CORP", usersLine("bob"));
		disconnect();
		connectFromProfile("bob");
		disconnect();
	}

	@Test
	public void testExpiredPassword() throws Exception {
		login(server, "carol", "old", "CORP");
		assertEquals("You must change your password before logging in.  Do you want to change it now?", option("Yes"));
		changePassword("old", "new2");
		// After an expired-password change the form stays at login and asks for a fresh login.
		waitFor(() -> message().equals("Your password was changed successfully.  Please log in with your new password."));
		connect("carol", "old", "Wrong password.");
		connect("carol", "new2", null);
		disconnect();
	}

	@Test
	public void testMayNotChangePassword() throws Exception {
		login(server, "dave", "pw", "CORP");
		assertEquals("You must change your password before logging in.  Please contact your administrator for assistance.", option("OK"));
		assertEquals("Your password has expired.", message());
	}

	@Test
	public void testRsaPrompts() throws Exception {
		login(server, "erin", "pw", "CORP");
		answer("Your token needs a new PIN of 4 to 8 digits.", "5678", "OK");
		waitFor(() -> message().equals("New PIN accepted. Log in with your new PIN."));
		// The success message is drawn in green, 0x009900.
		assertEquals(new Color(0x009900), find(JTextArea.class, c -> c.getText().startsWith("New PIN")).getForeground());
		assertEquals("erin:5678:CORP", usersLine("erin"));
		String prompt = "Wait for the token code to change, then enter the next code:";
		login(server, "frank", "pw", "CORP");
		// Cancel on the next-token prompt ends the login with a message.
		answer(prompt, "", "Cancel");
		waitFor(() -> message().equals("Login cancelled."));
		login(server, "frank", "pw", "CORP");
		answer(prompt, "424242", "OK");
		waitFor(() -> showing(ConnectedPanel.class));
		disconnect();
		login(server, "grace", "pw", "CORP");
		assertTrue(option("Yes").matches("Accept the system-generated PIN [0-9]{6}\\?"));
		waitFor(() -> message().startsWith("System-generated PIN accepted."));
		assertTrue(usersLine("grace").matches("grace:[0-9]{6}:CORP"));
	}

	@Test
	public void testPasswordAndMessagePrompts() throws Exception {
		NetExtenderControl nx = NetExtenderControl.getInstance();
		login(server, "heidi", "pw", "CORP");
		assertEquals("Maintenance tonight", option("OK"));
		waitFor(() -> showing(ConnectedPanel.class));
		disconnect();
		// no password given: the program's own path for a connect from the command line
		NetExtender.getInstance().setUsername("alice");
		nx.setUsername("alice");
		nx.setPassword(new byte[0]);
		SwingUtilities.invokeLater(() -> NetExtender.getInstance().actionPerformed(new ActionEvent(this, 0, NetExtender.CONNECTING)));
		answer("Password for alice:", "secret", "OK");
		waitFor(() -> showing(ConnectedPanel.class));
		disconnect();
	}

	@Test
	public void testAutoReconnect() throws Exception {
		// Turned on here and off in finally, so later tests do not reconnect.
		NetExtenderControl.getInstance().setAutoReconnectPref(true);
		try {
			connect("judy", "pw", null);
			// The wait needs a reconnect logged after the first drop.
			waitFor(() -> gatewayLog.indexOf("judy dropped") > 0 && gatewayLog.lastIndexOf("judy connected") > gatewayLog.indexOf("judy dropped"));
		} finally {
			NetExtenderControl.getInstance().setAutoReconnectPref(false);
		}
		// Once auto-reconnect is off, the next drop leaves the form with the lost-connection
		// message.
		waitFor(() -> showing(DisconnectedPanel.class) && message().equals("The connection to the server was lost."));
		// Waits a while to show that no reconnect starts afterwards.
		Thread.sleep(1500);
		assertFalse(NetExtenderControl.getInstance().isConnected());
	}

	@Test
	public void testExitAfterDisconnect() throws Exception {
		connect("ned", "pw", null);
		// Disconnect for ned must request exit with status 0.
		assertEquals(0, exitStatus(() -> SwingUtilities.invokeLater(() -> button(null, "Disconnect").doClick())));
		waitFor(() -> gatewayLog.indexOf("ned disconnected") > 0);
		// A refused login clears the gateway's policy, so the login form no longer exits.
		connect("ned", "wrong", "Wrong password.");
	}

	@Test
	public void testCommandLineConnect() throws Exception {
		// A wrong session id must end in the error line in the client's output.
		assertTrue(cli("wrong", "displayErrorMessage: Invalid session id."));
		assertTrue(cli("s3ss10n", "ConnectingPanel Connected ..."));
		assertTrue(gatewayLog.indexOf("ivan connected") > 0);
	}

	/** starts NetExtender with a session id and reads its log until expect */
	static boolean cli(String session, String expect) throws Exception {
		// A separate home under target, with the gateway PEM as the only trusted bundle, so this
		// child JVM leaves the user's files alone.
		File certs = new File("target/home-cli/.netExtenderCerts/PUB_CERT");
		certs.mkdirs();
		Files.copy(pem.toPath(), new File(certs, "ca-bundle.crt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Passes the session id, server, user ivan and domain CORP. Output and errors are merged
		// so one reader can search them.
		ProcessBuilder pb = new ProcessBuilder(JAVA + "java", "-Djava.library.path=target", "-Duser.home=target/home-cli", "-cp", "target/classes",
				"com.dalvivik.NetExtender", "-s", session, "-d", server, "-u", "ivan", "-D", "CORP").redirectErrorStream(true);
		pb.environment().put("HOME", "target/home-cli");
		// Debug logging is raised so the expected lines appear in the output.
		pb.environment().put("NXLOGPRIORITY", "DEBUG");
		Process p = pb.start();
		// A watchdog kills the child after 30 seconds. That closes its output, and the read loop
		// then returns false.
		new Thread(() -> {
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
			}
			p.destroy();
		}).start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String l; (l = r.readLine()) != null;)
				if (l.contains(expect))
					return true;
			return false;
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}
