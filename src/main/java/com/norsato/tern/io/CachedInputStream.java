package com.norsato.tern.io;

import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.BytesOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 缓存输入流：包装一个输入流，读过的字节都保存在内存中。
 * <p>
 * Reads go to the wrapped stream and every byte read is kept in the cache. After
 * {@link #fullyCached(int)} the whole content is in the cache and reads are served from it.
 */
public class CachedInputStream extends InputStream {

	/** Buffer size used when no better hint is given. */
	private static final int DEFAULT_SIZE = 512;

	protected final InputStream m_In;
	/** 缓存，前m_Count个字节有效 */
	protected byte[] m_Cache;
	protected int m_Count;
	/** 下一个读出字节在缓存中的位置 */
	protected int m_Pos;
	/** 已读到被包装流的末尾 */
	protected boolean m_Eof;

	public CachedInputStream(InputStream in) {
		m_In = in;
		// Starts as an empty array, so the first fill allocates DEFAULT_SIZE bytes.
		m_Cache = Bytes._nilBytes;
		// A null stream behaves as already at its end: reads return -1 and m_In is never touched.
		m_Eof = in == null;
	}

	/**
	 * 把被包装流剩余的内容全部读入缓存。
	 *
	 * @param expect 预计的总大小，仅作为缓存大小的提示，可以为0
	 */
	public void fullyCached(int expect) throws IOException {
		if (m_Eof) {
			return;
		}
		// The hint only grows the cache; a hint no larger than the cache is ignored.
		if (expect > m_Cache.length) {
			m_Cache = Arrays.copyOf(m_Cache, expect);
		}
		while (fill() >= 0) {
			// until end of stream
		}
	}

	/**
	 * @return 已缓存的字节，数组长度正好等于字节数
	 */
	public byte[] getFitBytes() {
		// When the cache is exactly full, the array itself is returned, so changes to it affect
		// this stream. Otherwise a trimmed copy is returned.
		if (m_Count == m_Cache.length) {
			return m_Cache;
		}
		return Arrays.copyOf(m_Cache, m_Count);
	}

	@Override
	public int read() throws IOException {
		while (m_Pos >= m_Count) {
			if (fill() < 0) {
				return -1;
			}
		}
		return m_Cache[m_Pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		while (m_Pos >= m_Count) {
			if (fill() < 0) {
				return -1;
			}
		}
		int n = Math.min(len, m_Count - m_Pos);
		System.arraycopy(m_Cache, m_Pos, b, off, n);
		m_Pos += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		int n = m_Count - m_Pos;
		if (!m_Eof) {
			int more = m_In.available();
			// Caps the sum at Integer.MAX_VALUE instead of letting it overflow.
			if (more > Integer.MAX_VALUE - n) {
				return Integer.MAX_VALUE;
			}
			n += more;
		}
		return n;
	}

	/**
	 * 关闭被包装的流，已缓存的字节仍可读取。
	 */
	@Override
	public void close() throws IOException {
		if (m_In != null) {
			m_In.close();
		}
	}

	/**
	 * Reads once from the wrapped stream into the cache, growing it when full.
	 *
	 * @return 读入的字节数，流结束时为-1
	 */
	private int fill() throws IOException {
		if (m_Eof) {
			return -1;
		}
		if (m_Cache.length == 0) {
			m_Cache = new byte[DEFAULT_SIZE];
		} else if (m_Count == m_Cache.length) {
			// A full cache may already hold the whole content, so one byte is read first to
			// learn whether growing is needed.
			int b = m_In.read();
			if (b < 0) {
				m_Eof = true;
				return -1;
			}
			m_Cache = Arrays.copyOf(m_Cache, grow(m_Cache.length));
			m_Cache[m_Count++] = (byte) b;
			return 1;
		}
		// Reads at most the free space. A read of 0 leaves the count unchanged, and the callers
		// loop until data or end of stream.
		int n = m_In.read(m_Cache, m_Count, m_Cache.length - m_Count);
		if (n < 0) {
			m_Eof = true;
			return -1;
		}
		m_Count += n;
		return n;
	}

	private static int grow(int length) throws IOException {
		// Grows by half, but by at least 512: 512 becomes 1024, 1024 becomes 1536, and 4096
		// becomes 6144.
		int n = length + Math.max(length >> 1, DEFAULT_SIZE);
		// On int overflow, falls back to just under the largest array size, and fails if the cache
		// is already at that size.
		if (n < 0) {
			n = Integer.MAX_VALUE - 8;
			if (n <= length) {
				throw new IOException("缓存超过上限：" + length);
			}
		}
		return n;
	}

	// ============================================================ 静态方法

	/**
	 * 读出输入流的全部内容（到流结束）。
	 *
	 * @return 内容，in为null时返回null
	 */
	public static Bytes toBytes(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		return new BytesOutputStream(in).getBytes();
	}

	/**
	 * 最多读出limit个字节，流中其余的内容不读。
	 *
	 * @return 内容，in为null时返回null
	 */
	public static Bytes toBytes(InputStream in, int limit) throws IOException {
		if (in == null) {
			return null;
		}
		if (limit <= 0) {
			return new Bytes(Bytes._nilBytes, 0, 0);
		}
		// Allocates limit bytes up front, even when the stream turns out shorter.
		byte[] b = new byte[limit];
		int count = 0;
		while (count < limit) {
			int n = in.read(b, count, limit - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		return new Bytes(b, 0, count);
	}

	/**
	 * 读出输入流的全部内容（到流结束）并解码为字符串，然后关闭输入流。
	 *
	 * @param limit   预计的大小，只用作缓存大小，不截断内容
	 * @param charset 字符集名称
	 * @return 字符串，in为null时返回null
	 */
	public static String readString(InputStream in, int limit, String charset) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			CachedInputStream cached = new CachedInputStream(in);
			cached.fullyCached(limit);
			// Decodes straight from the cache, avoiding the copy that getFitBytes would make.
			return new String(cached.m_Cache, 0, cached.m_Count, charset);
		} finally {
			// The caller's stream is closed even when reading or decoding fails.
			in.close();
		}
	}

}
