/*
 * Runs RAID5 and RAID0 rebuilds against an in-process MetadataServer that starts once for the
 * class. start() finds a free port, starts the server, registers a user, builds the shared
 * Communication_2 from that registration and publishes the catalog. Every test reads these static
 * fields, so start() must run first and stop() last. Each test syncs a file to obtain routes,
 * takes the keyfile from the first route and records the size with Raid5.setFileSize, because the
 * rebuild needs that size.
 */
package com.beltadex;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Communication_2;
import Communication.DownloadWorker;
import Communication.Modes;
import Communication.Stats;
import Communication.UploadWorker;
import mx.talviren.tamps.integracion.gui.Test;
import mx.talviren.tamps.utils.ByteArrayInOutputStream;
import standin.MetadataServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** RAID5 and RAID0 rebuilds against the metadata/storage stand-in, started here. */
class StorageServerTest {

	/**
	 * Shared by all tests and stopped in stop().
	 */
	static MetadataServer server;
	static String ip;
	static Communication_2 com;
	/**
	 * The catalog name returned by publish. sync, insert, userSync and retrieve all use it.
	 */
	static String catalog;

	@TempDir
	File dir;

	@BeforeAll
	static void start() throws IOException {
		int port;
		// Binding port 0 lets the OS pick a free port. The socket is closed straight away so that
		// MetadataServer can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// A relative directory under the working directory, created if it is absent and handed to
		// the server for certificates.
		File certs = new File("pubcerts");
		certs.mkdirs();
		server = MetadataServer.start(port, certs);
		ip = "127.0.0.1:" + server.port();
		// The register call must answer "OK". The constructor on the next line depends on the user
		// it stored.
		assertEquals("OK", Communication_2.register(ip, "storage", "pw"));
		com = new Communication_2("storage", Modes.RAID0); // the pair register kept
		assertNotNull(com.getToken());
		catalog = com.publish(ip, "docs", 1);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private File file(String name, int size) throws IOException {
		return StorageRulesTest.file(dir, name, size);
	}

	/**
	 * Keeps the text after the last '/', so a route ending "/k1" gives "k1". A route without '/'
	 * is returned whole.
	 */
	private static String keyfile(String route) {
		return route.substring(route.lastIndexOf('/') + 1);
	}

	@org.junit.jupiter.api.Test
	void raid5RebuildsWithAChunkDeleted() throws Exception {
		File f = file("plan.pdf", 5000);
		String[] routes = Communication_2.sync(ip, f, catalog, Modes.RAID5, com.getToken(), false, new Stats(), "h", 5);
		String keyfile = keyfile(routes[0]);
		// The rebuild reads the file size back from the server to know the true length, so it must
		// be recorded before rebuild runs.
		assertEquals("OK", Raid5.setFileSize(keyfile, com.getToken(), f.length(), ip));
		for (int disks : new int[] {5, 3}) {
			java.util.List<File> chunks = new Raid5(disks).doPartition(f, dir.getPath());
			for (int i = 0; i < disks; i++) {
				// Chunks are renamed to keyfile followed by the disk index, the names rebuild
				// looks for in dir.
				assertTrue(chunks.get(i).renameTo(new File(dir, keyfile + i))); // as downloaded
			}
			// Deleting chunk 2 forces rebuild to recover it from parity.
			new File(dir, keyfile + 2).delete();
			new Raid5(disks).rebuild("plan.pdf", dir.getPath(), keyfile, com.getToken(), ip);
			// rebuild writes its result as plan.tar.gz.zip in dir, and those bytes must equal the
			// original file.
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dir, "plan.tar.gz.zip").toPath()));
			assertFalse(new File(dir, keyfile + 0).exists());
		}
	}

	@org.junit.jupiter.api.Test
	void raid0RetrieveRebuildsFromStorage() throws Exception {
		File f = file("notes.txt", 30000);
		Stats st = new Stats();
		String token = com.getToken();
		String[] routes = Communication_2.sync(ip, f, catalog, Modes.RAID0, token, false, st, "h", 5);
		// RAID0 over 5 disks gives 6 routes: routes[0] carries the keyfile, and routes[1] to
		// routes[5] each take one part.
		assertEquals(6, routes.length);
		// Packs the file unciphered, writes the package as a tar and splits it into 5 parts, which
		// are uploaded in order to routes 1 to 5.
		ByteArrayInOutputStream packed = com.cipherFile(f, false, st, null, null, null);
		File tar = new File(dir, "notes.tar");
		Files.write(tar.toPath(), packed.toByteArray());
		ArrayList<String> parts = Test.split(tar, tar.getPath(), 5);
		for (int i = 0; i < 5; i++) {
			Communication_2.uploadFile(new File(parts.get(i)), routes[i + 1], token);
		}
		String keyfile = keyfile(routes[0]);
		// The size recorded is the packed size, not f.length(), because retrieve joins the parts
		// back to the package before unpacking.
		Raid5.setFileSize(keyfile, token, (long) packed.size(), ip);
		Communication_2.insert(ip, token, keyfile, catalog, st);
		String[] servers = Communication_2.userSync(ip, keyfile, catalog, Modes.RAID0, token, st);
		String out = dir.getPath() + "/out/";
		new File(out).mkdirs();
		// retrieve downloads the parts from the servers userSync returned, joins them and unpacks
		// notes.txt into out.
		com.retrieve(ip, servers, keyfile, "notes.txt", Modes.RAID0, null, null, null, st, out, catalog);
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(out, "notes.txt").toPath()));
		assertFalse(new File(out, keyfile + 0).exists());
		// The commit answer is accepted when it contains "200".
		assertTrue(st.commit(ip, token, "", f.length(), 5, keyfile, "org").contains("200"));

		// the workers: UploadWorker's stream upload, DownloadWorker's file download
		UploadWorker up = new UploadWorker(servers[5], token, f);
		// join waits for the upload thread, so the download on the next line sees the finished
		// upload to servers[5].
		up.start();
		up.join();
		File back = new File(dir, "key.back");
		DownloadWorker.downloadFile(servers[5], back.getPath());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(back.toPath()));
	}
}
