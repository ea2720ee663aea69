/*
 * Keeps one frame's content on a single root panel and swaps in one of three child panels, all
 * built once in the constructor: login, waiting or end-of-support. showGui clears the root panel
 * and adds the chosen child. It then sets the frame's size, position, title, menu bar visibility
 * and default button to suit that state. Entering the waiting state stops the end-support panel's
 * session check, and entering end-support starts it. The other public methods pass wait time, name
 * and access-mode text on to the matching child.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class VirtualAssistRootPanel extends JPanel {
    /**
     * The three GUI_ keys are the values showGui acts on; any other string leaves the root panel
     * empty, though it is still revalidated.
     */
    public static final String GUI_LOGIN = "GUI_LOGIN";

    public static final String GUI_WAIT = "GUI_WAIT";

    public static final String GUI_ENDSUPPORT = "GUI_ENDSUPPORT";

    public static final int PAD = 5;

    private JFrame frame;

    private JPanel contentPanel;

    private LoginPanel loginPanel;

    private WaitPanel waitPanel;

    private EndSupportPanel endSupportPanel;

    private HashMap panels;

    private static final Logger logger = Logger.getLogger(VirtualAssistRootPanel.class.getName());

    /**
     * The frame is locked to a fixed size, and the login panel is added without the sizing, title
     * and default button that showGui(GUI_LOGIN) applies.
     */
    public VirtualAssistRootPanel(JFrame frame) {
        this.frame = frame;
        this.frame.setResizable(false);
        contentPanel = new JPanel();
        loginPanel = new LoginPanel();
        waitPanel = new WaitPanel();
        endSupportPanel = new EndSupportPanel();

        add(loginPanel, BorderLayout.CENTER);
    }

    private void addPanel(JPanel panel, String panelName) {
        contentPanel.add(panel, panelName);
        panels.put(panelName, panel);
    }

    /**
     * Replaces the current content with the panel for the given GUI state
     * and adjusts the frame accordingly.
     */
    public void showGui(String whichPanel) {
        logger.fine("showGui(" + whichPanel + ")");
        // Runs before the key is checked, so a null key throws NullPointerException at the equals
        // call after the old content is already gone.
        this.removeAll();
        if (whichPanel.equals(GUI_LOGIN)) {
            this.add(loginPanel, BorderLayout.CENTER);
            frame.repaint();
            VirtualAssist.getInstance().ShowMenuBar(true);
            // The preferred size must be set before centerScreen, because centerScreen positions
            // the frame from it.
            frame.setPreferredSize(new Dimension(400,200));
            this.centerScreen();
            frame.pack();
            this.requestFocus();
            frame.setTitle("Secure Virtual Assist Login " + VirtualAssist.getVersion());                        
            // Pressing Enter on the login screen fires the login button.
            getRootPane().setDefaultButton(loginPanel.btLogin);
        }
        else if (whichPanel.equals(GUI_WAIT)) {
            this.add(waitPanel, BorderLayout.CENTER);
            frame.repaint();
            VirtualAssist.getInstance().ShowMenuBar(false);
            frame.setPreferredSize(new Dimension(560,290));
            waitPanel.ShowTicket();
            waitPanel.hideChangeName();
            this.centerScreen();
            frame.pack();
            this.requestFocus();
            frame.setTitle("Waiting");
            getRootPane().setDefaultButton(null);
            // The end-support session check is stopped when the app goes back to waiting, so it
            // does not keep running behind this screen.
            endSupportPanel.stopSessionCheck();
        }
        else if (whichPanel.equals(GUI_ENDSUPPORT)) {
            this.add(endSupportPanel, BorderLayout.CENTER);
            frame.setPreferredSize(new Dimension(200,300));
            // This branch sets explicit bounds and does not pack or center; on a 1920x1080 screen
            // the frame goes to (1720, 780).
            Dimension sd=this.getToolkit().getScreenSize();
            // place the frame in the bottom-right corner of the screen
            frame.setBounds(sd.width - 200, sd.height - 300, 200, 300);
            frame.setTitle("Secure Virtual Assist");
            endSupportPanel.startSessionCheck(6);
            getRootPane().setDefaultButton(null);
        }
        // Revalidating makes the layout pick up the swapped child panel.
        this.revalidate();
        this.repaint();
    }
    
    public void updateWaitTime(String time)
    {
    	waitPanel.updateWaitTime(time);
    }

    public void setUserName(String name) {
        waitPanel.setUserName(name);
    }

    public void setViewonlyText() {
        endSupportPanel.setViewonlyText();        
    }

    public void setFullControlText() {
        endSupportPanel.setFullControlText();
    }
    
	/**
	 * Sizes the frame from its preferred size, which the following pack applies. On a 1920x1080
	 * screen, a 400x200 frame is put at (760, 440).
	 */
	public void centerScreen() {
		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = new Rectangle(frame.getPreferredSize());
		frame.setBounds((dim.width - abounds.width) / 2, 
	            (dim.height - abounds.height) / 2, 
	             abounds.width, abounds.height);
		this.requestFocus();
	}
}
