package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norsato.tern.ext.AbstractPersisterTest.Item;
import com.norsato.tern.ext.AbstractPersisterTest.MapPersister;
import com.norsato.tern.util.Flushable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadFlusherTest {

	/**
	 * Polls every 10 ms for up to 3 s and returns quietly on timeout, leaving the assertion that
	 * follows to report the failure.
	 */
	static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
	}

	@Test
	void marksTwiceFlushesOnce() throws Exception {
		// per thread: a persister marks its cache entry on every update
		ThreadFlusher tf = new ThreadFlusher(0);
		MapPersister p = new MapPersister("T");
		p.setFlusher(tf);
		Item item = new Item(p.getNewId(), "a");
		p.update(item);
		item.text = "b";
		p.update(item);
		// Two updates of one item left a single mark, so one flush saves once, with the latest
		// text.
		tf.flush();
		assertEquals(1, p.saves);
		assertEquals("b", p.store.get(item.id.getId()));
		// Nothing was marked since, so a second flush saves nothing.
		tf.flush();
		assertEquals(1, p.saves);
		tf.destroy();

		// on a timer
		DaemonFlusher df = new DaemonFlusher(1);
		AtomicInteger count = new AtomicInteger();
		Flushable f = count::incrementAndGet;
		// The same flushable marked twice is flushed only once by the daemon.
		df.mark(f);
		df.mark(f);
		waitUntil(() -> count.get() > 0);
		// Stopped before the count is checked, so no later tick can add a call.
		df.destroy();
		assertEquals(1, count.get());
	}

	@Test
	void daemonFlushesStaleChainAndFailedItemStaysWithItsOwner() throws Exception {
		ThreadFlusher tf = new ThreadFlusher(1);
		List<Thread> calls = new CopyOnWriteArrayList<Thread>();
		Flushable failsOnce = () -> {
			calls.add(Thread.currentThread());
			// Only the first call throws.
			if (calls.size() == 1)
				throw new IOException("first flush fails");
		};
		tf.mark(failsOnce);
		// no flush call: the daemon flushes the chain once its mark is a second old
		waitUntil(() -> !calls.isEmpty());
		// The first call ran on the daemon's thread, not the test's.
		assertNotSame(Thread.currentThread(), calls.get(0));
		// the failed item goes back on the owner's chain, so the owner's flush retries it
		waitUntil(() -> {
			// Flushes again on each poll until the returned item has been retried.
			tf.flush();
			return calls.size() > 1;
		});
		tf.destroy();
		assertEquals(2, calls.size());
		assertSame(Thread.currentThread(), calls.get(1));
	}
}
