/*
 * Network variant of the util input stream over a ByteBuffer, whose close only drops the inherited
 * buffer reference.
 */
package com.norsato.tern.net;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends com.norsato.tern.util.ByteBufferInputStream {

	public ByteBufferInputStream(ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public void close() throws IOException {
		m_Buffer=null;
	}

}
