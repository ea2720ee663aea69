package com.dalvivik;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;

/**
 * Class to redirect stream output to a JTextArea.
 *
 */
public class TextAreaRedirectStream extends OutputStream {

	/**
	 * The control we write the text to.
	 */
	private JTextArea textControl;

	/**
	 * Constructor.
	 *
	 * @param inTextControl  The control to write the text to.
	 */
	public TextAreaRedirectStream(JTextArea inTextControl) {
		// The area is used as given; nothing here checks it for null.
		textControl = inTextControl;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		// Each call appends one char and bytes are not decoded, so a character encoded in several
		// bytes shows up as several chars.
		textControl.append(String.valueOf((char)b));
	}
}
