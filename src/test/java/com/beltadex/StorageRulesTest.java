/*
 * Checks storage rules that run without a server. It covers the RAID5 partition and rebuilding it
 * from streams with one chunk missing, the zero padding that makes chunks equal in size, splitting
 * a file into parts and joining them back, and packing a file without a cipher and then unpacking
 * it. Every input comes from file(), which fills a file in the per-test temporary directory with
 * bytes from a Random seeded by the size. The same size therefore always gives the same content.
 */
package com.beltadex;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Communication_2;
import Communication.Stats;
import Security.Security_2;
import com.test.Divisor;
import mx.talviren.tamps.integracion.gui.Test;
import mx.talviren.tamps.raid5.RAID5ST;
import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.io.TempDir;

/** Storage rules that need no server: RAID5 parity, padding, split/join, tar packing. */
class StorageRulesTest {

	/**
	 * JUnit creates a fresh directory for each test, so the chunks and parts written through
	 * dir.getPath() never carry over from one test to another.
	 */
	@TempDir
	File dir;

	/**
	 * Binds the shared static helper to this test's own directory.
	 */
	private File file(String name, int size) throws IOException {
		return file(dir, name, size);
	}

	/** A file of size random bytes (seeded by the size) in dir; StorageServerTest uses it too. */
	static File file(File dir, String name, int size) throws IOException {
		byte[] b = new byte[size];
		// Seeding with the size makes the content repeatable, and two files of equal size get
		// equal bytes.
		new Random(size).nextBytes(b);
		File f = new File(dir, name);
		Files.write(f.toPath(), b);
		return f;
	}

	@org.junit.jupiter.api.Test
	void raid5StreamsRebuildAnyOneMissingChunk() throws Exception {
		File f = file("doc.bin", 1001);
		byte[] original = Files.readAllBytes(f.toPath());
		// The returned list is indexed by disk, and rebuild takes its streams in that same order.
		List<File> chunks = new Raid5(5).doPartition(f, dir.getPath());
		// Each of the five disks is dropped in turn. A null entry marks the lost chunk. rebuild is
		// given the original length, so the result is compared against exactly 1001 bytes and not
		// against the padded total.
		for (int lost = 0; lost < 5; lost++) {
			List<InputStream> streams = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				streams.add(i == lost ? null : new ByteArrayInputStream(Files.readAllBytes(chunks.get(i).toPath())));
			}
			assertArrayEquals(original, new RAID5ST(5).rebuild(original.length, streams), "lost chunk " + lost);
		}
		// With two nulls, a single parity chunk cannot recover both, so rebuild must throw
		// IOException rather than return wrong bytes.
		List<InputStream> twoLost = Arrays.asList(null, null, new ByteArrayInputStream(new byte[1]),
				new ByteArrayInputStream(new byte[1]), new ByteArrayInputStream(new byte[1]));
		assertThrows(IOException.class, () -> new RAID5ST(5).rebuild(3, twoLost));
	}

	@org.junit.jupiter.api.Test
	void partitionPadsToEqualChunks() throws Exception {
		// nextDivisor gives the number of bytes to add so that the length divides by the data disk
		// count. 10 needs 2 more to reach 12. 12 and 0 already divide, so they need 0.
		assertEquals(2, Divisor.nextDivisor(10, 4));
		assertEquals(0, Divisor.nextDivisor(12, 4));
		assertEquals(0, Divisor.nextDivisor(0, 4));
		// 10 bytes over 4 data disks: 2 zeros of padding, chunks of 3, the parity too
		List<File> chunks = new Raid5(5).doPartition(file("ten.bin", 10), dir.getPath());
		// 4 data chunks plus 1 parity chunk make 5. With 12 padded bytes over 4 data disks, every
		// chunk, parity included, holds 3 bytes.
		assertEquals(5, chunks.size());
		for (File c : chunks) {
			assertEquals(3, c.length(), c.getName());
		}
		// The test expects the last byte of chunk 3 to be padding, which must be zero.
		assertEquals(0, Files.readAllBytes(chunks.get(3).toPath())[2]);
	}

	@org.junit.jupiter.api.Test
	void splitThenJoinGivesTheFileBack() throws Exception {
		File f = file("parts.bin", 10);
		byte[] original = Files.readAllBytes(f.toPath());
		// The path of f is the base name for the parts, and join later rebuilds from that same
		// path.
		ArrayList<String> parts = Test.split(f, f.getPath(), 3);
		assertEquals(3, parts.size());
		// The test expects the last of the three parts to hold 2 of the 10 bytes.
		assertEquals(2, new File(parts.get(2)).length());
		// The original is deleted so that only join can recreate it.
		f.delete();
		Test.join(f.getPath());
		assertArrayEquals(original, Files.readAllBytes(f.toPath()));
	}

	@org.junit.jupiter.api.Test
	void uncipheredPackUnpacksToTheFile() throws Exception {
		File f = file("report.txt", 7000);
		// false leaves the content unciphered, so Security_2 can unpack it without a key.
		ByteArrayInOutputStream packed = new Communication_2("t", "k").cipherFile(f, false, new Stats(), null, null, null);
		ByteArrayInputStream back = new Security_2().getInputStreamFromStream(packed.getInputStream());
		assertArrayEquals(Files.readAllBytes(f.toPath()), back.readAllBytes());
		// An empty stream must fail with IOException rather than unpack to empty content.
		assertThrows(IOException.class, () -> new Security_2().getInputStreamFromStream(new ByteArrayInputStream(new byte[0])));
	}
}
