/*
 * Checks the in-memory counter: counting, ranked and prefix listings, an item limit that
 * overflows, set, remove and removeAll. It also checks that the shared fake counter ignores
 * writes. The second test swaps in elements that count their own unlinks, then proves that changes
 * keeping rank cause none.
 */
package com.norsato.tern.counter.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.exception.OverflowException;

public class VolatileCounterTest {

	static List<String> ids(ResultPage<String> rp) {
		return ResultPages.toList(rp, 0);
	}

	@Test
	public void countsInMemory() {
		// With a, b and ab present, a fourth id overflows, so 3 acts as the item limit.
		VolatileCounter v = new VolatileCounter("t", 3);
		v.inc("a");
		v.inc("b", 3);
		v.dec("a");
		// a sits at 0 after dec: it is listed by getTops(0) but not by getTops(1).
		assertEquals(List.of("b"), ids(v.getTops(1)));
		assertEquals(List.of("b", "a"), ids(v.getTops(0)));
		v.inc("ab");
		assertEquals(List.of("a", "ab"), ids(v.startsWith("a")));
		assertEquals(List.of("ab"), ids(v.startsWith("_b", 4)));
		assertEquals(List.of("ab", "b"), ids(v.startsWith("ab", 2))); // every id from the prefix on
		assertThrows(OverflowException.class, () -> v.inc("c"));
		assertEquals(3, v.set("b", 5)); // the old value
		v.remove("b");
		assertEquals(0, v.get("b"));
		v.removeAll();
		assertEquals(List.of(), ids(v.getTops(0)));
		// After removeAll the limit has room again for a new id.
		v.inc("c");
		assertEquals(List.of("c"), ids(v.getTops(0)));

		// The fake accepts inc but keeps nothing, so reads give 0 and tops are empty.
		Counter fake = FakeCounter._Fake;
		fake.inc("a");
		assertEquals(0, fake.get("a"));
		assertEquals(0, fake.getTops(0).getCount());
	}

	/** A count that changes but keeps its place in the top list is never unlinked, so readers always see it. */
	@Test
	public void inPlaceChangeKeepsElementLinked() {
		int[] unlinks = { 0 };
		VolatileCounter v = new VolatileCounter("t", 3) {
			// Same lookup-or-create as the counter's own, but each new element counts every call
			// to its remove.
			protected Element openElement(String id) {
				Element e = m_Items.get(id);
				if (e == null) {
					e = new Element(id) {
						void remove() {
							unlinks[0]++;
							super.remove();
						}
					};
					m_Items.put(id, e);
				}
				return e;
			}
		};
		v.inc("a", 5);
		v.inc("b", 3);
		v.inc("c", 1);
		v.inc("a"); // stays first
		v.inc("b"); // 4 stays between 6 and 1
		v.dec("b"); // 3 stays between 6 and 1
		v.dec("c"); // 0 stays last
		assertEquals(0, unlinks[0]);
		assertEquals(List.of("a", "b", "c"), ids(v.getTops(0)));
	}
}
