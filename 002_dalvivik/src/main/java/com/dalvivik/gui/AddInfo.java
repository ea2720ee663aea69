/*
 * Builds a panel that shows the current issue description and technician comments, read from the
 * native control when the panel is built, and lets the user type a new description. OK trims the
 * typed text, sends it through sendSupportInfo only if it is not empty, clears the field and
 * disposes the enclosing JDialog; Cancel disposes that dialog without sending anything. The layout
 * is a vertical BoxLayout of rows, each row a horizontal BoxLayout in which fixed-width empty
 * labels serve as side margins. The technician comments pass through parseComments, which turns
 * escape pairs back into punctuation before they are displayed.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssistControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * gui  : AddInfo
 */
@SuppressWarnings("serial")
public class AddInfo extends JPanel implements ActionListener {

	//instance
	private VirtualAssistControl vaControl = VirtualAssistControl.getInstance();
	
	/**
	 * Builds the components and fills them at once. The vaControl field is initialized before this
	 * body runs, so the native library must be loaded before any AddInfo is built.
	 */
	public AddInfo() {
		initComponents();
	}

	private void initComponents() {
		lbDescription = new JLabel();
		panel2 = new JPanel();
		label5 = new JLabel();
		scrollPane3 = new JScrollPane();
		taDescription = new JTextArea();
		label6 = new JLabel();
		lbComments = new JLabel();
		panel3 = new JPanel();
		label7 = new JLabel();
		scrollPane4 = new JScrollPane();
		taComments = new JTextArea();
		label8 = new JLabel();
		panel4 = new JPanel();
		lbInfo = new JLabel();
		panel5 = new JPanel();
		label12 = new JLabel();
		tbInfo = new JTextField();
		label13 = new JLabel();
		panel1 = new JPanel();
		btOK = new JButton();
		label11 = new JLabel();
		btCancel = new JButton();
		label14 = new JLabel();
		label15 = new JLabel();

		//======== this ========
		this.setAlignmentX(0.5F);
		this.setPreferredSize(new Dimension(415, 247));
		// Width is held at 415 while height may grow without limit.
		this.setMaximumSize(new Dimension(415, Integer.MAX_VALUE));
		this.setInheritsPopupMenu(true);
		this.setMinimumSize(new Dimension(415, 246));
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		//---- lbDescription ----
		lbDescription.setText(" Issue Description:");
		lbDescription.setAlignmentX(1.0F);
		lbDescription.setPreferredSize(new Dimension(415, 25));
		lbDescription.setMaximumSize(new Dimension(415, 25));
		lbDescription.setMinimumSize(new Dimension(415, 25));
		lbDescription.setLabelFor(taDescription);
		lbDescription.setVerticalAlignment(SwingConstants.BOTTOM);
		this.add(lbDescription);

		//======== panel2 ========
		{
			panel2.setMinimumSize(new Dimension(410, 52));
			panel2.setPreferredSize(new Dimension(410, 52));
			panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));

			//---- label5 ----
			label5.setMinimumSize(new Dimension(10, 0));
			// A 10-pixel-wide, zero-height empty label serves as a fixed left margin; the same
			// pattern repeats at both ends of each row.
			label5.setMaximumSize(new Dimension(10, 0));
			label5.setPreferredSize(new Dimension(10, 0));
			panel2.add(label5);

			//======== scrollPane3 ========
			{
				scrollPane3.setMinimumSize(new Dimension(4, 22));
				scrollPane3.setPreferredSize(new Dimension(4, 52));
				scrollPane3.setBorder(new LineBorder(Color.black));
				// Height is capped at 52 while width may stretch to fill the row. With horizontal
				// scrolling off and line wrap on, long text wraps and scrolls only vertically.
				scrollPane3.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
				scrollPane3.setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

				//---- taDescription ----
				taDescription.setBackground(Color.lightGray);
				// Read-only: this area changes only through setInfo, never by typing.
				taDescription.setEditable(false);
				taDescription.setLineWrap(true);
				scrollPane3.setViewportView(taDescription);
			}
			panel2.add(scrollPane3);

			//---- label6 ----
			label6.setMinimumSize(new Dimension(10, 0));
			label6.setMaximumSize(new Dimension(10, 0));
			label6.setPreferredSize(new Dimension(10, 0));
			panel2.add(label6);
		}
		this.add(panel2);

		//---- lbComments ----
		lbComments.setText(" Technician Comments:");
		lbComments.setAlignmentX(1.0F);
		lbComments.setMaximumSize(new Dimension(415, 25));
		lbComments.setMinimumSize(new Dimension(415, 25));
		lbComments.setPreferredSize(new Dimension(415, 25));
		lbComments.setLabelFor(taComments);
		lbComments.setVerticalAlignment(SwingConstants.BOTTOM);
		this.add(lbComments);

		//======== panel3 ========
		{
			panel3.setMinimumSize(new Dimension(410, 22));
			panel3.setPreferredSize(new Dimension(410, 52));
			panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));

			//---- label7 ----
			label7.setMinimumSize(new Dimension(10, 0));
			label7.setMaximumSize(new Dimension(10, 0));
			label7.setPreferredSize(new Dimension(10, 0));
			panel3.add(label7);

			//======== scrollPane4 ========
			{
				scrollPane4.setMinimumSize(new Dimension(4, 22));
				scrollPane4.setPreferredSize(new Dimension(4, 52));
				scrollPane4.setBorder(new LineBorder(Color.black));
				scrollPane4.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
				scrollPane4.setHorizontalScrollBarPolicy(
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

				//---- taComments ----
				taComments.setBackground(Color.lightGray);
				taComments.setEditable(false);
				taComments.setLineWrap(true);
				scrollPane4.setViewportView(taComments);
			}
			panel3.add(scrollPane4);

			//---- label8 ----
			label8.setMinimumSize(new Dimension(10, 0));
			label8.setMaximumSize(new Dimension(10, 0));
			label8.setPreferredSize(new Dimension(10, 0));
			panel3.add(label8);
		}
		this.add(panel3);

		//======== panel4 ========
		{
			panel4.setAlignmentX(0.8F);
			panel4.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
			panel4.setMinimumSize(new Dimension(410, 30));
			panel4.setPreferredSize(new Dimension(410, 30));
			panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));

			//---- lbInfo ----
			lbInfo.setText(" Modify description below, no longer than 128 characters");
			lbInfo.setAlignmentX(1.0F);
			lbInfo.setPreferredSize(new Dimension(4, 22));
			lbInfo.setMaximumSize(new Dimension(410, 30));
			lbInfo.setMinimumSize(new Dimension(4, 22));
			lbInfo.setHorizontalAlignment(SwingConstants.LEFT);
			lbInfo.setInheritsPopupMenu(false);
			lbInfo.setLabelFor(tbInfo);
			lbInfo.setVerticalAlignment(SwingConstants.BOTTOM);
			panel4.add(lbInfo);
		}
		this.add(panel4);

		//======== panel5 ========
		{
			panel5.setMinimumSize(new Dimension(410, 22));
			panel5.setPreferredSize(new Dimension(410, 22));
			panel5.setLayout(new BoxLayout(panel5, BoxLayout.X_AXIS));

			//---- label12 ----
			label12.setMinimumSize(new Dimension(10, 0));
			label12.setMaximumSize(new Dimension(10, 0));
			label12.setPreferredSize(new Dimension(10, 0));
			panel5.add(label12);

			//---- tbInfo ----
			tbInfo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
			// Added with its height capped at 22, one text line, so the vertical BoxLayout does
			// not stretch it.
			panel5.add(tbInfo);

			//---- label13 ----
			label13.setMinimumSize(new Dimension(10, 0));
			label13.setMaximumSize(new Dimension(10, 0));
			label13.setPreferredSize(new Dimension(10, 0));
			panel5.add(label13);
		}
		this.add(panel5);

		//======== panel1 ========
		{
			panel1.setMinimumSize(new Dimension(140, 30));
			panel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
			panel1.setPreferredSize(new Dimension(140, 30));
			panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));

			//---- label15 ----
			label15.setMinimumSize(new Dimension(10, 0));
			// Its unbounded width lets this empty label take all the spare space, pushing OK and
			// Cancel to the right edge.
			label15.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
			label15.setPreferredSize(new Dimension(10, 0));
			panel1.add(label15);

			//---- btOK ----
			btOK.setText("OK");
			btOK.setMaximumSize(new Dimension(65, 23));
			btOK.setMinimumSize(new Dimension(65, 23));
			btOK.setPreferredSize(new Dimension(65, 23));
			panel1.add(btOK);

			//---- label11 ----
			label11.setMinimumSize(new Dimension(10, 0));
			label11.setMaximumSize(new Dimension(10, 0));
			label11.setPreferredSize(new Dimension(10, 0));
			panel1.add(label11);

			//---- btCancel ----
			btCancel.setText("Cancel");
			panel1.add(btCancel);

			//---- label14 ----
			label14.setMinimumSize(new Dimension(20, 0));
			label14.setMaximumSize(new Dimension(20, 0));
			label14.setPreferredSize(new Dimension(20, 0));
			panel1.add(label14);
		}
		this.add(panel1);
		
		// These commands are the same literals that actionPerformed compares against, and they
		// match BTOK and BTCANCEL; changing one means changing the others too.
		String sActionCmd = null;
		sActionCmd = "ok";
		btOK.setActionCommand(sActionCmd);
		btOK.addActionListener(this);
		sActionCmd = "cancel";
		btCancel.setActionCommand(sActionCmd);
		btCancel.addActionListener(this);
		
		// Both values come from native calls at build time; the panel shows them again only if
		// setInfo is called.
		String newDescription 	= vaControl.getSupportInfo();
		String newComments 		= vaControl.getTechComments();
		setInfo(newDescription, newComments);
	}

	@Override
	public void actionPerformed(ActionEvent evn) {
		String sCmd = evn.getActionCommand();
		if ("ok".equals(sCmd)) {
			// Input that is only whitespace trims to empty and is not sent; the field is cleared
			// either way.
			String tempInfo = tbInfo.getText().trim();
			if (! tempInfo.isEmpty()) {
				vaControl.sendSupportInfo(tempInfo);
			}
			tbInfo.setText("");
			// Walks up the ancestors from this panel's parent and disposes the first JDialog it
			// meets, then stops.
			for (Component c = getParent(); c.getParent() != null; c = c.getParent()) {
				if (c instanceof JDialog) {
					((JDialog) c).dispose();
					break;
				}
			}
		} else if ("cancel".equals(sCmd)) {
			for (Component c = getParent(); c.getParent() != null; c = c.getParent()) {
				if (c instanceof JDialog) {
					((JDialog) c).dispose();
					break;
				}
			}
		}
	}
	
	/**
	 * Turns stored comment text into display text. Each '#' becomes a line break, then "^["
	 * becomes ':', "^]" becomes ';' and "^{" becomes '#'. The '#' step must run first, or the '#'
	 * made from "^{" would also become a line break. Example: "a#b^[c^{" gives "a", a newline,
	 * then "b:c#". Input must not be null, since length() is called on it.
	 */
	private String parseComments(String comments) {
		String result = "";
		if (comments.length() == 0)
			return "";
		result = comments.replace('#', '\n');
		result = result.replace("^[", ":");
		result = result.replace("^]", ";");
		result = result.replace("^{", "#");
		return result;
	}
	
	/**
	 * Public, so callers can replace the shown texts at any time; the description is shown as
	 * given and the comments after parseComments, so comments must be non-null.
	 */
	public void setInfo(String description, String comments) {
		taDescription.setText(description);
		taComments.setText(parseComments(comments));
	}

	private JLabel lbDescription;
	private JPanel panel2;
	private JLabel label5;
	private JScrollPane scrollPane3;
	private JTextArea taDescription;
	private JLabel label6;
	private JLabel lbComments;
	private JPanel panel3;
	private JLabel label7;
	private JScrollPane scrollPane4;
	private JTextArea taComments;
	private JLabel label8;
	private JPanel panel4;
	private JLabel lbInfo;
	private JPanel panel5;
	private JLabel label12;
	/**
	 * Public, like btOK, so code holding the panel can reach the input field and the OK button
	 * directly.
	 */
	public JTextField tbInfo;
	private JLabel label13;
	private JPanel panel1;
	public JButton btOK;
	private JLabel label11;
	private JButton btCancel;
	private JLabel label14;
	private JLabel label15;
	/**
	 * Equal to the action commands set in initComponents; actionPerformed compares against the
	 * same literals, not these constants.
	 */
	public static final String BTOK = "ok";
	public static final String BTCANCEL = "cancel";
}
