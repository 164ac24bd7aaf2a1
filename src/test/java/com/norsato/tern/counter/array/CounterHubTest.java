/*
 * Exercises counter hubs: inc, dec, set and compareAndSet, ranked tops, prefix, wildcard and range
 * listings, and the lately index, all on one DelayFlusher. The persisted helper runs the same
 * script against a folder-backed and a storage-backed hub, destroying and reopening to prove
 * values survive. Other tests wire a slave and a master over an in-process HTTP host for push,
 * migrate and collect. The last test drives the ranking list directly to show an item that keeps
 * its rank is not unlinked.
 */
package com.norsato.tern.counter.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.counter.LongCounter;
import com.norsato.tern.counter.ext.RemoteCounterSynchro;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.ext.RemoteLogSynchro;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.storage.fs.FsStorageVolume;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Shutdown;

import host.RemoteHost;

public class CounterHubTest {
	@TempDir
	File tmp;
	/**
	 * Shared by every hub a test opens; stopFlusher destroys it and unregisters it from Shutdown
	 * after each test.
	 */
	final DelayFlusher f = new DelayFlusher(60);

	@AfterEach
	public void stopFlusher() {
		f.destroy();
		Shutdown.unregister(f);
	}

	static List<String> ids(ResultPage<String> rp) {
		// Flattens a page into ids in page order, so each assertion checks order as well as
		// membership.
		return ResultPages.toList(rp, 0);
	}

	/** Counts, reads, tops and prefixes, then the same values after destroy and reopen. */
	void persisted(Function<Flusher, CounterHub<?>> open) {
		CounterHub<?> hub = open.apply(f);
		hub.setNodeId(1);
		Counter c = hub.createCounter("Views");
		c.inc("a");
		c.inc("a");
		c.inc("b", 5);
		c.dec("b");
		c.inc("ab");
		assertEquals(2, c.get("a"));
		assertEquals(4, c.get("b"));
		// Values are now b=4, a=2, ab=1, so tops run in descending count.
		assertEquals(List.of("b", "a", "ab"), ids(c.getTops(0)));
		assertEquals(List.of("a", "ab"), ids(c.startsWith("a")));
		// With argument 2 the listing runs past the prefix, so b follows ab in id order.
		assertEquals(List.of("a", "ab", "b"), ids(c.startsWith("a", 2)));
		c.inc("ab", 2);
		// With argument 16 the prefix matches come by count: ab is now 3, above a at 2.
		assertEquals(List.of("ab", "a"), ids(c.startsWith("a", 16)));
		assertEquals(List.of("a", "ab"), ids(c.searchRange("a", "ac")));
		assertTrue(c.compareAndSet("a", 2, 7));
		// a already holds 7 after the previous swap, so an expected value of 2 no longer matches.
		assertFalse(c.compareAndSet("a", 2, 8));
		assertEquals(4, c.set("b", 9)); // the old value
		assertEquals(List.of("b", "a", "ab"), ids(c.getTops(0)));
		assertTrue(c.remove("ab"));
		assertEquals(0, c.get("ab"));
		assertEquals(List.of("b", "a"), ids(c.getTops(1)));
		// The ids a, b and the removed ab were all touched since the epoch, giving three entries.
		assertEquals(3, ((NodeCounter<?>) c).getLately(new Date(0)).size());
		hub.destroy();
		// Destroy and flush before reopening, so the second hub reads what the first wrote.
		f.flush();

		hub = open.apply(f);
		// Lower-case "views" opens the counter created as "Views"; createTwiceAndWildcard also
		// shows names ignore case.
		c = hub.createCounter("views");
		assertEquals(7, c.get("a"));
		assertEquals(9, c.get("b"));
		assertEquals(List.of("b", "a"), ids(c.getTops(1)));
		c.removeAll();
		assertEquals(0, c.get("a"));
		assertEquals(List.of(), ids(c.getTops(0)));
	}

	@Test
	public void persistedInFolder() {
		persisted(f -> new SlaveCounterHub(tmp.getPath(), f, true));
	}

	@Test
	public void persistedInStorage() {
		persisted(f -> new MasterCounterHub(new FsStorageVolume(tmp.getPath(), "", f).openStorage("counters"), f));
	}

	/**
	 * A slave pushes to a master over HTTP under a namespace, a migrating slave starts from the
	 * master's total, and the master collects what the slave counted since.
	 */
	@Test
	public void slavePushesMasterCollects() throws Exception {
		MasterCounterHub master = new MasterCounterHub(new File(tmp, "m").getPath(), f, true);
		master.setNodeId(2);
		SlaveCounterHub slave = new SlaveCounterHub(new File(tmp, "s").getPath(), f, true);
		slave.setNodeId(1);
		// The namespace prefixes the counter name on the master, giving "shop.views" below.
		slave.setNamespace("shop");
		RemoteHost host = new RemoteHost(0);
		try {
			host.mount("/master", master);
			host.mount("/slave", slave);
			String url = "http://127.0.0.1:" + host.getPort();
			slave.setSyncUrls(List.of(url + "/master"));
			Counter sc = slave.createCounter("Views");
			sc.inc("a");
			sc.inc("a", 2);
			((LongCounter) sc).set("big", 3_000_000_000L);
			slave.synch();
			Counter mc = master.getCounter("shop.views");
			assertEquals(3, mc.get("a"));
			assertEquals(3_000_000_000L, ((LongCounter) mc).getLong("big"));
			// big at 3,000,000,000 outranks a at 3, so values beyond the int range keep their
			// order.
			assertEquals(List.of("big", "a"), ids(sc.getTops(0)));
			// the sync bookmarks "__synch_1" and "__collect_..." are not listed as counts
			assertEquals(List.of("a", "big"), ids(sc.startsWith("")));
			assertEquals(List.of(), ids(sc.startsWith("_")));

			SlaveCounterHub fresh = new SlaveCounterHub(new File(tmp, "s2").getPath(), f, true);
			fresh.setNodeId(3);
			fresh.setNamespace("shop");
			fresh.setSyncUrls(List.of(url + "/master"));
			fresh.setMigrate(true);
			// A migrating slave seeds from the master's total of 3, so its first increment returns
			// 4.
			assertEquals(4, fresh.createCounter("views").inc("a"));

			sc.inc("b");
			master.setCollectSlaves(List.of(url + "/slave"));
			master.collect();
			assertEquals(1, mc.get("b"));
			// a stays 3 after collect, so the count already pushed by synch is not added twice.
			assertEquals(3, mc.get("a"));
			assertEquals(List.of("big", "a", "b"), ids(mc.getTops(0)));
			assertEquals(List.of("a", "b", "big"), ids(mc.startsWith("")));
			assertEquals(List.of("a", "b", "big"), ids(mc.searchRange("", "c")));
		} finally {
			host.stop();
		}
	}

	/** removeAll empties the lately index too, so getLately and a later sync find no removed id. */
	@Test
	public void removeAllEmptiesLately() {
		NodeCounter<?> c = (NodeCounter<?>) new SlaveCounterHub(tmp.getPath(), f, true).createCounter("r");
		c.inc("a");
		c.removeAll();
		assertEquals(List.of(), c.getLately(new Date(0)));
	}

	/** The host started by RemoteHost.main takes a count and a log that another node pushes. */
	@Test
	public void hostMainTakesPushes() throws Exception {
		int port;
		// Opening and closing a socket on port 0 yields a free port for the host to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Started with a port and a folder; the test then reaches its counter endpoint at /counter
		// and its log endpoint at /logger.
		RemoteHost.main(new String[] { String.valueOf(port), new File(tmp, "host").getPath() });
		String url = "http://127.0.0.1:" + port;
		SlaveCounterHub slave = new SlaveCounterHub(new File(tmp, "s").getPath(), f, true);
		slave.setNodeId(1);
		slave.setSyncUrls(List.of(url + "/counter"));
		slave.createCounter("views").inc("a", 3);
		slave.synch();
		assertEquals(3, new RemoteCounterSynchro(TransportFactory.getTransport(url + "/counter", null, null)).get("views", "a"));
		RemoteLogSynchro logs = new RemoteLogSynchro(TransportFactory.getTransport(url + "/logger", null, null));
		logs.synch("Audit", List.of(new Log("42", 0, "bob", "ADD", "x", null, new Date())));
		assertEquals(1, logs.lately("Audit", new Date(0)).size());
	}

	@Test
	public void createTwiceAndWildcard() {
		SlaveCounterHub hub = new SlaveCounterHub(tmp.getPath(), f, true);
		Counter c = hub.createCounter("w");
		assertTrue(c == hub.createCounter("W"));
		c.inc("a2b");
		// With argument 4, "_" matches any one character: a_b finds a2b, while x_ matches no id.
		assertEquals(List.of("a2b"), ids(c.startsWith("a_b", 4)));
		assertEquals(List.of(), ids(c.startsWith("x_", 4)));
		c.inc("a1b");
		c.inc("a2c");
		c.inc("zz");
		// Sorted before comparing because only membership is asserted, not the order.
		assertEquals(List.of("a1b", "a2b"), ids(c.startsWith("a_b", 4)).stream().sorted().toList());
	}

	/** An item whose total changes but keeps its place in the ranking is never unlinked, so top readers always see it. */
	@Test
	public void inPlaceChangeKeepsItemLinked() {
		int[] unlinks = { 0 };
		// Sentinels at Long.MAX_VALUE and Long.MIN_VALUE bound the list, so every real item has a
		// neighbour on both sides.
		ArrayCounterItem head = new ArrayCounterItem(null, Long.MAX_VALUE);
		ArrayCounterItem tail = new ArrayCounterItem(null, Long.MIN_VALUE);
		head.after = tail;
		tail.before = head;
		ArrayCounterItem b = new ArrayCounterItem("b", 3) {
			void remove() {
				unlinks[0]++;
				super.remove();
			}
		};
		new ArrayCounterItem("a", 5).addAfter(head);
		new ArrayCounterItem("c", 1).addBefore(tail);
		// tail.before is c here, so b lands between a (5) and c (1).
		b.addBefore(tail.before);
		b.value = 4; // stays between 5 and 1
		b.orderUp();
		b.value = 2;
		b.orderDown();
		assertEquals(0, unlinks[0]);
		// b is still second: head, a, b.
		assertEquals("b", head.after.after.id);
	}
}
