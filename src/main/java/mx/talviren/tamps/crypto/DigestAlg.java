package mx.talviren.tamps.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Hashing helpers that pick a MessageDigest by CrypAlg.Hash.
 */
public class DigestAlg {

    /**
     * Given an algorithm and a data (complete) generates its hash.
     *
     * @param algorithm type {@link mx.talviren.tamps.crypto.CrypAlg.Hash}
     * @param data byte array
     * @return hash in byte array.
     * @throws NoSuchAlgorithmException se lanza si no se encuentra el
     * algoritmo.
     */
    public static byte[] getSHA(CrypAlg.Hash algorithm, byte[] data) throws NoSuchAlgorithmException {
        // A fresh digester per call means no state is shared between calls.
        MessageDigest digester = MessageDigest.getInstance(algorithm.getValue());
        digester.update(data);
        return digester.digest();
    }

    /**
     * Given an algorithm and an object, serializes the object and generates
     * its hash.
     *
     * @param algorithm type {@link mx.talviren.tamps.crypto.CrypAlg.Hash}
     * @param data object to serialize
     * @return hash in byte array.
     * @throws NoSuchAlgorithmException se lanza si no se encuentra el
     * algoritmo.
     */
    public static byte[] getSHA(CrypAlg.Hash algorithm, Object data) throws NoSuchAlgorithmException {
        // The hash covers the bytes from Utils.serialize, so two objects match only when they
        // serialize to identical bytes.
        byte obj[] = Utils.serialize(data);
        return getSHA(algorithm, obj);
    }

    /**
     * Given an algorithm and a data (partial) generates its hash.
     *
     * @param algorithm type {@link mx.talviren.tamps.crypto.CrypAlg.Hash}
     * @param data input stream
     * @return hash in byte array.
     * @throws IOException se lanza si hay algún problema al leer datos.
     * @throws NoSuchAlgorithmException se lanza si no se encuentra el
     * algoritmo.
     */
    public static byte[] getSHA(CrypAlg.Hash algorithm, InputStream data) throws IOException, NoSuchAlgorithmException {
        // The number is used as a byte count here, e.g. 1024 bytes for SHA-512. It affects
        // chunking, not the resulting hash.
        byte[] buffer = new byte[algorithm.getBlockSize()];
        int nRead;
        MessageDigest digester = MessageDigest.getInstance(algorithm.getValue());
        // Reads to end of stream and leaves the stream open; the caller closes it.
        while ((nRead = data.read(buffer)) != -1) {
            digester.update(buffer, 0, nRead);
        }
        return digester.digest();
    }

    /**
     * Given an algorithm return digester object.
     *
     * @param algorithm type {@link mx.talviren.tamps.crypto.CrypAlg.Hash}
     * @return MessageDigest
     * @throws NoSuchAlgorithmException se lanza si no se encuentra el
     * algoritmo.
     */
    public static MessageDigest getDigester(CrypAlg.Hash algorithm) throws NoSuchAlgorithmException {
        // A MessageDigest instance keeps state between updates, so each thread should use its own.
        return MessageDigest.getInstance(algorithm.getValue());
    }

    /**
     * Verifies if two hashes are equals.
     *
     * @param sha1 byte array
     * @param sha2 byte array
     * @return true if both hashes are equal.
     */
    public static boolean isEqual(byte[] sha1, byte[] sha2) {
        // Two null arrays compare equal, and a single null gives false.
        return Arrays.equals(sha1, sha2);
    }

}
