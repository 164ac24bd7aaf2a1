/*
 * Turns a raw deflate stream into a GZIP stream as it is read. Compressed bytes pass through
 * unchanged. A side inflater decompresses them only to update the CRC and count the plain bytes.
 * The header is served first, and the trailer is built once the source ends.
 */
package com.norsato.tern.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.norsato.tern.io.SizedInputStream;

/**
 * 把裸的deflate流包装为GZIP流：加上10字节的头，以及边读边解压算出的CRC32和原长度的尾
 */
public class GzipWrapHeader extends InputStream {
	static final byte[] HEADER = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff };

	protected final InputStream m_Deflate;
	protected final Inflater m_Inflater = new Inflater(true);
	protected final CRC32 m_Crc = new CRC32();
	protected final byte[] m_Plain = new byte[8192];
	/**
	 * Header or trailer bytes being served; m_Pos is the read position within them.
	 */
	protected byte[] m_Part = HEADER;
	protected int m_Pos;
	protected boolean m_End;

	public GzipWrapHeader(InputStream rawDeflate) {
		m_Deflate = rawDeflate;
	}

	/**
	 * @return GZIP流的总长度；原始流不知道长度时为-1
	 */
	public long length() throws IOException {
		// Header, compressed body and 8-byte trailer: a 100-byte deflate source gives 118.
		if (m_Deflate instanceof SizedInputStream)
			return HEADER.length + ((SizedInputStream) m_Deflate).length() + 8;
		return -1;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (m_Part != null && m_Pos < m_Part.length) {
			int n = Math.min(len, m_Part.length - m_Pos);
			System.arraycopy(m_Part, m_Pos, b, off, n);
			m_Pos += n;
			return n;
		}
		if (m_End)
			return -1;
		int n = m_Deflate.read(b, off, len);
		if (n < 0) {
			// The end flag is set before recursing, so the recursive call serves the trailer and
			// the call after it returns -1.
			m_End = true;
			m_Part = trailer();
			m_Pos = 0;
			return read(b, off, len);
		}
		m_Inflater.setInput(b, off, n);
		try {
			int p;
			while ((p = m_Inflater.inflate(m_Plain)) > 0)
				m_Crc.update(m_Plain, 0, p);
		} catch (DataFormatException e) {
			throw new IOException(e);
		}
		return n;
	}

	byte[] trailer() {
		long crc = m_Crc.getValue(), size = m_Inflater.getBytesWritten();
		byte[] t = new byte[8];
		for (int i = 0; i < 4; i++) {
			// Both values are written low byte first: a plain size of 0x12345 gives bytes 45 23 01
			// 00.
			t[i] = (byte) (crc >> (8 * i));
			t[i + 4] = (byte) (size >> (8 * i));
		}
		return t;
	}

	@Override
	public void close() throws IOException {
		m_Inflater.end();
		m_Deflate.close();
	}
}
