/*
 * Keeps a file-system storage entry together with its version history. Each local change
 * (emptying, flushing, opening a content stream, removing, clearing, recovering) asks nextVersion
 * for a new tag under the m_Key lock. applyVersion then accepts that tag only if it is newer, or
 * equal over empty content, and addVersion records it in the history loaded from m_Storage,
 * refreshing m_HistoryId. sync brings in a source entity's version by comparing versions before
 * and after fetching it, writing the content through an FsEntityOfSync and checking again before
 * adopting it. getVersions, getOfVersion and trimVersion read or prune the same history.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 文件系统上的存储项，带版本历史
 * 
 */
public class FsEntity extends FsEntityOfVersion {

	// 本节点连续的版本号达到此数时合并版本
	private static final int MAX_SAME_ORDIAL = 5;

	/**
	 * Last tag produced by nextVersion; later calls extend this rather than the applied version,
	 * so a tag handed to an open stream is built upon.
	 */
	protected String m_NewVersion;// 新版本号
	/**
	 * -1 when built from existing info, -2 for a new key, otherwise the given old id; addVersion
	 * and trimVersion replace it with the history's id.
	 */
	protected volatile long m_HistoryId = -1;
	/**
	 * Seconds of the info's lastupdate, set only by this constructor.
	 */
	protected int m_Lately;// 最后更新时间的秒数

	public FsEntity(FsStorage service, EntityKey key, String file, EntityInfo ei) {
		super(service, key, file, ei);
		m_Lately = FsStorage.getTimeOfSeconds(getEntityInfo().lastupdate);
	}

	public FsEntity(FsStorage service, EntityKey key) {
		super(service, key, genId(key), new EntityInfo(""));
		m_HistoryId = -2;
	}

	public FsEntity(FsStorage service, EntityKey key, String fileId, String newVersion, long oldVersionId) {
		super(service, key, fileId, new EntityInfo(""));
		m_NewVersion = newVersion;
		m_HistoryId = oldVersionId;
	}

	/**
	 * Builds the next tag string: reuse the current tag for an untouched empty entry, start this
	 * node at ordinal 1 when the tag is shorter than 2 chars, otherwise append a tag for this node
	 * with the last ordinal plus one, or merge once this node owns 5 trailing tags. For example,
	 * "A1;N1" on node N gives "A1;N1;N2". The delete mark is applied afterwards and is not kept in
	 * m_NewVersion.
	 */
	private String nextVersion(boolean isMarkDeleted) {
		String newVersion = null;
		synchronized (m_Key) {// 版本递增
			String currVersion = getVersion();
			if (VersionTags.isRemoved(currVersion)) {
				Storage._Logger.error(Misc.printStackTrace(Thread.currentThread(),
						new StringBuilder("被删除的存储项不应该修改：").append(getKey()).append("/").append(currVersion))
						.toString());
			}
			// Seeds from the current version on the first change.
			if (m_NewVersion == null) m_NewVersion = getVersion();
			if (m_NewVersion == null || m_NewVersion.length() < 2) {// 刚创建
				// A delete negates this ordinal below, like any other last tag.
				newVersion = new VersionTag(m_Storage.getNodeId(), 1).toString();
			} else {
				if (m_NewVersion.equals(getVersion()) && length() == 0 && getName() == null && getType() == null) {// 版本相同且无内容，即为空
					if (Storage._DebugEnabled) {
						try {
							File file = m_Storage.getFile(getFile(), getVersion(), false);
							if (file.length() > 0) {
								Storage._Logger.debug("晕，内容并非空的：" + file);
							}
						} catch (IOException e) {
						}
					}
					newVersion = m_NewVersion;
				} else {
					VersionTags vts = new VersionTags(m_NewVersion);
					VersionTag last = vts.last();
					VersionTag vt = last;
					int sameOrdial = 0;
					// Counts this node's trailing tags, walking backwards; setting vt to null
					// stops the walk at MAX_SAME_ORDIAL.
					while (vt != null && vt.node.equals(m_Storage.getNodeId())) {
						if (++sameOrdial < MAX_SAME_ORDIAL) {
							vt = vts.previous();
						} else {
							vt = null;
						}
					}
					if (sameOrdial >= MAX_SAME_ORDIAL) {// 本节点的版本过多，应该合并
						// Merging replaces the run with the next tag after the last one, so the
						// string stops growing.
						newVersion = last.next().toString();
						if (Storage._TraceEnabled) {
							Storage._Logger.trace("combine versions: " + m_NewVersion + "=>" + newVersion);
						}
					} else {
						// The extra capacity leaves room for the ';' and the appended tag.
						StringBuilder sb = new StringBuilder(m_NewVersion.length() + 11);
						sb.append(m_NewVersion).append(';');
						last = new VersionTag(m_Storage.getNodeId(), last.getOrdinalAbs() + 1);
						last.toString(sb);
						newVersion = sb.toString();
					}
				}
			}
			m_NewVersion = newVersion;
		}
		if (isMarkDeleted) {
			VersionTags vts = new VersionTags(newVersion);
			VersionTag vt = vts.last();
			// Negates the last ordinal, so ordinal 3 becomes -3, which marks the entry as deleted.
			vt = new VersionTag(vt.node, -vt.getOrdinal());
			vts = vts.replaceLast(vt);
			newVersion = vts.toString();
		}
		return newVersion;
	}

	/**
	 * 删除版本内容，但是保留存储项
	 */
	@Override
	protected void emptyContent() throws IOException {
		synchronized (m_Key) {// 版本递增
			String newVersion = nextVersion(false);
			if (!applyVersion(newVersion, 0, "", null)) {
				throw new IOException("版本太旧或冲突！");
			}
		}
		onContentChanged();
	}

	@Override
	public void flush() {
		// Checked again inside the lock because another thread may have flushed in between.
		if (!m_InfoChanged) return;
		synchronized (m_Key) {
			if (!m_InfoChanged) return;
			String newVersion = nextVersion(false);
			applyVersion(newVersion, length(), getToken(), null);
		}
		onContentChanged();
	}

	@Override
	public ContentOutputStream openContentStream() throws IOException {
		// The tag is taken when the stream is opened, so m_NewVersion already holds it before any
		// content is written.
		String newVersion = nextVersion(false);
		OutputStreamOnVersion fs = new OutputStreamOnVersion(newVersion);
		return fs;
	}

	@Override
	public ResultPage<EntityVersion> getVersions() {
		synchronized (m_Key) {
			if (getVersion() == null) return ResultPages.empty();
			VersionHistory vers = getHistory();
			if (vers.size() == 0) return ResultPages.empty();
			return new FsEntityVersions(vers);
		}
	}

	/**
	 * Page over a history snapshot; each item wraps its history entry in an FsEntityOfVersion that
	 * shares this entry's file id.
	 */
	class FsEntityVersions extends AbstractResultPage<EntityVersion> {
		final VersionHistory m_History;

		FsEntityVersions(final VersionHistory history) {
			m_History = history;
		}

		@Override
		public int getCount() {
			return m_History.size();
		}

		@Override
		protected EntityVersion get(int idx) {
			EntityInfo ei = m_History.get(idx);
			return new FsEntityVersion(new FsEntityOfVersion(m_Storage, m_Key, m_File, ei), ei.comment);
		}
	}

	/**
	 * 获得存储项的某一版本
	 */
	public FsEntityOfVersion getOfVersion(String version) {
		// The current version is served from the live info; if there is no current version the
		// result is null, and other versions are looked up in the history.
		if (Misc.isEmpty(version)) return null;
		if (VersionTag.compareVersion(getVersion(), version) == 0) {// 当前版本
			return new FsEntityOfVersion(m_Storage, m_Key, m_File, getEntityInfo());
		}
		if (getVersion() == null) return null;
		EntityInfo ei = getHistory().getVersion(version);
		if (ei != null) return new FsEntityOfVersion(m_Storage, m_Key, m_File, ei);
		return null;
	}

	/**
	 * 应用新版本
	 */
	@Override
	protected boolean applyVersion(String newVersion, long newLength, String newToken, String comment) {
		// compareVersion gives 1 when newVersion is newer, 0 when equal and -3 on conflict; any
		// other value is treated as older. Only the newer case adds a history entry. Name and type
		// carry over, and the token is replaced only when one is given.
		int cr = VersionTag.compareVersion(newVersion, getVersion());
		if (1 == cr) {
			EntityInfo ei = new EntityInfo(newVersion, newLength, getName(), getType());
			if (newToken != null) ei.token = newToken;
			ei.comment = comment;
			setEntityInfo(ei);
			m_InfoChanged = false;
			if (Storage._DebugEnabled && 0 == newLength) {
				Storage._Logger.debug(getKey() + " 应用的版本内容为空：" + newVersion);
			}
			addVersion(ei);
			return true;
		}
		// An equal tag over empty content refreshes the info without adding history.
		if (cr == 0 && length() == 0) {
			EntityInfo ei = new EntityInfo(newVersion, newLength, getName(), getType());
			if (newToken != null) ei.token = newToken;
			setEntityInfo(ei);
			m_InfoChanged = false;
			Storage._Logger.info(getKey() + " 应用相同的版本，原内容为空：" + newVersion);
			return true;
		}
		if (-3 == cr) {
			Storage._Logger.warn(getKey() + " 应用版本冲突：" + newVersion + "=>" + getVersion());
		} else {
			Storage._Logger.warn(getKey() + " 不应用低版本：" + newVersion + "/" + getVersion());
		}
		return false;
	}

	protected void addVersion(EntityInfo ei) {
		VersionHistory vers = getHistory();
		// add returns the updated history, whose id is kept.
		vers = vers.add(ei);
		m_HistoryId = vers.getHistoryId();
	}

	VersionHistory getHistory() {
		return m_Storage.loadHistory(this);
	}

	/**
	 * Reads until buf is full or the stream ends, so a count below buf.length means the end was
	 * reached.
	 */
	private static final int readFile(FileInputStream fs, byte[] buf) throws IOException {
		int size = 0;
		while (size < buf.length) {
			int i = fs.read(buf, size, buf.length - size);
			if (i < 0) break;
			size += i;
		}
		return size;
	}

	/**
	 * Buffers are f1's length plus one, capped at 4096, so a short f1 is read in one pass. For
	 * example, a 100-byte f1 gets 101-byte buffers, and a longer f2 reads 101 bytes against 100
	 * and gives false. Read errors also give false.
	 */
	static final boolean equalsFile(File f1, File f2) {
		// The mask keeps the length cast non-negative.
		int i = (int) (0x7FFFFFFF & f1.length());
		if (i >= 4096) {
			i = 4096;
		} else {
			i += 1;
		}
		byte[] data1 = new byte[i];
		byte[] data2 = new byte[i];
		FileInputStream in1 = null;
		FileInputStream in2 = null;
		try {
			in1 = new FileInputStream(f1);
			in2 = new FileInputStream(f2);
			int len;
			do {
				len = readFile(in1, data1);
				int len2 = readFile(in2, data2);
				if (len != len2) {
					return false;
				}
				if (Misc.compareTo(data1, data2, len) != 0) {
					return false;
				}
			} while (len == data1.length);
		} catch (IOException e) {
			Storage._Logger.warn(e.getMessage(), e);
			return false;
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (IOException e) {
					Storage._Logger.warn(e.getMessage(), e);
				}
			}
			if (in2 != null) {
				try {
					in2.close();
				} catch (IOException e) {
					Storage._Logger.warn(e.getMessage(), e);
				}
			}
		}
		return true;
	}

	/**
	 * 同步源存储项时调用
	 * 
	 * @param newVal
	 *            拟同步进来的新值
	 * @return 本地版本与同步版本的比较结果
	 * @throws IOException
	 */
	public int sync(SyncEntity newVal) throws IOException {
		// Returns the comparison of local to source version: 0 when equal, -3 on conflict or a
		// missing tag, 1 when local is newer, -1 after taking the newer source.
		String newTag = newVal.getVersion();
		if (Misc.isEmpty(newTag)) {
			Storage._Logger.warn(newVal.getKey() + " 同步没有版本号！");
			return -3;
		}
		int cr;
		synchronized (m_Key) {
			cr = VersionTag.compareVersion(getVersion(), newTag);
			if (cr == 0) {
				if (Storage._DebugEnabled) {
					Storage._Logger.debug(newVal.getKey() + " 相同版本：" + newVal.getVersion() + "=>" + getVersion());
				}
				return 0;
			} else if (-3 == cr) {
				Storage._Logger.warn(newVal.getKey() + " 同步冲突：" + newVal.getVersion() + "=>" + getVersion());
				return -3;
			}
		}
		// Fetched outside the lock, so the version is compared again below.
		Entity me = newVal.getEntity();
		if (me == null) {
			Storage._Logger.warn("在同步源找不到存储项：" + newVal.getKey() + " 于版本：" + newVal.getVersion());
			return cr;
		}

		EntityInfo ei;
		FsEntityOfVersion newEo = null;
		synchronized (m_Key) {
			cr = VersionTag.compareVersion(getVersion(), newTag);
			if (cr == 0) {
				if (Storage._DebugEnabled) {
					Storage._Logger.debug(newVal.getKey() + " 相同版本：" + newVal.getVersion() + "=>" + getVersion());
				}
				return 0;
			} else if (-3 == cr) {
				Storage._Logger.warn(newVal.getKey() + " 同步冲突：" + newVal.getVersion() + "=>" + getVersion());
				return -3;
			} else if (1 == cr) {
				// 本地版本比同步版本新
				Storage._Logger.warn(newVal.getKey() + " 不要旧版本[" + newVal.getVersion() + "=>" + getVersion() + "]");
				return cr;
			}
			ei = new EntityInfo(me.getLastupdate(), me.getToken(), me.getVersion(), me.getName(), me.getType(),
					me.length());
			// Only -1 (local older) proceeds; any other remaining value is reported as unknown.
			if (-1 != cr) {
				Storage._Logger.error(newVal.getKey() + " 同步时版本情况未知（" + cr + "）：" + newVal.getVersion() + "=>" + getVersion());
				return -3;
			}
			// Later local edits will extend the synced tag.
			m_NewVersion = newTag;
			newEo = new FsEntityOfSync(m_Storage, m_Key, m_File, ei);
		}
		// Content is written outside the lock through FsEntityOfSync so no change event fires;
		// cancel runs only when download or close threw.
		if (me.length() > 0) {
			ContentOutputStream out = newEo.openContentStream();
			try {
				out.setComment(me.getComment());
				me.download(out);
				out.close();
				out = null;
			} finally {
				if (out != null) out.cancel();
			}
			// Restores the source's update time on the info after the write.
			ei.lastupdate = me.getLastupdate();
		} else {
			m_Storage.onChanged(this, 0);
		}
		if (-1 == cr) {
			synchronized (m_Key) {
				// Rechecked because a local change may have happened during the download; the
				// synced entry is then kept only in history.
				cr = VersionTag.compareVersion(getVersion(), newTag);
				if (-1 == cr) {
					setEntityInfo(ei);
					addVersion(getEntityInfo());
					m_Storage.onChanged(this, 0);
					newEo = this;
				} else {// 本地版本在写入期间已变化
					addVersion(newEo.getEntityInfo());
				}
			}
		}
		m_Storage.pushEvent(newVal);

		if (Storage._DebugEnabled) {
			Storage._Logger.debug("已同步存储项：" + newVal.getKey() + " 到版本：" + newVal.getVersion());
		}

		return cr;
	}

	/**
	 * The negated tag marks removal; a rejection throws an unchecked exception.
	 */
	protected void markRemove() {
		synchronized (m_Key) {// 版本递增
			String newVersion = nextVersion(true);
			if (!applyVersion(newVersion, 0, "", null)) {
				throw new DataAccessException("删除存储项时版本冲突：" + newVersion + "=>" + getVersion());
			}
		}
	}

	/**
	 * Applies the given tag as is, with no version comparison.
	 */
	protected void syncRemove(String newVersion) {
		synchronized (m_Key) {
			EntityInfo ei = new EntityInfo(newVersion);
			setEntityInfo(ei);
			addVersion(ei);
		}
	}

	protected void clear() {
		synchronized (m_Key) {// 版本递增
			String newVersion = nextVersion(false);
			EntityInfo ei = getEntityInfo();
			// Clearing these first makes applyVersion copy a null name and type into the new info.
			ei.name = null;
			ei.type = null;
			if (!applyVersion(newVersion, 0, "", null)) {
				Storage._Logger.error("清空存储项时版本冲突：" + newVersion + "=>" + getVersion());
			}
		}
		onContentChanged();
	}

	/**
	 * 从最早的历史版本起删除早于指定日期的版本，遇到当前版本或不早于指定日期的版本即停止
	 * 
	 * @param last
	 *            日期界限，可为null
	 * @return 删除的版本数
	 */
	protected int trimVersion(Date last) {
		// Removes history entries from the oldest onward and deletes their files, stopping at the
		// current version or at the first entry not updated before last. The count k drives
		// vers.remove(0, k).
		synchronized (m_Key) {
			VersionHistory vers = getHistory();
			if (vers.size() == 0) return 0;

			int k = 0;
			while (k < vers.size()) {
				EntityInfo ei = vers.get(k);
				String version = ei.version;
				if (version.equals(getVersion())) {// 当前版本
					// The current version should be the last history entry; otherwise an error is
					// logged and the walk still stops.
					if (k + 1 != vers.size()) {
						Storage._Logger.error("没理由当前版本不是历史版本的最后项：" + this.toString());
					}
					break;
				} else if (last != null && !last.after(ei.lastupdate)) {
					break;
				} else {
					try {
						File file = m_Storage.getFile(this.getFile(), version, false);
						if (file.exists()) {
							if (file.delete()) {
								if (Storage._DebugEnabled) {
									Storage._Logger.debug("已删除版本：" + getKey() + "/" + version + "/" + file);
								}
							} else {
								Storage._Logger.warn("删除版本失败：" + getKey() + "/" + file);
							}
						} else {
							Storage._Logger.warn("- " + version);
						}
					} catch (IOException e) {
						Storage._Logger.warn(getKey() + "/" + version + "/" + this.getFile(), e);
					}
				}
				++k;
			}
			// Drops the k entries walked over, whether or not their files were deleted.
			vers = vers.remove(0, k);
			m_HistoryId = vers.getHistoryId();
			return k;
		}
	}

	/**
	 * 回复到指定的版本
	 * 
	 * @param version
	 *            要回复的版本，为null时回到前一个
	 * @return 是否已回复
	 */
	public boolean recover(String version) {
		// Recovery applies a new tag with the old entry's length, token, name and type and a
		// comment naming it; b becomes true even if applyVersion refuses.
		boolean b = false;
		if (version == null) {// 回到前一个
			synchronized (m_Key) {
				// The previous-version path only proceeds when the current version is empty, and
				// then uses the second-to-last history entry.
				if (!Misc.isEmpty(getVersion())) return b;
				VersionHistory vers = getHistory();
				if (vers.size() <= 1) return b;
				EntityInfo ei = vers.get(vers.size() - 2);
				version = nextVersion(false);
				EntityInfo info = getEntityInfo();
				info.type = ei.type;
				info.name = ei.name;
				applyVersion(version, ei.length, ei.token, "由旧版本恢[" + ei.version + "]");
				b = true;
			}
		} else {
			synchronized (m_Key) {
				EntityInfo ei = getHistory().getVersion(version);
				if (ei != null) {
					version = nextVersion(false);
					EntityInfo info = getEntityInfo();
					info.type = ei.type;
					info.name = ei.name;
					applyVersion(version, ei.length, ei.token, "由旧版本恢[" + ei.version + "]");
					b = true;
				}
			}
		}
		if (b) onContentChanged();
		return b;
	}

}
