package com.norsato.tern.array.big.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.ThreadFlusher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleBigArrayTest {

	static final com.norsato.tern.util.ComparatorExt<String, String> STR = PrimitiveTypeMappers._StringComparator;

	static SimpleBigArrayMap<String, String> openMap(Path dir, ThreadFlusher flusher) {
		SimpleBigArrayMap<String, String> m = new SimpleBigArrayMap<String, String>(
				new SimpleFsPersister<String>(dir.toString(), PrimitiveTypeMappers.getMapper(String.class)), flusher, STR, "m");
		m.setPageMaxSize(16);
		return m;
	}

	static List<String> list(BigListable<String> ls) {
		List<String> out = new ArrayList<String>();
		for (long i = 0; i < ls.bigSize(); i++)
			out.add(ls.get(i));
		return out;
	}

	@Test
	void mapInPageFilesSurvivesRangeRemovesCleanupAndReopen(@TempDir Path tmp) {
		ThreadFlusher flusher = new ThreadFlusher(0);
		SimpleBigArrayMap<String, String> m = openMap(tmp, flusher);
		TreeMap<String, String> expected = new TreeMap<String, String>();
		Random r = new Random(8);
		for (int i = 0; i < 3000; i++) {
			String k = Integer.toString(r.nextInt(1000000), 36);
			m.put(k, k);
			expected.put(k, k);
		}
		// searchRange and removeRange take [first, last)
		assertEquals(new ArrayList<String>(expected.subMap("a", "b").values()), list(m.searchRange("a", "b")));
		assertEquals(expected.subMap("c", "f").size(), m.removeRange("c", "f"));
		expected.subMap("c", "f").clear();
		m.cleanup();
		flusher.flush();

		SimpleBigArrayMap<String, String> again = openMap(tmp, flusher);
		assertEquals(new ArrayList<String>(expected.values()), list(again));
		for (String k : expected.keySet())
			assertEquals(k, again.get(k));
		assertNull(again.get("d0"));
	}

	/** F2 (range remove from mid-child), F3 (trees of 3+ levels), F4 (pages below 8). */
	@Test
	void randomInsertsAndRangeRemovesMatchAList(@TempDir Path tmp) {
		for (int max : new int[] { 6, 8 }) {
			SimpleBigArray<String> a = new SimpleBigArray<String>(new SimpleFsPersister<String>(
					tmp.resolve("p" + max).toString(), PrimitiveTypeMappers.getMapper(String.class)), new ThreadFlusher(0), "a");
			a.setPageMaxSize(max);
			List<String> expected = new ArrayList<String>();
			Random r = new Random(max);
			for (int i = 0; i < 2000; i++) {
				int at = i % 3 == 0 ? expected.size() : r.nextInt(expected.size() + 1);
				a.add(at, "e" + i);
				expected.add(at, "e" + i);
				if (i % 20 == 19) {
					int from = r.nextInt(expected.size() - 10), n = 1 + r.nextInt(10);
					a.remove(from, n);
					expected.subList(from, from + n).clear();
				}
			}
			assertEquals(expected, list(a), "page max " + max);
		}
	}
}
