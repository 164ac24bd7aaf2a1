/*
 * Writes random data with MapFileOutputStream and reads it back through MapFileInputStream.wrap. A
 * 200 KB file comes back as a mapped stream, while a 1 KB file, written in two parts with append,
 * comes back buffered.
 */
package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: memory-mapped file streams and BytesOutputStream. */
class MapFileTest {
	/**
	 * Bytes exposes a backing array plus offset and size, so only that window is copied out.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		Bytes b = new BytesOutputStream(in).getBytes();
		return Arrays.copyOfRange(b.getBytes(), b.getOffset(), b.getOffset() + b.getSize());
	}

	@Test
	void mappedRoundTrip(@TempDir Path dir) throws Exception {
		byte[] big = new byte[200 * 1024];
		new Random(1).nextBytes(big);
		// A first byte above 127 checks that the single-byte read returns 200, not a negative
		// value.
		big[0] = (byte) 200;
		File f = dir.resolve("big").toFile();
		try (MapFileOutputStream out = new MapFileOutputStream(f, false)) {
			out.write(big[0]);
			out.write(big, 1, big.length - 1);
		}
		try (InputStream in = MapFileInputStream.wrap(f)) {
			assertInstanceOf(MapFileInputStream.class, in);
			assertEquals(200, in.read());
			assertArrayEquals(Arrays.copyOfRange(big, 1, big.length), readAll(in));
		}

		File s = dir.resolve("small").toFile();
		try (MapFileOutputStream out = new MapFileOutputStream(s, false)) {
			out.write(big, 0, 600);
		}
		// Append mode continues after the 600 bytes already written, so the file holds the first
		// 1024 bytes of big.
		try (MapFileOutputStream out = new MapFileOutputStream(s, true)) {
			out.write(big, 600, 424);
		}
		try (InputStream in = MapFileInputStream.wrap(s)) {
			assertInstanceOf(BufferedInputStream.class, in);
			assertArrayEquals(Arrays.copyOf(big, 1024), readAll(in));
		}
	}
}
