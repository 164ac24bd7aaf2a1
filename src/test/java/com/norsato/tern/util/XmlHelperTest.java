/*
 * Parses small documents with XmlHelper and checks path selection, text and attribute reads. Also
 * checks hex decoding with the offsets it reports on bad input.
 */
package com.norsato.tern.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * J16: parsing and querying XML.
 */
class XmlHelperTest {

	@Test
	void parseAndSelect() throws Exception {
		XmlHelper xh = XmlHelper.valueOf(new ByteArrayInputStream(
				"<a><b value=\"x\">t</b><c>u</c></a>".getBytes(StandardCharsets.UTF_8)));
		Node b = xh.selectChildElement("a/b");
		assertEquals("t", XmlHelper.getElementText(b));
		// The path climbs from b back to a, descends to c and climbs again, so the text of child c
		// is read from a.
		assertEquals("u", XmlHelper.getChildElementText(xh.selectChildElement("a/b/../c/.."), "c"));
		assertEquals("x", XmlHelper.getAttributValue(xh.selectChildElement("a"), "b"));
		assertEquals("x", XmlHelper.getAttributText(b, "value"));
		// An unknown element gives null rather than an exception.
		assertNull(xh.selectChildElement("a/z"));
	}

	@Test
	void decodeHexAndErrors() throws Exception {
		assertArrayEquals(new byte[] { 0x32, 0x34, (byte) 0xF1, (byte) 0xF5 },
				XmlHelper.decodeHex("3234F1f5").readAllBytes());
		// Odd-length input reports the end of the string (3); a bad digit reports its own index
		// (1).
		assertEquals(3, assertThrows(ParseException.class, () -> XmlHelper.decodeHex("abc")).getErrorOffset());
		assertEquals(1, assertThrows(ParseException.class, () -> XmlHelper.decodeHex("0g")).getErrorOffset());
		// external entities are not resolved
		String xxe = "<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><a>&e;</a>";
		XmlHelper xh = XmlHelper.valueOf(xxe);
		assertEquals("", XmlHelper.getElementText(xh.selectChildElement("a")));
	}
}
