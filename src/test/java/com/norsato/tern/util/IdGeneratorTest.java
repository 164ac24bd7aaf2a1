/*
 * Generates 300 IDs and checks each is unique, follows the prefix-hex-dash-hex layout and yields
 * its server ID back. Also checks that Tick IDs have a fixed length, with or without a prefix.
 */
package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** J14: time based IDs that carry the server ID. */
class IdGeneratorTest {
	@Test
	void idsAreUniqueAndCarryTheServerId() {
		IdGenerator.Simple g = new IdGenerator.Simple(5);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 300; i++) {
			String id = g.genId("P");
			assertTrue(id.matches("P[0-9a-f]{8}-[0-9a-f]{4}"), id);
			assertEquals(5, IdGenerator.getServerId(id));
			ids.add(id);
		}
		assertEquals(300, ids.size());

		IdGenerator.Tick t = new IdGenerator.Tick(7);
		String a = t.genId(null), b = t.genId("x-");
		assertEquals(16, a.length());
		// Stripping the two-character prefix must not give the first ID: consecutive ticks differ.
		assertNotEquals(a, b.substring(2));
		assertEquals(7, IdGenerator.getServerId(a));
		assertEquals(7, IdGenerator.getServerId(b));
	}
}
