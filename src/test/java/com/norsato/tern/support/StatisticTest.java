/*
 * Tests AbstractStatistic through the Hits subclass. It checks per-hour, per-kind counter names,
 * that the hour prefix stays whole while an older statistic lists, and that counts made on several
 * threads add up, including the sliced per-period counts. Hits records each hit through hitTicker
 * and counts it in m_Ok.
 */
package com.norsato.tern.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.counter.Counter;

public class StatisticTest {

	/** A user of the base class: counts hits and their successes. */
	static class Hits extends AbstractStatistic {
		Hits(Counter counter) {
			super(counter);
		}

		void hit(String classify, int city) {
			hitTicker(classify, city);
			m_Ok.inc();
		}
	}

	@TempDir
	Path tmp;

	static String prefixNow() {
		// Rounds the current time down to a multiple of the hour, then formats it as yyyyMMddHH
		// followed by a dot. For example, 14:37 gives a prefix ending in "14.".
		long h = TickerElement.HOUR_MILLS;
		return new SimpleDateFormat("yyyyMMddHH").format(new Date(System.currentTimeMillis() / h * h)) + '.';
	}

	@Test
	void hitsArePerHourAndPerKind() {
		SimpleDataHub hub = new SimpleDataHub(tmp.resolve("hub").toString(), "");
		hub.setCounterPath("counters");
		Hits hits = new Hits(hub.createCounter("ticker"));
		String prefix = prefixNow();
		for (int i = 0; i < 3; i++)
			hits.hit("a", 1);
		// The second value is written as four hex digits: 1 gives "0001" and 0x2f gives "002f".
		hits.hit("b", 0x2f);
		List<String> names = hits.getByHour();
		// The listing gives the names in order, "a" before "b", each after the hour prefix.
		assertEquals(List.of(prefix + "a.0001", prefix + "b.002f"), names);
		assertEquals(3, hits.get(prefix + "a.0001"));
		assertEquals(4, hits.getOk());
		DataHubTest.shutdown(hub);
	}

	/**
	 * The hour prefix stays whole while a statistic built an hour earlier (no executor, so its
	 * hour never moves) lists its hits.
	 */
	@Test
	void prefixTimeWhileAnOlderStatisticLists() throws Exception {
		SimpleDataHub hub = new SimpleDataHub(tmp.resolve("hub").toString(), "");
		hub.setCounterPath("counters");
		Hits old = new Hits(hub.createCounter("ticker"));
		// Moving m_LastHour back makes this statistic's hour one behind the clock.
		old.m_LastHour -= 1;
		String before = prefixNow();
		Set<String> seen = ConcurrentHashMap.newKeySet();
		Thread lister = new Thread(() -> {
			for (int n = 0; n < 20000; n++)
				old.getByHour();
		});
		lister.start();
		// While the lister runs, the main thread collects every prefix that genPrefixTime returns.
		while (lister.isAlive())
			seen.add(TickerElement.genPrefixTime());
		seen.remove(before);
		// The prefixes from before and after are removed in case the hour changes during the run.
		// Anything left is a prefix that was not whole.
		seen.remove(prefixNow());
		assertTrue(seen.isEmpty(), seen.toString());
		DataHubTest.shutdown(hub);
	}

	/** Hits from several threads are all counted, and slices add up to the total. */
	@Test
	void hitsFromSeveralThreads() throws Exception {
		// The counter is null, so the test uses only the in-memory m_Ok and m_Fail counts.
		Hits hits = new Hits(null);
		Thread[] ts = new Thread[4];
		for (int t = 0; t < ts.length; t++) {
			ts[t] = new Thread(() -> {
				for (int n = 0; n < 250000; n++)
					(n % 5 == 0 ? hits.m_Fail : hits.m_Ok).inc();
			});
			ts[t].start();
		}
		long sliced = 0;
		for (Thread t : ts)
			while (t.isAlive()) {
				// Each slice moves the OKs counted so far into the per-period value, and the loop
				// adds them up while the threads run.
				hits.m_Ok.slice();
				sliced += hits.getOkPer();
			}
		// One last slice after every thread has ended catches the rest, so the slices add up to
		// 800000.
		hits.m_Ok.slice();
		sliced += hits.getOkPer();
		assertEquals(List.of(800000, 200000, 800000), List.of(hits.getOk(), hits.getFail(), (int) sliced));
	}
}
