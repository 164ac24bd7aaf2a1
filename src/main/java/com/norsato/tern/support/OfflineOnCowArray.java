/*
 * Serves offline copies of RemotePersistent objects from an id-keyed BigArrayMap that either a
 * BigArrayFactory opens or that is built as a CowBigMap over an array from ElfinPersister. Both
 * constructors wrap IOException in WrapToDataAccessException and register the map with GcCleaner.
 * Reads wrap found values in ResultVersion; update, remove, removeAll, cleanup and searchRange
 * delegate to the map.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ResultVersion;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;

import java.io.IOException;

/**
 * 默认离线管理支持类。
 *
 * @param <E>
 *            离线元素类型
 */
public class OfflineOnCowArray<E extends RemotePersistent> implements
	OfflineSupplier<E> {
    protected BigArrayMap<String, E> m_Array;

    /**
     * The single name serves as both the path and the name passed to the factory.
     */
    public OfflineOnCowArray(Mapper<E> mapper, String name,
	    BigArrayFactory factory) {
	ComparatorExt<E, String> comp = AbstractPersistent.getByIdComparator();
	try {
	    m_Array = factory.openBigArrayMap(mapper, comp, name, name);
	} catch (IOException e) {
	    throw new WrapToDataAccessException(e);
	}
	GcCleaner.register(m_Array);
    }

    public OfflineOnCowArray(Mapper<E> mapper, Flusher flusher, String path) {

	CowBigArray<E> array;
	try {
	    // The array is named after the mapper's metadata name instead of taking a name argument.
	    array = ElfinPersister.openArray(mapper, path,
		    flusher, mapper.getMetadata().getName());
	} catch (IOException e) {
	    throw new WrapToDataAccessException(e);
	}
	ComparatorExt<E, String> comp = AbstractPersistent.getByIdComparator();
	// CowBigMap pairs the array with the by-id comparator so lookups by string id work.
	m_Array = new CowBigMap<>(array, comp);
	GcCleaner.register(m_Array);
    }

    public BigArrayMap<String, E> getArray() {
	return m_Array;
    }

    @Override
    public ResultVersion<E> get(String id) {
	E v = m_Array.get(id);
	if (v == null) {
	    // A missing id gives null rather than an empty ResultVersion.
	    return null;
	}
	return new ResultVersion<E>(v);
    }

    @Override
    public String update(String id, E obj) {
	m_Array.update(id, obj);
	// The update is stored, but no version string is returned.
	return null;
    }

    @Override
    public boolean remove(String id) {
	// Reports true only when the map returned a removed element.
	if (null != m_Array.remove(id)) {
	    return true;
	}
	return false;
    }

    @Override
    public void removeAll() {
	m_Array.removeAll();
    }

    @Override
    public void cleanup() {
	m_Array.cleanup();
    }

    @Override
    public String toString() {
	return String.valueOf(m_Array);
    }

    @Override
    public ResultPage<E> searchRange(String first, String last) {
	// Range results are turned into a ResultPage through ArrayUtils, as in OfflineOnBigArray.
	return ArrayUtils.toResultPage(m_Array.searchRange(first, last));
    }
}
