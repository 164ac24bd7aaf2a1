/*
 * Buffers bytes in a 32 KB array and, on each flush, appends them to the end of the file by
 * mapping a read-write region of exactly that length and copying into it. Writes at least as large
 * as the buffer skip the array when it is empty. A static flag, mirrored in a system property,
 * records whether memory-mapped output is selected.
 */
package com.norsato.tern.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 内存映射(MMAP)的文件输出流。
 */
@SuppressWarnings("resource")
public class MapFileOutputStream extends OutputStream {
	protected FileChannel m_Channel;
	protected final byte[] m_Buffer;
	protected int m_Pointer;

	/**
	 * Mode "rw" creates the file if it is absent; without append the length is cut to zero,
	 * otherwise later writes land after the existing content.
	 */
	public MapFileOutputStream(File f, boolean append) throws IOException{
		RandomAccessFile file = new RandomAccessFile(f, "rw");
		if(!append) file.setLength(0);
		m_Channel = file.getChannel();
		m_Buffer = new byte[BUFFER_SIZE];
	}
	
	@Override public void close() throws IOException {
		if(m_Channel==null) return;
		flush();
		m_Channel.close();
		m_Channel = null;
	}

	@Override public void write(int b) throws IOException {
		// The buffer is flushed only when full, so a single byte never reaches the file before
		// flush or close.
		if(m_Pointer>=m_Buffer.length) flush();
		m_Buffer[m_Pointer++] = (byte)b;
	}

	@Override public void write(byte[] b, int off, int len) throws IOException {
		// Bypass is taken only with an empty buffer, so bytes already buffered are never overtaken
		// by later ones.
		if(len>=m_Buffer.length && m_Pointer==0){
			write0(b, off, len);
			return;
		}
		final int rem = m_Buffer.length-m_Pointer;
		if(len<=rem){
			System.arraycopy(b, off, m_Buffer, m_Pointer, len);
			m_Pointer += len;
			return;
		}
		// 超出部分处理
		System.arraycopy(b, off, m_Buffer, m_Pointer, rem);
		m_Pointer += rem;
		// Example: pointer 30000 and len 5000 give rem 2768; those bytes fill the buffer, it is
		// flushed, and the recursive call buffers the other 2232.
		flush();
		// 递归保证递归最后一次一定是放入缓冲区，或者直接写磁盘
		write(b, off + rem, len - rem);
	}

	@Override public void flush() throws IOException {
		if(m_Pointer>0){
			write0(m_Buffer, 0, m_Pointer);
			m_Pointer = 0;
		}
	}
	
	@Override protected void finalize() throws Throwable {
		close();
	}

	/** 以内存映射方式追加写入文件末尾 */
	protected void write0(byte[] b, int off, int len) throws IOException {
		// Each region is placed at the current channel size, so every call appends whatever else
		// the file holds.
		long pos = m_Channel.size();
		m_Channel.position(pos);
		final MappedByteBuffer mb = m_Channel.map(FileChannel.MapMode.READ_WRITE, pos, len);
		mb.put(b, off, len);
		MapFileInputStream.cleanDirectBuffer(mb);
	}

	public static final int BUFFER_SIZE = 32*1024; // 缓冲区大小

	/** 是否使用内存映射类 */
	public static String PROPERTY_USE_MMAP = "com.norsato.tern.util.USE_MMAP";
	/**
	 * Read once when the class loads; only the exact value "true" enables it.
	 */
	static boolean _isMmapUsed = "true".equals(System.getProperty(PROPERTY_USE_MMAP, ""));
	
	public static boolean isMmapUsed(){
		return _isMmapUsed;
	}

	public static void setMmapUsed(boolean isUsed){
		if(_isMmapUsed!=isUsed){
			_isMmapUsed = isUsed;
			System.setProperty(PROPERTY_USE_MMAP, isUsed ? "true" : "false");
		}
	}

}
