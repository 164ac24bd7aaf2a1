/*
 * Reads one record of a Bucket by locating it from its end. The constructor parses a trailer
 * before a two-byte end signature (CRC32, block size and, for larger blocks, a data length). When
 * asked, it also reads a zero-terminated UTF-8 extra text after the signature. It then reads a
 * two-byte start signature that selects a raw or a deflate-compressed payload. Bytes come from the
 * inner RawInput, which fetches bucket windows through Bucket.read and clips them to the payload
 * range; compressed records pass through a lazily created Inflater. find scans backward from an
 * offset for an end signature and builds the stream there, and closing either the outer stream or
 * RawInput closes both.
 */
package com.norsato.tern.elfin;

import com.norsato.tern.io.SizedInputStream;
import com.norsato.tern.serialize.InvalidEncodingException;
import com.norsato.tern.util.ByteBufferInputStream;
import com.norsato.tern.util.Misc;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>从记录文件读取数据的流。</p>
 */
public class RecordInputStream extends InputStream {
    static final Logger _Logger = LoggerFactory.getLogger(RecordInputStream.class);

    final Bucket m_Bucket;
    /**
     * m_RecordStart and m_RecordLength come from the trailer, m_DataLength is the payload length
     * that available() works from, and m_ReadLength counts bytes handed out by the read methods.
     */
    int m_Crc32, m_DataLength, m_ReadLength, m_RecordStart, m_RecordLength;
    Inflater m_Inflater;
    /**
     * A non-null m_SingleByteBuf is what marks a record as compressed; m_InflateBuffer holds
     * compressed input and is nulled once inflation ends, so later reads return -1.
     */
    byte[] m_InflateBuffer, m_SingleByteBuf;
    RawInput m_Raw;
    String m_Extra;

    /**
     * endOfRecord is the bucket offset of the end signature, and the trailer fields are
     * little-endian. Example: endOfRecord 100 with block size 30 puts the CRC at 92, the block
     * size at 96, the data length at 88 and the start signature at 66 to 67, which gives a payload
     * range of 68 to 92.
     */
    public RecordInputStream(Bucket bucket, int endOfRecord, boolean extraInfo) throws java.io.IOException {
        m_Bucket = bucket;
        m_Raw = new RawInput(endOfRecord + 2);
        int at = endOfRecord - 4 - 4;
        // The window covers exactly the ten trailer bytes ending after the signature, because
        // m_EndPosition is endOfRecord + 2.
        m_Raw.seek(at, m_Raw.m_EndPosition - at);
        m_Crc32 = m_Raw.readInt32();
        int blocksize = m_Raw.readInt32();
        if (!m_Raw.checkSignature(Bucket.SIGNATURE_END)) {
            throw new InvalidEncodingException("无效的记录结束标识[" + endOfRecord + "] " + this);
        }
        //extra
        if (extraInfo) {
            // Extra text is read byte by byte after the end signature until a zero byte, the end
            // of data or 1024 bytes; the readable range is widened by up to 1024 bytes but never
            // past the bucket size.
            m_InflateBuffer = new byte[1024];
            m_Raw.m_EndData = m_Raw.m_EndData + m_InflateBuffer.length;//启发? 可能会超出文件结尾
            if (m_Raw.m_EndData > m_Bucket.size()) m_Raw.m_EndData = m_Bucket.size();
            m_Raw.m_EndPosition = m_Raw.m_EndData;//强制
            int ch = -1, at2 = 0;
            try {
                for (int fi = 0; fi < m_InflateBuffer.length; fi++) {
                    ch = m_Raw.read();
                    if (ch <= 0) break;
                    m_InflateBuffer[at2++] = (byte) ch;
                }
                if (at2 > 0) {
                    m_Extra = new String(m_InflateBuffer, 0, at2, "UTF-8");
                    // The record end moves past the text and its zero terminator; 5 text bytes
                    // followed by a zero after endOfRecord 100 give 100 + 2 + 5 + 1 = 108.
                    m_Raw.m_EndPosition = endOfRecord + 2 + at2;
                    if (ch == 0) m_Raw.m_EndPosition++;
                } else {
                    m_Extra = "";
                }
            } catch (UnsupportedEncodingException ioe) {
                m_Extra = "?";
                m_Raw.m_EndPosition = endOfRecord + 2;
            }
        }
        m_RecordLength = blocksize;
        // With block size 30 and endOfRecord 100 this gives 66, which is also where the start
        // signature is read below.
        m_RecordStart = endOfRecord - 4 - m_RecordLength;//Begin of Record - 1
        blocksize -= 4;
        // The data length field is read only when the original block size exceeds eight; otherwise
        // m_DataLength stays zero unless the raw branch sets it.
        if (blocksize > 4) {
            m_Raw.seek(at - 4, 4);
            m_DataLength = m_Raw.readInt32();
        }
        at -= blocksize;
        byte b1, b2;
        if ((at < 0) || (blocksize < 0)) {
            m_Extra = "";
            throw new InvalidEncodingException("无效的记录信息[" + endOfRecord + "](" + blocksize + ") " + this);
        }
        // A length of 0 lets the bucket choose how much to return; the window is clipped to
        // m_EndData, which at this point is still endOfRecord + 2 or the widened extra range.
        m_Raw.seek(at, 0);
        int m1 = m_Raw.read();
        int m2 = m_Raw.read();
        if ((m1 < 0) || (m2 < 0)) {
            throw new EOFException("很意外地结束：" + this);
        }
        b1 = (byte) m1;
        b2 = (byte) m2;
        int endData = at + blocksize;
        blocksize = blocksize - 2;
        // For a raw payload the data length is the payload size and the 1024-byte extra buffer is
        // dropped; for a compressed payload that buffer is kept and reused as inflate input.
        if (Bucket.SIGNATURE_RAW[0] == b1 || Bucket.SIGNATURE_RAW[1] == b2) {
            m_DataLength = blocksize;
            m_InflateBuffer = null;//Dont need.
        } else if (Bucket.SIGNATURE_GZIP[0] == b1 || Bucket.SIGNATURE_GZIP[1] == b2) {
            if (m_DataLength < blocksize) {
                _Logger.warn("压缩后更大[" + m_DataLength + "/" + blocksize + "]" + this);
            }
            // The shared marker only flags compression; getInflater replaces it with a private
            // array before any read writes into it.
            m_SingleByteBuf = MARK_GZIP;
        } else {
            StringBuilder sb = new StringBuilder(96);
            sb.append("无效的记录开始标识[").append(endOfRecord).append("](x");
            Misc.toHexFixed(b1, sb);
            Misc.toHexFixed(b2, sb);
            sb.append(") ");
            toString(sb);
            throw new InvalidEncodingException(sb.toString());
        }
        // After the two signature bytes the position sits at the payload start, so the buffer
        // limit and m_EndData stop reads at endData.
        m_Raw.setDataRange(blocksize, endData);
    }


    /**
     * Leaves m_Raw and every counter unset, so available() reports 0.
     */
    RecordInputStream(Bucket bucket) throws java.io.IOException {
        m_Bucket = bucket;
    }

    public int getRecordStart() {
        return m_RecordStart;
    }

    public int getRecordLength() {
        return m_RecordLength;
    }

    public int available() throws java.io.IOException {
        if (m_Raw == null) return 0;
        // The result is the data length minus the bytes already read, with the sign bit cleared.
        return Integer.MAX_VALUE & (m_DataLength - m_ReadLength);
    }

    public synchronized void close() throws java.io.IOException {
        if (m_Inflater != null) {
            m_Inflater.end();
            m_Inflater = null;
        }
        m_InflateBuffer = null;
        // m_Raw is nulled before raw.close(), so RawInput.close, which calls back here only while
        // still attached, does not recurse.
        RawInput raw = m_Raw;
        if (raw != null) {
            m_Raw = null;
            raw.close();
        }
    }

    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Returns null for raw records. The first call keeps any surviving extra buffer or else sizes
     * one to the bucket read buffer size capped at the data length, and uses a nowrap Inflater for
     * deflate data without a zlib header or trailer.
     */
    private Inflater getInflater() {
        if (m_SingleByteBuf == null) return null;
        if (m_Inflater == null) {
            if (m_InflateBuffer == null) {
                int bfSize = m_Bucket.getReadBufferSize();
                if (bfSize > m_DataLength) bfSize = m_DataLength;
                m_InflateBuffer = new byte[bfSize];
            }
            m_SingleByteBuf = new byte[1];
            m_Inflater = new Inflater(true);
        }
        return m_Inflater;
    }

    public boolean isGzip() {
        if (m_SingleByteBuf != null) {
            return true;
        }
        return false;
    }

    public InputStream buffered() {
        // Only compressed streams are wrapped, with a buffer of at most 4096 bytes.
        if (isGzip()) {
            return new BufferedInputStream(this, m_DataLength > 4096 ? 4096 : m_DataLength);
        }
        return this;
    }

    public int read() throws java.io.IOException {
        if (isGzip()) {
            // getInflater runs first, so the shared marker array is swapped out before the
            // one-byte read fills it.
            if (getInflater() == null
                    || 1 != read(m_SingleByteBuf, 0, 1)) return -1;
            m_ReadLength++;
            return m_SingleByteBuf[0] & 0xFF;
        }
        int ret = m_Raw.read();
        if (ret >= 0) m_ReadLength++;
        return ret;
    }

    public synchronized int read(byte[] b, int off, int len) throws java.io.IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        if (!isGzip()) {
            // Raw records read straight from the clipped bucket windows.
            int ret = m_Raw.read(b, off, len);
            if (ret > 0) m_ReadLength += ret;
            return ret;
        }
        final Inflater inflater = getInflater();
        if (m_InflateBuffer == null) return -1;
        try {
            int n;
            // inflate returns 0 when it needs input, has finished or needs a dictionary; the loop
            // refills from the payload until bytes come out.
            while ((n = inflater.inflate(b, off, len)) == 0) {
                if (inflater.finished() || inflater.needsDictionary()) {
                    // Finishing releases the inflater and nulls the input buffer, so every later
                    // call returns -1 at the check above.
                    inflater.end();
                    m_InflateBuffer = null;
                    return -1;
                }
                if (inflater.needsInput()) {
                    int ret = m_Raw.read(m_InflateBuffer, 0, m_InflateBuffer.length);
                    // Running out of payload before the deflate stream ends is reported as EOF
                    // rather than -1.
                    if (ret < 0) {
                        throw new EOFException("Unexpected end of ZLIB input stream");
                    }
                    inflater.setInput(m_InflateBuffer, 0, ret);
                }
            }
            m_ReadLength += n;
            return n;
        } catch (DataFormatException e) {
            String s = e.getMessage();
            throw new ZipException(s != null ? s : "Invalid ZLIB data format");
        }
    }

    /**
     * <p>返回数据长度？</p>
     * <p>这是个解压的概念，对于可能是压缩存储的记录块不好说。那就先返回"以为"存储的大小吧。</p>
     */
    public int getDataLength() {
        return m_DataLength;
    }

    /**
     * <p>返回总共占的数据空间大小。</p>
     */
    public int getBlockSize() {
        // The span runs from the payload start to the record end, including the trailer and any
        // extra text; in the constructor example it is 102 - 68 = 34.
        return getEndPosition() - getBeginPosition();
    }

    /**
     * 返回占用的数据空间的结束位置。
     */
    public int getEndPosition() {
        return m_Raw.m_EndPosition;
    }


    /**
     * 返回首标识和信息（版本属性等）头信息的其实部分，也就是预备数据的开始。
     */
    public int getBeginPosition() {
        return m_Raw.m_BeginData;
    }

    /**
     * <p>返回crc32值。</p>
     */
    public int getCrc32() {
        return m_Crc32;
    }

    public Bucket getBucket() {
        return m_Bucket;
    }

    public InputStream getRawInputStream() {
        return m_Raw;
    }

    /**
     * <p>获得Bucket向量记录的附加文本信息。</p>
     * <p>只有在创建的时候添加过记录附加信息，才能取出。</p>
     */
    public String getExtra() {
        return m_Extra;
    }

    /**
     * 找符合条件的记录。
     * @param alignZero 是否对齐非零字节。
     */
    public static RecordInputStream find(Bucket bucket, int at, boolean alignZero) throws java.io.IOException {
        // Scans backward from at in windows of the read buffer size; with at 10000 and 4096-byte
        // windows it reads 5904 to 10000, then 1808 to 5904, then 0 to 1808. Each end signature
        // found is tried as a record, a failed parse is logged and the scan goes on, and null
        // means none parsed.
        int firstNonZero = -1;
        byte b2, b1 = 0;
        final ByteBuffer buffer = ByteBuffer.allocate(bucket.getReadBufferSize());
        int bPos = at;
        while (bPos > 2) {
            buffer.clear();
            if (bPos >= buffer.capacity()) bPos -= buffer.capacity();
            else {
                buffer.limit(bPos);
                bPos = 0;
            }
            final int ret = bucket.directRead(buffer, bPos, buffer.limit());
            if (ret != buffer.limit()) {
                throw new IOException("期望[" + bPos + "+" + buffer.capacity() + "]但只读取到[" + ret + "]的数据" + bucket);
            }
            buffer.flip();
            for (int idx = buffer.limit() - 1; idx >= 0; idx--) {
                b2 = buffer.get(idx);
                // firstNonZero is two bytes past the highest non-zero byte below at, capped at the
                // bucket size; with alignZero the found record's end is stretched to it.
                if (-1 == firstNonZero && b2 != 0) {
                    firstNonZero = bPos + idx + 2;
                    if (firstNonZero > bucket.size())
                        firstNonZero = bucket.size();
                }
                // b1 holds the byte one position higher and carries across window boundaries, so a
                // signature split between two windows still matches.
                if (Bucket.SIGNATURE_END[1] == b1 && Bucket.SIGNATURE_END[0] == b2) {
                    try {
                        // Extra text is parsed only when alignZero is false.
                        RecordInputStream ret2 = new RecordInputStream(bucket, bPos + idx, !alignZero);
                        if (alignZero && firstNonZero > ret2.getEndPosition()) {
                            int old = ret2.m_Raw.m_EndPosition;
                            ret2.m_Raw.m_EndPosition = firstNonZero;
                            // Gaps of more than 60 bytes are logged at info level, smaller ones
                            // only at trace.
                            if (firstNonZero > old + 60) {
                                _Logger.info("对齐记录结束位置[" + old + "]到非零之后[" + firstNonZero + "](" + at + ")" + bucket);
                            } else if (_Logger.isTraceEnabled()) {
                                _Logger.trace("对齐记录结束位置[" + old + "]到非零之后[" + firstNonZero + "](" + at + ")" + bucket);
                            }
                        }
                        return ret2;
                    } catch (java.io.IOException ct) {
                        _Logger.warn("有结束符标识但非记录块[" + (bPos + idx) + "](" + at + ")" + bucket, ct);
                    }
                }
                b1 = b2;
            }
        }
        _Logger.warn("没找到记录 " + bucket);
        return null;
    }

    public String toString() {
        return toString(new StringBuilder(128)).toString();
    }

    public StringBuilder toString(StringBuilder sb) {
        // Appends the current read position and the end position in hex, any non-empty extra text
        // and the bucket description.
        sb.append("{pos:x");
        Misc.toHex(m_Raw.getPosition(), sb);
        sb.append(",end:x");
        Misc.toHex(m_Raw.m_EndPosition, sb);
        if (!Misc.isEmpty(m_Extra)) {
            sb.append(",extra:").append(m_Extra);
        }
        sb.append(",bucket:");
        m_Bucket.toString(sb);
        sb.append("}");
        return sb;
    }

    /**
     * One byte shared by all instances as the compressed marker; reads never write into it because
     * getInflater swaps it first.
     */
    protected static final byte[] MARK_GZIP = new byte[]{(byte) 0xFF};

    /**
     * m_BufferBegin is the bucket offset of index 0 of the current buffer, m_EndData bounds
     * payload reads, and m_EndPosition bounds seeks and marks the record end.
     */
    class RawInput extends ByteBufferInputStream implements SizedInputStream {
        int m_BufferBegin;
        int m_BufferEnd, m_BeginData, m_EndData;
        int m_EndPosition;

        RawInput(int endPosition) {
            super(null);
            m_EndPosition = endPosition;
            m_EndData = endPosition;
        }

        void setDataRange(int blocksize, int endData) {
            if (m_Buffer.remaining() > blocksize) {
                m_Buffer.limit(blocksize + m_Buffer.position());
            }
            m_EndData = endData;
            m_BeginData = m_EndData - blocksize;
        }

        public int getBlockSize() {
            return m_EndData - m_BeginData;
        }

        void setBuffer(ByteBuffer buffer) {
            m_Buffer = buffer;
        }

        void seek(int pos, int len) throws IOException {
            // A position inside the current buffer only moves the buffer position. Otherwise a new
            // window is fetched, which may start before pos, and its end is clipped to m_EndData;
            // seeking past m_EndPosition throws EOF.
            if (m_Buffer != null &&
                    (pos >= m_BufferBegin) &&
                    (pos < m_BufferBegin + m_Buffer.limit())) {
                m_Buffer.position(pos - m_BufferBegin);
            } else {
                if (pos > m_EndPosition) {
                    throw new java.io.EOFException("超出范围[" + pos + ">" + m_EndPosition + "]");
                }
                ByteBuffer buf = RecordInputStream.this.m_Bucket.read(pos, len);
                m_Buffer = buf;
                m_BufferBegin = pos - m_Buffer.position();
                m_BufferEnd = pos + m_Buffer.remaining();
                if (m_BufferEnd > m_EndData) {
                    m_BufferEnd = m_EndData;
                    m_Buffer.limit(m_Buffer.position() + m_BufferEnd - pos);
                }
            }
        }

        int getPosition() {
            return m_BufferBegin + ((m_Buffer == null) ? 0 : m_Buffer.position());
        }

        private final int readByte() throws IOException {
            int v = read();
            if (-1 == v) {
                throw new EOFException("记录数据异常结束");
            }
            return v & 0xFF;
        }

        private int readInt32() throws IOException {
            // Little-endian: bytes 1E 00 00 00 yield 30.
            int v = readByte();
            v |= readByte() << 8;
            v |= readByte() << 16;
            v |= readByte() << 24;
            return v;
        }

        boolean checkSignature(byte[] sig) throws IOException {
            int m1 = read();
            int m2 = read();
            if ((m1 < 0) || (m2 < 0)) {
                throw new EOFException("很意外地碰到流结束：" + this);
            }
            byte b1 = (byte) m1;
            byte b2 = (byte) m2;
            return sig[0] == b1 && sig[1] == b2;
        }

        protected boolean fillBuffer() throws IOException {
            // When the buffer is drained, the next window is fetched from the old window's end
            // until m_EndData is reached, after which reads see end of stream.
            if (m_Buffer.remaining() > 0) {
                return true;
            }
            if (m_BufferEnd >= m_EndData) {
                return false;
            }
            seek(m_BufferEnd, 0);
            return true;
        }

        public void close() throws IOException {
            super.close();
            // Closing the raw stream directly also closes the outer stream; the identity check
            // keeps the two close methods from calling each other endlessly.
            if (this == RecordInputStream.this.m_Raw) {
                RecordInputStream.this.m_Raw = null;
                RecordInputStream.this.close();
            }
        }

        public long length() throws IOException {
            // The length is the payload range, not the whole record.
            return getBlockSize();
        }
    }
}
