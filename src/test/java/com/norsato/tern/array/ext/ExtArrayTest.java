/*
 * Exercises the growable SimpleArray, the copy-on-write CowArray and the fixed-capacity
 * RollingArray, along with the ArrayUtils and UnionListable helpers. Static helpers build the
 * inputs: an Integer comparator, a copier into a plain List, and fillers for each array kind. The
 * tests cover sorted put and binary search, snapshot isolation of CowArray lists, what a full
 * rolling array drops, range removal with clipped counts, strict boundary searches, dirty
 * tracking, and union of listables.
 */
package com.norsato.tern.array.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Listable;
import com.norsato.tern.util.ComparatorExt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

/** J2: growable, copy-on-write and rolling arrays plus ArrayUtils / UnionListable helpers. */
class ExtArrayTest {

	/**
	 * compareTo matches an element against a search key and compare orders two elements. Both use
	 * natural Integer order, so puts and searches agree.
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

	/**
	 * Copies through size() and get(int) only, so it works for any Listable and gives the tests a
	 * plain List to compare against.
	 */
	static <E> List<E> list(Listable<E> a) {
		List<E> l = new ArrayList<>();
		for (int i = 0; i < a.size(); i++) {
			l.add(a.get(i));
		}
		return l;
	}

	@SafeVarargs
	static <E> CowArray<E> cow(E... values) {
		CowArray<E> c = new CowArray<>(new ReentrantLock());
		for (E v : values) {
			c.add(v);
		}
		return c;
	}

	/**
	 * The subclass overrides only maxSize, the capacity the rolling array keeps.
	 */
	static <E> RollingArray<E> rolling(int max) {
		return new RollingArray<E>() {
			@Override
			public int maxSize() {
				return max;
			}
		};
	}

	static SimpleArray<Integer> ints(int... values) {
		SimpleArray<Integer> s = new SimpleArray<>();
		for (int v : values) {
			s.add(v);
		}
		return s;
	}

	@Test
	void growableCowAndRollingArrays() {
		SimpleArray<Integer> s = new SimpleArray<>();
		for (int v : new int[] { 7, 1, 5 }) {
			// put returns null for a new key and the previous value for an equal key, so putting 5
			// again returns 5.
			assertNull(s.put(INT, v, v));
		}
		assertEquals(5, s.put(INT, 5, 5));
		assertEquals(List.of(1, 5, 7), s.getList());
		assertEquals(1, s.binarySearch(INT, 5));
		// 6 is missing from [1, 5, 7] and would go at index 2. The result is -(2) - 1 = -3.
		assertEquals(-3, s.binarySearch(INT, 6));
		assertEquals(1, s.remove(0));
		assertEquals(List.of(5, 7), s.getList());

		CowArray<String> c = cow("a", "b");
		List<String> snap = c.getList();
		// snap was taken before set and add, so it must stay [a, b].
		c.set(0, "x");
		c.add("c");
		assertEquals(List.of("a", "b"), snap);
		assertEquals(List.of("x", "b", "c"), c.getList());

		RollingArray<Integer> r = rolling(4);
		for (int v = 10; v <= 50; v += 10) {
			r.add(v);
		}
		// With capacity 4, adding 10 through 50 drops the oldest value, 10.
		assertEquals(List.of(20, 30, 40, 50), list(r));
	}

	@Test
	void rangeRemoveKeepsTheRightElements() {
		CowArray<String> c = cow("a", "b", "c", "d");
		c.remove(1, 2);
		assertEquals(List.of("a", "d"), c.getList());
		// From index 1, a count of 9 on [a, d] removes only d.
		c.remove(1, 9); // count clipped at the end
		assertEquals(List.of("a"), c.getList());
		c.remove(0, 1);
		assertEquals(0, c.size());

		SimpleArray<Integer> s = ints(1, 2, 3, 4);
		s.remove(1, 2);
		assertEquals(List.of(1, 4), s.getList());
	}

	@Test
	void rollingInsertIntoFullArray() {
		RollingArray<Integer> r = rolling(4);
		for (int v = 20; v <= 50; v += 10) {
			r.add(v);
		}
		// At capacity, slot 0 goes first. Dropping 20 leaves [30, 40, 50], and 35 lands before 40.
		// Then add(0, 5) drops 30 and puts 5 first.
		r.add(2, 35);
		assertEquals(List.of(30, 35, 40, 50), list(r));
		r.add(0, 5);
		assertEquals(List.of(5, 35, 40, 50), list(r));

		SimpleArray<Integer> plain = new SimpleArray<Integer>() {
			@Override
			public int maxSize() {
				return 2;
			}
		};
		plain.add(1);
		plain.add(2);
		// A plain SimpleArray at its maxSize throws instead of dropping an element.
		assertThrows(IndexOutOfBoundsException.class, () -> plain.add(3));
	}

	@Test
	void lessOfAndGreaterOf() {
		SimpleArray<Integer> s = ints(1, 3, 3, 5, 7);
		// greaterOf gives the index of the first element strictly greater than the key, or the
		// size if there is none: for 3 that is index 3 (value 5), and for 7 it is 5. lessOf gives
		// the index of the last element strictly smaller, or -1: for 3 that is index 0.
		assertEquals(3, s.greaterOf(INT, 3));
		assertEquals(1, s.greaterOf(INT, 1));
		assertEquals(0, s.greaterOf(INT, 0));
		assertEquals(5, s.greaterOf(INT, 7));
		assertEquals(0, s.lessOf(INT, 3));
		assertEquals(-1, s.lessOf(INT, 1));
		assertEquals(4, s.lessOf(INT, 8));
		assertEquals(3, ArrayUtils.greaterOf(s, INT, 3));
		assertEquals(3, ArrayUtils.lessOf(s, INT, 6));
	}

	@Test
	void sortMarksDirtyAndLeavesFrozenListsAlone() {
		SimpleArray<Integer> s = ints(3, 1, 2);
		assertTrue(s.isDirty());
		s.clean(s.clone()); // another backing array: stays dirty
		assertTrue(s.isDirty());
		// Only cleaning with the array itself clears the flag, and sorting sets it again.
		s.clean(s);
		assertFalse(s.isDirty());
		s.sort(INT);
		assertEquals(List.of(1, 2, 3), s.getList());
		assertTrue(s.isDirty());

		CowArray<Integer> c = cow(3, 1, 2);
		List<Integer> snap = c.getList();
		// Both sort and bubbleSort must leave the list handed out earlier in its old order.
		c.sort(INT);
		assertEquals(List.of(1, 2, 3), c.getList());
		assertEquals(List.of(3, 1, 2), snap);
		c = cow(3, 1, 2);
		snap = c.getList();
		c.bubbleSort(INT);
		assertEquals(List.of(1, 2, 3), c.getList());
		assertEquals(List.of(3, 1, 2), snap);
	}

	@Test
	void listableHelpers() {
		Integer[] raw = { 0, 1, 2, 3, 4, 5 };
		// This is a view of three elements starting at raw index 2, so index 3 is out of range.
		BigListable<Integer> part = ArrayUtils.toListable(raw, 2, 3);
		assertEquals(List.of(2, 3, 4), list(part));
		assertEquals(4, part.get(2L));
		assertThrows(IndexOutOfBoundsException.class, () -> part.get(3));

		BigListable<Integer> sorted = ArrayUtils.sort(ints(5, 2, 9, 1), Comparator.naturalOrder());
		assertEquals(List.of(1, 2, 5, 9), list(sorted));

		SimpleArray<Listable<Integer>> parts = new SimpleArray<>();
		parts.add(ints(1, 2, 3));
		parts.add(ints());
		parts.add(ints(4, 5));
		// The empty middle part adds nothing, so the union holds 5 elements and index 5 throws.
		Listable<Integer> u = UnionListable.union(parts);
		assertEquals(List.of(1, 2, 3, 4, 5), list(u));
		assertThrows(IndexOutOfBoundsException.class, () -> u.get(5));
		SimpleArray<Listable<Integer>> one = new SimpleArray<>();
		one.add(parts.get(0));
		// With a single part, union returns that part itself rather than a wrapper.
		assertSame(parts.get(0), UnionListable.union(one));
	}
}
