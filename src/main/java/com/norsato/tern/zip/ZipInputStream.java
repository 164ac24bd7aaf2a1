/*
 * Raw-inflates one entry from an UnzipEntity while keeping a CRC of the output. Once the inflater
 * finishes, end steps back over unconsumed input and compares the CRC with the one stored after
 * the data.
 */
package com.norsato.tern.zip;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class ZipInputStream extends InflaterInputStream {
	
	protected final CRC32 m_Crc32;
	
	public ZipInputStream(UnzipEntity in,int size) {
		super(in, new Inflater(true), size);
		m_Crc32 = new CRC32();
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if (in == null) return -1;
		int ret = super.read(b, off, len);
		if (-1 != ret) {
			m_Crc32.update(b,off,ret);
			// end runs as soon as the last data is produced, before the caller ever sees -1.
			if (inf.finished()) end();
		}
		return ret;
	}

	void end() throws IOException {
		if (in == null) {
			throw new EOFException("压缩数据已结束");
		}
		UnzipEntity is = (UnzipEntity)in;
		
		// 把Inflater多读入的数据退回，以便读取其后的CRC
		int n = inf.getRemaining();
		if (n > 0) {
			is.unread(n);
		}
		
		long crc = is.readCrc();
		if (m_Crc32.getValue() != crc) {
			throw new ZipException("unzip: invalid CRC (expected 0x"
					+ Long.toHexString(crc) + " but got 0x" + Long.toHexString(m_Crc32.getValue())
					+ ") begin on " + is.getOffset() + " " + is.getFile());
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		inf.end();
	}
}
