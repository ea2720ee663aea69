/*
 * Mirrors a log file in the user's home directory inside a dialog. The constructor builds a
 * read-only monospaced text area and three buttons, then starts a background thread. That thread
 * checks the file's length every 250 ms and appends any new text to the area. A scroll-bar
 * listener keeps the view at the bottom as text arrives. The Close, Clear and Copy buttons all
 * route to actionPerformed, which tells them apart by their action command strings.
 */
package com.dalvivik.gui;

import com.dalvivik.NetExtender;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogDialog extends JDialog implements ActionListener, ClipboardOwner
{

	private static final long serialVersionUID = 1L;
	public static final String CLOSE_LOG = "close_log";
	public static final String CLEAR_LOG = "clear_log";
	public static final String COPY_LOG = "copy_log";
	
	JPanel logPanel;
	JPanel logButtonPanel;
	JScrollPane logScrollPane;
	JTextArea logTextArea;
	JButton closeLogButton;
	JButton clearLogButton;
	JButton copyLogButton;
	
	/**
	 * With a home of /home/u and a "/" separator, this yields /home/u/.netExtender.log.
	 */
	private String logFilePath = System.getProperty("user.home") + System.getProperty("file.separator") + ".netExtender.log";
	private File logFile = new File(logFilePath);
	
	private static final Logger logger = Logger.getLogger(LogDialog.class.getName());
	
	
	public LogDialog()
	{
		logPanel = new JPanel();
		logButtonPanel = new JPanel();
		logPanel.setLayout(new GridLayout(1, 1));
		logButtonPanel.setLayout(new GridLayout(1, 2));
		setSize(800, 400);
		setTitle("NetExtender Log (" + logFilePath + ")");
		logTextArea = new JTextArea();
		logTextArea.setSize(600, 300);
		logTextArea.setEditable(false);
		
		if (NetExtender.isMacMode()) {
			logTextArea.setFont(new Font("Monaco", Font.PLAIN, 12));
		} else {
			logTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, logTextArea.getFont().getSize()));
		}
		
		logScrollPane = new JScrollPane(logTextArea);
		// keep the view scrolled to the bottom whenever new text extends the log
		logScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			// Only a change in the scroll range forces the view to the bottom, which happens when
			// appended text grows the area. If the user scrolls by hand, only the value changes,
			// so their position is left alone.
			int maximum = 0;
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getAdjustable().getMaximum() != maximum)
				{
					maximum = e.getAdjustable().getMaximum();
					e.getAdjustable().setValue(maximum);
				}
			}
				
		});

		closeLogButton = new JButton("Close");
		closeLogButton.setActionCommand(CLOSE_LOG);
		closeLogButton.addActionListener(this);
		clearLogButton = new JButton("Clear Log");
		clearLogButton.setActionCommand(CLEAR_LOG);
		clearLogButton.addActionListener(this);
		copyLogButton = new JButton("Copy Log");
		copyLogButton.setActionCommand(COPY_LOG);
		copyLogButton.addActionListener(this);

		logPanel.add(logScrollPane);
		logPanel.revalidate();
		
		logButtonPanel.add(clearLogButton, BorderLayout.WEST);
		logButtonPanel.add(copyLogButton, BorderLayout.CENTER);
		logButtonPanel.add(closeLogButton, BorderLayout.EAST);

		getContentPane().add(logPanel, BorderLayout.CENTER);
		getContentPane().add(logButtonPanel, BorderLayout.SOUTH);
		
		// The reader is started last so the text area it appends to already exists. Its loop has
		// no exit condition.
		new Thread(new LogReader()).start();
	}
	
	/**
	 * The text is appended as given, with no newline added, so line breaks must come from the
	 * input.
	 */
	public void log(String text)
	{
		logTextArea.append(text);
	}
	
	public void actionPerformed(ActionEvent ae) 
	{
		String actionCommand = ae.getActionCommand();
		
		if (CLOSE_LOG.equals(actionCommand)) {
			logger.fine("Received CLOSE_LOG");
			setVisible(false);
		} else if (CLEAR_LOG.equals(actionCommand)) {
			logger.fine("Received CLEAR_LOG");
			logTextArea.setText("");
			try {
				// Opening a FileWriter on the file truncates it to zero length. The reader then
				// sees a length below its offset and restarts from the beginning.
				FileWriter fw = new FileWriter(logFile);
				fw.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (COPY_LOG.equals(actionCommand)) {
			logger.fine("Received COPY_LOG");
			// get the system clipboard
			Toolkit tk = Toolkit.getDefaultToolkit();
			Clipboard cp = tk.getSystemClipboard();
			
			StringSelection ss = new StringSelection(logTextArea.getText());
			// Passing this as the owner makes lostOwnership the callback when another program
			// takes the clipboard. That method does nothing.
			cp.setContents(ss, this);
		}
	}
	
	
	private class LogReader implements Runnable 
	{
		public void run() 
		{
			char[] chars = new char[1024];
			int count = 0;
			// pos counts the characters appended so far. When the file length equals pos, the loop
			// treats it as having nothing new and sleeps.
			long pos = 0;
			long currLen = 0;
 
			while (true) {
				
				currLen = logFile.length();
				
				if (currLen == pos) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException ie) {}
					continue;
				} 
				
				try {
					// The file is reopened on each round and pos characters are skipped. Because
					// no handle is held between rounds, truncation or replacement of the file is
					// noticed.
					FileReader reader = new FileReader(logFile);
					
					// In case the log file was truncated or deleted, reset the position to the start of the file
					if (currLen < pos) {
						pos = 0;
					}
					
					reader.skip(pos);
					
					// New text arrives in chunks of up to 1024 characters. For example, 2500 new
					// characters are appended as 1024, 1024 and 452.
					while (reader.ready() && (count = reader.read(chars, 0, 1024)) > 0) {
						log(String.valueOf(chars, 0, count));
						pos += count;
					}
					
					reader.close();
				} catch (IOException ioe) {
					// Read errors are written into the log area itself, and the next round of the
					// loop tries again.
					log("Error reading log file: " + ioe);
				}
			}
		}
	}


	public JTextArea getLogTextArea() {
		return logTextArea;
	}


	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
