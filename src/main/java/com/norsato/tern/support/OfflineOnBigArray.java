/*
 * Serves offline copies of RemotePersistent objects from a SimpleBigArrayMap on the file system,
 * keyed by id through the by-id comparator, and registers the map with GcCleaner. Reads wrap found
 * values in ResultVersion, and the other methods delegate straight to the map.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ResultVersion;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;

public class OfflineOnBigArray<E extends RemotePersistent> implements OfflineSupplier<E>{
	protected BigArrayMap<String, E> m_Array;
	public OfflineOnBigArray(Mapper<E> mapper, Flusher flusher, String path, boolean smart){
		SimpleFsPersister<E> fs = new SimpleFsPersister<E>(path, mapper );
		// smart turns on metadata detection in the file persister.
		fs.setMetadataDetect(smart);
		ComparatorExt<E, String> comp = AbstractPersistent.getByIdComparator();
		// The map is built with a null name.
		m_Array = new SimpleBigArrayMap<>(fs, flusher, comp,null);
		GcCleaner.register(m_Array);
	}
	public BigArrayMap<String, E> getArray(){
		return m_Array;
	}

	@Override
	public ResultVersion<E> get(String id) {
		E v = m_Array.get(id);
		if (v == null){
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
		if (null!=m_Array.remove(id)){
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
	public String toString(){
		return String.valueOf(m_Array);
	}
	@Override
	public ResultPage<E> searchRange(String first, String last) {
		// Range results are turned into a ResultPage through ArrayUtils.
		return ArrayUtils.toResultPage(m_Array.searchRange(first, last));
	}

}
