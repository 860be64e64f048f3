package jp.r246.twicca.net;

import android.util.Base64;

/**
 * Turns the HMAC-SHA1 digest of an OAuth signature into its text form: Base64 on one line.
 */
public final class HexEncoder {
	private HexEncoder() {
	}

	public static String encode(byte[] data) {
		// NO_WRAP also drops the trailing newline that a header value cannot carry.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
