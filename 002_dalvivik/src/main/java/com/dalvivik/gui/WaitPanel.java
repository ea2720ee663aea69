/*
 * Builds the waiting screen, a fixed GridBagLayout grid of an image, texts, wait-time, ticket and
 * name labels, and three buttons. One action listener handles all three buttons by action command.
 * Cancel calls logoutSslvpn on the shared control, clears the application's isWaitting flag and
 * sends a "login" action to the application. Information fills a reused modal dialog from the
 * control and shows it. Change Name asks for a new name and, if it is not blank, stores the
 * trimmed value in the control as both customer name and username and displays it. The root panel
 * refreshes wait time, name, ticket and Change Name visibility through the public methods.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;
import com.dalvivik.VirtualAssistControl;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Panel shown to the user while waiting for a technician; displays the wait time,
 * ticket ID and request name.
 */

public class WaitPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
     * User cancel command
     */
    public static final String          WAITCANCEL       = "cancelwait";
    /**
     * User set information command
     */
    public static final String          ADDINFORMATION   = "addinformation";
    public static final String          CHANGENAME       = "changename";

    /**
     * WAITTEXT and WAITINFO only give the text areas their first text; the layout block then
     * replaces it with its own strings.
     */
    public static final String          WAITTEXT         = "A Technician will be available to help you shortly.\n" +
															"You may cancel request anytime by clicking the\n" +
    														"Cancel button.";
    public static final String          WAITINFO         = "Please inform the technician of your ticket ID located below.\n" +
    														"Click 'Information' above to provide additional details.\n ";
    private JLabel lbWaitTime;
    private JLabel lbTicket;
    private JLabel lbCustName;
    
    private JButton btCancelWait;
    private JButton btAddInfo;
    private JButton btChangeName;

    /**
     * Assigned after initComponents, which does not use it; the handlers and update methods read
     * it later.
     */
    private VirtualAssistControl     vaControl        = null;

    /**
     * Logger
     */
    protected static final Logger    logger           = Logger.getLogger(WaitPanel.class.getName());
    /**
     * Created on the first Information click and reused afterwards, because closing the dialog
     * only hides it.
     */
    public AddInfoDialog infoDlg = null;

    public WaitPanel() {
		initComponents();	
        vaControl = VirtualAssistControl.getInstance();
    }
    
    private void initComponents() {
    	
    	Image pic=VirtualAssist.loadImage("img/connecting.png");
    	
		JLabel lbQueueTimeCaption = new JLabel("Your current time in queue is:");
		JLabel lbTicketCaption= new JLabel("Ticket ID: ");
		JLabel lbNameCaption= new JLabel("  Name:");

		JTextArea taWaitText = new JTextArea();
		taWaitText.setText(WAITTEXT);
		taWaitText.setEditable(false);
		taWaitText.setBackground(this.getBackground());
		taWaitText.setFont(new Font("Helvetica", Font.BOLD, 11));

		JTextArea taWaitInfo = new JTextArea();
		taWaitInfo.setText(WAITINFO);
		taWaitInfo.setEditable(false);
		taWaitInfo.setBackground(this.getBackground());
		taWaitInfo.setFont(new Font("Helvetica", Font.BOLD, 11));
		taWaitInfo.setBorder(BorderFactory.createLoweredBevelBorder());

		lbWaitTime = new JLabel("0:0");
    	lbTicket = new JLabel("T00000");
    	lbCustName = new JLabel("");

    	btCancelWait = new JButton("Cancel");    
    	btAddInfo = new JButton("Add Information");
    	btChangeName = new JButton("Change Name");

    	btAddInfo.setActionCommand(WaitPanel.ADDINFORMATION);
    	btAddInfo.addActionListener(this);
    	    	
    	btCancelWait.setActionCommand(WaitPanel.WAITCANCEL);
    	btCancelWait.addActionListener(this);
    	
    	btChangeName.setActionCommand(WaitPanel.CHANGENAME);
    	btChangeName.addActionListener(this);
    	
		//======== wait_for_tech ========
		{
			// There are 12 columns and 6 rows of fixed size. Only the last column and the last row
			// have a weight, so all spare space goes to them and the others keep their set widths
			// and heights.
			this.setLayout(new GridBagLayout());
			((GridBagLayout)this.getLayout()).columnWidths = new int[] {6, 67, 5, 50, 10, 40, 70, 45, 45, 6, 1, 6};
			((GridBagLayout)this.getLayout()).rowHeights = new int[] {6, 50, 33, 33, 60, 33};
			((GridBagLayout)this.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};
			((GridBagLayout)this.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

			// The image fills rows 1 and 2 of column 1, beside the wait text and the queue-time
			// line.
			this.add(new JLabel(new ImageIcon(pic)), new GridBagConstraints(1, 1, 1, 2, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

			// Whatever is set here is what appears, so editing WAITTEXT alone does not change the
			// screen.
			taWaitText.setText("A Technician will be available to help you shortly. \n" +
						"You may cancel request anytime by clicking the \n" +
						"Cancel button.");
			// A grid width of 8 starting at column 3 spans columns 3 to 10.
			this.add(taWaitText, new GridBagConstraints(3, 1, 8, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));
			
			lbQueueTimeCaption.setText("Your current time in queue is:");
			this.add(lbQueueTimeCaption, new GridBagConstraints(3, 2, 4, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
			
			// Stays on screen until updateWaitTime is called.
			lbWaitTime.setText("20:20");
			this.add(lbWaitTime, new GridBagConstraints(7, 2, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
			
			btAddInfo.setText("Information");
			this.add(btAddInfo, new GridBagConstraints(6, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 5, 5, 10), 0, 0));
			
			btCancelWait.setText("Cancel");
			this.add(btCancelWait, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 5, 0), 0, 0));
			
			taWaitInfo.setText("Please inform the technician of your ticket ID located below.\n" +
					"Click 'Information' above to provide additional details.");
			// Spans columns 1 to 10 of row 4, under the button row.
			this.add(taWaitInfo, new GridBagConstraints(1, 4, 10, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(5, 0, 5, 0), 0, 0));

			lbTicketCaption.setText("Ticket ID: ");
			this.add(lbTicketCaption, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

			lbTicket.setText("T00000");
			this.add(lbTicket, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

			// Replaces the "  Name:" caption given at construction.
			lbNameCaption.setText("Request Name:");
			this.add(lbNameCaption, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

			lbCustName.setText("Customer");
			this.add(lbCustName, new GridBagConstraints(6, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0), 0, 0));

			btChangeName.setText("Change Name");
			// Spans columns 7 and 8 of the bottom row, to the right of the name label.
			this.add(btChangeName, new GridBagConstraints(7, 5, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(10, 0, 10, 0), 0, 0));
		}
    }

    /**
     * Event handler
     * 
     * @param e
     */
    public void actionPerformed(ActionEvent e) {
        String actionCmd = e.getActionCommand();
        // cancel wait
        if (WaitPanel.WAITCANCEL.equals(actionCmd)) {
        	// Logout runs first; the waiting flag is then cleared before the "login" action goes
        	// to the application.
        	vaControl.logoutSslvpn();
			VirtualAssist.getInstance().isWaitting = false;
			VirtualAssist.getInstance().actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "login"));
        }else if(WaitPanel.ADDINFORMATION.equals(actionCmd)){
            // Description and technician comments in the control are cleared before the dialog is
            // filled from the control.
            vaControl.setDescription("");
            vaControl.setTechComments("");
   
            // The dialog is owned by the application's main frame and built only once.
            if(null == infoDlg) infoDlg= new AddInfoDialog(VirtualAssist.getInstance().getMainFrame());
            // The dialog is modal, so it is filled before setVisible blocks.
            infoDlg.infoPanel.setInfo(vaControl.getSupportInfo(),vaControl.getTechComments());
            infoDlg.setVisible(true);
        }else if(WaitPanel.CHANGENAME.equals(actionCmd)){
        	String username = vaControl.getUserName();
        	// shorten long names for display in the dialog
        	if(username.length() > 40)
        	{
        		// A 50-character name shows as its first 37 characters plus "...", 40 characters
        		// in all; a name of 40 characters or fewer is shown as is.
        		username = username.substring(0, 37) + "...";
        	}
            // Returns null if the user cancels the prompt.
            String newName = (String) JOptionPane.showInputDialog(this, "Current Request Name:\n\t" + username + "\n\nNew Request Name:", "Change Customer Name",
                    JOptionPane.PLAIN_MESSAGE, null, null, null);
            // A cancelled prompt or an all-whitespace entry changes nothing, not the control and
            // not the label.
            if(newName != null && newName.trim().length() != 0){
            	vaControl.setCustomerName(newName.trim());
        		vaControl.setUsername(newName.trim());
        		lbCustName.setText(newName.trim());
        		// A fixed 56x20 size lets the grid keep its columns, so a long name is cut off
        		// inside the label instead of widening the layout.
        		lbCustName.setMaximumSize(new Dimension(56,20));
        		lbCustName.setMinimumSize(new Dimension(56,20));
        		lbCustName.setPreferredSize(new Dimension(56,20));
            }
        }
    }
    
    public void updateWaitTime(String time)
    {
    	// lbWaitTime is set during construction, so the text is always applied once the panel
    	// exists.
    	if(lbWaitTime != null)
    		lbWaitTime.setText(time);
    }
    
    /**
     * Uses the same fixed 56x20 size as the Change Name path, for the same reason.
     */
    public void setUserName(String name) {
    	lbCustName.setText(name);
		lbCustName.setMaximumSize(new Dimension(56,20));
		lbCustName.setMinimumSize(new Dimension(56,20));
		lbCustName.setPreferredSize(new Dimension(56,20));

    }
    
    public void hideChangeName(){
    	// The button is hidden only when getSslvpnType returns 0. Nothing in this class makes it
    	// visible again.
    	if(vaControl.getSslvpnType() == 0){
    		btChangeName.setVisible(false);
    	}
    }
    
    public void ShowTicket(){
    	// The ticket is read from the control each time this is called, so it reflects the
    	// control's current value.
    	String ticket = vaControl.getTicket();
    	lbTicket.setText(ticket);
    }
    
    /**
     * A modal dialog wrapping an AddInfo panel; WaitPanel keeps one in infoDlg and shows it again
     * on each Information click.
     */
    public class AddInfoDialog extends JDialog{
        public  AddInfo infoPanel;
        public AddInfoDialog(JFrame frame){
            super(frame, "Add Information", true);
            if (frame != null) {
                Dimension parentSize = frame.getSize();
                Point p = frame.getLocation();
                // The dialog is offset by a quarter of the frame's size. For example, a 560x290
                // frame at (100, 100) puts the dialog at (240, 172). With no frame, the default
                // location is kept.
                setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
            }
            infoPanel =new AddInfo();
            add(infoPanel);
            // Hiding rather than disposing lets the same instance and its panel be shown again.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            
            this.setResizable(false);
            this.addComponentListener(new ComponentListener(){
                public void componentHidden(ComponentEvent e) {}
                public void componentMoved(ComponentEvent e) {}
                public void componentResized(ComponentEvent e) {}
                // Runs on every show because the dialog is reused. Enter fires OK and the cursor
                // starts in the text box.
                public void componentShown(ComponentEvent e) {
                    getRootPane().setDefaultButton(infoPanel.btOK);
                    infoPanel.tbInfo.requestFocusInWindow();
                }
            });
            
        }
    }
}
