/*
 * Gives the control instance's key-press listener a thread of its own; run ends when
 * keyPressListen returns.
 */
package com.dalvivik;

import java.util.logging.Logger;

public class KeyPressHookThread implements Runnable
{

    private VirtualAssistControl vaControl = VirtualAssistControl.getInstance();
    private static final Logger logger = Logger.getLogger(KeyPressHookThread.class.getName());

    @Override
    public void run()
    {
        vaControl.keyPressListen();
    }

}
