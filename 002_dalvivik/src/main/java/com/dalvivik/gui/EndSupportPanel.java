package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;
import com.dalvivik.VirtualAssistControl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * EndSupportPanel
 * This is the dialog that appears after connecting to a remote
 * system, allowing the user to end the session.
 */
public class EndSupportPanel extends JPanel implements ActionListener
{
	private VirtualAssistControl vaControl;

	/* The three types of actions for buttons */
	public final static String QUIT = "quit";
	public final static String VIEWONLY = "viewonly";
	public final static String CHAT = "chat";

	/**
	 * Same value as the first byte that WriteTextChatCtlInfo writes.
	 */
	static final int rfbTextChatCtl = 83;

	/* Text Chat Ctl */
	static final int TC_START = 1;
	static final int TC_STARTED = 2;
	static final int TC_CLOSE = 3;

	/* Buttons */
	JButton btQuit;
	JButton btViewonly;
	JButton btTextChat;
	JTextArea taFullControl;
	JTextArea taText;

	private static final Logger logger = Logger.getLogger(EndSupportPanel.class
			.getName());

	Timer timer = null;

	/**
	 * The first check runs after 5 seconds, then every interval seconds. interval must be
	 * positive, because java.util.Timer rejects a period of zero or less.
	 */
	public void startSessionCheck(int interval)
	{
		timer = new Timer();
		timer.schedule(new CheckSessionValidity(), 5000, interval * 1000);
	}

	/**
	 * Does nothing if no check was started or it was already stopped. The timer reference is
	 * cleared so a later start creates a new Timer.
	 */
	public void stopSessionCheck()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Runs on the Timer's own thread, not the Swing event thread. Any nonzero result from
	 * verifySessionValidity counts as an expired session and runs the same path as the Exit
	 * button.
	 */
	class CheckSessionValidity extends TimerTask
	{
		public void run()
		{
			if (0 != vaControl.verifySessionValidity(""))
			{
				logger.warning("Session expired, application will be forced to quit.");
				actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "quit"));
			}
		}
	}

	/**
	 * Constructor Just sets up a display with three buttons - Status
	 * (View Only / Active / Trusted), Open Chat Dialog and Quit
	 */
	public EndSupportPanel()
	{
		// Resizes the main frame as a side effect of building this panel.
		VirtualAssist.getInstance().getMainFrame().setSize(new Dimension(200, 300));

		btQuit = new JButton("Exit Virtual Assist", new ImageIcon(
				VirtualAssist.loadImage("img/exit.png")));
		btViewonly = new JButton("Status [Trusted]", new ImageIcon(
				VirtualAssist.loadImage("img/status.png")));
		btTextChat = new JButton("Open Chat Dialog", new ImageIcon(
					VirtualAssist.loadImage("img/chat.png")));

		/* Format the insets for the buttons */
		Insets buttonMarginInsets = new Insets(2, 5, 2, 5);

		/* Set Full Control Text */
		taFullControl = new JTextArea("    Press Ctrl-Alt-U to\nchange to Active Status");
		
		/* Set View Extra Text */
		JSeparator sepHrizontal = new JSeparator(JSeparator.HORIZONTAL); 
		taText = new JTextArea("No prompts will occur\nwhile in Trusted Status");
		taText.setRows(2);

		/* Set up the layout of the panel */
		/* The buttons are displayed in order vertically */
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		p.add(Box.createRigidArea(new Dimension(0, 10)));
		p.add(btViewonly);
		p.add(Box.createRigidArea(new Dimension(0, 20)));
		p.add(btTextChat);
		p.add(Box.createRigidArea(new Dimension(0, 20)));
		p.add(btQuit);
		p.add(Box.createRigidArea(new Dimension(0, 10)));

		/* Set the size. The font size, margins, and panel align 
		 * Might need to change for different platforms */
		btQuit.setMinimumSize(new Dimension(180, 30));
		btQuit.setMaximumSize(new Dimension(180, 30));
		btQuit.setPreferredSize(new Dimension(180, 30));
		btQuit.setFont(new Font("Helvetica", Font.BOLD, 10));
		btQuit.setMargin(buttonMarginInsets);
		btQuit.setAlignmentX(Component.CENTER_ALIGNMENT);

		btViewonly.setMinimumSize(new Dimension(180, 30));
		btViewonly.setMaximumSize(new Dimension(180, 30));
		btViewonly.setPreferredSize(new Dimension(180, 30));
		btViewonly.setFont(new Font("Helvetica", Font.BOLD, 10));
		btViewonly.setMargin(buttonMarginInsets);
		btViewonly.setAlignmentX(Component.CENTER_ALIGNMENT);

		btTextChat.setMinimumSize(new Dimension(180, 30));
		btTextChat.setMaximumSize(new Dimension(180, 30));
		btTextChat.setPreferredSize(new Dimension(180, 30));
		btTextChat.setFont(new Font("Helvetica", Font.BOLD, 10));
		btTextChat.setMargin(buttonMarginInsets);
		btTextChat.setAlignmentX(Component.CENTER_ALIGNMENT);

		/* Set up the text next to the buttons */
		JPanel textPanel = new JPanel();
		taText.setEditable(false);
		taText.setBackground(p.getBackground());
		taText.setAlignmentX(Component.CENTER_ALIGNMENT);
		textPanel.add(taText);

		JPanel fullControlPanel = new JPanel();
		taFullControl.setEditable(false);
		taFullControl.setBackground(p.getBackground());
		taFullControl.setAlignmentX(Component.CENTER_ALIGNMENT);
		fullControlPanel.add(taFullControl);

		/* Attach the action listeners to these buttons */
		btQuit.setActionCommand(QUIT);
		btQuit.addActionListener(this);

		btViewonly.setActionCommand(VIEWONLY);
		btViewonly.addActionListener(this);

		btTextChat.setActionCommand(CHAT);
		btTextChat.addActionListener(this);
			
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				
		add(p);
		add(fullControlPanel);
		add(sepHrizontal);		
		add(textPanel);

		vaControl = VirtualAssistControl.getInstance();
	}

	/**
	 * View-only hides both hint areas. Otherwise the label shows Trusted or Active according to
	 * isFullControl, and the hints are shown again.
	 */
	public void setViewonlyText()
	{
		if (VirtualAssist.isViewonly)
		{
			btViewonly.setText("Status [View Only]");
			taFullControl.setVisible(false);			
			taText.setVisible(false);							
		}
		else
		{
			if (VirtualAssist.isFullControl)
				btViewonly.setText("Status [Trusted]");
			else
				btViewonly.setText("Status [Active]");
			setFullControlText();							
		}
	}
	
	/**
	 * The hint names the status that Ctrl-Alt-U switches to, which is always the opposite of the
	 * current one.
	 */
	public void setFullControlText()
	{
		taFullControl.setVisible(true);			
		taText.setVisible(true);							
		if (VirtualAssist.isFullControl)
		{
			btViewonly.setText("Status [Trusted]");			
			taFullControl.setText("    Press Ctrl-Alt-U to\nchange to Active Status");
		}
		else
		{
			btViewonly.setText("Status [Active]");			
			taFullControl.setText("    Press Ctrl-Alt-U to\nchange to Trusted Status");
		}
	}

	/**
	 * 4-byte message: type 83, the control code, then two zero bytes.
	 */
	private void WriteTextChatCtlInfo(int nTextChatCtl)
	{
		byte[] info = new byte[4];
		info[0] = rfbTextChatCtl;
		info[1] = (byte) nTextChatCtl;
		info[2] = 0;
		info[3] = 0;
		vaControl.sockWriteExact(info, 4);
	} // end WriteTextChatCtlInfo

	/* Deal with user actions */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		/* Deal with quit ... */
		if (QUIT.equals(cmd))
		{
			// 8-byte message: type 13 and state 2, followed by six zero bytes.
			byte[] b = new byte[8];
			int i = 0;
			b[i++] = (byte) VirtualAssist.rfbDisconnect; /* msg-type */
			b[i++] = (byte) 2; /* state */
			b[i++] = (byte) 0; /* padding */
			b[i++] = (byte) 0; /* padding */
			b[i++] = (byte) 0; /* padding */
			b[i++] = (byte) 0;
			b[i++] = (byte) 0;
			b[i++] = (byte) 0;
			vaControl.sockWriteExact(b, 8);

			// pid is reset to -1 after cleanup.
			vaControl.cleanupX11vnc(VirtualAssist.pid);
			VirtualAssist.pid = -1;
			stopSessionCheck();
		}
		/* Protocol for switching from full control to view only ... */
		else if (VIEWONLY.equals(cmd))
		{
			// '0' + c - '0' is just c. The byte is chosen from the state before the toggle: 'b'
			// when currently view-only, '`' otherwise.
			byte[] b = new byte[1];
			if (VirtualAssist.isViewonly)
				b[0] = '0' + 'b' - '0';
			else
				b[0] = '0' + '`' - '0';

			// Flipped before setViewonlyText so the button label shows the new state.
			VirtualAssist.isViewonly = !VirtualAssist.isViewonly;

			vaControl.sockWriteExact(b, 1);

			/* Switch the buttons if appropriate */
			setViewonlyText();
	
			// The log message is chosen from the byte already sent, not from the flipped flag.
			if (b[0] == ('0' + 'b' - '0'))
				logger.fine("Release PC Control");
			else
				logger.fine("Take PC Control");
		} 	
		/* Protocol for Text Chat Ctl */
		else if (CHAT.equals(cmd))
		{
			// Opens the chat window in the main application, then sends TC_START to the remote
			// side.
			VirtualAssist.getInstance().actionPerformed(
					new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "oepnchat"));
			WriteTextChatCtlInfo(TC_START); // startChat
		}
	} // end actionPerformed
} // end class EndSupportPanel
