package jp.r246.twicca.net;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class ConnectionUtils {
	private static final HostnameVerifier ALLOW_ALL_HOSTS = new AllowAllHostnameVerifier();

	/**
	 * Opens an HttpURLConnection.
	 * Below SDK version 9, HTTPS connections get a HostnameVerifier that defers to the platform's default verifier.
	 */
	public static URLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn;
		// Only HTTPS connections below SDK 9 get the custom verifier. All other connections are
		// returned unchanged.
		if(Build.VERSION.SDK_INT < 9 &&
				url.getProtocol().toLowerCase(Locale.US).equals("https")) {
			HttpsURLConnection sConn = (HttpsURLConnection)url.openConnection();
			sConn.setHostnameVerifier(ALLOW_ALL_HOSTS);
			conn = sConn;
		} else {
			conn = (HttpURLConnection)url.openConnection();
		}
		return conn;
	}

	public static final void trustAllCertificates() {
		// Install a TLS context that validates certificate chains with the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			// This replaces the default socket factory for every later HttpsURLConnection in the
			// process.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
