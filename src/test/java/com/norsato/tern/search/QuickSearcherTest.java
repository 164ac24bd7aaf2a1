package com.norsato.tern.search;

import static com.norsato.tern.search.ArraySearcherTest.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.Poll;
import com.norsato.tern.search.quick.QuickDict;
import com.norsato.tern.search.quick.QuickDictEntry;
import com.norsato.tern.search.quick.QuickDictExt;
import com.norsato.tern.search.quick.QuickSearcher;
import com.norsato.tern.search.quick.SearcherAbstract;
import com.norsato.tern.search.quick.ThinSearcher;
import com.norsato.tern.util.Destroyable;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickSearcherTest {

	/** Job 3: index, update the same key, search, remove; the data stays in the SQLite file. */
	static void exercise(Path tmp, Function<String, SearcherAbstract> open) {
		String file = tmp.resolve("q.db").toString();
		Searcher s = open.apply(file);
		s.updateElement(new IndexElement("k1", "c1", "s1"), "alpha", "beta");
		s.updateElement(new IndexElement("k2", "c2", "s2"), "alpha");
		assertEquals(Arrays.asList("k1"), keys(s.search(0, "alpha", "beta")));
		assertEquals(Arrays.asList("k1", "k2"), keys(s.union(IndexKeywords.toKeywords("alpha"))));
		assertEquals(2, keys(s.searchRange("al", "am", 0)).size());
		s.removeElement("k2");
		assertNull(s.getElement("k2"));
		assertEquals(Arrays.asList("k1"), keys(s.search(0, "alpha")));
		// only the last keywords of an element find it
		s.updateElement(new IndexElement("k1", "c1", "s1"), "gamma");
		s.updateElement(new IndexElement("k1", "c1", "s1"), "delta");
		s.updateElement(new IndexElement("k1", "c1", "s1"), "epsilon");
		for (String old : new String[] { "alpha", "beta", "gamma", "delta" })
			assertEquals(Arrays.asList(), keys(s.search(0, old)), old);
		((Destroyable) s).destroy();

		s = open.apply(file);
		assertEquals(Arrays.asList("k1"), keys(s.search(0, "epsilon")));
		assertEquals("s1", s.getElement("k1").getSummary());
		((Destroyable) s).destroy();
	}

	@Test
	void quickSearcher(@TempDir Path tmp) {
		exercise(tmp, QuickSearcher::new);
	}

	@Test
	void thinSearcher(@TempDir Path tmp) {
		exercise(tmp, ThinSearcher::new);
	}

	/** A range joined with keywords under a prefix filter finds every hit, with a descending side. */
	@Test
	void rangeJoinWithPrefix(@TempDir Path tmp) {
		QuickSearcher s = new QuickSearcher(tmp.resolve("q.db").toString());
		for (String k : new String[] { "k1", "k2", "k3", "k4", "k5" })
			s.updateElement(new IndexElement(k, "c", "s"), k.equals("k2") || k.equals("k4") ? new String[] { "alpha", "zeta" } : new String[] { "alpha" });
		java.util.List<IndexKeyword> ks = new java.util.ArrayList<IndexKeyword>(IndexKeywords.toKeywords("zeta"));
		ks.add(IndexKeywords.newKeyword("k", -1));
		java.util.List<String> hits = keys(s.searchRange("al", "am", ks, 0));
		java.util.Collections.sort(hits);
		assertEquals(Arrays.asList("k2", "k4"), hits);
		s.destroy();
	}

	/** USE_MMSEG given to the constructor splits against the searcher's own keywords, as setKeywordAnalyzer does. */
	@Test
	void mmsegFromConstructor(@TempDir Path tmp) {
		for (SearcherAbstract s : new SearcherAbstract[] { new QuickSearcher(tmp.resolve("q.db").toString(), SearcherAbstract.USE_MMSEG),
				new ThinSearcher(tmp.resolve("t.db").toString(), SearcherAbstract.USE_MMSEG) }) {
			s.updateElement(new IndexElement("d1", "c", "s"), "长春", "市长", "春节", "讲话");
			assertEquals(Arrays.asList("长春", "市长", "春节", "讲话"), MMSegExtTest.words(s, "长春市长春节讲话"));
			((Destroyable) s).destroy();
		}
	}

	/** Putting a word that is already in the dictionary replaces it and leaves the size at one. */
	@Test
	void putSameWordKeepsSize() {
		QuickDict<QuickDictEntry> d = new QuickDict<QuickDictEntry>();
		d.put(new QuickDictEntry("alpha"));
		d.put(new QuickDictEntry("alpha"));
		assertEquals(1, d.size());
		assertEquals(1, d.match("alpha").size());
	}

	/** A new keyword in a searcher's dictionary counts once, and once again when loaded after reopening. */
	@Test
	void newKeywordCountsOnce(@TempDir Path tmp) {
		String file = tmp.resolve("q.db").toString();
		QuickSearcher s = new QuickSearcher(file);
		s.updateElement(new IndexElement("k1", "c", "s"), "alpha");
		assertEquals(1, s.getDict().size());
		s.destroy();
		s = new QuickSearcher(file);
		assertEquals(Arrays.asList("k1"), keys(s.search(0, "alpha")));
		assertEquals(1, s.getDict().size());
		s.destroy();
	}

	/** A lookup that adds a bucket while a put holds the lock keeps the put's bucket in the same slot. */
	@Test
	void lookupDuringPutKeepsBucket(@TempDir Path tmp) throws Exception {
		QuickSearcher s = new QuickSearcher(tmp.resolve("q.db").toString());
		QuickDictExt d = s.getDict();
		d.setOption(QuickDict.Persistent.OPTION_PRELOAD);
		ReentrantLock lock = (ReentrantLock) d.getLock();
		String other = (char) ('a' + 2048) + "x"; // same slot as 'a' in the 2048-slot table
		Thread t = new Thread(() -> d.get(other));
		lock.lock();
		try {
			t.start();
			Poll.until(5000, lock::hasQueuedThreads, () -> "the lookup waits for the lock");
			s.updateElement(new IndexElement("k1", "c", "s"), "alpha");
		} finally {
			lock.unlock();
		}
		t.join();
		assertNotNull(d.findBucket('a'));
		s.destroy();
	}

	/** reindex(1) trims unused keywords but keeps a lone element findable. */
	@Test
	void trimKeepsLoneElement(@TempDir Path tmp) {
		QuickSearcher s = new QuickSearcher(tmp.resolve("q.db").toString());
		s.updateElement(new IndexElement("k1", "c", "s"), "alpha");
		s.reindex(1);
		assertEquals(Arrays.asList("k1"), keys(s.search(0, "alpha")));
		s.destroy();
	}
}
