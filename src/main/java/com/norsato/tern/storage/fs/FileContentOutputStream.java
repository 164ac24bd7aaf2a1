/*
 * Writes to a file through a 4096-byte buffer while updating a CRC32 over every byte the caller
 * passes in. Because of this, getCrc covers buffered bytes that have not yet been flushed. The
 * file is opened in "rwd" mode, so content writes reach the device synchronously. close flushes
 * and then closes the file. cancel closes without flushing and deletes the file. seek flushes
 * first, so buffered bytes are written at the old position.
 */
package com.norsato.tern.storage.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * 带缓冲并计算 CRC 的文件写入流。
 */
public class FileContentOutputStream extends OutputStream {
    RandomAccessFile m_Access;
    final byte[] m_Buffer;
    int m_Pointer;
    final File m_File;

    public FileContentOutputStream(File file) throws FileNotFoundException {
        m_Access = new RandomAccessFile(file, "rwd");
        m_File = file;
        m_Buffer = new byte[4096];
        m_Crc = new CRC32();
    }

    @Override
    public void close() throws IOException {
        // Makes close idempotent: a second call returns without doing anything.
        if (m_Access == null) return;
        flush();
        m_Access.close();
        m_Access = null;
    }

    @Override
    public void write(int b) throws IOException {
        if (m_Pointer >= m_Buffer.length) flush();
        m_Crc.update((byte) b);
        m_Buffer[m_Pointer++] = (byte) b;
    }

    @Override
    public void write(byte[] bts, int off, int len) throws IOException {
        // Large writes into an empty buffer go straight to the file; for example, an 8192-byte
        // write bypasses the buffer entirely.
        if (len >= m_Buffer.length && m_Pointer == 0) {
            m_Crc.update(bts, off, len);
            m_Access.write(bts, off, len);
            return;
        }
        final int rem = m_Buffer.length - m_Pointer;
        if (len <= rem) {
            m_Crc.update(bts, off, len);
            System.arraycopy(bts, off, m_Buffer, m_Pointer, len);
            m_Pointer += len;
            return;
        }
        // Fills the buffer, flushes it, then recurses. For example, with m_Pointer at 4000 and len
        // 200, rem is 96, and the remaining 104 bytes go into the now-empty buffer.
        m_Crc.update(bts, off, rem);
        System.arraycopy(bts, off, m_Buffer, m_Pointer, rem);
        m_Pointer += rem;
        flush();
        write(bts, (off + rem), len - rem);
    }

    @Override
    public void flush() throws IOException {
        if (m_Pointer > 0) {
            m_Access.write(m_Buffer, 0, m_Pointer);
            m_Pointer = 0;
        }
    }

    public void seek(long pos) throws IOException {
        flush();
        m_Access.seek(pos);
    }

    /**
     * 终止文件写入，并删除文件。
     */
    public void cancel() throws IOException {
        // Any bytes still in the buffer are discarded rather than written.
        if (m_Access == null) throw new IOException("流已关闭");
        m_Access.close();
        m_Access = null;
        m_File.delete();
    }

    public File getFile() {
        return m_File;
    }

    public long length() {
        // Reads the size on disk, so bytes that are still buffered are not counted.
        return m_File.length();
    }

    final CRC32 m_Crc;

    public int getCrc() {
        // The CRC32 value is an unsigned 32-bit number, so the int cast can come out negative.
        return (int) m_Crc.getValue();
    }

    @Override
    protected void finalize() throws Throwable {
        // Flushes and closes the file if the stream was dropped without being closed.
        close();
    }
}
