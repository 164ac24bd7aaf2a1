/*
 * Stores a versioned configuration bean through a hub backed by a filesystem volume. The test
 * reads the bean back with the cache emptied, writes a newer version, and checks that a write
 * carrying an older version is rejected. It also checks the change log and the watcher events. The
 * volume and the hub share one delayed flusher, which is flushed before the volume and then the
 * flusher are destroyed.
 */
package com.norsato.tern.configure;

import com.norsato.tern.Poll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.configure.impl.ConfigureHubStorage;
import com.norsato.tern.exception.VersionConflict;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.fs.FsStorageVolume;

/** J20: configuration objects with versions, a change log and watchers. */
public class ConfigureHubStorageTest {

	/**
	 * The round trip must keep these two annotated fields, a string and an int; the version field
	 * comes from AbstractConfigure.
	 */
	public static class Cfg extends AbstractConfigure {
		@Resource String url;
		@Resource int n;
	}

	@Test
	public void putGetLogsStaleVersionAndWatcher(@TempDir File tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(120, 60);
		FsStorageVolume vol = new FsStorageVolume(tmp.getPath(), "k", flusher);
		vol.setServerId(1);
		ConfigureHubStorage h = new ConfigureHubStorage(vol, "cfg");
		h.setAnnotateEnabled(true);
		// With versioning on, each put returns a version string, and a put whose bean holds an
		// older version is refused.
		h.setVersioned(true);
		List<String> changed = new CopyOnWriteArrayList<String>();
		// Each event is recorded as operation, id and class name. A CopyOnWriteArrayList lets the
		// test thread read the list while an event may be added.
		h.addWatcher((op, bid, clazz) -> {
			changed.add(op + " " + bid + " " + clazz);
			return Watcher.ACTION.CONTINUE;
		});
		// Idle entries are trimmed after a week, counted in seconds.
		assertEquals(7 * 24 * 3600, h.getCache().getTimeout());

		Cfg cfg = new Cfg();
		cfg.url = "http://127.0.0.1/";
		cfg.n = 3;
		String v1 = h.put("b1", cfg, Cfg.class, null, "init");
		// Emptying the cache makes the next get read from storage instead of returning the cached
		// object.
		h.getCache().removeAll();
		Cfg back = h.get("b1", Cfg.class);
		assertEquals(cfg.url, back.url);
		assertEquals(3, back.n);
		assertEquals(v1, back.getConfigureVersion());

		back.n = 4;
		h.put("b1", back, Cfg.class, null, "more");
		Cfg stale = new Cfg();
		// Storage now holds the version written by the second put, so a bean still carrying v1
		// must fail with VersionConflict.
		stale.setConfigureVersion(v1);
		assertThrows(VersionConflict.class, () -> h.put("b1", stale, Cfg.class, null, "stale"));

		ResultPage<ConfigureLog> logs = h.getLogs("b1", Cfg.class, null);
		assertEquals(2, logs.getCount());
		// Two puts succeeded, init and more, and the stale one logged nothing. Page 1 opens with
		// the later note.
		logs.setPage(1);
		ConfigureLog log = logs.next();
		assertEquals("more", log.getNote());
		assertNull(log.getOperator());

		// The event may arrive after put returns, so the test polls for up to 20 seconds.
		Poll.until(20000, () -> changed.contains("CHANGED b1 Cfg"), () -> "no watcher event: " + changed);
		flusher.flush();
		vol.destroy();
		flusher.destroy();
	}
}
