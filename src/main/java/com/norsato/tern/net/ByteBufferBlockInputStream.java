/*
 * InputStream over a shared ByteBuffer that blocks, waiting on the buffer's monitor, when no bytes
 * remain. Any writer must therefore fill the buffer and notify while holding that same monitor.
 */
package com.norsato.tern.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferBlockInputStream extends InputStream {

	private final ByteBuffer m_Buffer;
	private final int m_Timeout;
	
	public ByteBufferBlockInputStream(ByteBuffer bb, int timeout) {
		m_Buffer=bb;
		m_Timeout=timeout;
	}

	@Override
	public int read() throws IOException {
		synchronized (m_Buffer) {
			if(m_Buffer.hasRemaining()){
				return m_Buffer.get() & 0xFF;
			}
			// Resets position to 0 before waiting, so after the wait a position still at 0 means
			// nothing was written. That case, including a timeout, returns -1. A timeout of 0
			// waits until notified.
			m_Buffer.clear();
			try {
				m_Buffer.wait(m_Timeout);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if(m_Buffer.position()==0){
				return -1;
			}
			m_Buffer.flip();
			int b=m_Buffer.get();
			return b<0 ? 256+b : b;
		}
	}

	@Override
	public int available() throws IOException {
		return m_Buffer.remaining();
	}

}
