/*
 * Builds an HTTP client that trusts a BKS key store passed in as bytes. The bytes are loaded into
 * a KeyStore with the shared password and wrapped in a PinnedSslSocketFactory for HTTPS on port
 * 443. A scheme registry carries that factory into an AsyncHttpClient, which CookieHttpClient then
 * wraps. ClientFactory.getInstance picks this subclass on SDK levels up to and including LOLLIPOP.
 */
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

public class BksClientFactory extends ClientFactory {

  @SuppressWarnings("unused")
  private static final String TAG = "br";

  /**
   * Holds the most recently built client.
   */
  private HttpClient httpClient;

  @Override
  public final HttpClient createHttpClient(Context context, byte[] bks)
      throws KeyManagementException, UnrecoverableKeyException,
      NoSuchAlgorithmException, KeyStoreException, CertificateException,
      IOException {

    ByteArrayInputStream tmpIn = new ByteArrayInputStream(bks);
    KeyStore trusted = KeyStore.getInstance("BKS");
    // keyChars from ClientFactory is the store password; a wrong password or malformed bytes make
    // load throw, and that exception propagates unchanged to the caller.
    trusted.load(tmpIn, keyChars);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("https", new PinnedSslSocketFactory(trusted), 443));

    // plain HTTP is registered only in debug builds
    if (SakashoSystem.isDebugBuild()) {
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    }

    AsyncHttpClient client = new AsyncHttpClient(schemeRegistry);
    // Each call builds a new client and overwrites httpClient, so an earlier client is no longer
    // referenced here.
    this.httpClient = new CookieHttpClient(client);
    return this.httpClient;
  }

}
