/*
 * Rewrites the host of a URL into ASCII form. The host is split at dots, and each label holding
 * any character outside 0x21–0x7e is Punycode-encoded, given the "xn--" prefix and put back into
 * the URL string. encodePunycode first copies the basic characters, then writes one
 * variable-length base-36 number for each remaining character, in ascending order. It uses
 * digitToCodePoint for the digit symbols and adaptBias to retune the thresholds after each number;
 * all helpers are stateless.
 */
package jp.r246.twicca.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 国際化ドメイン名のホスト名部分を ASCII 文字列にエンコードするユーティリティクラス。
 * 
 * ASCII 以外の文字を含むラベルを Punycode に変換する。
 */
final public class HostEncoder {

    /**
     * 「!」(0x21)〜「~」(0x7e) の ASCII 文字以外が含まれているときにHITする..
     */
    private static final Pattern nonAsciiPattern = Pattern.compile("[^!-~]+");

    // Punycode parameters
    private static final int base = 36;
    /**
     * Digits run over 36 symbols; tmin and tmax clamp each position's threshold, skew and damp
     * shape adaptBias, and encoding starts at code point 128 with bias 72.
     */
    private static final int tmin = 1;
    private static final int tmax = 26;
    private static final int skew = 38;
    private static final int damp = 700;
    private static final int initial_n = 128;
    private static final int initial_bias = 72;

    /** Convert to 'a'-'z', '0'-'9' set from 0 to Base(36) */
    private static final int digitToCodePoint(int digit) {
        // 0–25 map to 'a'–'z' and 26–35 to '0'–'9'; for example 19 gives 't' and 26 gives '0'.
        if (digit < 26) {
            return digit + 'a';

        } else if (digit < base) {
            return (digit + '0') - 26;
        } else {
            // Digits of 36 or more throw.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Scales delta down (by 700 on the first call, by 2 after), adds delta/numPoints, then divides
     * by 35 while above 455, adding 36 to k each time; e.g. delta 124, numPoints 1, first call:
     * 124/700 = 0, 0 + 0 = 0, bias = 0 + 36*0/38 = 0.
     */
    private static final int adaptBias(int delta, int numPoints, boolean isFirst) {
        if (isFirst) {
            delta = delta / damp;
        } else {
            delta = delta / 2;
        }
        delta = delta + (delta / numPoints);

        int k = 0;
        while (delta > (((base - tmin) * tmax) / 2)) {
            delta = delta / (base - tmin);
            k = k + base;
        }
        return k + (base * delta) / (delta + skew);
    }

    /**
     * 与えられたURLのホスト部分を Punycode 文字列に変換する。
     * 
     * @param url 変換するURL文字列
     * @return 変換後のURL文字列
     */
    public static String toAsciiHost(String url) throws MalformedURLException {
        // Throws MalformedURLException for an unparseable URL; getHost excludes any port.
        String host = new URL(url).getHost();
        String[] labels = host.split("\\.");

        // Stays false when no label matched, so the input string itself is returned.
        boolean modified = false;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < labels.length; i++) {
            if (sb.length() > 0) sb.append(".");

            // The pattern also matches a space or control character, so such labels are encoded
            // too.
            Matcher matcher = nonAsciiPattern.matcher(labels[i]);
            if (matcher.find()) {
                labels[i] = encodePunycode(labels[i]);
                sb.append("xn--");
                sb.append(encodePunycode(labels[i]).replaceAll("-$", ""));
                modified = true;
            } else {
                sb.append(labels[i]);
            }
        }

        // String.replace swaps every occurrence of the host text in the URL for the rebuilt host.
        return modified ? url.replace(host, sb.toString()) : url;
    }

    /** Convert to punycode string. */
    private static String encodePunycode(String label) {
        // Worked example: "ü" (252) has no basic characters, so no hyphen is added; delta becomes
        // (252-128)*1 = 124, which is written as digits 19, 3, 0, giving "tda".
        boolean hasBasicCodePoints = false;

        // STEP2: Copy code points less than 128 in input to output.
        StringBuilder result = new StringBuilder();
        int countBasics = 0;
        for (int i = 0; i < label.length(); i++) {
            final char basicChar = label.charAt(i);
            if (isBasicCodePoint(basicChar)) {
                hasBasicCodePoints = true;
                result.append(basicChar);
                countBasics++;
            }
        }

        // If output has no basic character, no delimiter is added.
        if (hasBasicCodePoints) {
            // The hyphen separates the copied basic characters from the encoded part.
            result.append('-');
        }
        int numHandledCodePoints = countBasics;
        int n = initial_n;
        int bias = initial_bias;
        int delta = 0;

        while (numHandledCodePoints < label.length()) {
            int m = Integer.MAX_VALUE;

            // Picks the smallest char not below n, the next value to be placed.
            for (int i = 0; i < label.length(); i++) {
                final char currentChar = label.charAt(i);
                if (currentChar >= n && currentChar < m) {
                    m = currentChar;
                }
            }

            // Rejects input where delta + (m-n)*(handled+1) would exceed Integer.MAX_VALUE.
            if (m - n > (Integer.MAX_VALUE - delta) / (numHandledCodePoints + 1)) {
                throw new IllegalArgumentException();
            }

            // Each step of n skipped costs one unit per insertion position, of which there are
            // handled+1.
            delta += (m - n) * (numHandledCodePoints + 1);
            n = m;

            for (int i = 0; i < label.length(); i++) {
                final char currentChar = label.charAt(i);
                if (currentChar < n) {
                    // Each smaller, already-handled character moves the insertion position by one;
                    // delta wrapping to 0 is taken as overflow.
                    delta++;
                    if (delta == 0) {
                        throw new IllegalArgumentException();
                    }
                }
                if (currentChar == n) {
                    int q = delta;
                    int k = base;
                    while (true) {
                        // The threshold is k - bias clamped to [tmin, tmax]; in the "ü" trace,
                        // k=36 and k=72 give 1 and k=108 gives 26.
                        final int threshold = k <= bias ? tmin : k >= bias + tmax ? tmax : k
                                - bias;
                        if (q < threshold) {
                            break;
                        }

                        // A digit not below the threshold means more digits follow; e.g. q=124,
                        // t=1 gives 1 + 123 % 35 = 19 ('t'), then q = 123 / 35 = 3.
                        result.append((char) digitToCodePoint(threshold
                                + (q - threshold) % (base - threshold)));
                        q = (q - threshold) / (base - threshold);
                        k += base;
                    }

                    // A digit below the threshold ends the number.
                    result.append((char) digitToCodePoint(q));
                    // isFirst is true only for the first non-basic character, while the handled
                    // count still equals countBasics.
                    bias = adaptBias(delta, numHandledCodePoints + 1, numHandledCodePoints == countBasics);
                    delta = 0;
                    numHandledCodePoints++;
                }
            }
            // Moves past the value just placed, so the next scan finds a larger one.
            delta++;
            n++;
        }
        return result.toString();
    }

    private static boolean isBasicCodePoint(char x) {
        // Basic means below 0x80; such characters are copied literally.
        if (x < 0x80) {
            return true;
        }
        return false;
    }
}
