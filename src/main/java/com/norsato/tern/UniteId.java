/*
 * Parses and builds unified ids of the form type$ordinal. When only raw text is given, the text is
 * split lazily on its first '$' the first time the type or the ordinal is read. When a type is
 * given, the factory joins type and ordinal and stores both parts at once.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

/**
 * 统一标识：类型（持久器的名字）加序号（持久器内的键），文本形式为"type$ordinal"。
 * 没有'$'的文本，类型为""，整个文本为序号。
 */
public class UniteId {
	public static final char SEPARATOR = '$';
	/**
	 * Shared empty id that valueOf returns for empty text; its ordinal is empty, so isEmpty() is
	 * true.
	 */
	public static final UniteId _nil = new UniteId("", "", "");

	protected final String id;
	protected String type;
	protected String ordinal;

	/**
	 * 供映射器按字符串构造
	 */
	public UniteId(String id) {
		this(Misc.toString(id), null, null);
	}

	UniteId(String id, String type, String ordinal) {
		this.id = id;
		this.type = type;
		this.ordinal = ordinal;
	}

	public static UniteId valueOf(String id) {
		if (Misc.isEmpty(id))
			return _nil;
		return new UniteId(id, null, null);
	}

	/**
	 * @param unused 未使用
	 */
	public static UniteId valueOf(String ordinal, String type, Class<?> unused) {
		if (Misc.isEmpty(type))
			return valueOf(ordinal);
		ordinal = Misc.toString(ordinal);
		// Example: type "user" and ordinal "42" give id "user$42" with both parts preset, so
		// getType never parses it.
		return new UniteId(type + SEPARATOR + ordinal, type, ordinal);
	}

	public static UniteId valueOf(String ordinal, Class<?> c) {
		return valueOf(ordinal, getType(c), null);
	}

	/**
	 * 没有类型的标识加上默认类型
	 */
	public static UniteId fixId(String id, String defaultType) {
		UniteId unid = valueOf(id);
		// An id that already has a type is returned as is; otherwise its whole text is the ordinal
		// and the default type is added.
		if (unid.getType().length() > 0)
			return unid;
		return valueOf(unid.getOrdinal(), defaultType, null);
	}

	public static boolean isEmtpy(UniteId id) {
		return id == null || id.isEmpty();
	}

	public static String getType(String id) {
		return valueOf(id).getType();
	}

	public static String getType(Class<?> c) {
		return Metatype.getSimpleName(c);
	}

	public static String getUuid(String id) {
		return valueOf(id).getUuid();
	}

	public boolean isEmpty() {
		return getOrdinal().length() == 0;
	}

	public String getId() {
		return id;
	}

	public String getUuid() {
		return id;
	}

	public String getType() {
		if (type == null) {
			// Splits on the first '$' only: "a$b$c" gives type "a" and ordinal "b$c", and text
			// without '$' has type "" and is wholly the ordinal.
			int idx = id.indexOf(SEPARATOR);
			if (idx >= 0) {
				ordinal = id.substring(idx + 1);
				type = id.substring(0, idx);
			} else {
				ordinal = id;
				type = "";
			}
		}
		return type;
	}

	public String getOrdinal() {
		// The ordinal is filled only as a side effect of the split in getType.
		if (ordinal == null)
			getType();
		return ordinal;
	}

	/**
	 * @return 十进制的序号，不是数字时为0
	 */
	public int getIntOrdinal() {
		try {
			// Example: "user$42" gives 42, while "user$x" or an empty ordinal gives 0.
			return Integer.parseInt(getOrdinal());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return id;
	}
}
