/*
 * Wraps byte streams so that written data is cut into blocks of at most m_BlockMaxSize bytes. Each
 * block is sent as an unencrypted 8-byte header (salt, length, Adler32 of the plaintext), followed
 * by the block encrypted with Blowfish in OFB mode, using that header as IV. The reading wrapper
 * parses one header at a time, decrypts its block, verifies the checksum and serves bytes from it
 * before fetching the next. Both wrappers use the shared cipher built by setKey, so setKey must
 * run before any block is flushed or read.
 */
package com.norsato.tern.crypto;

import com.norsato.tern.io.CachedInputStream;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * 使用Blowfish加密解密
 */
public class BlowfishStream {
	protected String m_Key;
	/**
	 * Default 8192; each wrapper sizes its buffer from this when created, so later changes do not
	 * affect open wrappers.
	 */
	protected int m_BlockMaxSize = 8 * 1024;
	protected Blowfish m_Blowfish;

	public void setKey(String key) {
		// Rebuilding the Blowfish key schedule is skipped only when a cipher already exists and
		// the key is unchanged.
		if (null != m_Blowfish) {
			if (Misc.eq(m_Key, key))
				return; // 密钥没有变化，不需要再次生成
		}
		m_Key = key;
		m_Blowfish = new Blowfish(key);
	}

	public void setBlockMaxSize(int size) {
		// Clamped so the length fits the 16-bit header field, then rounded up to a multiple of 8:
		// 1001 gives (1+125)*8 = 1008, and 70000 gives 0xFFF8 = 65528.
		size = Math.min(size, 0xFFF8); // 块头的长度只有16位
		int mod = size % 8;
		if (mod != 0) {
			m_BlockMaxSize = (1 + size / 8) * 8;
		} else
			m_BlockMaxSize = size;
	}

	public String getKey() {
		return m_Key;
	}

	public int getBlockMaxSize() {
		return m_BlockMaxSize;
	}

	public OutputStream getOutput(final OutputStream out) throws IOException {
		return new OutputStreamWrap(out);
	}

	public InputStream getInput(final InputStream in) throws IOException {
		return new InputStreamWrap(in);
	}

	/**
	 * Block head is an salt(2),length(2),checksum(4)
	 */
	public static class BlockHead {
		public int salt;
		public int length;
		public int checksum;
		/**
		 * Serialized header, big-endian: bytes 0-1 salt, 2-3 length, 4-7 checksum; the setters
		 * keep the fields and these bytes in step.
		 */
		byte[] bytes;

		public BlockHead() {
			bytes = new byte[8];
		}

		public BlockHead(byte[] bytes) {
			this.bytes = bytes;
			fromBytes();
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void setSalt(int salt) {
			salt &= 0xFFFF;
			this.salt = salt;
			bytes[0] = (byte) (0xFF & (salt >> 8));
			bytes[1] = (byte) (0xFF & salt);
		}

		public void setLength(int len) {
			// Masked to 16 bits, so 0x1234 becomes bytes 0x12, 0x34, while 65536 would wrap to 0.
			len &= 0xFFFF;
			length = len;
			bytes[2] = (byte) (0xFF & (len >> 8));
			bytes[3] = (byte) (0xFF & len);
		}

		public void setChecksum(int value) {
			checksum = value;
			bytes[4] = (byte) (0xFF & (value >> (8 * 3)));
			bytes[5] = (byte) (0xFF & (value >> (8 * 2)));
			bytes[6] = (byte) (0xFF & (value >> 8));
			bytes[7] = (byte) (0xFF & value);
		}

		public void fromBytes() {
			// The two high bytes are zero, so salt and length decode as unsigned values in
			// 0..65535.
			salt = Misc.BigEndianToInt((byte) 0, (byte) 0, bytes[0], bytes[1]);
			length = Misc.BigEndianToInt((byte) 0, (byte) 0, bytes[2], bytes[3]);
			checksum = Misc.BigEndianToInt(bytes[4], bytes[5], bytes[6],
					bytes[7]);
		}
	}

	class OutputStreamWrap extends OutputStream {
		final OutputStream out;
		protected byte[] buf;
		protected int count;

		protected Checksum checker;

		public OutputStreamWrap(OutputStream out) {
			this.out = out;
			buf = new byte[m_BlockMaxSize];
			count = 0;
			checker = new Adler32();
		}

		@Override
		public synchronized void write(int b) throws IOException {
			if (count >= buf.length)
				flushBuffer();
			buf[count++] = (byte) b;
		}

		@Override
		public synchronized void write(byte b[], int off, int len)
				throws IOException {
			// Copies what fits and, when the block is full, flushes it and recurses on the rest:
			// with 8192-byte buf, count 8000 and len 500, 192 bytes are copied and flushed, then
			// 308 go into the fresh block.
			int rem = buf.length - count;
			if (len <= rem) {
				System.arraycopy(b, off, buf, count, len);
				count += len;
			} else {
				System.arraycopy(b, off, buf, count, rem);
				count += rem;
				flushBuffer();
				write(b, off + rem, len - rem);
			}
		}

		private void flushBuffer() throws IOException {
			if (count > 0) {
				// 计算校验和，长度和salt
				int len = count;
				checker.reset();
				checker.update(buf, 0, len);

				BlockHead head = new BlockHead();
				// The salt varies the header, and therefore the IV, per block.
				head.setSalt(head.hashCode());
				head.setLength(len);
				head.setChecksum((int) checker.getValue());

				// 写block头（不加密）
				out.write(head.getBytes());

				// 以block头作为IV，计算并写入加密后的数据块
				final Blowfish.Block iv = Blowfish.bytesToBlock(head.bytes, 0,
						head.bytes.length);
				// Encrypts buf in place; the header bytes used as IV are written in clear so the
				// reader can rebuild the same IV.
				m_Blowfish.cryptWithOfb(iv, buf, 0, len);
				out.write(buf, 0, len);

				// Resets count to zero, since the whole buffer was emitted.
				count -= len;
			}
		}

		public synchronized void flush() throws IOException {
			flushBuffer();
			out.flush();
		}

		@Override
		public synchronized void close() throws IOException {
			flushBuffer();
			out.close();
		}
	}

	class InputStreamWrap extends InputStream {
		final InputStream in;
		/**
		 * Replaced by a larger array when a header announces a block bigger than it; set to null
		 * on close to mark the stream closed.
		 */
		protected byte[] buf; // 缓冲区，在转换过程中保存解密后的数据
		protected int count; // 有效数据的大小
		protected int pos; // 读取数据的位置
		protected BlockHead head;
		protected Checksum checker;

		public InputStreamWrap(final InputStream in) {
			this.in = in;
			buf = new byte[m_BlockMaxSize];
			count = 0;
			head = new BlockHead();
			checker = new Adler32();
		}

		private byte[] getBufIfOpen() throws IOException {
			byte[] buffer = buf;
			if (buffer == null)
				throw new IOException("Stream closed");
			return buffer;
		}

		private int readFully(byte b[], int off, int len) throws IOException {
			int n;
			int total = len;
			// Loops because read may return fewer bytes than asked; end of stream before len bytes
			// gives -1.
			while (len > 0) {
				n = in.read(b, off, len);
				if (n == -1)
					return -1;
				off += n;
				len -= n;
			}
			return total;
		}

		boolean fill() throws IOException {
			// 数据未用完，不用填充
			if (pos < count)
				return true;

			int avaliable = readFully(head.bytes, 0, head.bytes.length);
			if (-1 == avaliable)
				return false; // 无数据可读

			head.fromBytes();
			if (head.length > buf.length)
				buf = new byte[head.length];

			// 读取数据
			readFully(buf, 0, head.length);

			final Blowfish.Block iv = Blowfish.bytesToBlock(head.bytes, 0,
					head.bytes.length);
			// OFB applies the same keystream XOR both ways, so this call decrypts what flushBuffer
			// encrypted.
			count = m_Blowfish.cryptWithOfb(iv, buf, 0, head.length);

			checker.reset();
			checker.update(buf, 0, count);
			int verify = (int) checker.getValue();
			// A checksum mismatch aborts the read with DecryptionException instead of returning
			// garbled plaintext.
			if (verify != head.checksum)
				throw new DecryptionException("加密块校验错误（很可能密钥不对）["
						+ Misc.toHex32(head.checksum) + "=>"
						+ Misc.toHex32((int) checker.getValue()) + "]");

			// 新填充数据
			pos = 0;
			return true;
		}

		public synchronized int read() throws IOException {
			getBufIfOpen();
			if (!fill()) {
				return -1;
			}
			return (buf[pos++] & 0xff);
		}

		public synchronized int read(byte[] b, int off, int len)
				throws IOException {
			getBufIfOpen();
			if (off < 0 || len < 0 || off + len > b.length)
				throw new IndexOutOfBoundsException("off:" + off + ",len:"
						+ len + ",size:" + b.length);
			if (len == 0)
				return 0;
			if (!fill())
				return -1;
			// Returns at most the rest of the current block, so a caller wanting more must call
			// read again.
			if (len + pos > count)
				len = count - pos;
			System.arraycopy(buf, pos, b, off, len);
			pos += len;
			return len;
		}

		/**
		 * 缓冲区已读完时仍返回1，提示可能还有后续的块
		 */
		public int available() throws IOException {
			if (count < 1)
				return 0;
			if (count > pos)
				return count - pos;
			return 1;
		}

		public void close() throws IOException {
			byte[] buffer = buf;
			// Closing twice is harmless: the inner stream is closed only while buf is still set.
			if (null != buffer) {
				in.close();
				buf = null;
				pos = 0;
				count = 0;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// Demo text used as a multi-byte UTF-8 round-trip sample.
		String content = "BLOWFISH算法\n　　Blowfish是一个64位分组及可变密钥长度的分组密码算法，算法由两部分组成：密钥扩展和数据加密。密钥扩展把长度可达到448位的密钥转变成总共4168字节的几个子密钥。\n　　数据加密由一个简单函数迭代16轮，每一轮由密钥相关的置换，密钥相关和数据相关的代替组成。所有的运算都是32位字的加法和异或，仅有的另一个运算是每轮的四个查表。\n　　Blowfish使用了大量的子密钥，这些密钥必须在加密及解密之前进行预计算。\n　　P数组由18个32位子密钥组成：\n　　P1，P2，P3，……P18\n　　4个32位的S盒，每个有256个单元：\n　　S[1,0],S[1,1],S[1,2],……S[1,255]\n　　S[2,0],S[2,1],S[2,2],……S[2,255]\n　　S[3,0],S[3,1],S[3,2],……S[3,255]\n　　S[4,0],S[4,1],S[4,2],……S[4,255]\n　　计算过程如下:\n　　1.初始化P数组,然后是4个S盒用固定的串.这些串由π的十六进制组成.\n　　2.用密钥的第一个32位与P1异或,用密钥的第二个32位与P2异或,依此类推,直到密钥的所有位(直到P18).周期性地循环密钥的所有位直到整个P数组与密钥异或完为止.\n　　3.利用Blowfish算法加密全零串,其密钥为在第1和第2步中描述的子密钥.\n　　4.用第3步的输出取代P1和P2.\n　　5.利用Blowfish算法加密第3步的输出,其密钥为修改过的子密钥.\n　　6.用第5步的输出取代P3和P4.\n　　7.重重上述操作,直到P数组的所有元素及4个S盒全部被连续变化的Blowfish的输出所取代.\n　　Blowfish是一个由16轮构成的Feistel结构.输入是64位数据x,加密过程为:\n　　把x分成32位的两部分:xL,xR\n　　对于i=1至16\n　　xL=xL^Pi\n　　xR=F(xL)^xR\n　　交换xL和xR(最后一轮取消该运算)\n　　xR=xR^P17\n　　xL=xL^P18\n　　重新合并xL和xR";

		byte[] plan = content.getBytes("utf-8");

		BlowfishStream bs = new BlowfishStream();
		bs.setKey("not-password");

		ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
		// One untimed encryption pass runs before the timed loop.
		OutputStream bo = bs.getOutput(out);
		bo.write(plan);
		bo.close();
		Bytes bytes = null;
		long ts = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			// Each pass reuses the byte buffer and a fresh wrapper; close flushes the final
			// partial block.
			out.reset();
			bo = bs.getOutput(out);
			bo.write(plan);
			bo.close();
		}
		System.out.println("[" + bs.getBlockMaxSize() + "]耗时(ms)："
				+ (System.currentTimeMillis() - ts));

		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		ts = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			// Rewinds to the start of the ciphertext so every pass decrypts the same data from the
			// first header.
			in.reset();
			InputStream bi = bs.getInput(in);
			bytes = CachedInputStream.toBytes(bi);
		}

		System.out.println("read[" + bs.getBlockMaxSize() + "]耗时(ms)："
				+ (System.currentTimeMillis() - ts));
		String verify = new String(bytes.getBytes(), bytes.getOffset(),
				bytes.getSize(), "UTF-8");
		// The decrypted bytes from the last pass are compared with the source text to confirm the
		// round trip.
		if (!content.equals(verify)) {
			System.out.println("不匹配，晕死！");
			System.out.println(verify);
		} else
			System.out.println("完全匹配，Yeah！");
	}
}
