/*
 * Saves and loads pages of a big array as entities of a Storage. A page id has the form
 * "id^version". savePage writes a new version of the page entity and returns its id joined to the
 * version the content stream reports. loadPage splits that id to read that exact version, or the
 * newest one when no '^' is present. Page content uses SimpleFsPersister's stream format through
 * the mapper.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapper;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.Page;
import com.norsato.tern.array.big.simple.PageLoad;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;

public class StorageBigArray<E> implements ArrayPersister<E> {

	static public final int FILE_ID_LENGTH = 5;
	static public final byte[] FILE_ID_INDEX = SimpleFsPersister.FILE_ID_INDEX_1;
	static public final byte[] FILE_ID_PAGE = SimpleFsPersister.FILE_ID_PAGE_1;
	
	protected final Storage m_Storage;
	protected final Mapper<E> m_Mapper;

	public StorageBigArray(Storage storage, Mapper<E> mapper) {
		m_Storage = storage;
		m_Mapper = mapper;
	}
	
	/**
	 * With array name "snap" and id "p1" the key is "snap~p1" in the storage namespace; without a
	 * name it is just "p1".
	 */
	protected EntityKey getPageEntityKey(String id, String name) {
		if (Misc.isEmpty(name)) 
			return EntityKey.valueOf(m_Storage.getNamespace(), id);
		return EntityKey.valueOf(m_Storage.getNamespace(), name + '~' + id);
	}
	
	@Override
	public void savePageBegin() {
		
	}

	@Override
	public void savePageCommit() {
		
	}

	@Override
	public String savePage(Page<E> page) {
		long timestamp = System.currentTimeMillis();
		
		String id = page.getId();
		String version = null;
		EntityKey ek = null;
		if (!Misc.isEmpty(id)) {
			// The split uses the last '^', so "p1^v3" gives id "p1" and version "v3". The parsed
			// version is later replaced by the one the new write reports.
			int idx = id.lastIndexOf('^');
			if (-1 == idx) {
				ek = getPageEntityKey(id, page.getArrayName());
			} else {
				version = id.substring(idx + 1);
				id = id.substring(0, idx);
				ek = getPageEntityKey(id, page.getArrayName());
			}
		}
		
		// An empty page is not written: the content of its newest entity is cleared, and its bare
		// id is returned without a version.
		if (0 == page.size()) {
			if (_Logger.isTraceEnabled())
				_Logger.trace("废弃页：" + id);
			if (ek != null) {
				Entity pageEntity = m_Storage.getEntity(ek, 0);
				if (pageEntity != null)
					pageEntity.setContent(null);
			}
			return id;
		}
		
		if (Misc.isEmpty(id)) {
			id = page.genId();
			ek = getPageEntityKey(id, page.getArrayName());
		}
		// OPTION_OPEN_ALWAYS creates the entity if it is missing; the stream opened on it supplies
		// the version of the content about to be written.
		Entity pageEntity = m_Storage.newEntity(ek, Storage.OPTION_OPEN_ALWAYS);
		ContentOutputStream out;
		try {
			out = pageEntity.openContentStream();
		} catch (IOException e) {
			throw new WrapToDataAccessException(e);
		}
		version = out.getVersion();
		
		SimpleFsPersister.savePageToStream(page, out, m_Mapper);
		
		if (_Logger.isTraceEnabled())
			_Logger.trace("存储页（" + page.size() + "）"
					+ (System.currentTimeMillis() - timestamp) + "(ms)：" + ek
					+ "/" + version);
		return id+'^'+version;
	}
	
	@Override
	public void loadPage(PageLoad<E> page) {
		long timestamp = System.currentTimeMillis();
		
		Entity pageEntity;
		EntityKey ek;
		String id = page.getId();
		int idx = id.lastIndexOf('^');
		if (-1 == idx) {
			ek = getPageEntityKey(id, page.getArrayName());
			pageEntity = m_Storage.getEntity(ek, 0);
		} else {
			String version = id.substring(idx + 1);
			id = id.substring(0, idx);
			ek = getPageEntityKey(id, page.getArrayName());
			pageEntity = m_Storage.getEntity(ek, version);
		}
		// A missing or empty entity is accepted only for a page expected to hold no elements;
		// otherwise the page is reported lost.
		if (pageEntity == null || 0 == pageEntity.length()) {
			if (page.getSize() != 0)
				throw new DataAccessException("丢失页：" + ek + '/' + page.getId());
		} else {
			InputStream in = null;
			try {
				in = pageEntity.getContentAsStream();
			} catch (IOException e) {
				throw new WrapToDataAccessException(e);
			}
			int size = SimpleFsPersister.loadPageFromStream(page, in, m_Mapper);
			if (_Logger.isTraceEnabled())
				_Logger.trace("装入索引页（" + size + "）"
						+ (System.currentTimeMillis() - timestamp) + "(ms)：" + ek);
		}
		
	}

}
