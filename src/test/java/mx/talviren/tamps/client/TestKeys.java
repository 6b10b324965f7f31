package mx.talviren.tamps.client;

import java.io.File;

/**
 * Test keys made as a user would: a CA keystore from the JDK's keytool, keyrings through
 * TClientComments (-keygen, -sign with the CA, -importcert) and certificates through -pubcert.
 */
public class TestKeys {

    /** dir/ca.jks, alias "ca", password "capass"; its certificate names 127.0.0.1 (the PKI stand-in's TLS identity). */
    public static File ca(File dir) throws Exception {
        dir.mkdirs();
        File ca = new File(dir, "ca.jks");
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "ca", "-keystore", ca.getPath(), "-storepass", "capass", "-keypass", "capass",
                "-dname", "CN=Test CA,OU=TI,O=Org,L=City,ST=State,C=MX", "-ext", "bc:c", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + log);
        }
        return ca;
    }

    /** dir/alias.keyring, its certificate signed by caJks (alias "ca", password "capass"). */
    public static File keyring(File dir, String alias, String pass, File caJks, String dname) throws Exception {
        dir.mkdirs();
        String d = dir.getPath();
        TClientComments.main(new String[]{"-keygen", "-alias", alias, "-passwd", pass, "-path", d, "-dname", dname});
        TClientComments.main(new String[]{"-sign", "-keystore", caJks.getPath(), "-alias", "ca", "-passwd", "capass",
            "-request", new File(dir, alias + ".csr").getPath(), "-out", d, "-dname", dname});
        TClientComments.main(new String[]{"-importcert", "-alias", alias, "-keyspath", d, "-passwd", pass,
            "-cacert", new File(dir, "CA.cer").getPath(), "-usercert", new File(dir, alias + ".cer").getPath()});
        File keyring = new File(dir, alias + ".keyring");
        if (!keyring.isFile()) {
            throw new IllegalStateException("no keyring for " + alias);
        }
        return keyring;
    }

    /** -pubcert: outDir/alias.cer. */
    public static File cert(File keyring, String pass, File outDir) throws Exception {
        outDir.mkdirs();
        String alias = keyring.getName().substring(0, keyring.getName().lastIndexOf('.'));
        TClientComments.main(new String[]{"-pubcert", "-keyring", keyring.getPath(), "-passwd", pass,
            "-out", outDir.getPath() + File.separator});
        return new File(outDir, alias + ".cer");
    }
}
