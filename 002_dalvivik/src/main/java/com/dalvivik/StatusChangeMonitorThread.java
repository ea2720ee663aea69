/*
 * Polls the customer's status through the shared control once a second while
 * VirtualAssist.isWaitting is true, and moves the application on as the status changes. A query
 * error or the disconnected state sends the user back to login, and waiting reports the wait time.
 * The disclaimer state asks for consent, and the ready state sets up the remote session and starts
 * the socket reader, key-press hook and IPC threads before returning. Any other status, such as
 * GUEST_STATE_ACTIVE, just polls again.
 */
package com.dalvivik;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class StatusChangeMonitorThread implements Runnable
{
    private VirtualAssistControl vaControl = VirtualAssistControl.getInstance();
    
    public static final int GUEST_STATE_DISCONNECTED = 0;
    public static final int GUEST_STATE_WAITING = 1;
    public static final int GUEST_STATE_READY = 2;
    public static final int GUEST_STATE_ACTIVE = 3;
    public static final int GUEST_STATE_DISCLAIMER = 4;
    
    /**
     * Reader thread for the session, set only once the ready state gets past its launch, connect
     * and init steps.
     */
    Thread readsockthread;
    SockRecvThread sockRecv;
    
    private static final Logger logger = Logger.getLogger(StatusChangeMonitorThread.class.getName());
    
    
    public void run()
    {
        while (VirtualAssist.isWaitting) {

            // -1 is the control's error result; each other handled value is one of the guest
            // states above.
            switch (vaControl.queryCustomerStatus()) {
                case -1:
                    logger.warning("Error happen when queryCustomerStatus, please login again.");
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "login") );
                    return;
                    
                case GUEST_STATE_DISCONNECTED:
                    logger.info("You have been disconnected from the server. Please request help again if you need additional service.\n");
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "login") );
                    return;
                    
                case GUEST_STATE_WAITING:
                    String minute = vaControl.getWaitTime();
                    // The wait time reaches the UI inside the action command itself, as TIME:
                    // followed by the value.
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "TIME:" + minute) );
                    break;
                
                case GUEST_STATE_DISCLAIMER:
                    int ret = VirtualAssist.ShowDisclaimerDialog(VirtualAssist.getInstance().mainFrame, vaControl.getDisclaimer());
                    // Yes accepts through supportNoviceinvoke(1) and keeps polling. No logs out,
                    // clears the flag so the loop ends after the next pause, and quits.
                    if( JOptionPane.YES_OPTION == ret ) {
                        vaControl.supportNoviceinvoke(1);
                    } else {
                        vaControl.logoutSslvpn();
                        VirtualAssist.isWaitting = false;
                        VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit"));
                    }
                    break;
                    
                    
                case GUEST_STATE_READY:
                    // The pid of the launched x11vnc is kept in VirtualAssist. A value of zero or
                    // less means the launch failed, and nothing else is set up.
                    VirtualAssist.pid = vaControl.launchX11vnc(VirtualAssistControl.currPath);
                    if( VirtualAssist.pid <= 0 ) {
                        logger.severe("launch x11vnc failed");
                        VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") );
                        return;
                    }
                    
                    try{
                       // A fixed three-second pause separates the launch from the socket connect;
                       // no readiness check is made.
                       Thread.sleep(3000);
                    }catch(              
                        InterruptedException e    
                        ){
                        e.printStackTrace();
                    }
                    int sockfd = vaControl.sockUnixConnect("/tmp/vasaclinux");
                    if( sockfd <= 0 ) {
                        logger.severe("connect to Unix socket failed");
                        VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") );
                        return;
                    }
                    
                    // On failure, the launched process is cleaned up by its pid before quitting.
                    int res = vaControl.sendInitParameters();
                    if( res <= 0 ) {
                        logger.warning("send init parameters failed");
                        vaControl.cleanupX11vnc(VirtualAssist.pid);
                        VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") );
                        return;
                    }
                    
                    // Order: start the socket reader, fire the waitting action, clear the flag and
                    // mark the connection, then start the hook and IPC threads. return ends
                    // polling for this session, and a requeue later starts a new monitor.
                    sockRecv = new SockRecvThread();
                    readsockthread = new Thread(sockRecv);
                    readsockthread.start();
                        
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "waitting") );
              
                    VirtualAssist.isWaitting = false;
                    vaControl.setConnected(1);
                    KeyPressHookThread keyhook = new KeyPressHookThread();
                    Thread hookthread = new Thread(keyhook);
                    hookthread.start();
                    IpcDeamonThread ipcThread = new IpcDeamonThread();
                    ( new Thread(ipcThread) ).start();
                    return;
            }
              // The one-second poll interval. An interrupt is logged and polling continues.
              try{
               Thread.sleep(1000);
            }catch(              
                InterruptedException e    
                ){
                logger.severe("StatusChangeMonitorThread InterruptedException while sleep()");
                e.printStackTrace();
            }
        }
    }
}
