package Security;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Packs a file into a tar archive before it is ciphered and uploaded, and unpacks it after download.
 */
public class Security_2 {

	/** The file as the only entry of a tar archive, in memory. */
	public ByteArrayInOutputStream getOutpuStreamFromFile(File file) throws IOException {
		ByteArrayInOutputStream out = new ByteArrayInOutputStream((int) Math.min(file.length() + 10240, Integer.MAX_VALUE - 8));
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			TarArchiveEntry entry = new TarArchiveEntry(file.getName());
			entry.setSize(file.length());
			tar.putArchiveEntry(entry);
			Files.copy(file.toPath(), tar);
			tar.closeArchiveEntry();
		}
		return out;
	}

	/** The bytes of the packed file (the archive's first entry). */
	public ByteArrayInputStream getInputStreamFromStream(ByteArrayInputStream stream) throws IOException {
		try (TarArchiveInputStream tar = new TarArchiveInputStream(stream)) {
			TarArchiveEntry entry = tar.getNextEntry();
			if (entry == null) {
				throw new IOException("The archive holds no file");
			}
			ByteArrayInOutputStream out = new ByteArrayInOutputStream((int) entry.getSize());
			tar.transferTo(out);
			return out.getInputStream();
		}
	}
}
