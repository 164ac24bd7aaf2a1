/*
 * Read-only pair interface that exposes a key of type K and a value of type V.
 */
package com.norsato.tern;

/**
 * 一般的键值对
 */
public interface KvPair<K,V> {
    public K getKey();
    public V getValue();
}
