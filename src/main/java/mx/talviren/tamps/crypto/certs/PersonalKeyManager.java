/*
 * Adapts a keystore held in memory to an X509ExtendedKeyManager. The constructor parses the bytes
 * as a keystore of the default type and initializes the JDK's default KeyManagerFactory with it.
 * It then keeps the first X509ExtendedKeyManager the factory returns. Every override passes its
 * arguments straight to that manager, so alias choice, chains and keys all come from it.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager over the keystore of a keyring (its .jks entry); it hands out the keys of that
 * keystore through the JDK's default KeyManagerFactory.
 */
public class PersonalKeyManager extends X509ExtendedKeyManager {

    /**
     * The delegate is assigned once in the constructor and is never null afterwards.
     */
    private final X509ExtendedKeyManager km;

    public PersonalKeyManager(byte[] jks, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // The bytes must be in the default keystore format. A wrong password or corrupt data makes
        // load throw, and no instance is created.
        ks.load(new ByteArrayInputStream(jks), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password checks the store and recovers its keys, so a key entry protected by a
        // different password makes init throw.
        kmf.init(ks, pass);
        X509ExtendedKeyManager found = null;
        // The first matching manager wins. If the factory returns none, the constructor throws
        // instead of leaving the delegate null.
        for (KeyManager m : kmf.getKeyManagers()) {
            if (m instanceof X509ExtendedKeyManager) {
                found = (X509ExtendedKeyManager) m;
                break;
            }
        }
        if (found == null) {
            throw new Exception("No X509 key manager");
        }
        km = found;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return km.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return km.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return km.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return km.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return km.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return km.getPrivateKey(alias);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return km.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return km.chooseEngineServerAlias(keyType, issuers, engine);
    }
}
