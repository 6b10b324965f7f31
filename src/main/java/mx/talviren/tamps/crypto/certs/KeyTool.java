/*
 * Exports a keystore entry's certificate, or signs a PKCS#10 request with that entry's key into an
 * X.509 v3 certificate. main reads the command from args[0] and flag/value pairs after it. It then
 * loads the keystore, looks up the alias's certificate and branches on the command. required()
 * turns a missing flag into an exception. readRequest() accepts PEM or DER input and always hands
 * DER to BouncyCastle.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The project's own signer, with the keytool options TClientComments passes. The JDK's keytool
 * has no -serial, so -gencert is done here with BouncyCastle.
 * -gencert: signs the request in -infile (PEM or DER, as "keytool -certreq" writes it) with the
 * key -alias of -keystore and writes the DER certificate to -outfile. The subject is -dname when
 * given (as keytool's -gencert does), otherwise the request's; the serial is -serial in hex.
 * -export: writes the DER certificate of -alias to -file.
 */
public class KeyTool {

    /**
     * The options -storepass, -alias and -keystore are checked, and the alias is looked up, before
     * the command is. An unknown command with a missing option therefore reports the option.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new Exception("Usage: KeyTool -gencert|-export options");
        }
        HashMap<String, String> opts = new HashMap<>();
        // Options start at index 1 because args[0] is the command. Each flag must start with "-"
        // and have a value after it, so "-gencert -alias" fails with "Illegal option -alias". A
        // repeated flag keeps its last value because HashMap.put overwrites.
        for (int i = 1; i < args.length; i += 2) {
            if (!args[i].startsWith("-") || i + 1 >= args.length) {
                throw new Exception("Illegal option " + args[i]);
            }
            opts.put(args[i], args[i + 1]);
        }
        String storepass = required(opts, "-storepass");
        String keypass = opts.getOrDefault("-keypass", storepass);
        String alias = required(opts, "-alias");
        // KeyStore.getInstance(File, char[]) detects the store's type from the file and loads it.
        // A wrong store password makes it throw.
        KeyStore ks = KeyStore.getInstance(new File(required(opts, "-keystore")), storepass.toCharArray());
        X509Certificate caCert = (X509Certificate) ks.getCertificate(alias);
        if (caCert == null) {
            throw new Exception("Alias <" + alias + "> does not exist");
        }
        if (args[0].equals("-export")) {
            Files.write(new File(required(opts, "-file")).toPath(), caCert.getEncoded());
        } else if (args[0].equals("-gencert")) {
            // The private key is recovered with -keypass, which defaults to the store password.
            PrivateKey caKey = (PrivateKey) ks.getKey(alias, keypass.toCharArray());
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                    readRequest(Files.readAllBytes(new File(required(opts, "-infile")).toPath())));
            // Verifying the request's signature with the request's own public key shows the
            // requester holds the matching private key.
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
                throw new Exception("Invalid signature in the certificate request");
            }
            String dname = opts.get("-dname");
            // A -dname string is parsed by X500Principal and re-read from its DER encoding as a
            // BouncyCastle X500Name.
            X500Name subject = (dname == null) ? csr.getSubject()
                    : X500Name.getInstance(new X500Principal(dname).getEncoded());
            String serial = opts.get("-serial");
            // Without -serial, a random non-negative 63-bit number is used. Otherwise the value is
            // read as hex, so "1f" gives 31, and a non-hex value throws NumberFormatException.
            BigInteger number = (serial == null) ? new BigInteger(63, new SecureRandom()) : new BigInteger(serial, 16);
            // The validity is in days and defaults to 90, which is 7,776,000,000 ms added to the
            // current time.
            long days = Long.parseLong(opts.getOrDefault("-validity", "90"));
            Date from = new Date();
            Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(days));
            JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
            // Passing caCert makes the issuer name caCert's subject, so the new certificate chains
            // to the CA entry.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, number, from, to, subject, csr.getPublicKey());
            // The authority key identifier comes from the CA certificate and the subject key
            // identifier from the request's key. Both extensions are non-critical.
            builder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
            builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(csr.getPublicKey()));
            String sigalg = opts.getOrDefault("-sigalg", "SHA256WithRSA");
            // The default SHA256WithRSA needs an RSA CA key; for another key type, -sigalg must
            // name a matching algorithm.
            byte[] cert = builder.build(new JcaContentSignerBuilder(sigalg).build(caKey)).getEncoded();
            Files.write(new File(required(opts, "-outfile")).toPath(), cert);
        } else {
            throw new Exception("Unknown command " + args[0]);
        }
    }

    private static String required(HashMap<String, String> opts, String name) throws Exception {
        String value = opts.get(name);
        if (value == null) {
            throw new Exception("Missing " + name);
        }
        return value;
    }

    /**
     * PEM ("-----BEGIN NEW CERTIFICATE REQUEST-----") or DER.
     */
    private static byte[] readRequest(byte[] data) {
        // ISO-8859-1 maps every byte to one char, so binary DER converts without error and the
        // prefix test works on any input.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // DER input begins with an ASN.1 tag byte rather than "-----", so it is returned as read.
        if (!text.startsWith("-----")) {
            return data;
        }
        StringBuilder b64 = new StringBuilder();
        // Dropping every "-----" line removes the BEGIN and END armor. The remaining lines are
        // trimmed and joined; both CRLF and LF line ends are handled.
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith("-----")) {
                b64.append(line.trim());
            }
        }
        // The basic decoder rejects any character outside the base64 alphabet, so a PEM header
        // line such as "Key: value" would throw IllegalArgumentException.
        return Base64.getDecoder().decode(b64.toString());
    }
}
