/*
 * Declares a sorted, long-indexed collection keyed by K. Elements are added, found, replaced and
 * removed by key, and ranges between two keys can be listed, counted, indexed into or removed.
 * Changes made to elements outside the store are reported back through markChanged or
 * markElementChanged. Locking, cleanup and dumping mirror BigArray.
 */
package com.norsato.tern.array;

import com.norsato.tern.util.Cleanable;

import java.io.PrintStream;
import java.util.concurrent.locks.Lock;

public interface BigArraySort<E, K>
        extends BigListable<E>, Cleanable {

    void add(E element);

    E addIfAbsent(E element);

    E find(K key);

    /**
     * 删除所有key对应元素
     */
    E remove(K key);

    E remove(long index)
            throws IndexOutOfBoundsException;

    /**
     * 标签key对应元素已经改变（主要用于外部查询变更后，通知存储层）
     * 只要有key而不是元素，因为只有key，外部才能代表元素
     * 如果找到key对应元素，将标记元素已经变更
     */
    boolean markChanged(K key);

    /**
     * 标签元素已经改变
     */
    boolean markElementChanged(E element);

    E replace(K key, E element);

    /**
     * Unlike ArraySort.searchRange, which returns a List, this yields a BigListable, so large
     * ranges stay long-indexed.
     */
    BigListable<E> searchRange(K first, K last);

    /**
     * 清除 left <= E < right 的区间范围（不含right）
     *
     * @return 返回删除的数量
     */
    long removeRange(K first, K last);

    /**
     * 删除满足范围的E
     *
     * @param first    元素开始范围key（含）
     * @param last     元素结束范围key（不含）
     * @param fromIndex 区间内的开始偏移
     * @param toIndex   删除的个数（不超出区间）
     */
    int removeRange(K first, K last, int fromIndex, int toIndex);

    E getInRange(K first, K last, int index)
            throws IndexOutOfBoundsException;

    long getRangeCount(K first, K last);

    long lessOf(K key);

    long greaterOf(K key);

    /**
     * 对于非原子型元素，请返回最新元素
     * 对于原子型元素，请返回原来元素，并改变新元素的drity状态
     */
    E put(K key, E element);

    void removeAll();

    Lock getLock();

    void enableCleanable(Class<? super E> holder);

    void dump(PrintStream out);

    BigListable<E> getListable();
}
