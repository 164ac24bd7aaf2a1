/*
 * Collects a sequence of records in one in-memory buffer. Each record is addressed by the stream
 * id, a tilde and the record's start offset in hex. A caller calls openRecord, writes the record's
 * bytes through the returned stream (this object itself), then calls close. Close publishes the
 * record's start so getRecordId can name it. zip compresses the whole buffer with raw deflate and
 * then drops it, after which writes, getBytes and openRecord throw EOFException.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.BytesOutputStream;
import com.norsato.tern.util.Misc;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class OssAppend extends OutputStream {

    String m_Id;
    /**
     * m_RecordOffset holds the start of the last completed record, or -1 while a record is open;
     * m_WriteOffset holds the start of the record most recently opened.
     */
    int m_RecordOffset, m_WriteOffset;
    BytesOutputStream m_Out;

    public OssAppend(String id) {
        this(id, 128);
    }

    /**
     * size is the initial buffer capacity; the record offset starts at 0, so getRecordId called
     * before any record names offset 0.
     */
    protected OssAppend(String id, int size) {
        m_Out = new BytesOutputStream(size);
        m_Id = id;
        m_WriteOffset = m_Out.size();
        m_RecordOffset = 0;
    }

    public String getId() {
        return m_Id;
    }

    /**
     * Fails while a record is open, because its start is published only at close. Example: after a
     * first record of 10 bytes, openRecord sets the write offset to 10 and close publishes it, so
     * the id ends with ~ and the hex form of 10.
     */
    public String getRecordId() throws IOException {
        int offset = m_RecordOffset;
        if (offset < 0) {
            throw new IOException("未完成 " + this);
        }
        return getId() + "~" + Misc.toHex(offset);
    }

    public synchronized Bytes getBytes() throws IOException {
        ensureOpen();
        return m_Out.getBytes();
    }

    public int size() {
        return m_Out.size();
    }

    /**
     * Returns the text before the last tilde, or null when there is none; OssRead.getFileId uses
     * the same logic.
     */
    public static String getFileId(String id) {
        int idx = id.lastIndexOf('~');
        if (-1 == idx) {
            return null;
        }
        return id.substring(0, idx);
    }

    /**
     * Only one record may be open at a time; a second call before close throws. It returns this
     * object, so the caller's close ends the record and not the buffer.
     */
    public synchronized OutputStream openRecord() throws IOException {
        ensureOpen();
        if (m_RecordOffset >= 0) {
            m_WriteOffset = m_Out.size();
            m_RecordOffset = -1;
            return this;
        }
        throw new IOException("重复打开 " + this);
    }

    @Override
    public synchronized void close() throws IOException {
        ensureOpen();
        if (m_RecordOffset >= 0) {
            return;
        }
        m_RecordOffset = m_WriteOffset;
    }

    private void ensureOpen() throws IOException {
        if (m_Out == null) {
            throw new EOFException("已结束" + this);
        }
    }

    public synchronized void write(int b) throws IOException {
        ensureOpen();
        m_Out.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        m_Out.write(b, off, len);
    }

    /**
     * Uses compression level 4 with nowrap set, which gives raw deflate without a zlib header, so
     * the data must be inflated the same way. The output buffer starts at the raw size.
     */
    public synchronized Bytes zip() throws IOException {
        long t = 0;
        if (OssApi._Logger.isTraceEnabled()) {
            t = System.currentTimeMillis();
        }
        Bytes raw = getBytes();
        final int size = raw.getSize();
        BytesOutputStream out = new BytesOutputStream(raw.getSize());
        Deflater deflater = new Deflater(4, true);
        OutputStream def = new DeflaterOutputStream(out, deflater);
        def.write(raw.getBytes(), raw.getOffset(), raw.getSize());
        raw = null;
        def.close();
        def = null;
        deflater.end();
        deflater = null;
        // Dropping the buffer ends the stream: later calls fail in ensureOpen, and toString
        // reports it as closed.
        m_Out = null;
        Bytes zip = out.getBytes();
        out = null;
        if (t > 0) {
            OssApi._Logger.trace("zip:" + (System.currentTimeMillis() - t) + "ms,size:" + size + ",zip-size:" + zip.getSize() + ",id:" + getId());
        }
        return zip;
    }

    @Override
    public String toString() {
        // Shows at most the first 100 bytes of the buffer.
        Bytes data = null == m_Out ? null : m_Out.getBytes();
        if (null == data) {
            return "{id:" + m_Id + ",record:" + m_RecordOffset + ",begin:" + m_WriteOffset + ",closed:}";
        }
        return "{id:" + m_Id + ",record:" + m_RecordOffset + ",begin:" + m_WriteOffset + ",count:" + data.getSize() + ",data:"
                + Bytes.toString(null, data.getBytes(), Math.min(data.getSize(), 100)) + "}";
    }
}
