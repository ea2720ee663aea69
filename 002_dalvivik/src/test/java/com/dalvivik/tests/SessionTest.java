/*
 * Drives a taken support session: a customer is invited from the appliance console and launched
 * with that ticket, then console commands reach the program through the session connection the
 * appliance keeps, and the program's replies come back as "[ticket] ..." console lines. launch()
 * copies the x11vnc executable from target into the run folder that start() is about to use, then
 * calls start(). For the whole class a SecurityManager turns every System.exit into an exception
 * so an ending session does not end the test JVM; quits() installs its own manager and then
 * restores this one. After each test "end" goes to the appliance console, which passes it to the
 * last session, and all windows are disposed.
 */
package com.dalvivik.tests;

import static com.dalvivik.tests.QueueTest.*;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.nio.file.*;
import javax.swing.*;
import org.junit.*;

/**
 * The support session through the x11vnc stand-in, run as a user would (see QueueTest); the
 * technician's side is the appliance's console.
 */
public class SessionTest {
	static Appliance a;

	@BeforeClass
	public static void setUp() throws Exception {
		System.setSecurityManager(new SecurityManager() { // a session a failed test left must not end the tests
			public void checkPermission(java.security.Permission p) {
				if (p.getName().startsWith("exitVM"))
					throw new SecurityException("exit");
			}
		});
		a = new Appliance("session", "technician Alice\n");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		a.p.destroy();
		Thread.sleep(1000);
		// The security manager is removed only after the appliance is gone and a second has
		// passed.
		System.setSecurityManager(null);
	}

	@After
	public void cleanUp() throws Exception {
		a.console.println("end");
		new QueueTest().close();
	}

	/** starts the program as QueueTest does, with x11vnc in its folder */
	static void launch(String... args) throws Exception {
		Path d = T.resolve("run" + programs.size());
		Files.createDirectories(d);
		// The folder matches the one start() uses because programs grows only when start() adds
		// its loader; COPY_ATTRIBUTES keeps the file's permissions.
		Files.copy(Paths.get("target", "x11vnc"), d.resolve("x11vnc"), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
		start(args);
	}

	/** an invited customer, waiting in the queue */
	static String queued() throws Exception {
		String t = a.ask("invite Bob", "invitation for Bob").split(" ")[0];
		// The options mirror the command line the appliance prints with each invitation: the
		// ticket and the technician's name.
		launch("-a5", "-s127.0.0.1", "-d" + a.port, "-t" + t, "-eAlice");
		assertEquals(t, waiting());
		return t;
	}

	/** the technician takes the ticket: the end-support window */
	static Window taken(String t) {
		// take moves the ticket from waiting to ready; the session line appears once the program's
		// session connection is accepted.
		a.ask("take " + t, "[" + t + "] session started");
		return win("Secure Virtual Assist");
	}

	static void status(Window w, String s) {
		// The status is read from the text of a button, such as "Status [Trusted]".
		until(s, () -> all(w).stream().anyMatch(c -> c instanceof JButton && s.equals(((JButton) c).getText())));
	}

	@Test
	public void takenSessionChatsBothWaysAndClosingTellsTheTechnician() throws Exception {
		String t = queued();
		Window w = taken(t);
		assertTrue(text(w).contains("Press Ctrl-Alt-U to\nchange to Active Status"));
		// chat is no console command, so the appliance forwards it to the last session.
		a.ask("chat", "[" + t + "] CHAT open");
		Window c = win("Chat");
		a.console.println("say Hello Bob");
		until("the technician's line", () -> text(c).contains("Alice: Hello Bob"));
		type(c, "It is broken");
		click(c, "Send");
		a.saw("[" + t + "] CHAT It is broken");
		// Counted before closing, so only a closed line printed after the close counts.
		int n = a.out.size();
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new WindowEvent(c, WindowEvent.WINDOW_CLOSING)));
		a.saw(n, "[" + t + "] CHAT closed");
		click(w, "Open Chat Dialog");
		a.saw("[" + t + "] CHAT opened by customer");
		assertTrue(win("Chat").isShowing());
		// Closing the session window must end the program, which quits() catches.
		quits(() -> SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING))));
		a.saw("[" + t + "] END customer ended the session");
		a.saw("[" + t + "] session closed");
	}

	@Test
	public void requeueWaitsAgainAndRebootWritesTheAutorunFiles() throws Exception {
		String t = queued();
		taken(t);
		// A requeued session answers "STATE waiting", so the ticket waits again under the same id
		// and can be taken again.
		a.ask("requeue", t + " Bob is back in the queue");
		assertEquals(t, waiting());
		taken(t);
		// Deleted first, so the file checked below can only come from this reboot.
		Files.deleteIfExists(Paths.get(HOME, "vaautorun"));
		quits(() -> {
			a.console.println("reboot");
			assertTrue(answer("Message", "OK").contains("please reboot the system manually"));
		});
		assertTrue(Files.readString(Paths.get(HOME, "vaautorun")).startsWith("java -jar \"" + T + "/run"));
		assertTrue(Files.exists(Paths.get(HOME, ".config/autostart/VirtualAssist.desktop")));
		a.saw("[" + t + "] session closed");
	}

	@Test
	public void exitTellsTheTechnicianAndADroppedSessionEnds() throws Exception {
		String t = queued();
		Window w = taken(t);
		quits(() -> click(w, "Exit Virtual Assist"));
		a.saw("[" + t + "] END customer ended the session");
		a.saw("[" + t + "] session closed");
		new QueueTest().close();
		String t2 = queued();
		taken(t2);
		// The technician removes the ticket while its session is open, and the program must end
		// the session and quit.
		quits(() -> a.ask("remove " + t2, t2 + " removed"));
		a.saw("[" + t2 + "] END customer ended the session");
	}

	@Test
	public void directLaunchJoinsATakenSessionOnly() throws Exception {
		// T1 is no ticket the appliance issues (its ids start at T10001), so the direct launch
		// must quit.
		quits(() -> launch("-a2", "-s127.0.0.1", "-d" + a.port, "-tT1"));
		String t = queued();
		new QueueTest().close();
		Thread.sleep(1500); // the closed program stops asking for its status
		// The ticket is only marked ready; the new launch must start the session itself.
		a.ask("take " + t, t + " taken");
		int n = a.out.size();
		launch("-a2", "-s127.0.0.1", "-d" + a.port, "-t" + t);
		a.saw(n, "[" + t + "] session started");
		assertTrue(text(win("Secure Virtual Assist")).contains("Ctrl-Alt-U"));
		quits(() -> a.ask("end", "[" + t + "] session closed"));
	}

	@Test
	public void controlRequestsStatusButtonAndCtrlAltU() throws Exception {
		String t = queued();
		Window w = taken(t);
		a.console.println("fullcontrol");
		// Cancel refuses full control, which the appliance reports as rejected.
		assertTrue(answer("Request Full Control Permission", "Cancel").contains("Grant full control permission?"));
		a.saw("[" + t + "] FULLCONTROL rejected");
		status(w, "Status [Active]");
		a.console.println("fullcontrol");
		answer("Request Full Control Permission", "Ok");
		a.saw("[" + t + "] FULLCONTROL granted");
		status(w, "Status [Trusted]");
		click(w, "Status [Trusted]");
		a.saw("[" + t + "] VIEWONLY on");
		status(w, "Status [View Only]");
		a.console.println("pccontrol");
		assertTrue(answer("Request Confirmation", "Ok").contains("Allow technician control of your system?"));
		a.saw("[" + t + "] VIEWONLY off");
		status(w, "Status [Trusted]");
		a.console.println("giveup busy");
		assertTrue(answer("Warning", "OK").startsWith("Transferring files"));
		a.console.println("giveup");
		a.saw("[" + t + "] FULLCONTROL given up");
		status(w, "Status [Active]");
		int n = a.out.size();
		Robot r = new Robot();
		// Ctrl-Alt-U is pressed in order and released in reverse, through the system's input
		// queue.
		for (int k : new int[] { VK_CONTROL, VK_ALT, VK_U })
			r.keyPress(k);
		for (int k : new int[] { VK_U, VK_ALT, VK_CONTROL })
			r.keyRelease(k);
		a.saw(n, "[" + t + "] FULLCONTROL granted");
		status(w, "Status [Trusted]");
		quits(() -> a.ask("end", "[" + t + "] session closed"));
	}

	@Test
	public void fileTransfersDeletionAndYesNoQuestion() throws Exception {
		// The technician's file lies in the target folder, the customer's copy in the home folder.
		Path tech = T.resolve("tech.txt"), cust = Paths.get(HOME, "cust.txt"), back = T.resolve("back.txt");
		Files.writeString(tech, "driver");
		Files.deleteIfExists(cust);
		Files.deleteIfExists(back);
		String t = queued();
		taken(t);
		a.console.println("send " + tech + " " + cust);
		assertTrue(answer("Warning", "Yes").contains("transfer file to your system"));
		a.saw("[" + t + "] FILE sent " + cust);
		assertEquals("driver", Files.readString(cust));
		a.console.println("fetch " + cust + " " + back);
		assertTrue(answer("Warning", "No").contains("transfer file from your system"));
		a.saw("[" + t + "] FILE refused " + cust);
		a.console.println("fetch " + cust + " " + back);
		answer("Warning", "Yes");
		a.saw("[" + t + "] FILE fetched " + cust);
		assertEquals("driver", Files.readString(back));
		a.console.println("delete " + cust);
		assertTrue(answer("Warning", "Yes").contains("delete a file"));
		// The deletion runs after the dialog closes, so the file's absence is polled.
		until("the deletion", () -> !Files.exists(cust));
		a.console.println("ask Restart the spooler?");
		assertEquals("Restart the spooler?\n", answer("Warning", "No"));
		a.saw("[" + t + "] ANSWER no");
		quits(() -> a.ask("end", "[" + t + "] session closed"));
	}
}
