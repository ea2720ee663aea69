/*
 * Runs VirtualAssist against an appliance process started from SupportAppliance.java with a
 * generated config and PKCS12 key pair, reading its console output into a list and writing
 * commands to its standard input. start() packs target/classes into a fresh jar in a run folder of
 * its own with the native library beside it, and calls main through a new URLClassLoader whose
 * parent is the platform loader, so each start has its own static state; every loader is kept so
 * close() can reach all of them. The window helpers match titles by prefix, walk component trees
 * depth-first and poll through until() every 50 ms for up to 15 seconds, failing on timeout.
 * Clicks are queued with invokeLater so a click that opens a modal dialog cannot block the test
 * thread, while field edits use invokeAndWait so they are done before the next step.
 */
package com.dalvivik.tests;

import static org.junit.Assert.*;

import java.awt.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.*;
import javax.swing.*;
import org.junit.*;

/**
 * VirtualAssist from login to the queue, run as a user would: each start is the program's main in
 * a class loader of its own (VirtualAssist.jar and the library copied to a folder), against the
 * support appliance stand-in, with its console on a pipe.
 */
public class QueueTest {
	/**
	 * Absolute because its paths go into config files and command lines read by other processes.
	 */
	static final Path T = Paths.get("target", "qt").toAbsolutePath();
	/**
	 * The program's home folder files (trust list, vaparams, proxy settings) are written and
	 * deleted here by the tests.
	 */
	static final String HOME = System.getProperty("user.home");
	/**
	 * One loader per start, in start order; its size also numbers the run folders, and it is never
	 * cleared, so close() reaches every copy started in this JVM.
	 */
	static final List<ClassLoader> programs = new ArrayList<>();
	static Appliance a;

	/** the appliance stand-in, started from its README command with a config of its own */
	static class Appliance {
		final Process p;
		final PrintWriter console;
		/**
		 * Synchronized because the reader thread appends while test threads search; line() still
		 * locks it, as iterating a subList of a synchronized list needs the lock.
		 */
		final List<String> out = Collections.synchronizedList(new ArrayList<>());
		/**
		 * In "host:port" form, as typed into the login window.
		 */
		final String server;
		final int port;

		Appliance(String name, String config) throws Exception {
			Files.createDirectories(T);
			Files.createDirectories(Paths.get(HOME));
			// Generated only once per target folder, so every appliance uses the same key pair and
			// trust() can read the certificate from this file for any of them.
			if (!Files.exists(T.resolve("appliance.p12")))
				run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "appliance", "-keyalg", "RSA",
						"-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", T + "/appliance.p12", "-storepass", "changeit");
			port = freePort();
			server = "127.0.0.1:" + port;
			Path c = T.resolve(name + ".conf");
			// The listen and keystore lines come first; config must end each of its settings with
			// a newline.
			Files.writeString(c, "listen 127.0.0.1 " + port + "\nkeystore " + T + "/appliance.p12 changeit\n" + config);
			// The java launcher runs the source file directly; the relative path resolves against
			// the working directory, and stderr joins the output read into out.
			p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/SupportAppliance.java", c.toString())
					.redirectErrorStream(true).start();
			// Autoflush, so each command reaches the appliance as soon as it is printed.
			console = new PrintWriter(p.getOutputStream(), true);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			new Thread(() -> r.lines().forEach(out::add)).start();
			// The appliance prints its listening line only after its server socket is bound, so no
			// test connects before that.
			saw("listening");
		}

		/** the first line the console printed after its from-th line that contains s, or null */
		String line(int from, String s) {
			synchronized (out) {
				return out.subList(from, out.size()).stream().filter(l -> l.contains(s)).findFirst().orElse(null);
			}
		}

		/** waits for the console to print s after its from-th line */
		void saw(int from, String s) {
			until(s, () -> line(from, s) != null);
		}

		/** waits for the console to print s */
		void saw(String s) {
			saw(0, s);
		}

		/** the console's answer to a command: the first line it prints that contains want */
		String ask(String cmd, String want) {
			// The size is taken before the command is sent, so a matching line printed earlier
			// cannot count as the answer.
			int n = out.size();
			console.println(cmd);
			saw(n, want);
			return line(n, want);
		}
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed before the number is returned,
	 * so tests also use it as a port nothing listens on.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void run(String... cmd) throws Exception {
		// keytool's output goes to the test's own console; a nonzero exit code fails the caller.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Four portals: Sales open to anyone, Help behind a code, VIP for a named customer with a
		// code, and Legal with a disclaimer whose <br> the program shows as a line break.
		a = new Appliance("queue", "technician Alice\nminversion 1.0\nportal Sales\nportal Help code=1234\n"
				+ "portal VIP customers=bob:77\nportal Legal disclaimer=Be nice.<br>Really.\n");
		trust(a);
	}

	@AfterClass
	public static void tearDown() {
		a.p.destroy();
	}

	/** Always Trust as the library keeps it, so that only the certificate tests meet the alert */
	static void trust(Appliance ap) throws Exception {
		// Reads the certificate from the shared keystore and hashes its DER encoding.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(T + "/appliance.p12"), "changeit".toCharArray());
		byte[] d = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("appliance").getEncoded());
		// %064x on a positive BigInteger gives 64 lowercase hex digits with leading zeros kept, so
		// a digest starting with byte 0x0a begins "0a"; CREATE and APPEND let entries for several
		// appliances accumulate.
		Files.writeString(Paths.get(HOME, ".virtualassisttrust"), ap.server + "\t" + String.format("%064x", new java.math.BigInteger(1, d)) + "\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	@After
	public void close() throws Exception {
		// Each loader has its own copy of the class, so the public static isWaitting flag is
		// cleared in every program copy separately.
		for (ClassLoader l : programs)
			l.loadClass("com.dalvivik.VirtualAssist").getField("isWaitting").setBoolean(null, false);
		// Disposed on the event thread, and the test waits until that is done.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// A leftover parameters file would otherwise be read by the next start.
		new File(HOME, "vaparams").delete();
	}

	/** starts the program with these arguments: VirtualAssist.jar and its library in a folder of their own */
	static void start(String... args) throws Exception {
		// For example, the third start in this JVM uses run2; folders from earlier runs are reused
		// and overwritten.
		Path d = T.resolve("run" + programs.size());
		Files.createDirectories(d);
		try (JarOutputStream j = new JarOutputStream(new FileOutputStream(d + "/VirtualAssist.jar"))) {
			Path cl = Paths.get("target", "classes");
			// Entry names are the class files' paths relative to target/classes, so the package
			// layout is kept in the jar.
			for (Path f : (Iterable<Path>) Files.walk(cl).filter(Files::isRegularFile)::iterator) {
				j.putNextEntry(new JarEntry(cl.relativize(f).toString()));
				Files.copy(f, j);
			}
		}
		Files.copy(Paths.get("target", "libVirtualAssist.so"), d.resolve("libVirtualAssist.so"), StandardCopyOption.REPLACE_EXISTING);
		URL getopt = null;
		// The getopt library is taken from the test's own class path; the last matching entry
		// wins.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (e.contains("getopt"))
				getopt = new File(e).toURI().toURL();
		// With the platform loader as parent, the program's classes come only from this jar and
		// getopt, not from the test's class path.
		ClassLoader l = new URLClassLoader(new URL[] { d.resolve("VirtualAssist.jar").toUri().toURL(), getopt },
				ClassLoader.getPlatformClassLoader());
		programs.add(l);
		// The cast passes args as the single String[] argument instead of spreading it as varargs;
		// main runs on the test thread.
		l.loadClass("com.dalvivik.VirtualAssist").getMethod("main", String[].class).invoke(null, (Object) args);
	}

	static void until(String what, BooleanSupplier c) {
		// The condition is checked before the deadline, so one already true returns at once;
		// otherwise it is rechecked every 50 ms until 15 seconds have passed.
		for (long end = System.currentTimeMillis() + 15000; !c.getAsBoolean(); ) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String title(Window w) {
		// Windows that are neither frames nor dialogs, and null titles, give "", so startsWith
		// always has a string.
		String s = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
		return s == null ? "" : s;
	}

	/** the showing window whose title starts with this, once there is one */
	static Window win(String title) {
		until(title, () -> showing(title) != null);
		return showing(title);
	}

	static Window showing(String title) {
		// Returns the first match in Window.getWindows order; the prefix match lets "Waiting" also
		// find longer titles.
		for (Window w : Window.getWindows())
			if (w.isShowing() && title(w).startsWith(title))
				return w;
		return null;
	}

	static List<Component> all(Container c) {
		List<Component> l = new ArrayList<>();
		// A JMenu's items live in its popup, so getMenuComponents is used; the list is depth-first
		// with each parent before its children.
		for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			l.add(k);
			if (k instanceof Container)
				l.addAll(all((Container) k));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	static <C extends Component> C find(Container w, Class<C> k) {
		for (Component c : all(w))
			if (k.isInstance(c))
				return (C) c;
		// The message uses the container's component name, not its title.
		throw new AssertionError("no " + k.getSimpleName() + " in " + w.getName());
	}

	/** clicks the button (or menu item) with this text; the click may open a modal dialog */
	static void click(Window w, String text) {
		List<Component> l = all(w);
		// Menu bar items are searched as well, so menu entries can be clicked by their text.
		if (w instanceof JFrame && ((JFrame) w).getJMenuBar() != null)
			l.addAll(all(((JFrame) w).getJMenuBar()));
		for (Component c : l)
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isVisible()) {
				// Queued on the event thread so a modal dialog opened by the click blocks that
				// thread, not the test.
				SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
				return;
			}
		fail("no button " + text + " in " + title(w));
	}

	/** all the text a window shows */
	static String text(Window w) {
		StringBuilder b = new StringBuilder();
		// Labels and text components are collected in tree order; a JOptionPane with a String
		// message returns only that message plus a newline, which is why tests compare whole
		// strings like "support code not correct!\n".
		for (Component c : all(w))
			if (c instanceof JLabel)
				b.append(((JLabel) c).getText()).append('\n');
			else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String)
				return ((JOptionPane) c).getMessage() + "\n";
			else if (c instanceof javax.swing.text.JTextComponent)
				b.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
		return b.toString();
	}

	/** the message of the dialog with this title, which is then closed with its button */
	static String answer(String title, String button) throws InterruptedException {
		Window w = win(title);
		Thread.sleep(300); // JOptionPane resets its value when its window-shown event arrives
		String s = text(w);
		click(w, button);
		// Waiting for the close keeps a later win() with the same title from finding this window
		// again.
		until(title + " closed", () -> !w.isShowing());
		return s;
	}

	/** types into the first text field (or editable combo box) of the window */
	static void type(Window w, String s) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The first combo box or the first empty text field in tree order gets the text, so
			// two calls fill the first two empty fields in turn.
			for (Component c : all(w))
				if (c instanceof JComboBox) {
					((JComboBox<?>) c).getEditor().setItem(s);
					return;
				} else if (c instanceof JTextField && ((JTextField) c).getText().isEmpty()) {
					((JTextField) c).setText(s);
					return;
				}
		});
	}

	/** Request Support at server from the login view */
	static void request(String server) throws Exception {
		Window w = win("Secure Virtual Assist Login");
		type(w, server);
		click(w, "Request Support");
	}

	/** the portal picked in the Portals chooser */
	static void portal(String name) throws Exception {
		Window w = win("Portals");
		SwingUtilities.invokeAndWait(() -> find(w, JComboBox.class).setSelectedItem(name));
		click(w, "OK");
	}

	/** the waiting view's ticket, once it shows one */
	static String waiting() {
		Window w = win("Waiting");
		// The ticket is a line of its own, "T" and digits, such as "T10003"; (?s) lets .* span
		// lines.
		until("a ticket", () -> text(w).matches("(?s).*\nT\\d+\n.*"));
		return text(w).replaceAll("(?s).*\n(T\\d+)\n.*", "$1");
	}

	@Test
	public void startShowsLoginAboutAndProxy() throws Exception {
		start();
		Window w = win("Secure Virtual Assist Login");
		assertTrue(text(w).contains("Server:"));
		click(w, "About");
		win("About Secure Virtual Assist").dispose();
		click(w, "Proxy");
		assertTrue(text(win("Proxy Settings")).contains("Bypass Address:"));
	}

	@Test
	public void requestWithChooserAndDisclaimerReachesTheQueue() throws Exception {
		// Deleted first, so the server shown at the end can only come from this test's request.
		Files.deleteIfExists(Paths.get(HOME, ".virtualassist"));
		start();
		request(a.server);
		portal("Legal");
		assertTrue(answer("Accept Disclaimer?", "Yes").contains("Be nice.\nReally."));
		String t = waiting();
		// The list line holds the ticket, its state padded to ten characters, the time in queue
		// and the portal.
		assertTrue(a.ask("list", t).matches(".*" + t + " +waiting .*Legal.*"));
		Window w = win("Waiting");
		String before = text(w);
		// The clock must change and show 00:01 to 00:09, so it counts up from the appliance's
		// STATUS seconds.
		until("the time in queue to count", () -> !text(w).equals(before) && text(w).matches("(?s).*\n00:0[1-9]\n.*"));
		// A second copy started while the first still waits must show the server just used.
		start();
		Window l = win("Secure Virtual Assist Login");
		assertEquals(a.server, find(l, JComboBox.class).getSelectedItem().toString());
	}

	/**
	 * Like Runnable, but the steps may throw checked exceptions.
	 */
	interface Steps {
		void run() throws Exception;
	}

	/** runs the steps, which must end in the program's quitting (System.exit, caught here) */
	static void quits(Steps steps) throws Exception {
		// exitVM checks become a SecurityException that also records the exit; checkPermission is
		// not delegated, so every other permission passes, and the previous manager is restored in
		// finally.
		SecurityManager sm = System.getSecurityManager();
		boolean[] quit = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
				if (p.getName().startsWith("exitVM")) {
					quit[0] = true;
					throw new SecurityException("exit");
				}
			}
		});
		try {
			steps.run();
			// The exit may come later on another thread, so the flag is polled.
			until("quit", () -> quit[0]);
		} finally {
			System.setSecurityManager(sm);
		}
	}

	@Test
	public void disclaimerDeclinedLogsOutAndQuits() throws Exception {
		quits(() -> {
			start();
			request(a.server);
			portal("Legal");
			answer("Accept Disclaimer?", "No");
		});
		// Without -u the customer name is the system user name.
		a.saw(System.getProperty("user.name") + " left the queue");
		quits(() -> {
			// The server, port and portal come as options, so no window is used before the
			// disclaimer.
			start("-a3", "-s127.0.0.1", "-d" + a.port, "-pLegal", "-uCarol");
			answer("Accept Disclaimer?", "No");
		});
		a.saw("Carol left the queue");
	}

	@Test
	public void assistanceCodesAndNamedCustomers() throws Exception {
		start();
		request(a.server);
		portal("Help");
		type(win("Assistance code"), "999");
		click(win("Assistance code"), "OK");
		// Code 999 gets ERR 40 from the appliance; the program then returns to login, so the
		// request can be repeated.
		assertEquals("support code not correct!\n", answer("Message", "OK"));
		request(a.server);
		portal("Help");
		type(win("Assistance code"), "1234");
		click(win("Assistance code"), "OK");
		a.saw(waiting() + " " + System.getProperty("user.name") + " entered the queue of Help");
		// Closing first keeps the earlier copy's windows from matching the next win() calls.
		close();
		start();
		request(a.server);
		portal("VIP");
		Window d = win("Authentication");
		type(d, "bob");
		type(d, "77");
		click(d, "OK");
		String t = waiting();
		a.saw(t + " bob entered the queue of VIP");
	}

	@Test
	public void refusalsShowAMessage() throws Exception {
		start();
		// A blank server and a host with an empty port are both refused before any connection.
		request(" ");
		assertEquals("Server can not be empty!\n", answer("Message", "OK"));
		request("127.0.0.1:");
		assertEquals("Server can not be empty!\n", answer("Message", "OK"));
		// The port was just released, so nothing listens there.
		int dead = freePort();
		request("127.0.0.1:" + dead);
		assertTrue(answer("Message", "OK").startsWith("Can not connect to 127.0.0.1:" + dead));
		close();
		// Nope is no configured portal, so LOGIN gets ERR 41.
		start("-a3", "-s127.0.0.1", "-d" + a.port, "-pNope");
		assertTrue(answer("Message", "OK").startsWith("The Portal you have specified is invalid."));
	}

	@Test
	public void waitingViewNameInformationCancelAndRemove() throws Exception {
		start("-a3", "-s127.0.0.1", "-d" + a.port, "-pSales", "-uEve");
		String t = waiting();
		Window w = win("Waiting");
		click(w, "Change Name");
		type(win("Change Customer Name"), "Eve Adams");
		click(win("Change Customer Name"), "OK");
		a.saw(t + " Eve is now named Eve Adams");
		click(w, "Information");
		Window i = win("Add Information");
		type(i, "No sound");
		click(i, "OK");
		a.saw(t + " Eve Adams describes the issue: No sound");
		until("Information closed", () -> !i.isShowing());
		// An empty task lets every event already queued on the event thread run first.
		SwingUtilities.invokeAndWait(() -> {});
		// The comment holds '#', ':' and ';', which INFO escapes inside its '#'-joined list; the
		// dialog must show them unchanged.
		a.ask("comment " + t + " Try: reboot; #2", "comment added");
		click(w, "Information");
		assertTrue(text(win("Add Information")).matches("(?s).*No sound\n.*\nTry: reboot; #2\n.*"));
		click(win("Add Information"), "Cancel");
		// Cancel sends LOGOUT, so the appliance prints the left-the-queue line under the new name.
		click(w, "Cancel");
		win("Secure Virtual Assist Login");
		a.saw(t + " Eve Adams left the queue");
		request(a.server);
		portal("Sales");
		String t2 = waiting();
		assertNotEquals(t, t2);
		// Removal by the technician must send the program back to the login window.
		a.ask("remove " + t2, "removed");
		win("Secure Virtual Assist Login");
	}

	@Test
	public void invitationAndParamsFileGoStraightToTheQueue() throws Exception {
		// The appliance prints the ticket id as the first word of the invitation line.
		String t = a.ask("invite Fay", "invitation for Fay").split(" ")[0];
		start("-a5", "-s127.0.0.1", "-d" + a.port, "-t" + t, "-eAlice");
		assertEquals(t, waiting());
		assertTrue(text(win("Waiting")).contains("Fay"));
		close();
		Path p = Paths.get(HOME, "vaparams");
		// The file gives the same settings the command-line options can; the program must consume
		// and delete it.
		Files.writeString(p, "action=3\nserver=127.0.0.1\nport=" + a.port + "\nportalname=Help\nsupportcode=1234\nusername=Gus\n");
		start();
		a.saw(waiting() + " Gus entered the queue of Help");
		assertFalse(Files.exists(p));
	}
}
