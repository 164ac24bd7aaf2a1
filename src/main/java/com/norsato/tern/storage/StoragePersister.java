/*
 * Binds one storage, one mapper and one name into a persister, so every id is served by the same
 * mapper and keyed by its ordinal. The class-based constructor takes the class's simple name and
 * turns on reloading when the class is Reloadable.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Reloadable;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.MappingException;

/**用于存储体的对象实例管理器。
 */
public class StoragePersister<E extends Persistent> extends AbstractStoragePersister<E> {

	final String m_Name;
	final Mapper<E> m_Mapper;
	
	public StoragePersister(Storage storage, Mapper<E> mapper, Class<E> clazz) {
		this(storage, mapper, Metatype.getSimpleName(clazz));
		if (clazz != null && Reloadable.class.isAssignableFrom(clazz)) {
			setReloadEnabled(true);
		}
	}

	public StoragePersister(Storage storage, Mapper<E> mapper, String name) {
		super(storage);
		m_Mapper = mapper;
		m_Name = name;
	}
	
	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	protected Mapper<? extends E> getMapper(UniteId id) throws MappingException {
		return m_Mapper;
	}

	@Override
	protected String fixPersistenceId(UniteId id) {
		return id.getOrdinal();
	}

	public Mapper<E> getMapper() {
		return m_Mapper;
	}

}
