package mx.talviren.tamps.integracion.gui;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;
import bean.Catalog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import logic.APIServices;
import logic.Service;
import mx.talviren.tamps.client.TestKeys;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.MetadataServer;

/** The robots as a new user runs them, against the metadata/storage stand-in (working folder target/work). */
class RobotsTest {

    static MetadataServer server;
    static String host, token, apikey;
    static File dir, keyring, cert;

    @BeforeAll
    static void setUp() throws Exception {
        dir = new File("robots").getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        File keys = new File(dir, "keys"), certs = new File(dir, "certs");
        server = MetadataServer.start(0, certs);
        host = "127.0.0.1:" + server.port();
        keyring = TestKeys.keyring(keys, "robo", "secret", TestKeys.ca(keys), "CN=robo,OU=TI,O=Org,L=City,ST=State,C=MX");
        cert = TestKeys.cert(keyring, "secret", certs);
        new File("pubcerts").mkdirs();
        new File("Dispersal").mkdirs();
        Files.writeString(new File("database.properties").toPath(), "local.metadata=" + host + "\nlocal.fkeyring="
                + keyring.getPath() + "\nlocal.pass=secret\nlocal.attributes=admin staff\nlocal.permises=admin staff 2of2\n");
        assertEquals("OK", Communication_2.register(host, "robo", "pw"));
        String[] pair = Communication_2.login(host, "robo", "pw");
        token = pair[0];
        apikey = pair[1];
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    @Test
    void uploadsChangedFilesOnlyAndDownloadsEveryFileByteForByte() throws Exception {
        String plain = catalog("plain"), secret = catalog("secret");
        File up = folder("up", "a.txt", "b.bin", "c.txt"), sec = folder("sec", "d.txt", "e.bin", "f.txt");
        upload(plain, up, false, false);
        upload(secret, sec, true, false);
        Map<String, bean.Files> before = remote(plain, up);
        assertEquals(Set.of("a.txt", "b.bin", "c.txt"), before.keySet());
        assertEquals(md5(new File(up, "a.txt")), before.get("a.txt").getHash());
        // the stored package of a ciphered upload does not hold the text; the plain tar does
        assertTrue(stored(before.get("c.txt")).contains(text(new File(up, "c.txt"))));
        assertFalse(stored(remote(secret, sec).get("f.txt")).contains(text(new File(sec, "f.txt"))));

        Files.writeString(new File(up, "b.bin").toPath(), "changed in between");
        upload(plain, up, false, false);
        Map<String, bean.Files> after = remote(plain, up);
        assertEquals(before.get("a.txt").getId(), after.get("a.txt").getId());
        assertEquals(before.get("c.txt").getId(), after.get("c.txt").getId());
        assertNotEquals(before.get("b.bin").getId(), after.get("b.bin").getId());
        assertEquals(md5(new File(up, "b.bin")), after.get("b.bin").getHash());

        File dlPlain = new File(dir, "dlplain"), dlSec = new File(dir, "dlsec");
        Process p1 = robot(plain, dlPlain), p2 = robot(secret, dlSec);
        awaitRun(p1, dlPlain);
        awaitRun(p2, dlSec);
        assertSameFiles(up, dlPlain);
        assertSameFiles(sec, dlSec);
        assertFalse(new File("Dispersal", "e.bin.ciph").exists());

        // what is missing locally (by absolute path) is queued again, and only that
        new File(dlPlain, "a.txt").delete();
        assertEquals(Set.of(after.get("a.txt").getId()),
                new Service().getFilesDownload(token, apikey, plain, dlPlain.getPath() + "/"));
        // proportion 0: every queued file is passed over
        File none = new File(dir, "none");
        none.mkdirs();
        RobotHelper robot = new RobotHelper(token, apikey, plain, new Communication_2(token, apikey), host, 1, 0f,
                "org", none.getPath() + "/", token);
        robot.run();
        assertEquals(0, none.list().length);
        assertEquals(3, robot.hatedFiles.size());
    }

    @Test
    void recursiveRunTurnsSubFolderIntoSubCatalogOnce() throws Exception {
        String top = catalog("top");
        File root = folder("root", "r.txt"), sub = folder("root/sub", "s1.txt", "s2.txt");
        upload(top, root, false, true);
        List<Catalog> subs = new APIServices().getSubCatalogs(new Catalog(top, null), token);
        assertEquals(1, subs.size());
        assertEquals("top/sub", subs.get(0).getName());
        assertEquals(Set.of("r.txt"), remote(top, root).keySet());
        Map<String, bean.Files> inSub = remote(subs.get(0).getToken(), sub);
        assertEquals(Set.of("s1.txt", "s2.txt"), inSub.keySet());
        assertEquals(md5(new File(sub, "s2.txt")), inSub.get("s2.txt").getHash());
        // a second run finds the sub-catalog by name instead of making another
        upload(top, root, false, true);
        assertEquals(1, new APIServices().getSubCatalogs(new Catalog(top, null), token).size());
    }

    @Test
    void downloaderWithTooFewArgumentsPrintsUsage() throws Exception {
        Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                RobotHelper.class.getName(), token, apikey).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("Invalid number of parameters") && out.contains("[8] AccessToken"), out);
    }

    @Test
    void uploaderShowsAnErrorInTheRunAsItIs() throws Exception {
        Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), RobotUploader.class.getName(),
                token, apikey, catalog("run"), "SINGLE", "robo", "1", "missing", "org", "false", token, "true")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor(), out);
        assertTrue(out.contains("Exception") && !out.contains("Invalid number"), out);
    }

    @Test
    void downloadTakesTheUploadModeAndCountsOnlyFilesItGot() throws Exception {
        String cat = catalog("modes");
        RobotUploader.main(new String[] {token, apikey, cat, "IDA", "robo", "1", folder("ida", "i.bin").getPath(), "org",
            "false", token, "false"});
        RobotUploaderWorker.SEGMENTSIZE = 1500; // 3 chunks, so RAID5
        upload(cat, folder("raid", "r.bin"), false, false);
        RobotUploaderWorker.SEGMENTSIZE = 262144000;
        Map<String, Modes> modes = new HashMap<>();
        Communication_2 com = new Communication_2(token, apikey) {
            @Override
            public File retrieve(String ip, String[] s, String f, String name, Modes m, String k, String a, String pw,
                    Stats st, String path, String c) throws Exception {
                modes.put(name, m);
                throw new IOException("chunk lost");
            }
        };
        File dl = new File(dir, "dlmodes");
        dl.mkdirs();
        RobotHelper robot = new RobotHelper(token, apikey, cat, com, host, 1, 1f, "org", dl.getPath() + "/", token);
        robot.run();
        assertEquals(Map.of("i.bin", Modes.IDA, "r.bin", Modes.RAID5), modes);
        assertTrue(robot.downloadedFiles.isEmpty());
    }

    @Test
    void apiServicesReportRefusals() {
        APIServices api = new APIServices();
        assertNull(api.getUser("robo", "wrong"));
        assertEquals(token, api.getUser("robo", "pw").tokenuser);
        String cat = catalog("refused");
        assertNull(api.getCatalogInfo("badtoken", cat));
        assertTrue(api.getFiles(new Catalog(cat, "x"), "badtoken").isEmpty());
        Catalog c = new Catalog();
        c.setName("x");
        assertFalse(api.createCatalog("badtoken", c));
        assertNull(c.getToken());
    }

    @Test
    void cifradorRefusesMissingCertificateWrongPassAndUnsatisfiedPolicy() throws Exception {
        Cifrador cif = new Cifrador();
        File out = new File(dir, "cif");
        out.mkdirs();
        String prefix = out.getPath() + File.separator;
        assertThrows(FileNotFoundException.class,
                () -> cif.genPrivateKeys(keyring.getPath(), "admin staff", prefix + "none.cer", prefix));
        byte[] data = "policy-bound text".getBytes(StandardCharsets.UTF_8);
        assertThrows(IOException.class, () -> cif.encryptFile(new ByteArrayInputStream(data), "t.txt", data.length,
                "admin staff 2of2", keyring.getPath(), "wrong", new Stats()));
        byte[] pack = cif.encryptFile(new ByteArrayInputStream(data), "t.txt", data.length, "admin staff 2of2",
                keyring.getPath(), "secret", new Stats()).toByteArray();
        String weak = cif.genPrivateKeys(keyring.getPath(), "admin", cert.getPath(), prefix);
        cif.getPrivateABE(keyring.getPath(), null, "secret", weak);
        File scratch = new File(dir, "scratch");
        assertThrows(Exception.class, () -> cif.decryptFile2(new ByteArrayInputStream(pack),
                weak.replace(".ciph", ""), scratch.getPath(), "t.txt", new Stats()));
        assertFalse(scratch.exists());
    }

    static String catalog(String name) {
        return new Communication_2(token, apikey).publish(host, name, 1);
    }

    static void upload(String catalog, File folder, boolean ciphered, boolean recursive) {
        RobotUploader.main(new String[] {token, apikey, catalog, "SINGLE", "robo", "1", folder.getPath(), "org",
            String.valueOf(ciphered), token, String.valueOf(recursive)});
    }

    static Map<String, bean.Files> remote(String catalog, File folder) {
        Map<String, bean.Files> byName = new HashMap<>();
        for (bean.Files f : new APIServices().getFiles(new Catalog(catalog, folder.getPath()), token)) {
            assertNull(byName.put(f.getName(), f));
            assertEquals(new File(folder, f.getName()).getAbsolutePath(), f.getPath());
        }
        return byName;
    }

    /** The bytes the storage route holds for the file's data, as text. */
    static String stored(bean.Files f) throws IOException {
        byte[] b = new URL("http://" + host + "/storage.php?chunk=c1/" + f.getId()).openStream().readAllBytes();
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static File folder(String name, String... files) throws IOException {
        File folder = new File(dir, name);
        folder.mkdirs();
        Random r = new Random(name.hashCode());
        for (String f : files) {
            byte[] noise = new byte[3000];
            r.nextBytes(noise);
            Files.write(new File(folder, f).toPath(), (f + " in " + name + "\n" + new String(noise,
                    StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        }
        return folder;
    }

    static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    static String md5(File f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }

    static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** RobotHelper.main in a child JVM (it never ends: a Timer), output to <folder>.log. */
    static Process robot(String catalog, File folder) throws IOException {
        folder.mkdirs();
        return new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), RobotHelper.class.getName(),
                token, apikey, catalog, host, "1", "1", "org", folder.getPath() + File.separator, token)
                .redirectErrorStream(true).redirectOutput(new File(folder.getPath() + ".log")).start();
    }

    /** Waits for the robot's first run to end, then stops it. */
    static void awaitRun(Process p, File folder) throws Exception {
        File log = new File(folder.getPath() + ".log");
        try {
            for (int i = 0; i < 600 && !(log.exists() && text(log).contains("EndTime:")); i++) {
                assertTrue(p.isAlive(), () -> "robot ended: " + log);
                Thread.sleep(200);
            }
            assertTrue(text(log).contains("EndTime:"), () -> "no run in 120 s: " + log);
        } finally {
            p.destroy();
            p.waitFor();
        }
    }

    static void assertSameFiles(File expected, File actual) throws IOException {
        assertEquals(Set.of(expected.list()), Set.of(actual.list()));
        for (String name : expected.list()) {
            assertArrayEquals(Files.readAllBytes(new File(expected, name).toPath()),
                    Files.readAllBytes(new File(actual, name).toPath()), name);
        }
    }
}
