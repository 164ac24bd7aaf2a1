/*
 * Tests ArraySort, a list kept in order by a ComparatorExt with duplicates allowed, and ArrayMap,
 * a small map whose entries stay in key order. It checks ordering, lookups, half-open range
 * searches, negative insertion points for misses, the return values of put and putIfAbsent,
 * removal, and that a clone is independent.
 */
package com.norsato.tern.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsato.tern.array.ArrayMap.KeyAndValue;
import com.norsato.tern.util.ComparatorExt;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J1: in-memory sorted array and small map (ArraySort, ArrayMap). */
class ArraySortTest {

	/**
	 * compareTo compares an element with a search key and compare compares two elements; for
	 * Integer both use natural order.
	 */
	static final ComparatorExt<Integer, Integer> INT = new ComparatorExt<Integer, Integer>() {
		@Override
		public int compareTo(Integer element, Integer key) {
			return element.compareTo(key);
		}

		@Override
		public int compare(Integer o1, Integer o2) {
			return o1.compareTo(o2);
		}
	};

	static ArraySort<Integer, Integer> sorted(int... values) {
		ArraySort<Integer, Integer> sort = new ArraySort<>(INT, 0);
		for (int v : values) {
			sort.add(v);
		}
		return sort;
	}

	static KeyAndValue<Integer> kv(String key, int value) {
		return new KeyAndValue<>(key, value);
	}

	@Test
	void sortedArrayAndStringMap() {
		ArraySort<Integer, Integer> sort = sorted(5, 1, 3, 3, 9);
		assertEquals(List.of(1, 3, 3, 5, 9), sort.getList());
		assertEquals(3, sort.find(3));
		// The upper bound 9 is excluded, so the range holds 3, 3 and 5.
		assertEquals(List.of(3, 3, 5), sort.searchRange(3, 9));

		ArrayMap<String, KeyAndValue<Integer>> m = ArrayMap.stringMap(Integer.class, 0);
		m.put("b", kv("b", 2));
		m.put("a", kv("a", 1));
		// put on an existing key returns the entry it replaced, here with value 2.
		assertEquals(2, m.put("b", kv("b", 3)).value);
		assertEquals(2, m.size());
		assertEquals(3, m.get("b").value);
		// get(int) reads by position, and a sorts before b.
		assertEquals("a", m.get(0).key);
	}

	@Test
	void searchRangeIsHalfOpenAndMissesAreNegative() {
		ArraySort<Integer, Integer> sort = sorted(5, 1, 3, 3, 9);
		assertEquals(List.of(1, 3, 3, 5, 9), sort.searchRange(0, 100));
		assertEquals(List.of(3, 3), sort.searchRange(3, 4));
		assertEquals(List.of(), sort.searchRange(10, 20));
		// [4, 5) holds nothing because 5 is excluded, and a reversed range also gives nothing.
		assertEquals(List.of(), sort.searchRange(4, 5));
		assertEquals(List.of(), sort.searchRange(5, 3));
		assertNull(sort.find(4));
		assertEquals(-4, sort.indexOf(4)); // -(insertion point 3 + 1)
		// 0 would go before 1 at index 0, so the result is -(0 + 1) = -1.
		assertEquals(-1, sort.indexOf(0));
	}

	@Test
	void mapWriteRules() {
		ArrayMap<String, KeyAndValue<Integer>> m = ArrayMap.stringMap(Integer.class, 0);
		assertNull(m.putIfAbsent("k", kv("k", 1)));
		// putIfAbsent keeps the first entry and returns it when the key is taken.
		assertEquals(1, m.putIfAbsent("k", kv("k", 2)).value);
		assertEquals(1, m.get("k").value);
		assertNull(m.remove("x"));
		assertNull(m.get("x"));
		// add throws UnsupportedOperationException; the tests add entries only through put and
		// putIfAbsent.
		assertThrows(UnsupportedOperationException.class, () -> m.add(kv("z", 0)));

		// The clone gets z while m does not, and removing k from m leaves the clone holding k and
		// z.
		ArrayMap<String, KeyAndValue<Integer>> c = m.clone();
		c.put("z", kv("z", 9));
		assertNull(m.get("z"));
		assertEquals(1, m.remove("k").value);
		assertEquals(0, m.size());
		assertEquals(2, c.size());
	}
}
