/*
 * Writes each byte at the wrapped buffer's position; the buffer never grows, so put throws
 * BufferOverflowException once it is full.
 */
package com.norsato.tern.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {

	private final ByteBuffer m_Buffer;
	
	public ByteBufferOutputStream(ByteBuffer bb) {
		super();
		m_Buffer=bb;
	}

	@Override
	public void write(int b) throws IOException {
		m_Buffer.put((byte)b);
	}
	
}
