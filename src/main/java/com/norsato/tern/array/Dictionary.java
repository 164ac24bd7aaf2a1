/*
 * Adds lookup by key to an indexed Listable of values; ArrayMap implements it.
 */
package com.norsato.tern.array;

public interface Dictionary<K, V> extends Listable<V> {
    V get(K key);
}
