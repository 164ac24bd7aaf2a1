/*
 * Tests persisters that store mapped objects in a file-system storage: a plain value-object store,
 * a persister that keeps each flushed change as a version, version and snapshot persisters that
 * keep their pinned versions in separate storages, and a big-array map whose pages live in a
 * storage. Before each test, open() builds a fresh volume in the JUnit temp directory, sets its
 * server id and opens the storage "items". After each test, close() destroys the volume and then
 * the flusher that the volume and the persisters share.
 */
package com.norsato.tern.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.VersioningPersistent;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.fs.FsStorage;
import com.norsato.tern.storage.fs.FsStorageVolume;

/** J5: objects and pages persisted into a storage. */
public class PersistersTest {

	/**
	 * A versioned value object. Its id field is marked as the persistence id and its key carries
	 * the type "Item". It returns no version of its own, so the versions seen below come from the
	 * persister.
	 */
	public static class Item implements VersioningPersistent {
		@Resource(type = PersistenceId.class) String id;
		@Resource String text;

		public Item() {
		}

		Item(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public UniteId getPersistenceId() {
			return UniteId.valueOf(id, "Item", null);
		}

		public String getPersistenceVersion() {
			return null;
		}
	}

	/**
	 * One mapper for Item, shared by every test and by each persister and store built on it.
	 */
	static final AnnotationMapper<Item> MAPPER = AnnotationMapper.getInstance(Item.class);

	@TempDir
	File m_Dir;
	DelayFlusher m_Flusher;
	FsStorageVolume m_Volume;
	FsStorage m_Storage;

	@BeforeEach
	void open() {
		m_Flusher = new DelayFlusher(120, 60);
		m_Volume = new FsStorageVolume(m_Dir.getPath(), "k", m_Flusher);
		// The server id is set before any storage is opened, here and in the other storage tests.
		m_Volume.setServerId(1);
		m_Storage = m_Volume.openStorage("items");
	}

	@AfterEach
	void close() {
		m_Volume.destroy();
		m_Flusher.destroy();
	}

	@Test
	public void voStorageSaveLoadAndClear() throws Exception {
		VoStorage<Item> vs = new VoStorage<Item>(m_Storage, MAPPER);
		vs.save("v", new Item("v", "hello"));
		assertEquals("hello", vs.load("v").text);
		// Saving null under a key clears it, so load then returns null instead of the old object.
		vs.save("v", null);
		assertNull(vs.load("v"));
	}

	@Test
	public void storagePersisterAndPinnedVersions() throws Exception {
		StoragePersister<Item> sp = new StoragePersister<Item>(m_Storage, MAPPER, Item.class);
		Item one = new Item("1", "first");
		// Each update followed by a flush commits one version: "first" here, then "second" after
		// the text changes.
		sp.update(one);
		sp.flush(one);
		one.text = "second";
		sp.update(one);
		sp.flush(one);
		// cleanup() and an emptied cache make get("1") read from the storage rather than return
		// the object still held in memory.
		sp.cleanup();
		sp.getCache().removeAll();
		assertEquals("second", sp.get("1").text);
		ResultPage<EntityVersion> vers = sp.getVersions(one.getPersistenceId());
		assertEquals(2, vers.getCount());
		// Page 1 lists the older version first, so its tag loads "first" through getByVersion.
		vers.setPage(1);
		String first = vers.next().getVersion();
		assertEquals("first", sp.getByVersion(one.getPersistenceId(), first).text);

		// A version persister loads the version pinned in its snapshot map, kept in a storage.
		Storage snaps = m_Volume.openStorage("snaps");
		VersionPersister<Item> vp = new VersionPersister<Item>(m_Storage, MAPPER, "Item", snaps, m_Flusher);
		// Pins "1" to the older version, which get() then returns even though the storage's
		// current content is "second".
		vp.applyVersion(one.getPersistenceId(), first);
		assertEquals("first", vp.get("1").text);
		SnapshotPersister<Item> snp = new SnapshotPersister<Item>(m_Storage, MAPPER, "Item",
				m_Volume.openStorage("snaps2"), m_Flusher);
		// The first put of an object returns true and a second put of the same one returns false,
		// while get keeps reading the current "second".
		assertTrue(snp.put(one));
		assertFalse(snp.put(one));
		assertEquals("second", snp.get("1").text);

		// Two versions of "1" still make a single entity in "items", and its key id is "1".
		ResultPage<Entity> rp = ResultKeyWrap.wrap(m_Storage.startsWith(""), m_Storage);
		assertEquals(1, rp.getCount());
		rp.setPage(1);
		assertEquals("1", rp.next().getKey().getId());

		assertTrue(sp.remove("1"));
		assertNull(sp.get("1"));
	}

	@Test
	public void bigArrayMapPagesInStorage() throws Exception {
		Storage pages = m_Volume.openStorage("pages");
		// The map keeps its pages in the "pages" storage, using the snapshot mapper and comparator
		// under the name "snap".
		SimpleBigArrayMap<String, SnapshotPersister.Snapshot> map = new SimpleBigArrayMap<String, SnapshotPersister.Snapshot>(
				new StorageBigArray<SnapshotPersister.Snapshot>(pages, SnapshotPersister.MAPPER_SNAPSHOT), m_Flusher,
				SnapshotPersister.COMP_SNAPSHOT, "snap");
		for (int i = 0; i < 10000; i++) {
			// Ids are zero-padded to five digits so string order matches numeric order, e.g. i =
			// 7777 gives "07777" with version "v7777".
			String id = String.format("%05d", i);
			map.put(id, new SnapshotPersister.Snapshot(id, "v" + i));
		}
		// Flushing writes the pages out, so the second map built over the same storage finds all
		// 10000 entries.
		m_Flusher.flush();
		SimpleBigArrayMap<String, SnapshotPersister.Snapshot> again = new SimpleBigArrayMap<String, SnapshotPersister.Snapshot>(
				new StorageBigArray<SnapshotPersister.Snapshot>(pages, SnapshotPersister.MAPPER_SNAPSHOT), m_Flusher,
				SnapshotPersister.COMP_SNAPSHOT, "snap");
		assertEquals(10000, again.bigSize());
		assertEquals("v7777", again.get("07777").version);
	}
}
