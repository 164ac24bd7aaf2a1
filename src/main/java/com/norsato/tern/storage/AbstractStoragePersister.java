/*
 * Turns a Storage of versioned binary entries into a persister of typed objects. Saving packs an
 * object through its mapper into hex text and writes it to an entry keyed by the namespace and the
 * id from fixPersistenceId. Loading unpacks that text back into an object. Key and time searches
 * return entry keys, which are turned into objects through get, either as pages or as iterators
 * filtered by the server id taken from each id. When reloading is enabled, a listener registered
 * on a StorageExt drops or reloads cached objects as entries change elsewhere.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.Reloadable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.AbstractPersister;
import com.norsato.tern.ext.CacheFlusher;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.MimeType;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.IdGenerator;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class AbstractStoragePersister<E extends Persistent>
		extends AbstractPersister<E> {
	/**
	 * Set once in the constructor; every read, write, search and listener registration goes
	 * through this storage.
	 */
	final Storage m_Storage;
	// 记录当前的监听：
	AbstractStoragePersister<E>.ListenerImpl m_Listener;

	/**
	 * 生成实体的转化器
	 *
	 * @param id
	 * @return
	 * @throws MappingException
	 *             若找不到转化器
	 */
	protected abstract Mapper<? extends E> getMapper(UniteId id) throws MappingException;

	/**
	 * 修正key保证有效
	 *
	 * @param id
	 * @return
	 */
	protected String fixPersistenceId(UniteId id) {
		// Every entry key built in this class goes through this method, so an override changes
		// lookup, save and delete together. The default uses the uuid part alone.
		return id.getUuid();
	}

	/**
	 * 返回指定时间范围内的集合。
	 *
	 * @param begin
	 * @param end
	 * @return
	 */
	@Override
	public ResultPage<E> search(Date begin, Date end) {
		// The time search is first narrowed to keys whose entry still exists, then mapped to
		// objects.
		ResultPage<EntityKey> ss = searchLately(begin, end);
		return wrap(ss);
	}

	/** The storage's time index also lists removed keys; only the keys still stored are kept. */
	private ResultPage<EntityKey> searchLately(Date begin, Date end) {
		// Matching keys from every page are gathered in memory, with one storage read per key, so
		// cost grows with the size of the time range.
		List<EntityKey> ls = new ArrayList<EntityKey>();
		for (EntityKey k : ResultPages.toForeach(m_Storage.searchLately(begin, end)))
			if (m_Storage.getEntity(k, 0) != null)
				ls.add(k);
		return ResultPages.toResultPage(ls);
	}

	@Override
	public ResultPage<E> startsWith(String key) {
		ResultPage<EntityKey> ss = m_Storage.startsWith(key);
		return wrap(ss);
	}

	@Override
	public ResultPage<E> searchRange(String from, String to) {
		ResultPage<EntityKey> ss = m_Storage.searchRange(from, to);
		return wrap(ss);
	}

	/**
	 * 返回指定时间范围内元素的主键
	 *
	 * @param begin
	 * @param end
	 * @return
	 */
	@Override
	public ResultPage<String> searchOfId(Date begin, Date end) {
		// Uses the same existence filter as search, but returns bare ids and loads no objects.
		ResultPage<EntityKey> ss = searchLately(begin, end);
		return wrapOfId(ss);
	}

	/**
	 * 范围检索所有元素的主键
	 *
	 * @param from
	 * @param to
	 * @return
	 */
	@Override
	public ResultPage<String> searchRangeOfId(String from, String to) {
		ResultPage<EntityKey> ss = m_Storage.searchRange(from, to);
		return wrapOfId(ss);
	}

	public AbstractStoragePersister(Storage ns) {
		m_Storage = ns;
	}

	/** 返回底层存储 */
	public Storage getStorage() {
		return m_Storage;
	}

	/** Override Persister */
	@Override
	protected boolean innerDelete(UniteId id) {
		return m_Storage.removeEntity(fixPersistenceId(id));
	}

	/** Override Persister */
	@Override
	protected String innerNew(E object) {
		// A null object gives null, and an empty id only logs a warning, unlike innerSave, which
		// throws.
		if (object == null) {
			_Logger.warn("object is null.");
			return null;
		}
		String id = fixPersistenceId(object.getPersistenceId());
		if (id == null || id.length() == 0) {
			_Logger.warn("对象的持久化ID为空 " + object);
		}
		// Reads the existing entry with flag 2 and returns its version, or null when there is no
		// entry; nothing is written here.
		Entity e = m_Storage.getEntity(EntityKey.valueOf(
				m_Storage.getNamespace(), id), 2);
		return e == null ? null : e.getVersion();
	}

	/** Override Persister */
	@Override
	protected CacheFlusher.ChargerExt<E> innerLoad(UniteId id) {
		// A missing entry gives null. The version is read before the content so the returned pair
		// names the version the object was decoded from.
		Entity entity = m_Storage.getEntity(fixPersistenceId(id));
		if (entity == null)
			return null;
		InputStream in = null;
		try {
			Unpacker unpacker = Unpacker.getInstance();
			String version = entity.getVersion();
			in = entity.getContentAsStream();
			// A stream the unpacker refuses in begin gives null rather than an error.
			if (!unpacker.begin(new HexUnserializer(in))) {
				return null;
			}
			E persistent = unpacker.get(getMapper(id));
			unpacker.commit();
			// Clearing in after closing keeps the finally block from closing the stream a second
			// time.
			in.close();
			in = null;
			return new CacheFlusher.ChargerExt<E>(persistent, version);
		} catch (IOException e) {
			throw new WrapToDataAccessException(
					"由存储项反射对象出错：" + entity.getKey().toString(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					_Logger.warn(Misc.printStackTrace(e1));
				}
			}
		}
	}

	/** Override Persister */
	@Override
	protected String innerSave(E object) {
		if (object == null) {
			_Logger.warn("object is null.");
			return null;
		}
		UniteId uuid = object.getPersistenceId();
		String id = fixPersistenceId(uuid);
		// An empty id is an error here because the key would have an empty id part.
		if (id == null || id.length() == 0) {
			throw new DataAccessException("对象的持久化ID为空 " + object);
		}

		Packer packer = Packer.getInstance();
		Entity entity = null;
		DataAccessException error = null;
		// Two attempts in all: each caught failure lowers retry, and the loop stops at 0, so a
		// second IOException or DataAccessException ends it.
		int retry = 2;
		EntityKey key = EntityKey.valueOf(m_Storage.getNamespace(), id);
		do {
			ContentOutputStream out = null;
			try {
				// A fresh entry is opened on each attempt, and its version is read only after
				// flush has pushed the content.
				entity = m_Storage.newEntity(key, 2);
				entity.setType(MimeType.STRING.toString());
				out = entity.openContentStream();
				out.setComment(VmStat.sysInfo());
				packer.begin(new HexSerializer(out));
				packer.push(object, (Mapper<E>) getMapper(uuid));
				packer.commit();
				out.close();
				// Clearing out marks a finished write so the finally block does not cancel it.
				out = null;
				entity.flush();
				return entity.getVersion();
			} catch (IOException e) {
				error = new WrapToDataAccessException(e);
				retry--;
				_Logger.error("save fail:" + object.getPersistenceId() + " try:"
						+ (retry), e);
			} catch (DataAccessException e) {
				error = e;
				retry--;
				_Logger.error("save fail:" + object.getPersistenceId() + " try:"
						+ (retry), e);
			} finally {
				// Any failure before close cancels the open stream, so the partial change is not
				// kept.
				if (out != null) {
					try {
						out.cancel();
					} catch (IOException e) {
						_Logger.warn("取消存储项输出流异常：" + key, e);
					}
				}
			}
		} while (retry > 0);

		// 保存失败后删除留下的空存储项：
		if (entity != null) {
			// Only the entity from the last attempt is checked, and only one of length 0 is
			// removed; an entry holding content stays.
			if (entity.length() == 0) {
				_Logger.warn("Remove the fail of flushing empty entity: "
						+ entity.getKey().toString());
				m_Storage.removeEntity(entity.getKey());
			}
		}
		// error holds the failure from the final attempt.
		throw error;
	}

	/**
	 * Zero keys give the empty page, and one key gives a singleton whose object is loaded at once.
	 * Larger results are wrapped so each key becomes an object through get.
	 */
	private ResultPage<E> wrap(ResultPage<EntityKey> ss) {
		if (ss.getCount() == 0)
			return ResultPages.empty();
		if (1 == ss.getCount()) {
			ss.gotoPage(1);
			return ResultPages.singleton(get(UniteId.valueOf(ss.next().getId(),
					getName(), null)));
		}
		return new ResultPageWrap(ss);
	}

	/**
	 * Same shape as wrap, but each key maps to its id string, so no object is loaded.
	 */
	private ResultPage<String> wrapOfId(ResultPage<EntityKey> ss) {
		if (ss.getCount() == 0)
			return ResultPages.empty();
		if (1 == ss.getCount()) {
			ss.gotoPage(1);
			return ResultPages.singleton(ss.next().getId());
		}
		return new TransResultPage<String, EntityKey>(ss) {
			@Override
			protected String trans(EntityKey src) {
				return src.getId();
			}
		};
	}

	class ResultPageWrap extends TransResultPage<E, EntityKey> {
		ResultPageWrap(ResultPage<EntityKey> entitys) {
			super(entitys);
		}

		/**
		 * 目前只支持按时间倒序
		 */
		@Override
		public void sort(Comparator<E> c, int limit) {
			// Only the persister's own COMPARATOR_TIME, matched by reference, is accepted. It is
			// swapped for Entity's time marker so the underlying key page does the sorting.
			if ((Object) AbstractStoragePersister.COMPARATOR_TIME == c) {
				m_Reference.sort(Entity.COMPARATOR_TIME, limit);
				return;
			}
			throw new UnsupportedException("暂时只支持按时间倒序排序的COMPARATOR_TIME");
		}

		@Override
		protected E trans(EntityKey element) {
			// A null element gives a null object instead of an error.
			if (element == null) {
				if (_DebugEnabled)
					_Logger.debug("Element is null: " + this.toString());
				return null;
			}
			return AbstractStoragePersister.this.get(UniteId.valueOf(element.getId(),
					AbstractStoragePersister.this.getName(), null));
		}
	}

	/** Override Persister */
	@Override
	public void cleanup() {
		// Clears this persister's state first, then the storage's.
		super.cleanup();
		m_Storage.cleanup();
	}

	public ResultPage<EntityVersion> getVersions(UniteId id) {
		// An empty id gives null, not an empty page.
		if (UniteId.isEmtpy(id))
			return null;
		return m_Storage.getVersions(EntityKey.valueOf(m_Storage.getNamespace(),
				fixPersistenceId(id)));
	}

	/**
	 * 当前版本与指定版本一致或更新时，直接返回当前版本，否则返回指定版本
	 */
	public E getLatestVersion(UniteId id, String version) {
		if (UniteId.isEmtpy(id))
			return null;
		Entity entity = m_Storage.getEntity(EntityKey.valueOf(
				m_Storage.getNamespace(), fixPersistenceId(id)), 0);
		if (entity == null)
			return null;
		// 比较当前版本与指定版本
		int ret = VersionTag.compareVersion(entity.getVersion(),
				version);
		// A compare result of 1 or 0, or an empty requested version, keeps the current entry. Any
		// other result loads the requested version, which may be missing and then gives null.
		if ((1 == ret) || (0 == ret) || Misc.isEmpty(version)) {
			// 采用当前版本
		} else {
			// 当前版本落后，采用指定版本
			Entity thery = m_Storage.getEntity(EntityKey.valueOf(
					m_Storage.getNamespace(), fixPersistenceId(id)), version);
			entity = thery;
		}
		if (entity == null)
			return null;
		E persistent = fromEntity(entity);
		// Objects that listen for persistence events are told the id and the version they were
		// rebuilt from.
		if (persistent instanceof PersistentListener) {
			((PersistentListener) persistent).onAfterReflect(this, id,
					entity.getVersion());
		}
		return persistent;
	}

	/** 按照指定版本返回对象 */
	public E getByVersion(UniteId id, String version) {
		if (UniteId.isEmtpy(id))
			return null;
		Entity entity;
		// 指定版本号空，则返回最新版本
		if (null == version) {
			entity = m_Storage.getEntity(EntityKey.valueOf(
					m_Storage.getNamespace(), fixPersistenceId(id)), 0);
		} else {
			entity = m_Storage.getEntity(EntityKey.valueOf(
					m_Storage.getNamespace(), fixPersistenceId(id)), version);
		}
		if (entity == null)
			return null;
		E persistent = fromEntity(entity);
		if (persistent instanceof PersistentListener) {
			((PersistentListener) persistent).onAfterReflect(this, id,
					entity.getVersion());
		}
		return persistent;
	}

	/**
	 * Decodes like innerLoad, but picks the mapper from a UniteId built from the entry's id alone.
	 * Null is returned when begin refuses the stream.
	 */
	protected E fromEntity(Entity entity) {
		InputStream in = null;
		try {
			Unpacker unpacker = Unpacker.getInstance();
			in = entity.getContentAsStream();
			if (!unpacker.begin(new HexUnserializer(in))) {
				return null;
			}
			E persistent = unpacker.get(getMapper(UniteId.valueOf(entity
					.getKey().getId())));
			unpacker.commit();
			return persistent;
		} catch (IOException e) {
			throw new WrapToDataAccessException(
					"由存储项反射对象出错：" + entity.getKey().toString(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					_Logger.warn(Misc.printStackTrace(e1));
				}
			}
		}
	}

	public Date getLastupdate(UniteId id) {
		// Looks up by the fixed id only; a missing entry gives null.
		Entity entity = m_Storage.getEntity(fixPersistenceId(id));
		if (entity == null)
			return null;
		return entity.getLastupdate();
	}

	/** 返回当前是否开启动态加载的设置 */
	@Override
	public boolean isReloadEnabled() {
		// Reload counts as on exactly while a listener is registered.
		if (m_Listener != null)
			return true;
		return false;
	}

	/** 设置动态加载，观察事件-->加载对象-->再通知对象 */
	@Override
	public synchronized boolean setReloadEnabled(boolean enabled) {
		// Synchronized so concurrent calls cannot register two listeners. Enabling twice returns
		// true without adding another. A storage that is not a StorageExt gives false.
		if (enabled) {
			if (m_Listener != null)
				return true;
			if (!(m_Storage instanceof StorageExt))
				return false;
			ListenerImpl listener = new ListenerImpl();
			((StorageExt) m_Storage).addListener(listener);
			// The field is set only after the listener was added to the storage.
			m_Listener = listener;
			return true;
		}

		// The cast holds because a listener is stored only after being added to a StorageExt;
		// disabling returns true either way.
		if (m_Listener != null) {
			((StorageExt) m_Storage).removeListener(m_Listener);
			m_Listener = null;
		}
		return true;
	}

	@Override
	public Iterator<E> search(int serverId, Date begin, Date end) {
		// Server ids outside 1 to 255 get an empty iterator before any search runs.
		if (serverId < 1 || serverId > 255) {
			return ResultPages.empty();
		}
		ResultPage<EntityKey> ss = searchLately(begin, end);
		return toIterator(ss, serverId);
	}

	@Override
	public Iterator<E> searchRange(int serverId, String from, String to) {
		if (serverId < 1 || serverId > 255) {
			return ResultPages.empty();
		}
		ResultPage<EntityKey> ss = m_Storage.searchRange(from, to);
		return toIterator(ss, serverId);
	}

	/**
	 * With a single key, its server id is checked and its object loaded at once. If gotoPage(1)
	 * fails, the general iterator is used instead.
	 */
	private Iterator<E> toIterator(ResultPage<EntityKey> rp, int serverId) {
		if (rp.getCount() == 0)
			return ResultPages.empty();
		if (1 == rp.getCount()) {
			if (rp.gotoPage(1)) {
				String id = rp.next().getId();
				if (IdGenerator.getServerId(id) != serverId) {
					return ResultPages.empty();
				}
				return ResultPages.singleton(get(UniteId.valueOf(id, getName(),
						null)));
			}
		}
		return new ResultIterator(rp, serverId);
	}

	/**
	 * Walks pages in order and skips keys whose id carries another server id. next holds one key
	 * found ahead by hasNext until next() consumes it.
	 */
	class ResultIterator implements Iterator<E> {
		final ResultPage<EntityKey> rp;
		final int serverId;
		EntityKey next;

		public ResultIterator(ResultPage<EntityKey> rp, int serverId) {
			this.rp = rp;
			this.serverId = serverId;
		}

		private boolean toNext() {
			if (next != null)
				return true;
			while (true) {
				if (!rp.hasNext()) {
					// At the end of a page, moves to the following page. A failed move, or a page
					// with no elements, ends the iteration.
					if (!rp.gotoPage(rp.getPage() + 1) || !rp.hasNext())
						return false;
				}
				EntityKey ek = rp.next();
				if (IdGenerator.getServerId(ek.getId()) == serverId) {
					next = ek;
					return true;
				}
			}
		}

		@Override
		public boolean hasNext() {
			if (next != null)
				return true;
			return toNext();
		}

		@Override
		public E next() {
			if (!toNext())
				throw new NoSuchElementException();
			EntityKey n = next;
			// Clearing next before loading means a failing get does not return the same key again.
			next = null;
			return get(UniteId.valueOf(n.getId(), getName(), null));
		}

		@Override
		public void remove() {
			throw new UnsupportedException("不支持删除操作");
		}
	}

	class ListenerImpl implements Listener {
		/**
		 * 根据对象对动态加载的支持情况采取不同动作：
		 * <ol>
		 * <li>不支持动态加载：直接从缓存抛弃对象。</li>
		 * <li>支持动态加载：加载新版本并通知对象，对象接受后更新缓存中的版本。</li>
		 * </ol>
		 */
		@Override
		public void onStorageEvent(SyncEntity entity, Storage storage) {
			// 外部彻底删除，内部抛弃对象
			if (8 == entity.getEvent()) {
				UniteId id = UniteId.valueOf(
						entity.getKey().getId(), getName(), null);
				m_Cache.discard(id.getUuid(), null);
				return;
			}

			// Events with codes other than 4 and 8 are ignored.
			if (4 == entity.getEvent()) {
				UniteId uuid = UniteId.valueOf(
						entity.getKey().getId(), getName(), null);
				String id = uuid.getUuid();
				// 外部更新且内部缓存了不同版本的对象
				E v = m_Cache.checkVersion(id, entity.getVersion());
				if (v != null) {
					if (_Logger.isDebugEnabled()) {
						_Logger.debug("[" + entity
								+ "] updated at other places: " + v);
					}
					// 加载对象并通知对象：
					if (v instanceof Reloadable) {
						try {
							@SuppressWarnings("unchecked")
							Reloadable<E> rv = (Reloadable<E>) v;
							// The object is reloaded at exactly the event's version. Only an
							// accepted, non-null reload updates the cache version, so a rejection
							// leaves the old version in place.
							E n = getByVersion(uuid, entity.getVersion());
							if ((n != null)
									&& rv.onReloadAccepted(
									AbstractStoragePersister.this, n)) {
								// 更新Cache中的版本信息，作为以后内外版本比较的依据
								m_Cache.updateVersion(id, entity.getVersion());
							}
						} catch (Throwable e) {
							// Any failure while reloading is logged and kept inside
							// onStorageEvent.
							_Logger.error("[" + entity + "]" + v, e);
						}
					} else {
						// Cached objects that cannot reload are dropped instead.
						m_Cache.discard(id);
						v = null;
					}
				}
			}
		}
	}
}
