/*
 * Splits a version string on ';' into VersionTag objects and keeps a cursor over them that only
 * moves backward; last() sets it on the final tag and previous() steps toward the first. The
 * static helpers build a chain, read or extend its last tag and write it back as text.
 */
package com.norsato.tern.version;

import java.util.ArrayList;

import com.norsato.tern.util.Misc;

/**
 * 解析后的版本标签链，带一个向前移动的游标
 */
public class VersionTags {
	public static final char SEPARATOR = ';';

	protected final ArrayList<VersionTag> m_Tags = new ArrayList<VersionTag>();
	protected int m_Cursor;

	public VersionTags(String version) {
		if (!Misc.isEmpty(version)) {
			for (String tag : version.split(String.valueOf(SEPARATOR))) {
				m_Tags.add(VersionTag.valueOf(tag));
			}
		}
		// The cursor starts one past the end, so previous() without last() first returns the final
		// tag.
		m_Cursor = m_Tags.size();
	}

	/** 游标移到最后一个标签；没有标签时为null */
	public VersionTag last() {
		m_Cursor = m_Tags.size() - 1;
		return m_Cursor < 0 ? null : m_Tags.get(m_Cursor);
	}

	/** 游标后退一个标签；已在第一个之前时为null */
	public VersionTag previous() {
		if (m_Cursor > 0)
			return m_Tags.get(--m_Cursor);
		m_Cursor = -1;
		return null;
	}

	public VersionTags replaceLast(VersionTag tag) {
		// Needs at least one tag.
		m_Tags.set(m_Tags.size() - 1, tag);
		return this;
	}

	/**
	 * 本链是否已包含该标签：有同节点且序号不小于它的标签，或第一个标签的代数已超过它（历史已合并）
	 */
	boolean covers(VersionTag tag) {
		// Needs at least one tag. "0a:3;0b:4" covers "0c:2" (first generation 3 > 2) and "0b:4",
		// but not "0c:5".
		if (m_Tags.get(0).getOrdinalAbs() > tag.getOrdinalAbs())
			return true;
		for (VersionTag vt : m_Tags) {
			if (vt.node.equals(tag.node) && vt.getOrdinalAbs() >= tag.getOrdinalAbs())
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(m_Tags.size() * 8);
		for (VersionTag vt : m_Tags) {
			if (sb.length() > 0)
				sb.append(SEPARATOR);
			vt.toString(sb);
		}
		return sb.toString();
	}

	/** 最后一个标签的序号为负数即已删除 */
	public static boolean isRemoved(String version) {
		VersionTag last = new VersionTags(version).last();
		return last != null && last.isRemoved();
	}

	/**
	 * 节点的下一个版本：最后一个标签来自该节点时替换它，否则追加
	 */
	public static String next(String node, String version, boolean removed) {
		VersionTags vts = new VersionTags(version);
		VersionTag last = vts.last();
		if (last == null)
			return new VersionTag(node, removed ? -1 : 1).toString();
		VersionTag next = last.next(node, removed);
		// "0a:1;0b:2" with node "0b" gives "0a:1;0b:3"; with "0c" and removed it gives
		// "0a:1;0b:2;0c:-3".
		if (last.node.equals(node))
			return vts.replaceLast(next).toString();
		vts.m_Tags.add(next);
		return vts.toString();
	}
}
