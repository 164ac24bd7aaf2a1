/*
 * Tests loggers kept by a logger hub, either in a folder or in a storage volume, and logs synced
 * between two hubs over HTTP. All hubs and loggers in a test share one delayed flusher; after each
 * test it is destroyed and taken off the shutdown list. The persistence check writes logs, marks
 * one, pushes one target past 1000 logs and flushes. It then opens a new hub on the same place and
 * expects the same logs, the mark and the target count.
 */
package com.norsato.tern.log.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;
import com.norsato.tern.storage.fs.FsStorageVolume;
import com.norsato.tern.log.ext.RemoteLogSynchro;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.util.Shutdown;

import host.RemoteHost;

public class LoggerHubTest {
	@TempDir
	File tmp;
	/**
	 * Shared by every hub and logger in a test; the tests call flush themselves instead of waiting
	 * for its delay.
	 */
	final DelayFlusher f = new DelayFlusher(60);

	@AfterEach
	public void stopFlusher() {
		f.destroy();
		Shutdown.unregister(f);
	}

	static List<Log> logs(ResultPage<Log> rp) {
		return ResultPages.toList(rp, 0);
	}

	/** Logs of a target newest first, by time range, marked, past 1000 of one target, reopened. */
	void persisted(Function<Integer, LoggerHub> open) {
		// The function opens a hub with the given server id, so the folder and storage variants
		// share this body.
		LoggerHub hub = open.apply(1);
		Logger lg = hub.createLogger("Audit");
		Date t0 = new Date();
		lg.writeLog("42", "bob", "MODIFY", "price", "n1");
		lg.writeLog(42, 2, "bob", "ADD", "x", "n2");
		lg.writeLog("42", "bob", "DELETE", "y", "n3");
		List<Log> got = logs(lg.getLogs("42"));
		// A target reads newest first, and the log written with version 2 is kept apart from the
		// plain target, so "42" holds only DELETE and MODIFY.
		assertEquals(List.of("DELETE", "MODIFY"), List.of(got.get(0).getAction(), got.get(1).getAction()));
		assertEquals("ADD", logs(lg.getLogs(42, 2)).get(0).getAction());
		// The range runs from before the first write to one second past now, so both plain logs of
		// "42" fall inside it.
		assertEquals(2, logs(lg.searchLogs("42", t0, new Date(System.currentTimeMillis() + 1000))).size());
		got.get(1).mark(Log.MARKED_3);
		// 1001 logs push one target past 1000, and the first page starts with the newest one,
		// "1000".
		for (int i = 0; i < 1001; i++) {
			lg.writeLog("big", "bob", "ADD", String.valueOf(i), null);
		}
		assertEquals(1001, lg.getLogs("big").getCount());
		ResultPage<Log> big = lg.getLogs("big");
		big.gotoPage(1);
		assertEquals("1000", big.next().getWhat());
		f.flush();
		f.flush();

		hub = open.apply(1);
		// The name is lower case here but "Audit" above, and the same logs are expected, so logger
		// names match regardless of case.
		lg = hub.createLogger("audit");
		got = logs(lg.getLogs("42"));
		assertEquals(2, got.size());
		assertTrue(got.get(1).isMarked(Log.MARKED_3));
		assertEquals(1001, lg.getLogs("big").getCount());
		// Three targets: the plain "42", the 42 written with version 2, and "big".
		assertEquals(3, ((ArrayLogger) lg).getTargets().getCount());
	}

	@Test
	public void persistedInFolder() {
		persisted(id -> new LoggerHub(tmp.getPath(), f, id));
	}

	@Test
	public void persistedInStorage() {
		persisted(id -> new LoggerHub(new FsStorageVolume(tmp.getPath(), "", f).openStorage("logs"), f, id));
	}

	@Test
	public void standaloneLoggerPastOneThousand() {
		ArrayLogger lg = new ArrayLogger("solo", new File(tmp, "solo").getPath() + File.separator, f);
		for (int i = 0; i < 1001; i++) {
			lg.writeLog(7, "bob", "ADD", String.valueOf(i));
		}
		assertEquals(1001, lg.getLogs(7).getCount());
	}

	/** Logs pushed up to and pulled down from a hub over HTTP; two logs of one millisecond both arrive. */
	@Test
	public void syncWithHub() throws Exception {
		// Hub b is served at /logs and creates the loggers it is sent; hub a pushes to and pulls
		// from that URL.
		LoggerHub a = new LoggerHub(new File(tmp, "a").getPath(), f, 1);
		LoggerHub b = new LoggerHub(new File(tmp, "b").getPath(), f, 2);
		b.setCreateBySync(true);
		RemoteHost host = new RemoteHost(0);
		try {
			host.mount("/logs", b);
			String url = "http://127.0.0.1:" + host.getPort() + "/logs";
			a.setSyncUrl(url);
			Logger la = a.createLogger("Audit");
			Date now = new Date();
			la.writeLog(new Log("42", 0, "bob", "ADD", "x", "n1", now));
			la.writeLog(new Log("42", 0, "bob", "ADD", "y", "n2", now));
			la.writeLog("43", "bob", "MODIFY", "z", null);
			a.syncUp();
			Logger lb = b.getLogger("audit");
			assertEquals(2, lb.getLogs("42").getCount());
			assertEquals(1, lb.getLogs("43").getCount());
			// Writing again on hub b a log stamped by server 1 must give at least one copy b's
			// server id 2.
			lb.writeLog(logs(la.getLogs("43")).get(0)); // a log stamped by server 1, written again on 2
			assertTrue(logs(lb.getLogs("43")).stream().anyMatch(l -> 2 == l.getServerId()));

			lb.writeLog("44", "ann", "ADD", "w", null);
			a.syncDown();
			assertEquals("ann", logs(la.getLogs("44")).get(0).getAuthor());

			// A logger name is matched regardless of case, as createLogger stores it.
			RemoteLogSynchro direct = new RemoteLogSynchro(TransportFactory.getTransport(url, null, null));
			direct.synch("Mixed", List.of(new Log("1", 0, "c", "ADD", "a", null, now)));
			direct.synch("Mixed", List.of(new Log("1", 0, "c", "ADD", "b", null, new Date(now.getTime() + 1))));
			// The two direct pushes, one millisecond apart, both land under the lower-case name,
			// and lately from time zero returns both.
			assertEquals(2, b.getLogger("mixed").getLogs("1").getCount());
			assertEquals(2, direct.lately("Mixed", new Date(0)).size());
		} finally {
			host.stop();
		}
	}
}
