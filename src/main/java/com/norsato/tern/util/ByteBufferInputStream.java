package com.norsato.tern.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Byte Buffer流，ByteBuffer转为InputStream
 */
public class ByteBufferInputStream extends InputStream {

	public static final int BUFFER_SIZE = 0x8000;
	protected ByteBuffer m_Buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		m_Buffer = buffer;
	}

	/**
	 * Fill the input buffer, returning true when buffer data is available.
	 */
	protected boolean fillBuffer() throws IOException {
		// Drops the buffer and reports no more data. An override may load a new m_Buffer and
		// return true to keep reading.
		m_Buffer = null;
		return false;
	}

	/**
	 * Check for end of file: true when there is no buffer or no byte left in it.
	 */
	public boolean isEof() {
		if (null != m_Buffer && 0 != m_Buffer.remaining()) {
			return false;
		}
		return true;
	}

	/**
	 * Bytes available without blocking
	 */
	public int available() throws IOException {
		return (m_Buffer == null) ? 0 : m_Buffer.remaining();
	}

	/**
	 * Read a single byte
	 */
	public synchronized int read() throws IOException {
		if (isEof()) {
			if (!fillBuffer()) {
				return -1;
			}
		}
		int r = m_Buffer.get();
		// ByteBuffer.get returns a signed byte, so adding 256 maps -128..-1 to 128..255. For
		// example, byte -1 becomes 255, which keeps -1 free to mean end of stream.
		return r<0?256+r:r;
	}

	/**
	 * Read bytes into a byte array,
	 */
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		if (b == null) {
			throw new NullPointerException();
		}
		else if (off < 0 || off > b.length || len < 0 || off + len > b.length
				|| off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}

		while (i < len) {
			// Refills only once the current buffer is exhausted. On end, returns the bytes copied
			// so far, or -1 if none were copied.
			for (;;) {
				if (isEof()) {
					if (fillBuffer())
						break;
					return (i == 0) ? -1 : i;
				} else
					break;
			}

			int l = len - i;

			if (l > m_Buffer.remaining()) {
				l = m_Buffer.remaining();
			}

			for (int x = 0; x < l; x++) {
				b[off++] = m_Buffer.get();
			}
			i += l;
		}

		return i;
	}

	public void close() throws IOException {
		m_Buffer = null;
		super.close();
	}

	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * 把还未读完的内容复制为独立的输入流
	 */
	public InputStream isolation() {
		// Consumes the remaining bytes, so this stream is at end afterwards.
		byte[] data=new byte[m_Buffer.remaining()];
		m_Buffer.get(data);
		InputStream in=new ByteArrayInputStream(data);
		return in;
	}
	/**
	 * 回收DirectByteBuffer
	 */
	public static void cleanDirectBuffer(ByteBuffer buffer) {
		// Only direct buffers that expose a Cleaner are released. Heap buffers are left untouched,
		// and a cleaned buffer must not be used again.
		if (null != buffer && buffer.isDirect()) {
			try {
				_Unsafe.invokeCleaner(buffer);
			} catch (IllegalArgumentException e) {
				// a slice or duplicate has no cleaner of its own
			}
		}
	}
	private static final Unsafe _Unsafe;
	static {
		try {
			java.lang.reflect.Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			_Unsafe = (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
    public static String PROPERTY_USE_DMEM = "com.norsato.tern.util.USE_DMEM";
    /**
     * Read once when the class loads. Only the exact value "true" turns it on.
     */
    static boolean _isDmemUsed = "true".equals(System.getProperty(PROPERTY_USE_DMEM, ""));

    /**
     * @return 是否使用堆外内存
     */
    public static boolean isDmemUsed(){
    	return _isDmemUsed;
    }

    /**
     * 设置是否使用堆外内存
     * 
     * @param used
     */
    public static void setDmemUsed(boolean used){
    	if(_isDmemUsed!=used){
    		_isDmemUsed=used;
    		// Keeps the system property in step with the flag.
    		System.setProperty(PROPERTY_USE_DMEM, used?"true":"false");
    	}
    }
}
