/*
 * Generates keys, builds CBC ciphers and runs them over streams or files. The stream forms buffer
 * all output in memory through doFinal. encryptFile reads the file in 8192-byte blocks and passes
 * each ciphertext chunk to signs before writing it to a sink, which is a channel or a stream. It
 * also records per-step timings. getSecretKeyArray packs the key and IV together, and
 * restoreSecretKey and restoreIVArray split them back; both sides must use the same alg so that
 * the key size matches.
 */
package mx.talviren.tamps.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric ciphers in CBC mode with PKCS#5 padding. A Cipher may be reused after doFinal: it
 * keeps its key and IV.
 */
public class SymmetricAlg {

    private static final int BUFFER = 8192;

    public static SecretKey generateSymmKey(CrypAlg.Symmetric alg) throws NoSuchAlgorithmException {
        // The key length in bits comes from alg.getKeySize().
        KeyGenerator gen = KeyGenerator.getInstance(alg.getAlgorithm());
        gen.init(alg.getKeySize());
        return gen.generateKey();
    }

    public static Cipher initCipher(Key key, CrypAlg.Symmetric alg, byte[] iv, boolean encrypt) {
        return initCipher(key, alg, null, iv, encrypt);
    }

    /**
     * A null iv gets a fresh random one (from sr, or a new SecureRandom when sr is null).
     */
    public static Cipher initCipher(Key key, CrypAlg.Symmetric alg, SecureRandom sr, byte[] iv, boolean encrypt) {
        try {
            // With PKCS#5 padding, the ciphertext is the plaintext length rounded up to the next
            // whole block, plus a full extra block when it is already aligned. For example, with
            // 16-byte blocks, 100 bytes give 112 and 32 give 48.
            Cipher cipher = Cipher.getInstance(alg.getAlgorithm() + "/CBC/PKCS5Padding");
            if (sr == null) {
                sr = new SecureRandom();
            }
            // The IV length equals the cipher's block size. A random IV is only recoverable
            // through cipher.getIV(), so the decrypting side needs getSecretKeyArray called on
            // this cipher.
            if (iv == null) {
                iv = new byte[cipher.getBlockSize()];
                sr.nextBytes(iv);
            }
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv), sr);
            return cipher;
        } catch (GeneralSecurityException e) {
            // Unknown algorithms, bad keys and wrong IV lengths surface as
            // IllegalArgumentException rather than checked exceptions.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] encrypt(Cipher cipher, InputStream is) throws IOException {
        return doFinal(cipher, is);
    }

    public static byte[] decrypt(Cipher cipher, InputStream is) throws IOException {
        return doFinal(cipher, is);
    }

    public static void decrypt(Cipher cipher, InputStream is, String outPath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(outPath)) {
            fos.write(doFinal(cipher, is));
        }
    }

    /**
     * Encrypts the file into the channel (left open) and feeds the ciphertext to signs.
     * times: cipher, sign, read and write milliseconds. Returns false on failure.
     */
    public static boolean encrypt(Cipher cipher, File file, FileChannel out, SignsAlg signs, long[] times) {
        return encryptFile(cipher, file, (b, off, len) -> {
            // A channel write may take fewer bytes than offered, so it loops until the buffer is
            // drained.
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            while (bb.hasRemaining()) {
                out.write(bb);
            }
        }, signs, times) >= 0;
    }

    /**
     * As the FileChannel form, into a stream that is left open; returns the bytes written, or -1.
     */
    public static long encrypt(Cipher cipher, File file, OutputStream out, SignsAlg signs, long[] times) {
        return encryptFile(cipher, file, out::write, signs, times);
    }

    public static byte[] getSecretKeyArray(SecretKey key, Cipher cipher) {
        byte[] k = key.getEncoded();
        byte[] iv = cipher.getIV();
        // The layout is the key bytes followed by the IV. For example, a 16-byte key and a 16-byte
        // IV give 32 bytes, with the IV starting at offset 16.
        byte[] res = Arrays.copyOf(k, k.length + iv.length);
        System.arraycopy(iv, 0, res, k.length, iv.length);
        return res;
    }

    public static SecretKey restoreSecretKey(byte[] array, CrypAlg.Symmetric alg) {
        // Takes keySize/8 bytes from offset 0. For example, 128 bits means the first 16 bytes.
        return new SecretKeySpec(array, 0, alg.getKeySize() / 8, alg.getAlgorithm());
    }

    public static byte[] restoreIVArray(byte[] array, CrypAlg.Symmetric alg) {
        // Takes everything after the key, so the array must hold exactly the key and then the IV.
        return Arrays.copyOfRange(array, alg.getKeySize() / 8, array.length);
    }

    private interface Sink {
        void write(byte[] b, int off, int len) throws IOException;
    }

    private static long encryptFile(Cipher cipher, File file, Sink out, SignsAlg signs, long[] times) {
        byte[] buffer = new byte[BUFFER];
        // The indices are 0 for cipher, 1 for sign, 2 for read and 3 for write. They are converted
        // to milliseconds in finally even when encryption fails, so times needs at least four
        // slots.
        long[] ns = new long[4];
        long total = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int n;
            byte[] chunk;
            do {
                long t = System.nanoTime();
                n = in.read(buffer);
                ns[2] += System.nanoTime() - t;
                t = System.nanoTime();
                // A read of -1 triggers doFinal, which flushes the last padded block, and ends the
                // loop. While update buffers a partial block, it may return null or an empty
                // array, and those are skipped.
                chunk = (n < 0) ? cipher.doFinal() : cipher.update(buffer, 0, n);
                ns[0] += System.nanoTime() - t;
                if (chunk != null && chunk.length > 0) {
                    t = System.nanoTime();
                    signs.update(chunk, 0, chunk.length);
                    ns[1] += System.nanoTime() - t;
                    t = System.nanoTime();
                    out.write(chunk, 0, chunk.length);
                    ns[3] += System.nanoTime() - t;
                    // Counts ciphertext bytes, so the total includes the padding.
                    total += chunk.length;
                }
            } while (n >= 0);
            return total;
        } catch (IOException | GeneralSecurityException ex) {
            Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        } finally {
            for (int i = 0; i < 4; i++) {
                times[i] = ns[i] / 1000000;
            }
        }
    }

    private static byte[] doFinal(Cipher cipher, InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER];
        int n;
        // Reads the stream to its end without closing it. When decrypting, bad padding or a wrong
        // key surfaces as an IOException wrapping the cause.
        while ((n = is.read(buffer)) != -1) {
            byte[] chunk = cipher.update(buffer, 0, n);
            if (chunk != null) {
                out.write(chunk);
            }
        }
        try {
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
