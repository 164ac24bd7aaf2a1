package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsato.tern.exception.CacheOverflow;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CacheTest {

	@Test
	void evictsLeastRecentlyUsedAndLoadsOnce() {
		Cache<String, String> cache = new Cache<String, String>(String.class, 3, "t");
		cache.put("a", "A");
		cache.put("b", "B");
		cache.put("c", "C");
		// Reading "a" makes it recent, so adding "d" over the capacity of 3 evicts "b", not "a".
		assertEquals("A", cache.get("a"));
		cache.put("d", "D");
		assertNull(cache.get("b"));
		assertEquals("A", cache.get("a"));
		assertEquals(3, cache.size());

		AtomicInteger loads = new AtomicInteger();
		Cache.Loader<String, String> loader = k -> k + loads.incrementAndGet();
		assertEquals("x1", cache.getAndLoad("x", loader));
		// Already loaded, so the timed call returns the cached value without calling the loader.
		assertEquals("x1", cache.getAndLoad("x", loader, 60));
		assertEquals(1, loads.get());
		// expire makes the next timed load reload at once, however young the process is
		cache.expire("x");
		assertEquals("x2", cache.getAndLoad("x", loader, 60));
		// the periodic idle pass keeps what was just used
		cache.setTimeout(60);
		cache.removeAll();
		cache.put("a", "A");
		cache.onGcCleanup(GcCleanable.POLICY_IDEL);
		assertEquals("A", cache.get("a"));
	}

	@Test
	void sharedLimitRefusesAndRefunds() {
		CacheLimit limit = new CacheLimit(2);
		Cache<String, String> c1 = new Cache<String, String>(String.class, 10, "c1");
		Cache<String, String> c2 = new Cache<String, String>(String.class, 10, "c2");
		c1.setCacheLimit(limit);
		c2.setCacheLimit(limit);
		c1.put("a", "A");
		c2.put("b", "B");
		// The limit of 2 is shared: one entry in each cache fills it, so c1 overflows while
		// holding 1 of its 10.
		assertThrows(CacheOverflow.class, () -> c1.put("c", "C"));
		assertEquals(2, limit.getTotal());

		c2.remove("b");
		// a failed load drops its entry and gives back its share of the limit
		assertThrows(IllegalStateException.class, () -> c2.getAndLoad("e", k -> {
			throw new IllegalStateException("no " + k);
		}));
		// Removing "b" brought the total to 1, and the failed load leaves it there.
		assertEquals(1, limit.getTotal());
		c2.put("c", "C");
		assertEquals(2, limit.getTotal());
	}

	/** A value set directly stays when a timed load finds the entry expired. */
	@Test
	void dirtyValueSurvivesTimedReload() {
		Cache<String, String> cache = new Cache<String, String>(String.class, 3, "d");
		cache.put("k", "A");
		// Set directly, B must win over the loader's "L" even though the entry is expired.
		cache.getEntry("k").setValue("B");
		cache.expire("k");
		assertEquals("B", cache.getAndLoad("k", k -> "L", 60));
		assertEquals("B", cache.get("k"));
	}

	/** A value whose flush fails keeps its unsaved state through cleanup. */
	@Test
	void dirtyValueSurvivesFailedFlush() {
		class Doc implements Flushable {
			public void flush() throws IOException {
				throw new IOException("disk full");
			}
		}
		Cache<String, Doc> cache = new Cache<String, Doc>(String.class, 3, "f");
		Doc doc = new Doc();
		cache.put("k", doc);
		cache.getEntry("k").dirty();
		// The flush throws, yet cleanup returns and the same object stays in the cache.
		cache.cleanup();
		assertSame(doc, cache.get("k"));
	}
}
