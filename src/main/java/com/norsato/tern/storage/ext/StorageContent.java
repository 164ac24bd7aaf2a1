/*
 * Holds an entity body as bytes, or as a string that is converted to and from UTF-8 bytes on
 * demand. The shared empty stream marks an empty body: passing it in leaves the bytes null, and
 * null or empty bytes hand it back out.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.io.CachedInputStream;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StorageContent {
	public StorageContent(byte[] bytes) {
		m_Bytes = bytes;
	}

	/**
	 * The empty-stream sentinel is recognised by identity. Any other stream is read fully, with
	 * expect passed on to the cache.
	 */
	public StorageContent(InputStream stream, int expect) throws IOException {
		if (_nilInputStream == stream) {
			return;
		}

		CachedInputStream cached = new CachedInputStream(stream);
		cached.fullyCached(expect);
		m_Bytes = cached.getFitBytes();
	}

	public String getString() {
		// Decoded from UTF-8 once and then cached; returns null when there are no bytes.
		if (m_String == null) {
			byte[] data = getBytes();
			if (data != null) {
				try {
					m_String = new String(data, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Storage._Logger.error(Misc.printStackTrace(e,
							new StringBuilder("byte[] => String failed!"))
							.toString());
					return null;
				}
			}
		}
		return m_String;
	}

	public byte[] getBytes() {
		if (m_Bytes != null)
			return m_Bytes;

		if (m_String != null) {
			try {
				m_Bytes = m_String.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				Storage._Logger.error(Misc.printStackTrace(e,
						new StringBuilder("String => byte[] failed!"))
						.toString());
				return null;
			}
		}
		return m_Bytes;
	}

	public InputStream getStream() {
		return m_Bytes == null || m_Bytes.length == 0 ? _nilInputStream
				: new ByteArrayInputStream(m_Bytes);
	}

	/**
	 * Counts bytes only, so null bytes give 0.
	 */
	public int length() {
		return m_Bytes == null ? 0 : m_Bytes.length;
	}

	public static StorageContent getInstance(InputStream stream)
			throws IOException {
		// Returns the shared empty instance for the sentinel; otherwise reads the stream with
		// expect 0.
		if (_nilInputStream == stream) {
			return _nil;
		}

		return new StorageContent(stream, 0);
	}

	static public final int MAX_BYTES = 1024 * 1024;
	public static final int BLOCK_SIZE = 1024 * 8;
	public final static byte[] _nilBytes = new byte[0];
	final static StorageContent _nil = new StorageContent(null);

	/**
	 * Reports end of stream on every read and skips nothing. Callers compare against it by
	 * identity.
	 */
	public static final InputStream _nilInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			return -1;
		}

		@Override
		public int read(byte[] bs, int off, int len) throws IOException {
			return -1;
		}

		@Override
		public int read(byte[] bs) throws IOException {
			return -1;
		}

		@Override
		public long skip(long n) throws IOException {
			return 0;
		}
	};

	String m_String;
	byte[] m_Bytes;
}
