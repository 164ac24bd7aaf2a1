/*
 * Decodes values from a byte stream in which each value is a unit: one mark byte from a fixed set,
 * then data whose layout that mark decides, such as hex digits, a length-prefixed UTF-8 text or
 * hex byte pairs ended by 'O'. nextUnit reads the next recognized mark into m_MarkChar, dropping
 * unrecognized bytes, and leaves it pending. Each read method inspects that pending mark, consumes
 * the data, and calls finishUnit to clear it so the next call reads a fresh mark. A method that
 * returns without clearing the mark (isEor, readMetadata on a foreign mark, readStream until
 * drained) makes the next read see the same unit. Records end with an 'R' mark, which seekBor
 * scans forward to and isEor peeks at.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * <p>
 * <code>HexUnserializer</code> 是一个十六进制编码的解码器。
 */
public class HexUnserializer implements Unserializer {
	/**
	 * Read directly by every method, including ReadStreamBytes, so all of them share one read
	 * position.
	 */
	protected final InputStream m_In;
	/**
	 * Scratch space for fixed-width digit groups; 16 bytes fits the widest mark, 'x'.
	 */
	protected final byte[] m_Buffer;
	/**
	 * Pending mark byte, or 0 when none is pending; nextUnit(false) reads the stream only when
	 * this is 0, and finishUnit sets it back to 0.
	 */
	protected int m_MarkChar;
	/**
	 * Bit set of OPTION_ flags, changed only through setOption.
	 */
	protected int m_Options;
	
	//readMetadata遇到null标记时不消费该标记
	public static final int OPTION_METADATA_SKIP_NULL = 1;
	/**
	 * Nothing is read here; the first read call pulls the first mark.
	 */
	public HexUnserializer(InputStream in) {
		m_In = in;
		m_Buffer = new byte[16];
	}
	/**
	 * 设置选项，负数表示清除对应的选项
	 * @param options 要设置或清除的选项
	 */
	public void setOption(int options){
		// A negative argument clears the bits of its absolute value: with m_Options 3,
		// setOption(-1) computes 3 & ~1 = 2.
		if(options<0){
			m_Options = m_Options & (~-options);
		}else{
			m_Options|=options;
		}
		
		
	}
	/**
	 * 返回当前所有定义
	 * @return 当前所有选项
	 */
	public int getOptions(){
		return m_Options;
	}
	/**
	 * 当前定义的选项是否包含需要的选项
	 * @param option 判断的选项{@code option#}
	 * @return true 为包含
	 */
	private boolean isOption(int option){
		// True only when every bit of option is set, so option 0 is always true.
		if(option==(option&m_Options)){
			return true;
		}else{
			return false;
		}
	}
	public byte read() throws IOException {
		// Narrows readHex's int: "l01F4" is 500, so the result is (byte)0xF4, which is -12.
		return (byte) readHex();
	}

	public byte[] readBytes() throws IOException {
		nextUnit(false);
		if ('N' == getMarkChar()) {
			finishUnit();
			return null;
		}

		if ('X' != getMarkChar()) {
			throw new IOException("Not bytes format!this mark char is 0x"
					+ Misc.toHex(getMarkChar()));
		}

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		// Each data byte is two uppercase hex digits, high nibble first, and a lone 'O' ends the
		// unit: "X0AFFO" gives {0x0A, (byte)0xFF}, and "XO" gives an empty array.
		while (true) {

			byte b = streamRead();
			if ('O' == b) {
				finishUnit();
				break;
			}

			byte c = streamRead();
			b = (byte) ((byteToHex(b) << 4) | byteToHex(c));

			byteArray.write(b);
		}

		return byteArray.toByteArray();
	}

	public short readInt16() throws IOException {
		// Same truncation as read: "n10000A" is 0x10000A, which narrows to 10.
		return (short) readHex();
	}

	public int readInt32() throws IOException {
		return readHex();
	}

	public String readString() throws IOException {
		// 'N' gives null, 'T' a byte-length text, 'U' a character-count text; any other mark is
		// parsed by readHex and returned as decimal text, so "j1F" yields "31".
		nextUnit(false);
		if ('N' == getMarkChar()) {
			finishUnit();
			return null;
		}

		if ('T' == getMarkChar()) {
			finishUnit();
			return internalReadString();
		}
		
		if ('U' == getMarkChar()) {
			finishUnit();
			return internalReadStringU();
		}

		int val = readHex();
		return String.valueOf(val);
	}

	public String internalReadString() throws IOException {
		// The length is a byte count read as a full hex unit, so "TChello world!" reads mark 'C'
		// as 12 and returns the 12 bytes "hello world!".
		int len = readHex();
		if (len < 0) {
			throw new InvalidEncodingException("Invalid string length:" + len);
		}
		// Buffers are capped at 4096 bytes so a large declared length allocates nothing up front;
		// data grows only as bytes arrive, and a stream that ends early throws EOFException from
		// streamRead.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 4096));
		byte[] chunk = new byte[Math.min(len, 4096)];
		while (len > 0) {
			int n = Math.min(len, chunk.length);
			streamRead(chunk, n);
			data.write(chunk, 0, n);
			len -= n;
		}
		finishUnit();
		return data.toString("utf-8");
	}
	// 按字符数读取UTF-8编码的字符串
	public String internalReadStringU() throws IOException {
		// len counts characters, not bytes: "U2", then 'a', then the bytes C3 A9 gives "aé" from
		// three data bytes.
		int len = readHex();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<len;i++){
			byte b1 =streamRead();
			// getBytesUTF8 only returns 1, 2 or 3, so exactly one branch consumes each character.
			int count = getBytesUTF8(b1);
			if(1 == count){
				sb.append((char)b1);
			}else if(2 == count){
				byte b2 =streamRead();
				sb.append(toUnicode(b1, b2));
			}else if(3 == count){
				byte b2 =streamRead();
				byte b3 =streamRead();
				sb.append(toUnicode(b1, b2,b3));
			}
		}
		finishUnit();
		return sb.toString();
	}
	
	public InputStream readStream() throws IOException {
		nextUnit(false);
		if ('N' == getMarkChar()) {
			finishUnit();
			return null;
		}

		if ('X' != getMarkChar()) {
			throw new InvalidEncodingException("Not bytes format!this mark char is 0x"
					+ Misc.toHex(getMarkChar()));
		}

		// The mark stays 'X' until the returned stream reaches 'O' or end of input, so it must be
		// read to the end before any other read on this object, or the next call sees the pending
		// 'X'.
		return new ReadStreamBytes();
	}

	public Metadata readMetadata() throws IOException {
		nextUnit(false);
		if ('N' == getMarkChar()) {
			// With the option set, the 'N' stays pending, so the next read (for example
			// readString) consumes it and returns null.
			if(isOption(OPTION_METADATA_SKIP_NULL)){
				return null;
			}
			finishUnit();
			return null;
		}

		// 不是元数据标记，保留当前标记
		if ('M' != getMarkChar()) {
			 // The foreign mark is kept for the caller's next read, so null here means either a
			 // null marker or no metadata at this point.
			 return null;
		}

		finishUnit();
		
		// Same layout as a 'T' text: a hex length unit, then that many UTF-8 bytes.
		return Metadata.valueOf(internalReadString());
	}

	public void seekBor() throws IOException {
		// Ends at end of input or after consuming an 'R'; each pass skips one whole unit.
		while (nextUnit(false)) {
			if ('R' == m_MarkChar) {
				finishUnit();
				break;
			}

			// 未知格式数据跳过这个unit的内容
			if ((m_MarkChar >= '0' && m_MarkChar <= '9')
					|| (m_MarkChar >= 'A' && m_MarkChar <= 'F') || (m_MarkChar >= 'i' && m_MarkChar <= 'p')) {
				// readHex reuses the pending mark and consumes its 1 to 8 digits.
				readHex();
			}else if((m_MarkChar >='q' &&  m_MarkChar <= 'x')){
				// readInt64 consumes the 9 to 16 digits these marks carry.
				readInt64();
			} else if ('T' == m_MarkChar || 'M' == m_MarkChar) {
				// The mark is cleared first so readHex reads the length unit that follows instead
				// of reinterpreting 'T' or 'M'.
				finishUnit();
				int len = readHex();
				// streamSkip keeps going until all len bytes are passed.
				streamSkip(len);
			} else if ('X' == m_MarkChar) {
				// Drops digit pairs until the terminating 'O'; the bytes are not checked.
				while (true) {
					if ('O' == streamRead()) {
						break;
					}
				}
			}

			// Marks such as 'N' carry no data, so clearing the mark is all that skips them.
			finishUnit();
		}
	}

	public boolean isEor() throws IOException {
		// End of input gives true; a pending 'R' also gives true but stays pending, as does any
		// other mark, so this only peeks.
		if (!nextUnit(false)) {
			return true;
		}

		if ('R' != getMarkChar()) {
			return false;// 未知内容
		}

		return true;
	}

	private final boolean readMark() throws IOException {
		// InputStream.read gives -1 at end of input, which is stored as the mark and reported as
		// false.
		m_MarkChar = m_In.read();
		if (-1 == m_MarkChar) {
			return false;
		}
		return true;
	}

	private final void streamRead(byte[] buf, int len) throws IOException {
		int total = 0;
		int ret = 0;
		while (len > 0) {
			// read may return fewer bytes than asked; total advances the offset so partial reads
			// fill buf in order.
			ret = m_In.read(buf, total, len);
			if (ret < 1) {
				throw new EOFException("unexpected EOF!last mark:0x"
						+ Misc.toHex(getMarkChar()));
			}

			total += ret;
			len -= ret;
		}
	}

	private final byte streamRead() throws IOException {
		final int val = m_In.read();
		if (-1 == val) {
			throw new EOFException("unexpected EOF!last mark:0x"
					+ Misc.toHex(getMarkChar()));
		}

		return (byte) val;
	}
	private final void streamSkip(int len) throws IOException {
		while (len > 0) {
			// skip may pass fewer bytes or none; reading one byte then keeps progress going, and
			// end of input raises EOFException.
			long n = m_In.skip(len);
			if (n < 1) {
				streamRead();
				n = 1;
			}
			len -= n;
		}
	}

	/**
	 * 内部非法字符的跳过数量，如果超过就会抛出一个异常
	 */
	protected boolean nextUnit(boolean isAlways) throws IOException {
		// With a mark pending and isAlways false nothing is read; isAlways true forces a fresh
		// mark even over a pending one.
		if (0 != m_MarkChar && !isAlways) {
			return true;
		}

		int ignore0 = 0;

		// Unrecognized bytes are dropped one by one; 2049 in a row end in
		// InvalidEncodingException.
		do {
			if (!readMark()) {
				return false;
			}
			if ((m_MarkChar >= '0' && m_MarkChar <= '9')// number or
					|| (m_MarkChar >= 'A' && m_MarkChar <= 'F') //char
					|| (m_MarkChar >= 'i' && m_MarkChar <= 'x')//数值 X 为 二进制
					|| 'X' == m_MarkChar
					|| 'N' == m_MarkChar 
					|| 'T' == m_MarkChar 
					|| 'U' == m_MarkChar 
					|| 'P' == m_MarkChar 
					|| 'M' == m_MarkChar  
					|| 'R' == m_MarkChar ) {
				return true;
			}
		} while (++ignore0 <= 2048);

		throw new InvalidEncodingException("Too much invalid chars!last mark:0x"
				+ Misc.toHex(getMarkChar()));
	}

	private final void finishUnit() {
		// 0 is the "no pending mark" value that nextUnit checks.
		m_MarkChar = 0x00;
	}

	private final int byteToHex(byte b) {
		// '0'-'9' map to 0-9 and 'A'-'F' to 10-15.
		if (b >= 'A') {
			return b + 10 - 'A';
		}
		return b - '0';
	}

	private final int getMarkChar() {
		return m_MarkChar;
	}

	/**
	 * 直接读取整数
	 */
	protected int readHex() throws IOException {
		nextUnit(false);

		int val = 0;

		// A digit mark is itself the value: mark 'B' yields 11.
		if ((m_MarkChar >= '0' && m_MarkChar <= '9')// number or
				|| (m_MarkChar >= 'A' && m_MarkChar <= 'F')) // char
		{
			val = byteToHex((byte) m_MarkChar);
		} else if ('i' == m_MarkChar) {
			// 'i' through 'p' are followed by 1 to 8 hex digits, most significant first: "l01F4"
			// is 0x01F4 = 500. With 'p', a first digit of 8 or more reaches bit 31, so "p80000000"
			// gives Integer.MIN_VALUE.
			streamRead(m_Buffer, 1);
			val = byteToHex(m_Buffer[0]);
		} else if ('j' == m_MarkChar) {
			streamRead(m_Buffer, 2);
			val = byteToHex(m_Buffer[0]) << 4;
			val |= byteToHex(m_Buffer[1]);
		} else if ('k' == m_MarkChar) {
			streamRead(m_Buffer, 3);
			val = byteToHex(m_Buffer[0]) << 8;
			val |= byteToHex(m_Buffer[1]) << 4;
			val |= byteToHex(m_Buffer[2]);
		} else if ('l' == m_MarkChar) {
			streamRead(m_Buffer, 4);
			val = byteToHex(m_Buffer[0]) << 12;
			val |= byteToHex(m_Buffer[1]) << 8;
			val |= byteToHex(m_Buffer[2]) << 4;
			val |= byteToHex(m_Buffer[3]);
		} else if ('m' == m_MarkChar) {
			streamRead(m_Buffer, 5);
			val = byteToHex(m_Buffer[0]) << 16;
			val |= byteToHex(m_Buffer[1]) << 12;
			val |= byteToHex(m_Buffer[2]) << 8;
			val |= byteToHex(m_Buffer[3]) << 4;
			val |= byteToHex(m_Buffer[4]);
		} else if ('n' == m_MarkChar) {
			streamRead(m_Buffer, 6);
			val = byteToHex(m_Buffer[0]) << 20;
			val |= byteToHex(m_Buffer[1]) << 16;
			val |= byteToHex(m_Buffer[2]) << 12;
			val |= byteToHex(m_Buffer[3]) << 8;
			val |= byteToHex(m_Buffer[4]) << 4;
			val |= byteToHex(m_Buffer[5]);
		} else if ('o' == m_MarkChar) {
			streamRead(m_Buffer, 7);
			val = byteToHex(m_Buffer[0]) << 24;
			val |= byteToHex(m_Buffer[1]) << 20;
			val |= byteToHex(m_Buffer[2]) << 16;
			val |= byteToHex(m_Buffer[3]) << 12;
			val |= byteToHex(m_Buffer[4]) << 8;
			val |= byteToHex(m_Buffer[5]) << 4;
			val |= byteToHex(m_Buffer[6]);
		} else if ('p' == m_MarkChar) {
			streamRead(m_Buffer, 8);
			val = byteToHex(m_Buffer[0]) << 28;
			val |= byteToHex(m_Buffer[1]) << 24;
			val |= byteToHex(m_Buffer[2]) << 20;
			val |= byteToHex(m_Buffer[3]) << 16;
			val |= byteToHex(m_Buffer[4]) << 12;
			val |= byteToHex(m_Buffer[5]) << 8;
			val |= byteToHex(m_Buffer[6]) << 4;
			val |= byteToHex(m_Buffer[7]);
		}else if ('N' == m_MarkChar) {
			// 'N' reads as 0 and is consumed like any other unit.
			val = 0;
		} else {
			throw new InvalidEncodingException("Invalid format!last mark:x0"
					+ Misc.toHex(getMarkChar()));
		}

		finishUnit();

		return val;
	}

	public Date readDate() throws IOException {
		return TimeUtil.parseDate(readString());
	}

	public double readDouble() throws IOException {
		final String text = readString();
		// 'N' gives 0.0 and numeric marks give integer text, while 'T' text must be in Double's
		// format or NumberFormatException propagates.
		return text == null ? 0 : Double.parseDouble(text);
	}
	/**
	 * 标记q到x分别表示9到16位十六进制数，高位在前；
	 * 其他标记按readHex读取
	 */
	public long readInt64() throws IOException {
		
		nextUnit(false);
		long val = 0;

		// 'q' through 'x' take 9 to 16 digits: "q100000000" is 0x100000000 = 4294967296.
		if ('q' == m_MarkChar) {
			streamRead(m_Buffer, 9);
			// Digits shifted by 28 or more are widened to long first: an int shift by 32 leaves
			// the value unshifted, and a digit of 8 or more shifted by 28 as an int would turn
			// negative and sign-extend into the long.
			val |= ((long)byteToHex(m_Buffer[0]))<<32;//    8
			val |= ((long)byteToHex(m_Buffer[1]))<<28;//    7
			val |= byteToHex(m_Buffer[2]) << 24;//    6
			val |= byteToHex(m_Buffer[3]) << 20;//    5
			val |= byteToHex(m_Buffer[4]) << 16;//    4
			val |= byteToHex(m_Buffer[5]) << 12;
			val |= byteToHex(m_Buffer[6]) << 8;
			val |= byteToHex(m_Buffer[7]) << 4;
			val |= byteToHex(m_Buffer[8]);
		} else if ('r' == m_MarkChar) {
			streamRead(m_Buffer, 10);
			val |= ((long)byteToHex(m_Buffer[0]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[1]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[2]))<<28;// 7
			val |= byteToHex(m_Buffer[3]) << 24;// 6
			val |= byteToHex(m_Buffer[4]) << 20;// 5
			val |= byteToHex(m_Buffer[5]) << 16;// 4
			val |= byteToHex(m_Buffer[6]) << 12;
			val |= byteToHex(m_Buffer[7]) << 8;
			val |= byteToHex(m_Buffer[8]) << 4;
			val |= byteToHex(m_Buffer[9]);
		} else if ('s' == m_MarkChar) {
			streamRead(m_Buffer, 11);
			val |= ((long)byteToHex(m_Buffer[0]))<<40;// a
			val |= ((long)byteToHex(m_Buffer[1]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[2]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[3]))<<28;// 7
			val |= byteToHex(m_Buffer[4]) << 24;// 6
			val |= byteToHex(m_Buffer[5]) << 20;// 5
			val |= byteToHex(m_Buffer[6]) << 16;// 4
			val |= byteToHex(m_Buffer[7]) << 12;
			val |= byteToHex(m_Buffer[8]) << 8;
			val |= byteToHex(m_Buffer[9]) << 4;
			val |= byteToHex(m_Buffer[10]);
		} else if ('t' == m_MarkChar) {
			streamRead(m_Buffer, 12);
			val |= ((long)byteToHex(m_Buffer[0]))<<44;// b
			val |= ((long)byteToHex(m_Buffer[1]))<<40;// a
			val |= ((long)byteToHex(m_Buffer[2]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[3]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[4]))<<28;// 7
			val |= byteToHex(m_Buffer[5]) << 24;// 6
			val |= byteToHex(m_Buffer[6]) << 20;// 5
			val |= byteToHex(m_Buffer[7]) << 16;// 4
			val |= byteToHex(m_Buffer[8]) << 12;
			val |= byteToHex(m_Buffer[9]) << 8;
			val |= byteToHex(m_Buffer[10]) << 4;
			val |= byteToHex(m_Buffer[11]);
		}else if ('u' == m_MarkChar) {
			streamRead(m_Buffer, 13);
			val |= ((long)byteToHex(m_Buffer[0]))<<48;//  c
			val |= ((long)byteToHex(m_Buffer[1]))<<44;//  b
			val |= ((long)byteToHex(m_Buffer[2]))<<40;//  a
			val |= ((long)byteToHex(m_Buffer[3]))<<36;//  9
			val |= ((long)byteToHex(m_Buffer[4]))<<32;//  8
			val |= ((long)byteToHex(m_Buffer[5]))<<28;//  7
			val |= byteToHex(m_Buffer[6]) << 24;//  6
			val |= byteToHex(m_Buffer[7]) << 20;//  5
			val |= byteToHex(m_Buffer[8]) << 16;//  4
			val |= byteToHex(m_Buffer[9]) << 12;
			val |= byteToHex(m_Buffer[10]) << 8;
			val |= byteToHex(m_Buffer[11]) << 4;
			val |= byteToHex(m_Buffer[12]);
		}else if ('v' == m_MarkChar) {
			streamRead(m_Buffer, 14);
			val |= ((long)byteToHex(m_Buffer[0]))<<52;// d
			val |= ((long)byteToHex(m_Buffer[1]))<<48;// c
			val |= ((long)byteToHex(m_Buffer[2]))<<44;// b
			val |= ((long)byteToHex(m_Buffer[3]))<<40;// a
			val |= ((long)byteToHex(m_Buffer[4]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[5]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[6]))<<28;// 7
			val |= byteToHex(m_Buffer[7]) << 24;// 6
			val |= byteToHex(m_Buffer[8]) << 20;// 5
			val |= byteToHex(m_Buffer[9]) << 16;// 4
			val |= byteToHex(m_Buffer[10]) << 12;
			val |= byteToHex(m_Buffer[11]) << 8;
			val |= byteToHex(m_Buffer[12]) << 4;
			val |= byteToHex(m_Buffer[13]);
		}else if ('w' == m_MarkChar) {
			streamRead(m_Buffer, 15);
			val |= ((long)byteToHex(m_Buffer[0]))<<56;// e
			val |= ((long)byteToHex(m_Buffer[1]))<<52;// d
			val |= ((long)byteToHex(m_Buffer[2]))<<48;// c
			val |= ((long)byteToHex(m_Buffer[3]))<<44;// b
			val |= ((long)byteToHex(m_Buffer[4]))<<40;// a
			val |= ((long)byteToHex(m_Buffer[5]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[6]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[7]))<<28;// 7
			val |= byteToHex(m_Buffer[8]) << 24;// 6
			val |= byteToHex(m_Buffer[9]) << 20;// 5
			val |= byteToHex(m_Buffer[10]) << 16;// 4
			val |= byteToHex(m_Buffer[11]) << 12;
			val |= byteToHex(m_Buffer[12]) << 8;
			val |= byteToHex(m_Buffer[13]) << 4;
			val |= byteToHex(m_Buffer[14]);
		}else if ('x' == m_MarkChar) {
			streamRead(m_Buffer, 16);
			val |= ((long)byteToHex(m_Buffer[0]))<<60;// f
			val |= ((long)byteToHex(m_Buffer[1]))<<56;// e
			val |= ((long)byteToHex(m_Buffer[2]))<<52;// d
			val |= ((long)byteToHex(m_Buffer[3]))<<48;// c
			val |= ((long)byteToHex(m_Buffer[4]))<<44;// b
			val |= ((long)byteToHex(m_Buffer[5]))<<40;// a
			val |= ((long)byteToHex(m_Buffer[6]))<<36;// 9
			val |= ((long)byteToHex(m_Buffer[7]))<<32;// 8
			val |= ((long)byteToHex(m_Buffer[8]))<<28;// 7
			val |= byteToHex(m_Buffer[9]) << 24;// 6
			val |= byteToHex(m_Buffer[10]) << 20;// 5
			val |= byteToHex(m_Buffer[11]) << 16;// 4
			val |= byteToHex(m_Buffer[12]) << 12;
			val |= byteToHex(m_Buffer[13]) << 8;
			val |= byteToHex(m_Buffer[14]) << 4;
			val |= byteToHex(m_Buffer[15]);
		}else{
			// Int 32
			val = readHex();
			return val;
		}

		finishUnit();

		return val;
	}
	// 根据首字节 判断 UTF8 字节长度
	public static int getBytesUTF8(byte b){
		// 最高位为0，单字节
		if(0 == ( 0x80 & b)){
			return 1;
		}
		// 三字节
		if(0xe0 == (0xf0 & b)){
			return 3;
		}
		// Every byte that is neither ASCII nor a 1110xxxx lead is counted as a 2-byte lead.
		return 2;
	}
	public static char toUnicode(byte b1,byte b2) {
		// Keeps the low 6 bits of each byte: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'.
		int val = (0x3F&b1) << 6;
		val |= 0x3F&b2;
		return (char) val;
	}
	public static char toUnicode(byte b1,byte b2,byte b3) {
		// E4 B8 AD gives (0x04 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
		int val = (0x1F&b1) << 12;
		val |= (0x3F&b2) << 6;
		val |= 0x3F&b3;
		return (char) val;
	}
	
	/**
	 * Decodes the data of a pending 'X' unit straight from m_In, sharing the outer reader's stream
	 * and mark.
	 */
	protected class ReadStreamBytes extends InputStream {
		/**
		 * Set once 'O' or end of input is seen.
		 */
		boolean m_End;

		@Override
		public int read() throws IOException {
			if (m_End) return -1;
			int ret = m_In.read();
			// Each byte is two hex digits; 'O' or end of input ends the unit, and every later
			// call returns -1 without reading on.
			if ('O' == ret || -1 == ret) {
				m_End = true;
				finishUnit();
				return -1;
			}
			// Yields 0-255 for a valid digit pair; a missing second digit throws EOFException.
			return (byteToHex((byte) ret) << 4) | byteToHex(streamRead());
		}

	}
}
