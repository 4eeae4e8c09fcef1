/*
 * Builds an SSL socket factory whose context decides server trust solely through a
 * KeyStoreTrustManager built from the given key store.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.TrustManager;

import jp.obtarel.sakasho.external.http.MySSLSocketFactory;

/**
 * SSLSocketFactory whose context trusts via a manager built from the given key store.
 */
public class PinnedSslSocketFactory extends MySSLSocketFactory {

  @SuppressWarnings("unused")
  private static final String TAG = "bt";

  public PinnedSslSocketFactory(KeyStore truststore)
      throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException {

    super(truststore);
    KeyStoreTrustManager ksTrustManager = new KeyStoreTrustManager(truststore);
    // Re-initializes the parent's sslContext after super has run: no key managers, one trust
    // manager, and the default randomness source.
    this.sslContext.init(null, new TrustManager[] { ksTrustManager }, null);
  }
}
