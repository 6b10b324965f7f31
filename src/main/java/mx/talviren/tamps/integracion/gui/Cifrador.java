package mx.talviren.tamps.integracion.gui;

import Communication.Stats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import mx.talviren.tamps.client.Item;
import mx.talviren.tamps.client.TClientComments;
import mx.talviren.tamps.utils.ByteArrayInOutputStream;

/**
 * The robots' bridge to TClientComments' keyring work: CP-ABE private keys for a certificate,
 * and signed, encrypted packages in doCrypt's format.
 */
public class Cifrador {

	/**
	 * Makes a CP-ABE private key with the keyring's master key for the attributes, encrypted for
	 * the certificate (doGenPrivAbe). Returns its path: outDir + alias + ".abe.priv.ciph".
	 */
	public String genPrivateKeys(String keyring, String attributes, String certPath, String outDir) throws Exception {
		// without the certificate doGenPrivAbe would write the key in clear, under another name
		if (!new File(certPath).isFile()) {
			throw new FileNotFoundException("No certificate " + certPath);
		}
		TClientComments.doGenPrivAbe(keyring, attributes, certPath, outDir, System.out);
		String name = new File(keyring).getName();
		return outDir + name.substring(0, name.lastIndexOf(".")) + ".abe.priv.ciph";
	}

	/**
	 * The package doCrypt3 makes of the stream's bytes under the name fileName (main entry
	 * fileName + ".ciph"), encrypted under policy and signed with the keyring's key. Its timing
	 * lines ("CRYPT,READ,12") go to stats as "CRYPT_READ".
	 */
	public ByteArrayInOutputStream encryptFile(InputStream stream, String fileName, long fileSize, String policy,
			String keyring, String pass, Stats stats) throws IOException {
		Path dir = Files.createTempDirectory("cifrador");
		File file = new File(dir.toFile(), fileName);
		try {
			Files.copy(stream, file.toPath());
			ArrayList<String> times = new ArrayList<>();
			ByteArrayOutputStream baos = TClientComments.doCrypt3(file.getPath(), keyring, pass.toCharArray(), policy,
					new byte[0], new byte[0], dir.toString(), System.out, times);
			if (baos == null) {
				throw new IOException("Cannot encrypt " + fileName + " with " + keyring);
			}
			for (String line : times) {
				String[] t = line.split(",");
				stats.sendTimes(t[0] + "_" + t[1], Long.parseLong(t[2]));
			}
			ByteArrayInOutputStream out = new ByteArrayInOutputStream(baos.size());
			baos.writeTo(out);
			return out;
		} catch (RuntimeException e) {
			throw new IOException("Cannot encrypt " + fileName, e);
		} finally {
			file.delete();
			Files.delete(dir);
		}
	}

	/**
	 * Deciphers the private key at path with the keyring's key (doGetPrivateABE): it is left at
	 * path less ".ciph" and path is removed.
	 */
	public File getPrivateABE(String keyring, String alias, String pass, String path) throws Exception {
		return TClientComments.doGetPrivateABE(keyring, alias, pass.toCharArray(), path);
	}

	/**
	 * The document of the package in stream (getMainDocument's "document"), opened with the
	 * CP-ABE private key. The package is written to folder as name + ".ciph" meanwhile.
	 */
	public ByteArrayInputStream decryptFile2(ByteArrayInputStream stream, String privateKeyPath, String folder,
			String name, Stats stats) throws Exception {
		File dir = new File(folder);
		boolean made = dir.mkdirs();
		File pack = new File(dir, name + ".ciph");
		try {
			Files.copy(stream, pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
			long t1 = System.currentTimeMillis();
			for (Item item : TClientComments.getMainDocument(pack.getPath(), privateKeyPath)) {
				if (item.getName().equals("document")) {
					stats.sendTimes("DECRYPT_DOCUMENT", System.currentTimeMillis() - t1);
					return new ByteArrayInputStream(item.getStream().readAllBytes());
				}
			}
			throw new IOException("No document in " + name);
		} finally {
			pack.delete();
			if (made) {
				dir.delete();
			}
		}
	}
}
