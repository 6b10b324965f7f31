package mx.talviren.tamps.raid5;

import com.server.utilities.Binary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * RAID5 over streams: n chunks, n-1 of data and the XOR parity of them last.
 */
public class RAID5ST {

	private final int n;

	public RAID5ST(int n) {
		this.n = n;
	}

	/**
	 * Joins the data chunks and cuts them to size. One missing (null) chunk is rebuilt as the XOR of the
	 * others.
	 */
	public byte[] rebuild(long size, List<InputStream> streams) throws IOException {
		byte[][] chunks = new byte[n][];
		int lost = -1;
		for (int i = 0; i < n; i++) {
			InputStream in = i < streams.size() ? streams.get(i) : null;
			if (in != null) {
				chunks[i] = in.readAllBytes();
			} else if (lost < 0) {
				lost = i;
			} else {
				throw new IOException("More than one chunk is missing: " + lost + " and " + i);
			}
		}
		if (lost >= 0) {
			byte[] x = new byte[0];
			for (int i = 0; i < n; i++) {
				if (i != lost) {
					x = Binary.Xor(x, chunks[i]);
				}
			}
			chunks[lost] = x;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n - 1; i++) {
			out.write(chunks[i]);
		}
		return Arrays.copyOf(out.toByteArray(), (int) size);
	}
}
