/*
 * Brings the OSS service's volume in line with other storage volumes, or, when built without
 * sources, copies objects from the service's origin bucket into local storages. runSync picks the
 * path by identity of the source list: the shared _SyncToLocal list leads to syncToLocal, and
 * anything else goes to the inherited run. The overridden sync adds bounded retries and forwards
 * each change that the storage accepts with -1 back to the OSS service under this synchro's name.
 * syncToLocal lists objects under name/namespace/ for each catalog and writes them into local
 * storage, using WrapEntity to present an OSS object as a read-only entity.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.aliyun.oss.OssApi;
import com.norsato.aliyun.oss.OssObject;
import com.norsato.aliyun.oss.storage.OssEntity;
import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageVolume;
import com.norsato.tern.storage.ext.DirectSynchro;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * OSS存储卷同步
 */
public class OssVolumeSynchro extends DirectSynchro {
	/**
	 * Sentinel compared with == in runSync. The no-source constructor passes this exact instance;
	 * an empty list from anywhere else still takes the inherited path.
	 */
	public final static List<StorageVolume> _SyncToLocal = Collections.emptyList();
	protected OssService m_OssService;

	/**
	 * 单源同步
	 */
	public OssVolumeSynchro(String volumeName, OssService osss, StorageVolume syncVolume) {
		super(osss.getVolume(), Arrays.asList(syncVolume));
		m_Name = volumeName;
		m_OssService = osss;
	}

	/**
	 * 多源同步<br/>
	 */
	public OssVolumeSynchro(String volumeName, OssService osss, List<? extends StorageVolume> syncVolumes) {
		super(osss.getVolume(), syncVolumes);
		m_Name = volumeName;
		m_OssService = osss;
	}

	/**
	 * OSS全量同步到本地<br/>
	 * 此时没有同步源
	 */
	public OssVolumeSynchro(String volumeName, OssService osss) {
		super(osss.getVolume(), _SyncToLocal);
		m_Name = volumeName;
		m_OssService = osss;
	}

	public OssService getOssService() {
		return m_OssService;
	}

	@Override
	protected void runSync() {
		if (_SyncToLocal == m_Sources) {
			_Logger.info(new StringBuilder().append("OSS源同步到本地开始 ").append(this).toString());
			long ts = TimeUtil.currentTimeMillis();
			syncToLocal();
			_Logger.info(new StringBuilder().append("OSS源同步到本地结束(")
					.append(TimeUtil.currentTimeMillis() - ts).append("ms) ")
					.append(this).toString());
		} else {
			super.runSync();
		}
	}

	public String toString() {
		return new StringBuilder("{name:").append(getName())
				.append(",catalogs:").append(m_SyncCatalogs)
				.append(",volume:").append(m_Volume)
				.append(",sources:[").append(m_Sources).append("],oss:")
				.append(m_OssService).append("}")
				.toString();
	}

	/**
	 * With trys above zero, each attempt after the first waits up to suspend ms on the current
	 * thread's monitor. A ResponseException is logged and the next attempt runs; if every attempt
	 * fails this way, ret stays -3. For example, trys 3 with suspend 500 tries once at once, then
	 * twice more after each wait. With trys zero or less there is a single call and its exceptions
	 * propagate.
	 */
	@Override
	protected int sync(StorageExt to, SyncEntity syncEntity, int trys, int suspend) throws IOException {
		int ret;
		if (trys > 0) {
			ret = -3;
			int i = 0;
			for (; i < trys; i++) {
				try {
					if (suspend > 0 && i > 0) {
						// 多次重试时阻塞一定时长
						Thread thread = Thread.currentThread();
						synchronized (thread) {
							// An interrupt during this wait surfaces as an InterruptedIOException
							// naming the entity key, which ends all remaining retries.
							thread.wait(suspend);
						}
					}
					ret = to.sync(syncEntity);
					break;
				} catch (InterruptedException e) {
					// 填充给上层调用者以便终止
					throw new InterruptedIOException(String.valueOf(syncEntity.getKey()));
				} catch (ResponseException e) {
					_Logger.warn(new StringBuilder()
							.append("同步异常略过{trys:").append(i).append(",key:").append(syncEntity.getKey())
							.append(",ver:").append(syncEntity.getVersion()).append("}")
							.toString(), e);
				}
			}
		} else {
			ret = to.sync(syncEntity);
		}
		// Only -1 is forwarded to the OSS service; a -3 from exhausted retries is simply returned.
		if (-1 == ret) {
			// 同步卷自已也提交变更到OSS集群
			m_OssService.sync(getName(), syncEntity);
		}
		return ret;
	}

	/**
	 * With no catalogs configured, this reads the namespace of every storage in the service volume
	 * through a live list view. An IOException in one catalog is logged, and the loop moves on to
	 * the next catalog.
	 */
	public void syncToLocal() {
		List<String> ls = m_SyncCatalogs;
		if (ls == null || ls.size() == 0) {
			final List<Storage> ss = m_OssService.m_Volume.getStorages();
			ls = new AbstractList<String>() {
				public String get(int index) {
					return ss.get(index).getNamespace();
				}

				public int size() {
					return ss.size();
				}
			};
		}
		for (String s : ls) {
			try {
				syncToLocal(s, m_SyncMaxCount);
			} catch (IOException e) {
				_Logger.error(new StringBuilder("OSS同步到本地存储异常[").append(s).append("]").toString(), e);
			}
		}
	}

	/**
	 * 本地空间与OSS同步<br/>
	 * 
	 * @param catalog
	 *            指定目录
	 * @param max
	 *            最多同步数量(<=0时不限)
	 * @return 同步数量
	 */
	public int syncToLocal(String catalog, int max) throws IOException {
		// Listed names are treated as relative to prefix: prefix+k fetches the object, and k
		// becomes the local key in the storage's namespace. For example, name a with namespace b
		// gives prefix a/b/.
		StorageExt local = m_OssService.m_Volume.openStorage(catalog);
		String prefix = new StringBuilder().append(getName())
				.append('/').append(local.getNamespace())
				.append('/').toString();
		OssApi api = m_OssService.getOrigin();
		Iterator<String> it = api.listObject(api.getBucket(), prefix).iterator();
		int count = 0;
		// i counts listed names examined, not names synced. Because of short-circuit evaluation, i
		// only advances when max is positive. For example, max 2 lets i=0 and i=1 through and
		// stops at i=2, even if one of those names was missing or skipped.
		for (int i = 0; it.hasNext() && (max <= 0 || i++ < max);) {
			// Checked before each item; items already copied stay in place and count is still
			// logged.
			if (Thread.currentThread().isInterrupted()) {
				_Logger.warn(new StringBuilder("由OSS同步到本地存储被中断").append('[').append(catalog)
						.append("][").append(i).append(',').append(count).append("]")
						.toString());
				break;
			}
			String k = it.next();
			OssObject obj = api.getObject(new StringBuilder(prefix).append(k).toString());
			// A name that is listed but cannot be fetched is logged and skipped, yet it still uses
			// up one of max.
			if (obj == null) {
				_Logger.warn(new StringBuilder("OSS项丢失").append('[').append(prefix)
						.append(k).append(']').toString());
				continue;
			}
			EntityInfo vo = OssEntity.toVo(obj);
			EntityKey key = EntityKey.valueOf(local.getNamespace(), k);
			Entity e = local.getEntity(key, 2);
			// Objects that carry a version go through the storage's own sync as read-only wrappers
			// and are counted when sync returns -1. Unversioned objects are copied only when the
			// local entity has no version or the OSS lastupdate is later.
			if (!Misc.isEmpty(vo.version)) {
				// 自已版本不能比较
				SyncEntity syncEntity = new WrapSyncEntity(new WrapEntity(key, vo, obj));
				if (-1 == local.sync(syncEntity)) {
					count++;
				}
			} else if (Misc.isEmpty(e.getVersion())
					|| Misc.compareTo(vo.lastupdate, e.getLastupdate()) > 0) {
				InputStream in = null;
				ContentOutputStream out = null;
				try {
					in = obj.getContent();
					out = e.openContentStream();
					e.setName(vo.name);
					e.setType(vo.type);
					out.setComment(vo.comment);
					out.write(in);
					out.close();
					// Nulling out after close keeps finally from cancelling a finished write. On
					// failure, out is still set, so finally cancels it, and any error from cancel
					// is only logged.
					out = null;
					in.close();
					in = null;
					count++;
				} catch (Exception ee) {
					_Logger.error(new StringBuilder().append("同步失败（略过） ").append(vo).toString(), ee);
				} finally {
					if (out != null) {
						try {
							out.cancel();
						} catch (Exception ee) {
							_Logger.error(new StringBuilder("取消出错 ").append(vo).toString(), ee);
						}
					}
					if (in != null) {
						in.close();
					}
				}
			}
		}
		_Logger.info(new StringBuilder("OSS源同步到本地已完成").append('[')
				.append(prefix).append("][").append(count).append("]").toString());
		return count;
	}

	// 包装OSS对象的只读实体
	public static class WrapEntity implements Entity {
		/**
		 * Read-only adapter: vo supplies version, token, lastupdate, name, type, length and
		 * comment, while obj supplies the content stream. Every setter, flush, openContentStream
		 * and the byte and string content getters throw UnimplementedException. getCompressStream
		 * gives null and getVersions gives an empty result.
		 */
		EntityInfo vo;
		OssObject obj;
		EntityKey key;

		public WrapEntity(EntityKey key, EntityInfo vo, OssObject obj) {
			this.key = key;
			this.vo = vo;
			this.obj = obj;
		}

		public EntityKey getKey() {
			return key;
		}

		@Override
		public String getVersion() {
			return vo.version;
		}

		@Override
		public String getToken() {
			return vo.token;
		}

		@Override
		public Date getLastupdate() {
			return vo.lastupdate;
		}

		@Override
		public String getName() {
			return vo.name;
		}

		@Override
		public String getType() {
			return vo.type;
		}

		@Override
		public long length() {
			return vo.length;
		}

		@Override
		public byte[] getContent() {
			throw new UnimplementedException("不实现");
		}

		@Override
		public InputStream getContentAsStream() throws IOException {
			return obj.getContent();
		}

		@Override
		public String getContentAsString() {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setName(String name) {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setType(String type) {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setContent(byte[] data) {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setContent(byte[] data, int pos, int size) {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setContentAsStream(InputStream in) throws IOException {
			throw new UnimplementedException("不实现");
		}

		@Override
		public ContentOutputStream openContentStream() throws IOException {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void setContentAsString(String data) {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void flush() throws IOException {
			throw new UnimplementedException("不实现");
		}

		@Override
		public void download(OutputStream out) throws IOException {
			// Copies in 1024-byte chunks until read returns a negative count; a zero-length read
			// just loops again. The stream from obj is closed even if a write fails.
			InputStream in = getContentAsStream();
			byte[] buf = new byte[1024];
			try {
				for (int ret;;) {
					ret = in.read(buf);
					if (ret > 0) {
						out.write(buf, 0, ret);
					}
					if (ret < 0) {
						break;
					}
				}
			} finally {
				in.close();
			}
		}

		@Override
		public InputStream getCompressStream(int format) throws IOException {
			return null;
		}

		@Override
		public ResultPage<EntityVersion> getVersions() {
			return ResultPages.empty();
		}

		/**
		 * 不支持加锁
		 */
		@Override
		public boolean lock(int timeout) {
			return false;
		}

		@Override
		public void unlock() {
		}

		@Override
		public String getComment() {
			return vo.comment;
		}
	}
}
