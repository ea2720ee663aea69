/*
 * Bridges the Java program to a native library through JNI. loadJniLibrary finds and loads the
 * shared library, and getInstance then builds the single control object, whose constructor
 * registers itself with the native side. Most members are native methods: they set connection,
 * proxy and support fields, run login and status requests, and provide socket reads and writes and
 * the shm_ and sem_ calls. The few Java methods read and set flags held as static fields on
 * VirtualAssist, and getProxyCredential asks the user for proxy credentials through a dialog.
 * Calls must come in a set order: first the load, then getInstance, because any native call made
 * before the library is loaded throws UnsatisfiedLinkError.
 */
package com.dalvivik;

import com.dalvivik.gui.ProxyAuthDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

public class VirtualAssistControl implements Runnable {
	
	private static final Logger logger = Logger.getLogger(VirtualAssistControl.class.getName());
	/**
	 * The lazily built single instance returned by getInstance; it stays null until the first
	 * call.
	 */
	private static VirtualAssistControl vaControl = null;
	/**
	 * The directory, ending in a slash, from which loadJniLibrary loaded the native library:
	 * either the jar's own directory or /usr/lib/. It stays empty until loadJniLibrary sets it.
	 */
	public static String currPath		= "";
	
	/* 
	 * native accessors
	 */
	public native void registerVAControlClass(VirtualAssistControl va);
	public native void init();
	public native int getSockID();
	public native String getWaitTime();
	public native String getDisclaimer();
	public native String getPortalList();
	public native String getTicket();
	public native String getUserName();
	public native String getSupportInfo();
	public native String getTechComments();
	public native String getSupportCode();
	public native String getLastErrorMsg();
	public native int getSslvpnType();
	public native void setServer(String server);
	public native void setTicket(String ticket);
	public native void setPort(String port);
	public native void setUsername(String username);
	public native void setPortal(String port);
	public native void setDescription(String description);
	public native void setTechComments(String comments);
	public native void setSupportCode(String code);
	public native void setSockID(int sockid);
	public native void setExpert(String expert);
	public native void setLastErrorMsg(String error);
	public native void setHostTrusted();
	/**
	 * The proxy port arrives both as text and as an int; this method only forwards both forms,
	 * with the other values, to native code.
	 */
	public native void setProxyInfo(int proxytype,
						 		    int proxyauthentic,
						 		    String proxyhost,
						 		    String proxyport,
						 		    int proxyport_int,
						 		    String proxyusername,
						 		    String proxypassword,
						 		    String proxydomain);
	public native void setIgnoreSecAlert(int isIgnore);
	public native Profile[] loadSavedProfiles() throws IOException;
	public native void saveProfiles(Profile profiles) throws IOException;
	
	/* 
	 * native session requests
	 */
	public native int loginToSslvpn();
	public native int supportLogin(String request);
	public native int logoutSslvpn();
	
	/* 
	 * native status requests
	 */
	public native int queryCustomerStatus();
	public native int supportNoviceinvoke(int isOpenbymistake);
	
	/* Request the portal list from the server. */
	public native int requestPortalList(String server);
	
	/* 
	 * native send functions
	 */
	public native int setCustomerName(String name);
	public native int sendSupportInfo(String extrainfo);
	public native int verifySessionValidity(String session);
	public native String getCertificateFailMsg();
	
	/*
	 * native x11vnc functions
	 */
	public native int launchX11vnc(String args);
	public native int cleanupX11vnc(int pid);
	
	/*
	 * native socket functions
	 */
	public native int sockUnixConnect(String sockname);
	public native byte[] sockReadExact(int readlen);
	public native int sockSelectWithTimeout(int readlen);
	public native int sockReadU8();
	public native int sockReadU16();
	public native int sockReadU32();
	public native int sockWriteExact(byte[] bytes, int writelen);
	public native int sendInitParameters();
	public native byte[] testsock(byte[] bytes, int conn);
	public native void setConnected(int connectflag);
	public native void keyPressListen();
	
	/*
	 * native shared memory functions
	 */
	public native int shm_write(byte[] bytes, int len, int offset);
	public native byte[] shm_read(int len, int offset);
	public native int shm_remove();
	public native int sem_allocation();
	public native int sem_deallocate();
	public native int sem_initialize();
	public native int sem_wait();
	public native int sem_post();
		
	/**
	 * Stores the flag first and then sends an "updatefullcontrol" action to the VirtualAssist
	 * instance, so its handler sees the new value when it runs.
	 */
	public void setFullControl(boolean f) {
		VirtualAssist.isFullControl = f;
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "updatefullcontrol");
		VirtualAssist.getInstance().actionPerformed(event);
	}
	
	public boolean getFullControl() {
		return VirtualAssist.isFullControl;
	}	
	
	public boolean getViewOnly() {
		return VirtualAssist.isViewonly;
	}
	
	public String getVersion() {
		return VirtualAssist.getVersion();
	}
	
	/**
	 * Loads the native library and sets currPath, trying two places in an order chosen by
	 * isWebLaunched. A web launch tries the directory holding VirtualAssist.jar first; any other
	 * launch tries the system library path first. If both tries fail to link, it logs the failure
	 * and calls System.exit(0).
	 */
	public static void loadJniLibrary(boolean isWebLaunched) {
		
		if (isWebLaunched) {
			
			/* Launch from web */
			String resourcePath = 																								// Get Class resource name
					URI.create(VirtualAssistControl.class.getClassLoader().getResource("com/dalvivik/VirtualAssistControl.class").toString()).getSchemeSpecificPart();
			
			// Example:
			// "jar:file:/home/u/va/VirtualAssist.jar!/com/dalvivik/VirtualAssistControl.class"
			// gives "/home/u/va/". The class must be loaded from a file named VirtualAssist.jar;
			// otherwise indexOf returns -1 and substring throws.
			String inPath = resourcePath.substring(resourcePath.indexOf("file:") + 5,   // Cut off string before "file:" & end with "VirtualAssist.jar" to get current path
					  resourcePath.indexOf("VirtualAssist.jar"));
			
			// The scheme-specific part of the jar: URL begins with "file:", so the cut above skips
			// those five characters. The directory is saved before the load is tried and is
			// overwritten if the fallback succeeds.
			currPath = inPath;
			inPath += "libVirtualAssist.so";
			logger.info("libPath:"+inPath);
			try {
				// chcon sets the SELinux type textrel_shlib_t on the library file. exec does not
				// wait for the command, and any exception is ignored, so loading goes ahead either
				// way.
				if ((new File(inPath)).exists())
					Runtime.getRuntime().exec(new String[] { "chcon", "-t", "textrel_shlib_t", inPath });					// Set selinux attribute
			} catch (Exception e1) {}
			try {
				// System.load needs the absolute file path; if linking fails here, the code falls
				// back to the system library path.
				System.load(inPath);
			} catch (UnsatisfiedLinkError e1) {
				
				/* Launch from web and JNI load fail. Try search system path. */
				logger.severe("Launch from web. Unable to load JNI library from current path. Try search system path!");
				
				try {
					if ((new File("/usr/lib/libVirtualAssist.so")).exists())
						Runtime.getRuntime().exec("chcon -t textrel_shlib_t " + "/usr/lib/libVirtualAssist.so");
					else if ((new File("/usr/lib64/libVirtualAssist.so")).exists())
						Runtime.getRuntime().exec("chcon -t textrel_shlib_t " + "/usr/lib64/libVirtualAssist.so");
				} catch (Exception e2) {}
				
				try {
					// The system path is tried only when /usr/lib/VirtualAssist.jar exists;
					// otherwise the error is thrown by hand, so both failures share the exit path.
					// System.loadLibrary searches java.library.path for the platform file name,
					// which is libVirtualAssist.so on Linux.
					if ((new File("/usr/lib/VirtualAssist.jar")).exists())
						System.loadLibrary("VirtualAssist");
					else throw new UnsatisfiedLinkError();
				} catch (UnsatisfiedLinkError e2) {
					
					/* JNI fail in two tries. */
					logger.severe("Unable to load JNI library from system path. Application would exit!");
					System.exit(0);
				}
				
				// Reached only after the system load succeeded; it replaces the jar directory
				// stored earlier.
				currPath = "/usr/lib/";
			}
		}
		else {

			/* Launch from system path */
			try {
				
				try {
					
					if ((new File("/usr/lib/libVirtualAssist.so")).exists())
						Runtime.getRuntime().exec("chcon -t textrel_shlib_t " + "/usr/lib/libVirtualAssist.so");
					else if ((new File("/usr/lib64/libVirtualAssist.so")).exists())
						Runtime.getRuntime().exec("chcon -t textrel_shlib_t " + "/usr/lib64/libVirtualAssist.so");
				} catch (Exception e2) {}
				
				// Searches java.library.path; currPath is set only once this load succeeds.
				System.loadLibrary("VirtualAssist");
				currPath = "/usr/lib/";
			} catch (UnsatisfiedLinkError e1) {
				
				/* Launch from system path and JNI load fail. Try search current path. */
				logger.severe("Launch from system path failed. Try search current path!");
				
				try {
					String resourcePath = 																						// Get Class resource name
							URI.create(VirtualAssistControl.class.getClassLoader().getResource("com/dalvivik/VirtualAssistControl.class").toString()).getSchemeSpecificPart();
					
					String inPath = resourcePath.substring(resourcePath.indexOf("file:") + 5,									// Cut off string before "file:" & end with "VirtualAssist.jar" to get current path
							  resourcePath.indexOf("VirtualAssist.jar"));
					
					// currPath is set before the load, but a failed load exits the process, so a
					// wrong value never survives a failure.
					currPath = inPath;
					inPath += "libVirtualAssist.so";
					try {
						
						if ((new File(inPath)).exists())
							Runtime.getRuntime().exec(new String[] { "chcon", "-t", "textrel_shlib_t", inPath });									// Set selinux attribute
	
					} catch (Exception e3) {}
						
					System.load(inPath);
	
				} catch (UnsatisfiedLinkError e2) {
					
					/* JNI fail in two tries. */
					logger.severe("Unable to load JNI library from current path. Application would exit!");
					System.exit(0);
				}
			}
		}
	}
	
	/**
	 * Returns the single instance and builds it on the first call. The constructor calls a native
	 * method, so loadJniLibrary must have succeeded before this is first called.
	 */
	public static VirtualAssistControl getInstance() {
		
		if (vaControl != null)
			return vaControl;
		
		// build instance
		vaControl = new VirtualAssistControl();
		
		return vaControl;
	}
	
	/**
	 * Shows the proxy credential dialog for the given host and port. On a non-null result it
	 * copies the first two entries into rText, which must have at least two slots, and returns 1.
	 * On null it leaves rText untouched and returns 0.
	 */
	int getProxyCredential(String proxyhost, String proxyport, String[] rText) {
		String[] texts = ProxyAuthDialog.getCredentials(
				VirtualAssist.getInstance().getMainFrame(),
				proxyhost, proxyport);
		if (texts != null) {
			rText[0] = texts[0];
			rText[1] = texts[1];
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Private, so instances come only from getInstance; registration hands the native side this
	 * object before any other native call on it.
	 */
	private VirtualAssistControl() {
		registerVAControlClass(this);
	}
	
	/**
	 * Does nothing; the class implements Runnable, but run holds no work.
	 */
	@Override
	public void run() {
	}
}
