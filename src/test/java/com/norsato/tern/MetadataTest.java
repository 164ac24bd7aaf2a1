/*
 * Checks that a record layout built from typed fields prints with its fields ordered by name and
 * parses back to an equal layout. It also checks that a MetadataSet hands back the stored instance
 * for a repeated layout and files a different layout under a taken name with a numeric suffix.
 * Finally, the parser must skip comments and reject malformed text.
 */
package com.norsato.tern;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J2: describe a record layout as text and parse it back. */
class MetadataTest {

	@Test
	void layoutToTextAndBack() {
		Metadata md = Metadata.valueOf("P", Metaitem.valueOf(Metatype.INT32, "b"), Metaitem.valueOf(Metatype.STRING, "a"));
		assertEquals("P{string a;int32 b;}", md.toString());
		assertTrue(Metadata.eq(md, Metadata.valueOf(md.toString())));
		// The lookup ignores case: "B" finds b, which sits at index 1 once a is ordered before it.
		assertEquals(1, md.find("B"));
		assertSame(Metaitem.NONE, md.key());

		MetadataSet set = new MetadataSet();
		assertSame(md, set.put(md));
		assertSame(md, set.put(md));
		// Only the name P is shared with md; the fields differ, so this layout is stored as P.1.
		Metadata other = set.put(Metadata.valueOf("P", Metaitem.valueOf(Metatype.STRING, "x")));
		assertEquals("P.1{string x;}", other.toString());
		assertSame(other, set.get("P.1"));
		assertEquals(2, set.size());

		// An unregistered type parsed twice gives two instances of the same type.
		MetadataSet named = new MetadataSet();
		Metadata first = named.put(Metadata.valueOf("R{Address a;}"));
		Metadata second = named.put(Metadata.valueOf("R{Address a;}"));
		assertEquals("R{Address a;}", second.toString());
		// Both puts resolve to the instance stored first under "R", so the set keeps one entry.
		assertSame(first, named.get("R"));
		assertEquals(1, named.size());
	}

	@Test
	void parsesCommentsAndRejectsBadText() {
		Metadata md = Metadata.valueOf("Q {/* c */ key id; // note\nint64 n ; }");
		assertEquals("Q{key id;int64 n;}", md.toString());
		assertEquals("id", md.key().getName());
		// The last field lacks its closing semicolon.
		assertThrows(IllegalArgumentException.class, () -> Metadata.valueOf("Q{string a}"));
		assertThrows(IllegalArgumentException.class, () -> Metadata.valueOf("Q"));
	}
}
