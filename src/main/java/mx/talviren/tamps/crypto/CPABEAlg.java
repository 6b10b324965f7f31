/*
 * Thin static wrappers over cpabe.Cpabe for policy and attribute encryption, creating a new Cpabe
 * on each call. Setup yields a public and a master key, and keygen derives a private key for an
 * attribute string from both. encrypt applies a policy with the public key, and decrypt needs the
 * public and private keys. Path overloads write their results to files, while stream overloads
 * return bytes.
 */
package mx.talviren.tamps.crypto;

import cpabe.Cpabe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class CPABEAlg {

    public static void genMasterAndPublicKeys(String pathMasterKey, String pathPublicKey) throws IOException {
        Cpabe cpabe = new Cpabe();
        // Cpabe.setup takes the public key path first, the reverse of this method's parameter
        // order.
        cpabe.setup(pathPublicKey, pathMasterKey);
    }

    /**
     * Generate PublicKey and MasterKey
     * @return HashMap with the generated keys.
     * @throws IOException 
     */
    public static HashMap<String,byte[]> genMasterAndPublicKeys() throws IOException {
        Cpabe cpabe = new Cpabe();
        return cpabe.setup();
    }
    
    public static void genPrivateKey(String pathMasterKey, String pathPublicKey, String pathPrivateKey, String attributes) throws NoSuchAlgorithmException, IOException {
       genPrivateKey(new File(pathMasterKey), new File(pathPublicKey), new File(pathPrivateKey), attributes);
    }

    /**
     * Checks only that the master and public key files exist and throws IOException otherwise; the
     * private key file is the output and may be new.
     */
    public static void genPrivateKey(File pathMasterKey, File pathPublicKey, File pathPrivateKey, String attributes) throws NoSuchAlgorithmException, IOException {
        if(pathMasterKey.exists() && pathPublicKey.exists()){
            Cpabe cpabe = new Cpabe();
            cpabe.keygen(pathPublicKey.getAbsolutePath(), pathPrivateKey.getAbsolutePath(), pathMasterKey.getAbsolutePath(), attributes);
        }
        else
            throw new IOException("Master or Public File don´t exists");
    }

    public static byte[] getPrivateKey(InputStream pathMasterKey, InputStream pathPublicKey,  String attributes) throws NoSuchAlgorithmException, IOException {
        Cpabe cpabe = new Cpabe();
        return cpabe.keygen(pathPublicKey, pathMasterKey, attributes);
    }

    public static void encrypt(String pathPublicKey, String policy, String pathInputFile, String pathCipheredPath) throws Exception {
        Cpabe cpabe = new Cpabe();
        cpabe.enc(pathPublicKey, policy, pathInputFile, pathCipheredPath);
    }

    public static byte[] encrypt(InputStream publicKey, String policy, InputStream inputFile) throws Exception {
        Cpabe cpabe = new Cpabe();
        return cpabe.enc(publicKey, policy, inputFile);
    }
    
    public static void decrypt(String pathPrivateKey, String publicKey, String pathCipheredFile, String pathOutputFile) throws Exception {
        Cpabe cpabe = new Cpabe();
        // Cpabe.dec takes the public key before the private key, so the arguments are reordered
        // here and in the stream overload.
        cpabe.dec(publicKey, pathPrivateKey, pathCipheredFile, pathOutputFile);
    }

    public static byte[] decrypt(InputStream privateKey, InputStream publicKey, InputStream cipheredStream) throws Exception {
        Cpabe cpabe = new Cpabe();
        return cpabe.dec(publicKey, privateKey, cipheredStream);
    }
}
