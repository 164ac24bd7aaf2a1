/*
 * Tests the elfin storage volume: the shared write, read and search scenario, removal, version and
 * data trimming, defragmentation and a reopen, plus empty writes, refused record ids, removal
 * through sync, a sync that fails partway and history kept across a reopen. Each test opens its
 * own volume in a temp directory with open() and ends it with close(). Reopening the same
 * directory with the same flusher shows what reached disk. When a test makes many writes, close()
 * comes before flusher.destroy().
 */
package com.norsato.tern.storage.elfin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.elfin.mt.MappingTable;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.fs.FsStorageTest;
import com.norsato.tern.version.VersionTags;

public class ElfinStorageTest {

	/**
	 * Builds the volume "ev" on the directory with server id 1. The tests open a storage only
	 * after this.
	 */
	static ElfinVolume open(File dir, DelayFlusher flusher) {
		ElfinVolume vol = new ElfinVolume("ev", dir.getPath(), flusher);
		vol.setServerId(1);
		return vol;
	}

	/** Writes the index arrays out before the volume closes. */
	static void close(ElfinVolume vol) {
		for (Storage s : vol.getStorages())
			s.cleanup();
		vol.destroy();
	}

	@Test
	public void versionsSearchRemoveTrimDefragReopen(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		ElfinVolume vol = open(tmp, flusher);
		ElfinStorage st = vol.openStorage("t");
		// After the shared scenario the storage holds "a" with versions v1 and v2, "b" with
		// bytes(5000) and "c" with bytes(3 << 20) = 3145728 bytes. bytes() is deterministic, so
		// the arrays made on the next line equal the stored ones.
		FsStorageTest.writeReadAndSearch(st);
		EntityKey a = EntityKey.valueOf("t", "a");
		byte[] mid = FsStorageTest.bytes(5000), big = FsStorageTest.bytes(3 << 20);

		assertTrue(st.removeEntity(a));
		assertNull(st.getEntity("a"));
		// With "a" removed, only "b" and "c" match the empty prefix.
		assertEquals(2, st.startsWith("").getCount());
		st.newEntity(a, 2).setContentAsString("v3");

		// The cutoff is 86400000 ms, one day, in the future, so every version is old enough to
		// trim.
		st.trimVersion(new Date(System.currentTimeMillis() + 86400000L));
		st.trimData();
		st.defrag();
		// Trimming, dropping data and defragmenting keep the current content of both the small and
		// the 3 MiB entity.
		assertEquals("v3", st.getEntity("a").getContentAsString());
		assertArrayEquals(big, st.getEntity("c").getContent());

		close(vol);
		// The same directory is reopened to check that the rewritten "a" and the untouched "b" and
		// "c" persist.
		ElfinVolume vol2 = open(tmp, flusher);
		ElfinStorage st2 = vol2.openStorage("t");
		assertEquals("v3", st2.getEntity("a").getContentAsString());
		assertArrayEquals(mid, st2.getEntity("b").getContent());
		assertArrayEquals(big, st2.getEntity("c").getContent());
		close(vol2);
		flusher.destroy();
	}

	@Test
	public void emptyWriteTrimVersionAndOptimizedVolume(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		ElfinVolume vol = open(tmp, flusher);
		ElfinStorage st = vol.openStorage("t");
		EntityKey a = EntityKey.valueOf("t", "a");
		st.newEntity("a").setContentAsString("v1");
		st.getEntity("a").setContentAsString("v2");
		// An empty write commits a version of length 0.
		st.getEntity("a").setContent(null);
		// The empty write leaves v1, v2 and a version of length 0.
		assertEquals(0, st.getEntity("a").length());
		assertEquals(3, st.getVersions(a).getCount());
		st.newEntity(a, 1).setContentAsString("v4");
		// clear() commits one more empty version before v4.
		assertEquals("v4", st.getEntity("a").getContentAsString());
		// Five versions: v1, v2, the empty write, the empty version from clear() and v4.
		assertEquals(5, st.getVersions(a).getCount());

		// No version is older than the epoch; a cutoff in the future trims them all.
		st.getEntity("a").trimVersion(new Date(0));
		assertEquals(5, st.getVersions(a).getCount());
		st.getEntity("a").trimVersion(new Date(System.currentTimeMillis() + 86400000L));
		// Trimming with the future cutoff leaves at most the current version.
		assertTrue(st.getVersions(a).getCount() <= 1);

		// A small volume has nothing to recycle.
		assertTrue(st.getDataElfin().isOptimized());
		close(vol);
		flusher.destroy();
	}

	@Test
	public void halfInvalidRecordIdsAreRefused() {
		EntityKey k = EntityKey.valueOf("t", "a");
		// In each call exactly one half of a "left~right" record id is "zz", while "1a" and "3"
		// are accepted halves, so a bad left or right half alone is enough to throw.
		assertThrows(IllegalArgumentException.class, () -> new TrimmingTable("t").mark("zz~3", k));
		assertThrows(IllegalArgumentException.class, () -> new TrimmingTable("t").mark("1a~zz", k));
		assertThrows(IllegalArgumentException.class, () -> new MappingTable(null, 0L).mark("zz~3", null));
		// Here the first id is well formed and only the second one is bad, and the call still
		// throws.
		assertThrows(IllegalArgumentException.class, () -> new MappingTable(null, 0L).mark("1a~3", "zz~3"));
	}

	@Test
	public void defragSkipsEntityWithoutContent(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		ElfinVolume vol = open(tmp, flusher);
		ElfinStorage st = vol.openStorage("t");
		// Buckets of 1 MiB with five 600 KiB writes of "c" (about 3 MB) leave superseded copies
		// behind, which the test expects to make the data elfin unoptimized.
		st.getDataElfin().setBucketMaxSize(1 << 20);
		// "n" has a name but no content and is flushed, so defrag meets a record with nothing to
		// move.
		st.newEntity("n").setName("no content");
		st.getEntity("n").flush();
		byte[] data = FsStorageTest.bytes(600 << 10);
		st.newEntity("c").setContent(data);
		for (int i = 0; i < 4; i++)
			st.getEntity("c").setContent(data);
		assertFalse(st.getDataElfin().isOptimized());
		st.defrag();
		assertArrayEquals(data, st.getEntity("c").getContent());
		assertEquals("no content", st.getEntity("n").getName());
		close(vol);
		flusher.destroy();
	}

	@Test
	public void removedEntityStaysRemovedWhenItsVersionsAreFlushed(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		ElfinVolume vol = open(tmp, flusher);
		ElfinStorage st = vol.openStorage("t");
		st.newEntity("apple").setContentAsString("v1");
		st.newEntity("pear").setContentAsString("v1");
		assertTrue(st.removeEntity("apple"));
		EntityKey pear = EntityKey.valueOf("t", "pear");
		// Passing true to VersionTags.next builds the tag that the sync below applies to "pear".
		// Afterwards "pear" reads as removed.
		String removal = VersionTags.next("02", st.getEntity("pear").getVersion(), true);
		// The sync returns -1 for this incoming removal.
		assertEquals(-1, st.sync(new SimpleSyncEntity(pear, removal, new Date(), 8)));
		// The flusher writes the version tables of both removed entities.
		flusher.flush();
		assertEquals(0, st.startsWith("").getCount());
		assertNull(st.getEntity("apple"));
		assertNull(st.getEntity("pear"));
		// The removed record takes the written table, so the history ends with the removal.
		List<EntityVersion> vers = ResultPages.toList(st.getVersions(EntityKey.valueOf("t", "apple")), 10);
		// The history of "apple" has two entries, v1 and the removal, and the last one is tagged
		// as removed.
		assertEquals(2, vers.size());
		assertTrue(VersionTags.isRemoved(vers.get(1).getVersion()));
		close(vol);
		flusher.destroy();
	}

	@Test
	public void failedSyncKeepsLocalNameAndAllowsLaterWrites(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		// Two volumes in subdirectories "l" and "r" share one flusher. "r" plays the sync source.
		ElfinVolume vol = open(new File(tmp, "l"), flusher), src = open(new File(tmp, "r"), flusher);
		ElfinStorage st = vol.openStorage("t");
		ElfinEntity local = st.newEntity(EntityKey.valueOf("t", "a"), 0);
		local.setName("local");
		local.setContentAsString("v1");
		// A non-removal version that follows the local current one, offered as the incoming
		// version.
		String ver = VersionTags.next("02", st.getEntity("a").getVersion(), false);
		ElfinEntity remote = src.openStorage("t").newEntity(EntityKey.valueOf("t", "a"), 0);
		remote.setName("remote");
		remote.setContentAsString("r1");
		// The source's content cannot be read, so the sync fails halfway.
		ElfinEntity broken = new ElfinEntity(remote.getStorage(), remote.getVo()) {
			@Override
			public void download(OutputStream out) throws IOException {
				throw new IOException("unreadable");
			}
		};
		// The sync entity hands the failing wrapper to the storage as the source entity.
		SimpleSyncEntity se = new SimpleSyncEntity(broken.getKey(), ver, new Date(), 4) {
			@Override
			public Entity getEntity() {
				return broken;
			}
		};
		assertThrows(IOException.class, () -> st.sync(se));
		// After the IOException the local name and content are unchanged.
		assertEquals("local", st.getEntity("a").getName());
		assertEquals("v1", st.getEntity("a").getContentAsString());
		// The storage still takes and serves a new version after the failed sync.
		st.getEntity("a").setContentAsString("v2");
		assertEquals("v2", st.getEntity("a").getContentAsString());
		close(vol);
		close(src);
		flusher.destroy();
	}

	@Test
	public void historyWrittenOnCleanupAndKeptByTrimOfUncachedEntity(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		ElfinVolume vol = open(tmp, flusher);
		ElfinStorage st = vol.openStorage("t");
		st.newEntity("h").setContentAsString("v1");
		st.getEntity("h").setContentAsString("v2");
		st.getEntity("h").setContentAsString("v3");
		// The flusher is not flushed: cleanup() writes the version table.
		close(vol);
		ElfinVolume vol2 = open(tmp, flusher);
		ElfinStorage st2 = vol2.openStorage("t");
		// "h" is not cached after the reopen, and no version is older than the epoch.
		st2.trimVersion(new Date(0));
		// All three versions of "h" survive the reopen and a trim with the epoch cutoff.
		assertEquals(3, st2.getVersions(EntityKey.valueOf("t", "h")).getCount());
		close(vol2);
		flusher.destroy();
	}
}
