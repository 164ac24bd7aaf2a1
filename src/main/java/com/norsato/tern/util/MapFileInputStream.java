/*
 * Reads a file by memory-mapping it read-only in windows of at most 32 KiB. wrap uses a buffered
 * stream instead for files under 64 KiB. fillBuffer maps the next window once the current one is
 * used up.
 */
package com.norsato.tern.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <pre>
 * 文件直接映射为输入流，用于只读。
 * </pre>
 */
public class MapFileInputStream extends ByteBufferInputStream {

	public static final int MAP_FILE_MIN_SIZE = 0x10000;

	protected FileChannel m_Channel;
	protected long m_Position;
	
	/**
	 * 返回文件的输入流，小于MAP_FILE_MIN_SIZE的文件使用缓冲输入流，否则使用映射输入流。
	 */
	public static InputStream wrap(File file) throws IOException {
		if (file.length() < MAP_FILE_MIN_SIZE) {
			FileInputStream fi = new FileInputStream(file);
			// The buffer size is the file length but at least 1, so an empty file still gets a
			// valid size.
			return new BufferedInputStream(fi, (int)Math.max(1, file.length()));
		}
		return new MapFileInputStream(file);
	}
	
	public MapFileInputStream(File file) throws IOException {
		super(null);
		FileInputStream fi = new FileInputStream(file);
		m_Channel = fi.getChannel();
	}

    /** 
     * 第一次调用fillBuffer，m_Buffer==null
     */

	@Override
	protected boolean fillBuffer() throws IOException {
		if (null != m_Buffer && m_Buffer.remaining() > 0) {
			return true;
		}
		long rem = m_Channel.size() - m_Position;
		if (rem <= 0) {
			return false;
		}
		// For example, a 0x14000-byte file maps 0x8000, 0x8000, then 0x4000 bytes, after which rem
		// is 0 and false ends the stream.
		final int maxSize = (rem > 0x8000) ? 0x8000 : (int) rem;
		ByteBuffer buffer = m_Channel.map(FileChannel.MapMode.READ_ONLY, m_Position, maxSize);
		if (null == buffer) {
			return false;
		}
        cleanDirectBuffer(m_Buffer);
		m_Buffer = buffer;
		m_Position += m_Buffer.limit();
		return true;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		if (null != m_Channel) {
			m_Channel.close();
			m_Channel = null;
		}
        if (null != m_Buffer) {
            ByteBuffer buf = m_Buffer;
            // The field is cleared before the release, so the stream keeps no reference to the
            // unmapped buffer.
            m_Buffer = null;
            cleanDirectBuffer(buf);
        }
	}
}
