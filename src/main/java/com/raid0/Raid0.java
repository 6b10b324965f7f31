package com.raid0;

import com.beltadex.Files;
import com.beltadex.Raid5;
import com.trolltech.qt.core.QFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * RAID0: Raid5's striping without the parity chunk, so every chunk is needed.
 */
public class Raid0 {

	int numberOfDisk;

	public Raid0(int numberOfDisk) {
		this.numberOfDisk = numberOfDisk;
	}

	/**
	 * Joins inoutDir/keyfile0 .. keyfile(n-1), cuts it to the size the metadata server has for keyfile and
	 * writes it as inoutDir/<fileName less extension>.tar.gz.zip; the chunks are removed.
	 */
	public void rebuild(String fileName, String inoutDir, String keyfile, String keyuser, String SERVER_IP)
			throws IOException {
		long size = Raid5.getFileSize(keyfile, keyuser, SERVER_IP);
		if (size < 0) {
			throw new IOException("No size for " + keyfile);
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (int i = 0; i < numberOfDisk; i++) {
			outputStream.write(Files.fileToByteArray(new File(inoutDir + File.separator + keyfile + i)));
		}
		byte[] sb = Raid5.subArray(outputStream.toByteArray(), 0, (int) size);
		String name = fileName.substring(0, fileName.lastIndexOf("."));
		Files.arrayByteToFile(sb, inoutDir + File.separator + name + ".tar.gz.zip");

		for (int i = 0; i < numberOfDisk; i++) {
			QFile.remove(inoutDir + File.separator + keyfile + i);
		}
	}
}
