/*
 * Fixes the algorithm choices as static constants: AES-128 symmetric, RSA-2048 asymmetric, string
 * RSA key settings and SHA512WithRSA signing.
 */
package mx.talviren.tamps.crypto;

public class Constants {
    public static final CrypAlg.Symmetric symAlg = CrypAlg.Symmetric.AES_128;
    public static final CrypAlg.Asymmetric asymAlg = CrypAlg.Asymmetric.RSA_2048;
    public static final String keyAlg = "RSA";
    public static final String keySize = "2048";
    public static final String sigAlg = "SHA512WithRSA";
}
//end of Constants
