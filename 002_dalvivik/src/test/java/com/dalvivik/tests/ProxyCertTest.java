/*
 * Drives the program through its certificate alert, the minimum-version refusal and the proxy
 * settings, using the helpers statically imported from QueueTest to start program copies, find
 * windows by title prefix and click buttons on the event thread. One appliance process with a
 * single portal serves the whole class, and the version test starts a second one of its own. After
 * each test every window is disposed and the proxy settings file in the home folder is deleted, so
 * each test begins with no proxy configured. The credentials test also runs a tinyproxy process
 * with basic authentication and stops it in a finally block.
 */
package com.dalvivik.tests;

import static com.dalvivik.tests.QueueTest.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.*;
import org.junit.*;

/**
 * The appliance's certificate alert, the required upgrade and the proxy settings, run as a user
 * would (see QueueTest), against an appliance with a single portal and Debian's tinyproxy.
 */
public class ProxyCertTest {
	static Appliance a;
	/**
	 * The program's proxy settings file in the home folder; tests write it directly to configure a
	 * proxy, and cleanUp deletes it.
	 */
	static final Path PROXY = Paths.get(HOME, ".virtualassistproxy");

	@BeforeClass
	public static void setUp() throws Exception {
		// This appliance is never passed to trust() here except by the credentials test, so its
		// certificate raises the alert; with one portal no test calls portal().
		a = new Appliance("single", "portal Only\n");
	}

	@AfterClass
	public static void tearDown() {
		a.p.destroy();
	}

	@After
	public void cleanUp() throws Exception {
		new QueueTest().close();
		Files.deleteIfExists(PROXY);
	}

	/**
	 * Leaves the waiting view and waits for the login window, so that the next request() finds it
	 * showing.
	 */
	static void cancelWait() {
		click(win("Waiting"), "Cancel");
		win("Secure Virtual Assist Login");
	}

	@Test
	public void certificateAlertAcceptCancelTrustAndView() throws Exception {
		// trust() only appends, so earlier entries for any appliance would otherwise hide the
		// alert.
		Files.deleteIfExists(Paths.get(HOME, ".virtualassisttrust"));
		start();
		request(a.server);
		Window w = win("Security Alert");
		assertTrue(text(w).contains("not trusted: self-signed certificate"));
		click(w, "View Certificate");
		assertTrue(text(win("Certificate")).contains("127.0.0.1"));
		click(win("Certificate"), "Close");
		click(w, "Cancel");
		request(a.server);
		Window again = win("Security Alert");
		// Cancel must not have reached the queue: the second request shows the alert again and no
		// waiting view.
		assertNull(showing("Waiting"));
		// Accept lets this connection through but is not remembered: after cancelWait the next
		// request shows the alert again.
		click(again, "Accept");
		waiting();
		cancelWait();
		request(a.server);
		Window closed = win("Security Alert");
		// The close box is dispatched on the event thread; the next request still meets the alert,
		// so closing is not taken as trust.
		SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		until("Security Alert closed", () -> !closed.isShowing());
		request(a.server);
		// Always Trust is remembered: the request after cancelWait reaches the queue with no
		// alert.
		click(win("Security Alert"), "Always Trust");
		waiting();
		cancelWait();
		request(a.server);
		waiting();
		assertNull(showing("Security Alert"));
	}

	@Test
	public void newerVersionRequiredQuits() throws Exception {
		// older() compares dot-separated parts as numbers, so any client whose first part is below
		// 99 gets ERR 34 from PORTALS and LOGIN.
		Appliance old = new Appliance("upgrade", "minversion 99.0\nportal Only\n");
		// The key pair is shared, so trust() writes this appliance's own server and port against
		// the same digest, and the alert cannot come before the message.
		trust(old);
		try {
			quits(() -> {
				start();
				request(old.server);
				assertTrue(answer("Message", "OK").startsWith("A newer version of Secure Virtual Assist is available and is a required update"));
			});
		} finally {
			// Destroyed in finally so a failed assertion does not leave the process running.
			old.p.destroy();
		}
	}

	/** the window's showing text fields (Proxy Settings: address, port, password, user name, bypass) */
	static List<JTextField> fields(Window w) {
		// Hidden fields are skipped, so indices count only visible ones, in the depth-first order
		// all() gives.
		return QueueTest.all(w).stream().filter(c -> c instanceof JTextField && c.isShowing())
				.map(c -> (JTextField) c).collect(Collectors.toList());
	}

	@Test
	public void proxySettingsAreSavedAndComeBack() throws Exception {
		start();
		click(win("Secure Virtual Assist Login"), "Proxy");
		Window w = win("Proxy Settings");
		// The edits run on the event thread and finish before Apply is clicked; index 3 stays
		// empty.
		SwingUtilities.invokeAndWait(() -> {
			find(w, JCheckBox.class).doClick();
			fields(w).get(0).setText("127.0.0.1");
			fields(w).get(1).setText("3128");
			fields(w).get(2).setText("secret");
			fields(w).get(4).setText("*.example.org");
		});
		click(w, "Apply");
		// click() only queues the press, so the file is awaited before OK.
		until("the settings file", () -> PROXY.toFile().exists());
		click(w, "OK");
		// The settings must appear in this order as consecutive lines, with an empty pacurl.
		assertTrue(Files.readString(PROXY).contains("enabled=1\nautoproxy=0\npacurl=\nserver=127.0.0.1\nport=3128\n"));
		// the file holds the password: its owner alone may read it
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(PROXY)));
		// A fresh program copy must read the settings back from the file.
		new QueueTest().close();
		start();
		click(win("Secure Virtual Assist Login"), "Proxy");
		Window again = win("Proxy Settings");
		assertTrue(find(again, JCheckBox.class).isSelected());
		assertEquals("127.0.0.1 3128 *.example.org", fields(again).get(0).getText() + " " + fields(again).get(1).getText() + " "
				+ fields(again).get(4).getText());
	}

	@Test
	public void proxyWithCredentialsAndBypass() throws Exception {
		trust(a);
		int port = freePort();
		Path conf = T.resolve("tinyproxy.conf");
		// tinyproxy accepts only local clients, tunnels only to the appliance's port and wants the
		// given user name and password.
		Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort " + a.port
				+ "\nBasicAuth alice secret\n");
		// -d keeps tinyproxy in the foreground, so destroy() stops it; its output goes to a log in
		// T.
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectOutput(new File(T + "/tinyproxy.log"))
				.redirectErrorStream(true).start();
		try {
			// No user name or password is written, so the proxy's refusal must bring up the
			// credentials dialog.
			Files.writeString(PROXY, "enabled=1\nserver=127.0.0.1\nport=" + port + "\n");
			start();
			request(a.server);
			click(win("Authentication Required"), "Cancel");
			assertTrue(answer("Message", "OK").contains("wants credentials"));
			request(a.server);
			// a refused password brings the dialog back
			for (String password : new String[] { "wrong", "secret" }) {
				Window d = win("Authentication Required");
				SwingUtilities.invokeAndWait(() -> {
					List<JTextField> f = fields(d);
					f.get(0).setText("alice");
					f.get(1).setText(password);
				});
				click(d, "OK");
				until("Authentication Required closed", () -> !d.isShowing());
			}
			waiting();
			new QueueTest().close();
			Files.writeString(PROXY, "enabled=1\nserver=127.0.0.1\nport=" + freePort() + "\nbypassproxy=localhost,127.0.0.1\n");
			start();
			request(a.server);
			waiting();
		} finally {
			proxy.destroy();
		}
	}
}
