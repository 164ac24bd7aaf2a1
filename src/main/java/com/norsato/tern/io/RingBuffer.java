/*
 * Holds the RingBufferPool given at construction and declares write, end, ready and close
 * operations. ready returns null, and finalize calls close when the object is collected.
 */
package com.norsato.tern.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RingBuffer {
	final RingBufferPool m_Pool;

	public RingBuffer(RingBufferPool pool) {
		m_Pool = pool;
	}

	public void write(byte data) throws IOException {

	}

	public void write(byte[] data, int offset, int len) throws IOException {

	}

	public void write(String str) throws IOException {

	}

	public void end() throws IOException {

	}

	public ByteBuffer ready() throws IOException {
		return null;
	}

	public void close() throws IOException {

	}

	protected void finalize() throws Throwable {
		close();
	}

}
