/*
 * Output side of the format: one write method per primitive, string, date, byte range, stream and
 * metadata record, which SerializeMapped uses to emit values in declared order.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface Serializer {

	void write(byte value) throws IOException;
	void write(short value) throws IOException;
	void write(int value) throws IOException;
	void write(long value) throws IOException;
	void write(double value) throws IOException;
	void write(String value) throws IOException;
	void write(Date date) throws IOException;
	void write(byte[] b, int off, int len) throws IOException;
	void write(InputStream in) throws IOException;
	void write(Metadata metadata)throws IOException;
	/**
	 * 连续的写入标记结束
	 * @throws IOException
	 */
	void writeBor()throws IOException;
}
