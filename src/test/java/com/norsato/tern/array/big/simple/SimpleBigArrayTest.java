package com.norsato.tern.array.big.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.array.ext.ArrayUtils;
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
		// With pages of at most 16, the 3000 puts need at least 188 pages.
		m.setPageMaxSize(16);
		return m;
	}

	@Test
	void mapInPageFilesSurvivesRangeRemovesCleanupAndReopen(@TempDir Path tmp) {
		ThreadFlusher flusher = new ThreadFlusher(0);
		SimpleBigArrayMap<String, String> m = openMap(tmp, flusher);
		TreeMap<String, String> expected = new TreeMap<String, String>();
		Random r = new Random(8);
		for (int i = 0; i < 3000; i++) {
			// Seeded random base-36 keys. A repeated key overwrites in both the map and the
			// TreeMap, so their sizes stay equal.
			String k = Integer.toString(r.nextInt(1000000), 36);
			m.put(k, k);
			expected.put(k, k);
		}
		// searchRange and removeRange take [first, last)
		assertEquals(new ArrayList<String>(expected.subMap("a", "b").values()), ArrayUtils.toList(m.searchRange("a", "b")));
		// removeRange returns how many entries it took out. That number must equal the TreeMap's
		// count for [c, f).
		assertEquals(expected.subMap("c", "f").size(), m.removeRange("c", "f"));
		expected.subMap("c", "f").clear();
		// cleanup() and flush() both run before the reopen; the reopened map must show the range
		// removal.
		m.cleanup();
		flusher.flush();

		SimpleBigArrayMap<String, String> again = openMap(tmp, flusher);
		assertEquals(new ArrayList<String>(expected.values()), ArrayUtils.toList(again));
		for (String k : expected.keySet())
			assertEquals(k, again.get(k));
		// "d0" falls inside the removed range [c, f).
		assertNull(again.get("d0"));
	}

	/** Range remove from mid-child, trees of 3+ levels, pages below 8. */
	@Test
	void randomInsertsAndRangeRemovesMatchAList(@TempDir Path tmp) {
		// Each page size gets its own folder so the two runs do not share files.
		for (int max : new int[] { 6, 8 }) {
			SimpleBigArray<String> a = new SimpleBigArray<String>(new SimpleFsPersister<String>(
					tmp.resolve("p" + max).toString(), PrimitiveTypeMappers.getMapper(String.class)), new ThreadFlusher(0), "a");
			a.setPageMaxSize(max);
			List<String> expected = new ArrayList<String>();
			Random r = new Random(max);
			for (int i = 0; i < 2000; i++) {
				// Every third insert appends; the others land anywhere, including at the end.
				int at = i % 3 == 0 ? expected.size() : r.nextInt(expected.size() + 1);
				a.add(at, "e" + i);
				expected.add(at, "e" + i);
				if (i % 20 == 19) {
					// from is at most size - 11 and n at most 10, so the removed run always ends
					// inside the list. At i = 19 the size is 20, so nextInt(10) gets a positive
					// bound.
					int from = r.nextInt(expected.size() - 10), n = 1 + r.nextInt(10);
					a.remove(from, n);
					expected.subList(from, from + n).clear();
				}
			}
			assertEquals(expected, ArrayUtils.toList(a), "page max " + max);
		}
	}

	/** In-memory constructors, remove(K) takes every equal key, a window inside a range. */
	@Test
	void inMemorySortRemovesEveryEqualKeyAndAWindowOfTheRange() {
		// ordered by first letter only, so "a1" and "a2" share the key "a"
		com.norsato.tern.util.ComparatorExt<String, String> first = new com.norsato.tern.util.ComparatorExt<String, String>() {
			public int compareTo(String e, String key) {
				return Character.compare(e.charAt(0), key.charAt(0));
			}

			public int compare(String o1, String o2) {
				return compareTo(o1, o2);
			}
		};
		SimpleBigArraySort<String, String> s = new SimpleBigArraySort<String, String>(first);
		for (String e : new String[] { "b1", "a1", "c1", "a2", "d1", "e1", "f1", "g1", "h1" })
			s.add(e);
		// The return value is "a1". The null from find("a") shows that "a2" went too.
		assertEquals("a1", s.remove("a"));
		assertNull(s.find("a"));
		// range [c, h) is c1..g1; offset 1, count 2 takes d1, e1
		assertEquals(2, s.removeRange("c", "h", 1, 2));
		assertEquals(List.of("b1", "c1", "f1", "g1", "h1"), ArrayUtils.toList(s));
		// a window running past the range end stops there: [b, g) offset 2 is f1
		assertEquals(1, s.removeRange("b", "g", 2, 5));
		assertEquals(List.of("b1", "c1", "g1", "h1"), ArrayUtils.toList(s));
	}

	/** The isolated list of a map does not follow later writes. */
	@Test
	void isolatedListIgnoresLaterPuts(@TempDir Path tmp) {
		SimpleBigArrayMap<String, String> m = openMap(tmp, new ThreadFlusher(0));
		m.put("a", "a");
		// This list must keep its contents when the map changes afterwards.
		BigListable<String> ls = m.getListIsolated();
		m.put("b", "b");
		assertEquals(List.of("a"), ArrayUtils.toList(ls));
	}

	/** Replacing by index on a map stores the new value at its sorted place and loses nothing. */
	@Test
	void replaceByIndexOnAMap() {
		SimpleBigArrayMap<String, String> m = new SimpleBigArrayMap<String, String>(STR);
		for (String k : new String[] { "a", "c", "e" })
			m.put(k, k);
		// "c" at index 1 is replaced by "d", which keeps sorted order here, giving a, d, e.
		m.replace(1, "d");
		assertEquals(List.of("a", "d", "e"), ArrayUtils.toList(m));
	}
}
