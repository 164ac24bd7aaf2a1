/*
 * Static helpers over the Listable, BigListable, Array and List types: binary searches on
 * ascending data, adapters that present one of these types as another, read-only empty and
 * single-element instances, ResultPage wrappers in forward or reverse order, and small in-place
 * sorts. The adapters keep a reference to their source and read through it on each call rather
 * than copying it, so later changes to the source show through them. Factory methods check the
 * size first and return a shared empty instance for size 0, and in several cases a single-element
 * form for size 1, before building a wrapper.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigDictionary;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Dictionary;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.util.ComparatorExt;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * [Array] Array 工具类
 */
public class ArrayUtils {

    /**
     * 对有序升序数组进行二分法检索。
     * 如果有多个匹配值，无法保证返回顺序！
     */
    public static <E,K> long binarySearch(BigListable<E> array, ComparatorExt<? super E,K> c, K val, long low, long high) {
        // Searches the closed range [low, high], which must be sorted ascending by c, and returns
        // the index of one equal element on a hit. Example: elements 10, 20, 30, val 25, range
        // 0..2: mid 1 gives 20<25 so low=2; mid 2 gives 30>25 so high=1; the loop ends and -(1+2)
        // = -3 is returned, which encodes insertion point 2.
        while (low <= high) {
            final long mid = (low + high) >> 1;
            final long cmp = c.compareTo(array.get(mid), val);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // 正数=key
            }
        }
        // When high has dropped below zero, every element compared was greater than val, and -1 is
        // the same as -(0+1), insertion point 0. Otherwise low is the position where val would be
        // inserted.
        return high < 0 ? -1 : -(1L + low); // 负数=-(insertionPoint + 1)
    }
    /**
     * 对有序升序数组进行二分法检索。
     * 如果有多个匹配值，无法保证返回顺序！
     */
    public static <E,K> int binarySearch(Listable<E> array, ComparatorExt<? super E,K> c, K val, int low, int high) {
    	// Same search as the long overload, on int indexes, with a ComparatorExt that compares an
    	// element against a key of another type.
    	while (low <= high) {
    		final int mid = (low + high) >> 1;
    		final int cmp = c.compareTo(array.get(mid), val);
    		if (cmp < 0) {
    			low = mid + 1;
    		} else if (cmp > 0) {
    			high = mid - 1;
    		} else {
    			return mid; // 正数=key
    		}
    	}
    	return high < 0 ? -1 : -(1 + low); // 负数=-(insertionPoint + 1)
	}
    /**
     * 对有序升序数组进行二分法检索。
     * 如果有多个匹配值，无法保证返回顺序！
     */
    public static <E> int binarySearch(Listable<E> array, Comparator<? super E> c, E val, int low, int high) {
    	// Here the comparator compares two elements, so val must be of the element type.
    	while (low <= high) {
    		final int mid = (low + high) >> 1;
    		final int cmp = c.compare(array.get(mid), val);
    		if (cmp < 0) {
    			low = mid + 1;
    		} else if (cmp > 0) {
    			high = mid - 1;
    		} else {
    			return mid; // 正数=key
    		}
    	}
    	return high < 0 ? -1 : -(1 + low); // 负数=-(insertionPoint + 1)
    }
    
    /** 对有序升序数组进行二分法检索。
     * 如果有多个匹配值，无法保证返回顺序！ */
    public static <E,K> int binarySearch(List<E> list, ComparatorExt<? super E,K> c, K val, int low, int high) {
    	// Same search over a java.util.List. On a list without random access, each get may cost
    	// more than constant time.
    	while (low <= high) {
    		final int mid = (low + high) >> 1;
    		final int cmp = c.compareTo(list.get(mid), val);
    		if (cmp < 0) {
    			low = mid + 1;
    		} else if (cmp > 0) {
    			high = mid - 1;
    		} else {
    			return mid; // 正数=key
    		}
    	}
    	return high < 0 ? -1 : -(1 + low); // 负数=-(insertionPoint + 1)
	}
    
    /**
     * Less Of，取满足如下条件的最后元素索引：
     * <pre>
     * array.get(resultIdx) < val
     * </pre>
     * 
     * 如果没有项满足条件，返回 -1。
     */
	public static <E, K> int lessOf(Listable<E> array,
			ComparatorExt<? super E, K> c, K val) {
		// 首先判断特殊情况，只是为了节约：
		if (array.size() == 0)
			return -1;
		// Requires the array sorted ascending by c. If the first element is already not below val,
		// no later element is either.
		if (c.compareTo(array.get(0), val) >= 0) {
			// 第一项已不满足条件，直接返回：
			return -1;
		}
		int high = array.size() - 1;
		// If even the last element is below val, it is the answer and the search is skipped.
		if (c.compareTo(array.get(high), val) < 0) {
			// 最后项也满足条件，直接返回：
			return high;
		}
		// 开始二分法：
		int low = 0;
		// Narrows to the first index whose element is not below val. Example: 10, 20, 30, 40 with
		// val 25: mid 1 (20<25) sets low=2, mid 2 (30>=25) sets high=2, and the loop ends with
		// low=2.
		while (low < high) {
			final int mid = (low + high) >> 1;
			final int ret = c.compareTo(array.get(mid), val);
			if (ret < 0) {
				// 满足条件的，由于要找到满足条件的最后项，继续在高位寻找：
				low = mid + 1;
			} else {
				// 不满足条件的，继续在低位寻找：
				high = mid;
			}
		}
		// The element just before the first not-below index is the last one below val. In the
		// example, low-- gives 1, and 20<25 returns 1.
		if (low > 0) {
			low--; // low 为第一个不满足条件的项，其前一项即为候选：
			if (c.compareTo(array.get(low), val) < 0) {
				return low;
			}
		}
		// 其它情况不符合条件：
		return -1;
	}

    /**
     * Greater Of，取满足如下条件的第一个元素索引：
     * <pre>
     * array.get(resultIdx) > val
     * </pre>
     * 
     * 如果没有项满足条件，返回数组大小。
     */
	public static <E, K> int greaterOf(Listable<E> array,
			ComparatorExt<? super E, K> c, K val) {
		// 首先判断特殊情况，只是为了节约：
		if (array.size() == 0)
			return 0;
		// Requires ascending order by c. Returns 0 at once when the first element is already above
		// val.
		int low = 0;
		if (c.compareTo(array.get(low), val) > 0) {
			// 第一项已满足条件，直接返回：
			return low;
		}
		// 开始二分法：
		int high = array.size() - 1;
		// Narrows to the first index whose element is above val. Elements equal to val count as
		// not above, so the result lies past every element equal to val.
		while (low < high) {
			final int mid = (low + high) >> 1;
			final int ret = c.compareTo(array.get(mid), val);
			if (ret <= 0) {
				// 不满足条件的，继续在高位寻找：
				low = mid + 1;
			} else {
				// 满足条件的，由于要找到满足条件的第一项，继续在低位寻找：
				high = mid;
			}
		}
		// The loop ends with low == high, which can still point at an element that is not above
		// val. Example: 10, 20, 30 with val 20: mid 1 (20<=20) sets low=2, then 30>20 returns 2.
		// With val 40 the same trace ends at 30, which is not above 40, so size 3 is returned.
		if (low >= 0 && c.compareTo(array.get(low), val) > 0) {
			// 只要当前满足即返回：
			return low;
		}

		// When no element is above val, the size marks the position past the end.
		return array.size();
	}

	/**
	 * An empty array gets the JDK empty iterator instead of a new ArrayIterator.
	 */
	public static <E> Iterator<E> toIterator(final Listable<E> array) {
        final int siz = array.size();
        if (siz==0) {
        	final List<E> list = Collections.emptyList();
            return list.iterator();
        }
        return new ArrayIterator<E>(array);
    }

	/**
	 * Walks a Listable by index from 0. hasNext reads size() on every call, so elements appended
	 * during iteration are also visited.
	 */
	static public class ArrayIterator<E> implements Iterator<E> {
		protected final Listable<E> m_Array;
		/**
		 * Index of the next element to read; it starts at 0 by field default.
		 */
		protected int m_Position;

		protected ArrayIterator(final Listable<E> array) {
			m_Array = array;
		}

		@Override
		public boolean hasNext() {
			if (m_Position < m_Array.size()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public E next() {
			// There is no bounds check here, so calling next after hasNext has returned false
			// leaves the outcome to the Listable's get.
			return m_Array.get(m_Position++);
		}

		@Override
		public void remove() {
			throw new UnsupportedException("只读");
		}

	}

    /**
     * One shared instance serves every element type through the unchecked cast in emptyArray. It
     * holds no elements, so the cast can never yield an element of the wrong type.
     */
    static final EmptyArray<Object> _EmptyArray = new EmptyArray<Object>();

    /** 空数组 */
    @SuppressWarnings("unchecked")
    public static <E> Array<E> emptyArray() {
        return (Array<E>)_EmptyArray;
    }
	
	/**
	 * Read-only empty Array. Queries answer as for size 0 and every mutator throws
	 * UnsupportedException, while clean, sort, snapshot and clone (the last two return this) are
	 * allowed because they change nothing.
	 */
	static class EmptyArray<E> implements Array<E>,RandomAccess {
		@Override public void clean(Array<E> snapshot) {}
		@Override public Array<E> snapshot() { return this; }
		@Override public int size() { return 0; }
		/**
		 * Returns null for any index instead of throwing.
		 */
		@Override public E get(final int index) { return null; }
		@Override public Iterator<E> iterator() { 
			final List<E> list = Collections.emptyList();
			return list.iterator();
		}
		@Override public int indexOf(Object o) { return -1; }
		@Override public int lastIndexOf(Object o) { return -1; }
		@Override public void add(final int index, E element) throws IndexOutOfBoundsException {
			throw new UnsupportedException("只读空数组");
		}
		@Override public void add(final E value) {
			throw new UnsupportedException("只读空数组");
		}
		@Override public E set(final int index, E element) throws IndexOutOfBoundsException {
			throw new UnsupportedException("只读空数组");
		}
		@Override public E remove(final int index) throws IndexOutOfBoundsException {
			throw new UnsupportedException("只读空数组");
		}
		@Override
		public void remove(final int index, final int len) {
			throw new UnsupportedException("只读空数组");
		}
		@Override
		public void removeAll() {
			throw new UnsupportedException("只读空数组");
		}
		@Override public void trimToSize() {
			throw new UnsupportedException("只读空数组");
		}
		@Override public List<E> getList(final int fromIndex, final int toIndex) {
			return Collections.emptyList();
		}
		@Override
		public <K> int binarySearch(ComparatorExt<? super E,K> c, K val) {
			// -1 encodes insertion point 0, following the binarySearch rule -(insertionPoint + 1).
			return -1; // -(insertionPoint + 1)
		}
		@Override public <K> int lessOf(ComparatorExt<? super E,K> c, K val) {
			return -1;
		}
		@Override
		public <K> int greaterOf(ComparatorExt<? super E,K> c, K val) {
			// 0 equals the size, matching greaterOf's rule of returning the size when no element
			// is greater.
			return 0;
		}
		@Override
		public <K> E put(ComparatorExt<? super E,K> c, K key, final E value) {
			throw new UnsupportedException("只读空数组");
		}
		@Override public Array<E> clone() { return this; }
		@Override public Array<E> subArray(final int fromIndex, final int toIndex) {
			// On an empty array only the range 0..0 is valid; any other range throws.
			if ((fromIndex == 0) && (toIndex == 0))
				return this;
			throw new UnsupportedException("只读空数组");
		}
		@Override
		public void sort(Comparator<? super E> c) {
		}

		@Override
		public void addAll(Listable<E> list) {
			throw new UnsupportedException("只读空数组");
		}

		@Override
		public boolean isDirty() {
			return false;
		}
	}

    /**
     * One shared empty instance backs emptyBigListable, emptyBigDictionary and emptyDictionary
     * through unchecked casts. Its index getters differ on a missing index: get(long) throws
     * NoSuchElementException, get(int) returns null, and get by key returns null.
     */
    static final BigDictionary<Object,Object> _EmptyBigDictionary = new BigDictionary<Object,Object>() {

		@Override
		public long bigSize() {
			return 0;
		}

		@Override
		public Object get(long index) {
			throw new NoSuchElementException("空集合无此项："+index);
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Object get(Object key) {
			return null;
		}

		@Override
		public Object get(int index) {
			return null;
		}
    	
    };

    /** 空大桶集合 */
    @SuppressWarnings("unchecked")
    public static <E> BigListable<E> emptyBigListable() {
    	return (BigListable<E>)_EmptyBigDictionary;
    }

    /** 空大桶字典 */
    @SuppressWarnings("unchecked")
    public static <K,V> BigDictionary<K,V> emptyBigDictionary() {
    	return (BigDictionary<K,V>)_EmptyBigDictionary;
    }

    /** 空字典 */
    @SuppressWarnings("unchecked")
    public static <K,V> Dictionary<K,V> emptyDictionary() {
    	return (Dictionary<K,V>)_EmptyBigDictionary;
    }

    /** 从某数组指定范围生成大桶集合 */
    public static <E> BigListable<E> toListable(E[] array, int from, int len) {
        // A zero length returns the shared empty instance. Otherwise from and len are stored as
        // given, so from + len must lie within the array.
        if (len==0) {
            return emptyBigListable();
        }
        return new OnRawBigListable<E>(array, from, len);
    }

    /**
     * A read-only view over elements[offset, offset + size) with no copy; index 0 reads
     * elements[offset].
     */
    public static final class OnRawBigListable<E> extends AbstractList<E> implements BigListable<E> {

        final E[] m_Elements;
        final int m_Offset;
        final int m_Size;

        /**
         * Keeps the array reference itself, so later writes to the array show through the view.
         */
        private OnRawBigListable(final E[] elements, int base, int siz) {
            m_Elements = elements;
            m_Offset= base;
            m_Size = siz;
        }

        @Override
		public long bigSize() {
            return m_Size;
        }

        @Override
		public int size() {
            return m_Size;
        }

        @Override
		public E get(final long idx) {
            final long pos = idx;
            // Bounds are relative to the view: idx must lie in [0, m_Size) before m_Offset is
            // added. Example: offset 3 and size 4 map idx 2 to elements[5]. The check keeps idx
            // below m_Size, so the int cast keeps its value.
            if (pos<0 || pos>=m_Size) {
                throw new IndexOutOfBoundsException(idx+" not in ["+m_Offset+"..."+m_Size+"]");
            }
            return m_Elements[(int) pos+m_Offset];
        }

        @Override
		public E get(final int idx) {
            final int pos = idx;
            if (pos<0 || pos>=m_Size) {
                throw new IndexOutOfBoundsException(idx+" not in ["+m_Offset+"..."+m_Size+"]");
            }
            return m_Elements[pos+m_Offset];
        }

    }

    /** 从 List 生成大列表 */
    public static <E> BigListable<E> toListable(List<E> list) {
        if (list.size()==0) {
            return emptyBigListable();
        }
        return new OnListBigListable<E>(list);
    }

    /**
     * BigListable view of a List. Both getters delegate to the list, so the list's own index
     * checks apply.
     */
    public static final class OnListBigListable<E> implements BigListable<E> {

        final List<E> m_List;

        private OnListBigListable(final List<E> list) {
            m_List = list;
        }

        @Override
		public long bigSize() {
            return m_List.size();
        }

        @Override
		public int size() {
            return m_List.size();
        }

        @Override
		public E get(final long idx) {
            // The long index is narrowed to int before the list lookup.
            return m_List.get((int) idx);
        }

        @Override
		public E get(final int idx) {
            return m_List.get(idx);
        }

    }

    /** 转普通集合工具 */
    public static <E> List<E> toList(Array<E> array) {
		final int siz = array.size();
		if (siz == 0) {
			return Collections.emptyList();
		}
		// A single element is captured into an immutable singleton at this moment, while arrays of
		// two or more get a live ArrayList view that writes through. Callers therefore get
		// different mutability depending on size.
		if (1 == siz) {
			return Collections.singletonList(array.get(0));
		}
		return new ArrayList<E>(array);
	}

    /**
     * List view over an Array. get, set, add, remove, indexOf and clear all call the Array, so
     * changes made through either one show in the other. iterator goes through toIterator and is
     * read-only.
     */
    static public class ArrayList<E> extends AbstractList<E> implements RandomAccess {

    	protected final Array<E> m_Array;

    	protected ArrayList(final Array<E> array) {
            m_Array = array;
        }

    	@Override
		public int size() {
            return m_Array.size();
        }

    	public boolean contains(final Object o) {
            if(m_Array.indexOf(o) >= 0) return true;
            return false;
        }

        @Override
		public Iterator<E> iterator() {
            return ArrayUtils.toIterator(m_Array);
        }

        // 可以直接删除该对象:
        public boolean remove(final Object o) {
            // indexOf finds the first match through the Array, and removal by index then delegates
            // to it. Returns false when no element matches.
            final int idx = indexOf(o);
            if (idx >= 0) {
                remove(idx);
                return true;
            }
            return false;
        }

        @Override
		public void clear() {
            m_Array.removeAll();
        }

        @Override
		public E get(final int index) {
            return m_Array.get(index);
        }

        @Override
		public E set(final int index, final E element) {
            return m_Array.set(index, element);
        }

        @Override
		public void add(final int index, final E element) {
            m_Array.add(index, element);
        }

        @Override
		public E remove(final int index) {
            return m_Array.remove(index);
        }

        @Override
		public int indexOf(final Object o) {
            return m_Array.indexOf(o);
        }

        @Override
		public int lastIndexOf(final Object o) {
            return m_Array.lastIndexOf(o);
        }

    }
    
    /**
     * 使用 Listable 接口转普通集合；
     */
    static public class ListableList<E> extends AbstractList<E> implements RandomAccess {

    	/**
    	 * ListableList provides only size, get and iterator, so AbstractList makes add, set and
    	 * remove throw UnsupportedOperationException, and the view is read-only.
    	 */
    	protected final Listable<E> m_Listable;

    	protected ListableList(final Listable<E> listable) {
            m_Listable = listable;
        }

    	@Override
		public int size() {
            return m_Listable.size();
        }

        @Override
		public Iterator<E> iterator() {
            return ArrayUtils.toIterator(m_Listable);
        }

        @Override
		public E get(final int index) {
            return m_Listable.get(index);
        }


    }

    /** 生成列表集合工具 */
    public static <E> List<E> toList(Listable<E> ls) {
    	final int siz = ls.size();
    	if (siz==0)
    		return Collections.emptyList();
    	// A Listable that is already a List is returned as itself, keeping its own mutability. The
    	// singleton branch below runs only for other Listables.
    	if (ls instanceof List)
    		return (List<E>)ls;
    	if (1==siz)
    		return Collections.singletonList(ls.get(0));
    	return new ListableList<E>(ls);
	}

	/** 
	 * 从大桶集合生成分页集合的工具
	 */
    public static <E> ResultPage<E> toResultPage(BigListable<? super E> array) {
        // Sizes 0 and 1 take the ResultPages shortcuts. The element is cast to E unchecked, which
        // relies on the array holding E values.
        if (0L==array.bigSize()) {
            return ResultPages.empty();
        } else if (1L==array.bigSize()) {
            return ResultPages.singleton((E)array.get(0));
        }
        // Larger arrays go through OnBigArray's Listable constructor, so pages read through int
        // size and int get.
        return new OnBigArray<E>(array);
    }
    
    /** 生成分页集合的工具 */
    public static <E> ResultPage<E> toResultPage(Listable<? super E> array) {
    	if (array.size()==0) {
    		return ResultPages.empty();
    	} else if (1==array.size()) {
    		return ResultPages.singleton((E)array.get(0));
    	}
    	return new OnBigArray<E>(array);
    }
    
    /** 生成反向数组的分页集合的工具 */
    public static <E> ResultPage<E> toReverseResultPage(BigListable<? super E> array) {
    	if (0L==array.bigSize()) {
    		return ResultPages.empty();
    	} else if (1L==array.bigSize()) {
    		return ResultPages.singleton((E)array.get(0));
    	}
    	return new OnReverseBigArray<E>(array);
    }

    /** 生成反向数组的分页集合的工具 */
    public static <E> ResultPage<E> toReverseResultPage(Listable<? super E> array) {
    	if (array.size()==0) {
    		return ResultPages.empty();
    	} else if (1==array.size()) {
    		return ResultPages.singleton((E)array.get(0));
    	}
    	return new OnReverseBigArray<E>(array);
    }

    /**
     * Supplies get and getCount in the source's own order; sort always throws
     * UnsupportedException.
     */
    public static final class OnBigArray<E> extends AbstractResultPage<E> {

        private final Listable<E> m_Elements;

        private OnBigArray(Listable<? super E> elements) {
            // Unchecked cast from Listable<? super E>: elements are later handed out as E without
            // a check.
            m_Elements = (Listable<E>)elements;
        }

        @Override
		protected E get(final int idx) {
            return m_Elements.get(idx);
        }

        @Override
		public int getCount() {
            return m_Elements.size();
        }
        
        @Override
        public void sort(Comparator<E> c,int limit) {
        	throw new UnsupportedException("暂不支持排序");
        }

    }

    public static final class OnReverseBigArray<E> extends AbstractResultPage<E> {

        private final Listable<E> m_Elements;

        private OnReverseBigArray(Listable<? super E> elements) {
            m_Elements = (Listable<E>)elements;
        }

        @Override
		protected E get(final int idx) {
            // Maps a page index to its mirror position: with size 5, idx 0 reads 4 and idx 1 reads
            // 3. Size is read on each call, so if the source grows, the element an index maps to
            // shifts.
            return m_Elements.get(m_Elements.size()-(1+idx));
        }

        @Override
		public int getCount() {
            return m_Elements.size();
        }
        
        @Override
        public void sort(Comparator<E> c,int limit) {
        	throw new UnsupportedException("暂不支持排序");
        }


    }
	
    /**
     * Returns the input itself when it already is a BigListable. Otherwise it wraps it so that
     * bigSize and get(long) route to the int methods.
     */
    public static <E> BigListable<E> toBigListable(Listable<E> list) {
		final int siz = list.size(); 
    	if (siz==0)
    		return emptyBigListable();
    	if (list instanceof BigListable)
    		return (BigListable<E>)list;
    	return new ExpandListable<E>(list);
	}

    public static final class ExpandListable<E> implements BigListable<E> {

        final Listable<E> m_List;

        private ExpandListable(Listable<E> list) {
            m_List = list;
        }

        @Override
		public long bigSize() {
            return m_List.size();
        }

        @Override
		public int size() {
            return m_List.size();
        }

        @Override
		public E get(final long idx) {
            // Narrows the long index to int before delegating.
            return m_List.get((int) idx);
        }

        @Override
		public E get(final int idx) {
            return m_List.get(idx);
        }

    }

    /** 排序工具：选择排序 */
    public static <E> void selectSort(E[] array, int fromIndex, int toIndex, Comparator<? super E> c) {
        // Sorts [fromIndex, toIndex) ascending in place. For each position i the inner loop finds
        // the smallest remaining element and swaps it into i, at most one swap per position. Equal
        // elements can change their relative order.
        final int end = toIndex-1;
        for(int i=fromIndex; i<end; i++) {
            int min = i;
            for(int j=i+1; j<=end; j++) {
                // The strict > keeps the earliest of several equal minima.
                if (c.compare(array[min], array[j])>0) {
                    min = j;
                }
            }
            if (min!=i) {
                final E tmp = array[i];
                array[i] = array[min];
                array[min] = tmp;
            }
        }

    }

    /** 排序工具：冒泡排序 */
    public static <E> void bubbleSort(E[] array, int fromIndex, int toIndex, Comparator<? super E> c) {
        // Each outer pass compares position i with every later j and swaps whenever array[i] is
        // greater, so at the end of the pass array[i] holds the smallest element of [i, toIndex).
        final int end = toIndex-1;
        for(int i=fromIndex; i<end; i++) {
            for(int j=i+1; j<=end; j++) {
                if (c.compare(array[i], array[j])>0) {
                    final E tmp = array[i];
                    array[i] = array[j];
                    array[j] = tmp;
                }
            }
        }
    }

    public static <E> BigListable<E> sort(Listable<E> list, Comparator<? super E> c) {
        // Masking with 0x7FFFFFFF clears the sign bit, so siz is never negative.
        final int siz = 0x7FFFFFFF&list.size();
        // One element needs no sort: a BigListable is returned as is, and other Listables are
        // wrapped in a Singleton.
        if (1==siz) {
            if (list instanceof BigListable) {
                return (BigListable) list;
            }
            return new Singleton<E>(list.get(0));
        }
        // 大数组交由分片数组排序：
        if (siz>16384) return new SliceArray<E>(list, c);
        // Above 16384 elements the work goes to SliceArray; otherwise the list is copied into a
        // SimpleArray and sorted there. An empty list also takes this path, and toListable with
        // length 0 then returns the shared empty instance.
        final SimpleArray<E> array = new SimpleArray<E>(list);
        array.sort(c);
        // The detached array is wrapped without a copy, and the view limits reads to [0, siz).
        return toListable((E[]) array.detach(), 0, siz);
    }

    public static <E> BigListable<E> singleton(E element) {
        return new Singleton<E>(element);
    }

    /**
     * Holds one final element. Both getters accept only index 0 and throw
     * ArrayIndexOutOfBoundsException for any other index.
     */
    public static final class Singleton<E> implements BigListable<E> {

        final E element;

        Singleton(E element) {
            this.element = element;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public E get(int index) {
            if (index != 0) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            return element;
        }

        @Override
        public long bigSize() {
            return 1;
        }

        @Override
        public E get(long index) {
            if (0 != index) {
                throw new ArrayIndexOutOfBoundsException((int) index);
            }
            return element;
        }

    }

}
