/*
 * Defines data-type tags identified by name. Constants built with isFinal true go into a static
 * name registry. valueOf(String) returns the registered instance or else a new unregistered one,
 * and valueOf(Class) maps Java classes to tags. Equality uses the name, but isArray,
 * getBaseTypeClass and the other checks compare against the constants by identity. getSimpleName
 * keeps a copy-on-write cache of class simple names for Metadata and valueOf.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * DataType.
 * <p>
 * 它是数据交换时的序列类型标识.
 * </p>
 * <p>
 * 需要提醒的是，它和数据库表中的某个字段是不同的，那往往是数据表在某个时间节点上考虑查询效率、内容、兼容和
 * 历史因素所决定的的最优方案(<b>适合但不一定是最合适的</b>)，与它和编程体系中的抽象的数据结构还是有很大差异的!
 * </p>
 */
public class Metatype {

	/**
	 * Must be declared before the constants, because static initializers run in textual order and
	 * each constructor puts into this map.
	 */
	static final HashMap<String, Metatype> m_Values = new HashMap<String, Metatype>();

	/**
	 * The registry holds this instance under "null", because the later ARRAY_NULL of the same name
	 * is built unregistered.
	 */
	public static final Metatype NULL = new Metatype("null", true);

	// BASE TYPE

	public static final Metatype BYTE = new Metatype("byte", true);

	public static final Metatype INT16 = new Metatype("int16", true);

	public static final Metatype INT32 = new Metatype("int32", true);

	public static final Metatype INT64 = new Metatype("int64", true);

	public static final Metatype DOUBLE = new Metatype("double", true);

	public static final Metatype DATE = new Metatype("date", true);

	public static final Metatype STRING = new Metatype("string", true);

	/**
	 * 可变类型. 可以转化成基础类型、{@link #MAPPED}或
	 * {@link #ARRAY}．
	 */
	public static final Metatype VARIANT = new Metatype("variant", true);

	public static final Metatype OBJECT = new Metatype("object", true);

	public static final Metatype BYTES = new Metatype("array.byte", true);

	// 标记类型

	public static final Metatype ID = new Metatype("id", true);

	/** 对象中的主键 ID */
	public static final Metatype KEY = new Metatype("key", true);

	// 映射类型

	public static final Metatype MAPPED = new Metatype("mapped", true);

	public static final Metatype REFERENCE = new Metatype("reference", true);

	/** 未定义的描述，或表列和Java描述对立的描述 */
	public static final Metatype MARKUP = new Metatype("markup", true);

	// 内在类型

	public static final Metatype ARRAY_NULL = new Metatype("null", false);

	public static final Metatype ARRAY = new Metatype("array", true);

	public static final Metatype ARRAY_INT16 = new Metatype("array.int16", true);

	public static final Metatype ARRAY_INT32 = new Metatype("array.int32", true);

	public static final Metatype ARRAY_INT64 = new Metatype("array.int64", true);

	public static final Metatype ARRAY_STRING = new Metatype("array.string", true);

	public static final Metatype ARRAY_DATE = new Metatype("array.date", true);

	public static final Metatype ARRAY_ID = new Metatype("array.id", true);

	public static final Metatype ARRAY_DOUBLE = new Metatype("array.double", true);

	final private String m_Name;

	Metatype(String name, boolean isFinal) {
		// isFinal true registers the name, and a later registration under the same name would
		// replace the earlier one; false keeps the instance out, so valueOf(String) never returns
		// it.
		m_Name = Misc.toString(name);
		if (isFinal) {
			m_Values.put(m_Name, this);
		}
	}

	public String getName() {
		return m_Name;
	}

	public String toString() {
		return m_Name;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof Metatype) {
			return m_Name.equals(((Metatype) obj).m_Name);
		} else {
			return false;
		}
	}

	public Class<?> getBaseTypeClass() {
		// Identity checks against seven constants: DOUBLE maps to boxed Double while the integer
		// types map to primitives, and BYTE, VARIANT, ID and the other constants give null.
		if (this == INT16) return short.class;
		else if (this == INT32) return int.class;
		else if (this == INT64) return long.class;
		else if (this == STRING) return String.class;
		else if (this == DATE) return java.util.Date.class;
		else if (this == BYTES) return byte[].class;
		else if (this == DOUBLE) return java.lang.Double.class;
		else
			return null;
	}

	public boolean isBaseType() {
		// True for exactly the seven types getBaseTypeClass maps, so BYTE is not a base type.
		if (null != getBaseTypeClass()) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isBaseType(Class<?> clazz) {
		// Accepts only the classes getBaseTypeClass returns; boxed Short, Integer and Long fail
		// here, though getBaseType(Class) accepts them.
		if ((short.class == clazz) ||
				(int.class == clazz) ||
				(long.class == clazz) ||
				(String.class == clazz) ||
				(java.util.Date.class == clazz) ||
				(byte[].class == clazz) ||
				(java.lang.Double.class == clazz)
				) {
			return true;
		} else {
			return false;
		}
	}

	public static Collection<Metatype> values() {
		return m_Values.values();
	}

	public static Metatype valueOf(Class<?> clazz) {
		// byte[] is caught first as BYTES; String[] gives ARRAY_STRING, while double[] and
		// Object[] give ARRAY. Other classes go by simple name: double.class resolves to the
		// registered DOUBLE, and class User to a new unregistered "User".
		final Metatype mt = getBaseType(clazz);
		if (null != mt) {
			return mt;
		} else if (clazz.isArray()) {
			if (short[].class == clazz) {
				return ARRAY_INT16;
			}
			if (int[].class == clazz) {
				return ARRAY_INT32;
			}
			if (long[].class == clazz) {
				return ARRAY_INT64;
			}
			if (String[].class == clazz) {
				return ARRAY_STRING;
			}
			if (Date[].class == clazz) {
				return ARRAY_DATE;
			}
			if (Double[].class == clazz) {
				return ARRAY_DOUBLE;
			}
			return ARRAY;
		} else if (Collection.class.isAssignableFrom(clazz)) {
			return ARRAY;
		} else {
			return valueOf(getSimpleName(clazz));
		}
	}

	public static Metatype valueOf(String name) {
		// Each miss builds a new unregistered instance, so two calls with "User" give objects that
		// are equal by name but distinct by identity.
		Metatype item = m_Values.get(name);
		if (null == item) {
			item = new Metatype(name, false);
		}
		return item;
	}

	public static Metatype getBaseType(String name) {
		// Returns a tag only if it is registered and a base type, so "byte" gives null.
		final Metatype mt = m_Values.get(name);
		if (null != mt && mt.isBaseType()) {
			return mt;
		} else {
			return null;
		}
	}

	public static Metatype getBaseType(Class<?> clazz) {
		if ((clazz == short.class) || (Short.class == clazz)) {
			return INT16;
		} else if ((clazz == int.class) || (Integer.class == clazz)) {
			return INT32;
		} else if ((clazz == long.class) || (Long.class == clazz)) {
			return INT64;
		} else if (clazz == String.class) {
			return STRING;
		} else if ((clazz == Date.class)) {
			return DATE;
		} else if (clazz == byte[].class) {
			return BYTES;
		} else if (clazz == Double.class) {
			return DOUBLE;
		} else {
			return null;
		}
	}

	/**
	 * BYTES is not counted as an array here.
	 */
	public boolean isArray() {
		if (ARRAY != this
				&& ARRAY_DOUBLE != this
				&& ARRAY_DATE != this
				&& ARRAY_ID != this
				&& ARRAY_INT16 != this
				&& ARRAY_INT32 != this
				&& ARRAY_INT64 != this
				&& ARRAY_STRING != this) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isBaseArrayType() {
		// Unlike isArray, this excludes ARRAY and ARRAY_DOUBLE.
		if (ARRAY_DATE != this
				&& ARRAY_ID != this
				&& ARRAY_INT16 != this
				&& ARRAY_INT32 != this
				&& ARRAY_INT64 != this
				&& ARRAY_STRING != this) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isNull() {
		// True for an empty name or the name "null", which includes ARRAY_NULL through name
		// equality.
		if (null == m_Name
				|| 0 == m_Name.length()
				|| NULL.equals(this)
				) {
			return true;
		} else {
			return false;
		}
	}

	private static volatile Map<Class<?>, String> _SimpleNameCache = Collections.emptyMap();

	public static final String getSimpleName(Class<?> clazz) {
		// Readers use the current map snapshot; on a miss a copy with the new entry replaces it,
		// so concurrent misses may drop each other's entries, which are then computed again on a
		// later call.
		Map<Class<?>, String> cache = _SimpleNameCache;
		String name = cache.get(clazz);
		if (null == name) {
			name = clazz.getSimpleName();

			cache = new HashMap<Class<?>, String>(cache);
			cache.put(clazz, name);
			_SimpleNameCache = cache;
		}
		return name;
	}
}
