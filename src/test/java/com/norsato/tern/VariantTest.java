/*
 * Checks Variant conversions: parsing text into a given Metatype, converting between numeric,
 * id-array, string and date types, inferring the type when none is given, and range checks at the
 * integer limits. Each test builds values with Variant.valueOf and reads them back through typed
 * getters or toString, which prints the type name before the value.
 */
package com.norsato.tern;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** J1: hold a typed value and convert between types. */
class VariantTest {

	@Test
	void convertsBetweenTypes() {
		assertEquals(12, Variant.valueOf("12", Metatype.INT32).getInt());
		// 2.0 has no fractional part, so it converts to int32, while 2.12 would lose .12 and is
		// refused.
		assertEquals("int32 2", Variant.valueOf(Double.valueOf(2.0)).convert(Metatype.INT32).toString());
		assertThrows(IllegalArgumentException.class, () -> Variant.valueOf(Double.valueOf(2.12)).convert(Metatype.INT32));
		Variant ids = Variant.valueOf("a;b", Metatype.ARRAY_ID);
		assertArrayEquals(new String[] { "a", "b" }, ids.getIdArray());
		// Id arrays join with ; when turned into a string, the same separator they parse from.
		assertEquals("a;b", ids.convert(Metatype.STRING).getString());
		assertEquals(0, Variant.valueOf(new Date(0)).getDate().getTime());
		// a date goes through its text form and back
		String text = Variant.valueOf(new Date(1234)).getString();
		assertEquals(1234, Variant.valueOf(text, Metatype.DATE).getDate().getTime());
	}

	@Test
	void booleansAreOneAndZero() {
		assertEquals(1, Variant.valueOf(true).getInt());
		assertEquals(0, Variant.valueOf(false).getInt());
	}

	@Test
	void nullTypeMeansTheValuesOwnType() {
		assertEquals("int32 5", Variant.valueOf(5, null).toString());
		assertEquals("int64 5", Variant.valueOf(5L, null).toString());
		assertEquals("2.5", Variant.valueOf(Double.valueOf(2.5), null).getString());
		assertEquals("x", Variant.valueOf("x", (Metatype) null).getString());
		assertEquals(Metatype.DATE, Variant.valueOf(new Date(7), null).getType());
		assertEquals("ab", Variant.valueOf(new byte[] { 'a', 'b' }, null).getString());
	}

	@Test
	void integerRangesIncludeTheMinimum() {
		assertEquals(Short.MIN_VALUE, Variant.valueOf(Short.MIN_VALUE).getShort());
		// -32768 must pass the lower bound for int16 whether it arrives as a short, a long or an
		// int.
		assertEquals(Short.MIN_VALUE, Variant.valueOf((long) Short.MIN_VALUE, Metatype.INT16).getShort());
		assertEquals(Short.MIN_VALUE, Variant.valueOf((int) Short.MIN_VALUE).getShort());
		assertEquals(Integer.MIN_VALUE, Variant.valueOf((long) Integer.MIN_VALUE, Metatype.INT32).getInt());
		assertEquals(Integer.MIN_VALUE, Variant.valueOf((long) Integer.MIN_VALUE).getInt());
		assertEquals(Short.MIN_VALUE, Variant.valueOf("-32768", Metatype.INT16).getShort());
		// 40000 is above 32767, the int16 maximum, and Integer.MIN_VALUE - 1 is below the int32
		// range, so both are refused.
		assertThrows(IllegalArgumentException.class, () -> Variant.valueOf("40000", Metatype.INT16));
		assertThrows(IllegalArgumentException.class, () -> Variant.valueOf(Integer.MIN_VALUE - 1L, Metatype.INT32));
	}
}
