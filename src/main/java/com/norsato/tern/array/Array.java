/*
 * Declares the int-indexed, growable sequence that ArraySort and ArrayMap build on. It covers
 * positional insert, replace and remove, bulk append from any Listable, range removal, and both
 * shared sub-views and detached lists. Its lookups take a ComparatorExt, which compares an element
 * against a key of another type, so the sequence can be searched by key without building a probe
 * element.
 */
package com.norsato.tern.array;

import com.norsato.tern.util.ComparatorExt;

import java.util.Comparator;
import java.util.List;

/**
 * Callers in ArraySort and ArrayMap read a negative binarySearch result as -(insertion point + 1)
 * and decode it with -(1 + idx), so implementations must encode misses that way.
 */
public interface Array<E> extends Listable<E>, Iterable<E> {
    int indexOf(Object value);

    int lastIndexOf(Object value);

    /**
     * @throws IndexOutOfBoundsException
     */
    void add(int index, E element)
            throws IndexOutOfBoundsException;

    void add(E element);

    void addAll(Listable<E> elements);

    /**
     * @throws IndexOutOfBoundsException
     */
    E set(int index, E element)
            throws IndexOutOfBoundsException;

    /**
     * @throws IndexOutOfBoundsException
     */
    E remove(int index)
            throws IndexOutOfBoundsException;

    void remove(int fromIndex, int toIndex);

    void removeAll();

    void trimToSize();

    /**
     * 子列表跟本数组使用相同的存储空间
     */
    Array<E> subArray(int fromIndex, int toIndex);

    /**
     * 子列表可以独立于本数组
     */
    List<E> getList(int fromIndex, int toIndex);

    <K> int binarySearch(ComparatorExt<? super E, K> comparator, K key);

    <K> int lessOf(ComparatorExt<? super E, K> comparator, K key);

    <K> int greaterOf(ComparatorExt<? super E, K> comparator, K key);

    <K> E put(ComparatorExt<? super E, K> comparator, K key, E element);

    void sort(Comparator<? super E> comparator);

    Array<E> clone();

    /**
     * 此处Array是指元素为引用类型的数组
     */
    Array<E> snapshot();

    boolean isDirty();

    void clean(Array<E> source);
}
