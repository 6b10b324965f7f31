/*
 * Stand-in (not part of the client): the document/PKI server that Connection and TClientComments' server
 * commands talk to (https://<server>:8443/Server/... and /ServerPKI/...). One HTTPS program on 127.0.0.1
 * whose TLS identity and signing key are a CA keystore's entry; it asks for the caller's certificate, takes
 * only certificates its CA signed, and keeps documents, certificates and ABE keys in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import cpabe.Cpabe;

import mx.talviren.tamps.client.TClientComments;
import mx.talviren.tamps.crypto.CrypAlg.Hash;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.utils.BDItemsBean;
import mx.talviren.tamps.utils.FileBean;
import mx.talviren.tamps.utils.ItemElement;
import mx.talviren.tamps.zip.ZipFile2;

public class PkiServer {

    /** The certificate fields the searches use, with the form names of consultCerts. */
    private static final String[] FIELDS = {"CN", "OU", "O", "L", "ST", "C"};
    private static final String[] FORM = {"nombre", "unidad", "dependencia", "ciudad", "estado", "pais"};

    private static class Doc {
        String name;
        byte[] data;
        String policy;
        int owner;
    }

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File caKeystore;
    private final X509Certificate caCert;
    /** Certificates it signed or saw calling, by serial and subject. */
    private final Map<String, X509Certificate> certs = new LinkedHashMap<>();
    private final Map<Integer, Doc> docs = new LinkedHashMap<>();
    private final Map<String, byte[]> abeKeys = new HashMap<>();
    private int lastDoc = 0;
    private int lastSerial = 1;

    private PkiServer(int port, File caKeystore, char[] storepass, String alias) throws Exception {
        this.caKeystore = caKeystore;
        KeyStore ks = KeyStore.getInstance(caKeystore, storepass);
        caCert = (X509Certificate) ks.getCertificate(alias);
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        identity.setKeyEntry(alias, ks.getKey(alias, storepass), storepass, ks.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(identity, storepass);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static PkiServer start(int port, File caKeystore, char[] storepass, String alias) throws Exception {
        return new PkiServer(port, caKeystore, storepass, alias);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            try {
                Http.send(ex, 500, "error: " + e);
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private synchronized void route(HttpExchange ex) throws Exception {
        X509Certificate caller = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
        remember(caller);
        byte[] body = Http.body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.startsWith("multipart/");
        Map<String, Http.Part> parts = multipart ? Http.multipart(body, type) : new HashMap<>();
        Map<String, String> form = Http.query(multipart ? null : new String(body, StandardCharsets.ISO_8859_1),
                Http.charset(type));
        switch (ex.getRequestURI().getPath()) {
            case "/Server/auth":
                Http.send(ex, 200, caller.getSubjectX500Principal().getName());
                break;
            case "/Server/uploadFile": {
                Doc d = new Doc();
                d.name = new File(parts.get("file").filename).getName();
                d.data = parts.get("file").data;
                d.policy = parts.containsKey("policy") ? parts.get("policy").text() : "";
                d.owner = serial(caller);
                docs.put(++lastDoc, d);
                Http.send(ex, 200, Integer.toString(lastDoc));
                break;
            }
            case "/Server/getFile": {
                Doc d = docs.get(toInt(form.get("idd")));
                if (d == null) {
                    Http.send(ex, 404, "no such document");
                } else {
                    sendStreamed(ex, d.name, d.data);
                }
                break;
            }
            case "/Server/checkIntegrity":
                Http.send(ex, 200, Boolean.toString(checkIntegrity(parts)));
                break;
            case "/Server/uploadabe":
                abeKeys.put(text(parts, "ownerSerial") + "_" + text(parts, "userSerial"), parts.get("file").data);
                Http.send(ex, 200, "true");
                break;
            case "/Server/downloadabe": {
                String key = text(parts, "ownerSerial") + "_" + text(parts, "userSerial");
                if (abeKeys.containsKey(key)) {
                    sendStreamed(ex, key + ".abe.priv.ciph", abeKeys.get(key));
                } else {
                    Http.send(ex, 404, "no such key");
                }
                break;
            }
            case "/Server/getBDInfo":
                sendObject(ex, getBDInfo(parts));
                break;
            case "/Server/getBDInfo2":
                getBDInfo2(ex, parts, caller);
                break;
            case "/ServerPKI/signRequest":
                signRequest(ex, parts);
                break;
            case "/ServerPKI/checkCert":
                Http.send(ex, 200, Boolean.toString(signedByCa(parts.get("file").data)));
                break;
            case "/ServerPKI/getPublicCert": {
                String serial = form.get("serial");
                X509Certificate cert = "CA".equals(serial) ? caCert : null;
                for (X509Certificate c : certs.values()) {
                    if (cert == null && Integer.toString(serial(c)).equals(serial)) {
                        cert = c;
                    }
                }
                if (cert == null) {
                    Http.send(ex, 404, "no such certificate");
                } else {
                    Http.send(ex, 200, cert.getEncoded(), "application/pkix-cert");
                }
                break;
            }
            case "/ServerPKI/consultCerts": {
                Map<String, String> wanted = new HashMap<>();
                for (int i = 0; i < FIELDS.length; i++) {
                    wanted.put(FIELDS[i], form.get(FORM[i]));
                }
                StringBuilder sb = new StringBuilder();
                for (X509Certificate c : matching(wanted)) {
                    sb.append(serial(c)).append(':').append(c.getSubjectX500Principal().getName()).append('\n');
                }
                Http.send(ex, 200, sb.toString());
                break;
            }
            default:
                Http.send(ex, 404, "unknown service");
        }
    }

    private void remember(X509Certificate cert) {
        if (!cert.equals(caCert)) {
            certs.put(serial(cert) + ":" + cert.getSubjectX500Principal().getName(), cert);
        }
    }

    /** Serials as TClientComments reads them (an int). */
    private static int serial(X509Certificate cert) {
        return cert.getSerialNumber().intValue();
    }

    private static String text(Map<String, Http.Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text() : null;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** CN, OU, O, L, ST, C of a certificate's subject. */
    private static Map<String, String> dn(X509Certificate cert) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            map.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
        }
        return map;
    }

    /** Known certificates whose fields equal the wanted ones (null or empty = any). */
    private List<X509Certificate> matching(Map<String, String> wanted) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        for (X509Certificate c : certs.values()) {
            Map<String, String> dn = dn(c);
            boolean ok = true;
            for (String f : FIELDS) {
                String w = wanted.get(f);
                ok &= w == null || w.isEmpty() || w.equalsIgnoreCase(dn.get(f));
            }
            if (ok) {
                list.add(c);
            }
        }
        return list;
    }

    private boolean signedByCa(byte[] data) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
            cert.verify(caCert.getPublicKey());
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs a request with the CA keystore as -sign does, under a serial no other certificate has. */
    private void signRequest(HttpExchange ex, Map<String, Http.Part> parts) throws Exception {
        for (Http.Part p : parts.values()) {
            p.charset = StandardCharsets.UTF_8; // signCert sends its text fields as UTF-8, with no charset label
        }
        Path dir = Files.createTempDirectory("pki");
        try {
            File request = dir.resolve("request.csr").toFile();
            File out = dir.resolve("request.cer").toFile();
            Files.write(request.toPath(), parts.get("file").data);
            boolean used;
            do {
                lastSerial++;
                used = false;
                for (X509Certificate c : certs.values()) {
                    used |= serial(c) == lastSerial;
                }
            } while (used);
            String pass = text(parts, "passwd");
            KeyTool.main(new String[]{"-gencert", "-sigalg", "SHA512WithRSA", "-keystore", caKeystore.getPath(),
                "-alias", text(parts, "alias"), "-infile", request.getPath(), "-outfile", out.getPath(),
                "-keypass", pass, "-storepass", pass, "-validity", text(parts, "validity"),
                "-dname", text(parts, "dname"), "-serial", Integer.toHexString(lastSerial)});
            byte[] cert = out.exists() ? Files.readAllBytes(out.toPath()) : new byte[0];
            if (!signedByCa(cert)) {
                Http.send(ex, 500, "request not signed");
                return;
            }
            remember((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert)));
            Http.send(ex, 200, cert, "application/pkix-cert");
        } finally {
            deleteTree(dir);
        }
    }

    /**
     * mode "file": the package sent has a valid signature (TClientComments.doCheckFile); mode "hash": the
     * stored package of that name hashes to the hash sent and has a valid signature.
     */
    private boolean checkIntegrity(Map<String, Http.Part> parts) throws Exception {
        String name = new File(text(parts, "filename")).getName();
        byte[] sent = parts.get("file").data;
        if ("file".equals(text(parts, "mode"))) {
            return checkFile(name, sent, null);
        }
        for (Doc d : docs.values()) {
            if (d.name.equals(name) && checkFile(name, d.data, sent)) {
                return true;
            }
        }
        return false;
    }

    /** Checks a package's signature on a temporary copy named as the package, and its hash when given. */
    private static boolean checkFile(String name, byte[] data, byte[] hash) throws IOException {
        Path dir = Files.createTempDirectory("pki");
        try {
            File copy = dir.resolve(name).toFile();
            Files.write(copy.toPath(), data);
            if (hash != null && !Arrays.equals(hash, packageHash(copy))) {
                return false;
            }
            return TClientComments.doCheckFile(copy.getPath(), new PrintStream(OutputStream.nullOutputStream()));
        } catch (Exception e) {
            return false;
        } finally {
            deleteTree(dir);
        }
    }

    /** SHA-512 of the package's .ciph and its annotations, the hash -checkfile -mode hash sends. */
    private static byte[] packageHash(File pkg) throws Exception {
        ZipFile2 in = new ZipFile2(pkg);
        try {
            String main = pkg.getName().substring(0, pkg.getName().lastIndexOf("."));
            List<InputStream> is = new ArrayList<>();
            is.add(in.getEntryStream(main + ".ciph"));
            for (String dir : in.getDir("/", true)) {
                is.add(in.getEntryStream(dir + "anotation"));
            }
            return DigestAlg.getSHA(Hash.SHA_512, new SequenceInputStream(Collections.enumeration(is)));
        } finally {
            in.close();
        }
    }

    /** No parts: the catalogs (distinct OU, O, L, ST, C values); CN..C parts: the matching certificates. */
    private BDItemsBean getBDInfo(Map<String, Http.Part> parts) throws Exception {
        BDItemsBean items = new BDItemsBean();
        if (parts.isEmpty()) {
            for (String f : Arrays.copyOfRange(FIELDS, 1, FIELDS.length)) {
                TreeSet<String> values = new TreeSet<>();
                for (X509Certificate c : certs.values()) {
                    String v = dn(c).get(f);
                    if (v != null) {
                        values.add(v);
                    }
                }
                for (String v : values) {
                    items.add(new ItemElement(f, v));
                }
            }
        } else {
            Map<String, String> wanted = new HashMap<>();
            for (String f : FIELDS) {
                wanted.put(f, text(parts, f));
            }
            for (X509Certificate c : matching(wanted)) {
                items.add(new ItemElement(Integer.toString(serial(c)), c.getSubjectX500Principal().getName()));
            }
        }
        return items;
    }

    private void getBDInfo2(HttpExchange ex, Map<String, Http.Part> parts, X509Certificate caller) throws Exception {
        String op = text(parts, "OP");
        String ido = text(parts, "IDO");
        if ("1".equals(op)) {
            PolicyCheck check = new PolicyCheck(text(parts, "CAD"));
            Map<Integer, String> users = new LinkedHashMap<>();
            for (X509Certificate c : certs.values()) {
                Map<String, String> dn = dn(c);
                StringBuilder attributes = new StringBuilder();
                for (String f : FIELDS) {
                    // one attribute per field value: "Mexico City" is Mexico_City
                    attributes.append(dn.get(f) == null ? "" : " " + dn.get(f).replaceAll("\\s+", "_"));
                }
                if (check.satisfiedBy(attributes.toString())) {
                    users.put(serial(c), dn.get("CN").replaceAll("\\s+", "_"));
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, String> u : users.entrySet()) {
                sb.append(sb.length() == 0 ? "" : " ").append(u.getKey()).append(':').append(u.getValue());
            }
            // space-separated "serial:CN" pairs (spaces in a CN as _); no user is an empty answer
            Http.send(ex, 200, sb.toString());
        } else if ("2".equals(op)) {
            HashMap<String, Object> files = new HashMap<>();
            for (Map.Entry<Integer, Doc> d : docs.entrySet()) {
                if ("null".equals(ido) || toInt(ido) == d.getValue().owner) {
                    files.put(Integer.toString(d.getKey()), new FileBean(d.getValue().owner, d.getKey()));
                }
            }
            sendObject(ex, files);
        } else if ("3".equals(op)) {
            Doc d = docs.get(toInt(text(parts, "IDD")));
            if (d != null && d.owner != serial(caller)) {
                Http.send(ex, 401, "not the owner");
            } else if (d != null && d.owner == toInt(ido)) {
                docs.remove(toInt(text(parts, "IDD")));
                Http.send(ex, 200, "true");
            } else {
                Http.send(ex, 200, "false");
            }
        } else if ("4".equals(op)) {
            String cad = text(parts, "CAD");
            boolean exact = "exact".equals(text(parts, "TYPE"));
            ArrayList<FileBean> found = new ArrayList<>();
            for (Map.Entry<Integer, Doc> d : docs.entrySet()) {
                String name = d.getValue().name;
                if (exact ? name.equals(cad) : name.contains(cad)) {
                    found.add(new FileBean(d.getValue().owner, d.getKey()));
                }
            }
            sendObject(ex, found);
        } else {
            Http.send(ex, 400, "unknown OP");
        }
    }

    /**
     * Whether attributes satisfy a CP-ABE policy, by the cpabe stand-in's own rule: its decryption refuses a
     * key whose attributes miss the policy (its rule is not public, so this goes through enc, keygen and dec).
     */
    private static class PolicyCheck {
        private final Cpabe cpabe = new Cpabe();
        private final HashMap<String, byte[]> keys;
        private final byte[] sealed;

        PolicyCheck(String policy) throws Exception {
            keys = cpabe.setup();
            sealed = cpabe.enc(new ByteArrayInputStream(keys.get("pub")), policy, new ByteArrayInputStream(new byte[1]));
        }

        boolean satisfiedBy(String attributes) throws Exception {
            byte[] key = cpabe.keygen(new ByteArrayInputStream(keys.get("pub")),
                    new ByteArrayInputStream(keys.get("msk")), attributes);
            try {
                cpabe.dec(new ByteArrayInputStream(keys.get("pub")), new ByteArrayInputStream(key),
                        new ByteArrayInputStream(sealed));
                return true;
            } catch (Exception refused) {
                return false;
            }
        }
    }

    /** A stored file as a servlet copies it to its output: chunked, with no Content-Length. */
    private static void sendStreamed(HttpExchange ex, String name, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void sendObject(HttpExchange ex, Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(object);
        }
        Http.send(ex, 200, bytes.toByteArray(), "application/x-java-serialized-object");
    }

    private static void deleteTree(Path dir) throws IOException {
        File[] files = dir.toFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        Files.deleteIfExists(dir);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PkiServer <caKeystore> <storepass> <alias> [port, default 8443]");
            System.exit(1);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8443;
        start(port, new File(args[0]), args[1].toCharArray(), args[2]);
        System.out.println("PKI stand-in on https://127.0.0.1:" + port);
    }
}
