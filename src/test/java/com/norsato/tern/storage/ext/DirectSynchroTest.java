/*
 * Tests that a DirectSynchro copies entities from volume A into volume B, both through explicit
 * pull passes and through pushed change events, and checks that a pass cut short by a thread
 * interrupt is completed by a later pass. The last test checks listener replacement on an
 * ElfinVolume. Each test gets two fresh file-system volumes under a temporary directory, with
 * server ids 1 and 2 and one shared flusher, and all three are destroyed after the test. Tests
 * that set the interrupt flag clear it in a finally block, so the retry and later tests run
 * uninterrupted.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.Poll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.elfin.ElfinVolume;
import com.norsato.tern.storage.fs.FsStorage;
import com.norsato.tern.storage.fs.FsStorageVolume;

/** J6: sync between two volumes, by pull and by pushed events. */
public class DirectSynchroTest {

	@TempDir
	File m_Dir;
	DelayFlusher m_Flusher;
	FsStorageVolume m_A, m_B;

	/**
	 * Waits for changes that arrive asynchronously through events; the supplier gives the failure
	 * message if the condition never holds.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		Poll.until(20000, done, () -> "timed out");
	}

	/**
	 * Returns null for a missing entity instead of failing, so assertions can check that an entity
	 * is absent.
	 */
	static String text(Storage st, String id) {
		Entity e = st.getEntity(id);
		return e == null ? null : e.getContentAsString();
	}

	@BeforeEach
	void open() {
		m_Flusher = new DelayFlusher(120, 60);
		m_A = new FsStorageVolume(new File(m_Dir, "a").getPath(), "k", m_Flusher);
		m_A.setServerId(1);
		m_B = new FsStorageVolume(new File(m_Dir, "b").getPath(), "k", m_Flusher);
		m_B.setServerId(2);
	}

	@AfterEach
	void close() {
		// The volumes are destroyed before the flusher they share.
		m_A.destroy();
		m_B.destroy();
		m_Flusher.destroy();
	}

	@Test
	public void syncByLatelyRemovalAndEvents() throws Exception {
		FsStorage a = m_A.openStorage("t");
		for (String id : new String[] { "x", "y", "z" })
			a.newEntity(id).setContentAsString("v-" + id);
		DirectSynchro ds = new DirectSynchro(m_B, List.of(m_A));
		ds.setSyncIdle(false);
		ds.setSyncMaxCount(-1);
		ds.sync(m_A);
		FsStorage b = m_B.openStorage("t");
		for (String id : new String[] { "x", "y", "z" }) {
			assertEquals("v-" + id, text(b, id));
			// Versions are compared as well as content, so the copy must keep the source's
			// version.
			assertEquals(a.getEntity(id).getVersion(), b.getEntity(id).getVersion());
		}

		a.removeEntity("y");
		// A removal on A must reach B on the next pull pass.
		ds.sync(m_A);
		assertNull(b.getEntity("y"));

		// Once events are enabled, a new entity on A reaches B with no sync call, so the test
		// polls instead of asserting at once.
		ds.setEventEnabled(true);
		a.newEntity("w").setContentAsString("pushed");
		await(() -> "pushed".equals(text(b, "w")));
	}

	@Test
	public void syncBySearchLatelyTellsStandbyAndSendsRemoval() throws Exception {
		FsStorage a = m_A.openStorage("t");
		a.newEntity("x").setContentAsString("one");
		DirectSynchro ds = new DirectSynchro(m_B, List.of(m_A));
		ds.setSyncIdle(false);
		// Collects each VolumeSynchro passed to the standby callback.
		List<VolumeSynchro> ready = new CopyOnWriteArrayList<VolumeSynchro>();
		ds.standby(ready::add);
		ds.sync(m_A);
		assertEquals("one", text(m_B.openStorage("t"), "x"));
		// The first pass copied x, so the standby callback has not been called yet.
		assertEquals(0, ready.size());
		// The next pass finds nothing new, so the standby node is told.
		ds.sync(m_A);
		assertEquals(1, ready.size());

		a.removeEntity("x");
		ds.sync(m_A);
		assertNull(m_B.getStorage("t").getEntity("x"));
	}

	@Test
	public void interruptedWindowedSearchResumesAtTheLastSyncedKey() throws Exception {
		// Two keys three days old, copied into the source with that old update time.
		FsStorage a = m_A.openStorage("t"), src = m_A.openStorage("src");
		// 3 × 86400000 ms = 259200000 ms, three days before now.
		Date old = new Date(System.currentTimeMillis() - 3 * 86400000L);
		for (String id : new String[] { "x", "y" }) {
			// Names only, so the interrupted pass reads no content from the source.
			Entity real = src.newEntity(id);
			real.setName("n-" + id);
			real.flush();
			// The proxy forwards every call to the real entity except getLastupdate, which returns
			// the old date, so the synced copy looks three days old.
			Entity aged = (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[] { Entity.class },
					(p, m, args) -> "getLastupdate".equals(m.getName()) ? old : m.invoke(real, args));
			a.sync(new SimpleSyncEntity(EntityKey.valueOf("t", id), real.getVersion(), old, 4) {
				@Override
				public Entity getEntity() { return aged; }
			});
		}
		// The resume time lies before them, so the search runs in a bounded window.
		m_B.openStorage("t").setResyncTime(a.getNodeId(), new Date(old.getTime() - 60000));
		DirectSynchro ds = new DirectSynchro(m_B, List.of(m_A));
		// The first search runs with the interrupt flag set; the second, run after the flag is
		// cleared, must still bring both names into B.
		Thread.currentThread().interrupt();
		try {
			ds.syncBySearcheLately(m_A, "t", 0);
		} finally {
			Thread.interrupted();
		}
		ds.syncBySearcheLately(m_A, "t", 0);
		assertEquals("n-x", m_B.getStorage("t").getEntity("x").getName());
		assertEquals("n-y", m_B.getStorage("t").getEntity("y").getName());
	}

	@Test
	public void interruptedSyncAgainLeavesTheHourToRecheck() throws Exception {
		FsStorage a = m_A.openStorage("t"), b = m_B.openStorage("t");
		a.newEntity("x").setName("n-x");
		a.getEntity("x").flush();
		DirectSynchro ds = new DirectSynchro(m_B, List.of(m_A));
		ds.setSyncRepeat(1);
		// The interrupted pass must not mark this hour as rechecked.
		Thread.currentThread().interrupt();
		try {
			// This pass runs interrupted; the uninterrupted pass below must still copy x, which it
			// can only do if this pass left the hour unmarked.
			ds.syncAgainByLately(a, b, new Date());
		} finally {
			Thread.interrupted();
		}
		ds.syncAgainByLately(a, b, new Date());
		assertEquals("n-x", b.getEntity("x").getName());
	}

	@Test
	public void elfinSetListenerReplacesTheOldOne(@TempDir File dir) throws Exception {
		ElfinVolume ev = new ElfinVolume("ev", dir.getPath(), m_Flusher);
		ev.setServerId(1);
		List<String> first = new CopyOnWriteArrayList<String>(), marker = new CopyOnWriteArrayList<String>();
		Listener l1 = (e, s) -> first.add(e.getKey().getId());
		// setListener returns the listener it replaces: null the first time, then l1 when it is
		// replaced by null.
		assertNull(ev.setListener(l1));
		assertSame(l1, ev.setListener(null));
		ev.addListener((e, s) -> marker.add(e.getKey().getId()));
		ev.openStorage("t").newEntity("x").setContentAsString("v");
		await(() -> marker.contains("x"));
		// l1 was removed, so it saw nothing, while the listener added through addListener received
		// x.
		assertTrue(first.isEmpty());
		// This volume is not a field, so it is cleaned up and destroyed here rather than in
		// close().
		ev.getStorage("t").cleanup();
		ev.destroy();
	}
}
