package com.norsato.tern.elfin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * <p>向桶写入一条记录的输出流。</p>
 * <p>Writes a RAW record in the layout RecordInputStream reads: the start signature, the payload and the
 * crc32 of the payload (int32 little-endian). close() then lets the bucket append the block size, the end
 * signature and the etag. Only the bucket opens these streams, under its write lock.</p>
 */
public class RecordOutputStream extends OutputStream {

	final Bucket m_Bucket;
	final String m_Part;
	final CRC32 m_Crc32 = new CRC32();
	/** Payload bytes: m_Position is where the next byte goes, m_DataLength the farthest written. */
	int m_Position, m_DataLength;
	String m_Id;
	boolean m_Closed;

	RecordOutputStream(Bucket bucket, String part) throws IOException {
		m_Bucket = bucket;
		m_Part = part;
		// The signature is written first, so the payload starts SIGNATURE_RAW.length bytes after
		// the record offset.
		bucket.write(Bucket.SIGNATURE_RAW, 0, Bucket.SIGNATURE_RAW.length);
	}

	/**
	 * Ownership token only, for a record the bucket copies whole itself (transfer, rewrite) and
	 * finishes with finishRecord: it writes nothing.
	 */
	RecordOutputStream(String part) {
		// With no bucket, close() and cancel() return at once for this token.
		m_Bucket = null;
		m_Part = part;
	}

	private void checkOpen() throws IOException {
		if (m_Closed) {
			throw new IOException("记录输出流已关闭 " + this);
		}
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (m_Bucket.getWriteLock()) {
			checkOpen();
			m_Bucket.write((byte) b);
			m_Crc32.update(b);
			moved(1);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Compares len with b.length - off so that off + len cannot overflow int.
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		synchronized (m_Bucket.getWriteLock()) {
			checkOpen();
			m_Bucket.write(b, off, len);
			m_Crc32.update(b, off, len);
			moved(len);
		}
	}

	private void moved(int len) {
		m_Position += len;
		// After a seek back the position trails the length, and only writing past the end extends
		// it. E.g. write 10 bytes, seek(4), write 3: position 7, length still 10.
		if (m_Position > m_DataLength) {
			m_DataLength = m_Position;
		}
	}

	/**
	 * Moves the write position inside the payload written so far (0 &lt;= pos &lt;= data length), like a
	 * file pointer: bytes past it are kept unless overwritten. The crc32 then no longer matches the
	 * payload, which the reader does not check.
	 */
	public void seek(int pos) throws IOException {
		synchronized (m_Bucket.getWriteLock()) {
			checkOpen();
			if (pos < 0 || pos > m_DataLength) {
				throw new IOException("超出记录范围[" + pos + "/" + m_DataLength + "] " + this);
			}
			moveTo(pos);
		}
	}

	private void moveTo(int pos) {
		// Absolute bucket offset = record start + signature length + pos.
		m_Bucket.m_WriteOffset = m_Bucket.getRecordOffset() + Bucket.SIGNATURE_RAW.length + pos;
		m_Bucket.m_WriteBuffer = null;
		m_Position = pos;
	}

	/**
	 * Writes the crc32 and finishes the record; getId() then returns its id. A second call does
	 * nothing. If it fails, cancel() still releases the record.
	 */
	@Override
	public void close() throws IOException {
		if (null == m_Bucket) {
			return;
		}
		synchronized (m_Bucket.getWriteLock()) {
			if (m_Closed) {
				return;
			}
			// The crc32 must follow the whole payload, so a seek back is undone first.
			if (m_Position < m_DataLength) {
				moveTo(m_DataLength);
			}
			m_Bucket.writeInt32((int) m_Crc32.getValue());
			m_Id = m_Bucket.finishRecord(this);
			// Set only after finishRecord succeeds, so after a failed close, cancel() can still
			// release the record.
			m_Closed = true;
		}
	}

	/**
	 * Drops the record; does nothing after close() or an earlier cancel().
	 */
	public void cancel() throws IOException {
		if (null == m_Bucket) {
			return;
		}
		synchronized (m_Bucket.getWriteLock()) {
			if (m_Closed) {
				return;
			}
			// Set before cancelRecord, so a failing cancel is not run a second time.
			m_Closed = true;
			m_Bucket.cancelRecord(this);
		}
	}

	/**
	 * The record id (bucketId~hexEnd|hexSize), null before close().
	 */
	public String getId() {
		return m_Id;
	}

	public String getPart() {
		return m_Part;
	}

	/**
	 * Payload bytes written, uncompressed.
	 */
	public long getDataLength() {
		return m_DataLength;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("{part:").append(m_Part).append(",len:").append(m_DataLength);
		if (null != m_Id) {
			sb.append(",id:").append(m_Id);
		}
		if (null != m_Bucket) {
			sb.append(",bucket:");
			m_Bucket.toString(sb);
		}
		sb.append("}");
		return sb.toString();
	}
}
