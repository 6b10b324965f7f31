/*
 * Wraps JCA RSA operations: it builds ECB/PKCS1Padding ciphers, loads keys and certificates from a
 * default-type keystore or an X.509 stream, and runs byte arrays, streams or serialized objects
 * through a cipher. A cipher from initCryptCipher or initDecryptCipher is passed to encryp or
 * decrypt. Those methods derive a chunk size from the cipher, stream the input through a
 * CipherOutputStream or CipherInputStream and return the collected bytes. The cipher and stream
 * methods signal failure with null; the keystore readers wrap checked failures in a plain
 * Exception.
 */
package mx.talviren.tamps.crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

public class AsymmetricAlg {

    public static final boolean ENCRYPT = true;
    public static final boolean DECRYPT = false;

    /**
     * Builds an encrypting cipher with the given key and random source; for RSA_2048 the
     * transformation is RSA/ECB/PKCS1Padding. Returns null after printing the message if the
     * provider or key is rejected.
     */
    public static Cipher initCryptCipher(Key key, CrypAlg.Asymmetric algorithm, SecureRandom sr) {

        Cipher cipher = null;
        try {

            cipher = Cipher.getInstance(algorithm.getAlgorithm() + "/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);

            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            System.err.println(e.getMessage());

            return null;
        }
    }

    /**
     * Builds the same transformation in decrypt mode, without a random source; also returns null
     * on failure.
     */
    public static Cipher initDecryptCipher(Key key, CrypAlg.Asymmetric algorithm) {

        Cipher cipher = null;
        try {

            cipher = Cipher.getInstance(algorithm.getAlgorithm() + "/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            System.err.println(e.getMessage());

            return null;
        }
    }

    public static PrivateKey readPrivateKeyFromKeyStore(String keystoreFile, char[] pass, String alias) throws Exception {
        return readPrivateKeyFromKeyStore(new File(keystoreFile), pass, alias);
    }

    public static PrivateKey readPrivateKeyFromKeyStore(File keystoreFile, char[] pass, String alias) throws Exception {
        try (FileInputStream is = new FileInputStream(keystoreFile)) {
            return readPrivateKeyFromKeyStore(is, pass, alias);
        }
    }

    /**
     * Loads the stream as a keystore of the platform default type, using one password for both the
     * store and the key entry. Returns null when the alias is absent or holds no private key. The
     * caller's stream stays open here, which is why the File overload wraps it in
     * try-with-resources.
     */
    public static PrivateKey readPrivateKeyFromKeyStore(InputStream keystoreFile, char[] pass, String alias) throws Exception {
        try {

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(keystoreFile, pass);
            Key key = keystore.getKey(alias, pass);
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException ex) {
            throw new Exception(ex);
        }
        return null;

    }

    public static PublicKey readPublicKeyFromKeyStore(String keystoreFile, char[] pass, String alias) throws Exception {
        return readPublicKeyFromKeyStore(new File(keystoreFile), pass, alias);
    }

    /**
     * Reads the public key from the certificate stored under the alias, but only when that alias
     * holds a private key entry; otherwise returns null. The file stream is closed in finally, and
     * any error on close is ignored.
     */
    public static PublicKey readPublicKeyFromKeyStore(File keystoreFile, char[] pass, String alias) throws Exception {
        FileInputStream is = null;
        try {

            is = new FileInputStream(keystoreFile);
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, pass);
            Key key = keystore.getKey(alias, pass);
            if (key instanceof PrivateKey) {
                Certificate cert = keystore.getCertificate(alias);
                return cert.getPublicKey();
            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException ex) {
            throw new Exception(ex);

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }

        return null;

    }

    /**
     * Parses one X.509 certificate from the stream and returns its public key; the caller's stream
     * is closed here whether parsing succeeds or fails.
     */
    public static PublicKey readPublicKeyFromCert(InputStream is) throws Exception {

        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(bis);
            return cert.getPublicKey();

        } catch (CertificateException ex) {
            throw new Exception(ex);

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Serializes the object with Utils.serialize, then encrypts the resulting bytes.
     */
    public static byte[] encryp(Cipher cipher, Object obj) {
        return encryp(cipher, Utils.serialize(obj));

    }

    public static byte[] encryp(Cipher cipher, byte[] obj) {
        ByteArrayInputStream bais = new ByteArrayInputStream(obj);
        return encryp(cipher, bais);
    }

    public static byte[] encryp(Cipher cipher, InputStream is) {

        // cipher.getAlgorithm returns the full transformation, such as RSA/ECB/PKCS1Padding, which
        // matches no enum name, so getAsymmetric falls back to RSA_2048 and the read buffer is
        // 2048 bytes. The value only sets how much is read per loop.
        int size = CrypAlg.Asymmetric.getAsymmetric(cipher.getAlgorithm()).getKeySize();
        byte[] buffer = new byte[size];
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Closing the cipher stream finalizes the cipher and writes its output
            try (CipherOutputStream cos = new CipherOutputStream(os, cipher);) {

                int c;
                while ((c = (is.read(buffer))) != -1) {
                    cos.write(buffer, 0, c);
                }
                cos.flush();
            }

            // Read only after the try block has closed the cipher stream, so the final cipher
            // output is included.
            return os.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(AsymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
            // Returns null, after logging, if reading the input or finishing the cipher fails.
            return null;
        }

    }

    public static byte[] decrypt(Cipher cipher, byte[] encripted) {
        ByteArrayInputStream bais = new ByteArrayInputStream(encripted);
        return decrypt(cipher, bais);
    }

    /**
     * Reads the input through a CipherInputStream in chunks of the same 2048 bytes derived as in
     * encryp and returns the decrypted bytes; any IOException yields null without logging.
     */
    public static byte[] decrypt(Cipher cipher, InputStream is) {

        byte[] decryp;
        int size = CrypAlg.Asymmetric.getAsymmetric(cipher.getAlgorithm()).getKeySize();
        byte[] buffer = new byte[size];
        try {
            try (CipherInputStream cis = new CipherInputStream(is, cipher);) {
                int c;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
                    while ((c = (cis.read(buffer))) != -1) {
                        baos.write(buffer, 0, c);
                    }
                    baos.flush();
                    decryp = baos.toByteArray();
                }

            }

            return decryp;
        } catch (IOException ex) {
            return null;
        }

    }

    /**
     * Returns the encoded form of the certificate under the alias when that alias holds a private
     * key, otherwise null; like the InputStream key reader, it leaves the stream open.
     */
    public static byte[] getPublicCertificate(InputStream keyStoreStream, char[] pass, String alias)
            throws Exception {
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(keyStoreStream, pass);
            Key key = keystore.getKey(alias, pass);
            if (key instanceof PrivateKey) {
                // Get certificate of public key
                Certificate cert = keystore.getCertificate(alias);
                return cert.getEncoded();

            }
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | UnrecoverableKeyException ex) {
            throw new Exception(ex);
        }
        return null;

    }
}
