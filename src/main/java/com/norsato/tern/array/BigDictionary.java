/*
 * Joins long-indexed reading from BigListable with key lookup from Dictionary.
 */
package com.norsato.tern.array;

public interface BigDictionary<K, V>
        extends BigListable<V>, Dictionary<K, V> {
    @Override
    V get(K key);
}
