/*
 * Compares SliceArray with an ArrayList reference under random inserts, removes, sets and range
 * reads, using fixed seeds so any failure repeats. It also checks that a snapshot does not follow
 * later writes and that balance keeps the order. Further tests cover out-of-range indexes, the
 * sorted builder returned by ArrayUtils.sort, dirty tracking, read-only views, and empty ranges at
 * either end.
 */
package com.norsato.tern.array.slice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** J3: copy-on-write slice tree array. */
class SliceArrayTest {

	@Test
	void randomInsertsAndSnapshot() {
		Random rnd = new Random(3);
		SliceArray<Integer> a = new SliceArray<>();
		List<Integer> ref = new ArrayList<>();
		for (int i = 0; i < 10000; i++) {
			// p runs from 0 to the current size inclusive, so appends at the end are covered too.
			int p = rnd.nextInt(ref.size() + 1);
			a.add(p, i);
			ref.add(p, i);
		}
		assertEquals(ref, a.getList(0, a.size()));
		// The snapshot is taken before remove(0) and must still equal the full reference
		// afterwards.
		SliceArray<Integer> s = a.snapshot();
		a.remove(0);
		assertEquals(ref, s.getList(0, s.size()));
		assertEquals(ref.subList(1, ref.size()), a.getList(0, a.size()));
	}

	@Test
	void removesSetsAndSubListsMatchArrayList() {
		Random rnd = new Random(7);
		List<Integer> ref = new ArrayList<>();
		for (int i = 0; i < 5000; i++) {
			ref.add(i);
		}
		SliceArray<Integer> a = new SliceArray<>();
		a.addAll(ArrayUtils.toListable(ref));
		for (int i = 0; i < 1500; i++) {
			// op picks one of five actions: insert, range remove, single remove, set, or range
			// read.
			int op = rnd.nextInt(5), p = rnd.nextInt(ref.size());
			if (op == 0) {
				a.add(p, -i);
				ref.add(p, -i);
			} else if (op == 1) {
				// n is at least 1 and at most 20, and never more than the elements left from p, so
				// the range stays inside the array.
				int n = 1 + rnd.nextInt(Math.min(20, ref.size() - p));
				a.remove(p, n);
				ref.subList(p, p + n).clear();
			} else if (op == 2) {
				assertEquals(ref.remove(p), a.remove(p));
			} else if (op == 3) {
				assertEquals(ref.set(p, i), a.set(p, i));
			} else {
				// to runs from p + 1 to the size, so each range read is non-empty and in bounds.
				int to = p + 1 + rnd.nextInt(ref.size() - p);
				assertEquals(ref.subList(p, to), a.getList(p, to));
			}
		}
		assertEquals(ref, a.getList(0, a.size()));
		// Rebalancing the tree must leave the element order unchanged.
		a.balance();
		assertEquals(ref, a.getList(0, a.size()));
		assertThrows(IndexOutOfBoundsException.class, () -> a.getList(1, a.size() + 1));
		int size = a.size(); // a bad index throws on a large array too, and set and remove change nothing
		assertThrows(IndexOutOfBoundsException.class, () -> a.get(size));
		assertThrows(IndexOutOfBoundsException.class, () -> a.set(size, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> a.remove(size));
		assertThrows(IndexOutOfBoundsException.class, () -> a.get(-1));
		assertEquals(ref, a.getList(0, a.size()));
	}

	@Test
	void sortedBuildDirtyAndReadonly() {
		Random rnd = new Random(11);
		List<Integer> src = new ArrayList<>();
		for (int i = 0; i < 20000; i++) {
			src.add(rnd.nextInt(5000));
		}
		BigListable<Integer> sorted = ArrayUtils.sort(ArrayUtils.toListable(src), Comparator.naturalOrder());
		// For this input the sorted result is a SliceArray, which the cast below relies on.
		assertTrue(sorted instanceof SliceArray);
		Collections.sort(src);
		SliceArray<Integer> a = (SliceArray<Integer>) sorted;
		assertEquals(src, a.getList(0, a.size()));

		// The array built by sort starts clean. The add below marks it dirty, and cleaning with
		// its own snapshot clears the flag.
		assertFalse(a.isDirty());
		// ro is taken before the add, so its first element is still the smallest source value, and
		// any write to it throws.
		SliceArray<Integer> ro = a.getReadonly();
		a.add(0, -1);
		assertTrue(a.isDirty());
		a.clean(a.snapshot());
		assertFalse(a.isDirty());
		assertEquals(src.get(0), ro.get(0));
		assertThrows(UnsupportedOperationException.class, () -> ro.add(1));
		// In reverse order the -1 added earlier, the smallest value, moves to the end and the
		// largest source value comes first.
		a.sort(Comparator.reverseOrder());
		assertEquals(-1, a.get(a.size() - 1));
		assertEquals(src.get(src.size() - 1), a.get(0));
	}

	/** An empty range at the start or at the end of a filled array is empty. */
	@Test
	void emptyRangesAtEitherEnd() {
		SliceArray<Integer> a = new SliceArray<>();
		a.add(1);
		a.add(2);
		// An end index equal to the size is allowed and gives an empty range, just as an empty
		// range at index 0 does.
		assertEquals(List.of(), a.getList(0, 0));
		assertEquals(List.of(), a.getList(2, 2));
		assertEquals(0, a.subArray(0, 0).size());
		assertEquals(0, a.subArray(2, 2).size());
	}
}
