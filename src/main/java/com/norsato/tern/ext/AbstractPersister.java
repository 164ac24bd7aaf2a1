/*
 * Keeps persistent objects of type E in a write-back cache keyed by UUID string and moves them to
 * storage through four abstract hooks: innerLoad, innerSave, innerNew and innerDelete. The
 * CacheFlusher subclass built in the constructor loads missing entries through innerLoad, records
 * each entry's version, and on save or first put calls the hooks, wrapped in PersistentListener
 * callbacks. Public methods such as get, update, hold and remove first check that an id's type
 * matches getName, so the persister name acts as the type tag of the ids it accepts. New ids come
 * from a per-instance generator whose server id is set by setPersisterId, and they are checked
 * against existing objects when a try count is set.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.IdDuplicateException;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.IdGenerator;

/**
 * 持久器抽象实现。
 * <p>
 * 该实现使用缓存技术来提升数据访问性能（访问时修改更新，而只有超时或显式调用刷新时才做持久化）。
 * </p>
 */
public abstract class AbstractPersister<E extends Persistent> implements Persister<E> {

	/**
	 * Shared by the public methods; each entry carries the version string last returned by
	 * innerLoad, innerSave or innerNew.
	 */
	protected final CacheFlusher<String, E> m_Cache;
	/**
	 * Server id starts at 0 until setPersisterId changes it; isOwner compares ids against this
	 * value.
	 */
	protected IdGenerator.Simple m_IdGenerator = new IdGenerator.Simple(0);

	/**
	 * 验证ID的尝试次数。
	 */
	protected int m_VerifyNewIdTrys;

	/**
	 * 获得验证ID的尝试次数。
	 */
	public int getVerifyNewIdTrys() {
		return m_VerifyNewIdTrys;
	}

	/**
	 * 设置验证ID的尝试次数。
	 */
	public void setVerifyNewIdTrys(int trys) {
		m_VerifyNewIdTrys = trys;
	}

	/**
	 * Returns the stored value with its version, or null when nothing is stored, which makes
	 * loadEntry fall back to the cache's nil charger.
	 */
	protected abstract CacheFlusher.ChargerExt<E> innerLoad(UniteId uid);

	/**
	 * The returned string becomes the entry's version after a save.
	 */
	protected abstract String innerSave(E obj);

	/**
	 * Called from maybeNew for a dirty entry whose value was null before putUpdating; the returned
	 * version is recorded on the entry.
	 */
	protected abstract String innerNew(E obj);

	/**
	 * Its result is what remove returns; remove cleans the cache entry before the call and removes
	 * it after.
	 */
	protected abstract boolean innerDelete(UniteId uid);

	protected AbstractPersister() {
		// String keys with the default capacity; the overrides below connect the generic cache to
		// the abstract hooks.
		m_Cache = new CacheFlusher<String, E>(String.class, Cache.DEFAULT_CAPACITY) {
			@Override
			protected Charger<E> loadEntry(String keys) {
				// The cache key is turned back into a UniteId so subclasses load by typed id.
				final UniteId unid = UniteId.valueOf(keys);
				final ChargerExt<E> c = innerLoad(unid);
				if (c != null) {
					if (c.value instanceof PersistentListener) {
						final PersistentListener l = (PersistentListener) c.value;
						// The listener gets the loaded version before the value is handed to the
						// cache.
						l.onAfterReflect(AbstractPersister.this, unid, c.version);
					}
					return c;
				}
				return getNilCharger();
			}

			@Override
			protected void onAfterLoadEntry(Charger<E> c, Entry<String, E> entry) {
				// Copies the loaded version onto the entry; a charger with no value leaves the
				// version unchanged.
				if (c != null && c.value != null) {
					((EntryExt) entry).setVersion(((ChargerExt<E>) c).version);
				}
			}

			@Override
			protected boolean saveEntry(Entry<String, E> entry) {
				if (!entry.isDirty()) {
					if (_TraceEnabled) {
						_Logger.trace("not changed:" + entry);
					}
					return false;
				}
				final EntryExt e = (EntryExt) entry;
				E obj = e.getValue();
				if (obj != null) {
					// Sets the same literal as CacheFlusher.VERSION_UPDATING; since string
					// literals are interned, the reference checks in discard and checkVersion
					// treat the entry as mid-save until innerSave's version replaces it.
					e.setVersion("...");
					PersistentListener listener = null;
					if (obj instanceof PersistentListener) {
						listener = (PersistentListener) obj;
						listener.onBeforePersistence(AbstractPersister.this);
					}
					e.setVersion(innerSave(obj));
					if (listener != null) {
						// A failing onAfterPersistence is only logged, so the save still counts as
						// done and the entry is cleaned below.
						try {
							listener.onAfterPersistence(AbstractPersister.this, e.version);
						} catch (Exception ee) {
							_Logger.error("onAfterPersistence failed:" + listener, ee);
						}
					}
					if (_TraceEnabled) {
						_Logger.trace("save: " + entry);
					}
				} else if (_WarnEnabled) {
					_Logger.warn(entry.getKey() + " is value null.");
				}
				// Also reached for a null value, so a dirty entry without a value is cleared and
				// returns true.
				e.clean();
				return true;
			}

			@Override
			public String getName() {
				// The name is derived once from the persister's own name through genName and
				// stored, so later calls reuse it.
				String name = super.getName();
				if (name == null) {
					name = genName(AbstractPersister.this.getName());
					super.setName(name);
				}
				return name;
			}

			@Override
			protected String mergeKey(String key, E v) {
				// Prefers the id carried by the value over the given key; e.g. key "a" with a
				// value whose persistence id has getId() "b" yields "b".
				if (v == null) {
					return key;
				}
				final UniteId unid = v.getPersistenceId();
				if (unid != null) {
					return unid.getId();
				}
				return key;
			}

			@Override
			protected void maybeNew(EntryExt entry) {
				// putUpdating marks the entry dirty before calling here, so on that path this
				// check passes.
				if (!entry.isDirty()) {
					if (_TraceEnabled) {
						_Logger.trace("not dirty:" + entry);
					}
					return;
				}
				final E v = entry.getValue();
				if (v != null) {
					// Unlike the base maybeNew, the entry is not cleaned here, so it stays dirty
					// and the next flush also runs innerSave on it.
					entry.setVersion(innerNew(v));
				}
			}
		};
	}

	public void setPersisterId(int serverId) {
		// Accepts 0 through 255 inclusive; e.g. -1 or 256 throws.
		if (serverId < 0 || serverId > 255) {
			throw new IllegalArgumentException("持久器ID范围必须为1~255，现时参数：" + serverId);
		}
		m_IdGenerator.setServerId(serverId);
	}

	/**
	 * 获得服务ID。
	 */
	public int getPersisterId() {
		return m_IdGenerator.getServerId();
	}

	public boolean isOwner(final E obj) {
		if (obj == null) {
			return false;
		}
		final UniteId id = obj.getPersistenceId();
		if (id == null) {
			return false;
		}
		// True only when the server id that IdGenerator.getServerId reads from the id's ordinal
		// equals getPersisterId().
		if (IdGenerator.getServerId(id.getOrdinal()) == getPersisterId()) {
			return true;
		}
		return false;
	}

	public void setFlusher(Flusher f) {
		m_Cache.setFlusher(f);
	}

	public Flusher getFlusher() {
		return m_Cache.m_Flusher;
	}

	public final UniteId getNewId() throws IdDuplicateException {
		return getNewId(null);
	}

	public UniteId getNewId(String tags) throws IdDuplicateException {
		// With zero or negative trys the first id is returned unchecked. Otherwise each candidate
		// is looked up through get, which may load from storage; e.g. with 3 trys, three
		// candidates are checked and if all are taken IdDuplicateException is thrown.
		UniteId uuid = UniteId.valueOf(m_IdGenerator.genId(tags), getName(), null);
		if (m_VerifyNewIdTrys <= 0) {
			return uuid;
		}
		for (int i = 0; i < m_VerifyNewIdTrys; i++) {
			if (get(uuid) == null) {
				return uuid;
			}
			// ID已被占用，重新生成后再试
			uuid = UniteId.valueOf(m_IdGenerator.genId(tags), getName(), null);
		}
		throw new IdDuplicateException("[" + getName() + "]" + m_VerifyNewIdTrys + "次尝试生成的ID都重复" + m_IdGenerator);
	}

	public void setMaxCache(int cap) {
		m_Cache.setMaxCapacity(cap);
	}

	public void setCacheOption(int option) {
		m_Cache.setOptions(option);
	}

	public Cache<?, ?> getCache() {
		return m_Cache;
	}

	public E getOfCache(final String id) {
		// Reads through the cache's get rather than getAndLoad as get(UniteId) does.
		return m_Cache.get(UniteId.getUuid(id));
	}

	public boolean hold(E object) {
		final UniteId unid = object.getPersistenceId();
		if (UniteId.isEmtpy(unid)) {
			throw new IllegalArgumentException("Object persistence ID is null");
		}
		final String type = getName();
		if (type != null && type.length() > 0) {
			if (!type.equals(unid.getType())) {
				throw new IllegalArgumentException("Object does not match target type");
			}
		}
		// True only when putIfAbsent returns this very instance.
		if (m_Cache.putIfAbsent(unid.getId(), object) == object) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public E putOfCache(E object) {
		final UniteId unid = object.getPersistenceId();
		if (UniteId.isEmtpy(unid)) {
			throw new IllegalArgumentException("Object persistence ID is null");
		}
		final String type = getName();
		if (type != null && type.length() > 0) {
			if (!type.equals(unid.getType())) {
				throw new IllegalArgumentException("Object does not match target type");
			}
		}
		// Same id and type checks as hold, but replaces any cached value and returns what put
		// returns.
		return m_Cache.put(unid.getId(), object);
	}

	public E removeOfCache(final String id) {
		return m_Cache.discard(id);
	}

	public void cleanup() {
		m_Cache.cleanup();
	}

	public void flush(final E object) {
		if (object == null) {
			throw new NullPointerException("param 'object' is null");
		}
		// A null persistence id throws NullPointerException here; false from the cache's flush
		// becomes DataAccessException.
		if (!m_Cache.flush(object.getPersistenceId().getId(), object)) {
			throw new DataAccessException("flush failed => " + object.getPersistenceId());
		}
	}

	public E get(final String id) {
		if (id != null && id.length() != 0) {
			// fixId normalizes the raw string with this persister's name; null or empty input
			// gives null.
			return get(UniteId.fixId(id, getName()));
		} else {
			return null;
		}
	}

	public E get(final UniteId id) {
		if (id == null) {
			return null;
		}
		final String uuid = id.getUuid();
		final String type = getName();
		// With a null or empty name any type is accepted; a mismatched type is logged and yields
		// null, whereas hold, putOfCache and update throw.
		if (type != null && type.length() > 0) {
			if (!type.equals(id.getType())) {
				if (_Logger.isWarnEnabled()) {
					_Logger.warn(uuid + " not on the persister " + getName());
				}
				return null;
			}
		}
		// On a miss the cache's loadEntry override calls innerLoad.
		E p = m_Cache.getAndLoad(uuid);
		return p;
	}

	public boolean remove(final String id) {
		if (id != null && id.length() != 0) {
			return remove(UniteId.fixId(id, getName()));
		} else {
			return false;
		}
	}

	public boolean remove(final UniteId id) {
		// Cleaning first clears the dirty flag, so a flush during innerDelete does not save the
		// entry; a null id throws here, unlike the String overload.
		final String uuid = id.getUuid();
		m_Cache.clean(uuid);
		boolean ret = innerDelete(id);
		m_Cache.remove(uuid);
		return ret;
	}

	public void update(final E object) {
		if (object == null) {
			throw new NullPointerException("Object is null");
		}
		final UniteId unid = object.getPersistenceId();
		if (UniteId.isEmtpy(unid)) {
			throw new IllegalArgumentException("Object persistence ID is null");
		}
		final String type = getName();
		if (type != null && type.length() > 0) {
			if (!type.equals(unid.getType())) {
				throw new IllegalArgumentException("Object does not match target type：" + unid + "=>" + type);
			}
		}
		// When the cache takes the object it is only marked dirty, plus written as new if the
		// entry held no value before; false comes from a CacheOverflow, and then the object is
		// saved immediately below.
		if (m_Cache.putUpdating(unid.getId(), object)) {
			return;
		}
		/*
		 * 对象没有被缓存，立刻处理
		 */
		PersistentListener listener = null;
		if (object instanceof PersistentListener) {
			listener = (PersistentListener) object;
			listener.onBeforePersistence(this);
		}
		final String version;
		// innerSave runs under the object's own monitor.
		synchronized (object) {
			version = innerSave(object);
		}
		if (listener != null) {
			listener.onAfterPersistence(this, version);
		}
	}

	public boolean isUpdating(final E instance) {
		// This asks the same question as isDirty.
		return m_Cache.isDirty(instance.getPersistenceId().getId());
	}

	public boolean isDirty(final E instance) {
		return m_Cache.isDirty(instance.getPersistenceId().getId());
	}

	public String toString() {
		return getName();
	}

	/**
	 * A String equal to getName counts as equal; any other persister instance is unequal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof String) {
			return obj.equals(getName());
		}
		return false;
	}

	public String getVersion(UniteId id) {
		// Null when the id is not cached.
		return m_Cache.getVersion(id.getUuid());
	}
}
