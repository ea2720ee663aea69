/*
 * Stand-in for the SSL-VPN gateway appliance that NetExtender (libNetExtender.so stand-in) connects to.
 *   java stubs/VpnGateway.java <port> <users file> <config file>
 * Listens with TLS on 127.0.0.1. Users file, one user a line: user:password:domain[:flag...], flags
 * expires=N, expired, nochange, newpin, syspin, nexttoken=CODE, msg=TEXT, session=ID, drop=SECONDS,
 * nosavepassword, nosaveuser, noprofile, exitafterdisconnect, uninstallafterexit.
 * Config, "key value" lines: keystore, storepass, pool (first address and count), pool6 (first
 * address), route (address/netmask or address/prefix), dns, suffix.
 * Protocol, text lines, fields split by tabs. The client sends one of
 *   LOGIN user domain password     SESSION user domain id     PASSWD user domain old new
 * A login is answered by lines: ASK kind prompt (the client answers with a line; kinds PASS, NEWPIN,
 * TOKEN, SYSPIN), MSG text, the settings IP, IP6, ROUTE, DNS, SUFFIX, EXPIRES days, NOCHANGE,
 * POLICY name, then OK, FAIL message or DONE message. After OK: PING n -> PONG n, until BYE.
 * PASSWD is answered by OK or FAIL message.
 */
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class VpnGateway {
	static final List<String> POLICIES = List.of("nosavepassword", "nosaveuser", "noprofile", "exitafterdisconnect", "uninstallafterexit");
	static Path users;
	static final List<String[]> config = new ArrayList<>();
	static final BitSet pool = new BitSet();

	public static void main(String[] a) throws Exception {
		users = Path.of(a[1]);
		for (String l : Files.readAllLines(Path.of(a[2])))
			if (!l.isBlank() && !l.startsWith("#"))
				config.add(l.trim().split("\\s+", 2));
		char[] pw = conf("storepass").get(0).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(conf("keystore").get(0))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(a[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("VPN gateway stand-in on 127.0.0.1:" + a[0]);
		for (;;) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static List<String> conf(String key) {
		List<String> r = new ArrayList<>();
		for (String[] c : config)
			if (c[0].equals(key))
				r.add(c.length > 1 ? c[1] : "");
		return r;
	}

	static void serve(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String l = in.readLine();
			String[] f = l == null ? new String[0] : l.split("\t", -1);
			if (f.length == 4 && (f[0].equals("LOGIN") || f[0].equals("SESSION")))
				Optional.ofNullable(login(s, f, in, out)).ifPresent(out::println);
			else if (f.length == 5 && f[0].equals("PASSWD"))
				out.println(passwd(f));
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	static String login(Socket s, String[] f, BufferedReader in, PrintWriter out) throws IOException {
		List<String> u = find(f[1]), fl = u == null ? null : u.subList(3, u.size());
		if (u == null)
			return fail(f[1], "Unknown user.");
		if (!u.get(2).equals(f[2]))
			return fail(f[1], "Wrong domain for this user.");
		if (f[0].equals("SESSION")) {
			if (!f[3].equals(flag(u, "session")))
				return fail(f[1], "Invalid session id.");
		} else {
			String pw = f[3];
			if (pw.isEmpty()) {
				out.println("ASK PASS Password for " + f[1] + ":");
				pw = reply(in);
			}
			if (!u.get(1).equals(pw))
				return fail(f[1], "Wrong password.");
		}
		if (fl.contains("expired")) {
			out.println("EXPIRES -1");
			if (fl.contains("nochange"))
				out.println("NOCHANGE");
			return fail(f[1], "Your password has expired.");
		}
		if (fl.contains("newpin")) {
			out.println("ASK NEWPIN Your token needs a new PIN of 4 to 8 digits.");
			String pin = reply(in);
			if (!pin.matches("[0-9]{4,8}"))
				return fail(f[1], "A PIN has 4 to 8 digits.");
			update(f[1], pin, "newpin");
			return "DONE New PIN accepted. Log in with your new PIN.";
		}
		if (fl.contains("syspin")) {
			String pin = String.format("%06d", new Random().nextInt(1000000));
			out.println("ASK SYSPIN Accept the system-generated PIN " + pin + "? (y/n):");
			if (!"y".equals(reply(in)))
				return fail(f[1], "The system-generated PIN was declined.");
			update(f[1], pin, "syspin");
			return "DONE System-generated PIN accepted. Your new PIN is " + pin + ".";
		}
		String token = flag(u, "nexttoken"), msg = flag(u, "msg");
		if (token != null) {
			out.println("ASK TOKEN Wait for the token code to change, then enter the next code:");
			if (!token.equals(reply(in)))
				return fail(f[1], "Wrong token code.");
		}
		if (msg != null)
			out.println("MSG " + msg);
		String[] range = conf("pool").get(0).split("\\s+");
		int n;
		synchronized (pool) {
			n = pool.nextClearBit(0);
			if (n >= Integer.parseInt(range[1]))
				return fail(f[1], "No client address left in the pool.");
			pool.set(n);
		}
		try {
			String ip = addr(range[0], n), expires = flag(u, "expires"), drop = flag(u, "drop");
			out.println("IP " + ip);
			for (String v : conf("pool6"))
				out.println("IP6 " + addr(v, n));
			for (String k : List.of("route", "dns", "suffix"))
				for (String v : conf(k))
					out.println(k.toUpperCase() + " " + v);
			if (expires != null)
				out.println("EXPIRES " + expires);
			if (fl.contains("nochange"))
				out.println("NOCHANGE");
			for (String p : POLICIES)
				if (fl.contains(p))
					out.println("POLICY " + p);
			out.println("OK");
			System.out.println(f[1] + " connected as " + ip);
			if (drop != null) {
				int secs = Integer.parseInt(drop);
				new Thread(() -> {
					try {
						Thread.sleep(secs * 1000L);
						System.out.println(f[1] + " dropped");
						s.close();
					} catch (Exception e) {
					}
				}).start();
			}
			String l;
			while ((l = in.readLine()) != null && !l.equals("BYE"))
				if (l.startsWith("PING "))
					out.println("PONG " + l.substring(5));
			System.out.println(f[1] + (l == null ? " gone" : " disconnected"));
			return null;
		} finally {
			synchronized (pool) {
				pool.clear(n);
			}
		}
	}

	static String passwd(String[] f) throws IOException {
		List<String> u = find(f[1]);
		if (u == null || !u.get(2).equals(f[2]) || !u.get(1).equals(f[3]))
			return fail(f[1], "Wrong username, domain or current password.");
		if (u.subList(3, u.size()).contains("nochange"))
			return fail(f[1], "You may not change your password.");
		if (f[4].isEmpty() || f[4].contains(":"))
			return fail(f[1], "The new password may not be empty or contain ':'.");
		update(f[1], f[4], "expired", "expires=");
		System.out.println(f[1] + " changed the password");
		return "OK";
	}

	/* the client's answer to an ASK; a client that closes instead has cancelled the login */
	static String reply(BufferedReader in) throws IOException {
		String l = in.readLine();
		if (l == null)
			throw new EOFException("the client cancelled the login");
		return l;
	}

	static String fail(String user, String why) {
		System.out.println(user + " refused: " + why);
		return "FAIL " + why;
	}

	static String flag(List<String> u, String name) {
		for (String v : u.subList(3, u.size()))
			if (v.startsWith(name + "="))
				return v.substring(name.length() + 1);
		return null;
	}

	static synchronized List<String> find(String user) throws IOException {
		for (String l : Files.readAllLines(users))
			if (l.startsWith(user + ":") && l.split(":").length >= 3)
				return new ArrayList<>(Arrays.asList(l.split(":")));
		return null;
	}

	/* a new password for user, dropping the flags that start with one of drop */
	static synchronized void update(String user, String password, String... drop) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(users)) {
			String[] u = l.split(":");
			if (l.startsWith(user + ":")) {
				l = user + ":" + password + ":" + u[2];
				flags: for (int i = 3; i < u.length; i++) {
					for (String d : drop)
						if (u[i].startsWith(d))
							continue flags;
					l += ":" + u[i];
				}
			}
			lines.add(l);
		}
		Files.write(users, lines);
	}

	/* the address n after first */
	static String addr(String first, int n) throws IOException {
		byte[] b = InetAddress.getByName(first).getAddress(), r = new byte[b.length];
		byte[] v = new BigInteger(1, b).add(BigInteger.valueOf(n)).toByteArray();
		for (int i = 0; i < r.length && i < v.length; i++)
			r[r.length - 1 - i] = v[v.length - 1 - i];
		return InetAddress.getByAddress(r).getHostAddress().replaceFirst("(^|:)0(:0)+(:|$)", "::");
	}
}
