/*
 * Append-only byte store held as a list of buffers of at least 65536 bytes each, with m_Size
 * counting every byte written. append fills the last buffer and opens another when it runs out.
 * find adds up buffer sizes to locate the buffer holding an offset.
 */
package com.norsato.tern.io;

import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.util.Bytes;

import java.io.IOException;

public class LinkedBytes {
	protected SimpleArray<Bytes> m_Buffers = new SimpleArray<Bytes>();
	protected int m_Size = 0;

	protected Bytes newBuffer(int capacity) {
		byte[] buf = new byte[Math.max(65536, capacity)];
		return new Bytes(buf, 0, 0);
	}

	protected synchronized Bytes openAppend(int capacity) {
		if (m_Buffers.size() > 0) {
			Bytes buf = m_Buffers.get(m_Buffers.size() - 1);
			if (buf.getBytes().length > buf.getSize()) {
				return buf;
			}
		}
		Bytes buf = newBuffer(capacity);
		SimpleArray<Bytes> trans = m_Buffers.clone();
		trans.add(buf);
		m_Buffers.attach(trans);
		return buf;
	}

	public int size() {
		return m_Size;
	}

	public synchronized void append(byte[] b, int off, int len)
			throws IOException {
		Bytes buf = this.openAppend(len);
		final int remain = buf.getFree();
		if (remain >= len) {
			System.arraycopy(b, off, buf.getBytes(), buf.getSize(), len);
			m_Size += len;
			buf.setSize(buf.getSize() + len);
			return;
		}
		// When the buffer is too small, it is filled to its end, then openAppend replaces the
		// now-full buffer and the rest is appended recursively. For example, 36 free bytes and len
		// 100 write 36 here and 64 into the new buffer.
		System.arraycopy(b, off, buf.getBytes(), buf.getSize(), remain);
		m_Size += remain;
		buf.setSize(buf.getSize() + remain);
		len -= remain;
		off += remain;
		openAppend(remain); // 强制生成新缓存
		append(b, off, len); // 再写剩余部分
	}

	public Bytes find(int offset) {
		if (offset < 0 || offset >= this.size())
			return null;
		SimpleArray<Bytes> bufs = m_Buffers;
		int pos = 0;
		// Given buffer sizes 65536 and 10, offset 65540 passes the first cumulative end and falls
		// in the second buffer.
		for (int i = 0; i < bufs.size(); i++) {
			final Bytes buf = bufs.get(i);
			pos += buf.getSize();
			if (offset < pos)
				return buf;
		}
		return null;
	}

}
