/*
 * Provides a non-modal chat window: a read-only transcript above a single-line input and a Send
 * button. Sent text goes over the connection held by VirtualAssistControl as an 8-byte header
 * (command byte, three zero bytes, little-endian length) followed by the text bytes. It is echoed
 * as "me:" and the input cleared only when both writes succeed. Hiding the window sends a 4-byte
 * control message with value 3, and incoming text is added through AppendText.
 */
package com.dalvivik.gui;

import com.dalvivik.VirtualAssist;
import com.dalvivik.VirtualAssistControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TextChatDialog extends JDialog implements ActionListener {
	private final JPanel contentPanel = new JPanel();
	JButton btSend;
	JTextArea taText;
	JTextField tfTextSend;
	private VirtualAssistControl vaControl;
	public static final String SEND = "send";

	/**
	 * Create the dialog.
	 */
	public TextChatDialog(Frame parent, String strMachine, String strConnectToCode) {
		// false makes the dialog non-modal, so the parent window stays usable while chatting.
		super(parent, false);

		setTitle("Chat");
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		contentPanel.setLayout(new BorderLayout(0, 5));

		taText = new JTextArea();
		// The transcript is read-only and wraps lines, and with the horizontal scrollbar off, long
		// messages wrap instead of scrolling sideways.
		taText.setEditable(false);
		taText.setLineWrap(true);
		taText.setColumns(40);
		taText.setRows(14);
		JScrollPane sp = new JScrollPane(taText);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setViewportBorder(null);

		contentPanel.add(sp, BorderLayout.CENTER);

		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		inputPanel.setLayout(new BorderLayout(0, 0));
		getContentPane().add(inputPanel, BorderLayout.CENTER);

		JPanel textFieldPanel = new JPanel();
		textFieldPanel.setBackground(Color.WHITE);
		textFieldPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		inputPanel.add(textFieldPanel, BorderLayout.CENTER);
		textFieldPanel.setLayout(new BorderLayout(0, 0));
		tfTextSend = new JTextField();
		tfTextSend.setBorder(BorderFactory.createEmptyBorder());
		textFieldPanel.add(tfTextSend);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		btSend = new JButton("Send");
		btSend.setActionCommand(SEND);
		btSend.addActionListener(this);
		buttonPanel.add(btSend);
		pack();
		setResizable(false);
		// Showing the dialog makes Send the default button, so Enter sends, and puts focus in the
		// input field.
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
				// tell the peer that the chat window was closed
				SendChatTextCtl(3);
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
			}

			public void componentShown(ComponentEvent e) {
				TextChatDialog.this.getRootPane().
						setDefaultButton(btSend);
				tfTextSend.requestFocusInWindow();
			}
		});
		// This is assigned after the listener is added; the listener only uses it when the dialog
		// is hidden, which happens after construction.
		vaControl = VirtualAssistControl.getInstance();
	}

	public void actionPerformed(ActionEvent e) {
		if (SEND.equals(e.getActionCommand())) {
			String strText = tfTextSend.getText().trim();
			// Blank or all-space input sends nothing, but focus returns to the input either way.
			if (!strText.isEmpty()) {
				SendChatContent(strText);
			}
			tfTextSend.requestFocusInWindow();
		}
	}

	public void AppendText(String strText) {
		// Every incoming line is labelled with VirtualAssist.TechName; moving the caret to the end
		// scrolls the transcript to the newest line.
		taText.append(VirtualAssist.TechName + ": " + strText + "\n");
		taText.setCaretPosition(taText.getDocument().getLength());
	}

	public void ClearText() {
		taText.setText("");
	}


	/**
	 * Sends a 4-byte control message: the command byte, the low 8 bits of iValue, then two zero
	 * bytes. It returns false when sockWriteExact reports fewer than 4 bytes written.
	 */
	private boolean SendChatTextCtl(int iValue) {
		byte[] buffer = new byte[4];

		// chat text control command
		buffer[0] = VirtualAssist.rfbTextChatCtl;
		buffer[1] = (byte)iValue;
		buffer[2] = 0;
		buffer[3] = 0;
		if (vaControl.sockWriteExact(buffer, 4) == 4) {
		} else {
			System.out.println("SendChatTextCtl failed");
			return false;
		}
		return true;
	}

	private boolean SendChatContent(String strContent) {
		// getBytes uses the platform default charset, and the length sent is the byte count, so a
		// character that takes several bytes counts more than once.
		byte[] contentBytes = strContent.getBytes();
		int iContentLen = contentBytes.length;

		byte[] buffer = new byte[8];
		int i = 0;

		// chat text command followed by three zero bytes
		buffer[i++] = VirtualAssist.rfbTextChat;
		buffer[i++] = 0;
		buffer[i++] = 0;
		buffer[i++] = 0;

		// content length, little-endian
		buffer[i++] = (byte)(iContentLen & 0xff);
		buffer[i++] = (byte)(iContentLen>>8 & 0xff);
		buffer[i++] = (byte)(iContentLen>>16 & 0xff);
		buffer[i++] = (byte)(iContentLen>>24 & 0xff);

		// The text is written only if the full 8-byte header was, because the || stops at the
		// first short write.
		if (vaControl.sockWriteExact(buffer, 8) != 8
				|| vaControl.sockWriteExact(contentBytes, iContentLen) != iContentLen) {
			System.out.println("SendChatContent failed");
			return false;
		} else {
			// The message is echoed and the field cleared only after both writes succeed, so text
			// that failed to send stays in the input for another try.
			taText.append("me: " + strContent + "\n");
			tfTextSend.setText("");
		}
		return true;
	}

}
