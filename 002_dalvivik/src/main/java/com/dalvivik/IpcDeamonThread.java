/*
 * Serves yes/no questions from another process through a semaphore and a shared-memory block, both
 * reached through the shared control instance. run first deallocates any existing semaphore, then
 * allocates and initializes a new one, and ends at the first failure. Each request is then handled
 * in turn: wait on the semaphore, read a type byte, answer in place in the same block, and post
 * the semaphore so the other side can read the reply. A failed wait, read or post ends the thread.
 */
package com.dalvivik;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class IpcDeamonThread implements Runnable
{
    private VirtualAssistControl vaControl = VirtualAssistControl.getInstance();
    private static final Logger logger = Logger.getLogger(IpcDeamonThread.class.getName());
    
    /**
     * Request type read from offset 0 of the block. Any other value is logged, no reply is
     * written, and the semaphore is still posted.
     */
    public static final int IPC_YESNO = 1;
    
    public void run()
    {
        vaControl.sem_deallocate();
        
        if( -1 == vaControl.sem_allocation() ) {
            logger.warning("IPC allocation failed!");
            return;
        }
        
        if( 0 == vaControl.sem_initialize() ) {
            logger.warning("IPC initialize failed!");
            return ;
        }
        
        while(true) {
            if( 0 == vaControl.sem_wait() ) {
                return ;
            }
            
            int type, length;
            byte buffer[];
            buffer = vaControl.shm_read(1, 0);
            if( buffer == null ) {
                logger.severe("IPC shm_read type failed!");
                return ;
            }
            type = buffer[0];
            switch( type ) {
                case IPC_YESNO:
                    // message length is a little-endian 16-bit value at offset 1
                    buffer = vaControl.shm_read(2, 1);
                    if( buffer == null ) {
                        return ;
                    }
                    // Example: bytes 0x10 then 0x00 give 16. The sum of two masked bytes can't be
                    // negative, so only 0 is rejected here.
                    length = ((buffer[1]&0xff) << 8) + (buffer[0]&0xff);
                    if( length <= 0 ) {
                        logger.severe("IPC message length is:" + length);
                        return ;
                    }
                        
                    buffer = vaControl.shm_read(length, 3);
                    // an unreadable question is answered No, so the peer is not left waiting
                    int retval = (buffer == null) ? JOptionPane.NO_OPTION : JOptionPane.showConfirmDialog(null, new String(buffer), "Warning", JOptionPane.YES_NO_OPTION);
                    // The reply overwrites offsets 0 to 3: the type, then 1 and 0, then 1 for Yes
                    // or 2 for any other result, including a closed dialog.
                    byte bytes[] = new byte[4];
                    bytes[0] = (byte)type;
                    bytes[1] = 1;
                    bytes[2] = 0;
                    bytes[3] = (JOptionPane.YES_OPTION==retval)?(byte)1:(byte)2;
                    
                    vaControl.shm_write(bytes, 4, 0);
                    break;
                    
                default:
                    logger.severe("Not supported IPC type:" + type);
                    break;
            }
            
            if( 0 == vaControl.sem_post() ) {
                logger.severe("IPC post failed!");
                return ;
            }
        }
    }

}
