package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J11: growable array, its text form (ArrayExt) and the copy-on-write list view. */
class ArrayTest {
	static final ComparatorExt<Integer, Integer> INT = new ComparatorExt<Integer, Integer>() {
		public int compare(Integer a, Integer b) {
			return Integer.compare(a, b);
		}

		public int compareTo(Integer e, Integer k) {
			return Integer.compare(e, k);
		}
	};

	@Test
	void growSortSearchAndCopyOnWrite() {
		Array<Integer> a = new Array<>(0);
		a.add(5);
		a.add(1);
		a.add(3);
		a.sort(INT);
		assertEquals(List.of(1, 3, 5), a.getReadOnlyList());
		assertEquals(1, a.binarySearch(INT, 3));
		// 4 is missing: insertion point 2 gives -(2)-1 = -3.
		assertEquals(-3, a.binarySearch(INT, 4));
		// Below every element, the insertion point is 0, and the result is Integer.MIN_VALUE, not
		// -1.
		assertEquals(Integer.MIN_VALUE, a.binarySearch(INT, 0));
		// The last element less than 4 is 3, at index 1.
		assertEquals(1, a.lessOf(INT, 4));
		assertEquals(3, a.getBySort(INT, 3));
		// Removes one element at index 1 from a copy; a itself still holds 1, 3, 5.
		assertEquals(List.of(1, 5), a.copyAndRemove(1, 1).getReadOnlyList());

		List<Integer> p = a.getProtectedList();
		// A write to the protected list does not reach a, which still has 1 at index 0.
		p.set(0, 9);
		assertEquals(List.of(9, 3, 5), p);
		assertEquals(1, a.get(0));

		ArrayExt<String> x = new ArrayExt<>("a\nb", s -> s);
		assertEquals(2, x.size());
		// The text form joins the elements with a newline, with none at the end.
		assertEquals("a\nb", x.toString());
		x.add("c");
		assertEquals("a\nb\nc", x.toString());
	}

	/** greaterOf on an equal key, move towards the front, equals, toArray of read-only arrays. */
	@Test
	void searchMoveEqualsAndReadOnlyCopies() {
		Array<Integer> a = new Array<>(new Integer[] { 1, 3, 5 });
		// greaterOf skips an equal key: 3 gives index 2, and 5, the last, gives the size, 3.
		assertEquals(2, a.greaterOf(INT, 3));
		assertEquals(3, a.greaterOf(INT, 5));

		Array<String> m = new Array<>(new String[] { "a", "b", "c", "d" });
		// "d" moves from index 3 to index 1, and "b" and "c" shift back by one.
		m.move(3, 1);
		assertEquals(List.of("a", "d", "b", "c"), m.getReadOnlyList());

		assertTrue(m.equals(m));
		assertFalse(m.equals(new Array<>(new String[] { "x" })));

		Array<String> s = new Array<>(8);
		s.add("a");
		s.add("b");
		Array<String> ro = s.getReadOnlyArray();
		assertArrayEquals(new Object[] { "a", "b" }, ro.toArray());
		assertArrayEquals(new String[] { "a", "b" }, ro.toArray(new String[0]));
		// Into a longer array, the slot after the last element is set to null, as with
		// Collection.toArray.
		assertNull(ArrayExt.emptyReadOnlyArray().toArray(new Object[] { "x" })[0]);
	}

	/** removeAll drops every copy of a value, and an empty range gives an empty sub-list. */
	@Test
	void removeAllDuplicatesAndEmptySubList() {
		Array<String> a = new Array<>(new String[] { "a", "b", "a", "c", "a" });
		assertTrue(a.removeAll(List.of("a")));
		assertEquals(List.of("b", "c"), a.getReadOnlyList());
		assertEquals(List.of(), a.subList(0, 0));
	}

	/** A write through a read-only view is refused and leaves the source unchanged. */
	@Test
	void readOnlyViewRefusesSet() {
		Array<String> s = new Array<>(new String[] { "a", "b" });
		Array<String> ro = s.getReadOnlyArray();
		assertThrows(UnsupportedOperationException.class, () -> ro.set(0, "x"));
		assertEquals("a", s.get(0));
	}
}
