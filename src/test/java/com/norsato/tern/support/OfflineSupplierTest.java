/*
 * Runs one scenario through three OfflineSupplier implementations, on a big array, on a
 * copy-on-write array and on a storage, to check that stored objects survive a reopen. check()
 * writes, overwrites, reads and removes, then calls cleanup() and flushes before it opens a second
 * store on the same place and reads it again. Only the storage-backed store then also serves an
 * older version by its tag.
 */
package com.norsato.tern.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultVersion;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.fs.FsStorageVolume;

/** J10: offline stores for proxied entities keep objects across a reopen. */
public class OfflineSupplierTest {

	/**
	 * A remote-persistent item whose refresh, expire and flush methods do nothing and which is
	 * never dirty, so only its id and text matter. Its key is built from the id alone.
	 */
	public static class Item implements RemotePersistent {
		@Resource(type = PersistenceId.class) String id;
		@Resource String text;

		public Item() {
		}

		Item(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public UniteId getPersistenceId() {
			return UniteId.valueOf(id);
		}

		public String getPersistentVersion() {
			return null;
		}

		public void refreshPersistent(int policy, int timeout) {
		}

		public void refreshPersistent() {
		}

		public void expirePersistent() {
		}

		public void flush() {
		}

		public boolean isDirty() {
			return false;
		}
	}

	static final AnnotationMapper<Item> MAPPER = AnnotationMapper.getInstance(Item.class);

	/** update, get, remove; cleanup, then a new store on the same place reads the same. */
	static void check(Supplier<OfflineSupplier<Item>> open, DelayFlusher flusher) {
		OfflineSupplier<Item> o = open.get();
		o.update("1", new Item("1", "one"));
		o.update("2", new Item("2", "two"));
		// Overwrites "1", so only the latest value "uno" should be read back.
		o.update("1", new Item("1", "uno"));
		assertEquals("uno", o.get("1").getResult().text);
		assertTrue(o.remove("2"));
		assertNull(o.get("2"));
		// cleanup() and a flush come before the reopen so that the written state is on disk.
		o.cleanup();
		flusher.flush();
		OfflineSupplier<Item> again = open.get();
		ResultVersion<Item> r = again.get("1");
		assertEquals("uno", r.getResult().text);
		assertNull(again.get("2"));
		// An open range counts every stored key, and only "1" is left.
		assertEquals(1, again.searchRange(null, null).getCount());
	}

	@Test
	public void onBigArrayCowArrayAndStorage(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		// Array stores take a directory path ending in a separator.
		String big = new File(tmp, "big").getPath() + File.separator;
		check(() -> new OfflineOnBigArray<Item>(MAPPER, flusher, big, false), flusher);
		String cow = new File(tmp, "cow").getPath() + File.separator;
		check(() -> new OfflineOnCowArray<Item>(MAPPER, flusher, cow), flusher);

		FsStorageVolume vol = new FsStorageVolume(new File(tmp, "vol").getPath(), "k", flusher);
		vol.setServerId(1);
		OfflineOnStorage<Item> os = new OfflineOnStorage<Item>(MAPPER, vol.openStorage("off"));
		check(() -> os, flusher);
		// The version of "uno" is kept so that it can be read back after the next update.
		String v1 = os.get("1").getVersion();
		// The flusher is set on the storage store only after check(). The update that follows adds
		// a version, and "uno" stays readable by its old tag.
		os.setFlusher(flusher);
		os.update("1", new Item("1", "eins"));
		assertEquals("eins", os.get("1").getResult().text);
		assertEquals("uno", os.get("1", v1).getResult().text);
		vol.destroy();
		flusher.destroy();
	}
}
