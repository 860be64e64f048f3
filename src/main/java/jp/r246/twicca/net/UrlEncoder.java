package jp.r246.twicca.net;

import java.io.UnsupportedEncodingException;

/**
 * RFC 3986 percent-encoding of UTF-8 text, as OAuth 1.0a requires: only A-Z a-z 0-9 - . _ ~
 * stay as they are. A null value encodes as an empty string.
 */
public final class UrlEncoder {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private UrlEncoder() {
	}

	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (byte b : bytes) {
			// Masks to 0..255, since bytes above 0x7F are negative in Java and would index HEX out
			// of range.
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				// Upper-case hex, as OAuth signing needs: a space (0x20) becomes %20, and é
				// becomes %C3%A9.
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
			}
		}
		return sb.toString();
	}
}
