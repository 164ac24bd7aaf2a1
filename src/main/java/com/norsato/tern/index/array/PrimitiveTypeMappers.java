/*
 * Supplies ready-made Mappers for String, Integer, Long, Date and Double, plus a null-tolerant
 * string ordering. Each mapper describes its value as a one-field record named d with the matching
 * Metatype, writes the value into that field and reads it back, and getMapper picks the mapper by
 * exact class.
 */
package com.norsato.tern.index.array;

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
 * 把基本类型写成Mapper
 * 
 */
public class PrimitiveTypeMappers {

	/**
	 * Orders nulls before any non-null string and treats two nulls as equal, and otherwise uses
	 * String.compareTo. For example (null, "a") gives -1, ("a", null) gives 1 and (null, null)
	 * gives 0.
	 */
	public static final int stringCompareTo(String me, String to) {
		if (me == null) {
			if (to == null) {
				return 0;
			} else
				return -1;
		} else if (to == null) {
			if (me == null) {
				return 0;
			} else
				return 1;
		}
		return me.compareTo(to);
	}

	/**
	 * Both compare and compareTo delegate to stringCompareTo, so the two methods always agree.
	 */
	public final static ComparatorExt<String, String> _StringComparator = new ComparatorExt<String, String>() {
		public int compare(String me, String to) {
			return stringCompareTo(me, to);
		}

		public int compareTo(String me, String to) {
			return stringCompareTo(me, to);
		}
	};

	/**
	 * Each metadata has exactly one item, named d, and every mapper below reads and writes only
	 * that name.
	 */
	final static Metadata integerMetadata = Metadata.valueOf("Integer", new Metaitem[] { Metaitem.valueOf(Metatype.INT32, "d") });

	final static Metadata longMetadata = Metadata.valueOf("Long", new Metaitem[] { Metaitem.valueOf(Metatype.INT64, "d") });

	final static Metadata stringMetadata = Metadata.valueOf("String", new Metaitem[] { Metaitem.valueOf(Metatype.STRING, "d") });

	final static Metadata dateMetadata = Metadata.valueOf("Date", new Metaitem[] { Metaitem.valueOf(Metatype.DATE, "d") });

	final static Metadata doubleMetadata = Metadata.valueOf("Double", new Metaitem[] { Metaitem.valueOf(Metatype.DOUBLE, "d") });

	private static Mapper<Integer> integerMapper = new Mapper<Integer>() {

		@Override
		public Metadata getMetadata() {
			return integerMetadata;
		}

		@Override
		public Integer fromMapped(Mapped p_Input) {
			Variant v;
			// A record without the d field maps back to null rather than failing.
			if ((v = p_Input.get("d")) == null)
				return null;
			return v.getInt();
		}

		@Override
		public void toMapped(Integer contents, Mapped p_Output) {
			// contents is unboxed here, so a null Integer throws NullPointerException.
			p_Output.put("d", Variant.valueOf(contents.intValue()));
		}

	};

	private static Mapper<Long> longMapper = new Mapper<Long>() {

		@Override
		public Metadata getMetadata() {
			return longMetadata;
		}

		@Override
		public Long fromMapped(Mapped p_Input) {
			Variant v;
			if ((v = p_Input.get("d")) == null)
				return null;
			return v.getLong();
		}

		@Override
		public void toMapped(Long contents, Mapped p_Output) {
			// The unboxing rule is the same as in the Integer mapper: a null Long throws
			// NullPointerException.
			p_Output.put("d", Variant.valueOf(contents.longValue()));
		}
	};

	private static Mapper<String> stringMapper = new Mapper<String>() {

		@Override
		public Metadata getMetadata() {
			return stringMetadata;
		}

		@Override
		public String fromMapped(Mapped p_Input) {
			Variant v;
			if ((v = p_Input.get("d")) == null)
				return null;
			return v.getString();
		}

		@Override
		public void toMapped(String contents, Mapped p_Output) {
			p_Output.put("d", Variant.valueOf(contents));
		}

	};

	private static Mapper<Date> dateMapper = new Mapper<Date>() {

		@Override
		public Metadata getMetadata() {
			return dateMetadata;
		}

		@Override
		public Date fromMapped(Mapped p_Input) {
			Variant v;
			if ((v = p_Input.get("d")) == null)
				return null;
			return v.getDate();
		}

		@Override
		public void toMapped(Date contents, Mapped p_Output) {
			p_Output.put("d", Variant.valueOf(contents));
		}

	};

	private static Mapper<Double> doubleMapper = new Mapper<Double>() {

		@Override
		public Metadata getMetadata() {
			return doubleMetadata;
		}

		@Override
		public Double fromMapped(Mapped p_Input) {
			Variant v;
			if ((v = p_Input.get("d")) == null)
				return null;
			return v.getDouble();
		}

		@Override
		public void toMapped(Double contents, Mapped p_Output) {
			p_Output.put("d", Variant.valueOf(contents));
		}

	};

	/**
	 * Matching uses class identity, not isAssignableFrom, so only the five wrapper classes
	 * resolve. For instance, int.class is not Integer.class, and it ends in MappingException.
	 */
	@SuppressWarnings("unchecked")
	public static <E> Mapper<E> getMapper(Class<E> p_ValueClass) {
		if (String.class == p_ValueClass)
			return (Mapper<E>) stringMapper;
		if (Integer.class == p_ValueClass)
			return (Mapper<E>) integerMapper;
		if (Long.class == p_ValueClass)
			return (Mapper<E>) longMapper;
		if (Date.class == p_ValueClass)
			return (Mapper<E>) dateMapper;
		if (Double.class == p_ValueClass)
			return (Mapper<E>) doubleMapper;
		throw new MappingException(p_ValueClass + " 不是能支持的基本类型，暂时只支持Integer、Long、Double、Date、String");
	}
}
