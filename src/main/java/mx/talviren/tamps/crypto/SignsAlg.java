/*
 * Signs data by hashing it with SHA-512 and encrypting the digest with a caller-supplied cipher.
 * An instance accumulates data through either update overload, then getSign finishes the digest,
 * which also resets it for reuse. signStream does the same in one static call over a whole stream.
 */
package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public class SignsAlg {

    MessageDigest digester;
    Cipher ciph;
    CrypAlg.Hash algorithm = CrypAlg.Hash.SHA_512;

    public SignsAlg(Cipher ciph) throws NoSuchAlgorithmException {
        this.ciph = ciph;
        digester = DigestAlg.getDigester(algorithm);
    }
    
    public void update(byte[] input, int offset, int len){
        digester.update(input, offset, len);
    }

    public byte[] getSign(){
        byte[] sha = digester.digest();
        return AsymmetricAlg.encryp(ciph, sha);
    }
    
    public void update(InputStream data) throws NoSuchAlgorithmException, IOException{
        // The buffer is 1024 bytes, taken from the SHA_512 block size.
        byte[] buffer = new byte[algorithm.getBlockSize()];
        int nRead;            
        while((nRead = data.read(buffer)) != -1){  
            digester.update(buffer, 0, nRead);
        }
    }
    
    public static byte[] signStream(InputStream data, Cipher ciph) throws IOException, NoSuchAlgorithmException{
        byte[] sha = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, data);
        return AsymmetricAlg.encryp(ciph, sha);
    }
}
