/*
 * A window on a byte array with a fixed offset and an adjustable size. getFree reports the room
 * left after it. There are also static helpers that format byte counts and preview bytes as text.
 */
package com.norsato.tern.util;

/**
 * 字节数组的一段
 */
public class Bytes {
	/**
	 * One shared empty array.
	 */
	public static final byte[] _nilBytes = new byte[0];

	protected final byte[] m_Bytes;
	protected final int m_Offset;
	protected int m_Size;

	public Bytes(byte[] bytes, int offset, int size) {
		m_Bytes = bytes;
		m_Offset = offset;
		m_Size = size;
	}

	public byte[] getBytes() {
		return m_Bytes;
	}

	public int getOffset() {
		return m_Offset;
	}

	public int getSize() {
		return m_Size;
	}

	public void setSize(int size) {
		m_Size = size;
	}

	/**
	 * @return 数组中剩余的空间
	 */
	public int getFree() {
		// Example: length 100, offset 10 and size 30 leave 60.
		return m_Bytes.length - m_Offset - m_Size;
	}

	public static String formatHumanReadable(long bytes) {
		return formatHumanReadable(new StringBuilder(), bytes).toString();
	}

	/**
	 * 以便于阅读的形式输出，例如1.5G
	 */
	public static StringBuilder formatHumanReadable(StringBuilder sb, long bytes) {
		final String units = "KMGTPE";
		long abs = Math.abs(bytes);
		// Values below 1024 in magnitude, including negative ones, print as whole bytes, such as
		// "512B".
		if (abs < 1024)
			return sb.append(bytes).append('B');
		int unit = 0;
		// The first division gives K, and the loop moves up a unit while the value is at least
		// 1024, stopping at E. Example: 1536 gives 1.5K.
		double v = bytes / 1024.0;
		while (Math.abs(v) >= 1024 && unit < units.length() - 1) {
			v /= 1024;
			unit++;
		}
		// Rounding to tenths happens after the unit is chosen, so 1023.96K prints as "1024K", not
		// "1M".
		long tenth = Math.round(v * 10);
		sb.append(tenth / 10);
		if (tenth % 10 != 0)
			sb.append('.').append(Math.abs(tenth % 10));
		return sb.append(units.charAt(unit));
	}

	/**
	 * 前len个字节的可打印预览，只用于toString
	 */
	public static String toString(StringBuilder sb, byte[] b, int len) {
		if (sb == null)
			sb = new StringBuilder();
		for (int i = 0; i < len && i < b.length; i++) {
			// Masking gives the unsigned value. Printable ASCII from 0x20 to 0x7e is shown as is,
			// and anything else becomes '.'.
			int c = b[i] & 0xff;
			if (c >= 0x20 && c < 0x7f)
				sb.append((char) c);
			else
				sb.append('.');
		}
		return sb.toString();
	}
}
