/*
 * Extends Array with a cached newline-joined text form kept in m_Format, which works in both
 * directions: toString builds it lazily from the elements, or it is supplied up front and parse
 * splits it into elements with a Creater. The add, remove, set and clear overrides null m_Format
 * before changing the elements, so the cached text never describes an older state. A single shared
 * empty ReadOnlyArray rejects all add and copy operations with UnsupportedException.
 */
package com.norsato.tern.util;

import com.norsato.tern.exception.UnsupportedException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * <p>数组特性扩展<br />
 */
public class ArrayExt<E> extends Array<E> {

	/** 元素分隔符 */
	public static final char ELEMENT_SPEARATOR = '\n';

	/** 字段分隔符 */
	public static final char FIELD_SPEARATOR = ';';

	public static interface Creater<E> {
		E valueOf(String e);
	}

	private static class ReadOnlyArray<E> extends ArrayExt<E> {
		private ReadOnlyArray(ArrayExt<E> src) {
			super(src);
		}

		private ReadOnlyArray() {
			super(0);
		}

		@Override
		public boolean add(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean add(E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean addAll(Array<E> c) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean addAll(Collection<? extends E> c) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean addAll(E[] c) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void addAtGrow(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void addByCow(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean addAll(Array<E> c, int offset, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Array<E> copyAndAdd(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Array<E> copyAndRemove(int index, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Array<E> copyAndReplace(int index, Object element) {
			throw new UnsupportedException("此功能不支持");
		}

		/**
		 * Sorting is a silent no-op rather than an error.
		 */
		@Override
		public void sort(Comparator<? super E> c) {
		}

		@Override
		public Object[] toArray() {
			// Returns the backing array itself.
			return m_Elements;
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return super.toArray(array);
		}
	}

	private static final ReadOnlyArray<Object> _nil = new ReadOnlyArray<Object>();

	/** 格式化字符串 */
	protected volatile String m_Format;

	public static <E> ArrayExt<E> emptyReadOnlyArray() {
		return (ArrayExt<E>) _nil;
	}

	public static Array emptyArray() {
		return emptyReadOnlyArray();
	}

	public ArrayExt() {
		super(0);
	}

	public ArrayExt(String format) {
		m_Format = format;
	}

	public ArrayExt(String format, Creater<E> creater) {
		super(0);
		m_Format = format;
		if (creater != null) {
			// Without a Creater the elements stay empty until parse is called.
			parse(creater);
		}
	}

	public ArrayExt(int initialCapacity) {
		super(initialCapacity);
	}

	public ArrayExt(E[] array) {
		super(array);
	}

	public ArrayExt(Array<E> array) {
		super(array);
	}

	public ArrayExt(Collection<E> c) {
		super(c);
	}

	public List<E> getList() {
		return getProtectedList();
	}

	public boolean isParsed() {
		// Parsed when elements exist or there is no text left to parse.
		if (size() > 0) {
			return true;
		}
		return m_Format == null;
	}

	/** 分析成对象 */
	public boolean parse(Creater<E> creater) {
		if (m_Format == null) {
			return false;
		}
		synchronized (this) {
			if (m_Format == null) {
				return false;
			}

			// Parses only into the shared empty backing array; any existing elements or a separate
			// allocation count as already parsed.
			if (size() > 0 || _nilElement != m_Elements) {
				return true;
			}
			super.clear();
			super.ensureCapacity(2);
			final int len = m_Format.length();
			int begin = 0;
			int idx;
			// Example: "a\n\nb" gives "a", "" and "b"; a trailing separator, as in "a\n", adds no
			// empty element, and "" adds nothing.
			while (begin < len && -1 != (idx = m_Format.indexOf(ELEMENT_SPEARATOR, begin))) {
				E element = creater.valueOf(m_Format.substring(begin, idx));
				// super.add is used so the inherited add runs directly, leaving m_Format in place;
				// the add override here would clear it.
				super.add(element);
				begin = idx + 1;
			}

			if (begin < len) {
				E element = creater.valueOf(m_Format.substring(begin, len));
				super.add(element);
			}

			trimToSize();
		}
		return true;
	}

	public String toString() {
		if (m_Format != null) {
			return m_Format;
		}
		synchronized (this) {
			if (m_Format != null) {
				return m_Format;
			}
			// An empty array caches "" so later calls skip the lock.
			if (m_Size == 0) {
				m_Format = "";
				return m_Format;
			}

			StringBuilder sb = new StringBuilder();
			E element = m_Elements[0];
			if (element != null) {
				// Null elements contribute empty text between separators.
				sb.append(element.toString());
			}
			for (int i = 1; i < m_Size; i++) {
				element = m_Elements[i];
				sb.append(ELEMENT_SPEARATOR);
				if (element != null) {
					sb.append(element.toString());
				}
			}

			m_Format = sb.toString();
		}
		return m_Format;
	}

	@Override
	public boolean add(E element) {
		m_Format = null;
		return super.add(element);
	}

	@Override
	public boolean add(int index, E element) {
		m_Format = null;
		return super.add(index, element);
	}

	@Override
	public boolean addAll(Array<E> c) {
		m_Format = null;
		return super.addAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		m_Format = null;
		return super.addAll(c);
	}

	@Override
	public void addAtGrow(int index, E element) {
		m_Format = null;
		super.addAtGrow(index, element);
	}

	@Override
	public void clear() {
		m_Format = null;
		super.clear();
	}

	@Override
	public void remove(int index, int length) {
		m_Format = null;
		super.remove(index, length);
	}

	@Override
	public E remove(int index) {
		m_Format = null;
		return super.remove(index);
	}

	@Override
	public E set(int index, E element) {
		m_Format = null;
		return super.set(index, element);
	}
}
