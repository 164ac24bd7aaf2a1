/*
 * Runs one shared scenario against a LightSearcher and a MixSearcher. The scenario indexes three
 * ranked documents and checks AND search, union, range, a prefix filter, paging and sorting. It
 * then re-indexes one document, removes another and reindexes. After the scenario, each test opens
 * a new searcher over the same files and checks that the index and documents survived. A last test
 * checks that reindex(16) purges everything.
 */
package com.norsato.tern.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.array.big.factory.ElfinArrayFactory;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.search.array.LightSearcher;
import com.norsato.tern.storage.fs.FsStorage;
import com.norsato.tern.storage.fs.FsStorageVolume;
import com.norsato.tern.support.MixSearcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArraySearcherTest {

	/**
	 * Walks pages from 1 until gotoPage refuses one, gathering keys from every page in order.
	 */
	static List<String> keys(IndexResults rs) {
		List<String> ls = new ArrayList<String>();
		for (int p = 1; rs.gotoPage(p); p++)
			while (rs.hasNext())
				ls.add(rs.next().getKey());
		return ls;
	}

	static IndexElement doc(String key, String rank) {
		// The summary is "S" plus the key, which getElement checks, and the only field is "rank",
		// which the sort reads.
		return new IndexElement(key, "T" + key, "S" + key, Arrays.asList((KvPair<String, String>) new StringPair("rank", rank)));
	}

	/** Job 2: index, AND/union/range/prefix searches, paging, sorting, removal, reindex, reopen. */
	static void exercise(Searcher s, Runnable persist) {
		s.updateElement(doc("d1", "3"), "beijing", "daxue");
		s.updateElement(doc("d2", "1"), "beijing");
		s.updateElement(doc("d3", "2"), "beijing", "shanghai");
		assertEquals(Arrays.asList("d1"), keys(s.search(0, "beijing", "daxue")));
		assertEquals(Arrays.asList(), keys(s.search(0, "beijing", "nosuch")));
		// With flag 0x10000 the missing keyword "nosuch" does not empty the result, so all three
		// documents come back.
		assertEquals(3, keys(s.search(0x10000, "beijing", "nosuch")).size());
		assertEquals(Arrays.asList("d1", "d3"), keys(s.union(IndexKeywords.toKeywords("daxue", "shanghai"))));
		// The range "bei" to "bej" takes in "beijing", which all three documents carry.
		assertEquals(Arrays.asList("d1", "d2", "d3"), keys(s.searchRange("bei", "bej", 0x80000)));
		assertEquals(Arrays.asList("beijing"), Arrays.asList(s.matchKeyword("bei").get(0).getKeyword()));
		// prefix filter: keys starting with "d3"
		List<IndexKeyword> ks = new ArrayList<IndexKeyword>(IndexKeywords.toKeywords("beijing"));
		ks.add(IndexKeywords.newKeyword("d3", -1));
		assertEquals(Arrays.asList("d3"), keys(s.search(ks, 0)));

		IndexResults rs = s.search(0x80000, "beijing");
		rs.setPageSize(2);
		// Three hits at two per page give 2 pages.
		assertEquals(2, rs.getPageCount());
		rs.sort("rank", 1);
		// Sorting on rank with 1 gives descending order: d1 (rank 3), d3 (2), d2 (1).
		assertEquals(Arrays.asList("d1", "d3", "d2"), keys(rs));
		assertEquals("Sd3", s.getElement("d3").getSummary());

		// re-index d1 under other keywords: the old ones no longer find it
		s.updateElement(doc("d1", "3"), "daxue", "xian");
		// Re-indexing replaced d1's keywords, so "beijing" no longer finds it.
		assertEquals(Arrays.asList("d2", "d3"), keys(s.search(0x80000, "beijing")));
		assertEquals(Arrays.asList("d1"), keys(s.search(0, "xian")));
		s.removeElement("d2");
		assertEquals(Arrays.asList("d3"), keys(s.search(0, "beijing")));
		assertNull(s.getElement("d2"));
		// reindex reads the documents back from where they are persisted
		persist.run();
		s.reindex(0);
		assertEquals(Arrays.asList("d1"), keys(s.search(0, "daxue", "xian")));
	}

	@Test
	void lightSearcherKeepsIndexAcrossReopen(@TempDir Path tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(60);
		LightSearcher s = new LightSearcher("news", new ElfinArrayFactory(flusher, tmp.toString()), 1);
		// The persist step differs: LightSearcher writes through cleanup, MixSearcher through the
		// flusher.
		exercise(s, s::cleanup);
		s.cleanup();

		LightSearcher again = new LightSearcher("news", new ElfinArrayFactory(flusher, tmp.toString()), 1);
		assertEquals(Arrays.asList("d1"), keys(again.search(0, "daxue", "xian")));
		assertEquals(Arrays.asList("d3"), keys(again.search(0, "beijing")));
		assertEquals("Sd3", again.getElement("d3").getSummary());
		flusher.destroy();
	}

	@Test
	void mixSearcherKeepsIndexAcrossReopen(@TempDir Path tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(60);
		FsStorageVolume vol = new FsStorageVolume(tmp.resolve("docs").toString(), "k", flusher);
		FsStorage docs = vol.openStorage("news_doc");
		// MixSearcher keeps its index under "ix" and the documents in a separate storage,
		// "news_doc".
		MixSearcher s = new MixSearcher(flusher, "news", tmp.resolve("ix").toString(), docs);
		exercise(s, flusher::flush);
		s.cleanup();
		docs.cleanup();
		// Everything is shut down before reopening, so the checks below see only what reached the
		// files.
		vol.destroy();

		vol = new FsStorageVolume(tmp.resolve("docs").toString(), "k", flusher);
		MixSearcher again = new MixSearcher(flusher, "news", tmp.resolve("ix").toString(), vol.openStorage("news_doc"));
		assertEquals(Arrays.asList("d1"), keys(again.search(0, "daxue", "xian")));
		assertEquals(Arrays.asList("d3"), keys(again.search(0, "beijing")));
		assertEquals("Sd3", again.getElement("d3").getSummary());
		vol.destroy();
		flusher.destroy();
	}

	/** reindex(16) purges the dictionary, the indexes and the documents. */
	@Test
	void lightSearcherPurgeDropsDocuments(@TempDir Path tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(60);
		LightSearcher s = new LightSearcher("news", new ElfinArrayFactory(flusher, tmp.toString()), 1);
		s.updateElement(doc("d1", "1"), "beijing");
		s.reindex(16);
		assertNull(s.getElement("d1"));
		// After the purge the keyword finds nothing, not just a missing document.
		assertEquals(Arrays.asList(), keys(s.search(0, "beijing")));
		s.cleanup();
		flusher.destroy();
	}
}
