/*
 * Tests a sorted copy-on-write map over a big array that is written to a folder. A listable taken
 * before a remove must keep the old contents. A map opened again on the same folder must hold the
 * same entries in the same order. The second test uses an in-memory array to check removal of a
 * window inside a key range, and moving an item to the front.
 */
package com.norsato.tern.array.big.cow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.ThreadFlusher;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CowBigMapTest {

	/**
	 * The array is built through ElfinPersister in dir under the name "t". Calling this twice on
	 * one folder is how the first test reopens the stored map.
	 */
	static CowBigMap<String, String> open(Path dir) throws Exception {
		CowBigArray<String> a = ElfinPersister.openArray(PrimitiveTypeMappers.getMapper(String.class), dir + "/",
				new ThreadFlusher(0), "t");
		return new CowBigMap<String, String>(a, PrimitiveTypeMappers._StringComparator);
	}

	@Test
	void snapshotsStayUnderWritesAndVolumeReopens(@TempDir Path tmp) throws Exception {
		CowBigMap<String, String> m = open(tmp);
		for (int i = 0; i < 5000; i++)
			m.put("k" + i, "k" + i);
		// s is taken before the remove, so it must still hold all 5000 keys. Keys sort as strings
		// ("k0", "k1", "k10", "k100", ...), which puts "k1" at index 1.
		BigListable<String> s = m.getListable();
		m.remove("k1");
		assertEquals(5000, s.bigSize());
		assertEquals("k1", s.get(1));
		assertEquals(4999, m.bigSize());
		// The reopen below comes after cleanup, and it is expected to see the removal of "k1" and
		// a size of 4999.
		m.cleanup();

		CowBigMap<String, String> again = open(tmp);
		assertEquals(4999, again.bigSize());
		assertEquals("k2", again.get("k2"));
		assertNull(again.get("k1"));
		// The first map's listable after cleanup and the reopened one must list the same keys in
		// the same order.
		assertEquals(ArrayUtils.toList(m.getListable()), ArrayUtils.toList(again.getListable()));
	}

	/** A window inside a key range; moving an item to index 0. */
	@Test
	void windowRemoveAndMoveToTheFront() {
		CowBigArray<String> a = new CowBigArray<String>();
		CowBigMap<String, String> m = new CowBigMap<String, String>(a, PrimitiveTypeMappers._StringComparator);
		for (String k : new String[] { "a", "b", "c", "d", "e", "f", "g", "h" })
			m.put(k, k);
		// range [b, g) is b..f; offset 1, count 2 takes c, d
		assertEquals(2, m.removeRange("b", "g", 1, 2));
		// a window running past the range end stops there: [a, c) offset 1 is b
		assertEquals(1, m.removeRange("a", "c", 1, 5));
		assertEquals(List.of("a", "e", "f", "g", "h"), ArrayUtils.toList(a));
		// Going by the assertion, this moves one item from index 3 to index 0: "g" in [a, e, f, g,
		// h] lands in front of "a".
		a.move(3, 1, 0);
		assertEquals(List.of("g", "a", "e", "f", "h"), ArrayUtils.toList(a));
	}
}
