/*
 * Adapts a keystore held in memory to an X509ExtendedTrustManager. The constructor parses the
 * bytes as a keystore of the default type and initializes the JDK's default TrustManagerFactory
 * with it. It then keeps the first X509ExtendedTrustManager the factory returns. Every check and
 * getAcceptedIssuers pass straight to that delegate, so trust decisions rest on this keystore
 * rather than the JDK's default trust store.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust manager over the keystore of a keyring: it trusts the certificates in it (the CA's
 * "CAroot" among them) through the JDK's default TrustManagerFactory.
 */
public class PersonalTrustManage extends X509ExtendedTrustManager {

    /**
     * The delegate is assigned once in the constructor and is never null afterwards.
     */
    private final X509ExtendedTrustManager tm;

    public PersonalTrustManage(byte[] jks, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // The password is needed only to load the store here. A wrong password or corrupt data
        // makes load throw.
        ks.load(new ByteArrayInputStream(jks), pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initializing with a non-null keystore makes its certificates the trust anchors instead
        // of the runtime's default set.
        tmf.init(ks);
        X509ExtendedTrustManager found = null;
        // The first matching manager wins. If the factory returns none, the constructor throws.
        for (TrustManager m : tmf.getTrustManagers()) {
            if (m instanceof X509ExtendedTrustManager) {
                found = (X509ExtendedTrustManager) m;
                break;
            }
        }
        if (found == null) {
            throw new Exception("No X509 trust manager");
        }
        tm = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        tm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        tm.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return tm.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        tm.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        tm.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        tm.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        tm.checkServerTrusted(chain, authType, engine);
    }
}
