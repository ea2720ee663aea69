/*
 * Tests the program's local jobs through NetExtenderControl, Profile and the GUI classes, with no
 * gateway: the start-up window and Debug menu, the pid lock, log levels, saved preferences, the
 * certificate bundle, the diagnostic archive, the about box and saved profiles. It works in the
 * real user home. Two tests launch this class's main in a second JVM with the same home, classpath
 * and library path to see what a separate process reads. Some tests change shared preference and
 * profile files and reset or delete them before returning.
 */
package com.dalvivik.tests;

import static com.dalvivik.tests.ConnectTest.all;

import com.dalvivik.NetExtender;
import com.dalvivik.NetExtenderControl;
import com.dalvivik.Profile;
import com.dalvivik.gui.AboutDialog;
import com.dalvivik.gui.CertificateDetail;
import com.dalvivik.gui.CertificateImportPanel;
import com.dalvivik.gui.LogDialog;
import com.dalvivik.gui.NXPanel;
import com.dalvivik.gui.SecurePasswordField;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assert;
import org.junit.Test;

/**
 * The local jobs of NetExtender (start, log, preferences, certificates, diagnostic report, about,
 * debug menu, exit) through the program's classes and the libNetExtender.so stand-in.
 */
public class LocalJobsTest {
    /**
     * The shared control singleton; every test reads and writes the same preferences through it.
     */
    private final NetExtenderControl nx = NetExtenderControl.getInstance();
    private final File home = new File(System.getProperty("user.home"));
    private static final Logger logger = Logger.getLogger("com.dalvivik.tests.LocalJobsTest");

    /** The program as a second process: takes the lock, prints its preferences, exits when its input closes. */
    public static void main(String[] args) throws Exception {
        NetExtenderControl c = NetExtenderControl.getInstance();
        System.out.println(c.createPidLockFile() + " " + c.getMtuPref() + " " + c.isPppSyncPref() + " " + c.getDnsModePref() + " "
                + c.isAutoReconnectPref() + " " + c.isUninstallAfterExitPref() + " " + c.getLogPriority(0));
        System.in.read();
        c.onNxExit();
    }

    private Process second(String[] line) throws IOException {
        // Runs headless with this JVM's library path, classpath and home, so the child reads the
        // same preference and lock files. Its stderr goes to the test console.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), LocalJobsTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reads only the first line, so this call blocks until the child has printed it. The child
        // then waits for its input to close.
        line[0] = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    private static Profile profile(String server, String user, String domain) {
        Profile p = new Profile();
        p.setServer(server);
        p.setUsername(user);
        p.setDomain(domain);
        return p;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void startShowsLoginFormMenusStatusBarAndDebugEntries() throws Exception {
        // Set before main; the assertion below expects a Debug menu among the menus.
        System.setProperty("com.dalvivik.nx.debug", "true");
        NetExtender.main(new String[0]);
        // An empty task waits until every event queued so far has run, including any that main
        // posted, before the frame is read.
        SwingUtilities.invokeAndWait(() -> { });
        JFrame f = NetExtender.getInstance().getMainFrame();
        Assert.assertTrue(f.isVisible());
        JMenuBar mb = f.getJMenuBar();
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < mb.getMenuCount(); i++)
            seen.add(mb.getMenu(i).getText());
        for (Component k : all(f.getContentPane(), Component.class, c -> true)) {
            // Components are recorded by name, the password field as "password", the save combo
            // box by its first item and buttons by tooltip. One containsAll then covers menus,
            // fields and toolbar.
            if (k.getName() != null || k instanceof SecurePasswordField)
                seen.add(k.getName() != null ? k.getName() : "password");
            // An identity check against the SAVE_NAME_AND_PASS constant, not equals.
            if (k instanceof JComboBox && ((JComboBox) k).getItemAt(0) == NetExtender.SAVE_NAME_AND_PASS)
                seen.add("save");
            if (k instanceof JButton && ((JButton) k).getToolTipText() != null)
                seen.add(((JButton) k).getToolTipText());
        }
        Assert.assertTrue(seen.toString(), seen.containsAll(Arrays.asList("NetExtender", "Window", "Help", "Debug",
                "dstField", "password", "save", "Log", "Preferences", "About NetExtender")));
        // each Debug entry shows its panel or message
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            // getMenu(3) is taken to be Debug, and its first five items are clicked in order, each
            // waited for on the event thread.
            AbstractButton item = mb.getMenu(3).getItem(i);
            SwingUtilities.invokeAndWait(() -> item.doClick());
            for (Component k : all(f.getContentPane(), Component.class, c -> true))
                if (k instanceof NXPanel && k.isVisible())
                    shown.add(k.getClass().getSimpleName());
                else if (k instanceof JTextArea && ((JTextArea) k).getText().contains("long message"))
                    shown.add("message");
        }
        // Six entries come from five clicks, because a pass records every visible panel and every
        // text area with the message, so one click adds two.
        Assert.assertEquals("[DisconnectedPanel, ConnectingPanel, ConnectedPanel, DisconnectingPanel, message, DisconnectingPanel]",
                shown.toString());
    }

    @Test
    public void secondStartIsRefusedWhileFirstRunsAndExitReleasesTheLock() throws Exception {
        // The lock is .netExtender.pid in the home. It is deleted first, so a file left by an
        // earlier run cannot make the child's start fail.
        File lock = new File(home, ".netExtender.pid");
        lock.delete();
        String[] line = new String[1];
        Process first = second(line);
        // The child's line starts with "true" when createPidLockFile succeeded there.
        Assert.assertTrue(line[0], line[0].startsWith("true "));
        // While the child holds the lock, this JVM must be refused.
        Assert.assertFalse(nx.createPidLockFile());
        // Closing the child's stdin ends its read, and it exits through onNxExit.
        first.getOutputStream().close();
        first.waitFor();
        Assert.assertFalse(lock.exists());
        // After the child exits the lock is free, and this JVM now takes it.
        Assert.assertTrue(nx.createPidLockFile());
    }

    @Test
    public void logLinesReachTheLogFileAtThePreferencesLevelAndClearLogEmptiesIt() throws Exception {
        File log = new File(home, ".netExtender.log");
        // The dialog's CLEAR_LOG action empties the file first, so the match below sees only these
        // lines.
        new LogDialog().actionPerformed(new ActionEvent(this, 0, LogDialog.CLEAR_LOG));
        Assert.assertEquals(0, log.length());
        // With priority 4 the info line is dropped and the warning kept. With 2 the info line
        // passes. The regex and the contains check expect exactly that.
        nx.setLogPriority(0, 4);
        logger.info("info-at-warn");
        logger.warning("warning-at-warn");
        nx.setLogPriority(0, 2);
        logger.info("info-at-info");
        String s = text(log);
        // (?s) lets .* span lines. Each line ends with the level word, spaces and then the
        // message.
        Assert.assertTrue(s, s.matches("(?s).* warn +warning-at-warn\n.* info +info-at-info\n"));
        Assert.assertFalse(s, s.contains("info-at-warn"));
    }

    @Test
    public void preferencesSavedOnOkAreShownAfterARestart() throws Exception {
        // The saved values differ from those set at the end, so the child's line proves it read
        // them from disk.
        nx.setMtuPref(1400);
        nx.setPppSyncPref(true);
        nx.setDnsModePref(2);
        nx.setAutoReconnectPref(true);
        nx.setUninstallAfterExitPref(true);
        nx.setLogPriority(0, 1);
        nx.saveProfiles();
        String[] line = new String[1];
        Process restarted = second(line);
        restarted.getOutputStream().close();
        restarted.waitFor();
        // Preferences are reset before the assert, so a failure does not leave the changed values
        // behind.
        nx.setMtuPref(1280);
        nx.setPppSyncPref(false);
        nx.setDnsModePref(0);
        nx.setAutoReconnectPref(false);
        nx.setUninstallAfterExitPref(false);
        nx.setLogPriority(0, 2);
        nx.saveProfiles();
        // The regex drops the leading lock result, which depends on who holds the lock. The
        // remaining six fields must equal what was saved.
        Assert.assertEquals("1400 true 2 true true 1", line[0].replaceAll("^\\w+ ", ""));
    }

    @Test
    public void certificateBundleExistsFromTheStartFactoryDefaultRestoresItAndViewShowsTheClientCertificate() throws Exception {
        File bundle = new File(home, ".netExtenderCerts/PUB_CERT/ca-bundle.crt");
        // The panel's constructor must recreate the bundle with the same certificates as the
        // system CA file.
        bundle.delete();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<?> system = cf.generateCertificates(new FileInputStream("/etc/ssl/certs/ca-certificates.crt"));
        // The first system CA certificate serves as the client certificate to view.
        X509Certificate client = (X509Certificate) system.iterator().next();
        File clientFile = new File(home, ".netExtenderCerts/CLNT_CERT/view.crt");
        clientFile.getParentFile().mkdirs();
        Files.write(clientFile.toPath(), client.getEncoded());
        CertificateImportPanel panel = new CertificateImportPanel(null);
        Assert.assertEquals(system, cf.generateCertificates(new FileInputStream(bundle)));
        // verifyRootCAFile(false) must leave an empty bundle as it is. Only the Factory Default
        // action refills it.
        Files.write(bundle.toPath(), new byte[0]);
        nx.verifyRootCAFile(false);
        Assert.assertEquals(0, bundle.length());
        panel.actionPerformed(new ActionEvent(panel, 0, "Factory_Button_AC"));
        Assert.assertEquals(system, cf.generateCertificates(new FileInputStream(bundle)));
        // View on the Client Certificates tab shows the client certificate selected there
        JTree clientTree = all(panel, JTree.class, c -> true).get(0);
        clientTree.expandRow(0);
        clientTree.setSelectionRow(1);
        // Queued rather than awaited, because a modal detail dialog would block the caller until
        // it closes.
        SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, 0, "View_Button_AC")));
        JDialog detail = ConnectTest.waitFind(JDialog.class, d -> "Certificate".equals(d.getTitle()));
        Assert.assertFalse(all(detail, JTextComponent.class, c -> CertificateDetail.getThumbPrint(client).equals(c.getText())).isEmpty());
        SwingUtilities.invokeLater(detail::dispose);
        clientFile.delete();
    }

    @Test
    public void diagnosticReportIsARealTgzWithoutPasswords() throws Exception {
        // A profile saved with a password, so the report can be checked for leaking it.
        Profile p = profile("tsr.example:4433", "tsruser", "LocalDomain");
        nx.setPassword("tsr-secret".getBytes("UTF-8"));
        nx.saveProfiles(p, true);
        File tgz = File.createTempFile("nxdiag", ".tgz");
        nx.generateTsr(tgz.getPath());
        // tar -O writes the three named members to stdout. A nonzero status means a member is
        // missing or the archive is not a gzip tar.
        Process tar = new ProcessBuilder("tar", "-xzOf", tgz.getPath(), "settings.txt", "system.txt", "netExtender.log").start();
        String s = new String(tar.getInputStream().readAllBytes(), "UTF-8");
        Assert.assertEquals(0, tar.waitFor());
        tgz.delete();
        Assert.assertTrue(s, s.contains("tsr.example:4433\ttsruser\tLocalDomain") && s.contains("uname: "));
        // The stored encrypted password, read as text, must not appear in any of the three files.
        Assert.assertFalse(s, s.contains(new String(Profile.loadSavedProfiles()[0].getEncryptedPassword(), "UTF-8")));
        try {
            // A path in a missing directory must raise IOException whose message starts with that
            // path.
            nx.generateTsr("/nonexistent/nxdiag.tgz");
            Assert.fail();
        } catch (IOException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("/nonexistent/nxdiag.tgz"));
        }
    }

    @Test
    public void aboutShowsVersionAndCopyrightYear() throws Exception {
        String year = "\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " ";
        String seen = "";
        for (Component k : all(new AboutDialog(null).getContentPane(), Component.class, c -> true))
            if (k instanceof JLabel && ((JLabel) k).getText() != null)
                seen += ((JLabel) k).getText() + "|";
        Assert.assertTrue(seen, seen.contains("Version: ") && seen.contains(year));
    }

    @Test
    public void profilesKeepTheDefaultFirstThePasswordOnlyWhenAskedAndAreDeletedOnUninstall() throws Exception {
        Profile a = profile("a.example", "ua", "D"), b = profile("b.example", "ub", "D");
        nx.setPassword("pa".getBytes("UTF-8"));
        nx.saveProfiles(a, true);
        // The encrypted form saved with a. It is set on the control again before saving b.
        byte[] stored = Profile.loadSavedProfiles()[0].getEncryptedPassword();
        nx.setPassword("other".getBytes("UTF-8"));
        nx.setEncryptedPassword(stored);
        nx.saveProfiles(b, true);
        // b is saved with a password and then again without one. The second save wins, and b
        // becomes first as the last saved.
        nx.saveProfiles(b, false);
        Profile[] pp = Profile.loadSavedProfiles();
        // toString gives server(user@domain).
        Assert.assertEquals("b.example(ub@D) a.example(ua@D)", pp[0] + " " + pp[1]);
        Assert.assertFalse(pp[0].hasEncryptedPassword());
        // a keeps its own stored password, untouched by b's saves.
        TestCase.assertEqualArrays(stored, pp[1].getEncryptedPassword());
        nx.setEncryptedPassword(stored);
        nx.saveProfiles(b, true);
        TestCase.assertEqualArrays(stored, Profile.loadSavedProfiles()[0].getEncryptedPassword());
        Profile.deleteAllSavedProfiles();
        // After deleting everything, loading through the control returns null rather than an empty
        // array.
        Assert.assertNull(nx.loadSavedProfiles());
        // a deleted profile is not found by its server once the saved profiles are reloaded
        nx.saveProfiles(b, false);
        Profile.loadSavedProfiles();
        Assert.assertNull(Profile.getByServer("a.example"));
        Profile.deleteAllSavedProfiles();
    }
}
