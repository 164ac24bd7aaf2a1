/*
 * Reads one local ZIP entry straight out of a ZipStorage from a given offset, through a sliding
 * ByteBuffer window. uncompress parses the local header with readLoc and checks the optional
 * expected name. Stored data has its CRC checked in memory. Otherwise this stream is handed to
 * ZipInputStream, which later calls unread and readCrc to step back over over-read input and check
 * the trailing CRC.
 */
package com.norsato.tern.zip;

import com.norsato.tern.serialize.InvalidEncodingException;
import com.norsato.tern.util.ByteBufferInputStream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class UnzipEntity extends ByteBufferInputStream implements ZipConstants {

	final ZipStorage m_ZipStorage;

	final long m_Offset;
	/**
	 * Storage offset just past the bytes loaded into m_Buffer; the next unread byte sits at
	 * m_Position minus m_Buffer.remaining().
	 */
	long m_Position;

	public UnzipEntity(ZipStorage zip, long pos) throws IOException {
		// Preloads up to 2 KB from pos; the returned buffer's limit says how much was actually
		// loaded.
		super(zip.read(pos, 2 * 1024, null));
		m_ZipStorage = zip;

		m_Offset = pos;
		m_Position = pos + m_Buffer.limit();
	}

	public long getOffset() {
		return m_Offset;
	}

	public File getFile() {
		return m_ZipStorage.getFile();
	}

	public InputStream uncompress(String id) throws IOException {
		ZipEntry e = readLoc();
		if (e == null) {
			throw new InvalidEncodingException("无效的ZIP项" + this);
		} else if (null != id && !id.equals(e.getName())) {
			throw new InvalidEncodingException("存储项标识不匹配[" + id + "!=" + e.getName() + "]" + this);
		} else if (e.getMethod() == STORED) {
			ByteBuffer buffer;
			// The whole stored data is already in the window: cut the limit at its end so the CRC
			// loop and the returned stream stop there.
			if (e.getSize() <= m_Buffer.remaining()) {
				m_Buffer.limit((int) e.getSize() + m_Buffer.position());
				buffer = m_Buffer;
			} else {
				// Otherwise reload exactly the data from the next unread byte; m_Buffer is passed
				// along and then cleared, so this entity cannot be read further.
				long pos = m_Position - m_Buffer.remaining();
				buffer = m_ZipStorage.read(pos, (int) e.getSize(), m_Buffer);
				m_Buffer = null;
			}
			// Mark the data start so reset can rewind after the CRC pass consumes every byte.
			buffer.mark();

			// 验证CRC 控制效率 全部装载在内存处理
			CRC32 crc = new CRC32();
			while (buffer.remaining() > 0) {
				crc.update(buffer.get());
			}
			if (crc.getValue() != e.getCrc()) {
				throw new ZipException("invalid CRC (expected 0x" + Long.toHexString(e.getCrc()) + " but got 0x" + Long.toHexString(crc.getValue()) + ")" + this);
			}
			buffer.reset();
			ByteBufferInputStream in = new ByteBufferInputStream(buffer);
			return in;
		}

		// Inflater buffer size is the entry size clamped to at most 32 KB; entries with a data
		// descriptor leave the size unset (-1), which also becomes 32 KB.
		long size = e.getSize();
		if (size < 1 || size > 32 * 1024) {
			size = 32 * 1024;
		}
		return new ZipInputStream(this,(int) size);
	}

	/**
	 * Keeps the window while it has bytes. Otherwise it loads the next 32 KB at m_Position and
	 * returns false when the storage yields null. The old direct buffer is freed only when a
	 * different one came back.
	 */
	protected boolean fillBuffer() throws IOException {
		if (m_Buffer.remaining() > 0) {
			return true;
		}

		ByteBuffer buffer = m_ZipStorage.read(m_Position, 32 * 1024, m_Buffer);
		if (buffer == null) {
			return false;
		}

		if (m_Buffer != buffer) {
			cleanDirectBuffer(m_Buffer);
		}
		m_Buffer = buffer;
		m_Position += m_Buffer.limit();
		return true;
	}

	// 回退
	public void unread(int len) throws IOException {
		if (m_Buffer.position() >= len) {
			// 在缓冲区内的位置
			m_Buffer.position(m_Buffer.position() - len);
			return;
		}

		// Storage offset of the target byte, e.g. limit 2048, position 10, len 50 gives m_Position
		// - 2088. Marking the window exhausted makes the next fillBuffer reload from there.
		long pos = m_Position - m_Buffer.limit() + m_Buffer.position() - len;
		if (pos < m_Offset) {
			throw new IOException("要回退的长度越界(" + len + "/" + (m_Position + m_Buffer.position() - m_Offset) + ")" + this);
		}
		m_Position = pos;
		m_Buffer.position(m_Buffer.limit());
	}

	/**
	 * Parses the 30-byte header, then the name and extra field, leaving the stream at the entry
	 * data; returns null at end of stream or on a wrong signature.
	 */
	ZipEntry readLoc() throws IOException {
		byte[] loc = new byte[LOCHDR];
		try {
			readFully(loc, 0, LOCHDR);
		} catch (EOFException e) {
			return null;
		}
		if (get32(loc, 0) != LOCSIG) {
			return null;
		}

		int len = get16(loc, LOCNAM);

		String name = null;
		// Check the name length
		if (len > 0) {
			byte[] buf = new byte[len];
			readFully(buf, 0, len);
			name = new String(buf, 0, len, "utf-8");
		}

		ZipEntry e = new ZipEntry(name);

		int flag = get16(loc, LOCFLG);
		// Check the entry is encrypted (bit 0 of the flag) or not.
		if ((flag & 1) == 1) {
			throw new ZipException("encrypted ZIP entry not supported");
		}

		e.setMethod(get16(loc, LOCHOW));
		e.setTime(get32(loc, LOCTIM));

		// With bit 3 set, the CRC and sizes follow the data and stay unset here.
		if ((flag & 8) == 8) {
			/* "Data Descriptor" present */
			if (e.getMethod() != DEFLATED) {
				throw new ZipException("only DEFLATED entries can have EXT descriptor");
			}
		} else {
			e.setCrc(get32(loc, LOCCRC));
			e.setCompressedSize(get32(loc, LOCSIZ));
			e.setSize(get32(loc, LOCLEN));
		}

		// Extra field
		len = get16(loc, LOCEXT);
		if (len > 0) {
			byte[] bb = new byte[len];
			readFully(bb, 0, len);
			e.setExtra(bb);
		}

		return e;
	}

	// 该crc是写在包后面的一个4字节的校验（前面一般有签名0x08074b50）
	long readCrc() throws IOException {
		byte[] tmpbuf = new byte[4];
		readFully(tmpbuf, 0, tmpbuf.length);
		long sig = get32(tmpbuf, 0);
		// The descriptor signature is optional: if present the CRC follows it, otherwise the four
		// bytes just read are the CRC. The sizes are consumed only while debug logging is on.
		if (sig == EXTSIG) {
			readFully(tmpbuf, 0, tmpbuf.length);
			sig = get32(tmpbuf, 0);
			if (ZipVolume._Logger.isDebugEnabled()) {
				readFully(tmpbuf, 0, tmpbuf.length);
				ZipVolume._Logger.debug("csize:" + get32(tmpbuf, 0));
				readFully(tmpbuf, 0, tmpbuf.length);
				ZipVolume._Logger.debug("size:" + get32(tmpbuf, 0));
			}
		}
		return sig;
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n == -1) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	// Zip file constants
	private static final int LOCSIG = 0x4034b50; // "PK\003\004"
	private static final int EXTSIG = 0x8074b50; // "PK\007\008"

	private static final int LOCHDR = 30; // LOC header size
	private static final int LOCFLG = 6; // general purpose bit flag
	private static final int LOCHOW = 8; // compression method
	private static final int LOCTIM = 10; // modification time
	private static final int LOCCRC = 14; // uncompressed file crc-32 value
	private static final int LOCSIZ = 18; // compressed size
	private static final int LOCLEN = 22; // uncompressed size
	private static final int LOCNAM = 26; // filename length
	private static final int LOCEXT = 28; // extra field length

	private static final int STORED = 0;
	private static final int DEFLATED = 8;

	// Interprets the 16-bit little-endian integer in b.
	private final int get16(byte b[], int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	// Interprets the 32-bit little-endian integer in b.
	private final long get32(byte b[], int off) {
		// Example: bytes 0x50 0x4b 0x03 0x04 read as 0x04034b50, the LOCSIG value.
		return (get16(b, off) | ((long) get16(b, off + 2) << 16));
	}

	public String toString() {
		return "{offset:" + getOffset() + ",pos:" + m_Position + ",begin:" + Long.toHexString(getOffset() + m_ZipStorage.getPosition()) + ",zip:" + m_ZipStorage + "}";
	}
}
