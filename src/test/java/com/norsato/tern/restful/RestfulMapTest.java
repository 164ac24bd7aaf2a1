/*
 * Checks that RestfulMap replaces the value of a repeated key, orders "a" before "b" though "b"
 * was put first, and serves the same entries as parameters and headers.
 */
package com.norsato.tern.restful;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * J23: the shared parameter/header map.
 */
class RestfulMapTest {

	@Test
	void putAndGet() {
		RestfulMap map = new RestfulMap();
		map.put("b", "3");
		map.put("a", "1");
		map.put("a", "2");
		assertEquals(2, map.size());
		assertEquals("2", map.getParam("a"));
		assertEquals("3", map.getHeader("b"));
		assertNull(map.getParam("c"));
		assertEquals("a", map.get(0).getKey());
		assertEquals("3", map.get("b").getValue());
	}
}
