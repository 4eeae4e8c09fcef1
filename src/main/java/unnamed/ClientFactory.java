/*
 * Picks, once per process, which concrete factory builds the app's HTTP client, and declares the
 * single factory method both subclasses implement.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public abstract class ClientFactory {

  @SuppressWarnings("unused")
  private static final String TAG = "bw";

  /**
   * Password that subclasses use to open the key store bytes they receive.
   */
  protected static final char[] keyChars = "KEYSTORE_PASSWORD".toCharArray();

  private static ClientFactory instance = null;

  /**
   * Returns the factory for the running SDK version, created once.
   */
  public static ClientFactory getInstance() {
    if (instance == null) {
      // The comparison is strict, so SDK 21 itself gets BksClientFactory and only 22 and above get
      // ModernClientFactory; the choice is then cached in instance.
      if (Build.VERSION_CODES.LOLLIPOP < Build.VERSION.SDK_INT) {
        instance = new ModernClientFactory();
      } else {
        instance = new BksClientFactory();
      }
    }
    return instance;
  }

  public abstract HttpClient createHttpClient(Context context, byte[] bks)
      throws KeyManagementException,
      UnrecoverableKeyException, NoSuchAlgorithmException,
      KeyStoreException, CertificateException, IOException;
}
