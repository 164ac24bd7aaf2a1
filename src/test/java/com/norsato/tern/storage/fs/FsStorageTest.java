/*
 * Tests the file-system storage and supplies helpers that the elfin tests reuse: bytes() for
 * deterministic content and writeReadAndSearch() for a common scenario run against any StorageExt.
 * The tests cover version history, prefix, range and recency search, removal and recovery, a
 * reopen after flushing, trimming of versions, and finding a data file kept in an older directory
 * layout.
 */
package com.norsato.tern.storage.fs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.util.Misc;

public class FsStorageTest {

	/**
	 * Fills byte i with (i * 31 + i / 7) cut to 8 bits, so equal lengths always give equal arrays.
	 * For example i = 8 gives 248 + 1 = 249, stored as -7.
	 */
	public static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + i / 7);
		return b;
	}

	/**
	 * Goes to page 1 and returns its first element, so the page must not be empty.
	 */
	static <E> E first(ResultPage<E> rp) {
		rp.setPage(1);
		return rp.next();
	}

	/**
	 * Writes "a" twice, then bytes(5000) as "b" and bytes(3 << 20) as "c" in namespace "t", reads
	 * them back and searches them; returns the first version of "a".
	 */
	public static String writeReadAndSearch(StorageExt st) throws IOException {
		st.newEntity("a").setContentAsString("v1");
		st.getEntity("a").setContentAsString("v2");
		EntityKey a = EntityKey.valueOf("t", "a");
		assertEquals("v2", st.getEntity("a").getContentAsString());
		ResultPage<EntityVersion> vers = st.getVersions(a);
		assertEquals(2, vers.getCount());
		String first = first(vers).getVersion();
		// The first version listed is the older one, whose content is still "v1".
		assertEquals("v1", st.getEntity(a, first).getContentAsString());

		byte[] mid = bytes(5000), big = bytes(3 << 20);
		st.newEntity("b").setContent(mid);
		st.newEntity("c").setContent(big);
		assertArrayEquals(mid, st.getEntity("b").getContent());
		assertArrayEquals(big, st.getEntity("c").getContent());

		assertEquals(3, st.startsWith("").getCount());
		// The range from "b" to "d" covers "b" and "c" but not "a".
		assertEquals(2, st.searchRange("b", "d").getCount());
		ResultPage<EntityKey> lately = st.searchLately(null, null);
		assertEquals(3, lately.getCount());
		// The most recently written entity, "c", comes first.
		assertEquals("c", first(lately).getId());
		// A cutoff one millisecond after the epoch makes all three entities candidates for sync.
		assertEquals(3, st.syncLately(new Date(1)).size());
		return first;
	}

	@Test
	public void versionsSearchRemoveRecoverReopen(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		FsStorageVolume vol = new FsStorageVolume(tmp.getPath(), "k", flusher);
		vol.setServerId(1);
		FsStorage st = vol.openStorage("t");
		String first = writeReadAndSearch(st);
		EntityKey a = EntityKey.valueOf("t", "a");
		byte[] mid = bytes(5000), big = bytes(3 << 20);

		assertTrue(st.removeEntity(a));
		assertNull(st.getEntity("a"));
		// Recovering with a null version brings back the last content, "v2".
		Entity back = st.recover(a, null);
		assertNotNull(back);
		assertEquals("v2", st.getEntity("a").getContentAsString());

		// The flush comes before destroy, so the reopened volume reads everything that was
		// written, including the old version of "a".
		flusher.flush();
		vol.destroy();
		FsStorageVolume vol2 = new FsStorageVolume(tmp.getPath(), "k", flusher);
		vol2.setServerId(1);
		FsStorage st2 = vol2.openStorage("t");
		assertEquals("v2", st2.getEntity("a").getContentAsString());
		assertArrayEquals(mid, st2.getEntity("b").getContent());
		assertArrayEquals(big, st2.getEntity("c").getContent());
		assertEquals("v1", st2.getEntity(a, first).getContentAsString());
		vol2.destroy();
		flusher.destroy();
	}

	@Test
	public void trimVersionKeepsRecentHistoryAndOldLayoutIsFound(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		FsStorageVolume vol = new FsStorageVolume(tmp.getPath(), "k", flusher);
		FsStorage st = vol.openStorage("t");
		st.newEntity("a").setContentAsString("v1");
		st.getEntity("a").setContentAsString("v2");
		st.getEntity("a").setContentAsString("v3");
		EntityKey a = EntityKey.valueOf("t", "a");
		// Nothing is older than the epoch, so nothing goes; a cutoff in the future trims all but the current.
		assertEquals(0, st.trimVersion(new Date(0)));
		assertEquals(3, st.getVersions(a).getCount());
		// trimVersion reports the two versions it dropped, v1 and v2.
		assertEquals(2, st.trimVersion(new Date(System.currentTimeMillis() + 86400000L)));
		assertEquals(1, st.getVersions(a).getCount());
		assertEquals("v3", st.getEntity("a").getContentAsString());

		// A data file kept in the older layout, a 4-hex-digit folder of the id hash.
		StringBuilder dir = new StringBuilder(st.m_DataPath);
		// The 32-bit hash of "x", cut to a short, is added to the data path as four hex digits.
		Misc.toHexFixed((short) Misc.hashInt32("x", 0), dir);
		// The file name joins the id and the version with a dot, and getFile is expected to find
		// it in this folder.
		File old = new File(dir.toString(), "x.01:1");
		// The temp directory is fresh, so mkdirs and createNewFile both return true.
		assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
		assertEquals(old, st.getFile("x", "01:1", false));
		vol.destroy();
		flusher.destroy();
	}
}
