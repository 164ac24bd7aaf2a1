/*
 * Tests the pooling helpers under single- and multi-threaded use: an ArrayPool of string
 * resources, a RecycleBin that chains idle Node objects, and an OverloadLimit that caps concurrent
 * users. Several tests block a second thread inside poll or use, spin until that thread is parked,
 * and only then act from the main thread. This order makes the outcome depend on the pool's queue
 * handling rather than on thread timing.
 */
package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.*;

import com.norsato.tern.exception.TimeoutException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** J12: object pool, recycle bin and the overload limiter. */
class ArrayPoolTest {
	/**
	 * Link type for the bin: recycle chains one node to the next, and recycleUsing unhooks the
	 * follower and returns it, clearing next so a reused node carries no stale link.
	 */
	static class Node implements Recyclable {
		Recyclable next;

		public Recyclable recycleNext() {
			return next;
		}

		public Recyclable recycle(Recyclable n) {
			return next = n;
		}

		public Recyclable recycleUsing() {
			Recyclable n = next;
			next = null;
			return n;
		}
	}

	@Test
	void poolRecycleAndOverloadLimit() throws Exception {
		ArrayPool<String> pool = new ArrayPool<>("p");
		pool.create(List.of("r1", "r2"));
		// The queue timeout is in seconds here: the third poll below must wait at least 0.9 s
		// before giving up.
		pool.setQueueTimeout(1);
		String a = pool.poll();
		assertEquals(Set.of("r1", "r2"), Set.of(a, pool.poll()));
		long t = System.nanoTime();
		// Both resources are out, so this poll waits out the timeout and returns null instead of
		// throwing.
		assertNull(pool.poll());
		assertTrue(System.nanoTime() - t >= 900_000_000L);
		pool.offer(a);
		assertSame(a, pool.poll());

		RecycleBin<Node> bin = new RecycleBin<Node>(Node.class) {
			protected Node onCreate() {
				return new Node();
			}
		};
		Node n1 = bin.reuse(), n2 = bin.reuse();
		bin.recycle(n1);
		bin.recycle(n2);
		// The bin hands back the most recently recycled node first (n2, then n1); the third reuse
		// finds the chain empty and builds a node with onCreate.
		assertSame(n2, bin.reuse());
		assertSame(n1, bin.reuse());
		assertNotNull(bin.reuse());

		OverloadLimit limit = new OverloadLimit("l", 1);
		limit.setTimeout(100);
		// The limit allows one user, so the async use below must time out while this token is
		// held; the token must be passed back to unuse.
		Object token = limit.use();
		CompletableFuture<Throwable> other = CompletableFuture.supplyAsync(() -> {
			try {
				limit.unuse(limit.use());
				return null;
			} catch (Throwable e) {
				return e;
			}
		});
		assertInstanceOf(TimeoutException.class, other.get(2, TimeUnit.SECONDS));
		limit.unuse(token);
		// With the token returned, a fresh use succeeds at once.
		limit.unuse(limit.use());
	}

	/** Returned resources must not lower the count of waiting callers a second time. */
	@Test
	void waitingLimitHoldsAfterReturns() throws Exception {
		ArrayPool<String> pool = new ArrayPool<String>("q") {
			protected String onCreateElement() {
				return "new";
			}
		};
		pool.create(List.of("r"));
		pool.setQueueTimeout(2);
		pool.setQueueLengthMax(1);
		// offerEmpty gives back the in-process slot without its resource, so the next poll has to
		// build one with onCreateElement, giving "new".
		pool.offer(pool.poll());
		pool.poll();
		pool.offerEmpty(pool.m_InProcess[0]);
		String held = pool.poll();
		assertEquals("new", held);

		AtomicReference<String> got = new AtomicReference<>();
		Thread waiter = new Thread(() -> got.set(pool.poll()));
		waiter.start();
		// Wait until the waiter is parked in a timed wait, so it already fills the one waiting
		// place; isAlive ends the loop if the thread finished early.
		while (waiter.isAlive() && waiter.getState() != Thread.State.TIMED_WAITING) {
			Thread.onSpinWait();
		}
		long t = System.nanoTime();
		assertNull(pool.poll());
		// With one caller waiting and the limit at 1, this call is refused instead of waiting two
		// seconds.
		assertTrue(System.nanoTime() - t < 500_000_000L, "a caller over the waiting limit must be turned away at once");
		pool.offer(held);
		waiter.join(3000);
		assertSame(held, got.get());
	}

	/** With no timeout, a waiter woken by unuse gets the slot instead of counting itself twice in the queue. */
	@Test
	void untimedWaiterGetsFreedSlot() throws Exception {
		OverloadLimit limit = new OverloadLimit("u", 1);
		Object token = limit.use();
		CompletableFuture<Object> got = new CompletableFuture<>();
		Thread waiter = new Thread(() -> {
			try {
				got.complete(limit.use());
			} catch (Throwable e) {
				got.complete(e);
			}
		});
		waiter.start();
		while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
			Thread.onSpinWait();
		}
		limit.unuse(token);
		// The untimed waiter wakes on unuse and gets the limit itself back as its token.
		assertSame(limit, got.get(2, TimeUnit.SECONDS));
		assertEquals(0, limit.getInQueue());
	}

	/** A slot whose resource cannot be built goes back to the pool for the next caller. */
	@Test
	void failedCreateReturnsSlot() {
		AtomicInteger calls = new AtomicInteger();
		ArrayPool<String> pool = new ArrayPool<String>(1, "c") {
			protected String onCreateElement() {
				if (calls.incrementAndGet() == 1)
					throw new IllegalStateException("backend down");
				return "r";
			}
		};
		// The pool has one slot and no initial elements, so the first poll must build a resource
		// and gets the exception.
		pool.setQueueTimeout(1);
		assertThrows(IllegalStateException.class, pool::poll);
		assertEquals("r", pool.poll());
	}
}
