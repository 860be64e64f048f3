/*
 * Builds OAuth 1.0 HMAC-SHA1 signatures and the Authorization header, signed URL or parameter list
 * that carries them. Consumer and access credentials can be kept in static fields, so that
 * create() builds a signer from them. Each instance fixes its nonce and timestamp when it is
 * constructed, and keeps every oauth_* value and added parameter in params. Callers add request
 * parameters with addParameter before building anything, because every builder signs all of params
 * sorted by name.
 */
package jp.r246.twicca.oauth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.r246.twicca.http.NameValuePair;
import jp.r246.twicca.net.HexEncoder;
import jp.r246.twicca.net.UrlEncoder;

public final class OAuthSigner {
	private static String consumerKey = null;
	private static String consumerSecret = null;
	private static String accessToken = null;
	private static String accessTokenSecret = null;

	private String secret;
	private String tokenSecret;
	/**
	 * Every parameter that goes into the signature, oauth_* values and added ones alike.
	 */
	private HashMap params;
	/**
	 * Only parameters added through addParameter, which buildExtraParameterString emits for the
	 * request itself.
	 */
	private HashMap extraParams;

	public OAuthSigner(String consumerKey, String consumerSecret) {
		super();
		this.secret = consumerSecret;
		// An empty token secret leaves the signing key as the encoded consumer secret followed by
		// "&". It also makes copy() choose this constructor.
		tokenSecret = "";
		params = new HashMap();
		extraParams = new HashMap();
		params.put("oauth_consumer_key", consumerKey);
		// Nonce and timestamp (seconds since the epoch) are fixed here, so every signature from
		// this instance repeats them.
		params.put("oauth_nonce", String.valueOf(Math.abs(new Random().nextLong())));
		params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_version", "1.0");
	}

	public OAuthSigner(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        super();
        this.secret = consumerSecret;
        this.tokenSecret = accessTokenSecret;
        params = new HashMap();
        extraParams = new HashMap();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_nonce", String.valueOf(Math.abs(new Random().nextLong())));
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_version", "1.0");
		params.put("oauth_token", accessToken);
    }

	/**
	 * Returns null until all four static credentials have been set.
	 */
	public static OAuthSigner create() {
		if (consumerKey == null || consumerSecret == null || accessToken == null || accessTokenSecret == null) {
			return null;
		}
		return new OAuthSigner(consumerKey, consumerSecret, accessToken, accessTokenSecret);
	}

	public static void setConsumerKey(String key) {
		consumerKey = key;
	}

	public static void setConsumerSecret(String secret) {
		consumerSecret = secret;
	}

	public static String getConsumerSecret() {
		return consumerSecret;
	}

	public static void setAccessToken(String token) {
		accessToken = token;
	}

	public static void setAccessTokenSecret(String secret) {
		accessTokenSecret = secret;
	}

	/**
	 * Splits the text on "&" and then on "=", without decoding. For example,
	 * "oauth_token=ab&oauth_token_secret=cd" gives two entries. Every pair needs an "=" followed
	 * by a value.
	 */
	public static HashMap parseQuery(String q) {
		HashMap result = new HashMap();
		String[] pairs = q.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			result.put(keyValue[0], keyValue[1]);
		}
		return result;
	}

	public final String buildAuthorizationHeader(String method, String url, String realm) {
		// The base string is the method, the encoded URL and the encoded, sorted parameter string,
		// joined by "&". The URL is used as given, query included.
		String baseString = method + "&" + UrlEncoder.encode(url) + "&" + UrlEncoder.encode(buildParameterString());
		return new StringBuffer()
				.append("OAuth realm=\"" + realm + "\", ")
				.append(UrlEncoder.encode("oauth_consumer_key") + "=\"").append(UrlEncoder.encode((String) params.get("oauth_consumer_key"))).append("\", ")
				.append(UrlEncoder.encode("oauth_nonce") + "=\"").append(UrlEncoder.encode((String) params.get("oauth_nonce"))).append("\", ")
				.append(UrlEncoder.encode("oauth_signature") + "=\"").append(UrlEncoder.encode(this.sign(baseString))).append("\", ")
				.append(UrlEncoder.encode("oauth_signature_method") + "=\"").append(UrlEncoder.encode((String) params.get("oauth_signature_method"))).append("\", ")
				.append(UrlEncoder.encode("oauth_timestamp") + "=\"").append(UrlEncoder.encode((String) params.get("oauth_timestamp"))).append("\", ")
				.append(params.get("oauth_token") == null ? "" : UrlEncoder.encode("oauth_token") + "=\"" + UrlEncoder.encode((String) params.get("oauth_token")) + "\", ")
				.append(UrlEncoder.encode("oauth_version") + "=\"").append(UrlEncoder.encode((String) params.get("oauth_version"))).append("\"")
				.toString();
	}

	public final String buildDefaultAuthorizationHeader(String method, String url) {
		return buildAuthorizationHeader(method, url, "");
	}

	public final String buildSignedUrl(String method, String url) {
		try {
			String baseUrl = url.replaceAll("\\?.+$", "");
			String parameters = buildParameterString();
			String signed = sign(method + "&" + UrlEncoder.encode(baseUrl) + "&" + UrlEncoder.encode(parameters));
			String data = baseUrl + "?" + parameters + "&" + "oauth_signature" + "=" + UrlEncoder.encode(signed);
        	return data;
		} catch (Exception e) {
			// Returns null when signing or encoding throws.
			return null;
		}
	}

	public final List buildParameterList(String method, String url) {
		try {
			String baseUrl = url.replaceAll("\\?.+$", "");
			String parameters = buildParameterString();
			String baseString = method + "&" + UrlEncoder.encode(baseUrl) + "&" + UrlEncoder.encode(parameters);
			ArrayList res = new ArrayList();
			Object[] parameterNames = params.keySet().toArray();
			Arrays.sort(parameterNames);
			int length = parameterNames.length;
			for (int i = 0; i < length; i++) {
				// Values go in unencoded and sorted by name, with oauth_signature appended last.
				res.add(new NameValuePair((String) parameterNames[i], (String) params.get(parameterNames[i])));
			}
			res.add(new NameValuePair("oauth_signature", this.sign(baseString)));
			return res;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Stored twice: in params so that it is signed, and in extraParams so that it can be sent.
     */
    public final void addParameter(String paramName, String paramValue) {
        params.put(paramName, paramValue);
        extraParams.put(paramName, paramValue);
    }

    public final String  buildExtraParameterString() {
    	Object[] names = extraParams.keySet().toArray();
    	Arrays.sort(names);
    	int length = names.length;
    	StringBuffer buffer = new StringBuffer();
    	for (int i = 0; i < length; i++) {
    		if (buffer.length() > 0){
        		buffer.append("&");
        	}
    		buffer.append(UrlEncoder.encode((String) names[i]) + "=" + UrlEncoder.encode((String) params.get(names[i])));
        }
    	return buffer.toString();
    }

    /**
     * The copy gets a new nonce and timestamp and does not carry parameters added with
     * addParameter.
     */
    public final OAuthSigner copy() {
        OAuthSigner newSigner = "".equals(tokenSecret) ?
        		new OAuthSigner((String) params.get("oauth_consumer_key"), secret) : 
        			new OAuthSigner((String) params.get("oauth_consumer_key"), secret, (String) params.get("oauth_token"), tokenSecret);
        return newSigner;
    }

    private String sign(String data) {
        try {
        	// The key is the encoded consumer secret and the encoded token secret joined by "&".
        	// The digest goes through HexEncoder, and any exception gives null.
        	String keyString = UrlEncoder.encode(this.secret) + "&" + UrlEncoder.encode(this.tokenSecret);
        	SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
	        Mac mac = Mac.getInstance("HmacSHA1");
	        mac.init(key);
	    	byte[] data2 = mac.doFinal(data.getBytes("UTF-8"));

	    	return HexEncoder.encode(data2);
        } catch (Exception e) {
        }
        return null;
    }

	private String buildParameterString() {
		Object[] parameterNames = params.keySet().toArray();
		// Sorting by name gives the same string for the same parameters, whatever order the
		// HashMap holds them in.
		Arrays.sort(parameterNames);
		int length = parameterNames.length;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (buffer.length() > 0) {
				buffer.append("&");
			}
			buffer.append(UrlEncoder.encode((String) parameterNames[i]) + "=" + UrlEncoder.encode((String) params.get(parameterNames[i])));
		}
		return buffer.toString();
	}
}
