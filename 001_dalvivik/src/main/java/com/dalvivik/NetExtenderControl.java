/*
 * Connects the Swing GUI to a native library through JNI. Most members are native methods for
 * connecting, credentials, profiles, logging and preferences. The remaining Java methods relay
 * password, PIN and certificate prompts and exit codes to the owning GUI object. The library is
 * loaded in a static initializer, and if loading fails the process exits. getInstance builds one
 * shared instance whose constructor registers it with the native layer; run launches the native
 * client on the calling thread and stores its return code.
 */
package com.dalvivik;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class NetExtenderControl implements Runnable {
    public static final int NXSTATE_DISCONNECTED = 0;
    public static final int NXSTATE_CONNECTED = 1;

    public static final int NXSTATE_CONNECTING = 2;
    public static final int NXSTATE_DISCONNECTING = 3;
    public static final int NXSTATE_RECONNECTING = 4;
    
    /**
     * Exit codes handled by notifyOfNXExit. Codes 1, 2 and 3 have no branch of their own, so they
     * reach the isAuthFailed check or the generic failure path.
     */
    public static final int NX_EXIT_SUCCESS = 0;
    public static final int NX_EXIT_FAILURE = 1;
    public static final int NX_EXIT_IPV6_PARSE_FAILURE = 2;
    public static final int NX_EXIT_SSL_INIT_FAILURE = 3;
    public static final int NX_EXIT_PPPD_FAILURE = 4;
    public static final int NX_EXIT_NO_ROUTES = 5;
    public static final int NX_EXIT_PPPD_PERMISSION_FAILURE = 6;
    public static final int NX_EXIT_SERVER_ERROR = 7;
    public static final int NX_EXIT_EPCCHECK_FAILURE = 8;

    private static final Logger logger = Logger.getLogger(NetExtenderControl.class.getName());

    NetExtender ownerNetExtender;
    private static NetExtenderControl instance;
    /**
     * Written by run on whichever thread executes it and returned by getRetVal; the value is
     * meaningful only after run has returned, for example after joining that thread.
     */
    int retVal = 0;

    static {
        // Runs when the class is initialized, before any native method can be called; a failed
        // load ends the process inside this block.
        loadJniLibrary();
    }

    native int launchNX(String args);

    public native void onNxExit();

    public native void nxlog(int prio, String logstr);

    public native void setUsername(String username);

    public native void setPassword(byte[] password);

    public native void setEncryptedPassword(byte[] passBytes);

    public native void setDomain(String domain);

    public native void setDestination(String hostname);

    public native void setSessionId(String id);

    public native void setTrustCert(int mode);

    native int disconnectNX();

    public native boolean isConnected();

    public native int getNetExtenderState();

    native boolean isAuthFailed();

    native String getAuthMessage();

    public native String getClientIPv6Addr();

    public native String getTxBytes();

    public native String getRxBytes();

    public native String getRoutes();

    public native DNSSettings getDnsSettings();

    native void registerNXControlClass(NetExtenderControl clazz, boolean areWeIn64BitMode);

    private native String jni_getScriptPPPFile();

    public native Profile[] loadSavedProfiles() throws IOException;

    public native String[] getLogCategoryTitles();

    public native String[] getLogPriorityNames();

    public native int getLogPriority(int category);

    public native void setLogPriority(int category, int priority);

    /**
     * Delegates to the native overload with no profile and without marking a default.
     */
    public void saveProfiles() throws IOException {
        saveProfiles(null, false);
    }

    public native void saveProfiles(Profile p, boolean markAsDefault) throws IOException;

    public native void deleteAllSavedProfiles();

    public native int generateTsr(String filePath) throws IOException;

    public native boolean sendPassChange(String destination, String username, String domain, byte[] oldPassword, byte[] newPassword, String[] error);

    public native boolean fixPppdPermission();

    public native boolean isInstallNeeded();

    public native int getCopyrightYear();

    public native boolean isRunningInApplicationsDir();

    public native boolean createPidLockFile();

    public native void verifyRootCAFile(boolean isInstalled);

    public native boolean isUninstallAfterExit();

    public native boolean isExitAfterDisconnect();

    public native boolean isNoProfileCreate();

    public native boolean isAllowSavePassword();

    public native boolean isAllowSaveUser();

    public native int getPwdExpDays();

    public native boolean mayUserChangePassword();

    public native boolean isUninstallAfterExitPref();

    public native void setUninstallAfterExitPref(boolean uninstRequested);

    public native boolean isAutoReconnectPref();

    public native void setAutoReconnectPref(boolean autoReconnect);

    public native int getMtuPref();

    public native void setMtuPref(int mtuPref);

    public native boolean isPppSyncPref();

    public native void setPppSyncPref(boolean pppSyncPref);

    public native int getDnsModePref();

    public native void setDnsModePref(int dnsModePref);

    /**
     * First tries System.loadLibrary, which searches java.library.path, then the platform-mapped
     * file name under /usr/lib. Catching Throwable means any load error, not only
     * UnsatisfiedLinkError, moves on to the next attempt.
     */
    private static void loadJniLibrary() {
        String pathSeparator = System.getProperty("path.separator");
        String libName = System.mapLibraryName("NetExtender");

        logger.fine("Loading JNI library: " + libName);
        try {
            System.loadLibrary("NetExtender");
            logger.fine("JNI library loaded successfully.");
        }
        catch (Throwable th) {
            logger.fine("Could not find JNI library in java.library.path");

            String libPath = "/usr/lib/" + libName;

            logger.fine("Loading JNI library: " + libPath);

            try {
                System.load(libPath);
                logger.fine("JNI library loaded successfully.");
            }
            catch (Throwable th2) {
                logger.severe("Could not load " + libName);
                // When both attempts fail, each searched directory is logged on its own line,
                // split on the platform path separator, before the dialog and the exit.
                String sysProp = System.getProperty("java.library.path");
                if (sysProp != null) {
                    String[] paths = new String[0];

                    logger.severe("Contents of java.library.path:");
                    paths = sysProp.split(pathSeparator);
                    for (int i = 0; i < paths.length; i++) {
                        logger.severe("  " + paths[i]);
                    }
                }
                else {
                    logger.severe("java.library.path is null");
                }
                logger.severe("Exiting NetExtender.");
                String nl = System.getProperty("line.separator");
                String err = "There was a problem loading the NetExtender JNI library." + nl + "Please reinstall NetExtender, and make sure you have a" + nl + "compatible version of Java installed.  DalviVik recommends" + nl + "Sun Java 1.4 or higher.";
                logger.severe(nl + err + nl + nl + "Press CTRL-C to exit");

                // The message dialog is modal and blocks, so System.exit(1) runs only after the
                // user closes it.
                JOptionPane.showMessageDialog(null, err, "NetExtender Error", JOptionPane.ERROR_MESSAGE);

                System.exit(1);
            }
        }
    }

    /**
     * Creates the instance on first call. initNxlogHandler runs only then, after the constructor has
     * registered with the native layer.
     */
    public static NetExtenderControl getInstance() {
        // instance is assigned before initNxlogHandler runs, so any getInstance call reached from
        // that handler returns this same object.
        if (null != instance) {
            return instance;
        }
        instance = new NetExtenderControl();
        NetExtender.initNxlogHandler();

        logger.fine("NetExtenderControl: initialized ... ");
        return instance;
    }

    private NetExtenderControl() {
        ownerNetExtender = NetExtender.getInstance();
        // The second argument is false when os.version starts with "10.4" and true for any other
        // version string.
        registerNXControlClass(this, !System.getProperty("os.version").startsWith("10.4"));
    }

    public String getPPPFileLocation() {
        logger.fine("NetExtenderControl: Querying PPP_STATUS_SCRIPT location");
        return jni_getScriptPPPFile();
    }

    /**
     * Blocks until launchNX returns, which is why this class is a Runnable meant for its own
     * thread. An empty string is the only argument passed.
     */
    public void run() {
        logger.fine("NetExtenderControl: Launching NetExtender...");
        retVal = launchNX("");
        logger.fine("NetExtenderControl: NetExtender exited");
    }

    public int getRetVal() {
        return this.retVal;
    }
    
    /**
     * Reports the NetExtender exit code to the GUI and optionally triggers a reconnect.
     */
    public void notifyOfNXExit(int exitCode, boolean reconnect) {
        // The native auth message is fetched once here and reused by several of the branches
        // below.
        logger.finer("notifyOfNXExit(" + exitCode + ", " + reconnect + ")");

        String authMessage = getAuthMessage();

        // Even a successful exit reports a disconnect; the native auth message replaces the
        // generic text when one exists.
        if (exitCode == NX_EXIT_SUCCESS) {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            if (authMessage != null) {
                ownerNetExtender.displayErrorMessage(authMessage);
            }
            else {
                ownerNetExtender.displayErrorMessage("NetExtender disconnected");
            }
        }
        else if (exitCode == NX_EXIT_EPCCHECK_FAILURE) {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            ownerNetExtender.displayErrorMessage("Epc check failed");
        }
        else if (exitCode == NX_EXIT_PPPD_FAILURE) {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            ownerNetExtender.displayErrorMessage("Failed to connect - check log for details");
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "show_log"));
        }
        else if (exitCode == NX_EXIT_PPPD_PERMISSION_FAILURE) {
            // The checks short-circuit. Off Mac, or if the user cancels the prompt, the repair is
            // never attempted. Only when the repair also succeeds is reconnect forced true, and
            // then no disconnect is reported.
            if (NetExtender.isMacMode() && promptForMaintenance() && fixPppdPermission()) {
                reconnect = true;
            }
            else {
                ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
                ownerNetExtender.displayErrorMessage("Failed to connect - check log for details");
            }
        }
        else if (exitCode == NX_EXIT_NO_ROUTES) {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            ownerNetExtender.displayErrorMessage("Failed to connect - No routes found. Contact your administrator for assistance.");
        }
        else if (exitCode == NX_EXIT_SERVER_ERROR) {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            if (authMessage != null) {
                ownerNetExtender.displayErrorMessage(authMessage);
            }
            else {
                ownerNetExtender.displayErrorMessage("Failed to connect - check log for details");
                ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "show_log"));
            }
        }
        else if (isAuthFailed()) {
            // Reached only when no specific exit code matched. Failed authentication sends
            // auth_failed instead of disconnected, and the expiry warning is considered only on
            // this path.
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "auth_failed"));
            int pwdExpDays = getPwdExpDays();
            // The expiry warning appears only for a negative day count, for example -3.
            if (pwdExpDays < 0) {
                ownerNetExtender.showPasswordExpirationWarning(pwdExpDays);
            }
        }
        else {
            ownerNetExtender.actionPerformed(new ActionEvent(this, 0, "disconnected"));
            if (authMessage != null) {
                ownerNetExtender.displayErrorMessage(authMessage);
            }
            else {
                ownerNetExtender.displayErrorMessage("Failed to connect");
            }
        }
        // The reconnect event is fired from a new thread so this method returns without waiting
        // for it. Inside the anonymous Thread, this is that thread, which becomes the event
        // source.
        if (reconnect) {
            new Thread() {
                public void run() {
                    ownerNetExtender.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "reconnect"));
                }
            }.start();
        }
    }

    /**
     * True only when the user presses OK; Cancel or closing the dialog gives false. It blocks the
     * calling thread while shown.
     */
    public boolean promptForMaintenance() {
        return (JOptionPane.showConfirmDialog(ownerNetExtender.mainFrame, "NetExtender needs to perform maintenance tasks.\n" + 
                "You will need to enter your Mac administrator " + 
                "password in the next window.", 
                "NetExtender Error", 
                JOptionPane.OK_CANCEL_OPTION, 
                JOptionPane.QUESTION_MESSAGE)) == JOptionPane.OK_OPTION;
    }

    /**
     * A null reply from the prompt passes through as null. Otherwise the UTF-8 bytes are returned
     * (for example 'é' becomes two bytes), and clearing them is left to the receiver.
     */
    public byte[] getPassFromGUI(String tfmessage) {
        char[] passwordChars = null;
        logger.finer("getPassFromGUI: tfmessage = " + tfmessage);
        passwordChars = ownerNetExtender.promptForPassword(tfmessage);
        logger.finer("password going back to net extender is " + 
                ((null == passwordChars) ? "null" : "not null"));
        byte[] utf8 = ArrayConversion.charArrayToUtf8ByteArray(passwordChars);
        // Make sure the input characters are not left in memory.
        if (null != passwordChars) {
        	Arrays.fill(passwordChars, '\0');
        }
        return utf8;
    }

    /**
     * Same pattern as getPassFromGUI, applied to the new-PIN prompt.
     */
    public byte[] getRsaNewPinFromGUI(String tfmessage) {
        char[] rsaPinChars = null;
        logger.finer("getRsaNewPinFromGUI: tfmessage = " + tfmessage);
        rsaPinChars = ownerNetExtender.getRsaNewPin(tfmessage);
        logger.finer("RSA new PIN going back to net extender is " + 
                ((null == rsaPinChars) ? "null" : "not null"));
        byte[] utf8 = ArrayConversion.charArrayToUtf8ByteArray(rsaPinChars);
        // Make sure the input characters are not left in memory.
        if (null != rsaPinChars) {
        	Arrays.fill(rsaPinChars, '\0');
        }
        return utf8;
    }

    /**
     * Same pattern as getPassFromGUI, applied to the system-PIN prompt.
     */
    public byte[] getRsaSysPinFromGUI(String tfmessage) {
        char[] rsaPinChars = null;
        logger.finer("getRsaSysPinFromGUI: tfmessage = " + tfmessage);
        rsaPinChars = ownerNetExtender.getRsaSysPin(tfmessage);
        logger.finer("RSA sys PIN reply going back to net extender is " + 
                ((null == rsaPinChars) ? "null" : "not null"));
        byte[] utf8 = ArrayConversion.charArrayToUtf8ByteArray(rsaPinChars);
        // Make sure the input characters are not left in memory.
        if (null != rsaPinChars) {
        	Arrays.fill(rsaPinChars, '\0');
        }
        return utf8;
    }

    /**
     * @param tfmessage the text field message
     */
    public byte[] getRsaNextTokenFromGUI(String tfmessage) {
        // Same pattern as getPassFromGUI, applied to the next-token prompt.
        char[] rsaNextTokenChars = null;
        logger.finer("getRsaNextTokenFromGUI: tfmessage = " + tfmessage);
        rsaNextTokenChars = ownerNetExtender.getRsaNextToken(tfmessage);
        logger.finer("RSA next token result going back to net extender is " + 
                ((null == rsaNextTokenChars) ? "null" : "not null"));
        byte[] utf8 = ArrayConversion.charArrayToUtf8ByteArray(rsaNextTokenChars);
        // Make sure the input characters are not left in memory.
        if (null != rsaNextTokenChars) {
        	Arrays.fill(rsaNextTokenChars, '\0');
        }
        return utf8;
    }

    public void showMessageBox(String tfmessage) {
        JOptionPane.showMessageDialog(ownerNetExtender.mainFrame, tfmessage);
    }

    /**
     * Passes the prompt text and the raw certificate bytes through unchanged and returns the GUI's
     * integer answer as is.
     */
    public int getCertVerifyConfirmFromGUI(String tfmessage, byte[] certInBytes) {
        return ownerNetExtender.getCertVerifyConfirm(tfmessage, certInBytes);
    }
    
    /**
     * Encodes the password as UTF-8 and passes it to the native layer.
     * 
     * @param password
     */
    public void setPassword(char[] password) {
    	// The password must be non-null: a null array converts to null, and Arrays.fill then
    	// throws after the native call. The caller's char array is not cleared here; only the
    	// temporary UTF-8 bytes are zeroed.
    	byte[] utf8 = ArrayConversion.charArrayToUtf8ByteArray(password);
    	setPassword(utf8);
    	Arrays.fill(utf8, (byte) 0);
    }

}
