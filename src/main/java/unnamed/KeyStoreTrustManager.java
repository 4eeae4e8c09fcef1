/*
 * Builds the platform's default trust manager from the given key store and forwards every client
 * check, server check and accepted-issuer request to it. As a result, only chains anchored in that
 * store pass.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its chain leads to a certificate of the given key store.
 */
public final class KeyStoreTrustManager implements X509TrustManager {
	private final X509TrustManager trustManager;

	public KeyStoreTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null store would make the factory fall back to the platform's default trust anchors.
		factory.init(keyStore);
		X509TrustManager found = null;
		// If the factory returns several X509TrustManagers, the last one is kept.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				found = (X509TrustManager) manager;
			}
		}
		// Having no X509 manager is reported as NoSuchAlgorithmException, one of the exceptions
		// the constructor declares.
		if (found == null) {
			throw new NoSuchAlgorithmException("No X509TrustManager");
		}
		this.trustManager = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
