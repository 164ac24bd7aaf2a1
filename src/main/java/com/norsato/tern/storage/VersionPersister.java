/*
 * Keeps, beside the entities held by the inherited storage persister, a separate index from each
 * object's fixed persistence key to a snapshot naming the version that counts as current. A save
 * through the parent returns a version string, and that string is recorded in the index. A load
 * looks the key up in the index first and then reads exactly that version from storage, unpacking
 * it with the mapper. A delete drops the index entry before the parent deletes, range and prefix
 * searches walk the index and fetch each object by id, and index updates in applyVersion run under
 * the index's own lock.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.CacheFlusher;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/**
 * 支持版本信息的Persister。
 */
public class VersionPersister<E extends Persistent> extends StoragePersister<E> {
	/**
	 * Index of current versions keyed by fixed persistence key, built with COMP_SNAPSHOT and the
	 * persister name.
	 */
	final BigArrayMap<String, SnapshotPersister.Snapshot> m_Snapshot;

	public VersionPersister(StoragePersister<E> persister, Storage snapshot) {
		// Takes storage, mapper, name and flusher from an existing persister, so both work on the
		// same entity storage while snapshots go to the given storage.
		this(persister.getStorage(), persister.getMapper(), persister.getName(), snapshot, persister.getFlusher());
	}

	public VersionPersister(Storage storage, Mapper<E> mapper, String name, Storage snapshot, Flusher flusher) {
		this(storage, mapper, name, new StorageBigArray(snapshot, SnapshotPersister.MAPPER_SNAPSHOT), flusher);
	}

	public VersionPersister(Storage storage, Mapper<E> mapper, String name, String snapshot, Flusher flusher) {
		this(storage, mapper, name, new SimpleFsPersister(snapshot, SnapshotPersister.MAPPER_SNAPSHOT), flusher);
	}

	public VersionPersister(Storage storage, Mapper<E> mapper, String name,
							ArrayPersister<SnapshotPersister.Snapshot> snapshot, Flusher flusher) {
		super(storage, mapper, name);
		m_Snapshot = new SimpleBigArrayMap<String, SnapshotPersister.Snapshot>(snapshot, flusher,
				SnapshotPersister.COMP_SNAPSHOT, name);
		GcCleaner.register(m_Snapshot);
	}

	@Override
	protected CacheFlusher.ChargerExt<E> innerLoad(UniteId id) {
		// With no snapshot for the key this returns null, so an entity in storage that was never
		// given a version is not loaded through this persister.
		String key = fixPersistenceId(id);
		SnapshotPersister.Snapshot s = m_Snapshot.get(key);
		if (s == null) {
			return null;
		}
		EntityKey ek = EntityKey.valueOf(m_Storage.getNamespace(), key);
		// Reads the specific version named by the snapshot; if storage no longer holds it, the
		// result is null.
		Entity entity = m_Storage.getEntity(ek, s.version);
		if (entity == null) {
			return null;
		}

		InputStream in = null;
		try {
			Unpacker unpacker = Unpacker.getInstance();

			// The version comes from the entity actually read, so the returned charger carries
			// that version.
			final String version = entity.getVersion();
			in = entity.getContentAsStream();
			// When the unpacker refuses to begin, null is returned and the finally block still
			// closes the stream.
			if (!unpacker.begin(new HexUnserializer(in))) {
				return null;
			}

			E p = unpacker.get(m_Mapper);
			unpacker.commit();
			return new CacheFlusher.ChargerExt<E>(p, version);
		} catch (IOException e) {
			// Read errors are rethrown wrapped with the entity key, while errors on close are only
			// logged.
			throw new WrapToDataAccessException("由存储项反射对象出错：" + entity.getKey().toString(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					_Logger.warn(Misc.printStackTrace(e));
				}
			}
		}
	}

	@Override
	protected String innerSave(E object) {
		final String version = super.innerSave(object);
		// Only a non-empty version from the parent save is recorded; a null or empty one leaves
		// the index unchanged.
		if (!Misc.isEmpty(version)) {
			applyVersion(object.getPersistenceId(), version);
		}
		return version;
	}

	@Override
	public void cleanup() {
		super.cleanup();
		m_Snapshot.cleanup();
	}

	@Override
	protected boolean innerDelete(UniteId id) {
		String key = fixPersistenceId(id);
		// The index entry is removed before the parent delete, so even when the parent returns
		// false, later loads for this id return null.
		m_Snapshot.remove(key);
		return super.innerDelete(id);
	}

	/**
	 * @return 当前快照的版本。
	 */
	@Override
	public String getVersion(UniteId id) {
		String key = fixPersistenceId(id);
		SnapshotPersister.Snapshot s = m_Snapshot.get(key);
		if (s != null) {
			return s.version;
		}
		return null;
	}

	/**
	 * 指定该对象的版本为此版本号。
	 */
	public void applyVersion(UniteId id, final String version) {
		// A null or empty id or version is logged and ignored without touching the index.
		if (UniteId.isEmtpy(id) || Misc.isEmpty(version)) {
			_Logger.warn("ID或版本号有误：" + id + "/" + version);
			return;
		}
		final String fid = fixPersistenceId(id);

		// Holding the index lock makes the read, compare and put one step for callers using the
		// same lock; the put is skipped when the recorded version already matches.
		final Lock lock = m_Snapshot.getLock();
		lock.lock();
		try {
			SnapshotPersister.Snapshot s = m_Snapshot.get(fid);
			if (s == null || !version.equals(s.version)) {
				m_Snapshot.put(fid, new SnapshotPersister.Snapshot(fid, version));
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 建立对象与Version的关系。
	 */
	public void applyVersion(E object, final String version) {
		// The object is placed in the cache before its version is recorded.
		putOfCache(object);
		applyVersion(object.getPersistenceId(), version);
	}

	@Override
	public ResultPage<E> search(Date begin, Date end) {
		// Uses storage's searchLately time window rather than the index; each key becomes a
		// UniteId with this persister's name and is fetched by getByVersion with a null version.
		ResultPage<EntityKey> rp = getStorage().searchLately(begin, end);
		if (rp.getCount() == 0) {
			return ResultPages.empty();
		}
		return new TransResultPage<E, EntityKey>(rp) {
			@Override
			protected E trans(EntityKey src) {
				return VersionPersister.this.getByVersion(
						UniteId.valueOf(src.getId(), VersionPersister.this.getName(), null), null);
			}
		};
	}

	@Override
	public ResultPage<E> searchRange(String one, String two) {
		// Takes index entries between the two keys and maps each to get(element.id).
		ResultPage<SnapshotPersister.Snapshot> rp = ArrayUtils.toResultPage(m_Snapshot.searchRange(one, two));
		return new TransResultPage<E, SnapshotPersister.Snapshot>(rp) {
			@Override
			protected E trans(SnapshotPersister.Snapshot element) {
				return VersionPersister.this.get(element.id);
			}
		};
	}

	@Override
	public ResultPage<E> startsWith(String key) {
		// A null or empty prefix returns every index entry, each fetched by id.
		if (Misc.isEmpty(key)) {
			ResultPage<SnapshotPersister.Snapshot> rp = ArrayUtils.toResultPage(m_Snapshot);
			return new TransResultPage<E, SnapshotPersister.Snapshot>(rp) {
				@Override
				protected E trans(SnapshotPersister.Snapshot element) {
					return VersionPersister.this.get(element.id);
				}
			};
		}
		// 以前缀加上'\uFFFD'作为范围的上界
		return searchRange(key, key + '\uFFFD');
	}

	/**
	 * 仅对近期操作过的列表操作。
	 */
	public ResultPage<E> startsWithLately(final String key) {
		// Goes to the parent's startsWith and does not consult the snapshot index.
		return super.startsWith(key);
	}

	public void removeAll() {
		// The index is emptied first; cleanup then runs the parent cleanup and the index cleanup.
		m_Snapshot.removeAll();
		cleanup();
	}
}
