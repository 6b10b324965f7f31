/*
 * Runs a command-line client: parseArgs reads a command flag and its options, then calls a do*
 * method that manages keys and certificates, encrypts, signs, decrypts or checks document
 * packages, or talks to a server. Most commands open a keyring, which is a zip named after its
 * owner alias that holds alias.jks, alias.abe.master and alias.abe.pub. A package holds the
 * document under a fresh AES-128 key, that key and its IV wrapped by CP-ABE, the ABE public
 * parameters, the metadata, and com_N_alias directories with an encrypted annotation, a signature
 * and a certificate. Server commands connect to port 8443, authenticated with the keystore bytes.
 */
package mx.talviren.tamps.client;

import static mx.talviren.tamps.crypto.AsymmetricAlg.getPublicCertificate;
import static mx.talviren.tamps.crypto.AsymmetricAlg.initCryptCipher;
import static mx.talviren.tamps.crypto.AsymmetricAlg.readPrivateKeyFromKeyStore;
import static mx.talviren.tamps.crypto.AsymmetricAlg.readPublicKeyFromCert;
import static mx.talviren.tamps.crypto.CPABEAlg.decrypt;
import static mx.talviren.tamps.crypto.SymmetricAlg.encrypt;
import static mx.talviren.tamps.crypto.SymmetricAlg.generateSymmKey;
import static mx.talviren.tamps.crypto.SymmetricAlg.getSecretKeyArray;
import static mx.talviren.tamps.crypto.SymmetricAlg.initCipher;
import static mx.talviren.tamps.crypto.SymmetricAlg.restoreIVArray;
import static mx.talviren.tamps.crypto.SymmetricAlg.restoreSecretKey;
import static mx.talviren.tamps.crypto.Utils.byteArrayToInputStream;
import static mx.talviren.tamps.crypto.Utils.byteToString;
import static mx.talviren.tamps.crypto.Utils.intToBytes;
import static mx.talviren.tamps.crypto.Utils.readBytesFromFile;
import static mx.talviren.tamps.crypto.Utils.writeArryToFile;
import static mx.talviren.tamps.crypto.certs.CertsUtils.getCNFromCert;
import static mx.talviren.tamps.crypto.certs.CertsUtils.getSerialFromCert;
import static mx.talviren.tamps.crypto.certs.CertsUtils.getSerialFromKeyStore;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.Constants;
import mx.talviren.tamps.crypto.CrypAlg.Asymmetric;
import mx.talviren.tamps.crypto.CrypAlg.Hash;
import mx.talviren.tamps.crypto.CrypAlg.Symmetric;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.SignsAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.crypto.connection.Connection;
import mx.talviren.tamps.zip.ZipFile2;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Esta clase permite la ejecución del programa como cliente, de auntetenticación y cifrado de archivos.
 * this class permit the execution of the program like client, to uthentication and crypt files.
 */
public class TClientComments {

    /**
     * Shared by parseArgs and the online doCheckFile for every flag and mode comparison. It is
     * static, so the strength set in the block below is in place before any instance exists.
     */
    private static final Collator collator = Collator.getInstance();

    static {
        // PRIMARY strength ignores differences of case and accent, so "-KEYGEN" or "-Keygen"
        // matches the "-keygen" of Command.KEYGEN, and "-PASSWD" matches "-passwd". The comparison
        // follows the rules of the default locale.
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Reads a command flag and its options, then calls the matching do* method. Parsing stops at
     * the first argument that does not start with "-". A value consumed through args[++i] is
     * skipped, so it may begin with anything. A flag given as the last argument makes args[++i]
     * throw ArrayIndexOutOfBoundsException. Options that are never set reach the handlers as null,
     * except dname and validity, which keep their defaults.
     */
    void parseArgs(String[] args, PrintStream out) throws Exception {
        int i;
        Command command = null; //comando
        String alias = null; //nombre del dueño de una identidad sobre el documento.
        char[] passwd = null; //password de los keyring.
        String outPath = null; //Ruta donde se colocaran archivos de salida
        String requestPath = null; //Ruta donde se encuentra la solicitud del usuario
        String CAFile = null;//Ruta donde se encuentra el archivo jks de la CA o el certificado de la misma
        String dname = "CN=Temporal until Certification";//Atributos para un certificado
        String filePath = null;//ruta de archivo de entrada
        String certFile = null;//Ruta de un certificado
        String validity = "365";//Tiempo de vigencia de un certificado
        String policy = null;//Politica CP-ABE a usar
        String keyRingPath = null;//ruta de un archivo keyring
        String abeKeyPath = null;//ruta de la llave privada de un usuario ABE
        String metadata = null;//metadatos que de un archivo a cifrar
        String anotations = null;//anotaciones de un archivo
        String server = null;//url del servidor
        String mode = null; //modo de operación
        // Labeled so that any branch can stop scanning with break out. The index i left behind
        // then decides whether the illegal-option error follows.
        out:
        for (i = 0; (i < args.length) && args[i].startsWith("-"); i++) {
            String flags = args[i];
            // The labeled block lets an argument recognized as a command flag skip the option
            // checks below it.
            l1:
            {
                boolean isCommand = false;
                // Each argument is tested against every command flag first. A later command flag
                // therefore replaces an earlier one, and options are read for whichever command is
                // current when they appear.
                for (Command c : Command.values()) {
                    if (collator.compare(flags, c.getString()) == 0) {
                        command = c;
                        isCommand = true;
                        break;
                    }
                }
                // No option can be interpreted before a command flag has been seen, so the first
                // argument must be a command. For "-alias x -keygen", i stays 0 and the error
                // below reports "-alias".
                if (command == null) {
                    break out;
                }
                if (isCommand) {
                    break l1;
                }
                // Only the KEYGEN, SIGN and SIGNSERVER groups end with an else that stops parsing.
                // In the other groups a flag outside the list is passed over, and the loop goes on
                // to the next argument.
                if (command == Command.KEYGEN) {// caso de generación de llaves
                    if (collator.compare(flags, "-alias") == 0) {
                        // For KEYGEN, -alias names the key entry in the new keystore and is also
                        // the base name of every file that doKeyGen writes.
                        alias = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-path") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-dname") == 0) {
                        dname = args[++i];
                    } else {
                        break out;
                    }
                } else if (command == Command.SIGN) {//caso de firmar un certificado
                    if (collator.compare(flags, "-alias") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-dname") == 0) {
                        dname = args[++i];
                    } else if (collator.compare(flags, "-request") == 0) {
                        // requestPath is the .csr file. doSign derives the user alias from its
                        // name and deletes the file after signing.
                        requestPath = args[++i];
                    } else if (collator.compare(flags, "-keystore") == 0) {
                        // For SIGN, -keystore names the CA keystore handed to KeyTool and is
                        // stored in CAFile. SIGNSERVER stores its -keystore in keyRingPath
                        // instead.
                        CAFile = args[++i];
                    } else if (collator.compare(flags, "-validity") == 0) {
                        validity = args[++i];
                    } else {
                        break out;
                    }
                } else if (command == Command.SIGNSERVER) {//firmar un certificado usando el servidor su CA
                    // For SIGNSERVER, -alias is the CA alias sent to the server, not a local key
                    // entry.
                    if (collator.compare(flags, "-alias") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-keystore") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-dname") == 0) {
                        dname = args[++i];
                    } else if (collator.compare(flags, "-request") == 0) {
                        requestPath = args[++i];
                    } else if (collator.compare(flags, "-validity") == 0) {
                        validity = args[++i];
                    } else {
                        break out;
                    }
                } else if (command == Command.IMPORTCERT) {//importar un certificado firmado
                    if (collator.compare(flags, "-alias") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-keyspath") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-cacert") == 0) {
                        CAFile = args[++i];
                    } else if (collator.compare(flags, "-usercert") == 0) {
                        certFile = args[++i];
                    }
                } else if (command == Command.PRIVABE) {//generar una llave privada usando CP-ABE
                    if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-atributes") == 0) {
                        policy = args[++i];
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-cert") == 0) {
                        certFile = args[++i];
                    }
                } else if (command == Command.CRYPT) {//cifrado de un documento usando CP-ABE, RSA o ECC y simetricos
                    // For CRYPT, -meta and -anot accept either the path of an existing file or the
                    // literal text. The choice between the two is made after parsing.
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-policy") == 0) {
                        policy = args[++i];
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-meta") == 0) {
                        metadata = args[++i];
                    } else if (collator.compare(flags, "-anot") == 0) {
                        anotations = args[++i];
                    }
                } else if (command == Command.DECRYPT) {//decrifrar un documento usando una llave ABE
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-abekey") == 0) {
                        abeKeyPath = args[++i];
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    }
                } else if (command == Command.EXPORTCERT) {//Exportar solo el certificado de un usuario
                    if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-alias") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    }
                } else if (command == Command.GETPRIVABE) {//obtener una llave privada de un archivo de llaves ABE
                    if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-alias") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-abekey") == 0) {
                        abeKeyPath = args[++i];
                    }
                } else if (command == Command.CHECKFILE) {//Verificar la autenticidad de un documento en perfil offline o online
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-mode") == 0) {
                        mode = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.ADDANNOTATION) {//Adicionar la anotación de un usuario a un paquete
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-anot") == 0) {
                        anotations = args[++i];
                    } else if (collator.compare(flags, "-abekey") == 0) {
                        abeKeyPath = args[++i];
                    }
                } else if (command == Command.UPLOAD) {//subir un documento a un servidor
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.DOWNLOAD) {//Descargar un documento de un servidor
                    // DOWNLOAD reuses filePath for the document identifier given with -idd.
                    if (collator.compare(flags, "-idd") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.CHECKCERT) {//Verificar si es posible el cifrado hacia una llave publica.
                    if (collator.compare(flags, "-file") == 0) {
                        filePath = args[++i];
                    } else if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.GETPUBLICCERT) {
                    if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-serial") == 0) {
                        alias = args[++i];
                    } else if (collator.compare(flags, "-keystore") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.GETUSERLIST) {
                    if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-dname") == 0) {
                        dname = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.PRUEBA) {
                    if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    }
                } else if (command == Command.UPLOADABE) {
                    if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-abekey") == 0) {
                        abeKeyPath = args[++i];
                    } else if (collator.compare(flags, "-certu") == 0) {
                        certFile = args[++i];
                    }
                } else if (command == Command.DOWNLOADABE) {
                    if (collator.compare(flags, "-server") == 0) {
                        server = args[++i];
                    } else if (collator.compare(flags, "-keyring") == 0) {
                        keyRingPath = args[++i];
                    } else if (collator.compare(flags, "-passwd") == 0) {
                        passwd = args[++i].toCharArray();
                    } else if (collator.compare(flags, "-out") == 0) {
                        outPath = args[++i];
                    } else if (collator.compare(flags, "-certdo") == 0) {
                        certFile = args[++i];
                    }
                } else {
                    break out;
                }
            }
        }
        // Reached either when an argument without a dash stopped the loop or when a branch broke
        // out on an unknown flag. In both cases args[i] is the word that is reported.
        if (i < args.length) {
            System.err.println("Illegal.option." + args[i]);
            throw new Exception("Wrong Arguments");
        }
        // An empty argument list also ends here, since no command was ever set.
        if (command == null) {
            throw new Exception("Wrong Arguments");
        }
        if (command == Command.KEYGEN) {
            doKeyGen(alias, passwd, outPath, dname, out);
        } else if (command == Command.SIGN) {
            doSign(CAFile, alias, passwd, requestPath, dname, validity, outPath, out);
        } else if (command == Command.SIGNSERVER) {
            doSignServer(server, alias, requestPath, keyRingPath, passwd, dname, validity, outPath, out);
        } else if (command == Command.IMPORTCERT) {
            doImportCert(filePath, alias, passwd, CAFile, certFile, out);
        } else if (command == Command.PRIVABE) {
            doGenPrivAbe(keyRingPath, policy, certFile, outPath, out);
        } else if (command == Command.CRYPT) {
            // Null options become empty strings so that the file test and getBytes below always
            // have a value, and doCrypt always receives non-null byte arrays.
            if (metadata == null) {
                metadata = "";
            }
            if (anotations == null) {
                anotations = "";
            }
            byte[] isMetadata = null;
            // A value that names an existing file is read as raw bytes. Otherwise the text itself
            // is encoded as UTF-8. So "-meta notes.txt" loads the file when it exists, and stores
            // the nine characters "notes.txt" when it does not.
            if (new File(metadata).exists()) {
                isMetadata = readBytesFromFile(metadata);
            } else {
                isMetadata = metadata.getBytes("UTF-8");
            }
            byte[] isAnotation = null;
            if (new File(anotations).exists()) {
                isAnotation = readBytesFromFile(anotations);
            } else {
                isAnotation = anotations.getBytes("UTF-8");
            }
            // The trailing 0 and the fresh list fill doCrypt's counter and timing parameters. The
            // timing lines collected in that list are not printed here.
            doCrypt(filePath, keyRingPath, passwd, policy, isMetadata, isAnotation, outPath, out, 0, new ArrayList<>());
        } else if (command == Command.ADDANNOTATION) {
            if (anotations == null) {
                anotations = "";
            }
            byte[] isAnotation = null;
            if (new File(anotations).exists()) {
                isAnotation = readBytesFromFile(anotations);
            } else {
                isAnotation = anotations.getBytes("UTF-8");
            }
            doAddAnotation(filePath, keyRingPath, passwd, abeKeyPath, isAnotation);
        } else if (command == Command.DECRYPT) {
            doDecrypt(filePath, abeKeyPath, outPath, out);
        } else if (command == Command.EXPORTCERT) {
            doExportPublicCert(keyRingPath, alias, passwd, outPath);
        } else if (command == Command.GETPRIVABE) {
            doGetPrivateABE(keyRingPath, alias, passwd, abeKeyPath);
        } else if (command == Command.CHECKFILE) {
            // Without -server the package signature is checked locally. With -server the check is
            // handed to the server in the chosen mode.
            if (server == null) {
                doCheckFile(filePath, out);
            } else {
                doCheckFile(filePath, server, keyRingPath, passwd, mode, out);
            }
        } else if (command == Command.UPLOAD) {
            doUploadFile(filePath, server, keyRingPath, passwd, out);
        } else if (command == Command.DOWNLOAD) {
            doDownloadFile(filePath, server, keyRingPath, passwd, outPath, out);
        } else if (command == Command.CHECKCERT) {
            doCheckCert(filePath, server, keyRingPath, passwd, out);
        } else if (command == Command.GETPUBLICCERT) {
            doGetPublicCert(alias, server, keyRingPath, passwd, outPath, out);
        } else if (command == Command.GETUSERLIST) {
            doGetUserList(server, keyRingPath, passwd, dname, out);
        } else if (command == Command.UPLOADABE) {
            doUploadABEKey(server, keyRingPath, passwd, abeKeyPath, certFile, out);
        } else if (command == Command.DOWNLOADABE) {
            doDownloadABEKey(server, keyRingPath, passwd, outPath, certFile, out);
        } else if (command == Command.PRUEBA) {
            doPrueba(server, keyRingPath, passwd, out);
        }
    }

    /**
     * Sends a CP-ABE private key file to the server, tagged with two serials: the owner's, from
     * the caller's own keystore entry, and the recipient's, from certFile. The local key file is
     * deleted only when the server reply contains "true", so a failed upload leaves it in place.
     * The reply is printed either way.
     */
    public static void doUploadABEKey(String server, String keyRingPath, char[] passwd, String abeKeyPath, String certFile, PrintStream out)
            throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        // The alias is the keyring file name up to its last dot, so "user1.keyring" gives "user1"
        // and the entry "user1.jks". A name without a dot makes substring throw, because
        // lastIndexOf returns -1.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        // The connection is authenticated with the raw keystore bytes and the password. Every
        // server command in this class uses port 8443.
        Connection con = new Connection(server, 8443, jks, passwd);
        File abe = new File(abeKeyPath);
        byte[] userCert = readBytesFromFile(certFile);
        int userSerial = getSerialFromCert(byteArrayToInputStream(userCert));
        int ownerSerial = getSerialFromKeyStore(byteArrayToInputStream(jks), passwd, alias);
        String res = con.uploadABE(abe,ownerSerial,userSerial);
        if(res.contains("true")){
            abe.delete();
        }
        out.print(res);
    }

    /**
     * Counterpart of doUploadABEKey with the serials in swapped roles: the owner now comes from
     * certFile and the requesting user from the local keystore. The reply map carries the file
     * bytes under "data" and the file name under "name". Returns the written file, or null after
     * printing "error" when no data came back.
     */
    public static File doDownloadABEKey(String server, String keyRingPath, char[] passwd, String outPath, String certFile, PrintStream out)
            throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        byte[] ownerCert = readBytesFromFile(certFile);
        int ownerSerial = getSerialFromCert(byteArrayToInputStream(ownerCert));
        int userSerial = getSerialFromKeyStore(byteArrayToInputStream(jks), passwd, alias);
        Connection con = new Connection(server, 8443, jks, passwd);
        HashMap<String, Object> res = con.downloadABEKey(ownerSerial, userSerial);
        byte[] buff = (byte[]) res.get("data");
        String name = (String) res.get("name");
        File fileOut = null;
        if (buff != null) {
            // The name comes from the server, so resolveOutputFile confirms that it stays inside
            // outPath before the file is opened for writing.
            fileOut = resolveOutputFile(outPath, name);
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
        return fileOut;
    }

    /**
     * Connectivity test: opens an authenticated connection and prints the server's Prueba reply.
     */
    private void doPrueba(String server, String keyRingPath, char[] passwd, PrintStream out)
            throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.Prueba();
        out.print(res);
    }

    /**
     * Splits dname on commas, splits each part on '=', and fills the attribute fields, then asks
     * the server for matching users. A part without exactly one '=' throws "Malformed dname".
     * Attributes that are not supplied are sent as null, and a repeated key keeps its last value.
     */
    private void doGetUserList(String server, String keyRingPath, char[] passwd, String dname, PrintStream out)
            throws Exception {
        String nombre = null;
        String unidad = null;
        String dependencia = null;
        String ciudad = null;
        String estado = null;
        String pais = null;
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();

        String[] parts = dname.split(",");
        for (String cad : parts) {
            String[] pair = cad.split("=");
            if (pair.length != 2) {
                throw new Exception("Malformed dname");
            }
            // The tests use contains and run in this order because longer keys contain shorter
            // ones: "OU" must be checked before "O", and "CN" before "C". For " OU=Sales", the
            // second test matches and unidad becomes "Sales", trimmed.
            if (pair[0].contains("CN") || pair[0].contains("cn")) {
                nombre = pair[1].trim();
            } else if (pair[0].contains("OU") || pair[0].contains("ou")) {
                unidad = pair[1].trim();
            } else if (pair[0].contains("O") || pair[0].contains("o")) {
                dependencia = pair[1].trim();
            } else if (pair[0].contains("L") || pair[0].contains("l")) {
                ciudad = pair[1].trim();
            } else if (pair[0].contains("ST") || pair[0].contains("st")) {
                estado = pair[1].trim();
            } else if (pair[0].contains("C") || pair[0].contains("c")) {
                pais = pair[1].trim();
            } else {
                throw new Exception("Malformed dname");
            }
        }

        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.getUserList(nombre, unidad, dependencia, ciudad, estado, pais);
        out.print(res);
    }

    /**
     * Downloads a certificate by alias, "CA" by default, and writes it to outPath/alias.cer.
     * Unlike the other server commands it also accepts a bare .jks, and any other extension throws
     * before connecting. A null reply prints "error" and writes nothing.
     */
    public static void doGetPublicCert(String aliasCert, String server, String keyRingPath, char[] passwd, String outPath, PrintStream out)
            throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        byte[] jks;
        if (keyRingPath.endsWith(".keyring")) {
            String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
            ZipFile2 zipKeys = new ZipFile2(keyringFile);
            jks = zipKeys.getEntryByteArray(alias + ".jks");
            zipKeys.close();
        } else if (keyRingPath.endsWith(".jks")) {
            jks = readBytesFromFile(keyringFile.getAbsolutePath());
        } else {
            throw new IOException("Invalid Keyring or Keystore " + keyRingPath);
        }
        Connection con = new Connection(server, 8443, jks, passwd);
        if (aliasCert == null) {
            aliasCert = "CA";
        }
        byte[] buff = con.getPublicCert(aliasCert);
        if (buff != null) {
            File fileOut = new File(outPath, aliasCert + ".cer");
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
    }

    /**
     * Sends the given file to the server's checkCert and prints the reply.
     */
    private void doCheckCert(String filePath, String server, String keyRingPath, char[] passwd, PrintStream out)
            throws Exception {
        File file = new File(filePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.checkCert(file);
        out.println(res);
    }

    /**
     * Uploads a package together with the access policy stored in its "permissions" entry.
     * removeEntry drops that entry from the package before the upload. If the file cannot be
     * opened or read as a package, the IOException is discarded and an empty policy is sent.
     */
    public static void doUploadFile(String filePath, String server, String keyRingPath, char[] pass, PrintStream out)
            throws Exception {
        File file = new File(filePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        ZipFile2 zipFile = null;
        String policy = "";//debe ser leida del archivo
        try {
            zipFile = new ZipFile2(file);
            policy = byteToString(zipFile.getEntryByteArray("permissions"));
            zipFile.removeEntry("permissions");
            zipFile.close();
        } catch (IOException e) {

        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
        Connection con = new Connection(server, 8443, jks, pass);
        String res = con.uploadFile(file, policy);
        out.print(res);
    }

    /**
     * Fetches a document by identifier. As in doDownloadABEKey, the name supplied by the server
     * passes through resolveOutputFile before anything is written, and a missing "data" value
     * prints "error".
     */
    public static void doDownloadFile(String idd, String server, String keyRingPath, char[] passwd, String outPath, PrintStream out)
            throws Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        HashMap<String, Object> res = con.downloadFile(idd);
        byte[] buff = (byte[]) res.get("data");
        String name = (String) res.get("name");
        if (buff != null) {
            File fileOut = resolveOutputFile(outPath, name);
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
    }

    /**
     * Appends a signed annotation to an existing package. The key and IV are recovered from
     * sym.key.abe with the caller's CP-ABE private key, so the annotation is encrypted under the
     * document's own key and getMainDocument can read it. The signature covers the encrypted
     * document, each annotation already listed and the new one, in that order.
     */
    public static void doAddAnotation(String ciphFilePath, String keyRingPath, char[] passwd, String privABEKeyPath, byte[] anotation)
            throws IOException, Exception {
        File file = new File(ciphFilePath);
        File keyringFile = new File(keyRingPath);
        // The package name without its last extension names the main entry: "report.pdf.zip" gives
        // "report.pdf" and the entry "report.pdf.ciph".
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipDoc = new ZipFile2(file);
        ZipFile2 zipKeys = new ZipFile2(keyringFile);

        byte[] privKeyABE = readBytesFromFile(privABEKeyPath);
        byte[] pubKeyABE = zipDoc.getEntryByteArray("pub.key.abe");
        byte[] symKeyArray = zipDoc.getEntryByteArray("sym.key.abe");
        // This step succeeds only if the attributes of the private key satisfy the policy chosen
        // at encryption. The decrypted array holds both the key and the IV that are restored
        // below.
        symKeyArray = decrypt(byteArrayToInputStream(privKeyABE), byteArrayToInputStream(pubKeyABE), byteArrayToInputStream(symKeyArray));

        //creando llave simetrica a partir del arreglo
        SecretKey symKey = restoreSecretKey(symKeyArray, Constants.symAlg);
        byte[] iv = restoreIVArray(symKeyArray, Constants.symAlg);
        // true sets up the cipher for encryption; doDecrypt passes false for the same key and IV.
        Cipher symCipher = initCipher(symKey, Constants.symAlg, iv, true);

        //cifrando anotación.
        byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, byteArrayToInputStream(anotation));

        //cargando llave privada
        Key priKey = readPrivateKeyFromKeyStore(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);
        //obteniendo certificado de llave privada.
        byte[] cert = getPublicCertificate(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);

        //lista de documeto+firmas
        ArrayList<String> dirs = zipDoc.getDir("/", true);
        // The order of the streams fixes the signed bytes: main ciphertext first, then the
        // annotation of each directory in getDir order, then the new encrypted annotation.
        // SequenceInputStream joins them without separators, which is the concatenation
        // doCheckFile hashes.
        ArrayList<InputStream> is = new ArrayList<>();
        is.add(zipDoc.getEntryStream(mainFileName + ".ciph"));
        for (String name : dirs) {
            is.add(zipDoc.getEntryStream(name + "anotation"));
        }
        is.add(byteArrayToInputStream(ciphAnotation));
        InputStream full = new SequenceInputStream(Collections.enumeration(is));

        //firmando paquete completo con anotaciones.
        Cipher asymCipher = initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        byte[] sign = SignsAlg.signStream(full, asymCipher);
        // The new directory number is one more than the count getDir returned. With com_1_user1
        // and com_2_user2 present, a keyring named user3 writes /com_3_user3/.
        String zipPath = "/com_" + (dirs.size() + 1) + "_" + alias + "/";
        // The entries are added only after the signature is computed. The new annotation entered
        // the signed stream through its in-memory copy, not through the package.
        zipDoc.addFile(byteArrayToInputStream(ciphAnotation), "anotation", zipPath);
        zipDoc.addFile(byteArrayToInputStream(sign), "sign", zipPath);
        zipDoc.addFile(byteArrayToInputStream(cert), "cert", zipPath);
        zipDoc.close();
        zipKeys.close();
    }

    /**
     * Writes the decrypted main document to outPath and keeps the ".ciph" entry name, so
     * "report.pdf.zip" decrypts to outPath/report.pdf.ciph. Annotations are left untouched. Any
     * failure is logged rather than thrown, so the caller receives no error.
     */
    private void doDecrypt(String ciphFilePath, String privABEKeyPath, String outPath, PrintStream out) {
        try {
            ZipFile2 in = new ZipFile2(new File(ciphFilePath));
            byte[] privKeyABE = readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = in.getEntryByteArray("pub.key.abe");
            byte[] symKeyArray = in.getEntryByteArray("sym.key.abe");
            symKeyArray = decrypt(byteArrayToInputStream(privKeyABE), byteArrayToInputStream(pubKeyABE), byteArrayToInputStream(symKeyArray));

            //creando llave simetrica a partir del arreglo
            SecretKey symKey = restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = initCipher(symKey, Constants.symAlg, iv, false);

            File f = new File(ciphFilePath);
            String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
            // Adds a separator when the path lacks one, so the file name is not joined directly to
            // the directory name. Either kind of slash counts as already present.
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath = outPath + File.separator;
            }
            InputStream mainFileStream = in.getEntryStream(mainFileName + ".ciph");
            SymmetricAlg.decrypt(symCipher, mainFileStream, outPath + mainFileName + ".ciph");
            mainFileStream.close();
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Performs the same decryption as doDecrypt, but loads the whole package into memory and walks
     * it with ZipInputStream. Each entry is read with a single read call into a buffer of the
     * entry's declared size. Only the ABE public key, the wrapped key and the main entry are kept.
     */
    private void doDecrypt2(String ciphFilePath, String privABEKeyPath, String outPath, PrintStream out) {
        try {
            File f = new File(ciphFilePath);
            String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[(int) f.length()];
            fis.read(buffer);
            fis.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            byte[] privKeyABE = readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = null;
            byte[] symKeyArray = null;
            byte[] mainf = null;
            ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                byte[] buf = new byte[(int) ze.getSize()];
                zis.read(buf);
                if (ze.getName().equals("pub.key.abe")) {
                    pubKeyABE = buf;
                } else if (ze.getName().equals("sym.key.abe")) {
                    symKeyArray = buf;
                } else if (ze.getName().equals(mainFileName + ".ciph")) {
                    mainf = buf;
                }
            }
            InputStream mainFileStream = new ByteArrayInputStream(mainf);
            symKeyArray = decrypt(byteArrayToInputStream(privKeyABE), byteArrayToInputStream(pubKeyABE), byteArrayToInputStream(symKeyArray));

            //creando llave simetrica a partir del arreglo
            SecretKey symKey = restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = initCipher(symKey, Constants.symAlg, iv, false);
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath = outPath + File.separator;
            }
            SymmetricAlg.decrypt(symCipher, mainFileStream, outPath + mainFileName + ".ciph");
            mainFileStream.close();
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Crypt Methods">
    public static void doCrypt(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, int i, ArrayList<String> salida) {
        // Encrypts and signs a document into outPath/<name>.zip, and appends timing lines of the
        // form "CRYPT,<step>,<ms>" to salida. A fresh AES-128 key encrypts the document and then
        // the annotation with the same cipher. One SignsAlg object is passed to the document
        // encryption and then updated with the encrypted annotation before getSign. The key and IV
        // are wrapped with CP-ABE under the policy. Each failure is logged and the method returns.
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 outZip = null, keys;

        //Obteniendo llave publica de usuario para cifrado
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        //Leo archvo con llaves
        try {
            // The keyring supplies the owner's ABE public parameters, private key and certificate.
            // A failure here returns before any package file is created.
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        long t1 = System.currentTimeMillis();
        SecretKey key;
        try {
            //Generando llave simetrica para cifrado.
            key = SymmetricAlg.generateSymmKey(Symmetric.AES_128);
        } catch (Exception ex) {

            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        //inicializando cifrador y firma.
        Cipher symCipher = SymmetricAlg.initCipher(key, Symmetric.AES_128, new SecureRandom(), null, true);
        // The signing cipher is initialised with the owner's private key. SignsAlg wraps it and
        // gathers the data to sign across the steps below.
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // KEY_GENERATION covers symmetric key creation and the setup of both ciphers, measured
        // from t1 above to this point.
        long t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        try {
            // The output name appends .zip to the full input name: "report.pdf" becomes
            // "report.pdf.zip", with main entry "report.pdf.ciph". Readers find the entry by
            // stripping the last extension from the package name, so the two names must stay in
            // step.
            outZip = new ZipFile2(new File(outPath, file.getName() + ".zip"));
            FileChannel fch = outZip.addFile2(file.getName() + ".ciph", "/");
            //cifrando documento y firmandolo
            long[] times = new long[4];
            // A false result ends the method, and the finally block still closes the package and
            // the keyring.
            if (!SymmetricAlg.encrypt(symCipher, file, fch, signsAlg, times)) {
                return;

            }
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            // times holds the sub-steps measured inside encrypt: index 0 for cipher, 1 for sign, 2
            // for read and 3 for write, as the labels show. The cipher time of the annotation is
            // added to index 0.
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);

            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                // The encrypted annotation is added after the document data, so the signed order
                // matches the concatenation that doCheckFile and doAddAnotation build.
                signsAlg.update(byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            //cifrando llave simetrica y vector de inicialización.
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                // getSecretKeyArray packs the key together with the IV of symCipher.
                // restoreSecretKey and restoreIVArray split this array again on decryption.
                ciphKey = CPABEAlg.encrypt(byteArrayToInputStream(abePublic), policy, byteArrayToInputStream(getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            t1 = System.currentTimeMillis();
            //se da formato al archivo destino com zip con la siguiente forma.
            //a)llave simetrica usada para cifrado, se puede proteger con ABE o con CP-ABE
            //b)llave publica del dueño del archivo crifrado
            //c)documento cifrado con llave simetrica usada.
            //d)metadatos tipos, descripcion, por si se define compartir el documento.
            //e)anotación del usuario cifrada con la llave simetrica.
            //f)firma de los componentes c y e.
            outZip.addFile(byteArrayToInputStream(ciphKey), "sym.key.abe", "/");
            outZip.addFile(byteArrayToInputStream(abePublic), "pub.key.abe", "/");
            outZip.addFile(byteArrayToInputStream(metadata), "metadata", "/");
            // The first annotation directory is always com_1_<alias>. doAddAnotation numbers later
            // directories from the directory count, and the online check reads the owner's serial
            // from the first directory's cert.
            outZip.addFile(byteArrayToInputStream(ciphAnotation), "anotation", "/com_1_" + alias + "/");
            outZip.addFile(byteArrayToInputStream(sign), "sign", "/com_1_" + alias + "/");
            outZip.addFile(byteArrayToInputStream(cert), "cert", "/com_1_" + alias + "/");
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // WRITE_DISK measures only the close call on the package.
            t1 = System.currentTimeMillis();
            if (outZip != null) {
                outZip.close();
            }
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,WRITE_DISK," + (t2 - t1));
            keys.close();
        }
            // Reached only when no early return happened. It records the same interval as
            // WRITE_DISK.
            salida.add("CRYPT,PACKAGE," + (t2 - t1));
    }

    /**
     * A variant of doCrypt that writes the document ciphertext through an OutputStream returned by
     * addFile and treats a negative encrypt result as failure. It produces the same package layout
     * and timing lines, except for the final PACKAGE line.
     */
    public static void doCrypt2(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, int i, ArrayList<String> salida) {
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 outZip = null, keys;

        //Obteniendo llave publica de usuario para cifrado
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        //Leo archvo con llaves
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        long t1 = System.currentTimeMillis();
        SecretKey key;
        try {
            //Generando llave simetrica para cifrado.
            key = SymmetricAlg.generateSymmKey(Symmetric.AES_128);
        } catch (Exception ex) {

            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        //inicializando cifrador y firma.
        Cipher symCipher = SymmetricAlg.initCipher(key, Symmetric.AES_128, new SecureRandom(), null, true);
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        long t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        try {
            outZip = new ZipFile2(new File(outPath, file.getName() + ".zip"));
            OutputStream cipherOut = outZip.addFile(file.getName() + ".ciph", "/");
            //cifrando documento y firmandolo
            long[] times = new long[4];
            if (SymmetricAlg.encrypt(symCipher, file, cipherOut, signsAlg, times) < 0) {
                return;
            }
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);

            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                signsAlg.update(byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            //cifrando llave simetrica y vector de inicialización.
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(byteArrayToInputStream(abePublic), policy, byteArrayToInputStream(getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            t1 = System.currentTimeMillis();
            //se da formato al archivo destino com zip con la siguiente forma.
            //a)llave simetrica usada para cifrado, se puede proteger con ABE o con CP-ABE
            //b)llave publica del dueño del archivo crifrado
            //c)documento cifrado con llave simetrica usada.
            //d)metadatos tipos, descripcion, por si se define compartir el documento.
            //e)anotación del usuario cifrada con la llave simetrica.
            //f)firma de los componentes c y e.
            outZip.addFile(byteArrayToInputStream(ciphKey), "sym.key.abe", "/");
            outZip.addFile(byteArrayToInputStream(abePublic), "pub.key.abe", "/");
            outZip.addFile(byteArrayToInputStream(metadata), "metadata", "/");
            outZip.addFile(byteArrayToInputStream(ciphAnotation), "anotation", "/com_1_" + alias + "/");
            outZip.addFile(byteArrayToInputStream(sign), "sign", "/com_1_" + alias + "/");
            outZip.addFile(byteArrayToInputStream(cert), "cert", "/com_1_" + alias + "/");
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            t1 = System.currentTimeMillis();
            if (outZip != null) {
                outZip.close();
            }
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,WRITE_DISK," + (t2 - t1));
            keys.close();
        }
    }

    /**
     * A variant that builds the whole package in memory and returns it, or returns null on any
     * failure, instead of writing a file. Entry names have no leading slash, for example
     * "com_1_user1/sign", and the signing and wrapping steps match doCrypt.
     */
    public static ByteArrayOutputStream doCrypt3(String inputFilePath, String keyRingPath, char[] passwd, String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out, ArrayList<String> salida) {
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2  keys;

        //Obteniendo llave publica de usuario para cifrado
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        //Leo archvo con llaves
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        long t1 = System.currentTimeMillis();
        SecretKey key;
        try {
            //Generando llave simetrica para cifrado.
            key = SymmetricAlg.generateSymmKey(Symmetric.AES_128);
        } catch (Exception ex) {

            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        //inicializando cifrador y firma.
        Cipher symCipher = SymmetricAlg.initCipher(key, Symmetric.AES_128, new SecureRandom(), null, true);
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        long t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        try {
            // The buffer starts slightly above the input size to limit regrowth: a 100000-byte
            // file gives an initial capacity of 102000.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int)(file.length()*1.02));
            ZipOutputStream zos = new ZipOutputStream(baos);
            // Every entry written after this point is stored without deflate compression.
            zos.setLevel(Deflater.NO_COMPRESSION);
            zos.putNextEntry(new ZipEntry(file.getName() + ".ciph"));
            //cifrando documento y firmandolo
            long[] times = new long[4];
            if (SymmetricAlg.encrypt(symCipher, file, zos, signsAlg, times) < 0) {
                return null;
            }
            // closeEntry finishes the document entry before the annotation is encrypted and the
            // remaining entries follow.
            zos.closeEntry();
            System.gc();
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);

            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                signsAlg.update(byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            //cifrando llave simetrica y vector de inicialización.
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(byteArrayToInputStream(abePublic), policy, byteArrayToInputStream(getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            t1 = System.currentTimeMillis();
            //se da formato al archivo destino com zip con la siguiente forma.
            //a)llave simetrica usada para cifrado, se puede proteger con ABE o con CP-ABE
            //b)llave publica del dueño del archivo crifrado
            //c)documento cifrado con llave simetrica usada.
            //d)metadatos tipos, descripcion, por si se define compartir el documento.
            //e)anotación del usuario cifrada con la llave simetrica.
            //f)firma de los componentes c y e.
            zos.putNextEntry(new ZipEntry("sym.key.abe"));
            zos.write(ciphKey);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("pub.key.abe"));
            zos.write(abePublic);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("metadata"));
            zos.write(metadata);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/anotation"));
            zos.write(ciphAnotation);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/sign"));
            zos.write(sign);
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/cert"));
            zos.write(cert);
            zos.closeEntry();
            // Closing the ZipOutputStream writes the zip central directory into baos, which makes
            // the returned bytes a complete archive.
            zos.close();
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
            return baos;
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            // The keyring is closed on every path out of this try, including the null returns.
            keys.close();
        }
    }

    /**
     * Unwraps an ABE private key that doGenPrivAbe wrapped for a certificate holder. The file
     * holds a 4-byte length, that many bytes of key material encrypted with the holder's public
     * key, then the ABE key encrypted under that material. The holder's private key opens the
     * first part, and the recovered key and IV decrypt the rest. The plain key is written without
     * the last five characters of the input name, so "user1.abe.priv.ciph" becomes
     * "user1.abe.priv", and the input is deleted.
     */
    public static File doGetPrivateABE(String keyringPath, String alias, char[] passwd, String abeKeyPath)
            throws IOException, Exception {
        File keyringFile = new File(keyringPath);
        // Without -alias, the keyring's own name supplies the alias of the private key entry.
        if (alias == null) {
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }
        ZipFile2 keys = new ZipFile2(keyringFile);
        Key privKey = readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
        keys.close();
        //Obteniendo llave cifrada de llaves ABE
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readBytesFromFile(abeKeyPath)));
        // readInt reads four bytes in big-endian order, so intToBytes on the writing side must use
        // the same order. After this call the stream sits at the start of the wrapped key.
        int size = dis.readInt();
        byte[] secKeyBuff = new byte[size];
        dis.read(secKeyBuff);
        //decifrando llave cifrada de llaves ABE
        Cipher asym = AsymmetricAlg.initDecryptCipher(privKey, Constants.asymAlg);
        secKeyBuff = AsymmetricAlg.decrypt(asym, secKeyBuff);
        SecretKey secKey = restoreSecretKey(secKeyBuff, Constants.symAlg);
        byte[] iv = restoreIVArray(secKeyBuff, Constants.symAlg);
        // This five-argument initCipher receives no random source, takes the stored IV, and uses
        // false for decryption. doGenPrivAbe uses the same overload with a SecureRandom and true.
        Cipher sym = SymmetricAlg.initCipher(secKey, Constants.symAlg, null, iv, false);
        //Decifrando llave ABE
        byte[] abeKey = SymmetricAlg.decrypt(sym, dis);
        // Removing five characters matches the ".ciph" suffix that doGenPrivAbe adds. A path
        // shorter than five characters makes substring throw.
        File fout = new File(abeKeyPath.substring(0, abeKeyPath.length() - 5));
        writeArryToFile(fout.getAbsolutePath(), abeKey);
        new File(abeKeyPath).delete();
        return fout;
    }

    /**
     * Metodo donde se lleva acabo la generacion de una llave privada
     * swegun los atributos requeridos
     *
     * @param keyringPath keyring del usuario
     * @param attributes Atributos que definiran la llave privada a generar
     * @param certFile File to certificate of public key for encrypt
     * @param outPath Ruta donde se pondra el archivo res generado
     * @param out Variable que maneja la salida de texto a la salida estandar
     * (consola)
     * @throws Exception Se lanza una excepcion en caso de ser necesario
     */
    public static void doGenPrivAbe(String keyringPath, String attributes, String certFile, String outPath, PrintStream out) throws Exception {
        // Derives a CP-ABE private key for the attribute list from the keyring's ABE master and
        // public keys. With a readable certificate, the key is wrapped for that certificate's
        // holder in the layout doGetPrivateABE reads; otherwise it is written in plain. Both
        // outputs are named after the keyring's alias, not the recipient's: "user1.abe.priv.ciph"
        // or "user1.abe.priv".
        File keyringFile = new File(keyringPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        PublicKey key = null;
        // A null or missing certificate path leaves key null, which selects the unwrapped output
        // without any message.
        if (certFile != null) {
            File f = new File(certFile);
            if (f.exists()) {
                try (FileInputStream fis = new FileInputStream(f)) {
                    key = readPublicKeyFromCert(fis);
                }
            }
        }
        ZipFile2 keys = new ZipFile2(keyringFile);
        byte[] pubAbe = keys.getEntryByteArray(alias + ".abe.pub");
        byte[] mastAbe = keys.getEntryByteArray(alias + ".abe.master");
        byte[] privKeyABE = CPABEAlg.getPrivateKey(byteArrayToInputStream(mastAbe), byteArrayToInputStream(pubAbe), attributes);
        if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
            outPath = outPath + File.separator;
        }
        if (key != null) {
            // A fresh symmetric key encrypts the ABE key. Only the key-and-IV array goes through
            // the public-key cipher, and its encrypted length is written first so the reader knows
            // where the symmetric ciphertext begins.
            SecretKey keySym = generateSymmKey(Constants.symAlg);
            Cipher symCipher = initCipher(keySym, Constants.symAlg, new SecureRandom(), null, true);
            privKeyABE = encrypt(symCipher, byteArrayToInputStream(privKeyABE));
            Cipher ciph = AsymmetricAlg.initCryptCipher(key, Constants.asymAlg, new SecureRandom());
            byte[] ciphSymKey = AsymmetricAlg.encryp(ciph, getSecretKeyArray(keySym, symCipher));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.write(intToBytes(ciphSymKey.length));
            dos.write(ciphSymKey);
            dos.write(privKeyABE);
            writeArryToFile(outPath + alias + ".abe.priv.ciph", os.toByteArray());
        } else {
            writeArryToFile(outPath + alias + ".abe.priv", privKeyABE);
        }
        keys.close();
    }

    /**
     * Metdo donde se lleva a cabo la generción de llaves para un
     * usuarios especificos con dname
     *
     * @param alias Nombre del usuario para quien se generaran las llaves.
     * @param passwd Arreglo de caracteres que hace el rol de clave para cifrar
     * las llaves
     * @param outPath Directorio donde se pondrán los archivos generados
     * @param dname Atributos de un certificado (CN, OU, O, L, ST,C)
     * @param out Variable que maneja la salida de texto a la salida estandar
     * (consola)
     * @throws Exception Se lanza excepcion en casos necesarios
     */
    public static void doKeyGen(String alias, char[] passwd, String outPath, String dname, PrintStream out) throws Exception {
        // Builds a new keyring in three steps. keytool -genkey creates alias.jks with a key pair,
        // keytool -certreq writes alias.csr, and CPABEAlg creates alias.abe.master and
        // alias.abe.pub. The jks and ABE files are then zipped into alias.keyring and deleted. The
        // .csr stays on disk for signing, and doImportCert removes it later.
        File f = new File(outPath);
        // Output goes to an existing directory, to the parent of an existing file, or to outPath
        // as given when that path does not exist.
        if (f.exists() && f.isDirectory()) {
            outPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            outPath = f.getParent();
        }

        // From here on outPath is a base name without extension, such as "/keys/user1", and each
        // step appends its own suffix.
        outPath = outPath + File.separator + alias;

        // keytool runs as an external process found on the PATH. Each argument is a separate array
        // element, so a value with spaces, such as a dname, needs no quoting.
        ArrayList<String> com = new ArrayList<>();
        //crea archivo jks que contendra pubkey y privkey
        com.add("keytool");
        com.add("-genkey");
        com.add("-alias");
        com.add(alias);
        com.add("-keyalg");
        com.add(Constants.keyAlg);
        com.add("-keysize");
        com.add(Constants.keySize);
        com.add("-sigalg");
        com.add(Constants.sigAlg);
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        com.add("-dname");
        com.add(dname);
        Process p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        // waitFor blocks until keytool exits. On a non-zero exit code, its standard output and
        // error are echoed and the method stops, leaving on disk any file already created.
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            return;
        }

        com.clear();
        com.add("keytool");
        com.add("-certreq");
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + ".csr");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            return;
        }
        // Runs only after both keytool steps succeed. The master and public files are written next
        // to the keystore, then zipped.
        CPABEAlg.genMasterAndPublicKeys(outPath + ".abe.master", outPath + ".abe.pub");
        File keystore = new File(outPath + ".jks");
        File abeMaster = new File(outPath + ".abe.master");
        File abePublic = new File(outPath + ".abe.pub");
        try {
            ZipFile2 zip2 = new ZipFile2(outPath + ".keyring");
            zip2.addFile(keystore, "/");
            zip2.addFile(abeMaster, "/");
            zip2.addFile(abePublic, "/");
            zip2.close();
        } catch (IOException e) {
            throw e; // the keys stay on disk
        }
        // The loose files are deleted only after the keyring zip has been built and closed.
        keystore.delete();
        abeMaster.delete();
        abePublic.delete();
    }

    /**
     * Asks the server's CA to sign a certificate request, then saves the returned certificate as
     * outPath/<request name>.cer, so "user1.csr" becomes "user1.cer". The request file is deleted
     * only on success. The keystore is read as raw bytes from keyRingPath rather than extracted
     * from a keyring, so this command takes a .jks path.
     */
    private void doSignServer(String server, String aliasCA, String requestPath, String keyRingPath, char[] passwd, String dname, String validity, String outPath, PrintStream out)
            throws IOException, Exception {
        File file = new File(requestPath);
        File keyringFile = new File(keyRingPath);
        String alias = file.getName().substring(0, file.getName().lastIndexOf("."));
        byte[] jks = readBytesFromFile(keyringFile.getAbsolutePath());
        Connection con = new Connection(server, 8443, jks, passwd);
        byte[] certBytes = con.signCert(file, aliasCA, passwd, dname, validity);
        if (certBytes != null) {
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath = outPath + File.separator;
            }
            writeArryToFile(outPath + alias + ".cer", certBytes);
            file.delete();
        } else {
            out.println("error");
        }

    }

    /**
     * Signs a user request locally with a CA keystore through the in-process KeyTool. -gencert
     * writes outPath/<user>.cer, then -export writes the CA certificate as outPath/CA.cer; these
     * are the two files doImportCert takes. The request is deleted afterward. The same password
     * opens both the CA store and its key.
     */
    private void doSign(String CAKeysPath, String alias, char[] passwd, String userRequestPath, String dname, String validity, String outPath, PrintStream out) throws Exception {
        File f2 = new File(outPath);
        if (f2.exists() && f2.isDirectory()) {
            outPath = f2.getCanonicalPath();
        } else if (f2.exists() && f2.isFile()) {
            outPath = f2.getParent();
        }
        outPath = outPath + File.separator;

        File f = new File(userRequestPath);
        // Only the ".csr" text is removed: "user1.csr" gives "user1".
        String userAlias = f.getName().replace(".csr", "");
        ArrayList<String> com = new ArrayList<>();
        com.add("-gencert");
        com.add("-sigalg");
        com.add(Constants.sigAlg);
        com.add("-keystore");
        com.add(CAKeysPath);
        com.add("-alias");
        com.add(alias);
        com.add("-infile");
        com.add(userRequestPath);
        com.add("-outfile");
        com.add(outPath + userAlias + ".cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-validity");
        com.add(validity);
        com.add("-dname");
        com.add(dname);
        com.add("-serial");
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to 2147483645, so the serial lies in
        // 1..2147483646: never zero, and a positive int for getSerialFromCert and intValue. It is
        // passed in hex, so a draw of 254 gives "ff".
        com.add(Integer.toHexString(1 + new SecureRandom().nextInt(Integer.MAX_VALUE - 1)));
        KeyTool.main(com.toArray(new String[0]));

        com.clear();
        com.add("-export");
        com.add("-keystore");
        com.add(CAKeysPath);
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + "CA.cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        KeyTool.main(com.toArray(new String[0]));
        f.delete();
    }

    /**
     * Adds the CA certificate and the user's signed certificate to the keystore inside
     * alias.keyring. The keystore is extracted to keysPath/alias.jks, changed by two external
     * keytool runs, and written back with replaceEntry. Afterwards the extracted keystore, both
     * certificate files and alias.csr are deleted.
     */
    public static void doImportCert(String keysPath, String alias, char[] passwd, String CACertPath, String userCertPath, PrintStream out)
            throws Exception {
        File f = new File(keysPath);
        // keysPath may name the directory itself or any file inside it, and both resolve to that
        // directory.
        if (f.exists() && f.isDirectory()) {
            keysPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            keysPath = f.getParent();
        }

        keysPath = keysPath + File.separator;

        //obtiene llaves
        ZipFile2 zip = new ZipFile2(keysPath + alias + ".keyring");
        byte[] jks = zip.getEntryByteArray(alias + ".jks");
        zip.close();
        // keytool operates on files, so the keystore entry is first written out beside the
        // keyring.
        writeArryToFile(keysPath + alias + ".jks", jks);

        //agrega certificado de la CA.
        ArrayList<String> com = new ArrayList<>();
        com.add("keytool");
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(CACertPath);
        com.add("-alias");
        // The CA certificate goes in first under "CAroot" so that keytool can chain the user's
        // signed certificate, imported next under the key's own alias, to a trusted certificate. A
        // failure at this step is printed but does not stop the method.
        com.add("CAroot");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        Process p = Runtime.getRuntime().exec(com.toArray(new String[0]));

        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
        }
        com.clear();
        //agrega certificado del usuario.
        com.add("keytool");
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(userCertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        // A failed user import returns before the keyring is updated, leaving the extracted
        // keystore and the input certificates on disk.
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            return;
        }

        File keystore = new File(keysPath + alias + ".jks");
        File clientCert = new File(userCertPath);
        File CAcert = new File(CACertPath);
        File clientRequest = new File(keysPath + alias + ".csr");
        ZipFile2 zip2 = new ZipFile2(keysPath + alias + ".keyring");
        try (FileInputStream ks = new FileInputStream(keystore)) {
            zip2.replaceEntry(ks, alias + ".jks", "/");
        }
        zip2.close();
        keystore.delete();
        clientCert.delete();
        CAcert.delete();
        clientRequest.delete();
    }

    /**
     * Writes the certificate of the given alias, or of the keyring's own name by default, to
     * outPath/alias.cer. Errors are logged and not thrown, and try-with-resources closes the
     * keyring.
     */
    private void doExportPublicCert(String keyringPath, String alias, char[] passwd, String outPath) {
        File keyringFile = new File(keyringPath);
        if (alias == null) {
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }
        try (ZipFile2 keys = new ZipFile2(keyringFile)) {

            byte[] cert = getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath = outPath + File.separator;
            }
            writeArryToFile(outPath + alias + ".cer", cert);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Verifies a package offline. It hashes with SHA-512 the main ciphertext followed by the
     * annotation of each directory, decrypts the signature of the last directory with the public
     * key from that directory's certificate, and compares the two values. The result is printed
     * and returned.
     */
    public static boolean doCheckFile(String filePath, PrintStream out) throws IOException, NoSuchAlgorithmException, Exception {
        File file = new File(filePath);
        ZipFile2 in = new ZipFile2(file);
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        ArrayList<String> dirs = in.getDir("/", true);
        ArrayList<InputStream> is = new ArrayList<>();
        is.add(in.getEntryStream(mainFileName + ".ciph"));
        for (String name : dirs) {
            is.add(in.getEntryStream(name + "anotation"));
        }
        InputStream full = new SequenceInputStream(Collections.enumeration(is));
        byte[] hash = DigestAlg.getSHA(Hash.SHA_512, full);
        // Only the last directory getDir returns is checked, against a hash of every listed
        // annotation, which is the scope doAddAnotation signs. A package with no directory makes
        // the index -1 and throws.
        Key pubKey = AsymmetricAlg.readPublicKeyFromCert(in.getEntryStream(dirs.get(dirs.size() - 1) + "cert"));
        Cipher asymCipher = AsymmetricAlg.initDecryptCipher(pubKey, Asymmetric.RSA_1024);
        byte[] sha2 = AsymmetricAlg.decrypt(asymCipher, in.getEntryByteArray(dirs.get(dirs.size() - 1) + "sign"));
        boolean eq = DigestAlg.isEqual(hash, sha2);
        out.print(eq);
        in.close();
        return eq;
    }

    /**
     * Checks a package against the server. The owner's serial comes from the certificate in the
     * first directory, which is com_1 when doCrypt wrote the package. In "hash" mode, the default,
     * the same SHA-512 as the offline check is computed locally and sent with the file. In "file"
     * mode the file is sent with a null hash. Any other mode throws, and modes match without
     * regard to case through collator.
     */
    public static void doCheckFile(String filePath, String server, String keyRingPath, char[] passwd, String mode, PrintStream out)
            throws Exception {
        if (mode == null) {
            mode = "hash";
        }
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        File file = new File(filePath);
        ZipFile2 in = new ZipFile2(file);
        ArrayList<String> dirs = in.getDir("/", true);
        InputStream ownerCert = in.getEntryStream(dirs.get(0) + "cert");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(ownerCert);
        // intValue keeps the low 32 bits of the serial. Serials produced by doSign fit in a
        // positive int.
        int serial = cert.getSerialNumber().intValue();
        in.close();
        String res;
        if (collator.compare(mode, "hash") == 0) {
            in = new ZipFile2(file);
            String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
            ArrayList<InputStream> is = new ArrayList<>();
            is.add(in.getEntryStream(mainFileName + ".ciph"));
            for (String name : dirs) {
                is.add(in.getEntryStream(name + "anotation"));
            }
            InputStream full = new SequenceInputStream(Collections.enumeration(is));
            byte[] hash = DigestAlg.getSHA(Hash.SHA_512, full);
            Connection con = new Connection(server, 8443, jks, passwd);
            res = con.checkSign(file, hash, mode, serial);
            in.close();
            out.println(res);
        } else if (collator.compare(mode, "file") == 0) {
            Connection con = new Connection(server, 8443, jks, passwd);
            res = con.checkSign(file, null, mode, serial);
            out.println(res);
        } else {
            throw new Exception("Unknow mode");
        }
    }

    /**
     * Opens a package in memory and returns Items in this order: the decrypted document as
     * "document", the plain metadata as "metadata", then one decrypted annotation per directory,
     * labeled with the CN of that directory's certificate. If the main entry, ABE public key,
     * wrapped key, metadata or every certificate is missing, it throws "Error". Directories come
     * from a HashMap, so annotations follow no fixed order.
     */
    public static ArrayList<Item> getMainDocument(String ciphFilePath, String privABEKeyPath)
            throws IOException, Exception {
        ArrayList<Item> data = new ArrayList<>();
        HashMap<String, byte[]> certs = new HashMap<>();
        HashMap<String, byte[]> ciphAnotations = new HashMap<>();
        File f = new File(ciphFilePath);
        String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
        FileInputStream fis = new FileInputStream(f);
        byte[] buffer = new byte[(int) f.length()];
        fis.read(buffer);
        fis.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        byte[] privKeyABE = readBytesFromFile(privABEKeyPath);
        byte[] pubKeyABE = null;
        byte[] symKeyArray = null;
        byte[] metadata = null;
        InputStream mainFileStream = null;
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry ze = null;
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals("pub.key.abe")) {
                pubKeyABE = getEntry(zis);
            } else if (ze.getName().equals("sym.key.abe")) {
                symKeyArray = getEntry(zis);
            } else if (ze.getName().equals("metadata")) {
                metadata = getEntry(zis);
            } else if (ze.getName().equals(mainFileName + ".ciph")) {
                // The main entry is copied one byte at a time into a buffer sized to the package
                // bytes not yet consumed. pos counts the bytes actually copied and limits the
                // stream built below.
                byte[] mainf = new byte[bais.available()];
                byte[] buff = new byte[1];
                int pos = 0;
                while (zis.read(buff) > 0) {
                    mainf[pos++] = buff[0];
                }
                mainFileStream = new ByteArrayInputStream(mainf, 0, pos);
            } else if (ze.getName().contains("/cert")) {
                // Entries are keyed by their directory: "com_2_user1/cert" and
                // "com_2_user1/anotation" both map to "com_2_user1", which pairs each certificate
                // with its annotation.
                certs.put(ze.getName().substring(0, ze.getName().indexOf("/")), getEntry(zis));
            } else if (ze.getName().contains("/anotation")) {
                ciphAnotations.put(ze.getName().substring(0, ze.getName().indexOf("/")), getEntry(zis));
            }
        }
        if ((mainFileStream == null) || (pubKeyABE == null) || (symKeyArray == null) || (metadata == null) || (certs.isEmpty())) {
            throw new Exception("Error");
        }
        symKeyArray = decrypt(byteArrayToInputStream(privKeyABE), byteArrayToInputStream(pubKeyABE), byteArrayToInputStream(symKeyArray));
        SecretKey symKey = restoreSecretKey(symKeyArray, Constants.symAlg);
        byte[] iv = restoreIVArray(symKeyArray, Constants.symAlg);
        Cipher symCipher = initCipher(symKey, Constants.symAlg, iv, false);

        data.add(new Item("document", byteArrayToInputStream(SymmetricAlg.decrypt(symCipher, mainFileStream))));
        mainFileStream.close();
        data.add(new Item("metadata", byteArrayToInputStream(metadata)));
        // Iteration runs over the certificate directories, so an annotation with no certificate
        // beside it is not returned.
        for (String dir : certs.keySet()) {
            String cn = getCNFromCert(byteArrayToInputStream(certs.get(dir)));
            byte[] anotation = SymmetricAlg.decrypt(symCipher, byteArrayToInputStream(ciphAnotations.get(dir)));
            data.add(new Item(cn, byteArrayToInputStream(anotation)));
        }
        return data;
    }

    /**
     * Keeps a server-supplied name inside outPath. Both paths are canonicalised, which resolves
     * ".." and links, and the target must lie strictly below the base. With outPath "/tmp/out",
     * "doc.zip" passes, while "../doc.zip" (canonical "/tmp/doc.zip") and "." (the base itself)
     * throw. Path.startsWith compares whole name elements, so "/tmp/outer/x" does not count as
     * lying under "/tmp/out".
     */
    private static File resolveOutputFile(String outPath, String name) throws IOException {
        File fileOut = new File(outPath, name);
        File base = new File(outPath, "").getCanonicalFile();
        File target = fileOut.getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name " + name);
        }
        return fileOut;
    }

    /**
     * Copies the current entry in 8 KB chunks until ZipInputStream reports the end of that entry.
     * The stream is left positioned for the next getNextEntry.
     */
    private static byte[] getEntry(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        int cant;
        while ((cant = zip.read(buf)) > 0) {
            out.write(buf, 0, cant);
        }
        return out.toByteArray();
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Constants">
    private enum Command {

        /**
         * Each constant carries the flag text that parseArgs compares through collator. Several
         * flags differ from the constant names: SIGNSERVER is "-sign2", DOWNLOADABE is "-getabe",
         * EXPORTCERT is "-pubcert" and PRUEBA is "-test".
         */
        KEYGEN("-keygen"),
        CRYPT("-crypt"),
        DECRYPT("-decrypt"),
        SIGN("-sign"),
        IMPORTCERT("-importcert"),
        PRIVABE("-privabe"),
        EXPORTCERT("-pubcert"),
        GETPRIVABE("-getprivabe"),
        CHECKFILE("-checkfile"),
        ADDANNOTATION("-addannotation"),
        UPLOAD("-upload"),
        DOWNLOAD("-download"),
        CHECKCERT("-checkcert"),
        SIGNSERVER("-sign2"),
        GETPUBLICCERT("-getpubliccert"),
        GETUSERLIST("-getuserlist"),
        UPLOADABE("-uploadabe"),
        DOWNLOADABE("-getabe"),
        PRUEBA("-test");
        private final String string;

        Command(String str) {
            string = str;
        }

        private String getString() {
            return string;
        }

        /**
         * An exact-match lookup covering only -keygen, -crypt, -decrypt and -sign. Any other
         * string, including one in a different case, returns null, and a null argument makes the
         * switch throw NullPointerException.
         */
        public static Command getCommand(String string) {
            switch (string) {
                case "-keygen":
                    return KEYGEN;
                case "-crypt":
                    return CRYPT;
                case "-decrypt":
                    return DECRYPT;
                case "-sign":
                    return SIGN;
            }
            return null;
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Client Methods ">
    public TClientComments() {
        // Registers the BouncyCastle provider before parsing, so the crypto helpers can use it.
        // addProvider adds nothing when a provider of that name is already installed, so
        // constructing several clients does not stack copies.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Entry point: builds a client, which registers the provider, and prints results to standard
     * output. Exceptions from parsing or from the command propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        TClientComments client = new TClientComments();
        client.run(args, System.out);
    }

    private void run(String[] args, PrintStream out) throws Exception {
        parseArgs(args, out);
    }
    //</editor-fold>
}
