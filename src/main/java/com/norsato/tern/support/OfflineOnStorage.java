/*
 * Stores and loads objects of type E as versioned, hex-encoded entries in a Storage namespace, one
 * entry per id. Reads fetch the entity for the namespace and id, then unpack it with the mapper
 * into a ResultVersion. Writes pack the object into a new entity and return that entity's version.
 * When a Flusher is set, update queues a Flushing task, and the task performs the same write
 * later. Range search uses the storage's key search and loads each key through get.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ResultVersion;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.MimeType;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于存储实现的离线缓存<br/>
 * 
 */
public class OfflineOnStorage<E extends RemotePersistent> implements OfflineSupplier<E> {

	private static final Logger _Logger = LoggerFactory.getLogger(OfflineOnStorage.class);

	protected Storage m_Storage;
	protected Mapper<E> m_Mapper;
	/**
	 * Optional; when null, update writes at once with up to two attempts, otherwise writes are
	 * queued as Flushing tasks.
	 */
	protected Flusher m_Flusher;

	public OfflineOnStorage(Mapper<E> mapper, Storage storage) {
		m_Mapper = mapper;
		m_Storage = storage;
	}

	/**
	 * 获取基于的存储器
	 * 
	 * @return
	 */
	public Storage getStorage() {
		return m_Storage;
	}

	public void setFlusher(Flusher flusher) {
		m_Flusher = flusher;
	}

	/**
	 * Pairs the unpacked object with the entity's own version. Returns null when there is no
	 * entity or the unpacker refuses the content, and wraps read failures in an exception naming
	 * the key and version.
	 */
	public ResultVersion<E> get(String id) {
		EntityKey key = EntityKey.valueOf(m_Storage.getNamespace(), id);
		final Entity entity = m_Storage.getEntity(key, 0);
		if (entity == null) {
			return null;
		}

		InputStream in = null;
		String version = null;
		try {
			Unpacker unpacker = Unpacker.getInstance();
			version = entity.getVersion();
			in = entity.getContentAsStream();

			if (!unpacker.begin(new HexUnserializer(in))) {
				// 空对象或者格式有问题了
				return null;
			}

			@SuppressWarnings("unchecked")
			E p = (E) unpacker.get(m_Mapper);
			unpacker.commit();
			return new ResultVersion<E>(p, version);
		} catch (IOException e) {
			throw (new WrapToDataAccessException(new StringBuilder("{err:加载脱机缓存出错,key:").append(entity.getKey()).append(",ver:")
					.append(version).append("}").toString(), e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// A failure to close is only logged under the id, so it does not replace the
					// loaded result or the original error.
					_Logger.warn(id, e);
				}
			}
		}
	}

	/**
	 * Like get(id), but asks the storage for one version and reports the requested version string
	 * back, not one read from the entity.
	 */
	public ResultVersion<E> get(String id, String version) {
		EntityKey key = EntityKey.valueOf(m_Storage.getNamespace(), id);
		final Entity entity = m_Storage.getEntity(key, version);
		if (entity == null) {
			return null;
		}

		InputStream in = null;
		try {
			Unpacker unpacker = Unpacker.getInstance();
			in = entity.getContentAsStream();

			if (!unpacker.begin(new HexUnserializer(in))) {
				// 空对象或者格式有问题了
				return null;
			}

			@SuppressWarnings("unchecked")
			E p = (E) unpacker.get(m_Mapper);
			unpacker.commit();
			return new ResultVersion<E>(p, version);
		} catch (IOException e) {
			throw (new WrapToDataAccessException(new StringBuilder("{err:加载脱机缓存出错,key:").append(entity.getKey()).append(",ver:")
					.append(version).append("}").toString(), e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					_Logger.warn(id, e);
				}
			}
		}
	}

	/**
	 * Returns null when the write is queued, since no version exists yet; otherwise writes now
	 * with up to two attempts and returns the new version.
	 */
	public String update(String id, E object) {
		Flusher flusher = m_Flusher;
		if (flusher != null) {
			flusher.flush(new Flushing(id, object));
			return null;
		}
		return flush(id, object, 2);
	}

	/**
	 * Each IOException or DataAccessException lowers retry, and the loop repeats while retry stays
	 * above zero. With retry 2, a first failure leaves 1 and tries again, and a second leaves 0
	 * and throws the last error. Other exceptions leave at once.
	 */
	private String flush(String id, E object, int retry) {
		Packer packer = Packer.getInstance();
		Entity entity = null;
		DataAccessException error = null;
		boolean interrupted = false;
		EntityKey key = EntityKey.valueOf(m_Storage.getNamespace(), id);
		do {
			ContentOutputStream out = null;
			try {
				entity = m_Storage.newEntity(key, 2);
				entity.setType(String.valueOf(MimeType.STRING));
				// 写入数据
				out = entity.openContentStream();
				out.setComment(VmStat.sysInfo());
				packer.begin(new HexSerializer(out));
				packer.push(object, m_Mapper);
				packer.commit();
				// Out is nulled only after both close and entity flush succeed, so the finally
				// block cancels the content of any attempt that did not finish.
				out.close();
				entity.flush();
				out = null;

				return entity.getVersion();
			} catch (IOException e) {
				error = new WrapToDataAccessException(e);
				// Thread.interrupted clears the flag so the next attempt can run; the flag is
				// restored before the final error is thrown.
				if (Thread.interrupted()) {
					interrupted = true;
				}

				--retry;
				_Logger.error(new StringBuilder("save fail:").append(id).append(" try:").append(retry).toString(), e);
			} catch (DataAccessException e) {
				error = e;
				--retry;
				_Logger.error(new StringBuilder("save fail:").append(id).append(" try:").append(retry).toString(), e);
			} finally {
				if (out != null) {
					try {
						out.cancel();
					} catch (IOException e) {
						_Logger.warn(new StringBuilder("关闭存储项输出流异常：").append(key).toString(), e);
					}
				}
			}
		} while (retry > 0);

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		throw error;
	}

	/* package */class Flushing implements Flushable {

		final String id;
		/**
		 * Set to null once written, which makes later flush calls no-ops.
		 */
		E object;

		public Flushing(String id, E object) {
			this.id = id;
			this.object = object;
		}

		/**
		 * Writes the held object with a single attempt. For a proxy, it first marks it as
		 * flushing, then stores the new version on it, keeping the proxy's current version when
		 * the write returned an empty one. If the write throws, object stays set.
		 */
		public void flush() {
			if (object == null) {
				// 已经刷新了
				return;
			}

			if (!(object instanceof AbstractProxy)) {
				// 不是代理对象，不做额外支持
				OfflineOnStorage.this.flush(id, object, 1);
				object = null;
				return;
			}

			AbstractProxy<?, ?> ap = null;
			ap = (AbstractProxy<?, ?>) object;
			ap.markPersistenceFlushing();
			String ver = OfflineOnStorage.this.flush(id, object, 1);
			if (Misc.isEmpty(ver)) {
				// 如果版本号为空，则采用原始版本号
				ver = ap.getPersistentVersion();
			}
			ap.setPersistentVersion(ver);
			object = null;
		}

		/**
		 * Two tasks are equal when they hold the very same object instance; a task already flushed
		 * equals only itself.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (object == null) {
				return false;
			}

			if (obj instanceof OfflineOnStorage<?>.Flushing) {
				@SuppressWarnings("unchecked")
				Flushing other = (Flushing) obj;
				if (object == other.object) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean remove(String id) {
		EntityKey key = EntityKey.valueOf(m_Storage.getNamespace(), id);
		return m_Storage.removeEntity(key);
	}

	public void removeAll() {
		throw (new UnsupportedException(m_Storage.toString()));
	}

	public void cleanup() {
		m_Storage.cleanup();
	}

	public String toString() {
		return String.valueOf(m_Storage);
	}

	/**
	 * Each key the storage page yields is turned into an object with get(id); an entry that no
	 * longer loads becomes null.
	 */
	public ResultPage<E> searchRange(String first, String last) {
		ResultPage<EntityKey> rp = m_Storage.searchRange(first, last);

		// 结果页面抽象化
		return new TransResultPage<E, EntityKey>(rp) {

			@Override
			protected E trans(EntityKey src) {
				ResultVersion<E> rv = OfflineOnStorage.this.get(src.getKey());

				return (rv == null ? null : rv.getResult());
			}

		};
	}

}
