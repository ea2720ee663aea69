/*
 * JPasswordField whose document holds only placeholder bullets, while the typed characters live in
 * a separate char buffer. A DocumentFilter applies every insert, remove and replace to both the
 * buffer and the document at the same offsets. The two therefore stay equal in length, and
 * positions line up. The buffer allocates an exact-size array on each change and zeroes the old
 * one, and getPassword hands out copies.
 */
package com.dalvivik.gui;

import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Password field that keeps its contents in a zeroable buffer and puts only
 * placeholder characters into its document.
 */
public class SecurePasswordField extends JPasswordField {
	public static final char PLACEHOLDER_CHAR = '\u2022';
	
	private static final long serialVersionUID = -5101594368622594514L;
	
	private final SecurePasswordDocumentFilter filter = new SecurePasswordDocumentFilter();
	
	public SecurePasswordField() {
		AbstractDocument doc = new PlainDocument();
		doc.setDocumentFilter(filter);
		setDocument(doc);
	}

	@Override
	public char[] getPassword() {
		// Copies because getContents returns the internal array, which the next edit would zero.
		char[] returnValue = new char[filter.getContentLength()];
		System.arraycopy(filter.getContents(), 0, returnValue, 0, returnValue.length);
		return returnValue;
	}
	
	public void clear() {
		// setText passes through the document filter, so the buffer is also emptied and its old
		// array zeroed.
		super.setText("");
	}
	
	public int getPasswordLength() {
		return filter.getContentLength(); 
	}

	private final static class SecurePasswordDocumentFilter extends DocumentFilter {
		
		private ZeroableStringBuffer buf = new ZeroableStringBuffer();
		
		/**
		 * Real characters go into the buffer at the same offset where the same number of bullets
		 * go into the document; for example, inserting ab at 3 adds two bullets at 3.
		 */
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			buf.insert(offset, string.toCharArray()); 
			super.insertString(fb, offset, bullets(string), attr);
		}
		
		public int getContentLength() {
			return buf.length(); 
		}
		
		public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
			buf.remove(offset, length);
			super.remove(fb, offset, length);
		}
		
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			buf.replace(offset, length, text.toCharArray());
			super.replace(fb, offset, length, bullets(text), attrs);
		}
		
		private String bullets(String text) {
			return bullets(text.length());
		}
		
		private String bullets(int count) {
			char[] chars = new char[count];
			Arrays.fill(chars, PLACEHOLDER_CHAR);
			return new String(chars);
		}
		
		public char[] getContents() {
			if (buf != null) {
				return buf.getContents();
			} else {
				return new char[0];
			}
		}
	}

	// StringBuffer that zeros the characters behind it before reallocating
	public static class ZeroableStringBuffer {
		
		private char[] contents;
		
		public ZeroableStringBuffer() {
			contents = new char[0];
		}
		
		public char[] getContents() {
			return contents;
		}
		
		/**
		 * For example, appending c to ab gives a 3-character array, and the old 2-character array
		 * is zeroed.
		 */
		public void append(char[] chars) {
			char[] newBuf = new char[contents.length + chars.length];
			System.arraycopy(contents, 0, newBuf, 0, contents.length);
			System.arraycopy(chars, 0, newBuf, contents.length, chars.length);
			
			zero();
			contents = newBuf;
		}
		
		public int length() {
			return contents.length; 
		}
		
		/**
		 * Wipes in place without changing the length; every mutator swaps in its new array right
		 * after this call.
		 */
		public void zero() {
			Arrays.fill(contents, (char) 0);
		}
		
		public void clear() {
			zero();
			contents = new char[0];
		}

		/**
		 * For example, insert(2, c) on abd copies ab, then c, then d into a 4-character array.
		 */
		public void insert(int index, char[] insertText) {
			char[] newBuf = new char[contents.length + insertText.length];
			System.arraycopy(contents, 0, newBuf, 0, index);
			System.arraycopy(insertText, 0, newBuf, index, insertText.length);
			System.arraycopy(contents, index, newBuf, index + insertText.length, contents.length - index);
			zero();
			contents = newBuf;
		}

		/**
		 * For example, replace(1, 2, X) on abcd gives a length of 4 + 1 - 2 = 3, holding a, X and
		 * d.
		 */
		public void replace(int offset, int length, char[] replText) {
			if (length < 0) {
				throw new IllegalArgumentException("Invalid length " + length);
			}
			
			char[] newBuf = new char[contents.length + replText.length - length];
			System.arraycopy(contents, 0, newBuf, 0, offset);
			System.arraycopy(replText, 0, newBuf, offset, replText.length);
			System.arraycopy(contents, offset + length, newBuf, offset + replText.length, contents.length - offset - length);
			zero();
			contents = newBuf;
		}

		/**
		 * For example, remove(1, 2) on abcd keeps a and d in a 2-character array.
		 */
		public void remove(int offset, int length) {
			if (length < 0) {
				throw new IllegalArgumentException("Invalid length " + length);
			}
			
			char[] newBuf = new char[contents.length - length];
			System.arraycopy(contents, 0, newBuf, 0, offset);
			System.arraycopy(contents, offset + length, newBuf, offset, contents.length - offset - length);
			zero();
			contents = newBuf;
		}
	}
}
