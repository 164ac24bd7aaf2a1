/*
 * Input side mirroring Serializer: each read call decodes the next value of a known kind, Unpacker
 * stops reading metadata when readMetadata returns null, and seekBor and isEor deal with packet
 * boundaries.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface Unserializer {

	byte read() throws IOException;

	short readInt16() throws IOException;

	int readInt32() throws IOException;
	long readInt64() throws IOException;
	double readDouble()throws IOException;
	String readString() throws IOException;

	Date readDate() throws IOException;

	byte[] readBytes() throws IOException;

	InputStream readStream() throws IOException;

	Metadata readMetadata() throws IOException;

	/**
	 * 查找包的结束标志
	 * @throws IOException
	 */
	void seekBor()throws IOException;

	/**
	 * 是否已经读取到包的末尾。
	 * @return
	 * @throws IOException
	 */	
	boolean isEor()throws IOException;
}
