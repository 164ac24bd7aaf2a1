/*
 * Implements a storage entity whose metadata lives in an EntityVo and whose content lives as a
 * record in the storage's data Volume, addressed by the vo's token. Reads use content cached on
 * the current vo when present, otherwise they open the record. Writes go through the inner
 * EntityOutputStream, which opens a record on first use and, on close, puts token, length and
 * comment on a cloned vo and hands it to applyVersion, which swaps m_Vo, logs the version and
 * updates storage. m_Vo is copy-on-write via openVo, m_Timestamp marks unsaved edits,
 * m_WritePending allows one writer at a time, and m_NewVersion tracks the latest version issued.
 * sync pulls a remote entity's content through the same stream, using the remote version.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.ResultPage;
import com.norsato.tern.elfin.RecordInputStream;
import com.norsato.tern.elfin.RecordOutputStream;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.io.VersionConflictException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.StorageContent;
import com.norsato.tern.storage.ext.StorageException;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ElfinEntity implements Entity {

	/**
	 * Value of m_Timestamp meaning m_Vo is a private clone with unsaved edits; applyVersion sets
	 * m_Timestamp back to 0 when it commits.
	 */
	static final int TIMESTAMP_DIRTY = Integer.MIN_VALUE;

	/**
	 * Set on an EntityOutputStream's own timestamp after close or cancel, so later writes through
	 * open() fail and a second close returns quietly.
	 */
	static final int TIMESTAMP_CLOSED = Integer.MIN_VALUE + 10;

	protected final ElfinStorage m_Storage;

	/**
	 * While clean, this vo is replaced rather than edited; setters go through openVo so the first
	 * edit works on a clone and other holders keep their snapshot.
	 */
	protected EntityVo m_Vo;

	/**
	 * Record stream of the single writer that has opened a record; non-null makes the entity dirty
	 * and makes a second writer fail with ConflictException.
	 */
	protected RecordOutputStream m_WritePending;

	protected volatile int m_Timestamp;

	/**
	 * Last version issued by nextVersion or markRemoved, null until the first call; sync compares
	 * an incoming version against it, and updateNewVersion raises it to the committed version.
	 */
	protected String m_NewVersion;

	/**
	 * Created on first use by getRollingVersions; migrate drops it.
	 */
	protected RollingVersions m_Versions;

	public ElfinEntity(final ElfinStorage storage, final EntityVo vo) {
		m_Storage = storage;
		m_Vo = vo;
	}

	/**
	 * Returns the content cached on the current vo, or null when there is no vo or nothing is
	 * cached.
	 */
	protected StorageContent checkContentExpiry() {
		EntityVo vo = m_Vo;
		if (null == vo) {
			return null;
		}
		StorageContent content = vo.content;
		if (null == content) {
			return null;
		}
		return content;
	}

	/**
	 * On the first edit, clones the vo and marks the entity dirty; later calls return the same
	 * clone until applyVersion installs a committed vo.
	 */
	private EntityVo openVo() {
		if (!isDirty()) {
			m_Vo = m_Vo.clone();
			m_Timestamp = TIMESTAMP_DIRTY;
		}
		return m_Vo;
	}

	protected EntityVo getVo() {
		return m_Vo;
	}

	@Override
	public EntityKey getKey() {
		return getVo().key;
	}

	@Override
	public String getVersion() {
		return getVo().version;
	}

	@Override
	public String getComment() {
		return getVo().comment;
	}

	@Override
	public String getToken() {
		return getVo().token;
	}

	@Override
	public Date getLastupdate() {
		return getVo().lastupdate;
	}

	@Override
	public String getName() {
		return getVo().name;
	}

	@Override
	public String getType() {
		return getVo().type;
	}

	@Override
	public long length() {
		return getVo().length;
	}

	/**
	 * Returns cached content or reads the whole record. The read is cached only on the vo it came
	 * from, so a later swap of m_Vo drops the cache.
	 */
	protected synchronized StorageContent loadContent() {
		StorageContent content = checkContentExpiry();
		if (null != content) {
			return content;
		}
		final EntityVo vo = m_Vo;
		try {
			// The mask clears the sign bit and keeps the low 31 bits, e.g. a length of 0x100000005
			// becomes 5.
			content = new StorageContent(getContentAsStream(), (null == vo) ? (0)
					: ((int) (0x7fffffffL & vo.length)));
		} catch (IOException e) {
			throw new StorageException(toString(), e);
		}
		// Content larger than the storage's buffer limit is returned but not kept on the vo.
		if ((null != vo) && (content.length() <= m_Storage.getInBufferMaxLength())) {
			vo.content = content;
		}
		return content;
	}

	@Override
	public byte[] getContent() {
		return loadContent().getBytes();
	}

	@Override
	public synchronized InputStream getContentAsStream() throws IOException {
		StorageContent content = checkContentExpiry();
		if (null != content) {
			InputStream stream = content.getStream();
			return stream;
		}
		EntityVo vo = m_Vo;
		// A vo with zero length and no version has never been written, so there is no record to
		// open.
		if ((0 == vo.length) && Misc.isEmpty(getVersion())) {
			return StorageContent._nilInputStream;
		}
		final Volume vol = m_Storage.getDataElfin();
		return vol.getRecord(getVo().token);
	}

	@Override
	public InputStream getCompressStream(final int format) throws IOException {
		// only format 1 (gzip) is supported
		if (1 != format) {
			return null;
		}
		EntityVo vo = m_Vo;
		if ((0 == vo.length) && Misc.isEmpty(getVersion())) {
			return StorageContent._nilInputStream;
		}
		final Volume vol = m_Storage.getDataElfin();
		final RecordInputStream ris = vol.getRecord(getVo().token);
		if (ris.isGzip()) {
			return ris.getRawInputStream();
		}
		ris.close();
		return null;
	}

	@Override
	public String getContentAsString() {
		return loadContent().getString();
	}

	/**
	 * Equal values return early, so a no-op setter neither clones the vo nor marks the entity
	 * dirty.
	 */
	@Override
	public synchronized void setName(final String name) {
		final EntityVo vo = getVo();
		if (Misc.eq(vo.name, name)) {
			return;
		}
		openVo().name = name;
	}

	@Override
	public synchronized void setType(final String type) {
		final EntityVo vo = getVo();
		if (Misc.eq(vo.type, type)) {
			return;
		}
		openVo().type = type;
	}

	@Override
	public void setContent(final byte[] data) {
		setContent(data, 0, (null == data) ? (0) : (data.length));
	}

	@Override
	public void setContent(final byte[] data, final int pos, final int len) {
		try {
			final ContentOutputStream out = openContentStream();
			if (len > 0) {
				try {
					out.write(data, pos, len);
				} catch (IOException e) {
					out.cancel();
					throw new StorageException(e);
				}
			}
			out.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void setContentAsStream(final InputStream in) throws IOException {
		// out is cleared only after a successful close, so finally cancels only when write or
		// close threw; the input is closed in every case.
		ContentOutputStream out = openContentStream();
		try {
			out.write(in);
			out.close();
			out = null;
		} finally {
			in.close();
			if (null != out) {
				out.cancel();
			}
		}
	}

	@Override
	public ContentOutputStream openContentStream() throws IOException {
		return openContentStream(nextVersion(), new Date());
	}

	private synchronized EntityOutputStream openContentStream(final String version, final Date time) throws IOException {
		// The record itself is opened lazily in EntityOutputStream.open, which repeats this check
		// before it sets m_WritePending.
		if (null != m_WritePending) {
			throw new ConflictException("上个输出流未关闭，不允许并发写[" + m_WritePending + "]");
		}
		final EntityOutputStream out = this.new EntityOutputStream(version, time);
		return out;
	}

	@Override
	public void setContentAsString(final String data) {
		try {
			setContent((null == data) ? (null) : (data.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (!isDirty()) {
			return;
		}
		m_Storage.lockWrite();
		try {
			final String newVersion = nextVersion();
			applyVersion(getVo(), newVersion, new Date());
		} finally {
			m_Storage.unlockWrite();
		}
	}

	@Override
	public void download(final OutputStream out) throws IOException {
		final InputStream in = getContentAsStream();
		byte[] buf = new byte[1024];
		try {
			do {
				final int ret = in.read(buf);
				if (ret > 0) {
					out.write(buf, 0, ret);
				}
				if (ret < 0) {
					break;
				}
			} while (true);
		} finally {
			in.close();
		}
	}

	@Override
	public ResultPage<EntityVersion> getVersions() {
		final RollingVersions vs = getRollingVersions();
		if (vs.isEmpty()) {
			final EntityVersion v = new ElfinVersion(getVo());
			return ResultPages.singleton(v);
		}
		return vs.resultPage();
	}

	@Override
	public boolean lock(final int timeout) {
		return false;
	}

	@Override
	public void unlock() {
	}

	/**
	 * setContent(null) commits empty content under a new version after the name and type are
	 * cleared.
	 */
	public void clear() {
		setType(null);
		setName(null);
		setContent(null);
	}

	public boolean isDirty() {
		return (TIMESTAMP_DIRTY == m_Timestamp) || (null != m_WritePending);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Entity) {
			return getKey().equals(((Entity) obj).getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(m_Vo);
	}

	/**
	 * Refuses while dirty, returns the current version when it is already removed, and returns
	 * null for an entity that was never saved. Otherwise it makes the next version with the
	 * removed flag and installs it as m_Vo.
	 */
	protected synchronized String markRemoved() throws IOException {
		if (isDirty()) {
			throw new VersionConflictException("存储项正处于修改状态" + this);
		}
		String ver = getVersion();
		if (VersionTags.isRemoved(ver)) {
			return ver;
		}
		if (isNewer()) {
			return null;
		}
		if (null == m_NewVersion) {
			m_NewVersion = ver;
		}
		ver = VersionTags.next(m_Storage.getNodeId(), ver, true);
		m_NewVersion = ver;
		m_Vo = getVo().changeVersion(ver);
		return ver;
	}

	/**
	 * The next version is derived from the committed version, not from m_NewVersion. It throws
	 * when the committed version is a removal that this entity itself issued last.
	 */
	private synchronized String nextVersion() {
		final String ver = getVersion();
		if (null == m_NewVersion) {
			m_NewVersion = ver;
		} else if (VersionTags.isRemoved(ver) && Misc.eq(m_NewVersion, ver)) {
			throw new StorageException("已删除的存储项" + this);
		}
		final String newVer = VersionTags.next(m_Storage.getNodeId(), ver, false);
		m_NewVersion = newVer;
		return newVer;
	}

	protected void applyVersion(final EntityVo before, final String version, final Date lastupdate) throws IOException {
		// Only a result of 1 commits a normal update. A result of 0 is accepted only over empty
		// content. -3 is reported as a conflict, and any other result as a version that is too
		// low.
		final int ret = VersionTag.compareVersion(version, before.version);
		if (1 == ret) {
			final EntityVo vo = before.changeVersion(version);
			if ((0 == vo.length) && Storage._DebugEnabled) {
				Storage._Logger.debug(getKey() + " 应用的版本内容为空：" + version);
			}
			vo.lastupdate = lastupdate;
			m_Vo = vo;
			// Clears the dirty marker; rolling history is kept only outside system storage.
			m_Timestamp = 0;
			if (!m_Storage.isSystemStorage()) {
				final RollingVersions vers = getRollingVersions();
				vers.add(vo);
			}
			m_Storage.updateEntity(vo, before);
			return;
		}
		if ((ret == 0) && (0 == before.length)) {
			// Re-applying the same version over empty content is allowed and always recorded in
			// rolling history.
			final EntityVo vo = before.changeVersion(version);
			vo.lastupdate = lastupdate;
			m_Vo = vo;
			m_Timestamp = 0;
			final RollingVersions vers = getRollingVersions();
			vers.add(vo);
			m_Storage.updateEntity(vo, before);
			Storage._Logger.info("内容为空的情况下应用相同的版本[" + version + "]" + this);
			return;
		}
		if (-3 == ret) {
			throw new VersionConflictException("版本冲突[" + version + "]" + this);
		} else {
			throw new VersionConflictException("版本太低[" + version + "]" + this);
		}
	}

	protected synchronized RollingVersions getRollingVersions() {
		RollingVersions versions = m_Versions;
		if (null == versions) {
			versions = new RollingVersions(this);
			m_Versions = versions;
		}
		return versions;
	}

	/**
	 * The current version returns this entity; other versions are looked up in rolling history.
	 */
	public Entity getByVersion(final String version) {
		if (Misc.eq(version, getVersion())) {
			return this;
		}
		return getRollingVersions().getEntity(version);
	}

	/**
	 * An entity counts as new when it has neither a version nor a last-update time.
	 */
	public boolean isNewer() {
		if (Misc.isEmpty(getVo().version) && (getVo().lastupdate == null)) {
			return true;
		}
		return false;
	}

	public boolean isRemoved() {
		return VersionTags.isRemoved(getVersion());
	}

	/**
	 * Applies a remote removal only when comparing local to incoming gives -1; any other result is
	 * returned unchanged, with equal and conflicting results logged.
	 */
	public synchronized int syncRemoved(final String version, final Date timestamp) throws IOException {
		if (isDirty()) {
			throw new VersionConflictException("存储项正处于修改状态" + this);
		}
		final int ret = VersionTag.compareVersion(getVersion(), version);
		if (-1 != ret) {
			if ((ret == 0) && SyncEntity._Logger.isDebugEnabled()) {
				SyncEntity._Logger.debug("同步版本相同.r {key:" + getKey() + ",ver:" + version + "}");
			} else if (-3 == ret) {
				SyncEntity._Logger.warn("同步版本冲突.r {key:" + getKey() + ",syncVer:" + version + ",curVer:" + getVersion() + "}");
			}
			return ret;
		}
		// The vo is replaced directly rather than through openVo, since the entity is known to be
		// clean here.
		final EntityVo vo = getVo().changeVersion(version);
		vo.lastupdate = timestamp;
		m_Vo = vo;
		updateNewVersion();
		final RollingVersions vers = getRollingVersions();
		vers.add(vo);
		if (SyncEntity._Logger.isDebugEnabled()) {
			SyncEntity._Logger.debug("已同步.d{key:" + getKey() + ",syncVer:" + version + "}");
		}
		return ret;
	}

	@SuppressWarnings("resource")
	public int sync(final SyncEntity syncEntity) throws IOException {
		final String version = syncEntity.getVersion();
		if (Misc.isEmpty(version)) {
			SyncEntity._Logger.warn("无同步版本号？{key:" + syncEntity.getKey() + ",event:" + syncEntity.getEvent() + "}");
			return -3;
		}
		synchronized (this) {
			if (isDirty()) {
				if (Misc.eq(m_NewVersion, version)) {
					final int ret = VersionTag.compareVersion(version, getVersion());
					if (-1 != ret) {
						throw new ConflictException("来自远端的同步比本地还要快:( {syncVer:" + version + ",key:"+m_Vo.key+",version:"+m_Vo.version+",length:"+m_Vo.length+",lastupdate:"+m_Vo.lastupdate+",token:"+m_Vo.token+",record:"+m_Vo.versRecordId+"}");
					}
				}
				throw new ConflictException("存储项正处于写入状态 {syncVer:" + version + ",key:"+m_Vo.key+",version:"+m_Vo.version+",length:"+m_Vo.length+",lastupdate:"+m_Vo.lastupdate+",token:"+m_Vo.token+",record:"+m_Vo.versRecordId+"}");
			}
			final int ret = VersionTag.compareVersion(getVersion(), version);
			if (-1 != ret) {
				if (ret == 0) {
					SyncEntity._Logger.debug("同步版本相同 {key:{},ver:{}}", syncEntity.getKey(),
							syncEntity.getVersion());
				} else if (-3 == ret) {
					if (isRemoved()) {
						SyncEntity._Logger.warn("[已删除的项]同步版本冲突 {key:" + syncEntity.getKey() + ",syncVer:" + syncEntity.getVersion()
								+ ",cur:" + this + "}");
					} else {
						SyncEntity._Logger.warn("同步版本冲突 {key:" + syncEntity.getKey() + ",syncVer:" + syncEntity.getVersion() + ",curVer:"
								+ getVersion() + "}");
					}
				}
				return ret;
			}
		}
		// The source entity is fetched outside the lock, so the second block checks dirty state
		// and versions again before writing.
		final Entity srcEntity = syncEntity.getEntity();
		if (null == srcEntity) {
			SyncEntity._Logger.warn("同步源无存储项{key:" + syncEntity.getKey() + ",ver:" + syncEntity.getVersion() + "}");
			return -3;
		}
		synchronized (this) {
			if (isDirty()) {
				throw new ConflictException("存储项正处于修改状态" + this);
			}
			final int ret = VersionTag.compareVersion(getVersion(), version);
			if (-1 != ret) {
				if (ret == 0) {
					SyncEntity._Logger.debug("同步版本相同.2 {key:{},ver:{}}", syncEntity.getKey(), syncEntity.getVersion());
				} else if (-3 == ret) {
					SyncEntity._Logger.warn("同步版本冲突.2 {key:" + syncEntity.getKey() + ",syncVer:" + syncEntity.getVersion() + ",curVer:" + getVersion()
							+ "}");
				}
				return ret;
			}
			EntityVo before = getVo();
			// Last-update time falls back from the source entity to the sync event's timestamp,
			// then to the current time.
			Date lastupdate = srcEntity.getLastupdate();
			if (null == lastupdate) {
				lastupdate = syncEntity.getTimestamp();
			}
			if (null == lastupdate) {
				lastupdate = new Date();
			}
			// Opening with the remote version makes close commit through applyVersion under that
			// exact version.
			ContentOutputStream out = openContentStream(version, lastupdate);
			try {
				out.setComment(srcEntity.getComment());
				// name and type are set on the clone from openVo before close. close then sees the
				// entity as dirty, so it does not clone again.
				final EntityVo vo = openVo();
				vo.name = srcEntity.getName();
				vo.type = srcEntity.getType();
				srcEntity.download(out);
				out.close();
				out = null;
				// before is cleared only after close succeeds, so finally can tell success from
				// failure; on failure it restores the pre-sync vo and clears the dirty marker.
				before = null;
				updateNewVersion();
			} finally {
				if (null != before) {
					m_Vo = before;
					m_Timestamp = 0;
					SyncEntity._Logger.error("同步数据失败回退[" + version + "]" + before);
				}
				if (null != out) {
					try {
						out.cancel();
					} catch (Exception e) {
						SyncEntity._Logger.error("同步数据失败回退时异常" + this, e);
					}
				}
			}
		}
		SyncEntity._Logger.trace("已同步{key:\"{}\",syncVer:\"{}\"}", syncEntity.getKey(), syncEntity.getVersion());
		return -1;
	}

	/**
	 * Raises m_NewVersion to the committed version unless the comparison returns 1 or 0.
	 */
	private synchronized void updateNewVersion() {
		final String ver = getVersion();
		final int ret = VersionTag.compareVersion(m_NewVersion, ver);
		if ((1 == ret) || (ret == 0)) {
			return;
		}
		if (Storage._Logger.isTraceEnabled()) {
			Storage._Logger.trace("更新newVersion{key:" + getKey() + ",ver:" + ver + ",newVer:" + m_NewVersion + "}", getKey());
		}
		m_NewVersion = ver;
	}

	public ElfinStorage getStorage() {
		return m_Storage;
	}

	@SuppressWarnings("resource")
	protected synchronized void updateVersions(final RollingVersions versions, final String recordId) {
		if (m_Versions != versions) {
			return;
		}
		final EntityVo vo = m_Vo;
		vo.versRecordId = recordId;
		m_Storage.updateVo(vo);
	}

	/**
	 * With a null cutoff and no history loaded, it only clears the stored history record id: 1 if
	 * one was cleared, 0 if none was set.
	 */
	public synchronized int trimVersion(final Date last) {
		if ((null == last) && (null == m_Versions)) {
			if (Misc.isEmpty(m_Vo.versRecordId)) {
				return 0;
			}
			m_Vo.versRecordId = null;
			m_Storage.updateVo(m_Vo);
			return 1;
		}
		return getRollingVersions().trim(last);
	}

	@SuppressWarnings("resource")
	protected synchronized String migrate(final long migratePos) throws IOException {
		// Version history is dropped first; the data record is then copied and the token repointed
		// to the copy.
		m_Vo.versRecordId = null;
		// 清理缓冲
		if (null != m_Versions) {
			m_Versions.trim(null);
			m_Versions = null;
		}
		// 复制token
		final Volume vol = m_Storage.getDataElfin();
		final String newRecordId = vol.copyRecord("data", m_Vo.token, 60000);
		// 修改token
		m_Vo.token = newRecordId;
		// 更新索引
		m_Storage.updateVo(m_Vo);
		return newRecordId;
	}

	@SuppressWarnings("resource")
	class EntityOutputStream extends ContentOutputStream {

		final String m_Version;

		Date m_Lastupdate;

		/**
		 * Time of the last write, starting at the given last-update time; holds TIMESTAMP_CLOSED
		 * once the stream is closed or cancelled. This field hides the entity's field of the same
		 * name inside this class.
		 */
		long m_Timestamp;

		/**
		 * Read without a lock on the fast path of open, then checked again under the entity lock
		 * before a record is opened.
		 */
		volatile RecordOutputStream m_Out;

		String m_Comment;

		public EntityOutputStream(final String version, final Date lastupdate) throws IOException {
			m_Version = version;
			m_Lastupdate = lastupdate;
			m_Timestamp = lastupdate.getTime();
		}

		/**
		 * Fails after close or cancel. The first caller opens the record and claims
		 * m_WritePending, and later calls reuse that record.
		 */
		private RecordOutputStream open() throws IOException {
			if (ElfinEntity.TIMESTAMP_CLOSED == m_Timestamp) {
				throw new IOException("存储项输出流已关闭/取消 " + this);
			}
			RecordOutputStream out = m_Out;
			if (null != out) {
				return out;
			}
			synchronized (ElfinEntity.this) {
				out = m_Out;
				if (null == out) {
					if (null != m_WritePending) {
						throw new ConflictException("上个输出流未关闭，不允许并发写[" + m_WritePending + "]");
					}
					out = m_Storage.getDataElfin().openRecord("data", ElfinStorage.ELFIN_OPEN_TIMEOUT);
					m_Out = out;
					m_WritePending = out;
				}
			}
			return out;
		}

		@Override
		public void close() throws IOException {
			synchronized (ElfinEntity.this) {
				RecordOutputStream out = m_Out;
				if (null == out) {
					if (ElfinEntity.TIMESTAMP_CLOSED == m_Timestamp) {
						return;
					}
					// Nothing was written: the record is opened now, so an empty write commits.
					out = open();
				}
				// A stream whose record no longer owns the writer slot is cancelled rather than
				// committed.
				if (out != m_WritePending) {
					cancel();
					throw new ConflictException("并发没控制好[" + out + "/" + m_WritePending + "]" + this);
				}
				m_Storage.lockWrite();// 确保size/token字段可原子性更新到存储节点
				try {
					out.close();
					m_Timestamp = TIMESTAMP_CLOSED;
					final String recordId = out.getId();
					m_Out = null;
					final EntityVo vo = openVo();
					vo.token = recordId;
					vo.length = out.getDataLength();
					vo.comment = m_Comment;
					applyVersion(vo, m_Version, m_Lastupdate);
					out = null;
					m_Storage.flushData(ElfinEntity.this, recordId);
				} catch (IOException e) {
					if (null != out) {
						throw e;
					}
					ElfinVolume._Logger.warn(toString(), e);
				} catch (Exception e) {
					ElfinVolume._Logger.warn(toString(), e);
				} finally {
					m_Storage.unlockWrite();
					if (null != m_Out) {
						m_Out.cancel();
						m_Out = null;
					}
					m_WritePending = null;
				}
			}
		}

		@Override
		public void cancel() throws IOException {
			synchronized (ElfinEntity.this) {
				RecordOutputStream out = m_Out;
				if (null != out) {
					if (out == m_WritePending) {
						m_WritePending = null;
					}
					out.cancel();
					m_Out = null;
				}
				m_Timestamp = TIMESTAMP_CLOSED;
			}
		}

		@Override
		public String getVersion() {
			return m_Version;
		}

		@Override
		public Entity getEntity() {
			return ElfinEntity.this;
		}

		@Override
		public void seek(long pos) throws IOException {
			pos &= 0x7fffffffL;
			open().seek((int) pos);
		}

		@Override
		public void write(final int b) throws IOException {
			open().write(b);
			// Records when the last write happened; getTimestamp returns it.
			m_Timestamp = System.currentTimeMillis();
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			open().write(b, off, len);
			m_Timestamp = System.currentTimeMillis();
		}

		@Override
		public void flush() throws IOException {
			open().flush();
		}

		@Override
		public long getTimestamp() {
			return m_Timestamp;
		}

		@Override
		protected void finalize() throws Throwable {
			final RecordOutputStream out = m_Out;
			if (null != out) {
				if (out == m_WritePending) {
					m_WritePending = null;
				}
				out.cancel();
				m_Out = null;
				m_Timestamp = TIMESTAMP_CLOSED;
			}
		}

		@Override
		public void setComment(final String comment) throws IOException {
			if (ElfinEntity.TIMESTAMP_CLOSED == m_Timestamp) {
				throw new IOException("存储项输出流已关闭/取消 " + this);
			}
			m_Comment = comment;
		}

		@Override
		public String toString() {
			return "{ver:" + m_Version + ",ts:" + m_Timestamp + ",out:" + m_Out + ",comment:" + m_Comment + ",vo:" + getVo() + "}";
		}
	}

}
