/*
 * Streams the file at path through an MD5 MessageDigest in 8 KB reads and returns MD5Util.toHex of
 * the 16-byte digest, a 32-character lowercase string; the stream is closed even when a read
 * fails.
 */
package cn.garnevel.updater;

import cn.garnevel.welvono.utils.MD5Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * lower-case hex MD5 of the file's bytes
	 */
	public static String getFileMD5String(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
			return MD5Util.toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
