package com.dalvivik;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ArrayConversion {

	/**
	 * Returns null for null input. Only the bytes up to the buffer's limit are copied, so the
	 * result holds just the encoded text.
	 */
	public static byte[] charArrayToUtf8ByteArray(char[] ca) {
		if (ca == null) {
			return null;
		}
		
		ByteBuffer bb = Charset.forName("UTF-8").encode(CharBuffer.wrap(ca));
		byte[] utf8 = new byte[bb.limit()];
		bb.get(utf8);
		
		// Make sure the encoded bytes are not left in memory.
		Arrays.fill(bb.array(), (byte) 0);
		
		return utf8;
	}
	
	public static char[] utf8ByteArrayToCharArray(byte[] ba) {
		if (ba == null) {
			return null;
		}
		
		// Mirrors the encoder: null gives null, and the result is sized to the decoded length.
		CharBuffer cb = Charset.forName("UTF-8").decode(ByteBuffer.wrap(ba));
		char[] chars = new char[cb.limit()];
		cb.get(chars);
		
		// Make sure the decoded characters are not left in memory.
		Arrays.fill(cb.array(), '\0');
		
		return chars;
	}
}
