package com.norsato.tern.counter.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ResultPage;
import com.norsato.tern.counter.ext.RemoteCounterSynchro;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.util.BackgroundExecutor;

import host.RemoteHost;

public class SqlCounterTest {
	@TempDir
	File tmp;

	static List<String> ids(ResultPage<String> rp) {
		return ResultPages.toList(rp, 0);
	}

	/** Counts flushed to a SQLite file, read back by a new hub; tops, prefixes and set. */
	@Test
	public void countsOnSqlite() {
		String db = new File(tmp, "c.db").getPath();
		CounterHub hub = new CounterHub(new BackgroundExecutor(1, 1));
		hub.setFlushInterval(1);
		NodeCounter c = new NodeCounter(db, "hits", hub);
		for (int i = 0; i < 3; i++) {
			c.inc("x");
		}
		assertEquals(0, c.set("y", 9)); // the old value, as the other counters
		for (int i = 0; i < 200; i++) {
			c.inc("k" + i, i + 1);
		}
		List<String> tops = ids(c.getTops(0));
		assertEquals(202, tops.size());
		assertEquals(List.of("k199", "k198"), tops.subList(0, 2));
		assertEquals("k0", tops.get(tops.size() - 1));
		c.remove("k199");
		assertEquals(0, c.get("k199"));
		hub.destroy();

		hub = new CounterHub(new BackgroundExecutor(1, 1));
		hub.setFlushInterval(1);
		c = new NodeCounter(db, "hits", hub);
		assertEquals(3, c.get("x"));
		assertEquals(9, c.get("y"));
		for (int i = 0; i < 199; i++) {
			assertEquals(i + 1, c.get("k" + i));
		}
		assertEquals(List.of("k198", "k197"), ids(c.getTops(0)).subList(0, 2));
		assertEquals(List.of("k1", "k10"), ids(c.startsWith("k1")).subList(0, 2));
		hub.destroy();
	}

	/**
	 * Hub a pushes its counts over HTTP to hub b: b keeps them after a reopen, and a's sync
	 * bookmark does not become a counter on b.
	 */
	@Test
	public void syncKeptAfterReopen() throws Exception {
		String db = new File(tmp, "b.db").getPath();
		CounterHub a = new CounterHub(new BackgroundExecutor(1, 1)), b = new CounterHub(new BackgroundExecutor(1, 1));
		a.setNodeId("01");
		b.setNodeId("02");
		a.setFlushInterval(60);
		b.setFlushInterval(60);
		NodeCounter ca = new NodeCounter(new File(tmp, "a.db").getPath(), "hits", a), cb = new NodeCounter(db, "hits", b);
		RemoteHost host = new RemoteHost(0);
		try {
			host.mount("/b", new RemoteSupport() {
				public MapperSet getMappers() {
					return RemoteCounterSynchro.getMappers();
				}

				public Methods<Caller> getAuthMethods() {
					return b.getMethods();
				}

				public Methods<Caller> getNotAuthMethods() {
					return null;
				}
			});
			a.setSynchro(new RemoteCounterSynchro(TransportFactory.getTransport("http://127.0.0.1:" + host.getPort() + "/b", null, null)));
			ca.inc("x", 2);
			cb.inc("x");
			a.flush();
			b.flush();
			a.synch();
			assertEquals(3, cb.get("x"));
			Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the bookmark is stored in a later second
			a.flush();
			a.synch(); // sends the bookmark "__synch_01"
			assertEquals(List.of("x"), ids(cb.getTops(0)));
		} finally {
			host.stop();
		}
		b.destroy();
		CounterHub r = new CounterHub(new BackgroundExecutor(1, 1));
		r.setFlushInterval(60);
		assertEquals(3, new NodeCounter(db, "hits", r).get("x"));
		r.destroy();
	}

	/** A counter whose name holds a hyphen keeps its counts in its table. */
	@Test
	public void hyphenatedNameKeepsCounts() {
		String db = new File(tmp, "h.db").getPath();
		CounterHub hub = new CounterHub(new BackgroundExecutor(1, 1));
		hub.setFlushInterval(1);
		new NodeCounter(db, "page-views", hub).inc("x", 4);
		hub.destroy();

		hub = new CounterHub(new BackgroundExecutor(1, 1));
		hub.setFlushInterval(1);
		assertEquals(4, new NodeCounter(db, "page-views", hub).get("x"));
		hub.destroy();
	}

	/** An entry lowered but still above the next one keeps its place and is never unlinked. */
	@Test
	public void inPlaceDecreaseKeepsEntryLinked() {
		int[] unlinks = { 0 };
		DistributeCounter.DistributeItem tail = new DistributeCounter.DistributeItem(0, null, null, Integer.MIN_VALUE);
		DistributeCounter.DistributeItem c = new DistributeCounter.DistributeItem(0, "c", null, 1);
		DistributeCounter.DistributeItem b = new DistributeCounter.DistributeItem(0, "b", null, 3) {
			protected void remove() {
				unlinks[0]++;
				super.remove();
			}
		};
		b.after = c;
		c.before = b;
		c.after = tail;
		tail.before = c;
		tail.after = tail;
		b.value = 2;
		b.orderDown();
		assertEquals(0, unlinks[0]);
		assertEquals(c, b.after);
	}
}
