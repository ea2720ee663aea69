/*
 * Runs the desktop client of a remote-assistance session. main sets up console logging, reads
 * launch settings from a vaparams file or the command line into static fields, and then builds the
 * Swing frame on the event thread through go(). go takes one of four start paths chosen by
 * loginType: the email and request paths log in through VirtualAssistControl and start a
 * StatusChangeMonitorThread, the direct path checks a ticket, starts x11vnc and reads its Unix
 * socket with a SockRecvThread, and the normal path shows the login panel. After that the single
 * instance maps string commands in actionPerformed to panel changes, dialogs and one-byte socket
 * messages. QUIT releases shared memory, the semaphore and the socket file before ending the
 * process.
 */
package com.dalvivik;

import com.dalvivik.gui.AboutDialog;
import com.dalvivik.gui.ProxySettings;
import com.dalvivik.gui.TextChatDialog;
import com.dalvivik.gui.VirtualAssistRootPanel;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 *
 * Secure Virtual Assist client.
 * 
 */
public class VirtualAssist implements ActionListener {

    /**
     * Message type codes written as the first byte of socket writes. This class sends only
     * rfbDisconnect, rfbReleasePCControl, rfbRequestFullControl, rfbRequestFullControlReject and
     * rfbRequestFullControlCancel.
     */
    public static final int rfbReleasePCControl          = 0x62;
    public static final int rfbTakePCControl             = 0x60;
    public static final int rfbDisconnect                = 0x0D;
    public static final int rstReboot                    = 0x10;
    public static final int rfbTextChatCtl               = 0x53;
    public static final int rfbTextChat                  = 0x0B;
    public static final int rfbGetPcControl              = 0x61;
    public static final int rfbRequestFullControl        = 0x5C;
    public static final int rfbRequestFullControlReject        = 0x5B;
    public static final int rfbRequestFullControlCancel  = 0x5A;
    public static final int rfbGiveupFullControl         = 0x57;
    public static final int rfbFileTransfer              = 0x07;
    public static final int rfbRequestRemoteConfirm      = 0x15;
    /**
     * Has the same value as rfbFileTransfer, so a received byte with this value cannot tell the
     * two apart.
     */
    public static final int rfbUploadFile                = 0x07;
    public static final int rfbDownloadFile              = 0x08;
    public static final int rfbRemoteConfirm             = 0x16;
    public static final int rfbFileTransferRefuse        = 0x0F;

    public static final int rfbCFileDelete               = 0x04;
    public static final int rfbCommand                   = 0x0A;

    /* File Transfer Status */
    public static final int FT_FREE         = 0;
    public static final int FT_RECEIVE      = 1;
    public static final int FT_SEND         = 2;
    public static final int FT_DELETE       = 3;
    public static final int FT_CREATE       = 4;
    public static final int FT_RENAME       = 5;

    /** States Start */
    public static final String QUIT = "quit";
    public static final String LOGIN = "login";
    public static final String LOGINING = "logining";
    public static final String WAITTING = "waitting";
    public static final String SUPPORTING = "supporting";

    public static final String SETTINGS = "settings";
    public static final String SETTINGS_PROXY = "proxysettings";
    public static final String ABOUT = "about";

    /**
     * actionPerformed matches the string value, so a sender must pass this constant and not a
     * retyped string.
     */
    public static final String OPENCHAT = "oepnchat";
    public static final String CLOSECHAT = "closechat";
    public static final String APPENDCHAT = "appendchat";
    public static final String VIEWONLY = "view only";

    /**
     * A command that starts with this prefix carries the wait time after it. For example,
     * "TIME:03:12" hands "03:12" to updateWaitTime once the five prefix characters are cut off.
     */
    public static final String TIMEPREFIX = "TIME:";

    public static final String GETPCCONTROL = "getpccontrol";
    public static final String REQUESTFULLCONTROL = "requestfullcontrol";
    public static final String GIVEUPFULLCONTROL = "giveupfullcontrol";
    public static final String UPDATEFULLCONTROL = "updatefullcontrol";

    /**
     * Unix socket path. The direct launch connects to it, and QUIT deletes the file if it is
     * there.
     */
    public static final String SOCK_PATH = "/tmp/vasaclinux";

    /**
     * Values for status. windowClosing reads them to pick its cleanup, and the LOGIN, LOGINING and
     * WAITTING commands set them.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_WAITTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Launch modes. parseArgs maps action value 3 to REQUEST, 2 to DIRECT and 5 to EMAIL, and any
     * other value leaves NORMAL.
     */
    public static final int LAUNCH_TYPE_NORMAL = 0;
    public static final int LAUNCH_TYPE_REQUEST = 1;
    public static final int LAUNCH_TYPE_DIRECT = 2;
    public static final int LAUNCH_TYPE_EMAIL = 3;

    /**
     * Result codes from the login calls. go compares results only against
     * NS_ERROR_NEED_SUPPORTCODE and NS_ERROR_WRONG_PORTAL, and it treats a return of 1 as success.
     * The numbering skips 44 and 45.
     */
    public static final int NS_ERROR_NONE                             = 0;
    public static final int NS_ERROR_ERR                              = 1;
    public static final int NS_ERROR_INVALID_OS                       = 2;
    public static final int NS_ERROR_MEM_NOT_ENOUGH                   = 3;
    public static final int NS_ERROR_DRIVER_NOT_RESPOND               = 4;
    public static final int NS_ERROR_DRIVER_UNKNOW_STATUS             = 5;
    public static final int NS_ERROR_SERVER_SESSION_REJECT            = 6;
    public static final int NS_ERROR_FAIL_DATA_TRANSMISSION           = 7;
    public static final int NS_ERROR_SERVER_KILL_CON                  = 8;
    public static final int NS_ERROR_SERVER_CERT_NOT_TRUST            = 9;
    public static final int NS_ERROR_SERVER_CERT_EXPIRED              = 10;
    public static final int NS_ERROR_USER_LOGIN_FAIL                  = 11;
    public static final int NS_ERROR_TWOFACTOR_AUTH_REQUIRED          = 12;
    public static final int NS_ERROR_TWOFACTOR_AUTH_RETRY             = 13;
    public static final int NS_ERROR_TWOFACTOR_AUTH_FAIL              = 14;
    public static final int NS_ERROR_TWOFACTOR_AUTH_INVALID_TYPE      = 15;
    public static final int NS_ERROR_TWOFACTOR_AUTH_REPLAY            = 16;
    public static final int NS_ERROR_POLICYENFORCE_FAIL               = 17;
    public static final int NS_ERROR_INVALID_PORT                     = 18;
    public static final int NS_ERROR_PROXY_AUTH_REQUIRE               = 19;
    public static final int NS_ERROR_RAS_ERR                          = 20;
    public static final int NS_ERROR_SOCKET_FAIL                      = 21;
    public static final int NS_ERROR_INVALID_IP                       = 22;
    public static final int NS_ERROR_DNS_FAIL                         = 23;
    public static final int NS_ERROR_NO_SERVER_RESPONSE               = 24;
    public static final int NS_ERROR_NX_DOWNLOAD_REQUIRE              = 25;
    public static final int NS_ERROR_UPDATEDOWNLOADED                 = 26;
    public static final int NS_ERROR_FAIL_FILEVALIDATE                = 27;
    public static final int NS_ERROR_POLICY_FORBIDDEN                 = 28;
    public static final int NS_ERROR_NOT_LICENSED                     = 29;
    public static final int NS_ERROR_SYSTEM_LICENSED_LIMIT            = 30;
    public static final int NS_ERROR_PORTAL_LICENSED_LIMIT            = 31;
    public static final int NS_ERROR_FIRMWARE_TOO_OLD                 = 32;
    public static final int NS_ERROR_SESSION_EXPIRED                  = 33;
    public static final int NS_ERROR_SAC_NEED_UPGRADE                 = 34;
    public static final int NS_ERROR_UPGRADE_FAILED                   = 35;
    public static final int NS_ERROR_SERVER_NEED_AUTHENTICATE         = 36;
    public static final int NS_ERROR_CERTIFICATE_FAIL                 = 37;
    public static final int NS_ERROR_SAC_UPGRADE_REQUIRED             = 38;
    public static final int NS_ERROR_FAIL_TO_GET_TICKET               = 39;
    public static final int NS_ERROR_NEED_SUPPORTCODE                 = 40;
    public static final int NS_ERROR_WRONG_PORTAL                     = 41;
    public static final int NS_ERROR_PWD_EXPIRED                      = 42;
    public static final int NS_ERROR_MULTI_PORTAL                     = 43;
    public static final int NS_ERROR_SEC_ALERT                        = 46;

    /** States End */

    private static String version;
    /**
     * Built in go. A fresh VirtualAssistRootPanel later replaces its first content pane.
     */
    JFrame mainFrame;
    VirtualAssistRootPanel rootPanel;
    /**
     * Created only on the last line of go. The LOGIN, LOGINING, OPENCHAT, CLOSECHAT and APPENDCHAT
     * branches of actionPerformed need go to have got that far, and an early return in go leaves
     * this null.
     */
    TextChatDialog chatDlg;

    /**
     * Each confirmation dialog is kept here so it can be shown again instead of rebuilt while its
     * matching flag is true.
     */
    JDialog requestCtlDlg;
    JDialog requestFullControlDlg;

    /**
     * Set when the dialog is built or opened, and cleared by windowClosed after dispose.
     */
    boolean isRequestCtlDlgExist;
    boolean isRequestFullControlExist;

    /**
     * Set in go from VirtualAssistControl.getInstance(). The window listener, the dialog buttons
     * and QUIT all use this one object.
     */
    private VirtualAssistControl vaControl;

    /**
     * These flags are public static, so code outside this instance can read and change them
     * directly.
     */
    public static boolean isChatOpen;
    public static boolean isWaitting;
    public static boolean isConnected;
    public static boolean isViewonly;
    /**
     * Starts true. The OK, Cancel and give-up paths of the full-control dialogs switch it.
     */
    public static boolean isFullControl = true;
    /**
     * Used up by APPENDCHAT: the trimmed text is appended to the chat dialog and the field is
     * reset to empty, so each value is shown once.
     */
    public static String chattext = "";
    /**
     * Set from launchX11vnc in the direct launch, where a value of 0 or less means the launch
     * failed. Closing the window while connected passes it to cleanupX11vnc and puts it back to
     * -1.
     */
    public static int pid = -1; //the pid of the x11vnc handle. 
    
    public static String TechName = "Tech";

    //Status to indicate the state of program.
    public static int status = STATE_DISCONNECTED;

    /**
     * Created lazily on the first getInstance call. main makes that call on the main thread before
     * the event thread uses the same object.
     */
    private static VirtualAssist instance;

    //If VirtualAssist was launched by self, URL etc at the below accordingly.
    public static int loginType = LAUNCH_TYPE_NORMAL;
    public static String dServer = "";
    public static int dPort = 443;
    public static String dTicket = "";
    public static String dUsername = "";
    public static String dPortal = "";
    public static String dSupportCode = "";
    public static String dExpert = "";

    /** Proxy preferences */
    public static boolean proxy_enabled = false;
    public static boolean proxy_autoProxy = true;
    public static boolean proxy_bypassed = false;
    public static String proxy_pacURL = "";
    public static String proxy_server = "";
    public static String proxy_port = "808";
    public static String proxy_userName = "";
    public static String proxy_password = "";
    public static String proxy_bypassProxy = "";


    /**
     * Cache for loadIcon, so the image is looked up at most once while it is not null.
     */
    private static Image vaIcon = null;

    JMenuBar menuBar;
    JMenu settingsMenu;

    /**
     * Null until initLogging runs. main calls initLogging first, because parseArgs and go log
     * through this field.
     */
    private static Logger logger;

    AboutDialog aboutDialog;

    /**
     * Returns the cached instance, or builds it on the first call. There is no locking, so the
     * first call must finish before any other thread calls this.
     */
    public static VirtualAssist getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new VirtualAssist();
        return instance;
    }

    /**
     * Because the flags are static, building the single instance puts them back to their start
     * values and sets status to STATE_DISCONNECTED.
     */
    private VirtualAssist()
    {
        isChatOpen = false;
        isWaitting = false;
        isConnected = false;
        isViewonly = false;
        isFullControl = true;
        isRequestCtlDlgExist = false;        
        isRequestFullControlExist = false;
        status = STATE_DISCONNECTED;        
    }

    /**
     * Entry
     */
    public void go()
    {
        /** Read the version number. */
        try
        {
            // go reads the version first, because the request path passes it to supportLogin. It
            // then builds the frame and runs exactly one launch path. The frame is packed and
            // shown only if that path does not return early or exit.
            VirtualAssist.readVersion();
            logger.info("Secure Virtual Assist version " + VirtualAssist.getVersion());
        }
        catch (Exception ex)
        {
            // A missing file or a read error does not stop startup. The version becomes this
            // placeholder text, which is also what supportLogin receives.
            logger.log(Level.WARNING, "Error reading version number", ex);
            VirtualAssist.version = "(version unknown)";
        }
        /** Create main dialog */
        VirtualAssistControl.loadJniLibrary((loginType != LAUNCH_TYPE_NORMAL));
        
        // The frame keeps a fixed 400x200 preferred size and cannot be resized.
        mainFrame = new JFrame("Dalvivik Secure Virtual Assist");        
        mainFrame.setIconImage(VirtualAssist.loadIcon());
        // This label shows only until go replaces the content pane with rootPanel.
        mainFrame.getContentPane().add(new JLabel("Secure Virtual Assist"));
        mainFrame.setPreferredSize(new Dimension(400,200));
        mainFrame.setResizable(false);
        // Runs the cleanup for the current status before quitting, so the remote side hears of the
        // close.
        mainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {                    
                    if(status == STATE_CONNECTED)
                        {
                          // The disconnect message is always 8 bytes: the rfbDisconnect code, then
                          // 2, then six zeros, that is {0x0D, 2, 0, 0, 0, 0, 0, 0}.
                          byte[] send = new byte[8];
                          int index = 0;
                          send[index++] = rfbDisconnect;          
                          send[index++] = 2; 
                          for (int i=0 ; i<6; i++ )
                               send[index++] = 0;
                          vaControl.sockWriteExact(send,8);
                          // Stops the x11vnc process by pid after the disconnect is written, then
                          // marks that no process is held.
                          vaControl.cleanupX11vnc(pid);
                          pid = -1;
                        }
                        else if(status == STATE_WAITTING) 
                        {
                          // While still waiting for a technician, only the login session is ended,
                          // because no socket session exists yet.
                          vaControl.logoutSslvpn();
                          isWaitting = false;
                        }
                    // Closing the window always ends in the QUIT command, so shared memory, the
                    // semaphore and the socket file are released the same way as on any other
                    // quit.
                    VirtualAssist.this.actionPerformed(
                            new ActionEvent(VirtualAssist.this.mainFrame, ActionEvent.ACTION_PERFORMED, VirtualAssist.QUIT));
                }
            });
        // The boolean result is ignored. When the file is missing, the proxy fields keep the
        // defaults just set.
        loadProxySettings();
	    /**
         * Initialize menus being used on supporting
         */
        initMenus();
        /** Initialize all dialogs */
        initDialogs();
        // Must come after initMenus, because the panel is built around mainFrame, which already
        // has its menu bar.
        rootPanel = new VirtualAssistRootPanel(mainFrame);
        mainFrame.setContentPane(rootPanel);
        // Assigned before the launch paths, all of which call into it.
        vaControl = VirtualAssistControl.getInstance();
         /** auto login */
        if (loginType == VirtualAssist.LAUNCH_TYPE_EMAIL)
        {
            // The email path sets every launch field, including the ticket and expert. It skips
            // supportLogin and goes straight to loginToSslvpn.
            vaControl.setServer(dServer);
            vaControl.setPort(Integer.toString(dPort));
            vaControl.setPortal(dPortal);
            vaControl.setSupportCode(dSupportCode);
            vaControl.setUsername(dUsername);
            vaControl.setTicket(dTicket);
            vaControl.setExpert(dExpert);

            int loginStatus = -1;
            // Any result but 1 shows a message and returns before pack and setVisible, so the
            // frame stays hidden and chatDlg is never created.
            if((loginStatus = vaControl.loginToSslvpn()) != 1)
            {
                 //login failed, should notify user
                 JOptionPane.showMessageDialog(rootPanel, "Email invite login failed!");
                 return;
            }
            try
            {
                  // Sets a 20 ms pause between the login and the first supportNoviceinvoke call.
                  Thread.sleep(20);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // supportNoviceinvoke(0) runs before the status query. If the status is the disclaimer
            // state, the user must accept before supportNoviceinvoke(1) is sent.
            vaControl.supportNoviceinvoke(0);
            int stat = vaControl.queryCustomerStatus();
            if(StatusChangeMonitorThread.GUEST_STATE_DISCLAIMER == stat) //need end-user Disclaimer
            {
            	 String disclaimer = vaControl.getDisclaimer();
            	 int ret = ShowDisclaimerDialog(rootPanel, disclaimer);
            	 if(JOptionPane.YES_OPTION == ret) //Accepted.
                 {
                     vaControl.supportNoviceinvoke(1);
                 }
                 else
                 {
                     // Declining logs out and sends QUIT. QUIT ends the process, so the waiting
                     // setup below never runs on this branch.
                     vaControl.logoutSslvpn();
                     isWaitting = false;
                     logger.log(Level.WARNING, "Login failed!");
                     actionPerformed(new ActionEvent(mainFrame, ActionEvent.ACTION_PERFORMED, QUIT));
                 }
            	 
            }
            // The monitor thread starts only after isWaitting is true, and the wait panel is shown
            // from this thread.
            isWaitting = true;
            StatusChangeMonitorThread wait_st = new StatusChangeMonitorThread();
            new Thread(wait_st).start();
            rootPanel.showGui("GUI_WAIT");

            //display username for auto login.
            rootPanel.setUserName(vaControl.getUserName());
        }
        /** normal login */
        else if (loginType == VirtualAssist.LAUNCH_TYPE_REQUEST)
        {
            // Only the request path calls init() before setting the server and the other fields.
            vaControl.init();
     	    vaControl.setServer(dServer);
            vaControl.setPort(Integer.toString(dPort));

            // Both branches pass the same value, so an empty username reaches setUsername as an
            // empty string.
            if(dUsername.equals(""))
            {
               vaControl.setUsername("");
            }
            else
            {
               vaControl.setUsername(dUsername);
            }
            vaControl.setPortal(dPortal);
            vaControl.setSupportCode(dSupportCode);

            int loginStatus = -1;

            // supportLogin gets the version string. If it asks for a support code, the trimmed
            // code entered is stored and the flow goes on to loginToSslvpn. A wrong portal or any
            // other failure shows a message and returns with the frame hidden.
            if((loginStatus = vaControl.supportLogin(VirtualAssist.getVersion())) != 1)
            {
                 if(VirtualAssist.NS_ERROR_NEED_SUPPORTCODE == loginStatus)
                 {
                      String supportCodeNew = (String)JOptionPane.showInputDialog(rootPanel, "Enter the assistance code to\nmake the request:", "Assistance code",
                                                                                                JOptionPane.PLAIN_MESSAGE, null, null, null);
                      System.out.println("need supportcode..:" + supportCodeNew);
                      // Cancel returns null and blank input trims to length 0. Both end go with
                      // the frame never shown.
                      if (supportCodeNew==null || supportCodeNew.trim().length() == 0)
                      {
                           return;
                      }
                      vaControl.setSupportCode(supportCodeNew.trim());
                 }
                 else if(VirtualAssist.NS_ERROR_WRONG_PORTAL == loginStatus)
                 {
                      JOptionPane.showMessageDialog(rootPanel, "The Portal you have specified is invalid.\nPlease contact your support provider for the proper portal name to enter.\nLeave blank if you are unsure.\nPortal is case sensitive.");
                      return;
                 }
                 else
                 {
                      JOptionPane.showMessageDialog(rootPanel, "loginToSslvpn failed");
                      return;
                 }
            }

            // Asks for the support code again if loginToSslvpn needs one, and retries exactly
            // once. A second failure shows a message and returns.
            if((loginStatus = vaControl.loginToSslvpn()) != 1)
            {
                 if(VirtualAssist.NS_ERROR_NEED_SUPPORTCODE == loginStatus)
                 {
                      String supportCodeNew = (String)JOptionPane.showInputDialog(rootPanel, "Enter the assistance code to\nmake the request:", "Assistance code",
                                                                                                JOptionPane.PLAIN_MESSAGE, null, null, null);
                      if (supportCodeNew==null || supportCodeNew.trim().length() == 0)
                      {
                           return;
                      }
                      vaControl.setSupportCode(supportCodeNew.trim());
                      int ret = vaControl.loginToSslvpn();
                      if(ret == 1)
                      {
                         //login successful..
                      }
                      else
                      {
                         JOptionPane.showMessageDialog(rootPanel, "support code not correct!");
                         return;
                      }
                 }
                 else
                 {
                     JOptionPane.showMessageDialog(rootPanel, "loginToSslvpn failed");
                     return;
                 }
            }
            // From here the request path goes through the same disclaimer and waiting steps as the
            // email path.
            try
            {
                  Thread.sleep(20);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            vaControl.supportNoviceinvoke(0);
            int stat = vaControl.queryCustomerStatus();
            if(StatusChangeMonitorThread.GUEST_STATE_DISCLAIMER == stat) //need end-user Disclaimer
            {
            	 String disclaimer = vaControl.getDisclaimer();
            	 int ret = ShowDisclaimerDialog(rootPanel, disclaimer);
            	 if(JOptionPane.YES_OPTION == ret) //Accepted.
                 {
                     vaControl.supportNoviceinvoke(1);
                 }
                 else
                 {
                     vaControl.logoutSslvpn();
                     isWaitting = false;
               	     logger.log(Level.WARNING, "Login failed!");
                     actionPerformed(new ActionEvent(mainFrame, ActionEvent.ACTION_PERFORMED, QUIT));
                 }
            	 
            }
            isWaitting = true;
            StatusChangeMonitorThread wait_st = new StatusChangeMonitorThread();
            new Thread(wait_st).start();
            rootPanel.showGui("GUI_WAIT");

            //display username for auto login.
            rootPanel.setUserName(vaControl.getUserName());
        }
        else if (loginType == VirtualAssist.LAUNCH_TYPE_DIRECT)  /** direct launch */
        {
           // The direct path skips the login calls. It checks the ticket, starts x11vnc and talks
           // to it over the Unix socket.
           vaControl.setServer(dServer);
           vaControl.setPort(Integer.toString(dPort));

           if(dUsername.equals(""))
           {
              vaControl.setUsername("");
           }
           else
           {
              vaControl.setUsername(dUsername);
           }
           // The ticket is passed with a fixed four-character prefix added in front.
           String ticketSession ="@$#*" + dTicket;

           // A result of 0 means the session is valid. Any other result ends the process at once,
           // before the frame is shown.
           int valid = vaControl.verifySessionValidity(ticketSession);
           if(0 != valid)
           {
               logger.warning("verifySessionValidity failed!");
               System.exit(0);
           }

           // A pid of 0 or less means the launch failed. go then returns and the frame is never
           // shown.
           pid = vaControl.launchX11vnc(VirtualAssistControl.currPath);
           if (pid <= 0) {
               logger.severe("launch x11vnc failed0");
               return;
           }

          try
          {
              // Waits 3 seconds so the socket exists before the connect below.
              Thread.sleep(3000);   //give x11vnc more time to be ready..
          } catch (InterruptedException e)
          {
              e.printStackTrace();
          }


              //connect to x11vnc through the Unix socket and send params
           if (vaControl.sockUnixConnect(VirtualAssist.SOCK_PATH) <= 0)
           {
               // A failed connect goes through QUIT, so shared memory, the semaphore and the
               // socket file are released before the process exits.
               logger.severe("connect to Unix socket failed0");
                VirtualAssist.getInstance().actionPerformed(
                                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, VirtualAssist.QUIT));
               return;
           }

           // The start parameters must be sent before the receive thread starts. A result of 0 or
           // less returns with the frame hidden.
           if (vaControl.sendInitParameters() <= 0)
           {
               logger.warning("send init parameters failed");
               return;
           }
           // start thread to receiving messages from x11vnc
           SockRecvThread recvThread = new SockRecvThread();
           // The receive thread runs on its own thread, so this method can go on to build the GUI.
           new Thread(recvThread).start();

           //dialog display in REMOTE CONTROL GUI
           isWaitting = false;
           // Goes straight to the end-support panel, because no waiting step exists in this mode.
           rootPanel.showGui("GUI_ENDSUPPORT");

        }
        else //Normal launch, end-user
        {
            // The end-user enters the details on the login panel, and the later state changes
            // arrive as commands to actionPerformed.
            rootPanel.showGui("GUI_LOGIN");
        }

        // pack sizes the frame from the 400x200 preferred size before it becomes visible.
        mainFrame.pack();
        mainFrame.setVisible(true);

        //new a chat dlg  for the first.
        chatDlg = new TextChatDialog(null, "message", "chat");
    }

    /**
     * Loads the proxy settings from the config file.
     * @return boolean
     */
    public static boolean loadProxySettings()
    {
        // Defaults are restored first, so values from an earlier call do not survive when the file
        // lacks a key. proxy_autoProxy is reset to false here, unlike its field initializer.
        proxy_enabled = false;
        proxy_autoProxy = false;
        proxy_bypassed = false;
        proxy_pacURL = "";
        proxy_server = "";
        proxy_port = "808";
        proxy_userName = "";
        proxy_password = "";
        proxy_bypassProxy = "";

        String userHomeDir = System.getProperty("user.home");
        // try-with-resources closes the file stream. Each line is read as key=value, and a key
        // with nothing after "=" is skipped, so its default stays.
        try (FileInputStream fstream = new FileInputStream(userHomeDir +
                    "/.virtualassistproxy"))
        {
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String sLine;

            //read and load Proxy settings.
            while ((sLine = br.readLine()) != null)
            {
                // Only the number 1 turns the option on. "enabled=1" sets true, "enabled=0" leaves
                // false, and a value that is not a number throws NumberFormatException, which the
                // catch below turns into a false return.
                if (sLine.startsWith("enabled=") && sLine.length() > 8)
                {
                    int ni = Integer.parseInt(sLine.substring(8).trim());
                    if (ni == 1)
                        proxy_enabled = true;
                }
                else if (sLine.startsWith("autoproxy=") && sLine.length() > 10)
                {
                    int ni = Integer.parseInt(sLine.substring(10).trim());
                    if (ni == 1)
                        proxy_autoProxy = true;
                }
                else if (sLine.startsWith("pacurl=") && sLine.length() > 7)
                {
                    // String values are kept as they are, without trimming, so "server= host"
                    // stores " host" with its leading space.
                    proxy_pacURL = sLine.substring(7);
                }
                else if (sLine.startsWith("server=") && sLine.length() > 7)
                {
                    proxy_server = sLine.substring(7);
                }
                else if (sLine.startsWith("port=") && sLine.length() > 5)
                {
                    // The port stays a string here. For example, "port=3128" stores "3128", and a
                    // line of just "port=" keeps "808".
                    proxy_port = sLine.substring(5);
                }
                else if (sLine.startsWith("username=") && sLine.length() > 9)
                {
                    proxy_userName = sLine.substring(9);
                }
                else if (sLine.startsWith("password=") && sLine.length() > 9)
                {
                    proxy_password = sLine.substring(9);
                }
                else if (sLine.startsWith("bypassproxy=") && sLine.length() > 12)
                {
                    proxy_bypassProxy = sLine.substring(12);
                }

            }
        } catch (FileNotFoundException e)
        {
            // A missing file is normal. Every field keeps its default and the method returns
            // false.
            logger.info("Proxy file '~/.virtualassistproxy' not exist.");
            return false;
        } catch (Exception e)
        {
            // Any other failure returns false, but fields set before the bad line keep their new
            // values.
            logger.warning("Load Proxy from file '~/.virtualassistproxy' failed.");
            return false;
        }

        // Reached only after every line has been read.
        return true;
    }

    /**
     * Loads the application icon into memory.
     * @return Image
    */
    public static Image loadIcon()
    {
        // Loaded once and cached in vaIcon.
        if(null == vaIcon)
        {
            // Looks in the classpath root first and then in the working directory, through
            // loadImage.
            vaIcon = loadImage("img/va.png");
        }
            return vaIcon;
    }


     /**
     * Creates the dialogs used by launcher.
     */
    private void initDialogs()
    {
        // Built once up front. The ABOUT command only makes it visible.
        aboutDialog = new AboutDialog(mainFrame);
        aboutDialog.setLocationRelativeTo(mainFrame);
    }

    /**
     * Sets up the Settings menu with a Proxy item and the Help menu with an About item. Both send
     * their command strings to this class's actionPerformed.
     */
    private void initMenus()
    {
        menuBar = new JMenuBar();

        settingsMenu = new JMenu("Settings");
        settingsMenu.setMnemonic(KeyEvent.VK_S);
        menuBar.add(settingsMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        menuBar.add(helpMenu);

        JMenuItem abtHlpMenuItem = new JMenuItem("About", KeyEvent.VK_A);

        abtHlpMenuItem.setActionCommand(ABOUT);
        abtHlpMenuItem.addActionListener(this);
        helpMenu.add(abtHlpMenuItem);

        JMenuItem proxySettingsItem = new JMenuItem("Proxy", KeyEvent.VK_P);

        proxySettingsItem.setActionCommand(SETTINGS_PROXY);
        proxySettingsItem.addActionListener(this);
        settingsMenu.add(proxySettingsItem);

        mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Passing false removes the bar entirely. Passing true puts back the same bar built in
     * initMenus.
     */
    public void ShowMenuBar(boolean bShow)
    {
        if(bShow)
        {
            mainFrame.setJMenuBar(menuBar);
        }
        else
        {
            mainFrame.setJMenuBar(null);
        }
    }

    /**
     * Reads VERSION from version.properties on the classpath, and falls back to the working
     * directory when it is not there or that load throws IOException. version is null if the key
     * is absent.
     */
    private static void readVersion() throws FileNotFoundException, IOException
    {
        ClassLoader cl = VirtualAssist.class.getClassLoader();
        Properties versions = new Properties();

        try
        {
            // A missing resource is thrown as FileNotFoundException, which is an IOException, so
            // the catch below falls back to the file in the working directory. If that load fails
            // too, the exception goes up to go.
            InputStream in = cl.getResourceAsStream("version.properties");
            if (in == null)
                throw new FileNotFoundException("version.properties");
            versions.load(in);
        } catch (IOException ignore)
        {
            versions.load(new FileInputStream("version.properties"));
        }

        VirtualAssist.version = versions.getProperty("VERSION");
    }

    /**
     * A name found on the classpath is loaded from its URL. Otherwise the same name is used as a
     * path relative to the working directory.
     */
    public static Image loadImage(String filename)
    {
        Image imgResult = null;
        /** try loading from root of classpath first */
        URL imgUrl =
                VirtualAssist.class.getClassLoader().getResource(filename);

        if (imgUrl != null)
        {
            imgResult = Toolkit.getDefaultToolkit().getImage(imgUrl);
        }
        /* otherwise load the image from the filesystem */
        else
        {
            imgResult = Toolkit.getDefaultToolkit().getImage(filename);
        }

        return imgResult;
    }

    /**
     * Tests the command against each constant in order, and a command that matches none of them is
     * ignored. Every branch except QUIT leaves the process running.
     */
    public void actionPerformed(ActionEvent ev)
    {
        String command = ev.getActionCommand();
        if (QUIT.equals(command))
        {
            // Shared memory, the semaphore and the connected flag are released before the socket
            // file is deleted and the process ends. Nothing after System.exit runs.
            vaControl.shm_remove();
            vaControl.sem_deallocate();
            vaControl.setConnected(0);
            File f = new File(SOCK_PATH);
            if(f.exists())
            {
               f.delete();
            }
            System.exit(0);
        }
        // log in pannel.
        else if (LOGIN.equals(command))
        {
            // Back to the login panel as disconnected. The chat dialog is hidden and emptied so a
            // new session starts without old messages.
            rootPanel.showGui("GUI_LOGIN");
            status = STATE_DISCONNECTED;
            chatDlg.setVisible(false);
            chatDlg.ClearText();
        }
        //logining pannel
        else if (LOGINING.equals(command))
        {
            // Moves to waiting: the chat and connection flags are cleared, the wait panel shows
            // the current user name, and the old chat is emptied.
            isChatOpen = false;
            isConnected = false;
            rootPanel.showGui("GUI_WAIT");
            rootPanel.setUserName(vaControl.getUserName());
            status = STATE_WAITTING;
            chatDlg.setVisible(false);
            chatDlg.ClearText();
        }
        //waitting pannel
        else if(WAITTING.equals(command))
        {
            // Switches to the end-support panel and marks the session connected, which changes
            // what windowClosing cleans up.
            rootPanel.showGui("GUI_ENDSUPPORT");
            status = STATE_CONNECTED;
        }
        else if(command.startsWith(TIMEPREFIX))
        {
            // Everything after the prefix is passed on as is.
            rootPanel.updateWaitTime(command.substring(TIMEPREFIX.length()));
        }
        else if(OPENCHAT.equals(command))
        {
            chatDlg.setVisible(true);
        }
        else if(CLOSECHAT.equals(command))
        {
            chatDlg.setVisible(false);
        }
        else if(APPENDCHAT.equals(command))
        {
            //just append the text, chattext global
            chatDlg.AppendText(chattext.trim());
            // Cleared after appending, so a repeated APPENDCHAT without new text appends an empty
            // string.
            chattext = "";
        }
        else if(GETPCCONTROL.equals(command))
        {
           HandleGetPcControl();
        }
        else if(REQUESTFULLCONTROL.equals(command))
        {
           HandleRequestFullControl();
        }
        else if(GIVEUPFULLCONTROL.equals(command))
        {
           HandleGiveupFullControl();
        }
        else if(SETTINGS_PROXY.equals(command))
        {
           // Opens the proxy settings form.
           ProxySettings.ShowProxySettings();
        }
        else if(ABOUT.equals(command))
        {
           //invoked by main launcher's 'About'
           aboutDialog.setVisible(true);
        }
        //update text in JLabel
        else if(UPDATEFULLCONTROL.equals(command))
        {
        	// Refreshes the full-control label after isFullControl changes.
        	rootPanel.setFullControlText();
        }
    }

    /**
     * Run through invokeLater in main, so go and all the Swing setup run on the event thread.
     */
    private static void createAndShowGUI()
    {
        VirtualAssist.getInstance().go();
    }

    /**
     * Reuses the dialog while isRequestCtlDlgExist is true, and otherwise builds a new one. The
     * flag is set at creation and cleared by windowClosed, which dispose triggers.
     */
    private void HandleGetPcControl()
    {
        if(isRequestCtlDlgExist)
        {
            requestCtlDlg.show();
        }
        else
        {
            requestCtlDlg = new JDialog(mainFrame, "Request Confirmation");

            isRequestCtlDlgExist = true;

            JLabel msgLabel = new JLabel("<html><p align=center>Allow technician control of your system?");
            msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
            msgLabel.setFont(
            		msgLabel.getFont().deriveFont(Font.PLAIN, 14f));

            JButton okBtn = new JButton("Ok");
            okBtn.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // OK sends rfbReleasePCControl and clears isViewonly only when in
                            // view-only mode. In both cases it refreshes the label and disposes
                            // the dialog.
                            if(isViewonly){
                                byte[] send = new byte[1];
                                send[0] = (byte)(rfbReleasePCControl);
                                isViewonly = false;
                                vaControl.sockWriteExact(send, 1);
                             }
                             rootPanel.setViewonlyText();
                             requestCtlDlg.dispose();
                        }
                    });

            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Cancel sends nothing. Disposing fires windowClosed, which allows the
                            // next request to build a new dialog.
                            requestCtlDlg.setVisible(false);
                            requestCtlDlg.dispose();
                        }
                    });

            //Lay out the buttons from left to right.
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(okBtn);
            buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPane.add(cancelBtn);
            buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 5));

            //Put everything together, using the panel's BorderLayout.
            //message
            JPanel p = new JPanel(new BorderLayout());
            p.add(msgLabel, BorderLayout.CENTER);
            p.add(buttonPane, BorderLayout.PAGE_END);

            p.setOpaque(true);

            requestCtlDlg.setContentPane(p);


            // The dialog is 300x150 and its top-left corner sits at a quarter of the screen size.
            // For example, on a 1920x1080 screen it goes to (480, 270).
            Dimension dialogSize = new Dimension(300,150);
            requestCtlDlg.setSize(dialogSize);
            requestCtlDlg.setVisible(true);
            Dimension screenSize = requestCtlDlg.getToolkit().getScreenSize();
            requestCtlDlg.setLocation((screenSize.width / 4), (screenSize.height / 4));

            // The listener is added after setVisible, and from then on windowClosed keeps the flag
            // in step with disposal.
            requestCtlDlg.addWindowListener(
            new WindowAdapter()
            {
                public void windowOpened(WindowEvent ev)
                {
                    isRequestCtlDlgExist = true;
                }

                public void windowClosed(WindowEvent ev)
                {
                       isRequestCtlDlgExist = false;
                }
            });
            }
    }

    /**
     * Same reuse pattern as HandleGetPcControl. Here, though, only windowOpened sets
     * isRequestFullControlExist, not the building code.
     */
    private void HandleRequestFullControl()
    {
        if(isRequestFullControlExist)
        {
            requestFullControlDlg.show();
        }
        else
        {
            requestFullControlDlg = new JDialog(mainFrame, "Request Full Control Permission");

            JLabel msgLabel = new JLabel("<html><p align=left>Grant full control permission?\n" +
                    "You will not receive prompts prior to certain actions such as file transfers if permission is granted.");

            msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
            msgLabel.setFont(
            		msgLabel.getFont().deriveFont(Font.PLAIN, 14f));

            JButton okBtn = new JButton("Ok");
            okBtn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Granting sets isFullControl before sending the rfbRequestFullControl
                        // byte, then refreshes the label and disposes the dialog.
                        isFullControl = true;
                        byte[] send = new byte[1];
                        send[0] = (byte)(rfbRequestFullControl);
                        vaControl.sockWriteExact(send, 1);
                        rootPanel.setViewonlyText();
                        requestFullControlDlg.dispose();
                    }
                });

            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Refusing clears isFullControl and sends the reject byte. The dialog
                        // closes the same way as on OK.
                        isFullControl = false;
                        byte[] send = new byte[1];
                        send[0] = (byte)(rfbRequestFullControlReject);
                        vaControl.sockWriteExact(send, 1);
                        rootPanel.setViewonlyText();
                        requestFullControlDlg.dispose();
                    }
                });

            //Lay out the buttons from left to right.
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
           buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(okBtn);
            buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPane.add(cancelBtn);
            buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 5));

            //Put everything together, using the panel's BorderLayout.
            //message
            JPanel p = new JPanel(new BorderLayout());
            p.add(msgLabel, BorderLayout.CENTER);
            p.add(buttonPane, BorderLayout.PAGE_END);

            p.setOpaque(true);

            p.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

            requestFullControlDlg.setContentPane(p);

            // Wider than the PC-control dialog, at 400x150, to fit the longer message. It is
            // placed at the same quarter-screen spot.
            Dimension dialogSize = new Dimension(400,150);
            requestFullControlDlg.setSize(dialogSize);
            requestFullControlDlg.setVisible(true);

            Dimension screenSize = requestFullControlDlg.getToolkit().getScreenSize();
            requestFullControlDlg.setLocation((screenSize.width / 4), (screenSize.height / 4));

            requestFullControlDlg.addWindowListener(new WindowAdapter()
                                    {
                                        public void windowOpened(WindowEvent ev)
                                        {
                                            isRequestFullControlExist = true;
                                        }

                                        public void windowClosed(WindowEvent ev)
                                        {
                                            isRequestFullControlExist = false;
                                        }
                                    });
        }
    }

    /**
     * Gives up full control with no dialog: the flag is cleared, the cancel byte is written and
     * the label is refreshed.
     */
    private void HandleGiveupFullControl()
    {
        isFullControl = false;
        byte[] send = new byte[1];
        send[0] = (byte)(rfbRequestFullControlCancel);
        vaControl.sockWriteExact(send, 1);
        rootPanel.setViewonlyText();
    }

    /**
     * The order matters: logging must exist before parseArgs logs, and the launch fields must be
     * filled before go reads them on the event thread.
     */
    public static void main(String[] args)
    {
        VirtualAssist.initLogging();
        VirtualAssist.getInstance().parseArgs(args);
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    createAndShowGUI();
                }
            });
    }

    /**
     * The vaparams file in the working directory comes first, then the one in the home directory.
     * When a file is read through, the command line is ignored and 0 is returned. The command line
     * is parsed only when neither file exists or reading throws.
     */
    private int parseArgs(String[] args)
   {
       /** Get parameters from vaparams. */
       try
       {
           String userHomeDir = System.getProperty("user.home");
           FileInputStream fstream = null;
           try
           {
               // If the home-directory file is missing too, that FileNotFoundException reaches the
               // outer catch and parsing moves on to the command line.
               fstream = new FileInputStream("vaparams");
           }catch(FileNotFoundException e)
           {
               fstream = new FileInputStream(userHomeDir + "/vaparams");
           }

           DataInputStream in = new DataInputStream(fstream);
           BufferedReader br = new BufferedReader(new InputStreamReader(in));

           String sLine;
           //read and load launch parameters.
           while ((sLine = br.readLine()) != null)
           {
               // No length check is made here, so a bare "action=" gives parseInt an empty string.
               // The NumberFormatException then sends parsing on to the command line, and any
               // fields already set keep their values.
               if (sLine.startsWith("action="))
               {
                   int app = Integer.parseInt(sLine.substring(7).trim());
                   if (app == 3)
                   {
                       loginType = LAUNCH_TYPE_REQUEST;
                   }
                   else if (app == 2)
                   {
                       loginType = LAUNCH_TYPE_DIRECT;
                   }
                   else if (app == 5)
                   {
                       loginType = LAUNCH_TYPE_EMAIL;
                   }
               }
               else if (sLine.startsWith("server=") && sLine.length() > 7)
               {
                   // The server is URL-decoded as UTF-8. For example, "my+host" becomes "my host"
                   // and "%41" becomes "A".
                   dServer = URLDecoder.decode(sLine.substring(7), "UTF-8");
               }
               else if (sLine.startsWith("port=") && sLine.length() > 5)
               {
                   // The value is trimmed before parsing. A value that is not a number throws here
                   // and switches parsing to the command line.
                   dPort = Integer.parseInt(sLine.substring(5).trim());
               }
               else if (sLine.startsWith("ticket=") && sLine.length() > 7)
               {
                   // The ticket, username, portal, support code and expert are kept as written.
                   // Only the server is decoded in file mode.
                   dTicket = sLine.substring(7);
               }
               else if (sLine.startsWith("username=") && sLine.length() > 9)
               {
                   dUsername = sLine.substring(9);
               }
               else if (sLine.startsWith("portalname=") && sLine.length() > 11)
               {
                   dPortal = sLine.substring(11);
               }
               else if (sLine.startsWith("supportcode=") && sLine.length() > 12)
               {
                   dSupportCode = sLine.substring(12);
               }
               else if (sLine.startsWith("expertname=") && sLine.length() > 11)
               {
                   dExpert = sLine.substring(11);
               }
           }
           // The reader is closed before the files are deleted.
           br.close();
            //NOTE: If it success, MUST delete this file before the end of supporting session.
           File f =  null;

           // After a successful read, both vaparams copies, vaautorun and the autostart desktop
           // entry are removed. A later start then finds no params file and reads the command
           // line.
           f = new File("vaparams");
           if (f.exists())
           {
              f.delete();
           }

           f = new File(userHomeDir + "/vaparams");
           if (f.exists())
           {
              f.delete();
           }

           f = new File(userHomeDir + "/vaautorun");
           if (f.exists())
          {
              f.delete();
          }

          f = new File(userHomeDir + "/.config/autostart/VirtualAssist.desktop");
          if (f.exists())
          {
              f.delete();
          }

          // This return skips the normalization at the end, so fields the file never set keep
          // their field initializers.
          return 0;
      } catch (FileNotFoundException e)
      {
          logger.info("Params file not exist, try to load parameters from command line.");
       } catch (Exception e)
       {
           logger.warning("Params file read failed, try to load parameters from command line: " + e.getMessage());
       }

       // Each long option maps to the same short letter, so --server and -s go through the same
       // case below.
       LongOpt[] longopts = new LongOpt[8];
       longopts[0] = new LongOpt("server", LongOpt.REQUIRED_ARGUMENT, null, 's');
       longopts[1] = new LongOpt("port", LongOpt.REQUIRED_ARGUMENT, null, 'd');
       longopts[2] = new LongOpt("ticket", LongOpt.REQUIRED_ARGUMENT, null, 't');
       longopts[3] = new LongOpt("user", LongOpt.REQUIRED_ARGUMENT, null, 'u');
       longopts[4] = new LongOpt("portal", LongOpt.REQUIRED_ARGUMENT, null, 'p');
       longopts[5] = new LongOpt("supportcode", LongOpt.REQUIRED_ARGUMENT, null, 'c');
       longopts[6] = new LongOpt("expert", LongOpt.REQUIRED_ARGUMENT, null, 'e');
       longopts[7] = new LongOpt("action", LongOpt.REQUIRED_ARGUMENT, null, 'a');

       // With "::", a short option takes only an attached value, as in "-sHOST", and otherwise
       // getOptarg is null. The long forms require a value, as in "--server HOST".
       Getopt g = new Getopt("VirtualAssist", args, "s::d::t::u::p::c::e::a::", longopts);

       int c;
       while ((c = g.getopt()) != -1)
       {
           switch (c)
           {
           case 's':
               try
               {
                   // The server is decoded only when a value was given. Without one it keeps its
                   // earlier value.
                   if(g.getOptarg()!=null)
                       dServer = URLDecoder.decode(g.getOptarg(), "UTF-8");
               }
               catch (UnsupportedEncodingException ex)
               {
                   logger.warning("UnsupportedEncodingException durring decoding URL");
               }
               break;
           case 'd':
               if(g.getOptarg()!=null)
               {
                  // A value that is not a number throws NumberFormatException, which nothing here
                  // catches, so startup stops before the GUI is built.
                  dPort = Integer.parseInt(g.getOptarg().trim());
               }
               break;
           case 't':
               // May set the field to null. The checks after the loop turn that into an empty
               // string.
               dTicket = g.getOptarg();
               break;
           case 'u':
               // Unlike the file path, the command-line username is URL-decoded when present.
               dUsername = g.getOptarg();
               try
               {
                   if(dUsername!=null)
                       dUsername = URLDecoder.decode(dUsername, "UTF-8");
               }
               catch (UnsupportedEncodingException ex)
               {
                   logger.warning("UnsupportedEncodingException durring decoding URL");
               }
                break;
            case 'p':
               dPortal = g.getOptarg();
               break;
           case 'c':
              dSupportCode = g.getOptarg();
              break;
           case 'e':
              dExpert = g.getOptarg();
              break;
           case 'a':
              // With no attached value the action counts as 0, which leaves loginType unchanged.
              int app = (g.getOptarg()==null) ? 0 : Integer.parseInt(g.getOptarg().trim());
              if(app == 3)
              {
                loginType = LAUNCH_TYPE_REQUEST;
              }
              else if(app == 2)
              {
                loginType = LAUNCH_TYPE_DIRECT;
              }
              else if(app == 5)
              {
                loginType = LAUNCH_TYPE_EMAIL;
              }
              break;
           // Getopt returns '?' for an unknown option. It is logged and parsing goes on.
           case '?':
              logger.warning("getopt return ?");
              break;
           default:
              logger.warning("getopt return :" + c);
           }
       }
       // Makes every string field non-null and the port positive, since go compares and passes
       // these values on without null checks. For example, "--port 0" ends up as 443.
       if(dServer == null)
       {
           dServer = "";
       }
       if(dPort <= 0)
       {
           dPort = 443;
       }
       if(dTicket == null)
       {
           dTicket = "";
       }
       if(dPortal == null)
       {
           dPortal = "";
       }
       if(dUsername == null)
       {
           dUsername = "";
       }
       if(dSupportCode == null)
       {
           dSupportCode = "";
       }
       if(dExpert == null)
       {
           dExpert = "";
       }

       return 0;
   }

    /**
     * Maps VALOGPRIORITY, case-insensitively, to a java.util.logging level: FATAL or ERROR become
     * SEVERE, WARN becomes WARNING, INFO or NOTICE become CONFIG, DEBUG becomes FINER and TRACE
     * becomes FINEST. An unset or unknown value gives INFO, so "debug" yields FINER and "verbose"
     * yields INFO.
     */
    private static void initLogging() {
        final String PRIORITY_ENV = "VALOGPRIORITY";
        String priorityString = System.getenv(PRIORITY_ENV);
        String logLevelString = "INFO";

        if (priorityString != null) {
            priorityString = priorityString.toUpperCase();

            if ("FATAL".equals(priorityString)
                    || "ERROR".equals(priorityString)) {
                logLevelString = "SEVERE";
            } else if ("WARN".equals(priorityString)) {
                logLevelString = "WARNING";
            } else if ("INFO".equals(priorityString)
                    || "NOTICE".equals(priorityString)) {
                logLevelString = "CONFIG";
            } else if ("DEBUG".equals(priorityString)) {
                logLevelString = "FINER";
            } else if ("TRACE".equals(priorityString)) {
                logLevelString = "FINEST";
            }
        }

        Logger rootLogger = Logger.getLogger("");
        // Every string this method produces is a standard level name, so Level.parse accepts it.
        Level logLevel = Level.parse(logLevelString.toUpperCase());

        /* Remove the default handlers */
        Handler[] handlers = rootLogger.getHandlers();

        // The root logger's handlers are removed, so only loggers under com.dalvivik print,
        // through the handler added below.
        for (int i = 0; i < handlers.length; i++) {
            rootLogger.removeHandler(handlers[i]);
        }

        // A single console handler with the custom formatter prints everything from the
        // com.dalvivik logger and its children.
        Formatter logFormatter = new VirtualAssistLogFormatter();
        Handler logHandler = null;

        logHandler = new ConsoleHandler();

        // Both the handler and the com.dalvivik logger get the level, and either one alone would
        // filter records.
        logHandler.setLevel(logLevel);
        logHandler.setFormatter(logFormatter);

        Logger comDalvivikLogger = Logger.getLogger("com.dalvivik");

        comDalvivikLogger.setLevel(logLevel);
        comDalvivikLogger.addHandler(logHandler);

        // logger is assigned only here, so nothing may log through it before this line.
        logger = Logger.getLogger(VirtualAssist.class.getName());
        logger.info("Logging initialized.");
    }

    /**
     * Writes each record as one line of date, level, logger name and raw message. The message is
     * not localized and its parameters are not filled in. Each throwable in the cause chain
     * follows, with "Caused by:" before every one after the first and each stack frame indented by
     * two spaces.
     */
    private static final class VirtualAssistLogFormatter extends Formatter {
        /**
         * Each formatter instance has its own date format, with the time zone at the end, for
         * example "2024-01-02 13:45:07 UTC".
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        String newline = System.getProperty("line.separator");

        public String format(LogRecord record) {
            StringBuffer sb = new StringBuffer();
            Throwable thrown = record.getThrown();
            boolean first = true;

            /* Format the message */
            sb.append(sdf.format(new Date(record.getMillis()))).append(
                    ' ').append(record.getLevel().getName()).append(' ').append(record.getLoggerName()).append(
                    ' ').append(record.getMessage()).append(newline);

            /* Add the stack trace */
            while (thrown != null) {
                // Marks every throwable after the first as the cause of the one printed before it.
                if (first == false) {
                    sb.append("Caused by:").append(newline);
                }

                sb.append(thrown.toString()).append(newline);

                StackTraceElement stack[] = thrown.getStackTrace();

                for (int i = 0; i < stack.length; i++) {
                    sb.append("  ").append(stack[i]).append(newline);
                }

                // Walks the chain until getCause returns null.
                thrown = thrown.getCause();
                first = false;
            }

            return sb.toString();
        }
    }

    /**
     * Returns null if version.properties has no VERSION key, and "(version unknown)" if reading it
     * failed in go.
     */
    public static String getVersion()
    {
        return version;
    }

    /**
     * Returns null until go has created the frame.
     */
    public JFrame getMainFrame()
    {
       return this.mainFrame;
    }

    /**
     * Shows the disclaimer as read-only wrapped text, with each "<br>" turned into a line break,
     * and returns the JOptionPane choice: YES_OPTION, NO_OPTION, or CLOSED_OPTION if the window is
     * closed. Callers treat anything but YES_OPTION as declining.
     */
    public static int ShowDisclaimerDialog(Component mainFrame, String disclaimer)
    {
        String text = "";
        text = disclaimer.replaceAll("<br>", System.getProperty("line.separator"));

        // The constructor takes rows and then columns, but the scroll pane's preferred size below
        // sets the visible area.
        JTextArea textArea = new JTextArea(400, 300);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setText(text);
        textArea.setBackground(mainFrame.getBackground());
        JScrollPane scrollPane = new JScrollPane(textArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The height depends on the original length, counted before the replacement. A
        // 300-character disclaimer gets a 500x200 view, and one of 512 characters or more gets
        // 500x400.
        if(disclaimer.length() < 512)
            scrollPane.setPreferredSize(new Dimension(500, 200));
        else
            scrollPane.setPreferredSize(new Dimension(500, 400));

        //Display the terms and conditions
        return JOptionPane.showConfirmDialog(mainFrame, scrollPane, "Accept Disclaimer?",
                                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,
                                    new ImageIcon(VirtualAssist.loadImage("img/status.png")));
    }
}
