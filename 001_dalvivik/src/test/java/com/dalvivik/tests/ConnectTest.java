/*
 * Drives the NetExtender Swing window end to end against a gateway script that runs as a child
 * process. startGateway makes a key pair and a PEM certificate once, writes a users file and a
 * config, starts the gateway on a free port, opens the main window and appends the gateway
 * certificate to the user's trusted bundle. The tests then fill the login form and press buttons
 * on the event thread, and poll with waitFor until panels, messages or gateway log lines appear.
 * The static fields and helpers are shared with PasswordPromptTest, which starts and stops the
 * same gateway; stopGateway writes back the bundle text read at start.
 */
package com.dalvivik.tests;

import static org.junit.Assert.*;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;
import com.dalvivik.Profile;
import com.dalvivik.gui.CertificateDetail;
import com.dalvivik.gui.ConnectedPanel;
import com.dalvivik.gui.DisconnectedPanel;
import com.dalvivik.gui.DisconnectingPanel;
import com.dalvivik.gui.ErrorPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Connecting NetExtender, as a user does through its window, to the VPN gateway stand-in
 * (stubs/VpnGateway.java) through the libNetExtender.so stand-in. The static helpers serve
 * PasswordPromptTest too.
 */
public class ConnectTest {
	/**
	 * Tool directory of the running JDK, so keytool and the java launcher match the JVM that runs
	 * the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/";
	static Process gateway;
	/**
	 * Collects gateway output from a reader thread. It is a StringBuffer because that thread
	 * appends while test threads call indexOf and length on it.
	 */
	static final StringBuffer gatewayLog = new StringBuffer();
	static String server;
	static File users, bundle, pem;
	/**
	 * bundleText is the bundle as found before the tests, or empty when the file did not exist.
	 * trustedText is that text with the gateway PEM appended.
	 */
	static String bundleText, trustedText;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Working files live under target and use absolute paths, because the child processes
		// receive them as arguments.
		File t = new File("target").getAbsoluteFile(), ks = new File(t, "gateway.p12");
		pem = new File(t, "gateway.pem");
		// The keystore and PEM are made only when the keystore is absent, so later runs reuse the
		// same key and certificate.
		if (!ks.exists()) {
			// The certificate's CN is the loopback address the client dials. keytool must exit
			// with 0, or run fails the setup.
			run(JAVA + "keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-validity", "365", "-dname",
					"CN=127.0.0.1, OU=VPN, O=Gateway Stand-in", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
			run(JAVA + "keytool", "-exportcert", "-rfc", "-alias", "gateway", "-keystore", ks.getPath(), "-storepass", "changeit", "-file", pem.getPath());
		}
		users = new File(t, "gateway-users");
		// Each line is user:password:domain followed by optional flags that the gateway reads.
		// Each user's flags set up the case that one test exercises.
		Files.write(users.toPath(), Arrays.asList("alice:secret:CORP", "kim:pw:CORP:nosavepassword", "mia:pw:CORP:noprofile",
				"bob:old:CORP:expires=1", "carol:old:CORP:expired", "dave:pw:CORP:expired:nochange", "erin:pw:CORP:newpin",
				"frank:pw:CORP:nexttoken=424242", "grace:pw:CORP:syspin", "heidi:pw:CORP:msg=Maintenance tonight",
				"ivan:pw:CORP:session=s3ss10n", "judy:pw:CORP:drop=2", "ned:pw:CORP:exitafterdisconnect"));
		File conf = new File(t, "gateway.conf");
		// These are the pools, routes, DNS server and suffix the gateway hands out. testConnect
		// checks that the window shows the first pool address, the second route, the DNS server
		// and the suffix.
		Files.write(conf.toPath(), Arrays.asList("keystore " + ks, "storepass changeit", "pool 10.20.0.10 5", "pool6 fd00:20::10",
				"route 192.168.50.0/255.255.255.0", "route 10.30.0.0/16", "dns 192.168.50.1", "suffix corp.example"));
		server = "127.0.0.1:" + freePort();
		gatewayLog.setLength(0);
		gateway = new ProcessBuilder(JAVA + "java", "../stubs/VpnGateway.java", server.substring(10), users.getPath(), conf.getPath())
				.redirectErrorStream(true).start();
		// Drains the merged output so the child never blocks on a full pipe, and keeps every line
		// for the tests that look for gateway events. A read error simply ends the thread.
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(gateway.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					gatewayLog.append(l).append('\n');
			} catch (Exception e) {
			}
		}).start();
		// Blocks until the gateway reports that it is listening on the chosen address, or fails
		// after waitFor's 20 seconds.
		waitFor(() -> gatewayLog.indexOf("on " + server) >= 0);
		// The window is started only once per JVM, so a second test class reuses the frame left
		// open by the first.
		if (NetExtender.getInstance().getMainFrame() == null)
			NetExtender.main(new String[] { "-xapps" });
		waitFor(() -> NetExtender.getInstance().getMainFrame() != null && NetExtender.getInstance().getMainFrame().isShowing());
		// The gateway's certificate joins the trusted bundle; only testUntrustedCertificate goes without it.
		bundle = new File(System.getProperty("user.home"), ".netExtenderCerts/PUB_CERT/ca-bundle.crt");
		bundleText = bundle.exists() ? new String(Files.readAllBytes(bundle.toPath())) : "";
		trustedText = bundleText + new String(Files.readAllBytes(pem.toPath()));
		Files.write(bundle.toPath(), trustedText.getBytes());
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		// Ends the gateway. The reader thread stops when the pipe closes.
		gateway.destroy();
		// Writes back the bundle as it was found. If no bundle existed before, this leaves an
		// empty file.
		Files.write(bundle.toPath(), bundleText.getBytes());
	}

	static void run(String... cmd) throws Exception {
		// Fails unless the command exits with status 0. The child's output goes to the test
		// console.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	static int freePort() throws Exception {
		// Port 0 asks the OS for any free port. The socket is closed before returning, so the
		// gateway can then bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls c every 50 ms on the calling thread and fails with "timed out" once 20 seconds have
	 * passed. An exception from c ends the wait at once.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !c.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/**
	 * Runs c on the event dispatch thread and waits for its result. A checked exception from c is
	 * wrapped in RuntimeException, which invokeAndWait passes on as an InvocationTargetException.
	 * This is how asserts inside the task fail the test.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	/** every component of type in the showing windows (or in root), that p accepts */
	static <T> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		List<T> r = new ArrayList<>();
		// When root is null, only showing windows are walked. Inside a window every component is
		// visited, visible or not. The walk is depth first, so results come in tree order with a
		// parent before its children.
		for (Component c : root == null ? Window.getWindows() : root.getComponents()) {
			if (root == null && !c.isShowing())
				continue;
			if (type.isInstance(c) && p.test(type.cast(c)))
				r.add(type.cast(c));
			if (c instanceof Container)
				r.addAll(all((Container) c, type, p));
		}
		return r;
	}

	static <T> T find(Class<T> type, Predicate<T> p) {
		List<T> r = all(null, type, p);
		// Returns the first match in window and tree order, or null when nothing matches.
		return r.isEmpty() ? null : r.get(0);
	}

	/** waits for a showing component of type that p accepts, and returns it */
	static <T> T waitFind(Class<T> type, Predicate<T> p) throws Exception {
		// Searches a second time after the wait, so a component that disappears in between yields
		// null.
		waitFor(() -> find(type, p) != null);
		return find(type, p);
	}

	/** the first button in root (null: in the showing windows) with that text */
	static AbstractButton button(Container root, String text) {
		// Throws IndexOutOfBoundsException when no button's text equals text exactly.
		return all(root, AbstractButton.class, c -> text.equals(c.getText())).get(0);
	}

	static boolean showing(Class<? extends Component> panel) {
		// find already keeps only showing windows. isShowing also needs the panel and all its
		// parents to be visible.
		return find(panel, c -> c.isShowing()) != null;
	}

	/** the message on the login form */
	static String message() {
		// Reads the first text area inside the first ErrorPanel. A hidden area counts as no
		// message and gives the empty string.
		JTextArea a = all(find(ErrorPanel.class, c -> true), JTextArea.class, c -> true).get(0);
		return a.isVisible() ? a.getText() : "";
	}

	/** waits for a showing dialog with that title and presses its button with that text, later on the event thread */
	static void press(String title, String button) throws Exception {
		// The click is queued, not awaited. If the click opens a modal dialog, doClick does not
		// return until that dialog closes, and the test thread must stay free to answer it.
		AbstractButton b = button(waitFind(Dialog.class, d -> title.equals(d.getTitle())), button);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** fills the login form as a user types it (null server: nothing typed) and presses Connect */
	static void login(String srv, String user, String password, String domain) throws Exception {
		// All typing and the Connect click run in one event-thread task, so the panel sees a
		// complete form when Connect fires.
		edt(() -> {
			DisconnectedPanel d = find(DisconnectedPanel.class, c -> true);
			// The server field is the combo box named dstField. A null srv clears the selection,
			// which is the empty-address case.
			all(d, JComboBox.class, c -> "dstField".equals(c.getName())).get(0).setSelectedItem(srv);
			// Collects plain text fields, leaving out the password field and the combo box's own
			// editor. In tree order, the first is the username and the second the domain.
			List<JTextField> f = all(d, JTextField.class, c -> !(c instanceof JPasswordField) && !(c.getParent() instanceof JComboBox));
			f.get(0).setText(user);
			all(d, JPasswordField.class, c -> true).get(0).setText(password);
			f.get(1).setText(domain);
			// Clears the message area first, so a later message() cannot return text left from the
			// previous attempt.
			all(d, JTextArea.class, c -> true).get(0).setText("");
			button(d, "Connect").doClick();
			return null;
		});
	}

	/** logs in and waits for the connected panel, or for a message on the login form when expect is one */
	static void connect(String user, String password, String expect) throws Exception {
		login(server, user, password, "CORP");
		// A null expect means the login must succeed. Otherwise the form must come back showing
		// exactly that message.
		if (expect == null)
			waitFor(() -> showing(ConnectedPanel.class));
		else
			waitFor(() -> showing(DisconnectedPanel.class) && message().equals(expect));
	}

	/** picks the gateway's saved profile on the login form, which fills in user and domain, and connects with it */
	static void connectFromProfile(String user) throws Exception {
		// Reloads profiles from disk, so the one saved by the previous connect is found by its
		// server.
		Profile.loadSavedProfiles();
		edt(() -> {
			DisconnectedPanel d = find(DisconnectedPanel.class, c -> true);
			d.activating();
			JComboBox<?> dst = all(d, JComboBox.class, c -> "dstField".equals(c.getName())).get(0);
			// Selecting the profile's string form is what the asserts below rely on to fill the
			// username and domain. A failed assert surfaces through edt's wrapping.
			dst.setSelectedItem(Profile.getByServer(server).toString());
			List<JTextField> f = all(d, JTextField.class, c -> !(c instanceof JPasswordField) && !(c.getParent() instanceof JComboBox));
			assertEquals(user, f.get(0).getText());
			assertEquals("CORP", f.get(1).getText());
			button(d, "Connect").doClick();
			return null;
		});
		waitFor(() -> showing(ConnectedPanel.class));
	}

	static void disconnect() throws Exception {
		edt(() -> {
			// The button is searched across all showing windows, so this works wherever the
			// connected panel sits.
			button(null, "Disconnect").doClick();
			return null;
		});
		// Both conditions must hold: the disconnected panel is shown and the control's own
		// connected flag is cleared.
		waitFor(() -> showing(DisconnectedPanel.class) && !NetExtenderControl.getInstance().isConnected());
	}

	static String label(String regex) {
		// The regex must match the whole label text. Returns null when no showing label matches.
		JLabel l = find(JLabel.class, c -> c.getText() != null && c.getText().matches(regex));
		return l == null ? null : l.getText();
	}

	/** runs a QUIT or a disconnect that ends in NetExtender.exit, and returns the exit status it asked for */
	@SuppressWarnings("removal")
	static int exitStatus(Runnable r) throws Exception {
		// -1 means no exit has been requested yet. waitFor polls until checkExit stores a status.
		int[] status = { -1 };
		// Allows every permission check, but turns System.exit into a SecurityException after
		// recording its status, so the JVM running the tests keeps going.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			// r may only queue work with invokeLater, so the exit request can arrive later on
			// another thread; hence the wait after it.
			r.run();
			waitFor(() -> status[0] >= 0);
		} finally {
			// Removed in finally, so later code in this JVM can exit normally even when the wait
			// timed out.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	@Test
	public void testConnect() throws Exception {
		connect("alice", "secret", null);
		assertEquals("10.20.0.10", new String(Files.readAllBytes(new File(NetExtender.CLIENT_IP_FILE).toPath())).trim());
		// The address label shows the IPv4 and IPv6 addresses on two lines of HTML.
		assertNotNull(label("<html>10\\.20\\.0\\.10<br>fd00:20::10</html>"));
		// Waits for exactly two byte counters; in tree order the first is sent and the second
		// received.
		waitFor(() -> all(null, JLabel.class, c -> c.getText() != null && c.getText().matches("\\d+ Bytes")).size() == 2);
		String sent = label("\\d+ Bytes"), received = all(null, JLabel.class, c -> c.getText().matches("\\d+ Bytes")).get(1).getText();
		// Waiting over two seconds lets the counters and the duration refresh. The duration must
		// then read at least 00:00:02.
		Thread.sleep(2100);
		assertTrue(Long.parseLong(label("\\d+ Bytes").split(" ")[0]) > Long.parseLong(sent.split(" ")[0]));
		assertNotEquals(received, all(null, JLabel.class, c -> c.getText().matches("\\d+ Bytes")).get(1).getText());
		assertNotNull(label("00:00:0[2-9]"));
		JTable routes = find(JTable.class, c -> true);
		assertEquals(2, routes.getRowCount());
		assertEquals("10.30.0.0", routes.getValueAt(1, 1));
		assertEquals("16", routes.getValueAt(1, 2));
		assertNotNull(label("192\\.168\\.50\\.1"));
		assertNotNull(label("<html>corp\\.example</html>"));
		disconnect();
		// After disconnect, the connected panel's duration must stop. The test reads it, waits
		// over a second and expects the same text.
		Predicate<JLabel> duration = c -> c.getText().matches("\\d\\d:\\d\\d:\\d\\d");
		String left = all(find(ConnectedPanel.class, c -> true), JLabel.class, duration).get(0).getText();
		Thread.sleep(1100);
		assertEquals(left, all(find(ConnectedPanel.class, c -> true), JLabel.class, duration).get(0).getText());
	}

	@Test
	public void testEmptyFields() throws Exception {
		// Reads the message right after login without waiting, which relies on these checks
		// running within the Connect click. Fields are checked in order: address, username,
		// password, domain.
		login(null, "", "", "");
		assertEquals("Please provide the SSL VPN address.", message());
		login(server, "", "", "");
		assertEquals("Please enter a username.", message());
		login(server, "alice", "", "");
		assertEquals("Please enter the password.", message());
		login(server, "alice", "secret", "");
		assertEquals("Please enter a domain.", message());
	}

	@Test
	public void testLoginRefused() throws Exception {
		connect("alice", "wrong", "Wrong password.");
		connect("nobody", "secret", "Unknown user.");
		login(server, "alice", "secret", "OTHER");
		waitFor(() -> message().equals("Wrong domain for this user."));
		// A port freed and left unbound, so the connect attempt fails.
		login("127.0.0.1:" + freePort(), "alice", "secret", "CORP");
		waitFor(() -> message().startsWith("Could not connect to 127.0.0.1:"));
		assertTrue(showing(DisconnectedPanel.class));
	}

	@Test
	public void testDisconnect() throws Exception {
		connect("alice", "secret", null);
		// Clicks and checks in one event-thread task, so the disconnecting panel is seen before
		// the disconnect can finish.
		assertTrue(edt(() -> {
			button(null, "Disconnect").doClick();
			return showing(DisconnectingPanel.class);
		}));
		waitFor(() -> showing(DisconnectedPanel.class) && message().equals("NetExtender disconnected"));
		waitFor(() -> gatewayLog.indexOf("alice disconnected") >= 0);
		// The client address file must be gone after a disconnect.
		assertFalse(new File(NetExtender.CLIENT_IP_FILE).exists());
	}

	@Test
	public void testUntrustedCertificate() throws Exception {
		// Writes back the bundle without the gateway certificate, so the viewer dialog appears.
		// The finally block restores the trusted text even when an assert fails.
		Files.write(bundle.toPath(), bundleText.getBytes());
		try {
			login(server, "alice", "secret", "CORP");
			// Order matters here. View opens a Certificate dialog over the viewer, and that dialog
			// is closed before the viewer's Cancel is pressed.
			press("Certificate Viewer", "View Certificate");
			waitFor(() -> find(JTextComponent.class, c -> "Gateway Stand-in".equals(c.getText())) != null);
			// The thumbprint computed from the PEM must appear as text in the detail dialog.
			String sha1 = CertificateDetail.getThumbPrint((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(pem)));
			assertNotNull(find(JTextComponent.class, c -> sha1.equals(c.getText())));
			press("Certificate", "Close");
			press("Certificate Viewer", "Cancel");
			waitFor(() -> message().equals("The server certificate was not accepted."));
			login(server, "alice", "secret", "CORP");
			// Accept lets only this connection through: the next login below shows the viewer
			// again.
			press("Certificate Viewer", "Accept");
			waitFor(() -> showing(ConnectedPanel.class));
			disconnect();
			login(server, "alice", "secret", "CORP");
			Dialog viewer = waitFind(Dialog.class, d -> "Certificate Viewer".equals(d.getTitle()));
			// Closing the viewer window must end the login the same way Cancel does.
			SwingUtilities.invokeLater(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
			waitFor(() -> message().equals("The server certificate was not accepted."));
			login(server, "alice", "secret", "CORP");
			// Always Trust persists, so the final connect below succeeds with no dialog.
			press("Certificate Viewer", "Always Trust");
			waitFor(() -> showing(ConnectedPanel.class));
			disconnect();
			connect("alice", "secret", null);
			disconnect();
		} finally {
			Files.write(bundle.toPath(), trustedText.getBytes());
		}
	}

	@Test
	public void testProfileSaved() throws Exception {
		connect("alice", "secret", null);
		disconnect();
		// After mia's connect, the saved profile for this server is still alice's and keeps her
		// encrypted password.
		connect("mia", "pw", null);
		disconnect();
		Profile.loadSavedProfiles();
		assertEquals("alice", Profile.getByServer(server).getUsername());
		assertTrue(Profile.getByServer(server).hasEncryptedPassword());
		connectFromProfile("alice");
		disconnect();
		// kim's connect replaces the saved profile, but no encrypted password is kept for it.
		connect("kim", "pw", null);
		disconnect();
		Profile.loadSavedProfiles();
		assertEquals("kim", Profile.getByServer(server).getUsername());
		assertFalse(Profile.getByServer(server).hasEncryptedPassword());
	}

	@Test
	public void testExitWhileConnected() throws Exception {
		connect("alice", "secret", null);
		int before = gatewayLog.length();
		// QUIT while connected must exit with status 0. before limits the log search to lines
		// written after this point, so earlier disconnects do not count.
		assertEquals(0, exitStatus(() -> SwingUtilities.invokeLater(() -> NetExtender.getInstance().actionPerformed(new ActionEvent(this, 0, NetExtender.QUIT)))));
		waitFor(() -> gatewayLog.indexOf("alice disconnected", before) > 0);
		assertFalse(NetExtenderControl.getInstance().isConnected());
		waitFor(() -> showing(DisconnectedPanel.class));
	}
}
