/*
 * Runs TClientComments.main as a user would, over one temporary directory shared by all tests.
 * keys() builds a CA, the alice keyring and an unsealed ABE private key for the attributes "admin
 * staff", written as alice.abe.priv in dir. main() returns what a command prints. crypt() writes a
 * text file and packs it under a policy with metadata and an annotation. Tests check the keyring
 * chain, a refused import, certificate export, sealed ABE keys, package checks, annotations,
 * decryption under a policy, tampering and wrong arguments.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import mx.talviren.tamps.zip.ZipFile2;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The -keygen ... -decrypt chain of TClientComments, as a user runs it. */
class TClientCommentsCryptoTest {

    /**
     * Static, so keys() and every test share one directory. Files from keys() and from earlier
     * crypt() calls stay in place for later tests.
     */
    @TempDir
    static File dir;
    static File ca, keyring;

    @BeforeAll
    static void keys() throws Exception {
        ca = TestKeys.ca(dir);
        keyring = TestKeys.keyring(dir, "alice", "secret", ca, "CN=alice,OU=TI,O=Org,L=City,ST=State,C=MX");
        // Without -cert the key is written unsealed as alice.abe.priv. -addannotation and -decrypt
        // take it as -abekey.
        main("-privabe", "-keyring", keyring.getPath(), "-atributes", "admin staff", "-out", dir + "/");
    }

    static String main(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Output is decoded with the platform charset on both ends.
        System.setOut(new PrintStream(bos, true));
        try {
            TClientComments.main(args);
        } finally {
            System.setOut(old);
        }
        return bos.toString();
    }

    /** -crypt of a fresh text file under policy; returns the package. */
    static File crypt(String name, String policy) throws Exception {
        // Each caller passes its own name so packages never overwrite one another. The content is
        // always "Quarterly report\n".
        File doc = new File(dir, name);
        Files.writeString(doc.toPath(), "Quarterly report\n");
        main("-crypt", "-file", doc.getPath(), "-keyring", keyring.getPath(), "-passwd", "secret",
            "-policy", policy, "-meta", "type=report", "-anot", "first look", "-out", dir.getPath());
        // -crypt names the package after the document with .zip added.
        return new File(dir, name + ".zip");
    }

    @Test
    void keygenSignImportcertGiveAKeyringSignedByTheCa() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (ZipFile2 zip = new ZipFile2(keyring)) {
            ks.load(zip.getEntryStream("alice.jks"), "secret".toCharArray());
            // The keyring zip must hold the keystore alice.jks and the ABE master key
            // alice.abe.master.
            assertNotNull(zip.getEntryByteArray("alice.abe.master"));
        }
        KeyStore caKs = KeyStore.getInstance(ca, "capass".toCharArray());
        Certificate[] chain = ks.getCertificateChain("alice");
        X509Certificate user = (X509Certificate) chain[0];
        // The chain holds the user certificate followed by the CA certificate.
        assertEquals(2, chain.length);
        // verify throws unless the CA's public key verifies the user certificate.
        user.verify(caKs.getCertificate("ca").getPublicKey());
        assertEquals("CN=alice,OU=TI,O=Org,L=City,ST=State,C=MX", user.getSubjectX500Principal().getName());
        // Building the keyring must leave none of its intermediate files in dir.
        for (String gone : new String[]{"alice.csr", "alice.cer", "CA.cer", "alice.jks"}) {
            assertFalse(new File(dir, gone).exists(), gone);
        }
        // -sign gives each user a serial of their own
        File bobDir = new File(dir, "bob");
        TestKeys.keyring(bobDir, "bob", "bobpass", ca, "CN=bob,OU=TI,O=Org,L=City,ST=State,C=MX");
        File bobCert = TestKeys.cert(new File(bobDir, "bob.keyring"), "bobpass", bobDir);
        try (FileInputStream in = new FileInputStream(bobCert)) {
            X509Certificate bob = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            assertNotEquals(user.getSerialNumber(), bob.getSerialNumber());
        }
    }

    @Test
    void importcertThatKeytoolRefusesKeepsItsFiles() throws Exception {
        File d = new File(dir, "refused");
        d.mkdirs();
        main("-keygen", "-alias", "carl", "-passwd", "carlpass", "-path", d.getPath(), "-dname", "CN=carl,O=Org,C=MX");
        main("-sign", "-keystore", ca.getPath(), "-alias", "ca", "-passwd", "capass", "-request", d + "/carl.csr",
            "-out", d.getPath(), "-dname", "CN=carl,O=Org,C=MX");
        // A wrong keystore password makes the import fail. The output carries the "password was
        // incorrect" text, and the check below shows that the signed and CA certificates stay so
        // the import can be retried.
        String out = main("-importcert", "-alias", "carl", "-keyspath", d.getPath(), "-passwd", "wrongpass",
            "-cacert", d + "/CA.cer", "-usercert", d + "/carl.cer");
        assertTrue(out.contains("password was incorrect"), out);
        for (String kept : new String[]{"carl.cer", "CA.cer"}) {
            assertTrue(new File(d, kept).exists(), kept);
        }
    }

    @Test
    void pubcertWritesTheKeyringCertificate() throws Exception {
        File cer = TestKeys.cert(keyring, "secret", new File(dir, "pub"));
        try (FileInputStream in = new FileInputStream(cer)) {
            assertEquals("alice", mx.talviren.tamps.crypto.certs.CertsUtils.getCNFromCert(in));
        }
    }

    @Test
    void privabeSealedForACertificateIsOpenedByGetprivabe() throws Exception {
        File sealed = new File(dir, "sealed");
        File cer = TestKeys.cert(keyring, "secret", sealed);
        // Seals the key for alice's own certificate into sealed/alice.abe.priv.ciph.
        main("-privabe", "-keyring", keyring.getPath(), "-atributes", "admin staff", "-cert", cer.getPath(), "-out", sealed + "/");
        File ciph = new File(sealed, "alice.abe.priv.ciph");
        assertTrue(ciph.isFile());
        // -getprivabe opens the sealed key with the keyring, deletes the .ciph file and leaves
        // alice.abe.priv beside it.
        main("-getprivabe", "-keyring", keyring.getPath(), "-passwd", "secret", "-abekey", ciph.getPath());
        assertFalse(ciph.exists());
        // the same attributes under the same master key give the same key
        assertArrayEquals(Files.readAllBytes(new File(dir, "alice.abe.priv").toPath()),
            Files.readAllBytes(new File(sealed, "alice.abe.priv").toPath()));
    }

    @Test
    void cryptGivesAPackageThatChecks() throws Exception {
        File pkg = crypt("crypt.txt", "admin staff 2of2");
        // -checkfile without a server checks the package on its own and prints "true".
        assertEquals("true", main("-checkfile", "-file", pkg.getPath()));
    }

    @Test
    void addannotationKeepsThePackageChecking() throws Exception {
        File pkg = crypt("anot.txt", "admin staff 2of2");
        main("-addannotation", "-file", pkg.getPath(), "-keyring", keyring.getPath(), "-passwd", "secret",
            "-anot", "second look", "-abekey", dir + "/alice.abe.priv");
        assertEquals("true", main("-checkfile", "-file", pkg.getPath()));
        ArrayList<String> texts = new ArrayList<>();
        // getMainDocument opens the package with the ABE key. Items are named document and
        // metadata, plus the signer's CN for each annotation, so texts collects "name=content"
        // pairs.
        for (Item item : TClientComments.getMainDocument(pkg.getPath(), dir + "/alice.abe.priv")) {
            texts.add(item.getName() + "=" + new String(item.getStream().readAllBytes()));
        }
        assertTrue(texts.containsAll(java.util.List.of("document=Quarterly report\n", "metadata=type=report",
            "alice=first look", "alice=second look")), texts.toString());
    }

    @Test
    void decryptNeedsAKeyThatSatisfiesThePolicy() throws Exception {
        File pkg = crypt("dec.txt", "admin staff 2of2");
        File out = new File(dir, "out");
        out.mkdirs();
        main("-decrypt", "-file", pkg.getPath(), "-abekey", dir + "/alice.abe.priv", "-out", out.getPath());
        // The decrypted content is written as name.ciph in the out directory.
        assertEquals("Quarterly report\n", Files.readString(new File(out, "dec.txt.ciph").toPath()));

        File guest = new File(dir, "guest");
        guest.mkdirs();
        // "admin guest" does not satisfy "admin staff 2of2". -decrypt then writes nothing, and
        // getMainDocument throws.
        main("-privabe", "-keyring", keyring.getPath(), "-atributes", "admin guest", "-out", guest + "/");
        main("-decrypt", "-file", pkg.getPath(), "-abekey", guest + "/alice.abe.priv", "-out", guest.getPath());
        assertFalse(new File(guest, "dec.txt.ciph").exists());
        assertThrows(Exception.class, () -> TClientComments.getMainDocument(pkg.getPath(), guest + "/alice.abe.priv"));
    }

    @Test
    void tamperedPackagesFailTheCheck() throws Exception {
        // Maps each file name to the package entry that gets altered: the ciphertext in one case
        // and alice's first annotation in the other.
        HashMap<String, String> cases = new HashMap<>();
        cases.put("c1.txt", "c1.txt.ciph");
        cases.put("c2.txt", "com_1_alice/anotation");
        for (String name : cases.keySet()) {
            File pkg = crypt(name, "admin");
            try (ZipFile2 zip = new ZipFile2(pkg)) {
                byte[] b = zip.getEntryByteArray(cases.get(name));
                // Flips the lowest bit of the last byte, then writes the entry back under "/".
                b[b.length - 1] ^= 1;
                zip.replaceEntry(new java.io.ByteArrayInputStream(b), cases.get(name), "/");
            }
            // The check's printed output is discarded, and only the returned false counts.
            assertFalse(TClientComments.doCheckFile(pkg.getPath(), new PrintStream(new ByteArrayOutputStream())), name);
        }
    }

    @Test
    void unknownFlagsAreWrongArguments() {
        // An unknown flag, whether alone or after valid arguments, must make main throw with the
        // message "Wrong Arguments".
        for (String[] args : new String[][]{{"-bogus"}, {"-keygen", "-alias", "bob", "-frobnicate", "x"}}) {
            Exception e = assertThrows(Exception.class, () -> TClientComments.main(args));
            assertEquals("Wrong Arguments", e.getMessage());
        }
    }
}
