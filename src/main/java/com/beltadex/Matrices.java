package com.beltadex;

import java.util.ArrayList;

public class Matrices {

	/**
	 * Cuts stream into parts of equal length, the stream followed by extraBytes zeros
	 * (stream.length + extraBytes must be a multiple of parts).
	 */
	public static ArrayList<byte[]> divideArray(byte[] stream, int parts, int extraBytes) {
		int len = (stream.length + extraBytes) / parts;
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < parts; i++) {
			byte[] part = new byte[len];
			int from = i * len;
			if (from < stream.length) {
				System.arraycopy(stream, from, part, 0, Math.min(len, stream.length - from));
			}
			list.add(part);
		}
		return list;
	}
}
