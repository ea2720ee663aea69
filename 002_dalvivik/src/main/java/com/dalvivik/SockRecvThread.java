/*
 * Reads the socket stream of a remote session and turns each incoming message into a user
 * interface action, a dialog or a reply on the same socket. run first reads a length-prefixed
 * technician name, then loops: one type byte selects a handler, and each handler reads the rest of
 * its header and payload itself, so every field has to be consumed in order. Disconnect, reboot
 * and unknown types end the loop; the others return to it after a 10 ms pause. Dialogs shown here
 * block the loop, so no further message is read until the user answers.
 */
package com.dalvivik;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SockRecvThread implements Runnable
{
    /**
     * Set at the start of run rather than at construction. Every handler uses it, so none may be
     * called before run.
     */
    private VirtualAssistControl vaControl;
    
        //exit code to VirtualAssist for different purposes.
        final static int EXIT_NULL = 0;
        /**
         * Only EXIT_TECH and EXIT_REQUEUE cause an action in ReadDisconnectInfo; any other code is
         * read and ignored.
         */
        final static int EXIT_TECH = 1;
        final static int EXIT_CUST = 2;
        final static int EXIT_REQUEUE = 3;
        final static int EXIT_REBOOT = 4;
        final static int EXIT_CUST_ERROR = 5;
        final static int EXIT_RUNSERVICE = 6;
        
        //text chat control states
        final static int TC_START = 1;
        /**
         * TC_START and TC_CLOSE are handled when they arrive; TC_STARTED is only sent, as the
         * reply to TC_START.
         */
        final static int TC_STARTED = 2;
        final static int TC_CLOSE = 3;
        
        
        private static final Logger logger = Logger.getLogger(SockRecvThread.class.getName());
        
        /**
         * Writes a one-line launcher script in the user's home that runs the jar from currPath,
         * then an autostart desktop entry that executes that script. Returns false when currPath
         * is empty or any step fails, and true only after both files are written. currPath is
         * joined to the jar name with no separator, so it has to end with one.
         */
        private boolean GenerateAutorunFile()
        {
            if(VirtualAssistControl.currPath.equals(""))
                return false;
            String UserHome = System.getProperty("user.home");
            
            File autorunFile = new File(UserHome + "/vaautorun");
            try {
                // Existing files are deleted and recreated, so each call replaces both files
                // rather than appending to them.
                if(autorunFile.exists())
                    autorunFile.delete();
                autorunFile.createNewFile();
                
                String[] chmodcom = { "chmod", "u+x", UserHome + "/vaautorun" };
                // chmod runs as a separate process that is not waited for. Writing the file later
                // through FileWriter keeps its mode.
                Runtime.getRuntime().exec(chmodcom);
                
                FileWriter fstream;
                BufferedWriter out;
                try {
                    fstream = new FileWriter(UserHome + "/vaautorun");
                    out = new BufferedWriter(fstream); 
                    String jarPath = VirtualAssistControl.currPath + "VirtualAssist.jar";
                    out.write("java -jar \"" + jarPath + "\"");
                    out.newLine();
                    out.close();
                    fstream.close();
                }
                catch (Exception e1)
                {
                    logger.warning(e1.getMessage());
                    return false;
                }
                
                String autostartPath = UserHome + "/.config/autostart/";
                File file = new File(autostartPath);
                
                // mkdirs also creates the .config folder when it is absent. A failure aborts with
                // false before the desktop entry is made.
                if(!file.exists())
                {
                    if(!file.mkdirs())
                    {
                        logger.warning("Failed to create autostart folder.");
                        return false;
                    }
                }
                File desktopFile = new File(autostartPath + "VirtualAssist.desktop");
                if(desktopFile.exists())
                    desktopFile.delete();
                desktopFile.createNewFile();
                
                chmodcom = new String[] { "chmod", "u+x", autostartPath + "VirtualAssist.desktop" };
                Runtime.getRuntime().exec(chmodcom);

                try {
                    fstream = new FileWriter(autostartPath + "VirtualAssist.desktop");
                    out = new BufferedWriter(fstream); 
                    String autorunPath = UserHome + "/vaautorun";
                    out.write("[Desktop Entry]");
                    out.newLine(); 
                    out.write("Type=Application");
                    out.newLine(); 
                    // The path is quoted so a home directory that contains spaces still resolves.
                    out.write("Exec=\"" + autorunPath + "\"");
                    out.newLine(); 
                    out.write("X-GNOME-Autostart-enabled=true");
                    out.newLine(); 
                    out.write("Name=Secure Virtual Assist");
                    out.newLine(); 
                    out.write("Comment=Secure Virtual Assist Autostart Application");
                    out.newLine(); 
                    out.write("Hidden=false");
                    out.newLine(); 
                    out.write("NoDisplay=false");
                    out.newLine(); 
                    out.close();
                    fstream.close();
                    return true;
                }
                catch (Exception e2)
                {
                    logger.warning(e2.getMessage());
                    return false;
                }
            } catch (SecurityException e0) {
                logger.warning("User may not have permission to create file.");
                return false;
            } catch (IOException e1) {
                logger.warning("Generate Autorun file failed!");
                return false;
            }
        }
        
        
    /**
     * Reads a one-byte exit code and then a 16-bit and a 32-bit field. Only the exit code decides
     * what happens.
     */
    private void ReadDisconnectInfo()
    {
        int exitcode, idletime, idleminute;
        exitcode = vaControl.sockReadU8();
        idletime = vaControl.sockReadU16();
        idleminute = vaControl.sockReadU32();
        
        switch(exitcode)
        {
            case EXIT_TECH:
                VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") ); 
                break;
                
            case EXIT_REQUEUE:
                // The flag is set before the monitor starts because its loop runs only while
                // isWaitting is true. run returns after this handler, so this reader ends and the
                // new monitor polls for the next session.
                VirtualAssist.isWaitting = true;
                StatusChangeMonitorThread statusMonitor = new StatusChangeMonitorThread();
                Thread monitorThread = new Thread(statusMonitor);
                monitorThread.start();
                VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "logining"));
                vaControl.setConnected(0);
                break;
        }
    }
    
    /**
     * Reads a subtype and two more bytes. TC_START fires the oepnchat action and answers with
     * TC_STARTED, TC_CLOSE fires closechat, and other subtypes do nothing.
     */
    private void ReadTextChatCtlInfo()
    {
        int subtype;
        int reserved8;
        int reserved162;
    
        subtype  = vaControl.sockReadU8();
        reserved8  = vaControl.sockReadU8();
        reserved162  = vaControl.sockReadU8();
        switch(subtype)
        {
            case TC_START: 
                logger.info("chat  started");
                VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "oepnchat") );
                
                WriteTextChatCtlInfo(TC_STARTED);
                
                break;
            case TC_CLOSE: 
                 VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "closechat") );
                 break;
                
        }
        
    }
    
    /**
     * Reads a subtype, a 16-bit field and a 32-bit text length. Example: a length of 5 reads five
     * bytes that become the chat text; 0 or less reads nothing and changes nothing.
     */
    private void ReadTextChatInfo()
    {
        int subtype;
        int techheaderlen;
        int datalen;
        byte bytes[];
        
        subtype  = vaControl.sockReadU8();
        techheaderlen  = vaControl.sockReadU16();
        datalen  = vaControl.sockReadU32();
        
        if(datalen > 0)
        {
            bytes = vaControl.sockReadExact(datalen);
            
            // The text is passed through a static field that the appendchat action uses, so it is
            // set before the action fires. The bytes decode with the platform default charset.
            VirtualAssist.chattext = new String(bytes);
            VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "appendchat") );
        }
        
    }
    
    
    
    /**
     * Handles file-transfer messages: a one-byte kind, a 16-bit operation, and 32-bit data and
     * extra lengths, then the two payloads. Both payloads are read before the kind is checked, so
     * messages of an unhandled kind are still fully consumed.
     */
    private void ReadFileTransferInfo()
    {
        int type = 0, ro = 0, datalen = 0, extralen = 0, op = 0;
        byte data[] = null, extradata[] = null;
        
        type = vaControl.sockReadU8();
        op = vaControl.sockReadU16();
        datalen = vaControl.sockReadU32();
        extralen = vaControl.sockReadU32();
        
        // ro records the direction for the reply: operation 7 gives 2, 8 gives 1, and anything
        // else gives 0.
        if (op == 7) ro = 2; /* Download */
        else if (op == 8) ro = 1; /* Upload */
        
        if (datalen > 0)
                data = vaControl.sockReadExact(datalen);
        if (extralen > 0)
                extradata = vaControl.sockReadExact(extralen);
        
        switch (type)
        {
            // Under rfbCommand only rfbCFileDelete acts. The extra payload is the path: it is
            // shown to the user and deleted only after Yes, and only if it exists.
            case VirtualAssist.rfbCommand: // file delete
                switch (op)
                {
                    case VirtualAssist.rfbCFileDelete:
                            if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                                    null,
                                    "The technician wishes to delete a file on your system. Do you wish to allow the deletion?\n\n  " +
                                            new String(extradata), "Warning", JOptionPane.YES_NO_OPTION))
                           {
                                File ftmp;

                                ftmp = new File(new String(extradata));
                                if (ftmp.exists())
                                        ftmp.delete();
                            }
                        return;
                    default:
                        return;
                }
            case VirtualAssist.rfbRequestRemoteConfirm: // transfer request
            {   
                // Reply layout: byte 0 is the file-transfer type, byte 1 is accept or refuse, byte
                // 2 is the direction from ro, byte 3 is zero, bytes 4 to 7 hold the data length
                // and bytes 8 to 11 the extra length, each little-endian.
                byte []resp = new byte[12];
                String prompt;

                if (op == 7) prompt = "The technician wishes to transfer file to your system. Do you wish to allow this transfer?\n\n " + new String(data);
                else if (op == 8) prompt = "The technician wishes to transfer file from your system. Do you wish to allow this transfer?\n\n" + new String(data);
                else prompt = "File Transfer warning";
                
                if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                            null,
                            prompt, "Warning", JOptionPane.YES_NO_OPTION))
                {
                    resp[0] = (byte) VirtualAssist.rfbFileTransfer;
                    resp[1] = (byte) VirtualAssist.rfbRemoteConfirm; // accept
                }
                else
                {
                    resp[0] = (byte) VirtualAssist.rfbFileTransfer;
                    resp[1] = (byte) VirtualAssist.rfbFileTransferRefuse; // reject
                    // Example: refusing an upload with 20 data bytes sends a data length of 0, an
                    // extra length of 20, and those 20 bytes. In every other case both payloads go
                    // back with the lengths they arrived with.
                    if ( ro == 1 )
                    {
                        // a rejected upload echoes the data back as extra data
                        extralen = datalen; 
                        datalen = 0;
                        if(extralen > 0)
                        {
                            extradata = Arrays.copyOf(data, extralen);
                        }
                        
                    }
                }
                resp[2] = (byte) ( ro & 0xff);
                resp[3] = (byte) 0;
                // Example: 300 is sent as 0x2C, 0x01, 0, 0. A length of zero or less is sent as
                // four zero bytes.
                if(datalen > 0)
                {
                    resp[4] = (byte)(datalen & 0xff);
                    resp[5] = (byte) ((datalen >> 8)&0xff);
                    resp[6] = (byte) ((datalen >> 16)&0xff);
                    resp[7] = (byte) ((datalen >> 24)&0xff);
                }
                else
                {
                    resp[4] = (byte)(0);
                    resp[5] = (byte)(0);
                    resp[6] = (byte)(0);
                    resp[7] = (byte)(0);
                }
                
                if(extralen > 0)
                {
                    resp[8] = (byte)(extralen & 0xff);
                    resp[9] = (byte) ((extralen >> 8)&0xff);
                    resp[10] = (byte) ((extralen >> 16)&0xff);
                    resp[11] = (byte) ((extralen >> 24)&0xff);
                    
                }
                else
                {
                    resp[8] = (byte)(0);
                    resp[9] = (byte)(0);
                    resp[10] = (byte)(0);
                    resp[11] = (byte)(0);
                }
                // The header goes first, then the data, then the extra data, the same order as the
                // lengths in the header.
                vaControl.sockWriteExact(resp, resp.length);
                if( datalen > 0 )
                {
                    vaControl.sockWriteExact(data, datalen);
                }
                if( extralen > 0 )
                {
                    vaControl.sockWriteExact(extradata, extralen);
                }
                break;
            }
        }
        
    }
    
    
    /**
     * Sends a 4-byte chat control message: the chat control type, the given state and two zero
     * bytes.
     */
    private void WriteTextChatCtlInfo(int _state)
    {
            byte send[] = new byte[4];
            send[0] = (byte) VirtualAssist.rfbTextChatCtl; // chat control
            send[1] = (byte) _state;
            send[2] = (byte) 0;
            send[3] = (byte) 0;
            vaControl.sockWriteExact(send, 4);
    }
    /**
     * Sends an 8-byte disconnect message: the disconnect type, then 2, then six zero bytes.
     */
    private void WriteDisconnectInfo()
    {
        byte send[] = new byte[8];
        
        send[0] = (byte) VirtualAssist.rfbDisconnect; // disconnect
        send[1] = 2; 
        
        send[2] = 0; 
        send[3] = 0; 
        
        send[4] = 0; 
        send[5] = 0; 
        send[6] = 0; 
        send[7] = 0; 
        vaControl.sockWriteExact(send, 8);
    }
    
    /**
     * Reads one status byte: 1 warns that a file transfer is still running, 2 fires the
     * giveupfullcontrol action, and any other value does nothing.
     */
    private void ReadGiveupFullControlInfo()
    {
        int status = vaControl.sockReadU8();
        
        if(status == 1)
        {
            JOptionPane.showMessageDialog(null,
                   "Transferring files, please wait until the operation is finished.",
                   "Warning",
                   JOptionPane.WARNING_MESSAGE);
        }
        else if(status == 2)
        {
            VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "giveupfullcontrol") );
        }
    }
    
    public void run()
    {
        vaControl = VirtualAssistControl.getInstance();
        int type;
        int len;
        byte bytes[];
        
        // The session opens with a length byte and that many bytes of technician name. A length of
        // 0 leaves TechName as it was.
        len = vaControl.sockReadU8();
        if(len > 0)
        {
            bytes = vaControl.sockReadExact(len);
            VirtualAssist.TechName = new String(bytes);
        }
        
        while( true )
        {
            // Any value that no case below matches is logged, quits the application and ends the
            // reader.
            type = vaControl.sockReadU8(); 
            switch(type)
            {
                case VirtualAssist.rfbFileTransfer: // file transfer
                    ReadFileTransferInfo();
                    break;
                case VirtualAssist.rfbTextChat: // chat text
                    ReadTextChatInfo();
                    break;
                case VirtualAssist.rfbDisconnect: // disconnect
                    ReadDisconnectInfo();
                    return ;
                case VirtualAssist.rstReboot: // reboot
                    // Reboot only writes the autostart files and asks the user to reboot by hand.
                    // The result of GenerateAutorunFile doesn't change what follows.
                    GenerateAutorunFile();
                    JOptionPane.showMessageDialog(null, "Auto reboot not supported on linux, please reboot the system manually.");
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") );
                    return ;
                case VirtualAssist.rfbTextChatCtl: // chat control
                    ReadTextChatCtlInfo();
                    break;
                case VirtualAssist.rfbGiveupFullControl: // give up full control
                    ReadGiveupFullControlInfo();
                    break;
                    
                case VirtualAssist.rfbRequestFullControl: // start assist
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "requestfullcontrol") );
                    break;
                case VirtualAssist.rfbGetPcControl: // grab PC screen
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "getpccontrol") );
                    break;
                default:
                    logger.warning("Unhandled type:" +type);
                    VirtualAssist.getInstance().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit") );
                    return ;
            }
            // An interrupt ends the pause early and is only printed; the loop goes on.
            try{
               Thread.sleep(10);
            }catch(              
                InterruptedException e    
                ){
                e.printStackTrace();
            }
            
        }
    }
}
