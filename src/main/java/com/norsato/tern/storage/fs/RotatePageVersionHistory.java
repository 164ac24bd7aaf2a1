/*
 * Holds one entity's version entries in a RotatePage, oldest first. When the list holds fewer than
 * half of MAX_COMBO_SIZE (250) at add time or after remove, it hands itself to the Di's deflate,
 * discards its page and returns the replacement, so callers must keep the returned VersionHistory.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.array.big.simple.RotatePage;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.version.VersionTag;

/**
 * 使用RotatePage存储版本数据。
 */
public class RotatePageVersionHistory implements VersionHistory {

	public final static String POSTFIX = "vs";

	RotatePageVersionHistoryDi m_Di;
	RotatePage<EntityInfo> m_Versions;
	
	// 保有版本的文件id
	long m_HistoryId; 

	public RotatePageVersionHistory(RotatePageVersionHistoryDi di,
			RotatePage<EntityInfo> versions) {
		m_Di = di;
		m_Versions = versions;
		m_HistoryId = -1;
	}

	@Override
	public EntityInfo getVersion(String version) {
		// Scans from the end, so the most recent matching entry wins; null when none matches.
		for (int i = size() - 1; i >= 0; i--) {
			EntityInfo ei = get(i);
			if (VersionTag.compareVersion(ei.version, version) == 0) {
				return ei;
			}
		}
		return null;
	}

	@Override
	public EntityInfo getLast() {
		if (size() == 0) {
			return null;
		}
		return get(size() - 1);
	}

	@Override
	public EntityInfo get(int index) {
		return m_Versions.get(index);
	}

	@Override
	public VersionHistory remove(int index, int n) {
		m_Versions.remove(index, n);
		// After deflate the page is cleared and nulled, so this object must not be used again.
		if (m_Versions.size() < VersionHistory.MAX_COMBO_SIZE / 2) {
			VersionHistory def = m_Di.deflate(this);
			m_Versions.clear();
			m_Versions = null;
			return def;
		}
		return this;
	}

	@Override
	public VersionHistory add(EntityInfo ei) {
		// The size is checked before adding: at 249 entries it deflates and adds to the
		// replacement; at 250 it appends here.
		if (m_Versions.size() < VersionHistory.MAX_COMBO_SIZE / 2) {
			VersionHistory def = m_Di.deflate(this);
			m_Versions.clear();
			m_Versions = null;
			return def.add(ei);
		}
		m_Versions.add(ei);
		return this;
	}

	@Override
	public VersionHistory addAll(VersionHistory vh) {
		for (int i = 0; i < vh.size(); i++) {
			EntityInfo ei = vh.get(i);
			m_Versions.add(ei);
		}
		return this;
	}

	@Override
	public int size() {
		return (int) m_Versions.size();
	}

	@Override
	public long getHistoryId() {
		return m_HistoryId;
	}
	
	void setHistoryId(long id) {
		m_HistoryId = id;
	}
	
	@Override
	public String getEntityId() {
		return m_Versions.getId();
	}

	public static interface RotatePageVersionHistoryDi extends
			VersionHistoryDi {
	}
}
