package mx.talviren.tamps.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import mx.talviren.tamps.crypto.CrypAlg.Symmetric;
import mx.talviren.tamps.crypto.certs.KeyTool;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules the signed, encrypted packages rest on. */
class CryptoRulesTest {

    @TempDir
    File dir;

    @Test
    void secretKeyArraySplitsBackIntoKeyAndIv() throws Exception {
        Security.addProvider(new BouncyCastleProvider()); // as TClientComments does, for Twofish
        for (Symmetric alg : new Symmetric[]{Symmetric.AES_128, Symmetric.AES_256, Symmetric.TWOFISH}) {
            SecretKey key = SymmetricAlg.generateSymmKey(alg);
            Cipher enc = SymmetricAlg.initCipher(key, alg, null, null, true);
            byte[] c1 = SymmetricAlg.encrypt(enc, new ByteArrayInputStream("document".getBytes()));
            // the cipher is reused after doFinal for the annotation: same key and IV
            byte[] c2 = SymmetricAlg.encrypt(enc, new ByteArrayInputStream("document".getBytes()));
            assertArrayEquals(c1, c2);
            byte[] array = SymmetricAlg.getSecretKeyArray(key, enc);
            assertEquals(alg.getKeySize() / 8 + 16, array.length);
            Cipher dec = SymmetricAlg.initCipher(SymmetricAlg.restoreSecretKey(array, alg), alg,
                SymmetricAlg.restoreIVArray(array, alg), false);
            assertEquals("document", new String(SymmetricAlg.decrypt(dec, new ByteArrayInputStream(c1))));
        }
    }

    @Test
    void fileEncryptionSignsExactlyTheCiphertextItWrites() throws Exception {
        File plain = new File(dir, "big.bin");
        byte[] data = new byte[100_000];
        new java.util.Random(1).nextBytes(data);
        Files.write(plain.toPath(), data);
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        SecretKey key = SymmetricAlg.generateSymmKey(Symmetric.AES_128);
        Cipher enc = SymmetricAlg.initCipher(key, Symmetric.AES_128, null, null, true);

        SignsAlg signs = new SignsAlg(AsymmetricAlg.initCryptCipher(rsa.getPrivate(), Constants.asymAlg, null));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        long[] times = new long[4];
        assertEquals(100_016, SymmetricAlg.encrypt(enc, plain, bos, signs, times));
        byte[] digest = AsymmetricAlg.decrypt(AsymmetricAlg.initDecryptCipher(rsa.getPublic(), Constants.asymAlg), signs.getSign());
        assertArrayEquals(DigestAlg.getSHA(CrypAlg.Hash.SHA_512, bos.toByteArray()), digest);

        File out = new File(dir, "out.bin");
        try (FileChannel ch = new FileOutputStream(out).getChannel()) {
            assertTrue(SymmetricAlg.encrypt(enc, plain, ch, signs, times));
        }
        assertArrayEquals(bos.toByteArray(), Files.readAllBytes(out.toPath()));
        Cipher dec = SymmetricAlg.initCipher(key, Symmetric.AES_128, enc.getIV(), false);
        assertArrayEquals(data, SymmetricAlg.decrypt(dec, new FileInputStream(out)));

        assertFalse(SymmetricAlg.encrypt(enc, new File(dir, "missing"), new FileOutputStream(out).getChannel(), signs, times));
        assertTrue(SymmetricAlg.encrypt(enc, new File(dir, "missing"), bos, signs, times) < 0);
    }

    @Test
    void cpabePolicyGatesAndKeyIntegrity() throws Exception {
        java.util.HashMap<String, byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
        byte[] prv = CPABEAlg.getPrivateKey(new ByteArrayInputStream(keys.get("msk")), new ByteArrayInputStream(keys.get("pub")), "a b");
        String[][] cases = {{"a b 2of2", "y"}, {"a c 2of2", "n"}, {"a c 1of2", "y"}, {"c d e 1of3 a 2of2", "n"},
            {"a b c 2of3", "y"}, {"a c d 2of3", "n"}, {"a", "y"}, {"c", "n"}};
        for (String[] c : cases) {
            byte[] ciph = CPABEAlg.encrypt(new ByteArrayInputStream(keys.get("pub")), c[0], new ByteArrayInputStream("k".getBytes()));
            if (c[1].equals("y")) {
                assertEquals("k", new String(CPABEAlg.decrypt(new ByteArrayInputStream(prv), new ByteArrayInputStream(keys.get("pub")),
                    new ByteArrayInputStream(ciph))), c[0]);
            } else {
                assertThrows(Exception.class, () -> CPABEAlg.decrypt(new ByteArrayInputStream(prv),
                    new ByteArrayInputStream(keys.get("pub")), new ByteArrayInputStream(ciph)), c[0]);
            }
        }
        assertThrows(Exception.class, () -> CPABEAlg.encrypt(new ByteArrayInputStream(keys.get("pub")), "a 2of2",
            new ByteArrayInputStream("k".getBytes())));
        // a key whose attribute list was edited ("a b" -> "a c") is refused
        byte[] edited = prv.clone();
        String s = new String(edited, "ISO-8859-1");
        edited[s.indexOf("a b") + 2] = 'c';
        byte[] ciph = CPABEAlg.encrypt(new ByteArrayInputStream(keys.get("pub")), "c", new ByteArrayInputStream("k".getBytes()));
        assertThrows(Exception.class, () -> CPABEAlg.decrypt(new ByteArrayInputStream(edited),
            new ByteArrayInputStream(keys.get("pub")), new ByteArrayInputStream(ciph)));
    }

    @Test
    void gencertSignsTheRequestWithTheHexSerialAndTheRequestSubjectWithoutDname() throws Exception {
        File ca = mx.talviren.tamps.client.TestKeys.ca(dir);
        KeyPair user = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=bob,O=Org"), user.getPublic())
            .build(new JcaContentSignerBuilder("SHA256WithRSA").build(user.getPrivate())).getEncoded();
        Files.write(new File(dir, "bob.csr").toPath(), csr);
        String out = new File(dir, "bob.cer").getPath();
        KeyTool.main(new String[]{"-gencert", "-sigalg", "SHA512WithRSA", "-keystore", ca.getPath(), "-alias", "ca",
            "-infile", dir + "/bob.csr", "-outfile", out, "-keypass", "capass", "-storepass", "capass",
            "-validity", "10", "-serial", "1a"});
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new FileInputStream(out));
        X509Certificate caCert = (X509Certificate) KeyStore.getInstance(ca, "capass".toCharArray()).getCertificate("ca");
        cert.verify(caCert.getPublicKey());
        assertEquals(26, cert.getSerialNumber().intValue());
        assertEquals(new X500Principal("CN=bob,O=Org"), cert.getSubjectX500Principal());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(user.getPublic(), cert.getPublicKey());
        assertEquals("SHA512withRSA", cert.getSigAlgName());
    }
}
