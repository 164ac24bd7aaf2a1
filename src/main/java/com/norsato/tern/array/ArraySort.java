/*
 * Wraps an Array and keeps it in ascending comparator order by inserting each element at the
 * position binary search finds, instead of sorting afterwards. Lookups by key use the key
 * comparator directly, while add and indexOf compare whole elements through an adapter built on
 * the same comparator. size, get and iterator pass straight to the wrapped array. getArray exposes
 * that array, and writes made through it do not go through the ordered insert.
 */
package com.norsato.tern.array;

import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.util.ComparatorExt;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public class ArraySort<E, K> implements Listable<E>, Iterable<E>, RandomAccess {
    protected Array<E> m_Array;

    protected final ComparatorExt<? super E, K> m_Comparator;

    /**
     * Lets an element act as its own search key; both methods delegate to compare, so the keyed
     * compareTo is never used here.
     */
    protected final ComparatorExt<E, E> m_ElementComparator = new ComparatorExt<E, E>() {
        @Override
        public int compareTo(E element, E key) {
            return m_Comparator.compare(element, key);
        }

        @Override
        public int compare(E o1, E o2) {
            return m_Comparator.compare(o1, o2);
        }
    };

    /**
     * The array is adopted as storage without sorting, so it must already be in comparator order
     * for the searches to work.
     */
    public ArraySort(ComparatorExt<? super E, K> comparator, Array<E> array) {
        m_Comparator = comparator;
        m_Array = array;
    }

    public ArraySort(ComparatorExt<? super E, K> comparator, int capacity) {
        this(comparator, new SimpleArray<E>(capacity));
    }

    /**
     * On a hit, the new element goes in at the index of the equal element found; on a miss, it
     * goes at the decoded insertion point, so for example -3 gives position 2. Duplicates are
     * kept.
     */
    public void add(E value) {
        int idx = m_Array.binarySearch(m_ElementComparator, value);
        if (idx >= 0) {
            m_Array.add(idx, value);
        } else {
            m_Array.add(-(1 + idx), value);
        }
    }

    public E remove(int index) {
        return m_Array.remove(index);
    }

    public void removeAll() {
        m_Array.removeAll();
    }

    /**
     * Returns binarySearch's raw result, so a missing value yields a negative encoded insertion
     * point, not -1.
     */
    public int indexOf(E value) {
        return m_Array.binarySearch(m_ElementComparator, value);
    }

    public E find(K key) {
        int idx = m_Array.binarySearch(m_Comparator, key);
        if (idx >= 0) {
            return m_Array.get(idx);
        }
        return null;
    }

    /**
     * 左闭右开
     */
    public List<E> searchRange(K first, K last) {
        // Treating lessOf as the index of the last element below the key (-1 if none), start is
        // the first index at or above first. Example: with keys [1, 3, 5], searchRange(2, 5) gives
        // start 0 + 1 = 1 and end lessOf(5) = 1, returning [3].
        int start = m_Array.lessOf(m_Comparator, first) + 1;
        if (start >= m_Array.size()) {
            return Collections.emptyList();
        }
        // A null last is open-ended, as in the big arrays' searchRange.
        int end = null == last ? m_Array.size() - 1 : m_Array.lessOf(m_Comparator, last);
        if (end < start) {
            return Collections.emptyList();
        }
        // getList's upper bound is exclusive, as getList(0, size) shows, hence end + 1.
        return m_Array.getList(start, end + 1);
    }

    @Override
    public ArraySort<E, K> clone() {
        ArraySort<E, K> n = new ArraySort<E, K>(m_Comparator, m_Array.clone());
        return n;
    }

    public List<E> getList() {
        return m_Array.getList(0, m_Array.size());
    }

    public Array<E> getArray() {
        return m_Array;
    }

    @Override
    public int size() {
        return m_Array.size();
    }

    @Override
    public E get(int index) {
        return m_Array.get(index);
    }

    @Override
    public Iterator<E> iterator() {
        return m_Array.iterator();
    }

    @Override
    public String toString() {
        return m_Array.toString();
    }
}
