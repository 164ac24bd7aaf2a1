/*
 * Keeps values in an Array sorted by a key that the comparator matches against each value, which
 * gives a map with binary-search lookups. put overwrites in place on a hit, or inserts at the
 * decoded insertion point on a miss, so order is kept without re-sorting. The key is never stored
 * on its own; it must be recoverable from the value, as with KeyAndValue for string keys or
 * Nameable names. The inherited add is blocked, so values come in through put or putIfAbsent.
 */
package com.norsato.tern.array;

import com.norsato.tern.Nameable;
import com.norsato.tern.annotation.Inherited;
import com.norsato.tern.array.ext.KvPair;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

public class ArrayMap<K, V> extends ArraySort<V, K>
        implements Dictionary<K, V> {

    /**
     * String-keyed pair that _COMP_STRING orders by its key field.
     */
    @Inherited
    public static class KeyAndValue<E> extends KvPair<String, E> {
        public KeyAndValue(String key, E value) {
            super(key, value);
        }
    }

    /**
     * Orders KeyAndValue entries by their String key with String.compareTo, so a null key on
     * either side throws NullPointerException.
     */
    static final ComparatorExt<KeyAndValue<?>, String> _COMP_STRING = new ComparatorExt<KeyAndValue<?>, String>() {
        @Override
        public int compareTo(KeyAndValue<?> element, String key) {
            return element.key.compareTo(key);
        }

        @Override
        public int compare(KeyAndValue<?> o1, KeyAndValue<?> o2) {
            return o1.key.compareTo(o2.key);
        }
    };

    /**
     * Orders Nameable values by getName, comparing through Misc.compareTo rather than
     * String.compareTo.
     */
    static final ComparatorExt<Nameable, String> _COMP_NAME = new ComparatorExt<Nameable, String>() {
        @Override
        public int compareTo(Nameable element, String key) {
            return Misc.compareTo(element.getName(), key);
        }

        @Override
        public int compare(Nameable o1, Nameable o2) {
            return Misc.compareTo(o1.getName(), o2.getName());
        }
    };

    /**
     * clazz serves only type inference; the single shared comparator is cast through a wildcard
     * type, which holds because it reads only the key field and never the value.
     */
    @SuppressWarnings("unchecked")
    public static <E> ComparatorExt<KeyAndValue<E>, String> getComparator(Class<E> clazz) {
        return (ComparatorExt<KeyAndValue<E>, String>) (ComparatorExt<?, String>) _COMP_STRING;
    }

    /**
     * Builds a map of KeyAndValue entries ordered by their string key; capacity is passed down to
     * the SimpleArray that ArraySort creates.
     */
    public static <V> ArrayMap<String, KeyAndValue<V>> stringMap(Class<V> clazz, int capacity) {
        ComparatorExt<KeyAndValue<V>, String> c = getComparator(clazz);
        return new ArrayMap<String, KeyAndValue<V>>(c, capacity);
    }

    /**
     * Each value is its own entry, keyed by its getName.
     */
    public static <V extends Nameable> ArrayMap<String, V> nameMap(Class<V> clazz, int capacity) {
        return new ArrayMap<String, V>(_COMP_NAME, capacity);
    }

    public ArrayMap(ComparatorExt<? super V, K> comparator, int capacity) {
        super(comparator, capacity);
    }

    public ArrayMap(ComparatorExt<? super V, K> comparator, Array<V> array) {
        super(comparator, array);
    }

    /**
     * Overrides ArraySort.add, which would insert by comparing whole elements, so values reach the
     * map only with an explicit key.
     */
    @Override
    public void add(V value) {
        throw new UnsupportedOperationException("请使用put(K key,V value)方法");
    }

    /**
     * Example: with keys [a, c], put(b) gets -2 from binarySearch and inserts at -(1 + -2) = 1,
     * giving [a, b, c] and returning null; a later put(c) hits index 2 and returns the value it
     * replaced.
     */
    public V put(K key, V value) {
        V old = null;
        int idx = m_Array.binarySearch(m_Comparator, key);
        if (idx >= 0) {
            old = m_Array.set(idx, value);
        } else {
            m_Array.add(-(1 + idx), value);
        }
        return old;
    }

    /**
     * <pre>
     * Map中，如果Key存在，那么返回已经存在的V，而不是旧的V（旧的V肯定要返回啦）
     * 一般称此为写入不覆盖语义
     * </pre>
     */
    public V putIfAbsent(K key, V value) {
        // Unlike put, a hit leaves the stored value in place and returns it, so a non-null result
        // means the caller's value was discarded.
        V old = null;
        int idx = m_Array.binarySearch(m_Comparator, key);
        if (idx >= 0) {
            old = m_Array.get(idx);
        } else {
            m_Array.add(-(1 + idx), value);
        }
        return old;
    }

    @Override
    public V get(K key) {
        int idx = m_Array.binarySearch(m_Comparator, key);
        if (idx >= 0) {
            return m_Array.get(idx);
        }
        return null;
    }

    /**
     * Returns null both for a missing key and for a stored null value.
     */
    public V remove(K key) {
        int idx = m_Array.binarySearch(m_Comparator, key);
        if (idx >= 0) {
            return m_Array.remove(idx);
        }
        return null;
    }

    /**
     * Swaps in a clone of src's array but keeps this map's own comparator, so keyed lookups assume
     * src is ordered the same way.
     */
    public void copy(ArrayMap<K, V> src) {
        m_Array = src.m_Array.clone();
    }

    /**
     * The clone shares the comparator and holds m_Array.clone(); how deep that copy goes depends
     * on the Array implementation.
     */
    @Override
    public ArrayMap<K, V> clone() {
        ArrayMap<K, V> n = new ArrayMap<K, V>(m_Comparator, m_Array.clone());
        return n;
    }
}
