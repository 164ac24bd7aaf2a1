/*
 * Implements the keyword dictionary on a BigArrayMap keyed by each keyword's text, so lookups,
 * removals and range searches all go by that string. The cleanup calls pass through to the map.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.search.IndexKeyword;

import java.util.Iterator;

/**
 * 基于Array的索引。
 */
public class ArrayDict implements Dict {
    protected final BigArrayMap<String, Keyword> m_Array;

    public ArrayDict(BigArrayMap<String, Keyword> array) {
        m_Array = array;
    }

    @Override
    public void cleanup() {
        m_Array.cleanup();
    }

    @Override
    public void onGcCleanup(int policy) {
        m_Array.onGcCleanup(policy);
    }

    @Override
    public void removeAll() {
        m_Array.removeAll();
    }

    @Override
    public Keyword get(String keyword) {
        return m_Array.get(keyword);
    }

    @Override
    public void put(IndexKeyword keyword) {
        // The entry is stored as Keyword.valueOf(keyword) under keyword.getKeyword(), so a later
        // get returns a Keyword, not the object passed in.
        m_Array.put(keyword.getKeyword(), Keyword.valueOf(keyword));
    }

    @SuppressWarnings("unchecked")
    @Override
    public BigListable<IndexKeyword> searchRange(String start, String end) {
        return (BigListable) m_Array.searchRange(start, end);
    }

    @Override
    public void remove(String keyword) {
        m_Array.remove(keyword);
    }

    @Override
    public IndexKeyword putIfAbsent(IndexKeyword keyword) {
        return m_Array.putIfAbsent(keyword.getKeyword(), Keyword.valueOf(keyword));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<IndexKeyword> iterator() {
        // The cast through Object restates the element type without any check, so a wrong element
        // fails only where it is used.
        return (Iterator<IndexKeyword>) (Object) ArrayUtils.toIterator(m_Array);
    }

    @Override
    public String toString() {
        return String.valueOf(m_Array);
    }

}
