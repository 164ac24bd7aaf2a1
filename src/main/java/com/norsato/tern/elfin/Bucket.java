/*
 * Stores records back to back in one file and reads them back; each record is its body followed by
 * a trailer from finishRecord: a little-endian int32 body length, SIGNATURE_END, and a
 * zero-terminated UTF-8 etag. Writers go through openRecord, transfer or rewrite, which claim the
 * single output slot m_OutStream under getWriteLock, push bytes through write into memory-mapped
 * windows from getWriteBuffer, and free the slot in finishRecord or cancelRecord. While
 * m_RecordOffset is -1 the end of the last record is unknown, and getLastRecord finds it by
 * searching back from the file length. Reads use directRead or the one-window cache in read, and
 * iterator walks records from last to first. Record ids look like bucketId~hexOffset|hexSize and
 * are parsed by the static helpers, RecordStat and RecordRange.
 */
package com.norsato.tern.elfin;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.io.LowDiskSpaceException;
import com.norsato.tern.util.ByteBufferInputStream;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bucket {
	static final Logger _Logger = LoggerFactory.getLogger(Bucket.class);

	public static final String NAME_POSTFIX = ".e";
	/**
	 * Splits the bucket id from the hex offset in a record id, and the timestamp from the hex
	 * record start in an etag.
	 */
	public static final char SEPARATOR = '~';
	/**
	 * Precedes the hex size, the last part of an id such as ab~124|3f.
	 */
	public static final char SEPARATOR_SIZE = '|';

	public static final byte[] SIGNATURE_RAW = new byte[] { -110, 34 };
	public static final byte[] SIGNATURE_GZIP = new byte[] { -123, 48 };

	/**
	 * Written by finishRecord right after the int32 body length in every record trailer.
	 */
	public static final byte[] SIGNATURE_END = new byte[] { -124, 21 };

	/**
	 * Supplies the tick values kept in m_LastAccess and compared against in standby.
	 */
	private static final ClockTick _Tick = ClockTick.getInstance(1);
	/**
	 * Read once at class load, with -1024 passed to Misc.toInt as the fallback. A positive value
	 * makes read map aligned windows of that size, zero maps 4096-byte windows at the exact
	 * offset, and a negative value reads into heap buffers of its magnitude.
	 */
	public static int MMAP_PAGE_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.elfin.MMAP_PAGE_SIZE"), -1024);

	/**
	 * Opened lazily by open and nulled by close; null is what isStandby reports as standby.
	 */
	protected RandomAccessFile m_RawFile;
	protected final File m_File;
	protected final boolean m_Writeable;

	/**
	 * File length at construction, cut to its low 31 bits; size() returns it for read-only
	 * buckets, so later growth of the file is not seen through them.
	 */
	protected final int m_Size;
	/**
	 * Updated by nearly every access; standby closes the file once this is older than the idle
	 * time.
	 */
	protected int m_LastAccess;

	protected String m_BucketId;

	/**
	 * Start of the record being written, which is also the end of the last finished record; -1
	 * until getLastRecord locates that end.
	 */
	protected int m_RecordOffset;
	/**
	 * File position of the next byte to write; every write advances it by exactly the bytes put
	 * into m_WriteBuffer, keeping the two in step.
	 */
	protected int m_WriteOffset;
	/**
	 * Mapped window whose position corresponds to m_WriteOffset; set to null whenever the write
	 * position jumps so getWriteBuffer remaps.
	 */
	protected ByteBuffer m_WriteBuffer;
	/**
	 * The one writer allowed at a time; a weak reference, so a stream that is dropped and
	 * collected without being finished no longer blocks new writers.
	 */
	protected WeakReference<RecordOutputStream> m_OutStream;

	/**
	 * One cached read window: file offset of its first byte, the buffer, and its valid length.
	 */
	protected int m_ReadOffset;
	protected ByteBuffer m_ReadBuffer;
	protected int m_ReadSize;

	/**
	 * Counts of read windows loaded and write windows mapped, shown only in toString.
	 */
	protected int m_ReadCount;
	protected int m_WriteCount;

	/**
	 * Writeable with a null bucket id, so ids built by finishRecord begin with the text null.
	 */
	public Bucket(File file) throws IOException {
		this(file, null, true);
	}

	public Bucket(File file, String bucketId, boolean writeable) throws IOException {
		m_File = file;
		m_Writeable = writeable;
		// Masking keeps only the low 31 bits, so a length of 0x80000010 becomes 0x10.
		m_Size = (int) (0x7fffffff & file.length());
		m_BucketId = bucketId;
		m_RecordOffset = -1;
	}

	public String getId() {
		return m_BucketId;
	}

	RandomAccessFile open() throws IOException {
		synchronized (getWriteLock()) {
			RandomAccessFile rawFile = m_RawFile;
			if (null != rawFile) {
				// A handle whose channel was closed underneath is discarded and a fresh one opened
				// in the same mode.
				if (rawFile.getChannel().isOpen()) {
					return rawFile;
				}
				m_RawFile = null;
				rawFile.close();
				_Logger.warn("重新打开 " + this);
			}
			if (isWriteable()) {
				rawFile = new RandomAccessFile(m_File, "rw");
			} else {
				rawFile = new RandomAccessFile(m_File, "r");
			}
			m_RawFile = rawFile;
			m_LastAccess = _Tick.getTicker();
			return rawFile;
		}
	}

	/**
	 * Returns a separate writeable instance with its own handle, offsets and buffers; the
	 * read-only instance is left as it is.
	 */
	public Bucket writeable() throws IOException {
		if (isWriteable()) {
			return this;
		}
		return new Bucket(m_File, m_BucketId, true);
	}

	public boolean isWriteable() {
		return m_Writeable;
	}

	public File getFile() {
		return m_File;
	}

	/**
	 * Returns bucket id plus offset, both parsed as hex: ab~124|3f gives 0xab + 0x124 = 0x1cf. A
	 * missing separator, empty bucket part or negative parse yields -1.
	 */
	public static long getPostion(String id) {
		int idx = id.indexOf(SEPARATOR);
		if (idx < 1) {
			return -1L;
		}

		long pos = Misc.parseLongHex(id.substring(0, idx), -1, -1L);
		if (pos < 0L) {
			return -1L;
		}

		// The offset ends at the size separator, else at a second SEPARATOR, else at the end of
		// the id.
		int end = id.indexOf(SEPARATOR_SIZE, idx + 1);
		if (end < 1) {
			end = id.indexOf(SEPARATOR, idx + 1);
			if (end < 1) {
				end = id.length();
			}
		}

		int offset = Misc.parseHex(id.substring(idx + 1, end), -1, -1);
		if (offset < 0) {
			return -1L;
		}

		pos += offset;
		return pos;
	}

	/**
	 * Hex value of the part after SEPARATOR, or -1 when there is none or it does not parse.
	 */
	public static int getOffset(String id) {
		String offset = getOffsetId(id);
		if (Misc.isEmpty(offset)) {
			return -1;
		}
		return Misc.parseHex(offset, -1, -1);
	}

	/**
	 * Same bounds as getPostion: from after the first SEPARATOR up to the size separator, a second
	 * SEPARATOR or the end.
	 */
	public static String getOffsetId(String id) {
		int idx = id.indexOf(SEPARATOR);
		if (idx < 1) {
			return null;
		}

		int end = id.indexOf(SEPARATOR_SIZE, idx + 1);
		if (end < 1) {
			end = id.indexOf(SEPARATOR, idx + 1);
			if (end < 1) {
				end = id.length();
			}
		}
		return id.substring(idx + 1, end);
	}

	public static String getBucketId(String id) {
		if (null == id || 0 == id.length()) {
			return null;
		}
		int idx = id.indexOf(SEPARATOR);
		if (idx < 1) {
			return null;
		}
		return id.substring(0, idx);
	}

	/**
	 * For ab~124|3f returns 0x3f = 63; an id without SEPARATOR or without a following size
	 * separator gives -1.
	 */
	public static int getSize(String id) {
		int idx = id.indexOf(SEPARATOR);
		if (idx < 1) {
			return -1;
		}
		idx = id.indexOf(SEPARATOR_SIZE, idx + 1);
		if (idx < 1) {
			return -1;
		}
		int v = Misc.parseHex(id.substring(idx + 1), -1, -1);
		return v;
	}

	public RecordInputStream getRecord(String id) throws IOException {
		int offset = getOffset(id);
		// An offset equal to size() is accepted; only offsets past the known end or unparsable
		// ones are refused.
		if (offset < 0 || offset > size()) {
			throw new FileNotFoundException("没有要读取的记录[" + id + "](" + offset + ")" + this);
		}

		RecordInputStream in;
		try {
			in = new RecordInputStream(this, offset, false);
		} catch (FileNotFoundException ex) {
			_Logger.error("记录[" + id + "]无桶文件[" + m_File + "]");
			throw ex;
		}
		return in;
	}

	/**
	 * Searches backward from size() (exclusive) for the last complete record. On the first call it
	 * also fixes m_RecordOffset and the write position, which is why getWriteBuffer and rewrite
	 * call it before writing.
	 */
	public RecordInputStream getLastRecord() throws IOException {
		synchronized (getWriteLock()) {
			int size = size();
			if (size <= 0) {
				return null;
			}
			RecordInputStream ri = RecordInputStream.find(this, size/* exclusive */, true);
			// While m_RecordOffset is -1, size() is the raw file length, so with no record found
			// the whole file length becomes the record end.
			if (m_RecordOffset < 0) {
				if (null != ri) {
					m_RecordOffset = ri.getEndPosition();
				} else {
					m_RecordOffset = size();
				}
				// The write position is only ever raised here; if it already sits at or past the
				// record end it is kept and an error logged.
				if (m_WriteOffset < m_RecordOffset) {
					m_WriteOffset = m_RecordOffset;
					if (_Logger.isTraceEnabled()) {
						_Logger.trace("定位后确定写位置[" + m_WriteOffset + "=>" + m_RecordOffset + "]" + this);
					}
				} else {
					_Logger.error(this + "写位置在记录位置之后[" + m_WriteOffset + "/" + m_RecordOffset + "]", new IOException());
				}
				// Dropping the window makes the next getWriteBuffer map at the updated write
				// position.
				m_WriteBuffer = null;
			}
			return ri;
		}
	}

	/*
	 * 逆序遍历
	 */
	public Iterator<RecordInputStream> iterator() {
		// Each call returns a fresh iterator that starts from the current end of the bucket.
		return new RecordIterator();
	}

	/**
	 * Walks from the last record to the first, fetching one record ahead in next.
	 */
	class RecordIterator implements Iterator<RecordInputStream> {
		RecordInputStream next;
		/**
		 * MAX_VALUE marks not yet started; 0 marks exhausted, including after a record that begins
		 * at offset 0.
		 */
		int pos = Integer.MAX_VALUE;

		private boolean fetch() throws IOException {
			if (pos == 0) {
				return false;
			}
			if (Integer.MAX_VALUE == pos) {
				pos = size();
			}
			// Finds the record ending before pos, then moves pos to that record's start so the
			// next search goes further back.
			next = RecordInputStream.find(Bucket.this, pos, false);
			if (null == next) {
				pos = 0;
				return false;
			} else {
				pos = next.getBeginPosition();
				return true;
			}
		}

		@Override
		public boolean hasNext() {
			if (null == next) {
				try {
					return fetch();
				} catch (IOException e) {
					throw new WrapToDataAccessException(e);
				}
			} else if (null != next) {
				return true;
			}
			return false;
		}

		@Override
		public RecordInputStream next() {
			try {
				// Returns null when no record is left, unlike the Iterator contract's exception.
				if (null == next) {
					if (!fetch()) {
						return null;
					}
				}
			} catch (IOException e) {
				throw new WrapToDataAccessException(e);
			}
			RecordInputStream ri = next;
			next = null;
			return ri;
		}

		@Override
		public void remove() {
			throw new UnsupportedException("不支持");
		}
	}

	public RecordOutputStream openRecord(String part) throws IOException {
		// With a zero timeout an already open writer makes this fail at once with
		// ConflictException.
		return openRecord(part, 0);
	}

	/*
	 * 如果timeout毫秒内没能打开，就会抛出异常 ConflictException
	 */
	public RecordOutputStream openRecord(String part, int timeout) throws IOException {
		Object lock = getWriteLock();
		synchronized (lock) {
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null != exist && null != exist.get()) {
				// A zero or negative timeout never waits. Otherwise the loop waits for the
				// remainder, e.g. timeout 500 and still busy after 200 ms waits 300 more; the loop
				// condition keeps wait from being called with 0, which would mean forever.
				if (timeout <= 0) {
					throw new ConflictException("上个输出流未关闭，不允许并发写入 " + exist.get());
				} else {
					long ts = TimeUtil.currentTimeMillis();
					int interval = 0;
					try {
						do {
							lock.wait(timeout - interval);
							interval = (int) (TimeUtil.currentTimeMillis() - ts);
							exist = m_OutStream;
						} while (timeout > interval
							&& null != exist && null != exist.get());
					} catch (InterruptedException e) {
						throw new InterruptedIOException(e.toString());
					}
					if (null != exist && null != exist.get()) {
						throw new ConflictException("上个输出流未关闭，已等了[" + interval + "]ms " + exist.get());
					} else {
						_Logger.trace("等到啦[{}/{}]", interval, timeout);
					}
				}
			}

			// Peeks up to 100 bytes at the write position with absolute gets, so the position is
			// unchanged; bytes past the last record are expected to be zero, and a non-zero byte
			// is only logged before writing over it.
			ByteBuffer buf = getWriteBuffer();
			buf.mark();
			int len = 100;
			if (buf.remaining() < len) {
				len = buf.remaining();
			}
			for (int i = 0; i < len; i++) {
				byte ch = buf.get(buf.position() + i);
				if (ch != 0) {
					_Logger.error(toString(), new IOException("将覆盖数据[" + i + "+" + m_WriteOffset + "]"));
					break;
				}
			}
			// The new record starts where the write position is; restartRecord and cancelRecord
			// rewind back to it.
			m_RecordOffset = m_WriteOffset;
			RecordOutputStream out = new RecordOutputStream(this, part);
			m_OutStream = new WeakReference<RecordOutputStream>(out);
			m_LastAccess = _Tick.getTicker();
			return out;
		}
	}

	/**
	 * Only the current writer may restart; the write position goes back to the record start and
	 * the window is dropped so the next write remaps there.
	 */
	void restartRecord(RecordOutputStream out) throws IOException {
		synchronized (getWriteLock()) {
			m_LastAccess = _Tick.getTicker();
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null == exist || exist.get() != out) {
				// 不应该对不上号啊
				throw new IOException("不应该对不上号啊：" + (null == exist ? "<null>" : exist.get()) + "/" + out);
			}
			m_WriteBuffer = null;
			m_WriteOffset = m_RecordOffset;
		}
	}

	/*
	 * 将in记录写到本桶开头，成功后截去其后的内容。
	 */
	public String rewrite(RecordInputStream in) throws IOException {
		// Fails at once, without waiting, if a writer holds the slot. The old record end is saved
		// first so that a failure can restore it.
		Object lock = getWriteLock();
		synchronized (lock) {
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null != exist && null != exist.get()) {
				throw new ConflictException("上个输出流未关闭，不允许并发写入 " + exist.get());
			}
			m_LastAccess = _Tick.getTicker();

			if (m_RecordOffset < 0) {
				RecordInputStream ri = getLastRecord();
				if (null != ri) {
					ri.close();
				}
				m_WriteBuffer = null;
			}
			int recordOffset = m_RecordOffset;
			RecordOutputStream out = null;
			try {
				// A slot holder is needed because finishRecord and cancelRecord insist that the
				// passed stream matches m_OutStream.
				out = new RecordOutputStream(null);
				m_OutStream = new WeakReference<RecordOutputStream>(out);
				// Both offsets go to zero and the window is dropped, so getWriteBuffer maps from
				// the start of the file.
				m_WriteOffset = 0;
				m_RecordOffset = 0;
				m_WriteBuffer = null;

				ByteBuffer buf = getWriteBuffer();
				int len = in.getRecordLength();
				int offset = in.getRecordStart();
				// Copies straight from the source bucket's file into the mapped window, at most
				// the window's remaining bytes per step; a non-positive read ends the loop and
				// whatever was copied is finished as the record.
				while (len > 0) {
					buf = getWriteBuffer();
					int n = buf.remaining();
					if (n > len) {
						n = len;
					}
					n = in.getBucket().directRead(buf, offset, n);
					if (n <= 0) {
						break;
					}
					m_WriteOffset += n;
					len -= n;
					offset += n;
				}

				String id = finishRecord(out);
				out = null;
				return id;
			} finally {
				// out is null only after finishRecord succeeded; then the file is forced and
				// truncated to the end of the rewritten record. Otherwise offsets return to the
				// saved end and the slot is freed.
				if (null == out) {
					flush();
					trim();
				} else {
					m_RecordOffset = recordOffset;
					m_WriteOffset = recordOffset;
					cancelRecord(out);
				}
			}
		}
	}

	/**
	 * Magnitude of MMAP_PAGE_SIZE, so the default -1024 gives 1024; zero gives 4096.
	 */
	public int getReadBufferSize() {
		int size = getReadAlignSize();
		if (size > 0) {
			return size;
		} else if (size < 0) {
			return -size;
		} else {
			return 4096;
		}
	}

	private int getReadAlignSize() {
		return MMAP_PAGE_SIZE;
	}

	/**
	 * Window size grows with the data already written, e.g. 2 MB of records gives 32 KB windows
	 * and 100 KB gives 8 KB; if size() fails it is treated as 0.
	 */
	private int getWriteAlignSize() {
		int size;
		try {
			size = size();
		} catch (IOException e) {
			size = 0;
		}
		if (size > 10 * 1024 * 1024/* 10MB */) {
			return 64 * 1024;
		} else if (size > 1024 * 1024/* 1MB */) {
			return 32 * 1024;
		} else if (size > 128 * 1024/* 0.125MB */) {
			return 16 * 1024;
		} else if (size > 8 * 1024) {
			return 8 * 1024;
		} else {
			return 4 * 1024;
		}
	}

	public int getRecordOffset() {
		return m_RecordOffset;
	}

	public int getWriteOffset() {
		return m_WriteOffset;
	}

	/**
	 * 直接读取buf中position的偏移为offset的数据块
	 * 
	 * @param buffer
	 * @param offset
	 * @param len
	 * @return >0 read bytes or <=0: nothing.
	 * @throws IOException
	 */
	public int directRead(ByteBuffer buffer, int offset, int len) throws IOException {
		// Reads at most len bytes from file position offset into buffer at its current position.
		// The caller must leave len bytes of capacity after the position; the original limit is
		// restored. Returns the channel's count, -1 at end of file.
		synchronized (getWriteLock()) {
			m_LastAccess = _Tick.getTicker();
			RandomAccessFile rf = open();
			FileChannel fc = rf.getChannel();
			if (!fc.isOpen()) {
				m_RawFile = null;
				rf.close();
				throw new ClosedChannelException();
			}
			int ret;
			int limit = buffer.limit();
			buffer.limit(buffer.position() + len);
			ret = fc.read(buffer, offset);
			buffer.limit(limit);
			return ret;
		}
	}

	/**
	 * Returns a buffer positioned at offset. probably is the number of bytes the caller expects to
	 * need after offset, used only in the heap-buffer mode.
	 */
	protected ByteBuffer read(int offset, int probably) throws IOException {
		synchronized (getWriteLock()) {
			m_LastAccess = _Tick.getTicker();
			ByteBuffer buf = m_ReadBuffer;
			// A hit returns a duplicate so callers moving its position do not disturb the cached
			// window.
			if (null != buf && offset >= m_ReadOffset && offset < m_ReadOffset + m_ReadSize) {
				buf = buf.duplicate();
				buf.limit(m_ReadSize);
				buf.rewind();
				buf.position(offset - m_ReadOffset);
				return buf;
			} else {
				int alignSize = getReadAlignSize();
				// Mapped mode: offset is rounded down to the window size and the window is cut at
				// the known end, e.g. size 1024, offset 2100 maps 2048..3072 with position 52.
				if (alignSize >= 0) {
					int mod = 0;
					if (alignSize > 0) {
						mod = offset % alignSize;
						if (mod > 0) {
							offset = (offset / alignSize) * alignSize;
						}
						if (offset + alignSize > size()) {
							alignSize = size() - offset;
						}
					} else {
						alignSize = getReadBufferSize();
					}

					RandomAccessFile rf = open();
					FileChannel fc = rf.getChannel();
					if (!fc.isOpen()) {
						m_RawFile = null;
						rf.close();
						throw new ClosedChannelException();
					}
					buf = fc.map(FileChannel.MapMode.READ_ONLY, offset, alignSize);
					if (mod > 0) {
						buf.position(mod);
					}
				} else {
					RandomAccessFile rf = open();
					FileChannel fc = rf.getChannel();
					if (!fc.isOpen()) {
						m_RawFile = null;
						rf.close();
						throw new ClosedChannelException();
					}
					buf = ByteBuffer.allocate(getReadBufferSize());
					buf.clear();

					// Heap mode places offset so the window ends at offset+probably: buffer 1024,
					// probably 100, offset 5000 reads from 4076 and sets position 924. Near the
					// file start the read begins at 0 and the position equals the original offset.
					if (probably > 0 && buf.limit() > probably) {
						int fix = buf.limit() - probably;
						offset -= fix;
						if (offset < 0) {
							fix += offset;
							offset = 0;
						}
						fc.read(buf, offset);
						buf.flip();
						buf.position(fix);
					} else {
						fc.read(buf, offset);
						buf.flip();
					}
				}
				// The cached start is the adjusted start of the window, not the offset asked for.
				m_ReadOffset = offset;
				m_ReadSize = buf.limit();
				m_ReadBuffer = buf;
				m_ReadCount++;
				return buf;
			}
		}
	}

	/**
	 * Refuses while a writer is open. m_RecordOffset is left alone, so a reopened bucket keeps its
	 * known end.
	 */
	public void close() throws IOException {
		synchronized (getWriteLock()) {
			WeakReference<RecordOutputStream> out = m_OutStream;
			if (null != out && null != out.get()) {
				throw new IOException("输出流未关闭，不能关闭桶 " + this);
			}
			m_ReadBuffer = null;

			RandomAccessFile rawFile = m_RawFile;

			ByteBufferInputStream.cleanDirectBuffer(m_WriteBuffer);
			m_WriteBuffer = null;
			m_OutStream = null;
			m_LastAccess = _Tick.getTicker();
			if (null == rawFile) {
				return;
			}
			m_RawFile = null;
			rawFile.close();
		}
	}

	/**
	 * Drops the read cache always, but releases the write window only when no writer is open.
	 */
	public void freeUp() {
		synchronized (getWriteLock()) {
			WeakReference<RecordOutputStream> out = m_OutStream;
			m_ReadBuffer = null;
			if (null != out && null != out.get()) {
				return;
			}
			ByteBufferInputStream.cleanDirectBuffer(m_WriteBuffer);
			m_WriteBuffer = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Throws, like close, if a writer is still open.
		close();
	}

	@Override
	public String toString() {
		return toString(new StringBuilder(128)).toString();
	}

	public StringBuilder toString(StringBuilder sb) {
		// Writeable buckets report the live file length; read-only ones report the length from
		// construction.
		long size = m_Size;
		if (isWriteable()) {
			RandomAccessFile zipFile = m_RawFile;
			if (null != zipFile) {
				try {
					size = zipFile.length();
				} catch (IOException e) {
					size = m_File.length();
				}
			} else {
				size = m_File.length();
			}
		}
		// rf prints T when no file handle is open, i.e. when the bucket is on standby.
		sb.append("{id:").append(m_BucketId).append(",sz:").append(size).append(",w:")
			.append(isWriteable() ? 'T' : 'F')
			.append(",rf:").append(null == m_RawFile ? 'T' : 'F')
			.append(",r-c:").append(m_ReadCount)
			.append(",w-c:").append(m_WriteCount).append(",f:").append(m_File)
			.append("}");
		return sb;
	}

	/**
	 * Truncates the file to the end of the last finished record, removing the zero padding left by
	 * mapped windows. Only runs while the file is open and no writer is active; a failed
	 * truncation is only logged.
	 */
	protected void trim() throws IOException {
		synchronized (getWriteLock()) {
			if (!isWriteable()) {
				throw new IOException("只读桶 " + this);
			}
			WeakReference<RecordOutputStream> out = m_OutStream;
			if (null != out && null != out.get()) {
				throw new IOException("输出流未关闭，不能修整桶文件大小 " + this);
			}
			RandomAccessFile rawFile = m_RawFile;
			if (null == rawFile) {
				return;
			}
			int size = (int) (0x7fffffff & rawFile.length());
			// A record end of 0 or at/after the current length leaves the file untouched.
			if (m_RecordOffset > 0 && m_RecordOffset < size) {
				try {
					rawFile.setLength(m_RecordOffset);
					_Logger.info("修整桶文件大小：" + size + "=>" + m_RecordOffset);
				} catch (IOException e) {
					_Logger.error("修整桶文件大小失败（通常发生在windows）：" + size + "=>" + m_RecordOffset,
						e);
				}
			}
		}
	}

	/**
	 * Read-only: length at construction. Writeable: the raw file length until the record end is
	 * known, afterwards the end of the last finished record, which can be shorter than the file.
	 */
	public int size() throws IOException {
		if (!isWriteable()) {
			return m_Size;
		} else if (m_RecordOffset < 0) {
			return (int) (0x7fffffff & open().length());
		} else {
			return m_RecordOffset;
		}
	}

	public void flush() throws IOException {
		synchronized (getWriteLock()) {
			RandomAccessFile rawFile = m_RawFile;
			if (null == rawFile || !isWriteable()) {
				return;
			}
			m_LastAccess = _Tick.getTicker();
			// Forces file content only (force(false)), and only when a handle is already open.
			open().getChannel().force(false);
		}
	}

	/**
	 * The bucket itself is the monitor; finishRecord notifies on it to wake writers waiting in
	 * openRecord or transfer.
	 */
	public Object getWriteLock() {
		return this;
	}

	/**
	 * @param idleTime
	 * @return true 文件已关闭（待用）
	 */
	public boolean standby(int idleTime) {
		// With m_LastAccess 100, idleTime 30 and ticker 131 the file is closed. A bucket with an
		// open writer keeps its file; the result is true whenever the file ends up closed.
		if (null != m_RawFile && m_LastAccess + idleTime < _Tick.getTicker()) {
			m_ReadBuffer = null;
			WeakReference<RecordOutputStream> out = m_OutStream;
			if (null == out || null == out.get()) {
				try {
					close();
					if (_Logger.isTraceEnabled()) {
						_Logger.info("已转为待用：" + this);
					}
				} catch (IOException e) {
					_Logger.warn(toString(), e);
				}
				return true;
			}
		}
		return null == m_RawFile ? true : false;
	}

	public boolean isStandby() {
		return null == m_RawFile ? true : false;
	}

	/**
	 * The fast path returns the current window without locking while it still has room. Otherwise
	 * it locates the record end if needed and maps a new READ_WRITE window, which the channel
	 * extends the file to cover.
	 */
	protected ByteBuffer getWriteBuffer() throws IOException {
		ByteBuffer buf = m_WriteBuffer;
		if (null != buf && buf.hasRemaining()) {
			return buf;
		}
		synchronized (getWriteLock()) {
			if (m_RecordOffset < 0) {
				RecordInputStream ri = getLastRecord();
				if (null != ri) {
					ri.close();
				}
				m_WriteBuffer = null;
			}
			buf = m_WriteBuffer;
			if (null != buf && buf.hasRemaining()) {
				return buf;
			}
			RandomAccessFile rf = open();
			FileChannel fc = rf.getChannel();
			if (!fc.isOpen()) {
				m_RawFile = null;
				rf.close();
				throw new ClosedChannelException();
			}
			checkEnoughSpace();
			int alignSize = getWriteAlignSize();
			int offset = 0;
			int mapPosition = m_WriteOffset;
			// With 32 KB windows and write offset 70000 the map starts at 65536 and the position
			// is 4464.
			if (mapPosition > 0) {
				offset = mapPosition % alignSize;
				if (offset > 0) {
					mapPosition = (mapPosition / alignSize) * alignSize;
				}
			} else {
				mapPosition = 0;
			}
			// The exhausted window is released before its replacement is mapped.
			ByteBufferInputStream.cleanDirectBuffer(buf);
			buf = fc.map(FileChannel.MapMode.READ_WRITE, mapPosition, alignSize);
			if (offset > 0) {
				buf.position(offset);
			}
			m_WriteBuffer = buf;
			m_WriteCount++;
			return buf;
		}
	}

	/**
	 * 检查是否有足够的空间支持写入。
	 * 
	 * @throws LowDiskSpaceException
	 *             如果空间不够，终止写入
	 */
	protected void checkEnoughSpace() throws LowDiskSpaceException {
	}

	/**
	 * Advances m_WriteOffset with the buffer so both keep pointing at the same byte.
	 */
	protected void write(byte b) throws IOException {
		getWriteBuffer().put(b);
		m_WriteOffset += 1;
	}

	protected void write(byte[] b, int off, int len) throws IOException {
		synchronized (getWriteLock()) {
			m_LastAccess = _Tick.getTicker();
			ByteBuffer buf = getWriteBuffer();
			int remaining = buf.remaining();
			// When the window is too small the remainder is written recursively after a new window
			// is mapped, e.g. 25 bytes with 10 left writes 10 then 15.
			if (remaining >= len) {
				buf.put(b, off, len);
				m_WriteOffset += len;
			} else {
				buf.put(b, off, remaining);
				m_WriteOffset += remaining;
				write(b, off + remaining, len - remaining);
			}
		}
	}

	/**
	 * Writes the UTF-8 bytes and a zero terminator; text Misc.isEmpty reports as empty becomes
	 * just the terminator. Returns the bytes written.
	 */
	protected int writeUtf8(String text) throws IOException {
		if (!Misc.isEmpty(text)) {
			byte[] bytes = text.getBytes("utf-8");
			write(bytes, 0, bytes.length);
			write((byte) 0);
			return bytes.length + 1;
		} else {
			write((byte) 0);
			return 1;
		}
	}

	/**
	 * Little-endian: 0x01020304 is written as 04 03 02 01.
	 */
	protected void writeInt32(int v) throws IOException {
		write((byte) (v >>> 0 & 0xFF));
		write((byte) (v >>> 8 & 0xFF));
		write((byte) (v >>> 16 & 0xFF));
		write((byte) (v >>> 24 & 0xFF));
	}

	/**
	 * Appends the trailer, frees the writer slot and returns the record id; fails with
	 * ConflictException if out is not the current writer.
	 */
	protected String finishRecord(RecordOutputStream out) throws IOException {
		Object lock = getWriteLock();
		synchronized (lock) {
			m_LastAccess = _Tick.getTicker();
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null == exist || exist.get() != out) {
				// 不应该对不上号啊：
				throw new ConflictException("不应该对不上号啊[" + (null == exist ? "<null>" : exist.get()) + "/"
					+ out + "]");
			}
			// Body length; an empty body is logged but still finished.
			int offset = m_WriteOffset - m_RecordOffset;
			if (offset < 1) {
				_Logger.error("不可能吧：" + this);
			}
			writeInt32(offset/* size */);

			StringBuilder sb = new StringBuilder(28);
			sb.append(m_BucketId).append(SEPARATOR);
			// The id's offset is the position right after the int32 length, e.g. record start
			// 0x100 with 0x20 body bytes gives 0x124.
			Misc.toHex(m_WriteOffset, sb);
			String id = sb.toString();

			write(SIGNATURE_END, 0, SIGNATURE_END.length);
			sb.setLength(0);
			// The etag holds the timestamp, the hex record start, and the hex length up to and
			// including SIGNATURE_END.
			TimeUtil.formatTimestamp(TimeUtil.currentTimeMillis(), sb);
			sb.append(SEPARATOR);
			Misc.toHex(m_RecordOffset, sb);
			sb.append(SEPARATOR_SIZE);
			Misc.toHex(m_WriteOffset - m_RecordOffset, sb);
			String etag = sb.toString();

			writeUtf8(etag);

			exist.clear();
			// Size covers body and full trailer; after this the record end moves past the etag,
			// ready for the next record.
			int size = m_WriteOffset - m_RecordOffset;
			m_RecordOffset = m_WriteOffset;
			m_OutStream = null;

			sb.setLength(0);
			sb.append(id).append(SEPARATOR_SIZE);
			Misc.toHex(size, sb);
			// Final id is bucketId~offset|size, e.g. ab~124|3f.
			id = sb.toString();

			// A cached read window reaching near the newly written region is dropped so it cannot
			// hold stale bytes.
			if (null != m_ReadBuffer && m_ReadOffset + m_ReadSize + size >= m_RecordOffset) {
				m_ReadBuffer = null;
				m_ReadSize = 0;
			}

			lock.notifyAll();
			return id;
		}
	}

	/**
	 * A stream that is not the current writer is only logged. Otherwise the write position goes
	 * back to the record start and the window is dropped, so the cancelled bytes are overwritten
	 * by the next record.
	 */
	protected void cancelRecord(RecordOutputStream out) throws IOException {
		synchronized (getWriteLock()) {
			m_LastAccess = _Tick.getTicker();
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null == exist || exist.get() != out) {
				_Logger.warn(toString(), new IOException("取消时不应该对不上号啊："
					+ (null == exist ? "<null>" : exist.get()) + "/" + out));
				return;
			}

			String msg = "记录被取消[" + m_RecordOffset + "," + m_WriteOffset + "]" + out;

			m_WriteOffset = m_RecordOffset;
			m_OutStream = null;
			m_WriteBuffer = null;
			_Logger.warn(msg);
		}
	}

	/*
	 * 将in记录复制到此桶来，返回新记录的id。
	 */
	public String transfer(String part, RecordInputStream in, int timeout) throws IOException {
		// Waits for the writer slot the same way openRecord does, then copies in's bytes as a new
		// record at the current end.
		Object lock = getWriteLock();
		synchronized (lock) {
			WeakReference<RecordOutputStream> exist = m_OutStream;
			if (null != exist && null != exist.get()) {
				if (timeout <= 0) {
					throw new ConflictException("上个输出流未关闭，不允许并发写入 " + exist.get());
				} else {
					long ts = TimeUtil.currentTimeMillis();
					int interval = 0;
					try {
						do {
							lock.wait(timeout - interval);
							interval = (int) (TimeUtil.currentTimeMillis() - ts);
							exist = m_OutStream;
						} while (timeout > interval && null != exist && null != exist.get());
					} catch (InterruptedException e) {
						throw new InterruptedIOException(e.toString());
					}
					if (null != exist && null != exist.get()) {
						throw new ConflictException("上个输出流未关闭，已等了[" + interval + "]ms " + exist.get());
					} else {
						_Logger.trace("等到啦[{}/{}]", interval, timeout);
					}
				}
			}

			m_LastAccess = _Tick.getTicker();

			// Fetching the window first also locates the record end when it is still unknown,
			// before the record start is taken.
			ByteBuffer buf = getWriteBuffer();
			m_RecordOffset = m_WriteOffset;
			RecordOutputStream out = new RecordOutputStream(part);
			m_OutStream = new WeakReference<RecordOutputStream>(out);
			int len = in.getRecordLength();
			int offset = in.getRecordStart();
			while (len > 0) {
				buf = getWriteBuffer();
				int n = buf.remaining();
				if (n > len) {
					n = len;
				}
				n = in.getBucket().directRead(buf, offset, n);
				if (n <= 0) {
					break;
				}
				m_WriteOffset += n;
				len -= n;
				offset += n;
			}
			return finishRecord(out);
		}
	}

	/**
	 * Accumulates the total size of record ids and keeps the smallest and largest id seen.
	 */
	public static class RecordStat {

		public String min;
		public String max;
		public long real;

		public void stat(String recordId) {
			if (Misc.isEmpty(recordId)) {
				return;
			}
			// Ids without a size part add nothing to real.
			int size = getSize(recordId);
			if (size > 0) {
				real += size;
			}
			String bid = getBucketId(recordId);
			String offset = getOffsetId(recordId);
			if (null == min || compareTo(min, bid, offset) > 0) {
				min = recordId;
			}
			if (null == max || compareTo(max, bid, offset) < 0) {
				max = recordId;
			}
		}

		/**
		 * Compares bucket part, then offset part, shorter string first and then lexicographically,
		 * which orders hex numbers without leading zeros: ff comes before 100.
		 */
		private int compareTo(String id, String bucket, String offset) {
			String part = getBucketId(id);
			int ret = part.length() - bucket.length();
			if (0 == ret) {
				ret = part.compareTo(bucket);
				if (0 == ret) {
					part = getOffsetId(id);
					ret = part.length() - offset.length();
					if (0 == ret) {
						ret = part.compareTo(offset);
					}
				}
			}
			return ret;
		}

		@Override
		public String toString() {
			if (0 == real && null == min && null == max) {
				return "{real:0}";
			}
			StringBuilder sb = new StringBuilder(64);
			sb.append("{real:");
			Bytes.formatHumanReadable(sb, real);
			if (null != min && null != max) {
				// Range is the distance between the positions of the largest and smallest ids.
				long range = getPostion(max) - getPostion(min);
				sb.append(",range:");
				Bytes.formatHumanReadable(sb, range);
			}
			if (null != min) {
				sb.append(",min:").append(min);
			}
			if (null != max) {
				sb.append(",max:").append(max);
			}

			sb.append("}");
			return sb.toString();
		}
	}

	/**
	 * A byte span with begin and end positions.
	 */
	public static class RecordRange {

		public final long begin;
		public final long end;

		public long getBegin() {
			return begin;
		}

		public long getEnd() {
			return end;
		}

		public long size() {
			// Negative or reversed bounds give 0.
			if (begin < 0 || end < 0 || begin > end) {
				return 0;
			}
			return end - begin;
		}

		public boolean isVaild() {
			if (begin < 0 || end < 0 || end < begin) {
				return false;
			}
			return true;
		}

		public RecordRange(long begin, long end) {
			this.begin = begin;
			this.end = end;
		}

		@Override
		public String toString() {
			return new StringBuilder("{begin:").append(begin).append(",end:").append(end)
				.append(",size:")
				.append(end - begin).append("}").toString();
		}

		/**
		 * Parses bucket as hex and splits the rest at the size separator only, not at a second
		 * SEPARATOR. Without a size part the size defaults to the computed offset; the start is
		 * the end minus the size, clamped at 0.
		 */
		public static RecordRange valueOf(String recordId) {
			if (null == recordId) {
				return null;
			}
			int idx = recordId.indexOf(SEPARATOR);
			if (idx > 0) {
				long bucket = Misc.parseLongHex(recordId.substring(0, idx), -1, -1L);
				if (bucket >= 0) {
					int end = recordId.indexOf(SEPARATOR_SIZE, idx + 1);
					if (end < 1) {
						end = recordId.length();
					}
					int size = -1;
					int offset = Misc.parseHex(recordId.substring(idx + 1, end), -1, -1);
					if (end < recordId.length()) {
						size = Misc.parseHex(recordId.substring(end + 1), -1, -1);
					}
					offset = offset + 2 + end + 1;
					if (size < 0) {
						size = offset;
					}
					long recordEnd = bucket + offset;
					return new RecordRange(recordEnd < size ? 0 : recordEnd - size,
						recordEnd);
				}
			}
			return null;
		}
	}

	public final static int OFFSET_RECORD = 0;
	public final static int OFFSET_BEGIN = 1;
	public final static int OFFSET_END = 2;
	public final static int OFFSET_BUCKET = 3;
}
