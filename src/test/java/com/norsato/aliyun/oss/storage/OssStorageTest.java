/*
 * Exercises OssStorage over a remote OSS volume: entity writes and versions, paged range listings,
 * per-storage event listeners, and a StoragePersister that maps an annotated Item to entities. A
 * second test checks that a flushed name and type survive a later content write, and that
 * reopening an entity through a fresh volume keeps its state and version count.
 */
package com.norsato.aliyun.oss.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.OssServer;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.StoragePersister;

public class OssStorageTest {
	/**
	 * Mapped through field annotations: id is the persistence id and text a plain field.
	 * getPersistenceId pairs the id with the type name Item.
	 */
	public static class Item implements Persistent {
		@Resource(type = PersistenceId.class)
		String id;
		@Resource
		String text;

		public UniteId getPersistenceId() {
			return UniteId.valueOf(id, "Item", null);
		}
	}

	@TempDir
	Path dir;

	@Test
	@Timeout(120)
	void entitiesListingsListenersPersister() throws Exception {
		try (OssServer s = new OssServer(dir)) {
			OssVolume ov = new OssVolume("v1", s.api());
			OssStorage st = ov.openStorage("ns");
			st.newEntity("a").setContentAsString("x");
			assertEquals("x", st.getEntity("a").getContentAsString());
			// Writing through the key-based open replaces a's content, and the storage then counts
			// two versions.
			st.getEntity(EntityKey.valueOf("ns", "a"), 2).setContentAsString("y");
			assertEquals("y", st.getEntity("a").getContentAsString());
			assertEquals(2, st.getVersions(EntityKey.valueOf("ns", "a")).getCount());
			// Together with a this makes 61 entities, which the paged loop below must collect in
			// full.
			for (int i = 0; i < 60; i++) {
				st.newEntity("k" + i).setContentAsString("v" + i);
			}
			ResultPage<EntityKey> rp = st.searchRange(null, null);
			List<String> ids = new ArrayList<>();
			for (int p = 1; rp.gotoPage(p); p++) {
				rp.forEach(k -> ids.add(k.getId()));
			}
			assertEquals(61, ids.size());
			assertEquals(61, st.syncLately(new Date(0)).size());

			// a listener on "ab" and one on "b" both hear their own storage
			BlockingQueue<String> heard = new ArrayBlockingQueue<>(100);
			ov.openStorage("ab").addListener((e, storage) -> heard.add("ab:" + e.getKey().getId()));
			ov.openStorage("b").addListener((e, storage) -> heard.add("b:" + e.getKey().getId()));
			ov.openStorage("ab").newEntity("y").setContentAsString("y"); // ends a poll begun before "b"
			assertEquals("ab:y", heard.poll(30, TimeUnit.SECONDS));
			ov.openStorage("b").newEntity("z").setContentAsString("z");
			String e;
			// Loops until b:z arrives or a 30 s wait comes up empty; then e is null and the assert
			// after the loop fails.
			while ((e = heard.poll(30, TimeUnit.SECONDS)) != null && !e.equals("b:z")) {
				assertEquals("ab:y", e); // the event at the poll's timestamp may come again
			}
			assertEquals("b:z", e);

			StoragePersister<Item> sp = new StoragePersister<Item>(st, AnnotationMapper.getInstance(Item.class), Item.class);
			Item it = new Item();
			it.id = "i1";
			it.text = "first";
			// Each update and flush writes one version, first and then second, which gives the two
			// versions counted below.
			sp.update(it);
			sp.flush(it);
			it.text = "second";
			sp.update(it);
			sp.flush(it);
			// Cleanup and emptying the cache make get read i1 back from storage instead of from
			// memory.
			sp.cleanup();
			sp.getCache().removeAll();
			assertEquals("second", sp.get("i1").text);
			assertEquals(2, sp.getVersions(it.getPersistenceId()).getCount());

			// Removing through the storage deletes the object on the server, as the direct client
			// read confirms.
			assertTrue(st.removeEntity("a"));
			assertNull(s.api().getObject(null, "v1/ns/a"));
			ov.destroy();
		}
	}

	/** A flushed name and type keep the entity current, and opening an entity leaves it as it is. */
	@Test
	@Timeout(60)
	void flushedMetadataAndOpening() throws Exception {
		try (OssServer s = new OssServer(dir)) {
			OssStorage st = new OssVolume("v1", s.api()).openStorage("ns");
			OssEntity e = st.newEntity("n");
			e.setContentAsString("first");
			e.setName("名字");
			e.setType("text/plain");
			// After the flush, the write of third is expected to keep the name and type.
			e.flush();
			e.setContentAsString("third");
			EntityKey key = EntityKey.valueOf("ns", "n");
			// A second volume reopens the entity so its values come from the server, not from e.
			OssEntity opened = new OssVolume("v1", s.api()).openStorage("ns").getEntity(key, 2);
			assertEquals(List.of("名字", "text/plain", "third", 3),
					Arrays.asList(opened.getName(), opened.getType(), opened.getContentAsString(), st.getVersions(key).getCount()));

			Item it = new Item();
			it.id = "i1";
			it.text = "first";
			StoragePersister<Item> first = new StoragePersister<Item>(st, AnnotationMapper.getInstance(Item.class), Item.class);
			first.update(it);
			first.flush(it);
			// A second persister on a fresh storage updates the i1 the first one wrote, and the
			// version count is expected to grow to 2 rather than start again.
			StoragePersister<Item> sp = new StoragePersister<Item>(new OssVolume("v1", s.api()).openStorage("ns"),
					AnnotationMapper.getInstance(Item.class), Item.class);
			it.text = "second";
			sp.update(it);
			sp.flush(it);
			assertEquals(2, sp.getVersions(it.getPersistenceId()).getCount());
		}
	}
}
