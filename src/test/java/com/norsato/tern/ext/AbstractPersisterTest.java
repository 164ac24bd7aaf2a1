/*
 * Drives the write-back persister base class through a HashMap subclass that counts each load,
 * insert, save and delete. A first update inserts and caches the object. get answers from that
 * cache, flush writes a pending change once, and remove deletes and evicts. isDirty is true only
 * between update and flush. The last test places a ShareCacheFlusher in front of two persisters
 * and checks that loads, inserts and saves reach the persister that owns each key.
 */
package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.UnsupportedException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractPersisterTest {

	static class Item implements Persistent {
		final UniteId id;
		String text;

		Item(UniteId id, String text) {
			this.id = id;
			this.text = text;
		}

		public UniteId getPersistenceId() {
			return id;
		}
	}

	/** A write-back persister over a HashMap that counts its storage calls. */
	static class MapPersister extends AbstractPersister<Item> {
		final String name;
		final Map<String, String> store = new HashMap<String, String>();
		int loads, news, saves, deletes;

		MapPersister(String name) {
			this.name = name;
		}

		/**
		 * Every call counts as a load, hit or miss. An unknown id gives null, and a hit is wrapped
		 * in a ChargerExt.
		 */
		protected CacheFlusher.ChargerExt<Item> innerLoad(UniteId uid) {
			loads++;
			String text = store.get(uid.getId());
			return text == null ? null : new CacheFlusher.ChargerExt<Item>(new Item(uid, text), "1");
		}

		/**
		 * Each save returns a new string, s1 then s2, while innerNew always returns n.
		 */
		protected String innerSave(Item obj) {
			saves++;
			store.put(obj.id.getId(), obj.text);
			return "s" + saves;
		}

		protected String innerNew(Item obj) {
			news++;
			store.put(obj.id.getId(), obj.text);
			return "n";
		}

		/**
		 * True only when the key was present in the map.
		 */
		protected boolean innerDelete(UniteId uid) {
			deletes++;
			return store.remove(uid.getId()) != null;
		}

		public String getName() {
			return name;
		}

		public ResultPage<Item> search(Date startDate, Date endDate) {
			throw new UnsupportedException();
		}

		public ResultPage<Item> startsWith(String key) {
			throw new UnsupportedException();
		}

		public ResultPage<Item> searchRange(String startKey, String endKey) {
			throw new UnsupportedException();
		}

		public boolean isReloadEnabled() {
			return false;
		}

		public boolean setReloadEnabled(boolean isReloadEnabled) {
			return false;
		}

		public Iterator<Item> search(int length, Date startDate, Date endDate) {
			throw new UnsupportedException();
		}

		public Iterator<Item> searchRange(int length, String startKey, String endKey) {
			throw new UnsupportedException();
		}

		public ResultPage<String> searchOfId(Date startDate, Date endDate) {
			throw new UnsupportedException();
		}

		public ResultPage<String> searchRangeOfId(String startId, String endId) {
			throw new UnsupportedException();
		}
	}

	@Test
	void updateGetFlushRemove() {
		MapPersister p = new MapPersister("T");
		// 7 is accepted; 256 is rejected below.
		p.setPersisterId(7);
		UniteId id = p.getNewId();
		Item item = new Item(id, "a");
		assertTrue(p.isOwner(item));
		assertThrows(IllegalArgumentException.class, () -> p.setPersisterId(256));

		// The first update of an object the persister does not yet hold goes to innerNew, not
		// innerSave.
		p.update(item);
		assertEquals(1, p.news);
		// get sees what update cached, by UniteId and by its text
		assertSame(item, p.get(id));
		assertSame(item, p.get(id.toString()));
		// No load ran, so both lookups were answered from the cache that update filled.
		assertEquals(0, p.loads);
		// An id page holding an empty string and the item's ordinal, mapped through the persister:
		// the empty id yields null and the ordinal yields the cached item.
		ResultPage<Item> found = ResultPages.idWrap(ResultPages.toResultPage(Arrays.asList("", id.getOrdinal())), p);
		found.setPage(1);
		assertNull(found.next());
		assertSame(item, found.next());

		item.text = "b";
		// One flush writes the changed text once, through innerSave.
		p.flush(item);
		assertEquals(1, p.saves);
		assertEquals("b", p.store.get(id.getId()));

		assertTrue(p.remove(id));
		assertEquals(1, p.deletes);
		assertNull(p.get(id));
		// An id whose type part is Other does not belong to this persister, so update refuses it.
		assertThrows(IllegalArgumentException.class, () -> p.update(new Item(UniteId.valueOf("x", "Other", null), "c")));
	}

	@Test
	void dirtyOnlyWhileAChangeIsPending() {
		// an object the cache does not hold has no pending change
		MapPersister p = new MapPersister("T");
		Item item = new Item(p.getNewId(), "a");
		assertFalse(p.isDirty(item));
		assertFalse(p.isUpdating(item));
		p.update(item);
		assertTrue(p.isDirty(item));
		p.flush(item);
		assertFalse(p.isDirty(item));
		p.remove(item.getPersistenceId());
		assertFalse(p.isDirty(item));
	}

	@Test
	void shareCacheFlusherServesEachRegisteredPersister() {
		// one cache in front of two persisters, chosen by the type part of the key
		MapPersister a = new MapPersister("A"), b = new MapPersister("B");
		ShareCacheFlusher share = new ShareCacheFlusher();
		share.register(a);
		share.register(b);
		assertThrows(IllegalArgumentException.class, () -> share.register(a));

		b.store.put("B$1", "stored");
		// Nothing is cached under this key, so the shared cache loads it through b's innerLoad,
		// once.
		Persistent loaded = share.getAndLoad("B$1");
		assertEquals("stored", ((Item) loaded).text);
		assertEquals(1, b.loads);

		Item item = new Item(a.getNewId(), "x");
		// A key from a.getNewId belongs to a, so the new item reaches a's innerNew.
		assertTrue(share.putUpdating(item.id.getId(), item));
		assertEquals(1, a.news);
		((Item) loaded).text = "changed";
		share.putUpdating("B$1", loaded);
		// One flush writes both pending entries, each through its own persister's innerSave.
		share.flush();
		assertEquals(1, a.saves);
		assertEquals(1, b.saves);
		assertEquals("changed", b.store.get("B$1"));
		// Neither persister handled the other's key: a never loaded and b never inserted.
		assertEquals(0, a.loads + b.news);
	}
}
