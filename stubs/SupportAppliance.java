/*
 * Stand-in for the support appliance's remote-support service, for VirtualAssist (see
 * ../shared/STANDINS.md). TLS on the configured address; its standard input is the technician's
 * console. Start: java stubs/SupportAppliance.java <config>
 *
 * Config, one setting a line ('#' starts a comment):
 *   listen 127.0.0.1 18440               address and port
 *   keystore appliance.p12 changeit      PKCS12 key pair (keytool) and its password
 *   technician Alice                     the technician's name
 *   minversion 4.0.0                     oldest client VERSION let in
 *   portal Sales                         a portal; after its name, any of:
 *   portal Help code=1234                  an assistance code
 *   portal VIP customers=bob:77,ann:88     named customers with their assistance codes
 *   portal Legal disclaimer=text<br>more   a disclaimer (the rest of the line)
 *
 * Library requests (libVirtualAssist.so): one tab-separated line, one answer "OK<TAB>..." or
 * "ERR<TAB>code<TAB>text", then the connection closes:
 *   PORTALS ver | LOGIN ver portal user code | QUEUE portal user code ticket expert |
 *   ENTER ticket 0|1 | STATUS ticket | DISCLAIMER ticket | INFO ticket | NAME ticket name |
 *   DESC ticket text | LOGOUT ticket | VALID ticket
 * The x11vnc stand-in sends "SESSION <ticket>" and keeps the connection: see session().
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * Runs a TLS remote-support service whose tickets move from the DISCLAIMER or INVITED state to
 * WAITING, then to READY when the technician types "take" on the console, then to ACTIVE when a
 * session connection claims them, and to REMOVED on logout, "remove" or the session's end. main
 * reads the config into portals and settings, starts console on standard input, then serves each
 * accepted socket on its own thread. serve reads one line: "SESSION id" goes to session, which
 * keeps the connection and registers its writer in sessions. Any other line is padded with five
 * tabs, so that missing fields read as empty strings, and is answered by handle with one line.
 * handle, session and console synchronize on tickets whenever they read or change tickets,
 * sessions or last.
 */
public class SupportAppliance {
	static final int REMOVED = 0, WAITING = 1, READY = 2, ACTIVE = 3, DISCLAIMER = 4, INVITED = 5;
	static final String[] STATES = { "removed", "waiting", "ready", "active", "disclaimer", "invited" };

	static class Portal { String code = "", disclaimer = ""; Map<String, String> customers; }

	static class Ticket {
		String id, portal = "", name, desc = "", expert = "";
		int status;
		long since = System.currentTimeMillis();
		List<String> comments = new ArrayList<>();

		void waiting() {
			status = WAITING;
			since = System.currentTimeMillis();
		}
	}

	static final Map<String, Portal> portals = new LinkedHashMap<>();
	static final Map<String, Ticket> tickets = new LinkedHashMap<>();
	static final Map<String, PrintWriter> sessions = new HashMap<>();
	static String tech = "Technician", minVersion = "0", last;
	static int next = 10001;

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1", store = "appliance.p12", pass = "changeit";
		int port = 443;
		for (String l : Files.readAllLines(Path.of(args[0]))) {
			String[] w = l.trim().split("\\s+", 2);
			if (w.length < 2 || w[0].startsWith("#"))
				continue;
			String[] v = w[1].split("\\s+");
			switch (w[0]) {
			case "listen": host = v[0]; port = Integer.parseInt(v[1]); break;
			case "keystore": store = v[0]; pass = v.length > 1 ? v[1] : ""; break;
			case "technician": tech = w[1]; break;
			case "minversion": minVersion = w[1]; break;
			case "portal":
				Portal p = new Portal();
				portals.put(v[0], p);
				for (String o : w[1].substring(v[0].length()).trim().split(" (?=code=|customers=|disclaimer=)")) {
					if (o.startsWith("code="))
						p.code = o.substring(5);
					else if (o.startsWith("customers=")) {
						p.customers = new HashMap<>();
						for (String c : o.substring(10).split(","))
							p.customers.put(c.split(":")[0], c.substring(c.indexOf(':') + 1));
					} else if (o.startsWith("disclaimer="))
						p.disclaimer = o.substring(11);
				}
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), pass.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
		say("listening on " + host + ":" + port + "; portals: " + String.join(", ", portals.keySet()));
		new Thread(SupportAppliance::console).start();
		for (;;) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void say(String s) {
		System.out.println(s);
	}

	static void send(PrintWriter out, String s) {
		out.print(s + "\n");
		out.flush();
	}

	static boolean older(String v) {
		String[] a = v.split("\\."), b = minVersion.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	static void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))) {
			String l = in.readLine();
			if (l == null)
				return;
			if (l.startsWith("SESSION ")) {
				session(l.substring(8).trim(), in, out);
				return;
			}
			String r;
			synchronized (tickets) {
				r = handle((l + "\t\t\t\t\t").split("\t", -1));
			}
			send(out, r);
		} catch (Exception e) {
		}
	}

	static Ticket open(String name, int status) {
		Ticket t = new Ticket();
		t.id = "T" + next++;
		t.name = name;
		t.status = status;
		tickets.put(t.id, t);
		return t;
	}

	static String handle(String[] f) {
		Portal p = portals.get(f[1]);
		switch (f[0]) {
		case "PORTALS":
			return older(f[1]) ? "ERR\t34\tclient too old" : "OK\t" + String.join(", ", portals.keySet());
		case "LOGIN":
			p = portals.get(f[2]);
			if (older(f[1]))
				return "ERR\t34\tclient too old";
			if (p == null && !f[2].isEmpty())
				return "ERR\t41\tno portal " + f[2];
			if (p != null && p.customers != null && (f[3].isEmpty() || f[4].isEmpty()))
				return "ERR\t45\tcustomer name and assistance code wanted";
			return "OK";
		case "QUEUE":
			if (!f[4].isEmpty()) {
				Ticket t = tickets.get(f[4]);
				if (t == null || t.status != INVITED)
					return "ERR\t11\tNo invitation " + f[4];
				t.waiting();
				t.name = f[2].isEmpty() ? t.name : f[2];
				t.expert = f[5];
				say(t.id + " " + t.name + " answered the invitation (expert " + t.expert + ")");
				return "OK\t" + t.id + "\t" + t.name + "\t1";
			}
			if (p == null && !f[1].isEmpty())
				return "ERR\t41\tno portal " + f[1];
			boolean named = p != null && p.customers != null;
			if (named ? !f[3].equals(p.customers.get(f[2])) : p != null && !p.code.equals(f[3]) && !p.code.isEmpty())
				return "ERR\t40\tassistance code not correct";
			Ticket t = open(f[2], p != null && !p.disclaimer.isEmpty() ? DISCLAIMER : WAITING);
			t.portal = f[1];
			say(t.id + " " + t.name + " entered the queue" + (f[1].isEmpty() ? "" : " of " + f[1]));
			return "OK\t" + t.id + "\t" + t.name + "\t" + (named ? 0 : 1);
		}
		Ticket t = tickets.get(f[1]);
		if (t == null)
			return "ERR\t11\tNo ticket " + f[1];
		switch (f[0]) {
		case "ENTER":
			if (f[2].equals("1") && t.status == DISCLAIMER) {
				t.waiting();
				say(t.id + " accepted the disclaimer");
			}
			return "OK\t" + t.status;
		case "STATUS":
			return "OK\t" + t.status + "\t" + (System.currentTimeMillis() - t.since) / 1000;
		case "DISCLAIMER":
			p = portals.get(t.portal);
			return "OK\t" + (p == null ? "" : p.disclaimer);
		case "INFO":
			List<String> c = new ArrayList<>();
			for (String s : t.comments)
				c.add(s.replace("#", "^{").replace(":", "^[").replace(";", "^]"));
			return "OK\t" + t.desc + "\t" + String.join("#", c);
		case "NAME":
			say(t.id + " " + t.name + " is now named " + f[2]);
			t.name = f[2];
			return "OK";
		case "DESC":
			t.desc = f[2];
			say(t.id + " " + t.name + " describes the issue: " + f[2]);
			return "OK";
		case "LOGOUT":
			if (t.status != REMOVED)
				say(t.id + " " + t.name + " left the queue");
			t.status = REMOVED;
			return "OK";
		case "VALID":
			return t.status == READY || t.status == ACTIVE ? "OK" : "ERR\t1\tno session " + t.id;
		}
		return "ERR\t1\tunknown request " + f[0];
	}

	/*
	 * The x11vnc stand-in's connection for a taken ticket: "OK <technician>" (the ticket becomes
	 * active) or "ERR <text>". Console lines go to it; its lines are printed as "[ticket] line",
	 * but "STATE waiting" requeues the ticket and "STATE removed" (or closing) ends it.
	 */
	static void session(String id, BufferedReader in, PrintWriter out) throws IOException {
		Ticket t;
		synchronized (tickets) {
			t = tickets.get(id);
			if (t == null || t.status != READY) {
				send(out, "ERR ticket " + id + " was not taken");
				return;
			}
			t.status = ACTIVE;
			sessions.put(id, out);
			last = id;
		}
		send(out, "OK " + tech);
		say("[" + id + "] session started");
		boolean stated = false;
		try {
			for (String l; (l = in.readLine()) != null;) {
				synchronized (tickets) {
					if (l.equals("STATE waiting")) {
						t.waiting();
						say(id + " " + t.name + " is back in the queue");
					} else if (l.equals("STATE removed"))
						t.status = REMOVED;
					else
						say("[" + id + "] " + l);
					stated |= l.startsWith("STATE ");
				}
			}
		} finally {
			synchronized (tickets) {
				sessions.remove(id, out);
				if (!stated)
					t.status = REMOVED;
			}
			say("[" + id + "] session closed");
		}
	}

	static void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			for (String l; (l = in.readLine()) != null;) {
				String[] w = (l.trim() + "  ").split("\\s+", 3);
				synchronized (tickets) {
					Ticket t = tickets.get(w[1]);
					if (w[0].equals("list")) {
						for (Ticket q : tickets.values())
							if (q.status != REMOVED)
								say(String.format("%s  %-10s %3d:%02d  %s  portal=%s  issue=%s", q.id, STATES[q.status],
										(System.currentTimeMillis() - q.since) / 60000, (System.currentTimeMillis() - q.since) / 1000 % 60,
										q.name, q.portal, q.desc));
					} else if (w[0].equals("invite") && !w[1].isEmpty()) {
						t = open(l.trim().substring(7), INVITED);
						say(t.id + " invitation for " + t.name + ": VirtualAssist -a5 -t" + t.id + " -e" + tech);
					} else if (w[0].matches("take|comment|remove") && (t == null || t.status == REMOVED)) {
						say("no ticket " + w[1]);
					} else if (w[0].equals("take")) {
						if (t.status == WAITING) {
							t.status = READY;
							say(t.id + " taken");
						} else
							say(t.id + " is " + STATES[t.status] + ", not waiting");
					} else if (w[0].equals("comment")) {
						t.comments.add(w[2].trim());
						say(t.id + " comment added");
					} else if (w[0].equals("remove")) {
						t.status = REMOVED;
						say(t.id + " removed");
					} else if (w[0].equals("help")) {
						say("list | take T | comment T text | remove T | invite name | @T line | line (to the last session)");
					} else if (!l.isBlank()) {
						String id = l.startsWith("@") ? w[0].substring(1) : last;
						PrintWriter s = sessions.get(id);
						if (s == null)
							say("no session" + (id == null ? "" : " for " + id));
						else
							send(s, l.startsWith("@") ? l.trim().substring(w[0].length()).trim() : l);
					}
				}
			}
		} catch (IOException e) {
		}
	}
}
