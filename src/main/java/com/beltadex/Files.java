/*
 * Reads a whole file into a byte array, and writes an array to a file, creating it or replacing
 * its content.
 */
package com.beltadex;

import java.io.File;
import java.io.IOException;

public class Files {

	public static byte[] fileToByteArray(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	public static void arrayByteToFile(byte[] bytes, String fileName) throws IOException {
		java.nio.file.Files.write(new File(fileName).toPath(), bytes);
	}
}
