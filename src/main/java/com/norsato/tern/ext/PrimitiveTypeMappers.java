/*
 * Supplies ready-made Mapper instances for the five boxed types String, Integer, Long, Double and
 * Date, plus a String comparison that accepts nulls. Each mapper keeps its value in a single
 * property named "d" of a Mapped and reads it back from the same slot. That slot is described by a
 * one-item Metadata built once as a static constant. getMapper picks the matching mapper by exact
 * class and throws MappingException for any other class.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.util.ComparatorExt;

import java.util.Date;

/**
 * @category 该类提供基本类型提供Mapper支持
 */
public class PrimitiveTypeMappers {

	/**
	 * @category 提供String的比较算法支持
	 * @param stringA
	 * @param stringB
	 * @return A &gt;B 返回1; A&lt;B 返回-1; A=B返回0；
	 */
	public static final int stringCompareTo(String stringA, String stringB) {
		// Null sorts before any non-null string and two nulls compare equal, so ("a", null) gives
		// 1 and (null, "a") gives -1. Only when both are non-null does String.compareTo decide,
		// and that can return values other than -1, 0 and 1.
		if (stringA == null)
			return stringB == null ? 0 : -1;
		if (stringB == null)
			return stringA == null ? 0 : 1;
		return stringA.compareTo(stringB);
	}

	/**
	 * 提供String的比较算法支持
	 */
	public static final ComparatorExt<String, String> _StringComparator = new ComparatorExt<String, String>() {
		// Both comparison methods go through stringCompareTo, so ordering by compare and searching
		// by compareTo against a seek value agree, nulls included.
		public int compareTo(String value, String seek) {
			return stringCompareTo(value, seek);
		}

		public int compare(String o1, String o2) {
			return stringCompareTo(o1, o2);
		}
	};

	/**
	 * Each Metadata constant holds one item named "d" whose Metatype matches the Java type. The
	 * mappers below return these from getMetadata and use the same name when reading and writing.
	 */
	static final Metadata INTEGER = Metadata.valueOf("Integer",
			Metaitem.valueOf(Metatype.INT32, "d"));

	static final Metadata LONG = Metadata.valueOf("Long",
			Metaitem.valueOf(Metatype.INT64, "d"));

	static final Metadata STRING = Metadata.valueOf("String",
			Metaitem.valueOf(Metatype.STRING, "d"));

	static final Metadata DATE = Metadata.valueOf("Date",
			Metaitem.valueOf(Metatype.DATE, "d"));

	static final Metadata DOUBLE = Metadata.valueOf("Double",
			Metaitem.valueOf(Metatype.DOUBLE, "d"));

	static final Mapper<Integer> _IntegerMapper = new Mapper<Integer>() {
		public Integer fromMapped(Mapped mapped) {
			Variant var = mapped.get("d");
			// A missing "d" property comes back as null, so a Mapped without it maps to a null
			// Integer rather than to zero; the other mappers follow the same rule.
			return var == null ? null : var.getInt();
		}

		public void toMapped(Integer object, Mapped mapped) {
			mapped.put("d", Variant.valueOf(object.intValue()));
		}

		public Metadata getMetadata() {
			return INTEGER;
		}
	};

	static final Mapper<Long> _LongMapper = new Mapper<Long>() {
		public Long fromMapped(Mapped mapped) {
			Variant var = mapped.get("d");
			return var == null ? null : var.getLong();
		}

		public void toMapped(Long object, Mapped mapped) {
			mapped.put("d", Variant.valueOf(object.longValue()));
		}

		public Metadata getMetadata() {
			return LONG;
		}
	};

	static final Mapper<String> _StringMapper = new Mapper<String>() {
		public String fromMapped(Mapped mapped) {
			Variant var = mapped.get("d");
			return var == null ? null : var.getString();
		}

		public void toMapped(String object, Mapped mapped) {
			mapped.put("d", Variant.valueOf(object));
		}

		public Metadata getMetadata() {
			return STRING;
		}
	};

	static final Mapper<Date> _DateMapper = new Mapper<Date>() {
		public Date fromMapped(Mapped mapped) {
			Variant var = mapped.get("d");
			return var == null ? null : var.getDate();
		}

		public void toMapped(Date object, Mapped mapped) {
			mapped.put("d", Variant.valueOf(object));
		}

		public Metadata getMetadata() {
			return DATE;
		}
	};

	static final Mapper<Double> _DoubleMapper = new Mapper<Double>() {
		public Double fromMapped(Mapped mapped) {
			Variant var = mapped.get("d");
			return var == null ? null : var.getDouble();
		}

		public void toMapped(Double object, Mapped mapped) {
			mapped.put("d", Variant.valueOf(object));
		}

		public Metadata getMetadata() {
			return DOUBLE;
		}
	};

	/**
	 * @param clazz
	 * @return 返回基本Mapper.仅仅支持Integer、Long、Double、Date、String五种类型
	 */
	@SuppressWarnings("unchecked")
	public static <E> Mapper<E> getMapper(Class<E> clazz) {
		// Matching is by Class identity, so int.class, which is a different Class object from
		// Integer.class, falls through to the exception like any unlisted class.
		if (String.class == clazz) {
			return (Mapper<E>) _StringMapper;
		}
		if (Integer.class == clazz) {
			return (Mapper<E>) _IntegerMapper;
		}
		if (Long.class == clazz) {
			return (Mapper<E>) _LongMapper;
		}
		if (Date.class == clazz) {
			return (Mapper<E>) _DateMapper;
		}
		if (Double.class == clazz) {
			return (Mapper<E>) _DoubleMapper;
		}
		throw new MappingException(clazz
				+ " 不是能支持的基本类型，暂时只支持Integer、Long、Double、Date、String");
	}
}
