/*
 * Static checks on user input and strings, plus an MD5 hex digest; the two patterns are compiled
 * once and shared.
 */
package ssyx.MiShang.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks of input values, and the MD5 digest used for cache file names and the login hash.
 */
public final class Verify {
	private static final Pattern EMAIL = Pattern
	            .compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	// The rule EditDetail shows: 2-20 characters of Chinese, letters, digits or _
	private static final Pattern NAME = Pattern
	            .compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,20}$");
	
	private Verify() {}
	
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}
	
	public static boolean isEmptyList(List<?> l) {
		return l == null || l.isEmpty();
	}
	
	// The server gives the placeholder avatar under a path with "default" in it
	public static boolean isDefaultAvatar(String url) {
		return isEmptyString(url) || url.contains("default");
	}
	
	public static String MD5(String s) {
		try {
			// The UTF-8 bytes are hashed. b & 0xff prints a byte of -1 as ff, so the result is
			// always 32 lowercase hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
			            s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public static boolean isValidEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}
	
	public static boolean isValidName(String s) {
		return s != null && NAME.matcher(s).matches();
	}
}
