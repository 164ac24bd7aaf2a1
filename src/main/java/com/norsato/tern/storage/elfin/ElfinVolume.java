/*
 * Manages a set of named storages under one index directory and fronts them with one shared entity
 * cache and an asynchronous event queue. Storages live in m_Catalogs, keyed by lowercased
 * namespace. The cache loader and the opener both map an EntityKey's namespace to its storage and
 * hand the load or open to it. Events from storages enter through event() and run later on the
 * DelayRunner: first storage.dispatchEvent, then the volume's listeners. syncEvent() dispatches at
 * once instead. Set paths and the node id before use, since the data path is fixed once any
 * storage exists and the node id once it is non-empty.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Nameable;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.DelayRunner;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.NamespaceWithoutMatch;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.DestroyableExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;
import com.norsato.tern.version.VersionTag;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Elfin volume **/
public class ElfinVolume implements StorageVolumeExt, Nameable, DestroyableExt, GcCleanable {

	static final Logger _Logger = LoggerFactory.getLogger(ElfinVolume.class);

	protected final String m_Name;

	protected final String m_IdxPaht;

	/** 数据文件存放路径 **/
	protected String m_DataPath;

	/** 服务节点ID **/
	protected String m_NodeId;

	protected Flusher m_Flusher;

	protected String m_Hashkey;

	/**
	 * Storages keyed by lowercased namespace. Writes are synchronized on this map; lookups through
	 * getStorage and getElfinStorage are not.
	 */
	protected final ArrayMap<String, ElfinStorage> m_Catalogs;

	protected final Cache<EntityKey, ElfinEntity> m_Cache;

	protected final Cache.Loader<EntityKey, ElfinEntity> m_Opener;

	/** 可以继续缓存的最大长度 **/
	protected int m_InBufferMaxLength = 0;

	protected boolean m_FastMode;

	protected final SinglyLinkedLifo<Listener> m_Listeners;

	protected Listener m_Listener;

	protected final DelayRunner<WrapSyncEntity> m_AsyncEvents;

	protected ElfinStorage m_SystemStorage;

	/** 标准构造函数 **/
	public ElfinVolume(String name, String path, Flusher flusher) {
		this.m_Name = name;
		this.m_IdxPaht = Misc.touchDirs(path, null);
		this.m_DataPath = this.m_IdxPaht;
		this.m_Flusher = flusher;
		this.m_Catalogs = ArrayMap.nameMap(ElfinStorage.class, 0);
		// Read-through cache. If a key's namespace has no storage, or its storage returns null
		// from load, the key is stored as a nil entry, which is governed by the null timeout set
		// in setExpire.
		this.m_Cache = new Cache<EntityKey, ElfinEntity>(EntityKey.class, 1074741824,
				"es-" + name) {
			@Override
			protected Cache.Charger<ElfinEntity> loadEntry(EntityKey key) {
				ElfinStorage storage = getElfinStorage(key.getNamespace());
				if (storage == null)
					return getNilCharger();
				ElfinEntity e = storage.load(key);
				if (e == null)
					return getNilCharger();
				return new Cache.Charger<ElfinEntity>(e);
			}
		};
		// Unlike the cache loader, this throws NamespaceWithoutMatch for an unknown namespace
		// instead of giving a nil entry; open() loads through it.
		this.m_Opener = new Cache.Loader<EntityKey, ElfinEntity>() {
			public ElfinEntity load(EntityKey key) {
				ElfinStorage storage = getElfinStorage(key.getNamespace());
				if (storage == null)
					throw new NamespaceWithoutMatch(key.toString());
				return storage.open(key);
			}
		};
		this.m_Listeners = new SinglyLinkedLifo<Listener>();
		this.m_AsyncEvents = new DelayRunner<WrapSyncEntity>(name, 2) {
			@Override
			protected void execute(WrapSyncEntity task) throws Exception {
				// The storage is resolved lazily and kept on the task so that
				// WrapSyncEntity.getEntity can read the entity later. Events for namespaces with
				// no storage are dropped.
				ElfinStorage storage = task.storage;
				if (storage == null) {
					storage = getElfinStorage(task.getKey().getNamespace());
					task.storage = storage;
				}
				if (storage == null)
					return;
				storage.dispatchEvent(task);
				dispatchEvent(task, storage);
			}
		};

		// default had cache
		this.setExpire(60);
		GcCleaner.register(this);
		Shutdown.register(this);
	}

	public void setHashkey(String hashkey) {
		this.m_Hashkey = hashkey;
	}

	public void setDataPath(String path) {
		// The path is normalized by Misc.touchDirs first, so the comparison sees the same form the
		// constructor stored. An equal path returns early even after storages exist; any other
		// path is refused once the first storage has been created.
		path = Misc.touchDirs(path, null);
		if (Misc.eq(this.m_DataPath, path))
			return;
		if (this.m_Catalogs.size() > 0)
			throw new IllegalArgumentException("已创建存储目录，不能再指定存储路径");
		this.m_DataPath = path;
	}

	public String getName() {
		return m_Name;
	}

	public String getIdxPaht() {
		return this.m_IdxPaht;
	}

	public String getDataPaht() {
		return this.m_DataPath;
	}

	public Cache<EntityKey, ?> getCache() {
		return m_Cache;
	}

	public void setExpire(int secs) {
		this.m_Cache.setTimeout(secs);
		// Nil entries expire sooner than real ones: at 60 or more they get a tenth (300 gives 30);
		// below 60 they get 2.
		if (secs >= 60) {
			this.m_Cache.setNullTimeout(secs / 10);
		} else {
			this.m_Cache.setNullTimeout(2);
		}
	}

	public void setCatalogs(String catalogs) throws IOException {
		if (Misc.isEmpty(catalogs))
			return;
		// Splits on ';'. Empty segments are skipped and names are lowercased by openCatalogs, so
		// "A;;b" opens "a" and "b".
		String[] ss = catalogs.split("\\;");
		openCatalogs(Arrays.asList(ss));
	}

	protected void openCatalogs(List<String> catalogs) throws IOException {
		synchronized (m_Catalogs) {
			for (String s : catalogs) {
				if (Misc.isEmpty(s))
					continue;
				s = s.toLowerCase();
				// putIfAbsent keeps a storage already registered under the same name.
				m_Catalogs.putIfAbsent(s, new ElfinStorage(s, this));
			}
		}
	}

	public void setDiscover(boolean auto) throws IOException {
		if (!auto)
			return;
		File path = new File(this.getIdxPaht());
		// The filter always returns false, so listFiles only serves to walk the index directory.
		// Each subdirectory whose name has no '.' and that holds idx/index.e is opened as a
		// storage; for example docs/idx/index.e opens "docs".
		path.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (!pathname.isDirectory())
					return false;
				String name = pathname.getName();
				if (name != null && name.indexOf('.') < 0) {
					File file = new File(pathname.getAbsolutePath() + File.separatorChar + "idx"
							+ File.separatorChar + "index.e");
					if (!(file.exists() && file.isFile()))
						return false;
					ElfinVolume.this.openStorage(name);
				}
				return false;
			}
		});
	}

	public void setInBufferMaxLength(int maxLength) {
		// Accepts 0 to 1048576 inclusive.
		if (maxLength < 0 || maxLength > 1024 * 1024)
			throw new IllegalArgumentException("不能为[" + maxLength + "]，有效值[0~" + (1024 * 1024)
					+ "]");
		m_InBufferMaxLength = maxLength;
	}

	public List<Storage> getStorages() {
		// Re-types the map's list as List<Storage> through an unchecked cast.
		return (List<Storage>) (List<?>) m_Catalogs.getList();
	}

	@Override
	public ElfinStorage getStorage(String name) {
		if (name == null)
			return null;
		// Names match case-insensitively because keys are stored lowercased.
		return m_Catalogs.get(name.toLowerCase());
	}

	private ElfinStorage getElfinStorage(String name) {
		if (name == null)
			return null;
		StorageExt storage = m_Catalogs.get(name.toLowerCase());
		// Only ElfinStorage entries are returned; any other value yields null.
		if (storage instanceof ElfinStorage) {
			return (ElfinStorage) storage;
		}
		return null;
	}

	/**
	 * 设置存储事件监听器（替换上次设置的，null为取消），返回旧的<br>
	 */
	@Override
	public Listener setListener(Listener listener) {
		synchronized (m_Listeners) {
			// Only the slot owned by setListener is swapped in the shared list, so listeners added
			// through addListener stay registered across calls.
			Listener old = m_Listener;
			m_Listeners.remove(old);
			if (listener != null) {
				m_Listeners.addIfAbsent(listener);
			}
			m_Listener = listener;
			return old;
		}
	}

	/** 设置服务器标识（[0~255]，转为十六进制节点标识） **/
	public void setServerId(int serverId) {
		// Accepts 0 to 255. The value is converted to hex by Misc.toHex and then passes through
		// the same once-only rule as setNodeId.
		if (serverId < 0 || serverId > 255)
			throw new IllegalArgumentException("服务器标识超出取值范围[1~255]" + serverId);
		String nodeId = Misc.toHex(serverId, new StringBuilder(2)).toString();
		setNodeId(nodeId);
	}

	public void setNodeId(String id) {
		// Once a non-empty node id is stored, only that same value may be set again; any other
		// value throws IllegalStateException. After a '*' id was expanded, a repeated '*' no
		// longer equals the stored value and therefore throws.
		if ((!Misc.isEmpty(m_NodeId)) && (!Misc.eq(m_NodeId, id)))
			throw new IllegalStateException("不能修改节点标识：" + m_NodeId + "=>" + id);
		// Only the first character is checked, and an empty id throws
		// StringIndexOutOfBoundsException here. A leading '*' replaces the whole id with
		// VersionTag.getNodeIdOnDebug().
		char ch = id.charAt(0);
		if ('*' == ch) {
			id = VersionTag.getNodeIdOnDebug();
			_Logger.info("由IP地址生成节点标识x[" + id + "]");
		} else {
			if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')))
				throw new IllegalArgumentException("必须为大小写字母（a-z A-Z）及数字（1-9）的字符，但现时为："
						+ id);
		}
		m_NodeId = id;
	}

	public String getNodeId() {
		return m_NodeId;
	}

	/** 创建命名空间（已存在会忽略） **/
	public StorageExt createStorage(String name) {
		return this.openStorage(name);
	}

	/** 打开命名空间（不存在会自动创建） **/
	public ElfinStorage openStorage(String name) {
		// Lowercasing first makes "Docs" and "docs" the same storage. A null name throws
		// NullPointerException here.
		name = name.toLowerCase();

		ElfinStorage storage = getElfinStorage(name);
		if (storage != null)
			return storage;

		// Double-checked: the unlocked lookup serves the common case, and the second lookup under
		// the lock stops two threads from both creating a storage for one name. A constructor
		// IOException is rethrown unchecked as WrapToDataAccessException.
		synchronized (m_Catalogs) {
			storage = getElfinStorage(name);
			if (storage == null) {
				try {
					storage = new ElfinStorage(name, this);
				} catch (IOException ex) {
					throw new WrapToDataAccessException(ex);
				}
				m_Catalogs.put(storage.getNamespace(), storage);
				_Logger.info("Create storage node: " + storage.getNamespace());
			}
		}
		return storage;
	}

	public void addListener(Listener listener) {
		synchronized (m_Listeners) {
			m_Listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (m_Listeners) {
			m_Listeners.remove(listener);
		}
	}

	protected void dispatchEvent(SyncEntity event, ElfinStorage storage) {
		if (m_Listeners == null)
			return;

		// Walks the list from its head without taking the listener lock. A failing listener is
		// logged and the walk goes on, unless the thread is interrupted; then the remaining
		// listeners are skipped.
		SinglyLinked.SinglyLinkedNode<Listener> node = m_Listeners.getHead();
		while (node != null) {
			try {
				node.value.onStorageEvent(event, storage);
			} catch (Exception e) {
				if (Thread.currentThread().isInterrupted()) {
					_Logger.error("执行被中断 " + event, e);
					break;
				}
				_Logger.warn(String.valueOf(event), e);
			}
			node = node.getNext();
		}
	}

	/**
	 * 签名验证
	 * 
	 * @param key
	 *            /path 业务键值，或命名空间
	 * @param salt
	 *            密码
	 */
	public String getSign(String key, String salt) {
		// Chains three 32-bit hashes, each seeded with the previous result: key, then the volume
		// hashkey, then salt. Changing any input, or their order, changes the hex signature.
		int sign = Misc.hashInt32(key, 0);
		sign = Misc.hashInt32(m_Hashkey, sign);
		sign = Misc.hashInt32(salt, sign);
		return Misc.toHex32(sign);
	}

	public ElfinEntity get(ElfinStorage storage, EntityKey key) {
		// The storage argument is not used; the key's namespace picks the storage through the
		// cache loader.
		return m_Cache.getHintLoad(key);
	}

	public ElfinEntity getCache(ElfinStorage storage, EntityKey key) {
		return m_Cache.get(key);
	}

	/** 重新打开（包括已无效和内存缓存的） **/
	public ElfinEntity open(ElfinStorage storage, EntityKey key) {
		// Loads through m_Opener, so an unknown namespace throws NamespaceWithoutMatch.
		return m_Cache.getAndLoad(key, m_Opener);
	}

	public ElfinEntity discard(ElfinStorage storage, EntityKey key) {
		ElfinEntity e = m_Cache.remove(key);
		return e;
	}

	/** 可缓存的文件最大长度（[0~1M]，初始值0） **/
	public int getInBufferMaxLength() {
		return m_InBufferMaxLength;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	public void event(EntityVo vo, int event) {
		// Wraps the entity info with its event code and queues it on m_AsyncEvents, whose execute
		// method dispatches it.
		m_AsyncEvents.submit(new WrapSyncEntity(vo, event), false);
	}

	public boolean syncEvent(SyncEntity event) {
		ElfinStorage storage = getElfinStorage(event.getKey().getNamespace());
		if (storage == null)
			return false;
		// Drops a cached nil entry for the key so that the next read can load the entity this
		// event reports. Unlike the async path, storage.dispatchEvent is not called here, only the
		// volume listeners. Returns false when the namespace has no storage.
		m_Cache.removeNull(event.getKey());
		this.dispatchEvent(event, storage);
		return true;
	}

	/** 获取持久基础数据变更记录 **/
	public Entity getResyncPersist(String name) {
		ElfinStorage ss = m_SystemStorage;
		// The system storage is opened lazily. Threads racing here still get one instance, because
		// openStorage registers a name only once.
		if (ss == null) {
			ss = this.openStorage("__system");
			m_SystemStorage = ss;
		}
		EntityKey key = EntityKey.valueOf(ss.getNamespace(), "N~" + name);
		return ss.getEntity(key, 2);
	}

	@Override
	public void onGcCleanup(int policy) {
		// Storages are cleaned before the shared cache.
		for (ElfinStorage s : m_Catalogs) {
			if (s != null)
				s.onGcCleanup(policy);
		}
		m_Cache.onGcCleanup(policy);
	}

	public void destroy() {
		// Storages are destroyed before the event runner.
		for (ElfinStorage s : m_Catalogs) {
			if (s != null)
				s.destroy();
		}
		m_AsyncEvents.destroy();
	}

	public boolean destroySignal() {
		return m_AsyncEvents.destroySignal();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("{name:").append(m_Name).append(",catalogs:" + m_Catalogs.size());
		// Reference comparison. It stays true while the data path is still the object the
		// constructor copied from the index path, because setDataPath returns early on an equal
		// path and otherwise replaces the reference.
		if (this.getIdxPaht() == this.getDataPaht()) {
			sb.append(",path:").append(this.getIdxPaht());
		} else {
			sb.append(",idx:").append(this.getIdxPaht()).append(",data:")
					.append(this.getDataPaht());
		}
		sb.append(",cache:").append(m_Cache).append("}");
		return sb.toString();
	}

	/** 外置的实体内容（如需要） **/
	public static class WrapSyncEntity extends SimpleSyncEntity {

		/**
		 * Set by the runner's execute; until then getEntity returns null.
		 */
		ElfinStorage storage;
		Entity entity;

		public WrapSyncEntity(EntityVo vo, int event) {
			super(vo.key, vo.version, vo.lastupdate, event);
		}

		@Override
		public Entity getEntity() throws IOException {
			// Loaded on the first call by key and version, then reused.
			if (entity == null && storage != null) {
				entity = storage.getEntity(this.getKey(), this.getVersion());
			}
			return entity;
		}

		/** 逻辑相等 **/
		@Override
		public boolean equals(Object obj) {
			// Equal when the event code, key and version match, with versions compared through
			// Misc.eq. The resolved storage and entity are ignored.
			if (this == obj)
				return true;
			if (obj instanceof WrapSyncEntity) {
				WrapSyncEntity other = (WrapSyncEntity) obj;
				if (this.event == other.event && this.key.equals(other.key)
						&& Misc.eq(this.version, other.version))
					return true;
				return false;
			}
			return false;
		}

	}

	public boolean isFastMode() {
		return m_FastMode;
	}

	public void setFastMode(boolean enabled) {
		m_FastMode = enabled;
	}

}
