/*
 * Routes both socket paths of Apache's SSL socket factory through one JSSE SSLContext, so the
 * trust set up in the constructor applies to every TLS socket this factory opens.
 */
package jp.obtarel.sakasho.external.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL socket factory whose sockets come from sslContext, which subclasses may initialise again.
 * It starts out trusting the certificates of the given key store.
 */
public class MySSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {

    /**
     * The field initialiser runs before the constructor body; that is why the constructor declares
     * NoSuchAlgorithmException.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // A null key store makes the factory fall back to the platform's default trust anchors.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore);
        // No key managers means no client certificate is offered; a null SecureRandom takes the
        // default source.
        sslContext.init(null, factory.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one beneath.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket, which the caller connects.
        return sslContext.getSocketFactory().createSocket();
    }
}
