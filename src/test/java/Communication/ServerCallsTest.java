/*
 * Runs the clients end to end against a MetadataServer on a free local port. setUp runs once and
 * fills the static fields that every test shares: the server address, carla's token and apikey,
 * the com client and the "docs" catalog. setUp also links the stub displus and recplus binaries
 * that the IDA paths run. All files live under the "servercalls" folder, which is deleted and
 * recreated at the start.
 */
package Communication;

import static org.junit.jupiter.api.Assertions.*;

import CalmeBex.IDA;
import Security.Security_2;
import com.beltadex.Raid5;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Random;
import mx.talviren.tamps.client.TestKeys;
import mx.talviren.tamps.integracion.gui.RobotUploader;
import mx.talviren.tamps.utils.ByteArrayInOutputStream;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.MetadataServer;

/** Communication_2, Raid5, IDA and RobotUploader (IDA) against the metadata/storage stand-in (working folder target/work). */
class ServerCallsTest {

    static MetadataServer server;
    static String ip, token, apikey, catalog;
    static File dir, certs;
    static Communication_2 com;

    @BeforeAll
    static void setUp() throws Exception {
        // The folder is deleted first so files from an earlier run cannot satisfy an assertion.
        dir = new File("servercalls").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        certs = new File(dir, "certs");
        certs.mkdirs();
        // Port 0 lets the server pick a free port. The certs folder is where it serves
        // certificates from, so a file placed there can be fetched by getCert.
        server = MetadataServer.start(0, certs);
        ip = "127.0.0.1:" + server.port();
        // The password contains a space and "&", which must survive the request encoding for the
        // login below to match.
        assertEquals("OK", Communication_2.register(ip, "carla", "p w&1"));
        // login returns {token, apikey}.
        String[] pair = Communication_2.login(ip, "carla", "p w&1");
        token = pair[0];
        apikey = pair[1];
        com = new Communication_2(token, apikey);
        // publish returns the new catalog's token, which the tests use to address the catalog.
        catalog = com.publish(ip, "docs", 1);
        // pubcerts is where getCert stores downloaded certificates, as the assertion on dani.cer
        // checks.
        new File("pubcerts").mkdirs();
        Path bin = new File("multipipeline/binarios").toPath();
        Files.createDirectories(bin);
        // The basedir property locates the project's stubs; without it, "../.." relative to the
        // working folder is used.
        File stubs = new File(System.getProperty("basedir", "../.."), "stubs/bin").getAbsoluteFile();
        for (String p : new String[] {"displus", "recplus"}) {
            // The old link is deleted first because createSymbolicLink throws if the target name
            // already exists.
            Files.deleteIfExists(bin.resolve(p));
            Files.createSymbolicLink(bin.resolve(p), new File(stubs, p).toPath());
        }
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    /**
     * Random is seeded with the size, so the same size always yields the same bytes. Missing
     * parent folders are created.
     */
    static File file(String name, int size) throws IOException {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    void accountsCatalogsAndCertificates() throws Exception {
        // A second registration under the same name returns a message instead of "OK". A wrong
        // password yields a null token, and the right one returns the original token.
        assertEquals("That account is already taken", Communication_2.register(ip, "carla", "other"));
        assertNull(Communication_2.login(ip, "carla", "wrong")[0]);
        assertEquals(token, Communication_2.login(ip, "carla", "p w&1")[0]);

        assertEquals("OK", Communication_2.register(ip, "dani", "pw"));
        Communication_2 dani = new Communication_2(Communication_2.login(ip, "dani", "pw")[0], "");
        // OPTION_USER lists only dani's catalogs, which is none until the subscription below;
        // OPTION_ALL lists every catalog.
        assertEquals(0, dani.getCatalogs(ip, 1, Communication_2.OPTION_USER).length());
        JSONArray all = dani.getCatalogs(ip, 1, Communication_2.OPTION_ALL);
        assertTrue(all.toString().contains("\"name\":\"docs\""));
        assertEquals("Subscribed", dani.subscribe(ip, dani.getToken(), catalog));
        JSONArray mine = dani.getCatalogs(ip, 1, Communication_2.OPTION_USER);
        assertEquals(catalog, mine.getJSONObject(0).getString("token"));
        assertEquals(1, mine.getJSONObject(0).getJSONArray("subscribers").length());
        // Subscribing to an unknown catalog token returns null.
        assertNull(dani.subscribe(ip, dani.getToken(), "nosuchcatalog"));

        File cer = file("certs/dani.cer", 700);
        // The certificate is written under certs, the folder the server serves. getCert returns
        // its URL and saves a copy in pubcerts.
        String url = com.getCert(ip, "dani", token);
        assertTrue(url.endsWith("/certs/dani.cer"));
        assertArrayEquals(bytes(cer), bytes(new File("pubcerts/dani.cer")));
        assertEquals("", com.getCert(ip, "nobody", token)); // not 200 nor 403: no address
        assertEquals("OK", Communication_2.publishFed(ip, "cat", "kf", new String[] {"a", "b"}, 10, "org"));

        // a wrong token is refused everywhere
        Communication_2 bad = new Communication_2("bad", "bad");
        // Each call made with a token the server does not know is refused, either with a message
        // or with null.
        assertEquals("Permission denied. You are not allowed to publish", bad.publish(ip, "x", 1));
        assertEquals("Permission denied. You are not allowed to subscribe", bad.subscribe(ip, "bad", catalog));
        assertNull(bad.getCatalogs(ip, 1, Communication_2.OPTION_ALL));
        assertNull(bad.getFiles(ip, catalog));
        assertNull(bad.getCert(ip, "dani", "bad"));
    }

    @Test
    void singleFileGoesUpAndComesBack() throws Exception {
        File f = file("up/report one.pdf", 30000);
        File abeKey = file("up/key.abe.priv.ciph", 300);
        Stats st = new Stats();
        // In SINGLE mode, sync returns two addresses, and delivery uploads to both and returns the
        // keyfile that ends each address.
        String[] servers = Communication_2.sync(ip, f, catalog, Modes.SINGLE, token, false, st, "md5a", 1);
        assertEquals(2, servers.length);
        String keyfile = com.delivery(ip, f, "admin", "none", "none", servers, Modes.SINGLE, abeKey.getPath(), false, st, 1);
        assertTrue(servers[0].endsWith("/" + keyfile) && servers[1].endsWith("/" + keyfile));
        assertTrue(com.getFiles(ip, catalog).isEmpty()); // not inserted yet
        Communication_2.insert(ip, token, keyfile, catalog, st);

        // The stored information echoes the name, the chunk count, the byte length and the hash
        // passed to sync.
        JSONObject info = com.getFileInformation(ip, keyfile);
        assertEquals("report one.pdf", info.getString("namefile"));
        assertEquals("1", info.getString("chunks"));
        assertEquals(String.valueOf(f.length()), info.getString("sizefile"));
        assertEquals("md5a", info.getString("hashfile"));
        assertEquals(keyfile, com.getFiles(ip, catalog).getJSONObject(0).getString("keyfile"));
        assertFalse(Raid5.isCiphered(keyfile, token, ip));

        // userSync returns the addresses in another order: routes[0] is servers[1] and routes[5]
        // is servers[0]. Downloading routes[5] yields the ABE key file's bytes.
        String[] routes = Communication_2.userSync(ip, keyfile, catalog, Modes.SINGLE, token, st);
        assertEquals(servers[1], routes[0]);
        assertEquals(servers[0], routes[5]);
        assertArrayEquals(bytes(abeKey), Communication_2.downloadFile2(routes[5], 300).readAllBytes());
        File out = new File(dir, "down");
        out.mkdirs();
        // retrieve writes the document under its catalog name into the out folder, and its bytes
        // must equal the upload.
        com.retrieve(ip, routes, keyfile, "report one.pdf", Modes.SINGLE, "none", "none", "none", st, out + "/", catalog);
        assertArrayEquals(bytes(f), bytes(new File(out, "report one.pdf")));

        assertEquals("OK", Raid5.setFileSize(keyfile, token, 12345L, ip));
        assertEquals(12345L, Raid5.getFileSize(keyfile, token, ip));
        // An unknown keyfile reports size 0, and userSync on it leaves the first route null.
        assertEquals(0, Raid5.getFileSize("nosuchfile", token, ip));
        assertNull(Communication_2.userSync(ip, "nosuchfile", catalog, Modes.SINGLE, token, st)[0]);

        // raw uploads to a storage address; a wrong token can't store
        String[] raid = Communication_2.sync(ip, f, catalog, Modes.RAID5, token, false, st, "md5b", 3);
        // In RAID5 mode with n=3, sync returns 1+n addresses: first the keyfile address, then one
        // per chunk.
        assertEquals(4, raid.length);
        byte[] part = bytes(file("part", 5000));
        Communication_2.uploadFileFromStream(new ByteArrayInputStream(part), raid[2], token, part.length);
        assertArrayEquals(part, Communication_2.downloadFile2(raid[2], part.length).readAllBytes());
        // Storing with a bad token throws, and so does downloading from raid[3], where nothing was
        // stored.
        assertThrows(IOException.class, () -> Communication_2.uploadFile(f, raid[3], "bad"));
        assertThrows(IOException.class, () -> Communication_2.downloadFile2(raid[3], 10));

        // inserting a file of the same name replaces the old one in the catalog
        String newKey = raid[0].substring(raid[0].lastIndexOf('/') + 1);
        Communication_2.insert(ip, token, newKey, catalog, st);
        JSONArray files = com.getFiles(ip, catalog);
        assertEquals(1, files.length());
        assertEquals(newKey, files.getJSONObject(0).getString("keyfile"));
    }

    @Test
    void idaDispersesAndRebuilds() throws Exception {
        byte[] data = bytes(file("ida.bin", 70001));
        String[] routes = Communication_2.sync(ip, new File(dir, "ida.bin"), catalog, Modes.IDA, token, false,
                new Stats(), "h", 5);
        // With n=5, routes[1..5] are the five chunk addresses.
        String[] chunks = java.util.Arrays.copyOfRange(routes, 1, 6);
        ByteArrayInOutputStream baios = new ByteArrayInOutputStream();
        baios.write(data);
        IDA ida = new IDA();
        // disperse writes the IDA segments of data to the five chunk addresses under token.
        ida.disperse(baios, chunks, token, new Stats());
        assertArrayEquals(data, ida.retrieve(chunks).readAllBytes());
        // any chunks whose parities are independent will do, here without the first and third
        assertArrayEquals(data, ida.retrieve(new String[] {chunks[3], chunks[1], chunks[4]}).readAllBytes());
        assertNull(ida.retrieve(new String[] {chunks[0], chunks[0], chunks[0]})); // recplus fails: one chunk thrice
    }

    @Test
    void raid5StoresEveryByteAndRetrieveOutlivesALostChunk() throws Exception {
        Stats st = new Stats();
        String cat = com.publish(ip, "a & b", 1);
        assertTrue(com.getCatalogs(ip, 1, Communication_2.OPTION_USER).toString().contains("\"name\":\"a & b\""));
        File key = file("r5/key", 10);
        for (int len : new int[] {10001, 2}) { // 3 segments with a remainder, and fewer bytes than segments
            File f = file("r5/a & b.txt", len);
            String[] s = Communication_2.sync(ip, f, cat, Modes.RAID5, token, false, st, "h", 3);
            assertEquals("a & b.txt", com.getFileInformation(ip, s[0].substring(s[0].lastIndexOf('/') + 1)).getString("namefile"));
            // The preemptive 20-second timeout makes a hang in delivery fail the test instead of
            // blocking the run.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> com.delivery(ip, f, "", "", "", s, Modes.RAID5, key.getPath(), false, st, 3));
            java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
            for (int i = 1; i < 4; i++) {
                // Each of the three stored segments is decoded and appended in address order. The
                // result must equal the file, both for 10001 bytes and for only 2.
                joined.write(new Security_2().getInputStreamFromStream(Communication_2.downloadFile2(s[i], 10)).readAllBytes());
            }
            assertArrayEquals(bytes(f), joined.toByteArray());
        }
        // a package in RAID5 stripes whose third chunk was never stored
        File f = file("r5/plan.pdf", 20000), tar = new File(dir, "r5/plan.tar");
        // The package is built from plan.pdf and saved as plan.tar so that Raid5 can partition it
        // into five stripes.
        byte[] pack = com.cipherFile(f, false, st, null, null, null).toByteArray();
        Files.write(tar.toPath(), pack);
        String[] s = Communication_2.sync(ip, f, cat, Modes.RAID5, token, false, st, "h", 5);
        java.util.List<File> parts = new Raid5(5).doPartition(tar, tar.getParent());
        // Part 2 is skipped, so its address never holds data and retrieval must rebuild it from
        // the other four.
        for (int i : new int[] {0, 1, 3, 4}) {
            Communication_2.uploadFile(parts.get(i), s[i + 1], token);
        }
        String keyfile = s[0].substring(s[0].lastIndexOf('/') + 1);
        // The package length is recorded under the keyfile, which lets retrieval know the
        // package's length.
        Raid5.setFileSize(keyfile, token, (long) pack.length, ip);
        String[] routes = Communication_2.userSync(ip, keyfile, cat, Modes.RAID5, token, st);
        File out = new File(dir, "r5down");
        out.mkdirs();
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> com.retrieve(ip, routes, keyfile, "plan.pdf", Modes.RAID5, null, null, null, st, out + "/", cat));
        assertArrayEquals(bytes(f), bytes(new File(out, "plan.pdf")));
    }

    @Test
    void robotUploaderSendsFiveIdaSegments() throws Exception {
        File keys = new File(dir, "keys");
        // TestKeys makes a CA and a keyring for iduser. The certificate goes into certs, where the
        // server serves it.
        File keyring = TestKeys.keyring(keys, "iduser", "secret", TestKeys.ca(keys), "CN=iduser,OU=TI,O=Org,L=City,ST=State,C=MX");
        TestKeys.cert(keyring, "secret", certs);
        new File("Dispersal").mkdirs();
        // These properties give the uploader the metadata address, the keyring, its password, the
        // attributes and the permissions.
        Files.writeString(new File("database.properties").toPath(), "local.metadata=" + ip + "\nlocal.fkeyring="
                + keyring.getPath() + "\nlocal.pass=secret\nlocal.attributes=admin\nlocal.permises=admin\n");
        String idaCatalog = com.publish(ip, "ida", 1);
        File up = file("idaup/video.bin", 40000);

        // The uploader takes its settings positionally; "IDA" selects the dispersal mode used for
        // the files in up's folder.
        RobotUploader.main(new String[] {token, apikey, idaCatalog, "IDA", "iduser", "1", up.getParent(), "org",
                "false", token, "false"});

        JSONObject stored = com.getFiles(ip, idaCatalog).getJSONObject(0);
        // The stored entry records five chunks and the IDA mode, and retrieving it with those
        // routes must return the uploaded bytes.
        assertEquals("5", stored.getString("chunks"));
        assertEquals("IDA", stored.getString("dispersemode"));
        String[] routes = Communication_2.userSync(ip, stored.getString("keyfile"), idaCatalog, Modes.IDA, token, new Stats());
        File out = new File(dir, "idadown");
        out.mkdirs();
        com.retrieve(ip, routes, stored.getString("keyfile"), "video.bin", Modes.IDA, null, null, null, new Stats(),
                out + "/", idaCatalog);
        assertArrayEquals(bytes(up), bytes(new File(out, "video.bin")));
        // The uploader's dispersal copy of the file must not be left behind after the upload.
        assertFalse(new File("dispersals/uploads/c1/c1_video.bin").exists());
    }
}
