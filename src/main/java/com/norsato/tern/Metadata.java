/*
 * Describes a record type as a name plus an indexed list of Metaitem columns, where subclasses
 * supply size() and get(int). ByArray wraps a plain array, and BySortArray sorts it by
 * case-insensitive name so that find can binary-search. The factories valueOf, clone and valueOf_2
 * build these; valueOf_2 parses the text that toString(StringBuilder) writes. Equality between two
 * descriptions uses the name only, while eq also compares their items.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 列表描述，等价于数据库中的网格描述.
 * <p>
 * 列表描述是由它的名称和列项单元组成. 这个名称在系统中必定是唯一的，通常把它的类名作为它的名称;
 * 列项单元则由针对于此类中的项列一对一映射.
 * </p>
 * <p>
 * 列描述的子类并没有超出此类范围，差别在于实现之间组织或表益的规划形式有所差异．
 * </p>
 * <p>
 * 仅仅一个特殊的名称为{@link Metatype#ARRAY}，它没有列项，也不是序列化的数据流!<br/>
 * 类似Jave一样，通常我们非常容易把类或对象的描述的概念(或术语)混为一谈!
 * </p>
 */
public abstract class Metadata extends Metatype {

	/**
	 * Has no items and takes Metatype.ARRAY's name "array"; valueOf_2 returns this very instance
	 * for an item-less description with that name, and isArray tests names against it.
	 */
	public static final Metadata ARRAY = new Metadata(Metatype.ARRAY.getName()) {

		@Override
		public Metaitem get(int index) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}
	};

	/**
	 * 一类未知对象.
	 * <p>
	 * 比如一些类，未能找到对象序列化的一些成分(域／列项)，或参考某个版本时，
	 * 而此类型更多处于作这程中的可用状态，比如由那个参考版本中的对象做那个
	 * 序列化的，比如字段的增加或减少时，那旧的版本，或在网络之间进行传输时.
	 * </p>
	 * <p>
	 * 与一些名称为{@link Metaitem#NONE}/{@link Metatype#NULL}的数据项不同!
	 * </p>
	 */
	public static final Metadata UNKNOWN = new Metadata(Metatype.OBJECT.getName()) {

		@Override
		public Metaitem get(int index) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}
	};

	/**
	 * This is "array." and must be declared after ARRAY, because static fields are initialized in
	 * textual order.
	 */
	final static String ARRAY_PREFIX = ARRAY.getName() + '.';

	/**
	 * Uses the cached simple class name, so class User yields the name "User".
	 */
	protected Metadata(Class<?> clazz) {
		this(getSimpleName(clazz));
	}

	protected Metadata(String name) {
		// Passes false, so Metadata names never enter the Metatype name registry.
		super(name, false);
	}

	public Metaitem key() {
		// Scans from the last index and compares type identity with Metatype.KEY, so when several
		// key items exist the highest index wins; with none it returns Metaitem.NONE rather than
		// null.
		for (int i = size() - 1; i >= 0; --i) {
			final Metaitem mi = get(i);
			if (Metatype.KEY == mi.getType()) {
				return mi;
			}
		}
		return Metaitem.NONE;
	}

	public abstract int size();

	public abstract Metaitem get(int index);

	public Metaitem get(String name) {
		final int idx = find(name);
		// Returns null when the name is absent, unlike key(), which returns NONE.
		return -1 == idx ? null : get(idx);
	}

	/**
	 * 查找. 由于是按不分大小写进行查找，应避免在一个表描述中存在同名的两个列项.
	 */
	public int find(String name) {
		// Linear, case-insensitive scan from the end, so a duplicate name resolves to its highest
		// index; a null argument throws NullPointerException here.
		name = name.toLowerCase();
		for (int i = size() - 1; i >= 0; --i) {
			if (name.equals(get(i).name.toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only names are compared, so two descriptions with different items but the same name are
	 * equal; use eq to compare the items too.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (Metadata.class.isInstance(obj)) {
			return getName().equals(((Metadata) obj).getName());
		} else {
			return false;
		}
	}

	public Metaitem[] toArray() {
		final Metaitem[] array = new Metaitem[size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = get(i);
		}
		return array;
	}

	public String toString() {
		return toString(new StringBuilder(size() * 16 + 16)).toString();
	}


	/**
	 * Writes e.g. "User{int32 id;string name;}", a form valueOf_2 can read back.
	 */
	public StringBuilder toString(StringBuilder sb) {
		sb.append(getName());
		sb.append('{');
		for (int i = 0; i < size(); ++i) {
			final Metaitem item = get(i);
			sb.append(item.getType().getName());
			sb.append(' ');
			sb.append(item.getName());
			sb.append(';');
		}
		sb.append('}');
		return sb;
	}

	public static Metadata valueOf(Class<?> clazz, Metaitem... metaitems) {
		// keyIndex -1 means the key is found by scanning after the sort.
		return new BySortArray(clazz, metaitems, -1);
	}


	public static Metadata clone(Metadata src, Class<?> clazz, Metaitem... addtion) {
		return clone(src, getSimpleName(clazz), addtion);
	}

	/**
	 * 创建一个差异的映射描述
	 */
	public static Metadata clone(Metadata src, String name, Metaitem... addtion) {
		final Metaitem[] mis;
		// Generic path: the source items fill the front and the additions the tail; the
		// BySortArray constructor then sorts the whole array.
		if (!(src instanceof ByArray)) {
			mis = new Metaitem[src.size() + addtion.length];
			System.arraycopy(addtion, 0, mis, src.size(), addtion.length);
			for (int i = 0; i < src.size(); ++i) {
				mis[i] = src.get(i);
			}
		} else {
			final ByArray ba = (ByArray) src;
			if ((null == addtion) || (0 == addtion.length)) {
				// 复制一份，排序时不改动原描述
				mis = Arrays.copyOf(ba.m_Items, ba.m_Items.length);
			} else {
				mis = Arrays.copyOf(ba.m_Items, addtion.length + ba.m_Items.length);
				System.arraycopy(addtion, 0, mis, ba.m_Items.length, addtion.length);
			}
		}
		// The result is always name-sorted: source {name, id} plus addition {age} gives age, id,
		// name.
		return new BySortArray(name, mis);
	}

	public static Metadata valueOf(String name, Metaitem... metaitems) {
		return new BySortArray(name, metaitems);
	}

	public static class ByArray extends Metadata {

		/**
		 * The given array is stored as is, not copied.
		 */
		final Metaitem[] m_Items;

		public ByArray(String name, Metaitem[] array) {
			super(name);
			m_Items = array;
		}

		public ByArray(Class<?> clazz, Metaitem[] array) {
			super(clazz);
			m_Items = array;
		}

		public Metaitem get(int index) {
			return m_Items[index];
		}

		public int size() {
			return m_Items.length;
		}
	}

	public static class BySortArray extends ByArray {

		final Metaitem m_Key;

		public BySortArray(String name, Metaitem[] array) {
			super(name, array);
			// Arrays.sort reorders the passed array itself, so the caller sees its array sorted;
			// the key is cached after the sort.
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
			m_Key = super.key();
		}

		public BySortArray(Class<?> clazz, Metaitem[] array, int keyIndex) {
			super(clazz, array);
			// keyIndex is read before sorting, so it refers to the caller's original order.
			final Metaitem key = keyIndex >= 0 ? array[keyIndex] : null;
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
			m_Key = keyIndex >= 0 ? key : super.key();
		}

		/**
		 * Skips sorting; valueOf_2 calls this only after checking the items are already in
		 * COMP_NAME order.
		 */
		BySortArray(Metaitem[] array, String name) {
			super(name, array);
			m_Key = super.key();
		}

		/**
		 * 查找. 由于是按不分大小写进行查找，应避免在一个表描述中存在同名的两个列项.
		 */
		public int find(String name) {
			// Binary search relies on the COMP_NAME order set at construction: for items [age, id,
			// name], find("ID") checks mid 1, "id" matches, and it returns 1.
			int low = 0;
			int high = size() - 1;
			name = name.toLowerCase();
			while (low <= high) {
				final int mid = (low + high) >> 1;
				final int cmp = get(mid).name.toLowerCase().compareTo(name);
				if (cmp < 0) low = mid + 1;
				else if (cmp > 0) high = mid - 1;
				else return mid;
			}
			return -1;
		}

		public Metaitem get(int index) {
			return m_Items[index];
		}

		public int size() {
			return m_Items.length;
		}

		/**
		 * 获取键列：指定的列，或{@link Metadata#key()}的结果
		 */
		public Metaitem key() {
			return m_Key;
		}
	}

	public static Metadata valueOf(Class<?> clazz, int keyIndex, Metaitem... metaitems) {
		return new BySortArray(clazz, metaitems, keyIndex);
	}

	/**
	 * Parses "Name{type item; type item;}", e.g. "User{ int32 id; string name; }" gives name
	 * "User" with items int32 id and string name. Line comments and block comments are skipped
	 * between items.
	 */
	public static Metadata valueOf_2(String describe) {
		int idx = 0;
		char ch = describe.charAt(idx);
		for (; idx < describe.length(); ++idx) {
			ch = describe.charAt(idx);
			if (' ' == ch || '\t' == ch) continue;
			break;
		}
		// The name is the text before the first '{', with leading and trailing spaces and tabs
		// removed; with no '{' the text is rejected.
		int next = describe.indexOf('{', idx);
		if (-1 == next) {
			throw new IllegalArgumentException("bad format 2.");
		}
		int end = next - 1;
		for (; end > idx; --end) {
			ch = describe.charAt(end);
			if (' ' == ch || '\t' == ch) continue;
			break;
		}
		final String name = describe.substring(idx, end + 1);
		idx = next + 1;
		ArrayList<Metaitem> items = new ArrayList<Metaitem>();
		while (true) {
			if ((idx < describe.length())) {
				ch = describe.charAt(idx);
				if (' ' == ch || '\t' == ch || '\n' == ch || '\r' == ch) {
					++idx;
					continue;
				}
			}
			// A line comment skips to the next newline and throws if there is none.
			if ('/' == ch && (idx + 1) < describe.length() && '/' == describe.charAt(idx + 1)) {
				idx = describe.indexOf('\n', idx + 1);
				if (-1 == idx) {
					throw new IllegalArgumentException("bad format(notfind char '\\n')");
				}
				++idx;
				for (; idx < describe.length(); ++idx) {
					ch = describe.charAt(idx);
					if (' ' == ch || '\t' == ch) continue;
					break;
				}
			}
			// A block comment ends at the first '/' preceded by '*'.
			if ('/' == ch && (idx + 1) < describe.length() && '*' == describe.charAt(idx + 1)) {
				for (; ; ) {
					idx = describe.indexOf('/', idx + 1);
					if (-1 == idx) {
						throw new IllegalArgumentException("bad format('' expected)");
					}
					if ('*' == describe.charAt(idx - 1)) {
						break;
					}
				}
				++idx;
				for (; idx < describe.length(); ++idx) {
					ch = describe.charAt(idx);
					if (' ' == ch || '\t' == ch) continue;
					break;
				}
			}
			if ('}' == ch) {
				break;
			}
			// The type token ends at a space or tab; Metatype.valueOf turns an unknown name into
			// an unregistered type rather than failing.
			for (next = idx + 1; next < describe.length(); ++next) {
				ch = describe.charAt(next);
				if (' ' == ch || '\t' == ch) break;
			}
			final String typeName = describe.substring(idx, next);
			if (typeName.length() == 0) {
				throw new IllegalArgumentException("bad format(type name expected)");
			}
			final Metatype type = Metatype.valueOf(typeName);
			for (idx = next + 1; idx < describe.length(); ++idx) {
				ch = describe.charAt(idx);
				if (' ' == ch || '\t' == ch) continue;
				break;
			}
			// The item name runs up to ';' with trailing spaces and tabs trimmed, so "int32 id ;"
			// gives "id".
			next = describe.indexOf(';', idx);
			if (-1 == next) {
				throw new IllegalArgumentException("bad format(';' expected) at " + idx);
			}
			end = next - 1;
			for (; end >= idx; --end) {
				ch = describe.charAt(end);
				if (' ' == ch || '\t' == ch) continue;
				break;
			}
			final Metaitem item = Metaitem.valueOf(type, describe.substring(idx, end + 1));
			items.add(item);
			idx = next + 1;
			if (idx >= describe.length()) break;
		}
		// Only an empty "array" description returns the shared ARRAY; other empty names become an
		// item-less ByArray.
		if (items.size() == 0) {
			if (ARRAY.getName().equals(name)) {
				return ARRAY;
			}
		} else {
			// Equal neighbours still count as sorted; sorted items get a BySortArray without
			// re-sorting, while unsorted ones keep their order in a ByArray with linear find.
			boolean sorted = false;
			if (items.size() > 0) {
				sorted = true;
				Metaitem mi1 = items.get(0);
				for (int i = 1; i < items.size(); ++i) {
					final Metaitem mi2 = items.get(i);
					if (Metaitem.COMP_NAME.compare(mi1, mi2) > 0) {
						sorted = false;
					}
					mi1 = mi2;
				}
			}
			if (sorted) {
				return new BySortArray(items.toArray(new Metaitem[items.size()]), name);
			}
		}
		return new Metadata.ByArray(name, items.toArray(new Metaitem[items.size()]));
	}

	public final boolean isArray() {
		// "array" and "array.string" match; "arrayX" does not, since the prefix includes the dot.
		final String name = getName();
		if (!name.equals(ARRAY.getName())
				&& !name.startsWith(ARRAY_PREFIX)) {
			return false;
		} else {
			return true;
		}
	}

	public static Metadata valueOf(String s) {
		return valueOf_2(s);
	}

	/**
	 * 相等性比较!
	 */
	public static boolean eq(Metadata md1, Metadata md2) {
		if (md1 == md2) return true;
		// Items are compared by position, so the same items in a different order are not eq.
		if ((md1.size() != md2.size()) || !Misc.eq(md1.getName(), md2.getName())) {
			return false;
		} else {
			for (int i = md1.size() - 1; i >= 0; --i) {
				if (!md1.get(i).equals(md2.get(i))) {
					return false;
				}
			}
			return true;
		}
	}
}
