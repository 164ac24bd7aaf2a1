/*
 * Stores configuration objects in a storage volume, one entity per key made of the class name, '~'
 * and the bid, and serves reads through a cache. get loads through CacheLoader, which unpacks
 * hex-serialized content with the class's mapper and stamps the entity version on the result. put
 * packs the object, writes it with a log comment from ConfigureLog.format, and caches it under the
 * same key. A storage listener expires the cached key on every storage event and passes the key,
 * split back into class name and bid, to every watcher. getLogs maps an entity's version list,
 * reversed, to ConfigureLog records.
 */
package com.norsato.tern.configure.impl;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.configure.Configure;
import com.norsato.tern.configure.ConfigureHub;
import com.norsato.tern.configure.ConfigureLog;
import com.norsato.tern.configure.Watcher;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.exception.NotFindException;
import com.norsato.tern.exception.VersionConflict;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.MimeType;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ConfigureHubStorage implements ConfigureHub {
	/**
	 * Joins class name and bid in storage keys, and prefixes the server id used as the writer bid
	 * in log comments.
	 */
	public final static char KEY_SEPARATOR = '~';

	public final static int OPTION_AUTO_ANNOTATE = 0x01;

	public ConfigureHubStorage(StorageVolumeExt v, String storageId) {
		m_Storage = v.openStorage(storageId);
		// A server id "s1" becomes "~s1"; an empty id is kept as it is.
		m_Bid = VmStat.serverId();
		if (!Misc.isEmpty(m_Bid)) {
			m_Bid = new StringBuilder().append(KEY_SEPARATOR).append(m_Bid)
					.toString();
		}

		m_Storage.addListener(new Listener() {
			public void onStorageEvent(SyncEntity entity, Storage volume) {
				String bid = entity.getKey().getId();
				// The cache is expired for every event, even when the key has no class part and
				// watchers are skipped.
				m_Cache.expire(bid);
				SinglyLinked.SinglyLinkedNode<Watcher> node = m_Watchers
						.getHead();
				if (node == null) {
					return;
				}
				// An id with no '~', or with '~' first, has no class name and is not reported.
				// "AppConf~main" gives clazz "AppConf" and bid "main".
				int idx = bid.indexOf(KEY_SEPARATOR);
				if (idx < 1) {
					return;
				}
				String clazz = bid.substring(0, idx);
				bid = bid.substring(idx + 1);
				// Every watcher is called, whatever ACTION it returns.
				while (node != null) {
					Watcher w = node.value;
					w.onConfigureEvent(Watcher.EVENT.CHANGED, bid, clazz);
					node = node.getNext();
				}
			}
		});
		m_Watchers = new SinglyLinkedLifo<>();
		m_Cache = new Cache<>(String.class, 1000000, "ConfigureHub");
		m_Cache.setTimeout(7 * 24 * 3600); // seconds: a week
		m_Cache.setOptions(-536870912);
		// Default expire passed to getAndLoad on each get.
		setExpire(300);
		// Null holding is on by default, so a missing entity loads as the sentinel rather than
		// null.
		setNullHolder(true);
	}

	public final static int OPTION_VERSIONED = 0x10;
	public final static int OPTION_NULL_HOLDER = 0x20;

	public void setVersioned(boolean versioned) {
		if (versioned) {
			m_Options |= OPTION_VERSIONED;
		} else {
			m_Options &= ~OPTION_VERSIONED;
		}
	}

	public void setNullHolder(boolean nullHolder) {
		if (nullHolder) {
			m_Options |= OPTION_NULL_HOLDER;
		} else {
			m_Options &= ~OPTION_NULL_HOLDER;
		}
	}

	public void setAnnotateEnabled(boolean enabled) {
		if (enabled) {
			m_Options |= OPTION_AUTO_ANNOTATE;
		} else {
			m_Options &= ~OPTION_AUTO_ANNOTATE;
		}
	}

	public boolean isNullHolder() {
		if (OPTION_NULL_HOLDER == (m_Options & OPTION_NULL_HOLDER)) {
			return true;
		}
		return false;
	}

	public boolean isAnnotateEnabled() {
		if (OPTION_AUTO_ANNOTATE == (m_Options & OPTION_AUTO_ANNOTATE)) {
			return true;
		}
		return false;
	}

	public boolean isVersioned() {
		if (OPTION_VERSIONED == (m_Options & OPTION_VERSIONED)) {
			return true;
		}
		return false;
	}

	/**
	 * The MapperSet wins; the annotation mapper is the fallback only when auto-annotate is on.
	 * Null means the class cannot be stored.
	 */
	Mapper<?> getMapper(Class<?> clazz) {
		Mapper<?> mapper = null;
		if (m_Mappers != null) {
			mapper = m_Mappers.getMapper(clazz);
		}
		if (mapper == null && this.isAnnotateEnabled()) {
			mapper = AnnotationMapper.getInstance(clazz);
		}
		return mapper;
	}

	/**
	 * The key shape must match the listener's split on the first '~'.
	 */
	private String getKey(Class<?> clazz, String bid) {
		return new StringBuilder(Metatype.getSimpleName(clazz))
				.append(KEY_SEPARATOR).append(bid).toString();
	}

	public void setMappers(MapperSet ms) {
		m_Mappers = ms;
	}

	public void setBid(String bid) {
		m_Bid = bid;
	}

	public String getBid() {
		return m_Bid;
	}

	public Cache<String, Configure> getCache() {
		return m_Cache;
	}

	public void setExpire(int expire) {
		m_Expire = expire;
	}

	private Storage getStorage(Class<?> refClazz) {
		return m_Storage;
	}

	/**
	 * Sentinel the loader returns for a missing entity; get turns it back into null.
	 */
	protected static final Configure _NullHolder = new Configure() {
		public String getConfigureVersion() {
			return null;
		}

		public void setConfigureVersion(String v) {
		}
	};

	/**
	 * Loads one key for the class given at construction; get builds a new loader on each call.
	 */
	class CacheLoader implements Cache.Loader<String, Configure> {
		final Class<?> refClass;

		CacheLoader(Class<?> clazz) {
			refClass = clazz;
		}

		public Configure load(String bid) {
			Configure cfg = null;
			Class<?> refClazz = refClass;
			Mapper<?> mapper = getMapper(refClazz);
			if (mapper == null) {
				throw new MappingException(new StringBuilder("未支持的对象类型[")
						.append(refClazz).append("]").toString());
			}
			Storage storage = getStorage(refClazz);
			if (storage == null) {
				if (isNullHolder()) {
					return _NullHolder;
				}
				return null;
			}
			// The id passed here is the full class-and-bid cache key.
			Entity entity = storage.getEntity(bid);
			if (entity == null) {
				if (isNullHolder()) {
					return _NullHolder;
				}
				return null;
			}
			String version = entity.getVersion();
			InputStream ins = null;
			try {
				Unpacker u = Unpacker.getInstance();
				ins = entity.getContentAsStream();
				// Content that the unpacker will not begin on yields null, not the sentinel.
				if (!u.begin(new HexUnserializer(ins))) {
					return null;
				}
				cfg = (Configure) u.get(mapper);
				u.commit();
				// The entity version becomes the object's version, which put later compares.
				cfg.setConfigureVersion(version);
			} catch (IOException e) {
				throw new WrapToDataAccessException(new StringBuilder(
						"加载配置出错[").append(refClazz).append("][").append(bid)
						.append("]").toString(), e);
			} finally {
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException ee) {
					}
				}
			}
			return cfg;
		}
	}

	public <E extends Configure> E get(String bid, Class<? super E> clazz) {
		String key = getKey(clazz, bid);
		Object v = m_Cache.getAndLoad(key, new CacheLoader(clazz), m_Expire);
		if (_NullHolder == v) {
			return null;
		}
		return (E) v;
	}

	public <E extends Configure> String put(String bid, E config,
			Class<? super E> clazz, UniteId operator, String comment)
			throws VersionConflict {
		Mapper<?> mapper = getMapper(clazz);
		if (mapper == null) {
			throw new MappingException(new StringBuilder("未支持的对象类型[")
					.append(clazz).append("]").toString());
		}
		Storage storage = getStorage(clazz);
		if (storage == null) {
			throw new NotFindException(new StringBuilder("配置类没有存储目录[")
					.append(clazz).append("]").toString());
		}
		String key = getKey(clazz, bid);
		String newVer;
		Entity entity;
		ContentOutputStream out = null;
		String type = MimeType.STRING.toString();
		try {
			entity = storage.getEntity(
					EntityKey.valueOf(storage.getNamespace(), key), 2);
			// With versioning on, the caller's version must match the stored one, with null and ""
			// counted as equal. On mismatch the cached copy is dropped so the next get reloads the
			// current data.
			if (isVersioned() && !eqVersion(entity.getVersion(),config.getConfigureVersion())) {
				m_Cache.remove(key);
				throw new VersionConflict(entity.getVersion(), config
						.getConfigureVersion());
			}

			entity.setType(type);
			out = entity.openContentStream();
			// A null operator is written as an empty field, which the ConfigureLog constructor
			// reads back as a null operator.
			out.setComment(ConfigureLog.format(m_Bid, operator==null?"":operator.toString(), comment));

			Packer p = Packer.getInstance();
			p.begin(new HexSerializer(out));
			p.push(config, (Mapper<E>) mapper);
			p.commit();
			
			// The version is only known after close. Clearing out stops the finally block from
			// cancelling a completed write.
			out.close();
			newVer = out.getVersion();
			out = null;
			// The written object itself is cached and gets the new version, so later puts of the
			// same object pass the version check.
			config.setConfigureVersion(newVer);
		} catch (IOException e) {
			throw new WrapToDataAccessException(new StringBuilder("更新配置出错[")
					.append(clazz).append("][").append(key).append("]")
					.toString(), e);
		} finally {
			if (out != null) {
				try {
					// Reached only when writing failed before close; cancel discards the partial
					// content, and its own failure is ignored.
					out.cancel();
				} catch (IOException ee) {
				}
			}
		}
		m_Cache.put(key, config);
		return newVer;
	}

	public <E extends Configure> ResultPage<ConfigureLog> getLogs(String bid,
			Class<? super E> clazz, Date time) {
		Storage volume = getStorage(clazz);
		if (volume == null) {
			return ResultPages.empty();
		}
		String key = getKey(clazz, bid);
		// Versions are reversed and each becomes a ConfigureLog from its time and stored comment.
		ResultPage<EntityVersion> rp = volume.getVersions(EntityKey.valueOf(
				m_Storage.getNamespace(), key));
		return new TransResultPage<ConfigureLog, EntityVersion>(ResultPages
				.reverseResultPage(rp)) {

			@Override
			protected ConfigureLog trans(EntityVersion inValue) {
				return ConfigureLog.valueOf(inValue.getTime(), inValue
						.getComment());
			}

		};
	}

	/**
	 * A null and an empty version count as equal, so a new object with no version can be put when
	 * the entity has none yet.
	 */
	private boolean eqVersion(String v1, String v2) {
		if (v1 == v2) {
			return true;
		}
		if (v1 == null) {
			if(v2==null||v2.length()==0){
				return true;
			}
			return false;
		} else if (v2 == null) {
			if(v1==null||v1.length()==0){
				return true;
			}
			return false;
		} else {
			return v1.equals(v2);
		}
	}

	public void addWatcher(Watcher w) {
		synchronized (m_Watchers) {
			// addIfAbsent keeps a watcher from being registered twice.
			m_Watchers.addIfAbsent(w);
		}
	}

	public void removeWatcher(Watcher w) {
		synchronized (m_Watchers) {
			m_Watchers.remove(w);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{bid:").append(m_Bid).append("storage:").append(m_Storage)
				.append(",ops:").append(Misc.toHex(m_Options)).append(",expire:")
				.append(m_Expire).append(",cache:").append(m_Cache).append("}");
		return sb.toString();
	}

	protected StorageExt m_Storage;
	protected MapperSet m_Mappers;
	protected Cache<String, Configure> m_Cache;
	protected int m_Expire;
	/**
	 * Read by the storage listener and changed by add/removeWatcher under its own lock.
	 */
	protected final SinglyLinkedLifo<Watcher> m_Watchers;
	protected String m_Bid;
	/**
	 * Bit set of the OPTION_ flags, changed by the set… methods.
	 */
	protected int m_Options;
}
