/*
 * Hex-encodes bytes, and computes the MD5 of a string's UTF-8 bytes as lowercase hex; the checked
 * exceptions are rethrown unchecked.
 */
package cn.garnevel.welvono.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * lower-case hex MD5 of the string's UTF-8 bytes
	 */
	public static String MD5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02x formats a byte's unsigned value padded to two digits, so 10 gives 0a and -1
			// gives ff.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
