/*
 * Groups the algorithm enums used by the crypto helpers: asymmetric and symmetric ciphers, each
 * with a key size, and digests, each with the buffer size their readers use.
 */
package mx.talviren.tamps.crypto;

public class CrypAlg {

    public enum Asymmetric {
        RSA_1024("RSA", 1024),
        RSA_2048("RSA", 2048),
        RSA_3072("RSA", 3072);
        private final String algorithm;
        private final int keySize;
        Asymmetric(String algorithm, int keySize) {
            this.algorithm = algorithm;
            this.keySize = keySize;
        }
        public String getAlgorithm() {
            return algorithm;
        }
        public int getKeySize() {
            return keySize;
        }
        /**
         * Maps an enum constant name to its value; any other string falls back to RSA_2048, and a
         * null name throws NullPointerException from the string switch.
         */
        public static Asymmetric getAsymmetric(String name){
            switch (name) {
                case "RSA_1024":
                    return RSA_1024;
                case "RSA_2048":
                    return RSA_2048;
                case "RSA_3072":
                    return RSA_3072;
                default:
                    break;
            }
            return RSA_2048;
        }

    }

    public enum Symmetric {
        AES_128("AES", 128),
        AES_192("AES", 192),
        AES_256("AES", 256),
        TWOFISH("Twofish", 256);
        private final String algorithm;
        private final int keySize;
        Symmetric(String algorithm, int keySize) {
            this.algorithm = algorithm;
            this.keySize = keySize;
        }
        public String getAlgorithm() {
            return algorithm;
        }
        public int getKeySize() {
            return keySize;
        }
        /**
         * Names match the constants except TWOFISH, which is reached only by "TWOFISH_256"; so
         * "TWOFISH" and any unknown name give AES_128.
         */
        public static Symmetric getSymmetric(String name){
            switch (name) {
                case "AES_128":
                    return AES_128;
                case "AES_192":
                    return AES_192;
                case "AES_256":
                    return AES_256;
                case "TWOFISH_256":
                    return TWOFISH;
                default:
                    break;
            }
            return AES_128;
        }
    }

    /**
     * Contains supported Digest algorithms and its block size.
     */
    public enum Hash{
        /**
         * DigestAlg and SignsAlg size their read buffers from blockSize, so SHA-512 input is read
         * 1024 bytes at a time.
         */
        SHA_1("SHA-1", 512),
        SHA_256("SHA-256", 512),
        SHA_384("SHA-384", 1024),
        SHA_512("SHA-512", 1024);
        String value;
        int blockSize;
        Hash(String value, int blockSize){
            this.value = value;
            this.blockSize=blockSize;
        }
        public String getValue(){
            return value;
        }
        public int getBlockSize(){
            return blockSize;
        }
    }
}
