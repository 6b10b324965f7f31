package mx.talviren.tamps.crypto.certs;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads names and serial numbers of X.509 certificates.
 */
public class CertsUtils {

    /**
     * The CN of the subject, or null when it has none.
     */
    public static String getCNFromCert(InputStream is) throws Exception {
        X509Certificate cert = readCert(is);
        LdapName name = new LdapName(cert.getSubjectX500Principal().getName());
        for (Rdn rdn : name.getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }

    public static int getSerialFromCert(InputStream is) throws Exception {
        return readCert(is).getSerialNumber().intValue();
    }

    /**
     * Serial of the alias's certificate in a keystore of the default type.
     */
    public static int getSerialFromKeyStore(InputStream is, char[] pass, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(is, pass);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert == null) {
            throw new Exception("No certificate for " + alias);
        }
        return cert.getSerialNumber().intValue();
    }

    private static X509Certificate readCert(InputStream is) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
    }
}
