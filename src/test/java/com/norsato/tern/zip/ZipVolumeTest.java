/*
 * Appends entries to a ZipVolume, reads them back by the position each write returned, and checks
 * a reopened volume reads the same positions. A standard ZipInputStream is then used to read the
 * single volume file in entry order, with names, contents and timestamps intact.
 */
package com.norsato.tern.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.serialize.InvalidEncodingException;

public class ZipVolumeTest {

	/**
	 * The position is read after close and serves as the entry's address for getEntity.
	 */
	static long put(ZipStorage zip, String id, byte[] data) throws IOException {
		ZipEntityOutput out = zip.putEntity(id);
		out.write(data);
		out.close();
		return out.getPosition();
	}

	static byte[] read(ZipVolume v, long pos, String id) throws IOException {
		try (InputStream in = v.getEntity(pos, id)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void appendAndReadByPosition(@TempDir File tmp) throws IOException {
		byte[] small = "hello".getBytes(StandardCharsets.UTF_8);
		// 640 repeats of 16 characters give 10240 bytes, far larger than the small entry.
		byte[] large = "0123456789abcdef".repeat(640).getBytes(StandardCharsets.UTF_8);
		// The path names a folder that does not exist yet, without a trailing separator.
		String path = new File(tmp, "vol").getPath();
		ZipVolume v = new ZipVolume(path);
		long a = put(v.getAppend(), "a", small);
		long b = put(v.getAppend(), "b", large);
		assertArrayEquals(small, read(v, a, "a"));
		assertArrayEquals(large, read(v, b, "b"));
		// The id is checked against the entry found at the position, so a mismatch fails to
		// decode.
		assertThrows(InvalidEncodingException.class, () -> read(v, b, "a"));
		ZipStorage zip = v.getAppend(); // an offset equal to size() got a NullPointerException from UnzipEntity
		// This offset lies just past the stored data, so no entry begins there.
		assertThrows(IOException.class, () -> zip.getEntity(zip.getPosition() + zip.size(), "a"));

		// A second volume on the same folder must resolve the earlier positions unchanged.
		ZipVolume reopened = new ZipVolume(path);
		assertArrayEquals(small, read(reopened, a, "a"));
		assertArrayEquals(large, read(reopened, b, "b"));

		// The volume file is a zip file that other readers understand, entry times included.
		File[] files = new File(path).listFiles();
		// Both entries went into one volume file.
		assertEquals(1, files.length);
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(files[0]))) {
			ZipEntry e = zin.getNextEntry();
			assertEquals("a", e.getName());
			assertArrayEquals(small, zin.readAllBytes());
			// Entry times must be within a minute of now.
			assertTrue(Math.abs(e.getTime() - System.currentTimeMillis()) < 60000, "entry time " + e.getTime());
			assertEquals("b", zin.getNextEntry().getName());
			assertArrayEquals(large, zin.readAllBytes());
		}
	}
}
