/*
 * Manages a root directory of file-system storage nodes, each an FsStorage kept by namespace in a
 * sorted map, plus the node identity they share. Nodes are created on demand by openStorage,
 * listed by name through setNodes, or found on disk by setDiscover. Events passed to pushEvent are
 * queued on a background runner that calls the node's own listeners and then one volume-wide
 * listener. The root path must be set, by the first constructor or setPath, before discovery, and
 * the node id can change only from its single-node default "~".
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.DelayRunner;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.DestroyableExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.VersionTag;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;

/**
 * 存储区管理。
 * 
 * @see FsStorage
 */
public class FsStorageVolume implements StorageVolumeExt, DestroyableExt {
	final Flusher m_Flusher;
	final ArrayMap<String, FsStorage> m_Nodes;

	// 节点标识，“~”表示单节点模式
	String m_NodeId;
	/** 存储根路径 */
	File m_StoragePath;
	/** 签名用的hashkey */
	String m_Hashkey;
	/**
	 * Limit accepted by setInBufferMaxLength, 0 to 1048576 inclusive; it is only stored and
	 * reported in this class.
	 */
	int m_InBufferMaxLength;
	/**
	 * Volume-wide listener, called after a node's own listeners for each dispatched event; null
	 * means none.
	 */
	Listener m_Listener;

	/**
	 * The event runner is a field initializer, so it already exists when start is called here;
	 * init creates the root directory if it is absent.
	 */
	public FsStorageVolume(String path, String hashkey, Flusher flusher) {
		m_NodeId = "~";
		m_InBufferMaxLength = 0;
		m_Hashkey = hashkey;
		m_Flusher = flusher;

		m_Nodes = new ArrayMap<String, FsStorage>(COMP_NAME, 0);

		init(path);

		m_EventPusher.start();
		Shutdown.register(this);
	}

	/**
	 * Leaves m_StoragePath null and the hashkey empty, so setPath must run before setDiscover or
	 * getStoragePath are useful; the flusher is a DelayFlusher built with 120 and 60.
	 */
	public FsStorageVolume() {
		m_NodeId = "~";
		m_InBufferMaxLength = 0;
		m_Hashkey = "";
		m_Flusher = new DelayFlusher(120, 60);

		m_Nodes = new ArrayMap<String, FsStorage>(COMP_NAME, 0);

		m_EventPusher.start();
		Shutdown.register(this);
	}

	/** 指定FsStorage所在的根路径。 */
	public void setPath(String path) {
		init(path);
	}

	/** 设置签名用的hashkey */
	public void setHashkey(String hashkey) {
		m_Hashkey = hashkey;
	}

	public void setInBufferMaxLength(int length) {
		if ((length < 0) || (length > (1024 * 1024))) {
			throw new IllegalArgumentException(
					"长度必须为0~1048576，现时为：" + length);
		}
		m_InBufferMaxLength = length;
	}

	public int getInBufferMaxLength() {
		return m_InBufferMaxLength;
	}

	void init(String path) {
		path = Misc.getAbsolutePath(path, null);
		m_StoragePath = new File(path);
		if (!m_StoragePath.isDirectory()) {
			// mkdir creates only the last path level, so a root whose parent is missing fails here
			// and is logged as an error, yet m_StoragePath is still kept.
			if (!m_StoragePath.mkdir()) {
				Storage._Logger.error("Invalid storage root path:" + path);
			} else if (Storage._InfoEnabled) {
				Storage._Logger.info("make storage root path:"
						+ m_StoragePath.getAbsolutePath());
			}
		} else if (Storage._InfoEnabled) {
			Storage._Logger.info("storage root path: "
					+ m_StoragePath.getAbsolutePath());
		}
	}

	/** 默认不进行Node查找。 */
	public void setDiscover(boolean b) {
		if (!b) {
			return;
		}
		// listFiles serves only to visit entries: the filter registers each subdirectory that
		// holds a regular file named fsstorage as a node under the directory name, and returns
		// false so nothing is collected.
		m_StoragePath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					File f = new File(pathname.getAbsolutePath()
							+ File.separatorChar + "fsstorage");
					if (f.exists() && f.isFile()) {
						String ns = pathname.getName();
						m_Nodes.put(ns,
								new FsStorage(ns, FsStorageVolume.this));
					}
				}
				return false;
			}
		});
	}

	/** 以分号分隔的存储节点名称列表 */
	public void setNodes(String nodeList) {
		if ((nodeList == null) || nodeList.length() == 0) {
			return;
		}
		// Splits on semicolons and skips empty pieces, so "a;;b;" opens nodes a and b; names
		// already open are reused by openStorage.
		String[] names = nodeList.split("\\;");
		for (String n : names) {
			if (n.length() > 0) {
				openStorage(n);
			}
		}
	}

	public File getStoragePath() {
		return m_StoragePath;
	}

	/**
	 * 返回所有Storage对象数组。
	 */
	@Override
	public List<Storage> getStorages() {
		return (List) m_Nodes.getList();
	}

	/**
	 * 根据命名空间返回对应的存储对象。
	 */
	@Override
	public FsStorage getStorage(String ns) {
		// Lookup uses the lowercased namespace, so "Docs" and "docs" look up the same key; a null
		// ns throws NullPointerException.
		return m_Nodes.get(ns.toLowerCase());
	}

	public String getSign(String key, String salt) {
		// Chains three 32-bit hashes, each seeded by the previous result starting from 0: the key,
		// then the volume hashkey, then the salt, so one key and salt sign differently under
		// different hashkeys; the result is rendered as hex.
		int hash = Misc.hashInt32(key, 0);
		hash = Misc.hashInt32(this.m_Hashkey, hash);
		hash = Misc.hashInt32(salt, hash);
		return Misc.toHex32(hash);
	}

	@Override
	public Listener setListener(Listener l) {
		Listener old = m_Listener;
		m_Listener = l;
		return old;
	}

	final DelayRunner<SyncEntity> m_EventPusher = new DelayRunner<SyncEntity>(
			"storage-push", 0) {
		@Override
		protected void execute(SyncEntity ev) {
			// Events for a namespace with no open node are logged and dropped.
			FsStorage node = (FsStorage) getStorage(ev.getKey().getNamespace());
			if (node == null) {
				_Logger.warn("找不到存储器：" + ev.getKey() + "/" + ev.getVersion());
				return;
			}
			if (Storage._DebugEnabled) {
				Storage._Logger.debug("分发存储事件：" + ev);
			}

			// 通知内部监听器
			Listener l;
			SinglyLinked.SinglyLinkedNode<Listener> ln = node.m_Listeners
					.getHead();
			// Internal listeners run in list order; a failing one is logged and the loop moves on,
			// unless the thread's interrupt flag is set, in which case dispatch stops and the
			// volume-wide listener is skipped.
			while (ln != null) {
				try {
					l = ln.value;
					l.onStorageEvent(ev, node);
				} catch (Throwable e) {
					_Logger.error(e.getMessage() + "：" + ev, e);
					// 中断
					if (Thread.currentThread().isInterrupted()) {
						_Logger.error("执行被中断 " + ev, e);
						return;
					}
					_Logger.error(ev.toString(), e);
				}
				ln = ln.getNext();
			}

			// 通知外部监听器
			l = m_Listener;
			// Unlike the internal listeners, an exception from this one is not caught in this
			// method.
			if (l != null) {
				l.onStorageEvent(ev, node);
			}
		}
	};

	final void pushEvent(SyncEntity ev, FsStorage node) {
		// 忽略没有监听器的存储节点
		if (node.m_Listeners.isEmpty() && (m_Listener == null)) {
			if (Storage._DebugEnabled) {
				Storage._Logger.debug("忽略存储事件：" + ev);
			}
			return;
		}
		m_EventPusher.submit(ev);
	}

	@Override
	public String getNodeId() {
		return m_NodeId;
	}

	public boolean isSingleton() {
		return "~".equals(getNodeId());
	}

	public void setNodeId(String nodeId) {
		// Accepts exactly one character; once the id is no longer "~", only the same id may be set
		// again, otherwise IllegalStateException.
		if ((nodeId == null) || (1 != nodeId.length())) {
			throw new IllegalArgumentException(
					"节点ID为一个区分大小写字母（a-z A-Z）及数字（1-9）的字符，如“Z”，“a”，“2”，但现时为："
							+ nodeId);
		}
		if (!Misc.eq("~", m_NodeId) && !Misc.eq(m_NodeId, nodeId)) {
			throw new IllegalStateException("不能修改节点标识：" + m_NodeId + "=>"
					+ nodeId);
		}
		char hash = nodeId.charAt(0);
		// "*" is replaced by the id from VersionTag.getNodeIdOnDebug, which the log describes as
		// derived from the IP address; any other character must be an ASCII letter or digit.
		if ('*' == hash) {
			nodeId = VersionTag.getNodeIdOnDebug();
			FsStorage._Logger.info("由IP地址生成节点标识x["
					+ nodeId + "]");
		} else if (!((hash >= '0') && (hash <= '9')
				|| ((hash >= 'a') && (hash <= 'z')) || ((hash >= 'A') && (hash <= 'Z')))) {
			throw new IllegalArgumentException(
					"必须为大小写字母（a-z A-Z）及数字（1-9）的字符，但现时为："
							+ nodeId);
		}
		m_NodeId = nodeId;
	}

	/** 一般配置服务器的序号使用0开始。255表示使用IP地址生成。 */
	public void setServerId(int id) {
		if ((id < 0) || (id > 255)) {
			throw new IllegalArgumentException("服务器标识超出取值范围[1~255]"
					+ id);
		}

		// 255 delegates to setNodeId("*"); ids 0 to 254 are mapped by VersionTag.getNodeId, and
		// setting the same mapped id again is a no-op.
		if (255 == id) {
			setNodeId("*");
			return;
		}

		String nodeId = VersionTag.getNodeId(id);
		if (!Misc.eq("~", m_NodeId)) {
			if (m_NodeId.equals(nodeId)) {
				return;
			}
			throw new IllegalStateException("不能修改节点标识：" + m_NodeId + "=>"
					+ nodeId);
		}
		m_NodeId = nodeId;
	}

	@Override
	public StorageExt createStorage(String ns) {
		return openStorage(ns);
	}

	@Override
	public FsStorage openStorage(String ns) {
		// Double-checked: a lock-free lookup first, then a second lookup under the m_Nodes lock,
		// so two threads opening the same namespace create one FsStorage.
		FsStorage node = getStorage(ns);
		if (node != null) {
			return node;
		}
		synchronized (m_Nodes) {
			node = getStorage(ns);
			if (node == null) {
				node = new FsStorage(ns, this);
				m_Nodes.put(node.getNamespace(), node);
				Storage._Logger.info("Create storage node: " + node.getNamespace());
			}
		}
		return node;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	/** 仅单节点模式适用。仅清除一个月以前的记录 */
	public void vacuum() {
		if (!isSingleton()) {
			throw new UnsupportedException("只允许在单节点模式下清除版本，当前节点："
					+ this.getNodeId());
		}

		// 30L forces long arithmetic: 30 days is 2,592,000,000 ms, above the int maximum of
		// 2,147,483,647.
		Date detoffset = new Date(System.currentTimeMillis()
				- 30L * 24 * 60 * 60 * 1000);
		Storage._Logger.info("开始清除存储项" + TimeUtil.formatGMT(detoffset) + "前历史版本，在节点："
				+ getNodeId());
		for (FsStorage fs : m_Nodes) {
			fs.trimVersion(detoffset);
		}
		Storage._Logger.info("已经清除存储项历史版本，在节点：" + getNodeId());
	}

	/**
	 * Orders nodes by namespace with String.compareTo; the compareTo overload matches a node
	 * against a bare namespace string.
	 */
	final static ComparatorExt<FsStorage, String> COMP_NAME = new ComparatorExt<FsStorage, String>() {
		@Override
		public int compareTo(FsStorage ele, String key) {
			return ele.getNamespace().compareTo(key);
		}

		@Override
		public int compare(FsStorage o1, FsStorage o2) {
			return o1.getNamespace().compareTo(o2.getNamespace());
		}
	};

	/**
	 * Both shutdown hooks act only on the event runner.
	 */
	@Override
	public boolean destroySignal() {
		return m_EventPusher.destroySignal();
	}

	@Override
	public void destroy() {
		m_EventPusher.destroy();
	}

	/**
	 * Lazily opened "__system" node; volatile so the double-checked read in getResyncPersist sees
	 * a fully published reference.
	 */
	volatile FsStorage m_SystemStorage;

	FsEntity getResyncPersist(String name) {
		FsStorage fs = m_SystemStorage;
		if (fs == null) {
			synchronized (this) {
				fs = m_SystemStorage;
				if (fs == null) {
					fs = openStorage("__system");
					m_SystemStorage = fs;
				}
			}
		}
		// Entities here are named "N~" plus the given name inside the system node.
		EntityKey key = EntityKey.valueOf(fs.getNamespace(), "N~" + name);
		return fs.getEntity(key, 2);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("{nodeid:").append(m_NodeId).append(",nodes:")
				.append(m_Nodes.size());
		buf.append(",path:").append(m_StoragePath);
		buf.append(",ibmax:").append(m_InBufferMaxLength).append("}");
		return buf.toString();
	}
}
