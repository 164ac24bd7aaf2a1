/*
 * Holds one node-and-ordinal tag and compares whole version strings. compareVersion parses both
 * into VersionTags, looks at each last tag, and asks VersionTags.covers whether the chain with the
 * higher generation already holds the other's last tag. The absolute ordinal is the generation;
 * the sign only marks removal.
 */
package com.norsato.tern.version;

import java.net.InetAddress;

import com.norsato.tern.util.Misc;

/**
 * 版本标签：节点标识加带符号的序号，文本形式为"节点:序号"，如"0a:3"；负的序号表示已删除。
 * 版本是以';'分隔的标签链，序号逐个递增，可看作代数。
 */
public class VersionTag {
	public static final char SEPARATOR = ':';

	public final String node;
	protected final int m_Ordinal;

	public VersionTag(String node, int ordinal) {
		this.node = node;
		m_Ordinal = ordinal;
	}

	/**
	 * 解析一个标签，没有序号时为0
	 */
	static VersionTag valueOf(String tag) {
		// lastIndexOf keeps any earlier ':' in the node: "a:b:3" gives node "a:b" and ordinal 3.
		int idx = tag.lastIndexOf(SEPARATOR);
		if (idx < 0)
			return new VersionTag(tag, 0);
		return new VersionTag(tag.substring(0, idx), Misc.toInt(tag.substring(idx + 1), 0));
	}

	public int getOrdinal() {
		return m_Ordinal;
	}

	public int getOrdinalAbs() {
		return Math.abs(m_Ordinal);
	}

	public boolean isRemoved() {
		return m_Ordinal < 0;
	}

	/** 本节点的下一个标签 */
	public VersionTag next() {
		// Built from the absolute value, so the next tag of "0a:-3" is "0a:4", no longer removed.
		return new VersionTag(node, getOrdinalAbs() + 1);
	}

	/** 指定节点的下一个标签 */
	public VersionTag next(String node, boolean removed) {
		int ordinal = getOrdinalAbs() + 1;
		return new VersionTag(node, removed ? -ordinal : ordinal);
	}

	public StringBuilder toString(StringBuilder sb) {
		return sb.append(node).append(SEPARATOR).append(m_Ordinal);
	}

	@Override
	public String toString() {
		return toString(new StringBuilder(node.length() + 6)).toString();
	}

	/**
	 * 比较两个版本
	 * @return 1：a较新；0：相同；-1：a较旧；-3：冲突
	 */
	public static int compareVersion(String a, String b) {
		if (Misc.isEmpty(a))
			return Misc.isEmpty(b) ? 0 : -1;
		if (Misc.isEmpty(b))
			return 1;
		if (a.equals(b))
			return 0;
		VersionTags ta = new VersionTags(a), tb = new VersionTags(b);
		VersionTag la = ta.last(), lb = tb.last();
		// a = "0a:1;0b:2", b = "0a:1": generation 2 > 1 and a's chain has 0a at 1, so a is newer;
		// a higher generation that does not cover the other's last tag is a conflict.
		if (la.getOrdinalAbs() > lb.getOrdinalAbs())
			return ta.covers(lb) ? 1 : -3;
		if (la.getOrdinalAbs() < lb.getOrdinalAbs())
			return tb.covers(la) ? -1 : -3;
		// Equal generations match only with the same node and sign: "0a:2" against "0a:-2" gives
		// -3.
		return la.node.equals(lb.node) && la.m_Ordinal == lb.m_Ordinal ? 0 : -3;
	}

	/**
	 * 服务器序号（0~255）的节点标识：两位小写十六进制，如10为"0a"
	 */
	public static String getNodeId(int serverId) {
		return Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
	}

	/**
	 * 由本机IPv4地址的最后一段得到服务器序号，限定在1~254
	 */
	public static int getServerIdOnDebug() {
		int id = 1;
		try {
			byte[] ip = InetAddress.getLocalHost().getAddress();
			// & 0xff turns the signed byte into 0..255 before the clamp, which maps 0 to 1 and 255
			// to 254.
			id = ip[ip.length - 1] & 0xff;
		} catch (Exception e) {
			// 取不到地址时使用1
		}
		return id < 1 ? 1 : id > 254 ? 254 : id;
	}

	public static String getNodeIdOnDebug() {
		return getNodeId(getServerIdOnDebug());
	}
}
