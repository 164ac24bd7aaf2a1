/*
 * Checks building and parsing of ids made of a prefix and a number joined by "$", with an optional
 * leading part joined by "~".
 */
package com.norsato.tern.ns;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * J24: message channel ids.
 */
class NsIdTest {

	@Test
	void buildAndParse() {
		assertEquals("U$42", NsId.valueOf("U", "42").getId());
		NsId parsed = NsId.valueOf("U$42");
		assertEquals("U", parsed.getPrefix());
		assertEquals("42", parsed.getNum());
		assertEquals("wx~U$42", NsId.valueOf("wx", "U", "42").getId());
		assertEquals("U$42", NsId.valueOf(null, "U", "42").getId());
		NsId bare = NsId.valueOf("42");
		assertEquals("42", bare.getNum());
		assertEquals("", bare.getPrefix());
		// An empty id and one built from two nulls are the same instance.
		assertSame(NsId.valueOf(""), NsId.valueOf(null, null));
	}
}
