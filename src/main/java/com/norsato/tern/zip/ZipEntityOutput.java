/*
 * Collects one entity's bytes in a growing in-memory array, and on close writes them into a
 * ZipStorage as a single local ZIP entry. Data below MIN_ZIP_SIZE is stored as-is. Larger data is
 * raw-deflated and followed by a data descriptor. zip() writes while holding the storage write
 * lock, and m_Position then holds the entry's storage offset. cancel sets m_Pointer to -1, so a
 * later close throws.
 */
package com.norsato.tern.zip;

import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

// 可提供ZIP输出ZipEntity
public class ZipEntityOutput extends OutputStream implements ZipConstants {

	public static final int MIN_ZIP_SIZE = 1024;

	final ZipStorage m_ZipStorage;
	final String m_Id;
	protected byte[] m_Buffer;
	/**
	 * Write index into m_Buffer, and so the entity size; -1 after cancel.
	 */
	protected int m_Pointer;
	/**
	 * Storage offset of the written entry: -1 until close, 0 for an empty entity.
	 */
	long m_Position;
	protected final int m_MaxSize;

	public ZipEntityOutput(ZipStorage zip, String id) {
		this(zip, id, 2 * 1024 * 1024);
	}

	public ZipEntityOutput(ZipStorage zip, String id, int maxSize) {
		m_ZipStorage = zip;
		m_Id = id;
		m_Position = -1;
		m_MaxSize = maxSize;
	}

	/**
	 * Grows the array only when it is full: 4 KB first, then doubling up to 256 KB, then 128 KB
	 * steps until above 4 MB, then 4 MB steps, all capped at m_MaxSize. False means it is full at
	 * the cap.
	 */
	protected boolean prepareBuffer() {
		if (m_Buffer == null) {
			m_Buffer = new byte[4 * 1024];
		} else if (m_Pointer >= m_Buffer.length) {
			if (m_Buffer.length >= m_MaxSize) {
				return false;
			}

			int size;
			if (m_Buffer.length > 4 * 1024 * 1024) {
				size = m_Buffer.length + 4 * 1024 * 1024;
			} else if (m_Buffer.length > 128 * 1024) {
				size = m_Buffer.length + 128 * 1024;
			} else {
				size = m_Buffer.length * 2;
			}
			if (size > m_MaxSize) {
				size = m_MaxSize;
			}
			m_Buffer = Arrays.copyOf(m_Buffer, size);
		}
		return true;
	}
	
	@Override
	public void write(int b) throws IOException {
		if (!prepareBuffer()) {
			byte[] bb = new byte[1];
			bb[0] = (byte) b;
			// The default onOverfull throws; being protected, it can be overridden to take the
			// byte elsewhere.
			onOverfull(bb, 0, 1);
		} else {
			m_Buffer[m_Pointer++] = (byte) b;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		for (int l = len; len > 0;) {
			if (!prepareBuffer()) {
				// Hands the whole unwritten remainder to onOverfull, then stops.
				onOverfull(b, off, len);
				return;
			}
			l = m_Buffer.length - m_Pointer;
			if (l > len) {
				l = len;
			}
			System.arraycopy(b, off, m_Buffer, m_Pointer, l);
			len -= l;
			off += l;
			m_Pointer += l;
		}
	}
	
	@Override
	public synchronized void close() throws IOException {
		if (m_Pointer < 0) {
			throw new IOException("已取消");
		}
		
		// A null buffer means nothing was ever written, or the entity was already closed.
		if (m_Buffer == null) {
			return;
		} else if (m_Pointer == 0) {
			// 空项不写入，仅记录日志
			m_Position = 0;
			ZipVolume._Logger.info("0长度的存储项：" + m_Id, new Throwable());
		} else {
			zip();
		}
		m_Buffer = null;
	}
	
	protected void onOverfull(byte[] b, int off, int len) throws IOException {
		throw new IOException("写入的数据超出缓冲区：" + m_Buffer.length);
	}

	/**
	 * Size and CRC are fixed from the finished array before the lock, so the locked section only
	 * writes.
	 */
	protected void zip() throws IOException {
		ZipEntry e = new ZipEntry(m_Id);
		e.setTime(System.currentTimeMillis());
		e.setSize(m_Pointer);
		CRC32 crc = new CRC32();
		crc.update(m_Buffer, 0, m_Pointer);
		e.setCrc(crc.getValue());
		crc = null;

		// 同一存储卷的写入区只能同时写入单项存储项
		// 故需要加锁！
		synchronized (m_ZipStorage.getWriteLock()) {
			ZipStorage.StorageOutputStream out = m_ZipStorage.openOutputStream();
			try {
				m_Position = out.getPosition();
				// 位置不为0时，把当前VOLUME位置记录在extra中
				if (0 != m_Position) {
					String posOnVol = Misc.toHex(m_Position, new StringBuilder(16)).toString();
					e.setExtra(posOnVol.getBytes());
				}
				if (m_Pointer < MIN_ZIP_SIZE) { // 小数据不压缩
					e.setMethod(ZipOutputStream.STORED);
					e.setCompressedSize(m_Pointer);
					writeLoc(e, out);
					out.write(m_Buffer, 0, m_Pointer);
				} else {
					// DEFLATED sets the descriptor flag in writeLoc, so its header carries zeros.
					// writeExt adds the CRC and sizes after the data, once the deflater knows the
					// compressed size.
					e.setMethod(ZipOutputStream.DEFLATED);
					e.setSize(m_Pointer);
					writeLoc(e, out);
					DeflaterOutputStreamExt deflater = new DeflaterOutputStreamExt(out);
					deflater.write(m_Buffer, 0, m_Pointer);
					deflater.finish();
					e.setCompressedSize(deflater.getCompressedSize());
					writeExt(e, out);
					// Releases the Deflater's native memory; out itself is closed in the finally
					// block.
					deflater.end();
				}
			} finally {
				out.close();
			}
		}
	}

	/** 时间转为ZIP头中的DOS日期时间（本地时区） */
	static long dosTime(long time) {
		LocalDateTime d = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
		// Packs DOS fields: years since 1980 from bit 25, month from bit 21, day from 16, hour
		// from 11, minute from 5, and seconds halved in the low bits, so 59 s is stored as 29.
		return (d.getYear() - 1980L) << 25 | d.getMonthValue() << 21 | d.getDayOfMonth() << 16
				| d.getHour() << 11 | d.getMinute() << 5 | d.getSecond() >> 1;
	}

	public synchronized void cancel() throws IOException {
		m_Buffer = null;
		m_Pointer = -1;
	}

	public long getPosition() {
		return m_Position;
	}

	public int getSize() {
		return m_Pointer;
	}

	/**
	 * Moves the write pointer; later writes overwrite from there, and getSize reports the new
	 * value.
	 */
	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IllegalArgumentException("pos必须在0～" + m_Buffer.length + "，但现时为：" + pos);
		}
		m_Pointer = (int) pos;
	}

	// 仅仅当小于1024时，使用STORED
	private void writeLoc(ZipEntry e, OutputStream out) throws IOException {
		// Flag bit 3 announces a data descriptor after the data; it is set only for DEFLATED,
		// matching writeExt.
		int flag = 0;
		if (ZipOutputStream.DEFLATED == e.getMethod()) {
			flag = 8;
		}

		writeInt(0x04034b50L, out); // LOC header signature
		// Field order: signature, version needed, flags, method, DOS time, CRC, compressed size,
		// size, name length, extra length, then the name and extra bytes.
		writeShort(version(e), out);
		writeShort(flag, out);
		writeShort(e.getMethod(), out);
		writeInt(dosTime(e.getTime()), out);

		// store size, uncompressed size, and crc-32 in LOC header
		if ((flag & 8) == 8) {
			writeInt(0, out);
			writeInt(0, out);
			writeInt(0, out);
		} else {
			writeInt(e.getCrc(), out);
			writeInt(e.getCompressedSize(), out);
			writeInt(e.getSize(), out);
		}
		byte[] nameBytes = e.getName().getBytes("utf-8");
		writeShort(nameBytes.length, out);
		byte[] extra = e.getExtra();
		writeShort(extra != null ? extra.length : 0, out);
		out.write(nameBytes, 0, nameBytes.length);
		if (extra != null) {
			out.write(extra, 0, extra.length);
		}
	}

	// 仅当不小于1024（DEFLATED）时才写入ext
	private void writeExt(ZipEntry e, OutputStream out) throws IOException {
		writeInt(0x08074b50L, out); // EXT descriptor signature
		writeInt(e.getCrc(), out);
		writeInt(e.getCompressedSize(), out);
		writeInt(e.getSize(), out);
	}

	/**
	 * Little-endian, low byte first, as ZIP headers require.
	 */
	private void writeShort(int v, OutputStream out) throws IOException {
		out.write((v >>> 0) & 0xff);
		out.write((v >>> 8) & 0xff);
	}

	private void writeInt(long v, OutputStream out) throws IOException {
		out.write((int) ((v >>> 0) & 0xff));
		out.write((int) ((v >>> 8) & 0xff));
		out.write((int) ((v >>> 16) & 0xff));
		out.write((int) ((v >>> 24) & 0xff));
	}

	/**
	 * Minimum version needed to extract: 20 for deflate, 10 for stored; any other method is
	 * rejected.
	 */
	private static int version(ZipEntry e) throws ZipException {
		switch (e.getMethod()) {
		case ZipOutputStream.DEFLATED:
			return 20;
		case ZipOutputStream.STORED:
			return 10;
		default:
			throw new ZipException("unsupported compression method");
		}
	}

	/**
	 * Writes an end-of-central-directory record that declares zero entries, with the given
	 * directory length and offset.
	 */
	void writeEnd(long off, long len, OutputStream out) throws IOException {
		writeInt(0x06054b50L, out); // end of central dir signature
		writeShort(0, out); // number of this disk
		writeShort(0, out); // central directory start disk

		writeShort(0, out); // number of directory entries on disk
		writeShort(0, out); // total number of directory entries

		writeInt(len, out); // length of central directory

		writeInt(off, out); // offset of central directory

		writeShort(0, out); // zip file comment length
	}

	/**
	 * Raw deflate at level 4 with no zlib wrapper, matching the raw Inflater in ZipInputStream;
	 * also exposes the compressed byte count for the descriptor.
	 */
	static class DeflaterOutputStreamExt extends DeflaterOutputStream {

		public DeflaterOutputStreamExt(OutputStream out) {
			super(out, new Deflater(4, true));
		}

		public long getCompressedSize() {
			return def.getBytesWritten();
		}

		public void end() throws IOException {
			def.end();
		}
	}
}
