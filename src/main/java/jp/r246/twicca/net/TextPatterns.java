/*
 * Compiled regexes that find links, @mentions, list slugs, hashtags, coordinates and market links
 * in text.
 */
package jp.r246.twicca.net;

import java.util.regex.Pattern;

public final class TextPatterns {
	/**
	 * Two alternatives. The first allows a missing http, https or shttp scheme but only ASCII or
	 * xn-- host labels. The second needs a scheme and allows host characters in the listed
	 * non-ASCII ranges. Both need a top-level domain from the fixed list, then an optional port,
	 * path, query and fragment. Example: "see example.com/a?b=1" matches "example.com/a?b=1".
	 */
	public static final Pattern URL_PATTERN = Pattern.compile("(?:(?:(?:https?|shttp)://)?(?:(?:[0-9a-z\\-._~!$&'()/*+,;=]|%[0-9a-f][0-9a-f])+@)?(?:(?:xn--[0-9a-z\\-]{0,59}|[0-9a-z](?:[0-9a-z\\-]{0,61}[0-9a-z])?)\\.)+(?:aero|arpa|asia|biz|coop|com|cat|edu|gov|info|int|jobs|museum|mil|mobi|name|net|org|pro|travel|tel|a[c-gil-oq-uwxz]|b[abd-jm-or-tvwyz]|c[acdf-ik-orsu-z]|d[dejkmoz]|e[ceghr-u]|f[i-kmor]|g[abd-il-np-uwy]|h[kmnrtu]|i[del-oq-t]|j[emop]|k[eg-imnprwyz]|l[a-cikr-vy]|m[ac-eghk-z]|n[ace-gilopruz]|om|p[ae-hk-nr-twy]|qa|r[eosuw]|s[a-eg-ort-vyz]|t[cdf-hj-prtvwz]|u[agkmsyz]|v[aceginu]|w[fs]|y[etu]|z[amrw])(?=\\W|\\b|$)(?::[0-9]+)?|(?:https?|shttp)://(?:(?:[0-9a-z\\-._~!$&'()/*+,;=]|%[0-9a-f][0-9a-f])+@)?(?:[0-9a-z\u00a0-\u2fff\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\uffef](?:[0-9a-z\u00a0-\u2fff\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\-]{0,30}[0-9a-z\u00a0-\u2fff\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\uffef])?\\.)+(?:aero|arpa|asia|biz|coop|com|cat|edu|gov|info|int|jobs|museum|mil|mobi|name|net|org|pro|travel|tel|a[c-gil-oq-uwxz]|b[abd-jm-or-tvwyz]|c[acdf-ik-orsu-z]|d[dejkmoz]|e[ceghr-u]|f[i-kmor]|g[abd-il-np-uwy]|h[kmnrtu]|i[del-oq-t]|j[emop]|k[eg-imnprwyz]|l[a-cikr-vy]|m[ac-eghk-z]|n[ace-gilopruz]|om|p[ae-hk-nr-twy]|qa|r[eosuw]|s[a-eg-ort-vyz]|t[cdf-hj-prtvwz]|u[agkmsyz]|v[aceginu]|w[fs]|y[etu]|z[amrw])(?=\\W|\\b|$)(?::[0-9]+)?)(?:/(?:[0-9a-z\\-\\._~!$&'()/*+,;=:@]|%[0-9a-f][0-9a-f])*)*(?:\\?(?:[0-9a-z\\-\\._~!$&'()/*+,;=:@/\\?]|%[0-9a-f][0-9a-f])*)?(?:#(?:[0-9a-z\\-\\._~!$&'()/*+,;=:@/\\?]|%[0-9a-f][0-9a-f])*)?", Pattern.CASE_INSENSITIVE);
	public static final Pattern SHORT_URL_PATTERN = Pattern.compile("https?://t.co/[0-9a-zA-Z]+", Pattern.CASE_INSENSITIVE);
	/**
	 * Both the ASCII @ and the fullwidth ＠ start a mention, and the lookbehind skips a name
	 * already wrapped in <a href="#">.
	 */
	public static final Pattern MENTION_PATTERN = Pattern.compile("(?<!<a href=\"#\">)[＠@][0-9a-zA-Z_]+");
	public static final Pattern MENTION_SLUG_PATTERN = Pattern.compile("(?<!<a href=\"#\">)[＠@][0-9a-zA-Z_]+/[0-9a-zA-Z\\-]+");
	/**
	 * The lookbehind on & keeps HTML numeric entities such as &#39; from being read as hashtags.
	 * Only group 1, the tag text without the #, is captured.
	 */
	public static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<!&)(?:#|＃)([a-zA-Z0-9ÑÁÉÍÓÚÜñáéíóúüÂÊÔÃÕÀÇâêôãõàçĲÄËÏÖÈĳäëïöèÐÝÞÆðýþæČĎĚŇŘŠŤŮŽčďěňřšťůžĹĽŔĺľŕŐŰőűÄäÖöÜüß_\\u0400-\\u04ff\\u3005\\u3041-\\u3094\\u3099-\\u309c\\u30a1-\\u30fa\\u30fc\\u3400-\\ud7ff\\uff10-\\uff19\\uff20-\\uff3a\\uff41-\\uff5a\\uff66-\\uff9e]+)");
	/**
	 * Group 1 captures a pair such as "35.68, 139.76". Both numbers need a decimal point, and the
	 * lookarounds stop a match starting after a digit or minus or ending before a digit.
	 */
	public static final Pattern COORDINATES_PATTERN = Pattern.compile("(?<=[^\\-0-9]|^)(\\-?[0-9]+\\.[0-9]+\\, ?\\-?[0-9]+\\.[0-9]+)(?=[^0-9]|$)");
	public static final Pattern MARKET_LINK_PATTERN = Pattern.compile("market://(?:search\\?q=|details\\?id=)((?:(?:[a-zA-Z0-9\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*)?(?:\\b|$)");
}
