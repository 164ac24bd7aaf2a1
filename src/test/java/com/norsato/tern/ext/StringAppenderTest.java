package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * J21: building strings and encoding them to a ByteBuffer.
 */
class StringAppenderTest {

	@Test
	void appendAndEncode() throws Exception {
		StringAppender sa = new StringAppender(2); // grows past the initial capacity
		// The appended text is 16 characters against a capacity of 2.
		sa.append("a").append(1).append(-5L).append('c').append(12345678901L);
		assertEquals("a1-5c12345678901", sa.toString());

		sa.setLength(0);
		sa.append("中");
		// One char, but three bytes in UTF-8.
		assertEquals(3, sa.toByteBuffer("UTF-8").remaining());

		sa.setLength(0);
		sa.append("0123", 1, 3); // threw IndexOutOfBoundsException for end < s.length()
		// The end index is exclusive, so only characters 1 and 2 are appended.
		assertEquals("12", sa.toString());
		assertThrows(IndexOutOfBoundsException.class, () -> sa.append("0123", 1, 5));
	}

	@Test
	void defaultConstructorAndCharset() throws Exception {
		StringAppender sa = new StringAppender(); // the first append on an empty appender
		sa.append("中");
		ByteBuffer bb = sa.toByteBuffer("UTF-16BE"); // encoded in the charset asked for
		assertEquals(2, bb.remaining());
		// Big-endian order puts the high byte of the single UTF-16 code unit first.
		assertEquals(0x4E, bb.get(0));
		assertEquals(0x2D, bb.get(1));
	}
}
