/*
 * Defines a dictionary of index keywords keyed by keyword text, iterable over its entries and
 * cleanable, with exact lookup, insert, conditional insert, removal and range search.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.util.Cleanable;

/**
 * 索引。
 */
public interface Dict extends Iterable<IndexKeyword>, Cleanable {

    IndexKeyword get(String keyword);

    void put(IndexKeyword ik);

    /** return previous value */
    IndexKeyword putIfAbsent(IndexKeyword ik);

    BigListable<IndexKeyword> searchRange(String first, String last);

    void remove(String keyword);

    /** clean all */
    void removeAll();

}
