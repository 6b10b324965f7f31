/*
 * Splits a file into RAID 5 style chunks and puts it back together. doPartition writes
 * numberOfDisk - 1 data chunks and an XOR parity chunk. rebuild reads the chunks, recreates one
 * missing chunk, joins them and trims the result to the length that getFileSize reads from the
 * server's file.php. setFileSize and isCiphered query the same endpoint with the same user token
 * and file key.
 */
package com.beltadex;

import com.server.utilities.Binary;
import com.test.Divisor;
import com.trolltech.qt.core.QFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Raid5 {

	public static final String OPTION_ALL = "all";
	public static final String OPTION_USER = "myresources";
	int numberOfDisk = 3;

	public Raid5(int numberOfDisk) {
		this.numberOfDisk = numberOfDisk;
	}

	/**
	 * Returns null and writes nothing when fewer than three disks are configured; otherwise
	 * returns the written files in chunk order.
	 */
	public List<File> doPartition(File file, String outDir) throws IOException {
		if (numberOfDisk < 3) {
			System.out.println("Not enough disks");
			return null;
		}
		List<File> generatedFiles = new ArrayList<File>();
		byte[] stream = Files.fileToByteArray(file);
		// Matrices.divideArray receives the file bytes, the data chunk count and the value from
		// Divisor.nextDivisor.
		int extraBytes = Divisor.nextDivisor(stream.length, (numberOfDisk - 1));
		ArrayList<byte[]> chunks = Matrices.divideArray(stream, numberOfDisk - 1, extraBytes);
		byte[] chunkT = chunks.get(0);
		// Parity is the running XOR of every data chunk, appended last; with three disks it is
		// chunk0 XOR chunk1.
		for (int i = 1; i < chunks.size(); i++) {
			chunkT = Binary.Xor(chunkT, chunks.get(i));
		}
		chunks.add(chunkT);
		if (outDir.endsWith(File.separator)) {
			outDir = outDir.substring(0, outDir.length() - 1);
		}
		for (int i = 0; i < chunks.size(); i++) {
			// Names are "r_ " (with a space), the file name and the index, e.g. "r_ movie.mp40".
			String outName = outDir + File.separator + "r_ " + file.getName() + i;
			Files.arrayByteToFile(chunks.get(i), outName);
			generatedFiles.add(new File(outName));
		}
		System.out.println("Chunks created successfull");
		return generatedFiles;
	}

	/**
	 * Returns "Permission denied..." for a JSON status of 403, "OK" for any other status, and null
	 * when the request, read or parse fails.
	 */
	public static String setFileSize(String keyfile, String keyuser, Long sizefile, String SERVER_IP) {
		StringBuilder sb = new StringBuilder();
		String response = null;
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(
					"http://" + SERVER_IP + "/file.php?tokenuser=" + keyuser + "&keyfile=" + keyfile + "&sizefile="
							+ sizefile)
									.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {

				sb.append(line + "\n");

			}

			System.out.println(sb);

			JSONObject jsObj = new JSONObject(sb.toString());

			Integer status = (Integer) jsObj.get("status");

			if (status == 403) {

				response = "Permission denied. You are not allowed to publish";

			} else {

				response = "OK";

			}

			br.close();

		} catch (MalformedURLException e1) {

			e1.printStackTrace();

		} catch (IOException e1) {

			e1.printStackTrace();

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return response;

	}

	/**
	 * Returns the isciphered flag only on status 200, false otherwise; connection and JSON errors
	 * propagate.
	 */
	public static boolean isCiphered(String keyfile, String keyuser, String SERVER_IP)
			throws MalformedURLException, IOException, JSONException {
		boolean isCiphered = false;
		StringBuilder sb = new StringBuilder();
		String response = null;
		HttpURLConnection httpcon = (HttpURLConnection) new URL(
				"http://" + SERVER_IP + "/file.php?tokenuser=" + keyuser + "&keyfile=" + keyfile).openConnection();
		httpcon.setDoOutput(true);
		httpcon.setRequestProperty("Content-Type", "application/json");
		httpcon.setRequestProperty("Accept", "application/json");
		httpcon.setRequestMethod("GET");
		httpcon.connect();

		BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
		String line = null;
		while ((line = br.readLine()) != null) {

			sb.append(line + "\n");

		}

		System.out.println(sb);

		JSONObject jsObj = new JSONObject(sb.toString());

		Integer status = (Integer) jsObj.get("status");

		if (status == 200) {

			JSONObject message = (JSONObject) jsObj.get("message");
			isCiphered = message.getBoolean("isciphered");
			response = "OK";
		} else if (status == 403) {

			response = "Permission denied. You are not allowed to publish";
		}
		br.close();

		return isCiphered;
	}

	/**
	 * Returns the parsed sizefile on status 200, 0 for any other status, and -1 when the request,
	 * read or parse fails.
	 */
	public static long getFileSize(String keyfile, String keyuser, String SERVER_IP) {
		long sizefile = 0;
		StringBuilder sb = new StringBuilder();
		String response = null;
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL(
					"http://" + SERVER_IP + "/file.php?tokenuser=" + keyuser + "&keyfile=" + keyfile).openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {

				sb.append(line + "\n");

			}

			System.out.println(sb);

			JSONObject jsObj = new JSONObject(sb.toString());

			Integer status = (Integer) jsObj.get("status");

			if (status == 200) {
				JSONObject message = (JSONObject) jsObj.get("message");
				String size = message.getString("sizefile");
				sizefile = Long.parseLong(size);
				response = "OK";
			} else if (status == 403) {

				response = "Permission denied. You are not allowed to publish";
			}
			br.close();

			return sizefile;
		} catch (MalformedURLException e1) {

			e1.printStackTrace();

		} catch (IOException e1) {

			e1.printStackTrace();

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return -1;
	}

	/**
	 * Reads numberOfDisk files named keyfile plus index, fills in at most one missing chunk,
	 * writes the joined bytes under the file name minus its last extension plus ".tar.gz.zip",
	 * then deletes the chunk files.
	 */
	public void rebuild(String fileName, String inoutDir, String keyfile, String keyuser, String SERVER_IP)
			throws IOException {
		File f1;
		long size = getFileSize(keyfile, keyuser, SERVER_IP);
		int chunks = numberOfDisk;
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int lost = 0;
		if (inoutDir.endsWith(File.separator)) {
			inoutDir = inoutDir.substring(0, inoutDir.length() - 1);
		}
		// A missing file leaves a null and sets lost to its index; with none missing, lost stays
		// 0.
		for (int i = 0; i < chunks; i++) {
			f1 = new File(inoutDir + File.separator + keyfile + i);
			if (f1.exists()) {
				list.add(Files.fileToByteArray(f1));
			} else {
				list.add(null);
				lost = i;
				System.out.println("Requeride " + lost);
			}
		}
		// The missing chunk is the XOR of all the remaining ones
		byte[] chunkT = null;
		// With lost at 0, chunk 0 is recomputed from chunks 1 onward, which matches the stored
		// chunk 0 when nothing was lost. Otherwise, e.g. three disks with chunk 1 missing, chunk 1
		// becomes chunk0 XOR chunk2.
		if (lost == 0) {
			chunkT = list.get(1);
			for (int i = 2; i < list.size(); i++) {
				chunkT = Binary.Xor(chunkT, list.get(i));
			}
		} else {
			chunkT = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				if (i != lost) {
					chunkT = Binary.Xor(chunkT, list.get(i));
				}
			}
		}
		list.set(lost, chunkT);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Parity is joined last, so keeping the first size bytes drops it along with any trailing
		// extra bytes.
		for (int i = 0; i < list.size(); i++) {
			outputStream.write(list.get(i));
		}
		byte[] c = outputStream.toByteArray();
		byte[] sb = subArray(c, 0, (int) size);
		// "report.pdf" and "report" both give "report.tar.gz.zip".
		String name = fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
		Files.arrayByteToFile(sb, inoutDir + File.separator + name + ".tar.gz.zip");

		for (int i = 0; i < chunks; i++) {
			QFile.remove(inoutDir + File.separator + keyfile + i);
		}

	}

	/**
	 * Indexes past the end of b are skipped by the empty catch and stay zero. For example, 4 bytes
	 * with offset 0 and length 6 give those 4 bytes plus two zeros.
	 */
	public static byte[] subArray(byte[] b, int offset, int length) {
		byte[] sub = new byte[length];

		for (int i = offset; i < offset + length; i++) {
			try {
				sub[i - offset] = b[i];
			} catch (Exception e) {
			}
		}

		return sub;
	}

}
