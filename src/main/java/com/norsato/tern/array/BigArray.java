/*
 * Declares a named, long-indexed array with positional set, update, add and remove, plus
 * comparator-driven searches that return long positions. Beyond element access, it carries
 * bookkeeping hooks: a consistency lock, change marking, release of cached element objects through
 * Cleanable, Destroyable and enableCleanable, a read-only view, and an attachable Holdable holder.
 */
package com.norsato.tern.array;

import com.norsato.tern.Holdable;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;

import java.io.PrintStream;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 如果只是设置了set/get方法
 * 那么需要在上层管理自增量
 */
public interface BigArray<E>
        extends Cleanable, Destroyable, BigListable<E> {
    /**
     * Being declared in an interface, this logger is implicitly public static final and shared by
     * every implementation.
     */
    static final Logger _Logger = LoggerFactory.getLogger(BigArray.class);

    String getName();

    /**
     * Restated from BigListable; unlike Listable.size, which returns int, this count is a long and
     * can go past the int range.
     */
    @Override
    long bigSize();

    @Override
    E get(long index);

    /**
     * @throws IndexOutOfBoundsException
     */
    E set(long index, E element)
            throws IndexOutOfBoundsException;

    /**
     * @throws IndexOutOfBoundsException
     */
    void update(long index, E element)
            throws IndexOutOfBoundsException;

    /**
     * @throws IndexOutOfBoundsException
     */
    void add(long index, E element)
            throws IndexOutOfBoundsException;

    void add(E element);

    void addAll(BigListable<E> elements);

    void removeAll();

    /**
     * @throws IndexOutOfBoundsException
     */
    E remove(long index)
            throws IndexOutOfBoundsException;

    /**
     * removeRange(from-to]
     *
     * @throws IndexOutOfBoundsException
     */
    void remove(long fromIndex, long toIndex)
            throws IndexOutOfBoundsException;

    /**
     * 标签index位置元素已经改变（用于做完整性检查）
     *
     * @throws IndexOutOfBoundsException
     */
    void markChanged(long index)
            throws IndexOutOfBoundsException;

    <K> long binarySearch(ComparatorExt<? super E, K> comparator, K key);

    <K> long lessOf(ComparatorExt<? super E, K> comparator, K key);

    <K> long greaterOf(ComparatorExt<? super E, K> comparator, K key);

    /**
     * Consistency lock
     */
    Lock getLock();

    /**
     * Returns a BigListable rather than a BigArray, so the range view offers only size and get.
     */
    BigListable<E> subArray(long fromIndex, long toIndex);

    /**
     * 是否清除子对象
     * 如果清除，子对象将不能外用
     * 即get获得的对象，再设置属性后调用set也不会更新
     */
    void enableCleanable(Class<? super E> holder);

    void dump(PrintStream out);

    /**
     * 只做逻辑移动，不做物理移动，注意：原子等大写的！
     * <p>
     * 逻辑移动：先重排列，后在索引中指向物理存储
     * 物理移动：直接在本地搬移数据，
     * <p>
     * 应用于排序场合
     * </p>
     */
    void move(long fromIndex, long toIndex, long destIndex);

    BigArray<E> readonly();

    /**
     * 设置持有者
     */
    void setHolder(Holdable holder);

    Holdable getHolder();
}
