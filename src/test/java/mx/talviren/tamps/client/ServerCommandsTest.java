/*
 * Drives TClientComments command lines and Connection calls against a PkiServer on port 8443 that
 * signs with a test CA. setUp wipes the pki directory and builds a CA and the alice keyring. It
 * then makes a bob keyring with -keygen, has the server sign it with -sign2 and imports it with
 * -importcert. All tests share these static files and the running server. run() captures what main
 * prints, so each command's answer is its trimmed output. connect() opens a Connection from the
 * jks entry inside a keyring. Tests cover certificate signing and lookup, package upload, download
 * and checks, ABE key storage, queries, and refusal of certificates the CA did not sign.
 */
package mx.talviren.tamps.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import mx.talviren.tamps.crypto.connection.Connection;
import mx.talviren.tamps.utils.BDItemsBean;
import mx.talviren.tamps.utils.FileBean;
import mx.talviren.tamps.utils.ItemElement;
import mx.talviren.tamps.zip.ZipFile2;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.PkiServer;

/** TClientComments' server commands and Connection's queries against the document/PKI stand-in. */
@Timeout(120)
class ServerCommandsTest {

    /**
     * The alice subject. Later tests rely on its OU=TI and L=City fields in policy and catalog
     * queries.
     */
    static final String ALICE_DN = "CN=alice,OU=TI,O=Org,L=City,ST=State,C=MX";
    /**
     * Static because setUp builds them once and every test reads them.
     */
    static File dir, ca, alice, bob, bobCert;
    static PkiServer server;

    @BeforeAll
    static void setUp() throws Exception {
        // An absolute path that is deleted and recreated, so keys and certificates left by an
        // earlier run cannot be picked up.
        dir = new File("pki").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        ca = TestKeys.ca(dir);
        alice = TestKeys.keyring(dir, "alice", "secret", ca, ALICE_DN);
        // The fixed port 8443 must match the port in connect() and in the Connection calls in the
        // tests.
        server = PkiServer.start(8443, ca, "capass".toCharArray(), "ca");
        // bob: a request signed by the server's CA (-sign2, the admin with the CA keystore), then imported
        run("-keygen", "-alias", "bob", "-passwd", "bobpass", "-path", dir.getPath(),
                "-dname", "CN=bob,OU=Ventas,O=Org,L=Town,ST=State,C=MX");
        // Fetches a public certificate into dir using the alice keyring. This runs before bob's
        // request is signed and imported.
        run("-getpubliccert", "-server", "127.0.0.1", "-keyring", alice.getPath(), "-passwd", "secret",
                "-out", dir.getPath());
        // On success -sign2 prints nothing, so empty output is the pass condition. With -out it
        // writes bob.cer into dir.
        assertEquals("", run("-sign2", "-server", "127.0.0.1", "-keystore", ca.getPath(), "-passwd", "capass",
                "-alias", "ca", "-request", dir + "/bob.csr", "-validity", "30",
                "-dname", "CN=bob,OU=Ventas,O=Org,L=Town,ST=State,C=MX", "-out", dir + "/"));
        // bob.cer is copied before -importcert because a successful import leaves the .cer files
        // behind it removed (the crypto test checks the same for alice). Later tests need this
        // copy.
        bobCert = new File(dir, "bob-copy.cer");
        FileUtils.copyFile(new File(dir, "bob.cer"), bobCert);
        run("-importcert", "-alias", "bob", "-keyspath", dir.getPath(), "-passwd", "bobpass",
                "-cacert", dir + "/CA.cer", "-usercert", dir + "/bob.cer");
        // The keyring -importcert builds in dir from bob's key and the signed certificate.
        bob = new File(dir, "bob.keyring");
    }

    @AfterAll
    static void tearDown() {
        // The server is null if setUp failed before it started, and calling stop() then would
        // throw.
        if (server != null) {
            server.stop();
        }
    }

    /** TClientComments.main's output on System.out. */
    static String run(String... args) throws Exception {
        // System.out is swapped only for the call and restored in finally even when main throws.
        // UTF-8 is used on both ends so accented output such as Pérez or México survives the round
        // trip.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            TClientComments.main(args);
        } finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8").trim();
    }

    static X509Certificate cert(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static int serial(File certFile) throws Exception {
        // intValue keeps the low 32 bits of the serial. The tests compare and print that int, and
        // -getpubliccert -serial is given it as decimal text.
        return cert(certFile).getSerialNumber().intValue();
    }

    static byte[] jks(File keyring) throws Exception {
        try (ZipFile2 zip = new ZipFile2(keyring)) {
            // A keyring is a zip that holds its keystore as name.jks, so bob.keyring yields the
            // entry bob.jks.
            return zip.getEntryByteArray(keyring.getName().replace(".keyring", ".jks"));
        }
    }

    static Connection connect(File keyring, String pass) throws Exception {
        return new Connection("127.0.0.1", 8443, jks(keyring), pass.toCharArray());
    }

    @Test
    void signsChecksAndListsCertificates() throws Exception {
        File aliceCert = TestKeys.cert(alice, "secret", new File(dir, "alice-cert"));
        int bobSerial = serial(bobCert);
        // Each -sign2 must give its own serial number, since the serial is the key for the lookups
        // below.
        assertNotEquals(serial(aliceCert), bobSerial, "-sign2 gives a serial of its own");
        // -test prints the subject DN of the keyring's certificate.
        assertEquals("CN=bob,OU=Ventas,O=Org,L=Town,ST=State,C=MX", run("-test", "-server", "127.0.0.1",
                "-keyring", bob.getPath(), "-passwd", "bobpass"));
        assertEquals("true", run("-checkcert", "-file", bobCert.getPath(), "-server", "127.0.0.1",
                "-keyring", alice.getPath(), "-passwd", "secret"));
        File serialOut = new File(dir, "serials");
        serialOut.mkdirs();
        // With -serial, -getpubliccert writes serial.cer into the out directory, and its bytes
        // must equal the certificate -sign2 produced.
        run("-getpubliccert", "-serial", Integer.toString(bobSerial), "-server", "127.0.0.1",
                "-keyring", alice.getPath(), "-passwd", "secret", "-out", serialOut.getPath());
        assertArrayEquals(Files.readAllBytes(bobCert.toPath()),
                Files.readAllBytes(new File(serialOut, bobSerial + ".cer").toPath()));
        // The filter carries a space after the comma. Only bob is OU=Ventas, so the answer is one
        // serial:DN line.
        String list = run("-getuserlist", "-server", "127.0.0.1", "-keyring", alice.getPath(),
                "-passwd", "secret", "-dname", "OU=Ventas, C=MX");
        assertEquals(bobSerial + ":CN=bob,OU=Ventas,O=Org,L=Town,ST=State,C=MX", list);
        // the server signs with the CA keystore entry the request names: an unknown one signs nothing
        run("-keygen", "-alias", "carol", "-passwd", "carolpass", "-path", dir.getPath());
        // The server signs with the CA keystore entry the request names. The alias nobody is not
        // in that keystore, so the answer is "error".
        assertEquals("error", run("-sign2", "-server", "127.0.0.1", "-keystore", ca.getPath(),
                "-passwd", "capass", "-alias", "nobody", "-request", dir + "/carol.csr", "-out", dir + "/"));
    }

    @Test
    void findsUsersByAccentedFieldsAndNamesWithSpaces() throws Exception {
        // Spaces and accents in both CN and L check that both the search and the policy lookup
        // match them.
        String dname = "CN=Juan Pérez,OU=Compras,O=Org,L=Ciudad de México,ST=State,C=MX";
        run("-keygen", "-alias", "juan", "-passwd", "juanpass", "-path", dir.getPath(), "-dname", dname);
        run("-sign2", "-server", "127.0.0.1", "-keystore", ca.getPath(), "-passwd", "capass", "-alias", "ca",
                "-request", dir + "/juan.csr", "-validity", "30", "-dname", dname, "-out", dir + "/");
        int juan = serial(new File(dir, "juan.cer"));
        // A locality with spaces and an accent must still match exactly juan's line.
        assertEquals(juan + ":" + dname, run("-getuserlist", "-server", "127.0.0.1", "-keyring", alice.getPath(),
                "-passwd", "secret", "-dname", "L=Ciudad de México"));
        // "2of2" needs both attributes, and only juan is OU=Compras. The value is the CN with
        // spaces replaced by underscores, so "Juan Pérez" becomes "Juan_Pérez".
        assertEquals(Map.of(Integer.toString(juan), "Juan_Pérez"),
                connect(alice, "secret").getSerialsFromPolicy("Compras Org 2of2"));
    }

    @Test
    void uploadsDownloadsAndChecksPackages() throws Exception {
        File doc = new File(dir, "información.txt");
        Files.writeString(doc.toPath(), "contenido del documento");
        // -crypt writes name.zip into the out directory, which gives información.txt.zip here.
        run("-crypt", "-file", doc.getPath(), "-keyring", alice.getPath(), "-passwd", "secret",
                "-policy", "TI Org 2of2", "-out", dir.getPath());
        File pkg = new File(dir, "información.txt.zip");
        // -upload prints the new document id, which -download then takes as -idd.
        String idd = run("-upload", "-file", pkg.getPath(), "-server", "127.0.0.1",
                "-keyring", alice.getPath(), "-passwd", "secret");
        File out = new File(dir, "downloaded");
        out.mkdirs();
        run("-download", "-idd", idd, "-server", "127.0.0.1", "-keyring", bob.getPath(), "-passwd", "bobpass",
                "-out", out.getPath());
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File(out, pkg.getName()).toPath()));
        // Id 999 was never uploaded, so the download prints "error".
        assertEquals("error", run("-download", "-idd", "999", "-server", "127.0.0.1",
                "-keyring", bob.getPath(), "-passwd", "bobpass", "-out", out.getPath()));

        // a copy under the same name with one byte of the ciphertext changed
        File tampered = new File(dir, "tampered/" + pkg.getName());
        FileUtils.copyFile(pkg, tampered);
        // The zip filesystem writes the changed entry back into the file when it closes, so the
        // check below sees the flipped byte.
        try (FileSystem zip = FileSystems.newFileSystem(tampered.toPath())) {
            Path ciph = zip.getPath("información.txt.ciph");
            byte[] data = Files.readAllBytes(ciph);
            // Flips the lowest bit of the first ciphertext byte.
            data[0] ^= 1;
            Files.write(ciph, data);
        }
        // Both check modes must accept the original package and reject the altered one.
        for (String mode : new String[]{"hash", "file"}) {
            assertEquals("true", run("-checkfile", "-file", pkg.getPath(), "-server", "127.0.0.1",
                    "-keyring", bob.getPath(), "-passwd", "bobpass", "-mode", mode), mode);
            assertEquals("false", run("-checkfile", "-file", tampered.getPath(), "-server", "127.0.0.1",
                    "-keyring", bob.getPath(), "-passwd", "bobpass", "-mode", mode), mode);
        }
    }

    @Test
    void keepsAbeKeysPerOwnerAndUser() throws Exception {
        File aliceCert = TestKeys.cert(alice, "secret", new File(dir, "abe"));
        // With -cert, -privabe seals the alice ABE private key for bob's certificate and writes
        // alice.abe.priv.ciph.
        run("-privabe", "-keyring", alice.getPath(), "-atributes", "TI Org", "-cert", bobCert.getPath(),
                "-out", dir + "/");
        File key = new File(dir, "alice.abe.priv.ciph");
        byte[] sent = Files.readAllBytes(key.toPath());
        // The key is stored under owner alice, taken from the keyring, and user bob, taken from
        // -certu.
        assertEquals("true", run("-uploadabe", "-server", "127.0.0.1", "-keyring", alice.getPath(),
                "-passwd", "secret", "-abekey", key.getPath(), "-certu", bobCert.getPath()));
        assertFalse(key.exists(), "-uploadabe removes the key it sent");
        File out = new File(dir, "abe-out");
        out.mkdirs();
        // bob asks for the key of the owner named by -certdo. out must then hold exactly one file,
        // byte-equal to what was sent.
        run("-getabe", "-server", "127.0.0.1", "-keyring", bob.getPath(), "-passwd", "bobpass",
                "-certdo", aliceCert.getPath(), "-out", out.getPath());
        File[] got = out.listFiles();
        assertEquals(1, got.length);
        assertArrayEquals(sent, Files.readAllBytes(got[0].toPath()));
        // no key kept for alice as the user of bob's documents
        assertEquals("error", run("-getabe", "-server", "127.0.0.1", "-keyring", alice.getPath(),
                "-passwd", "secret", "-certdo", bobCert.getPath(), "-out", out.getPath()));
    }

    @Test
    void answersQueriesFromWhatItKeeps() throws Exception {
        Connection asAlice = connect(alice, "secret"); // one Connection for every call, as a library caller has
        for (int i = 0; i < 3; i++) {
            // Repeating the failing call three times on one Connection checks that it stays usable
            // after each error answer.
            assertTrue(asAlice.downloadFile("999").isEmpty()); // error answers give their connection back
        }
        int aliceSerial = serial(TestKeys.cert(alice, "secret", new File(dir, "q")));
        File report = new File(dir, "q/informe.pdf");
        Files.writeString(report.toPath(), "informe");
        // uploadFile returns the new document id as text.
        int id1 = Integer.parseInt(asAlice.uploadFile(report, "TI"));
        ByteArrayOutputStream second2 = new ByteArrayOutputStream();
        second2.write("informe 2".getBytes());
        // The stream overload takes the document name separately, since a stream has no file name.
        int id2 = Integer.parseInt(asAlice.uploadFile(second2, "informe-2.pdf", "TI"));

        // The map is keyed by document id as text, and its values are FileBean objects.
        HashMap<String, Object> files = asAlice.getFiles(aliceSerial);
        assertEquals(aliceSerial, ((FileBean) files.get(Integer.toString(id2))).getIdOwner());
        assertTrue(files.containsKey(Integer.toString(id1)));
        assertTrue(asAlice.getFiles(serial(bobCert)).isEmpty());
        // "contains" matches informe.pdf and informe-2.pdf, while "exact" matches informe.pdf
        // only.
        assertEquals(2, asAlice.searchFiles("informe", "name", "contains").size());
        assertEquals(id1, asAlice.searchFiles("informe.pdf", "name", "exact").get(0).getIdd());

        FileBean second = new FileBean(aliceSerial, id2);
        // A user who is not the owner gets "unauthorized". The owner gets "true" the first time
        // and "false" once the document is gone.
        assertEquals("unauthorized", connect(bob, "bobpass").deleteDocument(second, false));
        assertEquals("true", asAlice.deleteDocument(second, false));
        assertEquals("false", asAlice.deleteDocument(second, false));
        // After the delete, only the first document is left to match.
        assertEquals(1, asAlice.searchFiles("informe", "name", "contains").size());

        // "Ventas Town 2of2" needs both attributes, which only bob has (OU=Ventas, L=Town). The
        // map value is the CN.
        Map<String, String> users = asAlice.getSerialsFromPolicy("Ventas Town 2of2");
        assertEquals(Map.of(Integer.toString(serial(bobCert)), "bob"), users);
        // "1of2" needs either attribute, and alice has TI. "Ventas TI 2of2" would need both in one
        // user, which nobody has.
        assertEquals("alice", asAlice.getSerialsFromPolicy("TI Ventas 1of2").get(Integer.toString(aliceSerial)));
        assertEquals(Map.of(), asAlice.getSerialsFromPolicy("Ventas TI 2of2"), "no user has both");

        // Catalog items carry the DN field name as id and its value as text.
        BDItemsBean catalogs = asAlice.getBDCatalogs();
        assertTrue(catalogs.stream().anyMatch(i -> i.getId().equals("OU") && i.getText().equals("Ventas")));
        assertTrue(catalogs.stream().anyMatch(i -> i.getId().equals("L") && i.getText().equals("City")));
        // An ItemElement with empty field and value leaves that field unfiltered. Only bob has
        // OU=Ventas, so one serial comes back.
        ItemElement any = new ItemElement("", "");
        BDItemsBean found = asAlice.getSearch("", new ItemElement("OU", "Ventas"), any, any, any, any);
        assertEquals(1, found.size());
        assertEquals(Integer.toString(serial(bobCert)), found.get(0).getId());
    }

    @Test
    void refusesWhatItsCaDidNotSign() throws Exception {
        File other = new File(dir, "other");
        other.mkdirs();
        // eve's keyring is signed by a second, unrelated CA made in other.
        File eve = TestKeys.keyring(other, "eve", "evepass", TestKeys.ca(other), "CN=eve,O=Org,C=MX");
        // eve's keystore also trusts the server's CA, so that only the server can refuse her
        ZipFile2 zip = new ZipFile2(eve);
        // Both KeyStore loads go by the file and stream content, so the PKCS12 type asked for here
        // must match the jks entry.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(zip.getEntryStream("eve.jks"), "evepass".toCharArray());
        zip.close();
        // Adds the server's CA certificate as a trusted entry and stores the keystore back to
        // bytes, so only the server's check of eve's certificate can fail the handshake.
        ks.setCertificateEntry("server", KeyStore.getInstance(ca, "capass".toCharArray()).getCertificate("ca"));
        ByteArrayOutputStream jks = new ByteArrayOutputStream();
        ks.store(jks, "evepass".toCharArray());
        Connection asEve = new Connection("127.0.0.1", 8443, jks.toByteArray(), "evepass".toCharArray());
        // The server refuses eve's client certificate, which surfaces as an IOException from
        // Prueba.
        assertThrows(IOException.class, asEve::Prueba);
        File eveCert = TestKeys.cert(eve, "evepass", other);
        // A certificate from the other CA fails -checkcert even when alice asks.
        assertEquals("false", connect(alice, "secret").checkCert(eveCert));
        // the server's certificate names 127.0.0.1, not localhost
        Connection byName = new Connection("localhost", 8443, jks(alice), "secret".toCharArray());
        // Hostname verification fails for localhost, in both the instance and the static form of
        // Prueba.
        assertThrows(SSLPeerUnverifiedException.class, byName::Prueba);
        assertThrows(SSLPeerUnverifiedException.class,
                () -> Connection.Prueba("localhost", 8443, jks(alice), "secret".toCharArray()));
    }
}
