/*
 * Combines a sorted big array with dictionary lookup, adding keyed writes: put returning the
 * previous value, update by key or by position, replace taking both a key and a new key,
 * putIfAbsent, and a holder reference.
 */
package com.norsato.tern.array;

import com.norsato.tern.Holdable;

public interface BigArrayMap<K, V> extends BigArraySort<V, K>, BigDictionary<K, V> {
    /**
     * 注意：原子对象，如果主键发生变化，要把原来的元素删除
     *
     * @param key   不可改变的主键
     * @return 即使Key存在，也会返回旧的V，这一点与Map不同
     */
    @Override
    V put(K key, V value);

    /**
     * 更新操作
     */
    void update(K key, V value);

    void update(long index, K key, V value);

    V replace(K key, K newKey, V value);

    /**
     * <pre>
     * Map中，如果Key存在，那么返回已经存在的V，而不是旧的V（旧的V肯定要返回啦）
     * 一般称此为写入不覆盖语义
     * </pre>
     */
    V putIfAbsent(K key, V value);

    @Override
    boolean markChanged(K key);

    void setHolder(Holdable holder);

    Holdable getHolder();

    BigListable<V> getListIsolated();
}
