/*
 * Converts a string in this 58-character alphabet into its decimal value as text.
 */
package jp.r246.twicca.net;

public final class Base58Decoder {
	private static final int BASE = 58;
	private static final String ALPHABET = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

	public static String decodeToDecimal(String input){
		int len = input.length();
		long n = 0;
		long b = 1;
		for(int i = len - 1; 0 <= i; i--) {
			// Each character's index in ALPHABET is weighted by 58 to its position from the right:
			// "ab" gives 9*58 + 10 = 532.
			n += ALPHABET.indexOf(String.valueOf(input.charAt(i)))*b;
			b *= BASE;
		}
		return String.valueOf(n);
	}
}
