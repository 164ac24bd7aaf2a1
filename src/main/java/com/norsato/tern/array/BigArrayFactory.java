/*
 * Extends ArrayFactory by opening persistent long-indexed arrays by directory and name:
 * openBigArray gives plain positional storage, while openBigArrayMap also takes a ComparatorExt
 * that orders elements and matches them against keys of type K.
 */
package com.norsato.tern.array;

import com.norsato.tern.Mapper;
import com.norsato.tern.util.ComparatorExt;

import java.io.IOException;

public interface BigArrayFactory extends ArrayFactory {
    /**
     * @throws IOException
     */
    <E> BigArray<E> openBigArray(Mapper<E> mapper, String dir, String name)
            throws IOException;

    /**
     * @param comparator 因为原子对象之间可能只有Equals，无法找到compareTo
     *                   所以，这里是自定义compareTo
     * @throws IOException
     */
    <K, E> BigArrayMap<K, E> openBigArrayMap(Mapper<E> mapper,
                                             ComparatorExt<E, K> comparator,
                                             String dir,
                                             String name)
            throws IOException;
}
