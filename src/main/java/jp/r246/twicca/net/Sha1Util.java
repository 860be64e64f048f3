/*
 * Returns the SHA-1 digest of a string's default-charset bytes as 40 lowercase hex characters, or
 * an empty string if SHA1 is unavailable.
 */
package jp.r246.twicca.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Util {
	public static String sha1Hex(String data) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(data.getBytes());
			byte[] buff = digest.digest();
			for(int i = 0; i < buff.length; i++) {
				int value = buff[i];
				// Java bytes are signed, so -1 becomes 255 and prints "ff"; values below 16 get a
				// leading zero, so 5 prints "05".
				if(value < 0) value += 256;
				if(value < 16) hexString.append("0");
				hexString.append(Integer.toString(value, 16));
			}
		} catch(NoSuchAlgorithmException e) {}
		return hexString.toString();
	}
}
