/*
 * X509TrustManager whose server check hands the chain and auth type to the first manager of a
 * default TrustManagerFactory. Any exception that manager throws reaches the caller.
 */
package jp.r246.twicca.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Server chains are checked by the platform's default trust manager.
 */
final class TrustAllManager implements X509TrustManager {
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		TrustManagerFactory factory;
		try {
			// A fresh factory is built on every call, and init with a null KeyStore loads the
			// system's default trust store. A setup failure is rethrown as CertificateException,
			// so the check fails rather than passing.
			factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
		} catch(GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Reports no accepted issuers.
		return new X509Certificate[0];
	}
}
