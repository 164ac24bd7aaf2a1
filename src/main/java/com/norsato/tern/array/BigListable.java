/*
 * Extends Listable with long sizes and long indexes for arrays beyond the int range.
 */
package com.norsato.tern.array;

import com.norsato.tern.util.Misc;

public interface BigListable<E> extends Listable<E> {
    /**
     * Read from the system property once, when the interface initializes, so later changes to the
     * property have no effect.
     */
    int GCCLEAN_MIN = Misc.toInt(System.getProperty("com.norsato.tern.array.GCCLEAN_MIN"), 1000000);

    long bigSize();

    E get(long index);
}
