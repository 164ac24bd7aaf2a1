/*
 * Minimal int-indexed read access shared by Array, ArraySort and BigListable.
 */
package com.norsato.tern.array;

public interface Listable<E> {
    int size();

    E get(int index);
}
