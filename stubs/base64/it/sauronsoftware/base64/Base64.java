package it.sauronsoftware.base64;

/**
 * Stand-in for the javabase64 library's Base64 class, which no package registry serves. It keeps
 * only encode(byte[]), the one member NetExtender calls, and hands on to java.util.Base64 with no
 * line breaks (the caller wraps PEM lines itself).
 */
public class Base64 {

	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
