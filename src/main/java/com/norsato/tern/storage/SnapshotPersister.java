/*
 * Pins entity ids of a main storage to chosen versions and reads objects back at those versions.
 * Each pin is a Snapshot (id, version) kept in a sorted big-array map, which is itself persisted
 * as entities in a separate snapshot storage. put records a pin after checking that the version
 * exists, and get goes through a cache whose loader reads the pinned version and unpacks it with
 * the mapper. Range and prefix searches walk the pins and convert each one to an object through
 * get. Creating ids, updating and flushing objects are unsupported, so objects enter only through
 * put.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.VersioningPersistent;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.NotFindException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;

/**通过存储体管理的快照对象。
 * 初始存储依赖于生产者的其他存储体。
 * 操作时最终落实到存储体上一个独立的存储空间。
 */
public class SnapshotPersister<E extends VersioningPersistent> implements Persister<E> {

	/**
	 * Immutable pair of an entity id and the main-storage version it is pinned to.
	 */
	static public class Snapshot {
		
		Snapshot(String id, String version) {
			this.id = id;
			this.version = version;
		}
		
		final String id, version;
	}

	/**
	 * Orders snapshots by id; the element-to-key form lets the map find a snapshot by a plain id
	 * string.
	 */
	public static final ComparatorExt<Snapshot, String> COMP_SNAPSHOT = new ComparatorExt<Snapshot, String>() {

		@Override
		public int compareTo(Snapshot element, String key) {
			return element.id.compareTo(key);
		}

		@Override
		public int compare(Snapshot o1, Snapshot o2) {
			return o1.id.compareTo(o2.id);
		}
	};

	/**
	 * Stores a snapshot as two string fields: the standard string id, and "v" for the version.
	 */
	public static final Mapper<Snapshot> MAPPER_SNAPSHOT = new AbstractMapper<Snapshot>(
			Metadata.valueOf(Snapshot.class, new Metaitem[] { Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "v") })) {

		@Override
		public Snapshot fromMapped(Mapped mapped) {
			Snapshot s = new Snapshot(mapped.get(Metaitem.ID_STRING.name)
					.getString(), mapped.get("v").getString());
			return s;
		}

		@Override
		public void toMapped(Snapshot object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.id));
			mapped.put("v", Variant.valueOf(object.version));
		}
	};

	final BigArrayMap<String, Snapshot> m_Snapshot;
	
	final Storage m_Storage;

	final Mapper<E> m_Mapper;
	
	final String m_Name;

	final Cache<String, E> m_Cache;

	/**
	 * Lazily turns each snapshot on a page into its object by looking it up through the outer get,
	 * so loading goes through the cache.
	 */
	class ResultPageWrap extends TransResultPage<E, Snapshot> {

		ResultPageWrap(ResultPage<Snapshot> ss) {
			super(ss);
		}

		@Override
		protected E trans(Snapshot element) {
			return SnapshotPersister.this.get(element.id);
		}
	}

	public SnapshotPersister(StoragePersister<E> persister, Storage snapshot) {
		this(persister.getStorage(),
				persister.getMapper(),
				persister.getName(),
				snapshot,
				persister.getFlusher());
	}
	
	public SnapshotPersister(Storage storage, Mapper<E> mapper, String name,
			Storage snapshot, Flusher flusher) {
		this(storage, mapper, name,
				new StorageBigArray<Snapshot>(snapshot, MAPPER_SNAPSHOT),
				flusher);
	}

	public SnapshotPersister(Storage storage, Mapper<E> mapper, String name,
			ArrayPersister<Snapshot> snapshot, Flusher flusher) {
		// The pin map is sorted with COMP_SNAPSHOT, named after the persister, and writes through
		// the given array persister and flusher.
		m_Snapshot = new SimpleBigArrayMap<>(snapshot, flusher, COMP_SNAPSHOT,
				name);

		m_Cache = new Cache<String, E>(String.class, 1 << 15,
				Cache.genName("Snapshot-")) {

			@Override
			protected String mergeKey(String key, E v) {
				// The cache key is the loaded object's own persistence ordinal when it has one,
				// otherwise the key it was requested with.
				if (v == null) return key;
				UniteId unid = v.getPersistenceId();
				if (unid != null) return unid.getOrdinal();
				return key;
			}
			
			@Override
			protected Charger<E> loadEntry(String key) {
				Snapshot s = SnapshotPersister.this.m_Snapshot.get(key);
				// A missing pin, or a missing or unreadable entity, becomes the cache's nil result
				// rather than an exception.
				if (s == null)
					return getNilCharger();
				E e = SnapshotPersister.this.innerLoad(s.id, s.version);
				if (e == null)
					return getNilCharger();
				if (e instanceof PersistentListener) {
					PersistentListener listener = (PersistentListener) e;
					// Listeners learn the persister, the id qualified with this persister's name,
					// and the pinned version the object was read from.
					listener.onAfterReflect(SnapshotPersister.this,
							UniteId.fixId(s.id, SnapshotPersister.this.getName()), s.version);
				}
				return new Charger<E>(e);
			}

		};

		m_Storage = storage;
		m_Mapper = mapper;
		m_Name = name;
		// Turns off the main storage's own caching; objects read here are held in m_Cache.
		m_Storage.setParameter("EnableCache", Storage.V_FALSE);
		
		GcCleaner.register(m_Snapshot);
	}

	@Override
	public ResultPage<E> search(Date begin, Date end) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public ResultPage<E> startsWith(String key) {
		if (Misc.isEmpty(key)) {
			return wrap(ArrayUtils.toResultPage(m_Snapshot));
		}
		return searchRange(key, key + '\uFFFD');
	}

	@Override
	public ResultPage<E> searchRange(String one, String two) {
		return wrap(ArrayUtils.toResultPage(m_Snapshot.searchRange(one, two)));
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public int getPersisterId() {
		return 0;
	}

	public boolean put(E object) {
		if (object == null)
			throw new NullPointerException("object is null");
		// A null object is rejected up front; otherwise its ordinal and current persistence
		// version are pinned.
		return put(object.getPersistenceId().getOrdinal(),
				object.getPersistenceVersion());
	}

	protected boolean put(String id, String version) {
		Entity entity;
		// With no version given, the entity's current version is pinned; with one given, that
		// exact version must exist. Either way, a missing entity or an empty version throws
		// NotFindException.
		if (version == null) {
			entity = m_Storage.getEntity(id);
			if (entity != null)
				version = entity.getVersion();
		} else {
			entity = m_Storage.getEntity(
					EntityKey.valueOf(m_Storage.getNamespace(), id), version);
		}
		if (entity == null || Misc.isEmpty(version)) {
			throw new NotFindException("没找到存储项或其版本：" + id + '/' + version);
		}
		// The lookup, comparison and write happen under the map's lock, so two puts of one id
		// cannot interleave.
		Lock lock = m_Snapshot.getLock();
		lock.lock();
		try {
			Snapshot s = m_Snapshot.get(id);
			if (s != null) {
				// Pinning the version that is already pinned changes nothing and returns false.
				if (version.equals(s.version)) return false;
			}
			m_Snapshot.put(id, new Snapshot(id, version));
			// Evicting the cached object makes the next get load the newly pinned version.
			m_Cache.remove(id);
		} finally {
			lock.unlock();
		}
		return true;
	}

	@Override
	public E get(UniteId id) {
		if (id == null)
			return null;
		String ordinal = id.getOrdinal();
		// The cache is consulted first, so only a miss requires the id's type to match this
		// persister's name. A mismatch logs a warning and returns null.
		E p = m_Cache.get(ordinal);
		if (p != null)
			return p;
		if (!getName().equals(id.getType())) {
			_Logger.warn(id + " not on the persister " + getName());
			return null;
		}
		return m_Cache.getAndLoad(ordinal);
	}

	@Override
	public E get(String id) {
		if (id == null || id.length() == 0)
			return null;
		// Empty ids give null; other ids are qualified with this persister's name as their type
		// before lookup.
		return get(UniteId.fixId(id, getName()));
	}

	@Override
	public UniteId getNewId() {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public UniteId getNewId(String prefix) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public boolean isOwner(E obj) {
		return false;
	}

	@Override
	public boolean isUpdating(E object) {
		return false;
	}

	@Override
	public boolean isDirty(E object) {
		return false;
	}

	@Override
	public boolean remove(UniteId id) {
		String key = fixPersistenceId(id);
		// Returns false when no pin exists for the ordinal; otherwise drops the pin and its cached
		// object.
		if (m_Snapshot.remove(key) == null)
			return false;
		m_Cache.remove(key);
		return true;
	}

	@Override
	public boolean remove(String id) {
		return remove(UniteId.valueOf(id));
	}

	@Override
	public String getVersion(UniteId id) {
		Snapshot s = m_Snapshot.get(fixPersistenceId(id));
		return s == null ? null : s.version;
	}

	@Override
	public void update(E object) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public void cleanup() {
		m_Storage.cleanup();
		m_Snapshot.cleanup();
		m_Cache.removeAll();
	}

	@Override
	public void flush(E object) {
		throw new UnsupportedException("此功能不支持");
	}

	public Date getLastupdate(UniteId id) {
		String key = fixPersistenceId(id);
		
		Snapshot s = m_Snapshot.get(key);
		if (s == null) {
			return null;
		}
		
		// The modification time comes from the entity at the pinned version, not the latest one.
		// The result is null when either the pin or that version is missing.
		Entity entity = m_Storage.getEntity(EntityKey.valueOf(
				m_Storage.getNamespace(), key), s.version);
		if (entity == null) {
			return null;
		}
		
		return entity.getLastupdate();
	}

	public boolean hold(E object) {
		throw new UnsupportedException("此功能不支持");
	}

	protected E innerLoad(String id, String version) {
		Entity entity = m_Storage.getEntity(
				EntityKey.valueOf(m_Storage.getNamespace(), id), version);
		if (entity == null)
			return null;
		InputStream in = null;
		try {
			// Content is read as hex-serialized data; if the unpacker cannot begin, null is
			// returned and the cache treats the id as absent.
			Unpacker unpacker = Unpacker.getInstance();
			in = entity.getContentAsStream();
			if (!unpacker.begin(new HexUnserializer(in)))
				return null;
			E p = unpacker.get(m_Mapper);
			unpacker.commit();
			return p;
		} catch (IOException e) {
			// Read failures are rethrown as data-access errors naming the entity key.
			throw new WrapToDataAccessException("由存储项反射对象出错："
					+ entity.getKey().toString(), e);
		} finally {
			// Closing failures are only logged, so they cannot replace the result or the exception
			// already thrown.
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					_Logger.warn(Misc.printStackTrace(e));
				}
		}
	}

	protected String fixPersistenceId(UniteId id) {
		return id.getOrdinal();
	}

	@Override
	public boolean isReloadEnabled() {
		return false;
	}

	@Override
	public boolean setReloadEnabled(boolean enabled) {
		return false;
	}

	@Override
	public Iterator<E> search(int serverId, Date begin, Date end) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public Iterator<E> searchRange(int serverId, String from, String to) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public ResultPage<String> searchOfId(Date begin, Date end) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public ResultPage<String> searchRangeOfId(String from, String to) {
		throw new UnsupportedException("此功能不支持");
	}

	ResultPage<E> wrap(ResultPage<Snapshot> ss) {
		// Empty results become the shared empty page. A single result is loaded at once after
		// moving to page 1, giving a one-element page. Larger results are wrapped for lazy
		// conversion.
		if (ss.getCount() == 0) {
			return ResultPages.empty();
		}
		if (1 == ss.getCount()) {
			ss.gotoPage(1);
			return ResultPages.singleton(get(ss.next().id));
		}
		return new ResultPageWrap(ss);
	}

}
