package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.external.http.AsyncHttpClient;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * Like BksClientFactory, with the platform's key store type. Without a trust store from the game
 * the store is empty, so no HTTPS server is trusted.
 */
public class ModernClientFactory extends ClientFactory {

  @Override
  public final HttpClient createHttpClient(Context context, byte[] bks)
      throws KeyManagementException, UnrecoverableKeyException,
      NoSuchAlgorithmException, KeyStoreException, CertificateException,
      IOException {
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(bks == null ? null : new ByteArrayInputStream(bks), keyChars);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("https", new PinnedSslSocketFactory(trusted), 443));
    // plain HTTP is registered only in debug builds
    if (SakashoSystem.isDebugBuild()) {
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    }
    return new CookieHttpClient(new AsyncHttpClient(schemeRegistry));
  }
}
