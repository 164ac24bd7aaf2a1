/*
 * Registry of persisters keyed by name, with a separate mapper set. A lookup by id parses a unite
 * id and sends it to the persister named by its type. A lookup by class uses the class's simple
 * metatype name. Registration is serialized and replaces the whole map, so each reader sees either
 * the old map or the new one.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 简单持久器集
 * @see SimpleMapperSet
 */
public class SimplePersisterSet implements PersisterSet
{
	/**
	 * Copy-on-write map, as in SimpleMapperSet: readers do not lock, writers swap in a new map.
	 */
	volatile Map<String, Persister<?>> m_Persisters = Collections.emptyMap();
	final SimpleMapperSet m_Mappers = new SimpleMapperSet();

	@Override
	public <E extends Persistent> E get(String id) {
		// An id whose type has no registered persister yields null rather than an error.
		UniteId unid = UniteId.valueOf(id);
		@SuppressWarnings("unchecked")
		Persister<E> p = (Persister<E>) getPersister(unid.getType());
		return p == null ? null : p.get(unid);
	}
	@Override
	public Iterator<String> getNames() {
		return m_Persisters.keySet().iterator();
	}
	@Override
	public Persister<?> getPersister(String name) {
		return m_Persisters.get(name);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <E extends Persistent> Persister<E> getPersister(Class<E> c) {
		return (Persister<E>) getPersister(Metatype.getSimpleName(c));
	}
	@Override
	public synchronized void regsiter(Persister<?> p) {
		// Copying and then swapping keeps iterators from getNames valid. A second persister with
		// the same name replaces the first.
		Map<String, Persister<?>> newPersisters = new HashMap<>(m_Persisters);
		newPersisters.put(p.getName(), p);
		m_Persisters = newPersisters;
	}
	@Override
	public MapperSet getMappers() {
		return m_Mappers;
	}
	@Override
	public <E> Mapper<E> getMapper(Class<E> c) {
		return m_Mappers.getMapper(c);
	}
	@Override
	public String toString() {
		return "SimplePersisterSet" + m_Persisters.keySet();
	}
}
