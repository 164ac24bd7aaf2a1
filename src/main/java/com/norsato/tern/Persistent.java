/*
 * Marks an object as persistent by exposing its persistence identifier.
 */
package com.norsato.tern;

/**
 * 持久对象.
 */
public interface Persistent {
    public UniteId getPersistenceId();
}
