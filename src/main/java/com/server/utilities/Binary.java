package com.server.utilities;

public class Binary {

	/** Byte-wise XOR; the shorter array counts as padded with zeros. */
	public static byte[] Xor(byte[] a, byte[] b) {
		byte[] r = new byte[Math.max(a.length, b.length)];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
		}
		return r;
	}
}
