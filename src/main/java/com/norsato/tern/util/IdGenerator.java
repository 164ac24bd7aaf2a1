/*
 * Generates string IDs that carry a server ID, and recovers that ID from a string. Simple pairs a
 * coarse clock counter with a locked ordinal. Tick hex-encodes the 64-bit values of one shared
 * Timestamp.
 */
package com.norsato.tern.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IdGenerator {

	protected final static Logger _Logger = LoggerFactory.getLogger(IdGenerator.class);
	
	protected int m_ServerId;

	protected IdGenerator(int serverId) {
		m_ServerId = serverId;
	}
	
	public int getServerId() {
		return m_ServerId;
	}
	
	public abstract String genId(String prefix);
	

	/**
	 * Takes the server ID back from the string. If the last '-' is followed by exactly four
	 * characters, they are parsed as hex and the low byte is kept, so "...-0a07" gives 0x0a07 &
	 * 0xff = 7. Otherwise a string of 16 or more characters has its last two characters parsed.
	 * Short or non-hex input gives 0.
	 */
	public static int getServerId(String id) {
		if (id != null && id.length() >= 5) {
			int idx = id.lastIndexOf('-');
			if (-1 != idx && (idx + 4 + 1) == id.length()) {
				try {
					int v = Integer.parseInt(id.substring(idx + 1), 16);
					return (v & 0xff);
				} catch (NumberFormatException e) {
				}
			} else if (id.length() >= 16) {
				try {
					int v = Integer.parseInt(id.substring(id.length() - 2), 16);
					return (v & 0xff);
				} catch (NumberFormatException e) {
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * <pre>
	 * 基于时钟的ID生成策略。
	 * 根据本机的时钟来产生ID。
	 * </pre>
	 * 
	 */
	public static class Simple extends IdGenerator {
	    // 时间单元（毫秒）
	    public final static int MAX_TIME_UNIT = 4000;
	    public final static long MAX_TIME = 10413828843147L;
	    // 2000-01-01
	    public final static long MIN_TIME = 946721219851L;
	    
	    protected volatile int m_Timestamp;

		protected volatile int m_Ordinal;

		public Simple(int serverId) {
			super(serverId);
			initTimestamp();
		}

		public void setServerId(int serverId) {
			m_ServerId = serverId;
		}

		private final short incOrdinal() {
			synchronized (this) {
				// 高8位为序号，低8位为服务器ID；序号用尽时推进时间戳
				m_Ordinal += 0x100;
				// In steps of 0x100, ordinals 0x100..0xFF00 allow 255 IDs per timestamp. The next
				// step reaches 0x10000, which wraps to 0x100 and advances the timestamp.
				if (m_Ordinal > 65535) {
					m_Ordinal = 0x100;
					initTimestamp();
				}
				int id = m_Ordinal | this.getServerId();
				return (short) id;
			}
		}

		private final void initTimestamp() {
	        int tt = (int)((System.currentTimeMillis() - MIN_TIME) / MAX_TIME_UNIT);
	        // If the clock has not entered a new 4000 ms unit, or has gone back, the counter steps
	        // one past its last value so a restarted ordinal cannot repeat an earlier ID.
	        if (tt <= m_Timestamp) {
	        	tt = m_Timestamp + 1;
	        	_Logger.warn("生成ID的时间戳由于时间太短，只好往前累加一：" + tt);
	        }
	        m_Timestamp = tt;
		}
		
		/*
		 * 生成的ID由上到下：4字节的timestamp，1字节的序号，1字节的serverId。
		 */
		@Override
		public String genId(String prefix) {
			StringBuilder sb;
			if (prefix != null && prefix.length() > 0) {
				// The capacity covers the prefix, eight timestamp characters, '-' and four ordinal
				// characters.
				sb = new StringBuilder(prefix.length() + 8 + 1 + 4);
				sb.append(prefix);
			} else {
				sb = new StringBuilder(13);
			}
			short ordinal;
			int timestamp;
			// incOrdinal may advance m_Timestamp, so both are read under one lock to keep the pair
			// matched.
			synchronized (this) {
				ordinal = incOrdinal();
				timestamp = m_Timestamp;
			}
			Misc.toHexFixed(timestamp, sb);
			sb.append('-');
			Misc.toHexFixed(ordinal, sb);
			return sb.toString();
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(32);
			sb.append("{server:");
			Misc.toHexFixed((short)getServerId(), sb);
			sb.append(",ts:");
			Misc.toHexFixed(m_Timestamp, sb);
			sb.append(",ordinal:");
			Misc.toHexFixed((short)m_Ordinal, sb);
			sb.append("}");
			return sb.toString();
		}
	}

	public static class Tick extends IdGenerator {

		static final Timestamp _Timestamp = Timestamp.getInstance(Timestamp.POLICY_DEFAULT);

		public Tick(int serverId) {
			super(serverId);
		}

		/**
		 * 根据当前时间及服务器ID来生成ID。
		 */
		@Override
		public String genId(String prefix) {
			// _Timestamp is static, so every Tick instance draws from the same sequence; the
			// prefix is added only when it is non-empty.
			long id = _Timestamp.next(getServerId());
			if (Misc.isEmpty(prefix)) {
				return Misc.toHex64(id);
			}
			StringBuilder sb = new StringBuilder(16 + prefix.length());
			sb.append(prefix);
			Misc.toHexFixed(id, sb);
			return sb.toString();
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(32);
			sb.append("{server:");
			Misc.toHexFixed((short)getServerId(), sb);
			sb.append(",ts:").append(_Timestamp);
			sb.append("}");
			return sb.toString();
		}
	}
}
