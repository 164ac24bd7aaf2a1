/*
 * Encodes values as a character stream written straight to an OutputStream. Each value starts with
 * a marker char. Integers are uppercase hex digits behind a letter that gives the digit count.
 * Text is a hex byte length followed by raw UTF-8 bytes. Binary data is pairs of hex digits
 * between 'X' and 'O'. Null, empty strings, zero-length arrays and the number zero all come out as
 * the single char 'N'. Dates and doubles are turned into strings and written as text. Two lazily
 * created scratch buffers are reused across calls, so calls on one instance must not overlap.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * 以十六进制文本及标记字符的形式序列化数据
 */
public class HexSerializer implements Serializer {

    /**
     * Marker chars as the write methods emit them: 'N' for null, empty or zero, 'T' before text,
     * 'X' and 'O' around hex-encoded bytes, 'M' before metadata text, and 'R' after a newline from
     * writeBor.
     */
    public static char MARK_NULL = 'N';
    public static char MARK_TEXT = 'T';
    public static char MARK_BYTES = 'X';
    public static char MARK_BYTES_EOF = 'O';
    public static char MARK_BYTES_METADATA = 'M'; // 元数据(Metadata)
    public static char MARK_BYTES_EOR = 'R'; // 消息结束

    /**
     * Every byte goes to this stream directly, with no buffering here, and this class never
     * flushes or closes it.
     */
    protected final OutputStream m_Out;

    /**
     * Scratch buffers are created on first use and kept for the life of the instance: 2048 bytes
     * for UTF-8 chunks, and 16 for hex digits, which is enough for a long.
     */
    protected byte[] m_StringBuffer;
    protected byte[] m_HexBuffer;

    public HexSerializer(OutputStream out) {
        m_Out = out;
    }

    @Override
    public void write(byte val) throws IOException {
        // The byte widens with its sign, so (byte) -1 is written as 'p' FFFFFFFF, unlike short,
        // which is made unsigned first.
        writeHex(val);
    }

    @Override
    public void write(short val) throws IOException {
        // The short is read as unsigned, so -1 becomes 65535 and goes out as 'l' then FFFF; a
        // plain widening would give a negative int and the 8-digit 'p' form.
        writeHex(val < 0 ? 65536 + val : val);
    }

    @Override
    public void write(int val) throws IOException {
        writeHex(val);
    }

    @Override
    public void write(String val) throws IOException {
        // Null and the empty string both become 'N', so a reader cannot tell them apart.
        if (null == val || 0 == val.length()) {
            writeNull();
        } else {
            // 'T' is followed by the hex byte length and then the raw UTF-8 bytes, not hex text;
            // e.g. "é" becomes 'T', '2', 0xC3, 0xA9.
            writeMarkChar('T');
            internalWrite(val);
        }
    }

    private byte[] getStringBuffer() {
        if (null == m_StringBuffer) {
            m_StringBuffer = new byte[2048];
        }
        return m_StringBuffer;
    }

    private byte[] getHexBuffer() {
        if (null == m_HexBuffer) {
            m_HexBuffer = new byte[16];
        }
        return m_HexBuffer;
    }

    private final void internalWrite(String val) throws IOException {
        writeUtf8(val);
    }

    /**
     * 以UTF-8编码写出字符串：先以十六进制写出字节长度，再写出编码后的字节
     */
    private final int writeUtf8(String str) throws IOException {
        // Returns the number of UTF-8 bytes. The length must be written before any data, so while
        // everything fits in one buffer it is known only at the end. Once a flush is needed, the
        // rest is counted by sizeOfUtf8 and added to the bytes already buffered. If str is empty,
        // nothing at all is written.
        final int len = str.length();

        byte[] buf = getStringBuffer();
        int pos = 0, size = 0;

        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            // Flush when fewer than 4 bytes are free, because a surrogate pair takes 4 bytes.
            if ((pos + 4) > buf.length) { // 需要发送数据啰
                // Only the first flush writes the length, since size is non-zero afterwards.
                if (0 == size) {
                    size = sizeOfUtf8(str, i);
                    size += pos;

                    writeHex(size);
                }

                streamWrite(buf, 0, pos);
                pos = 0;
            }

            if (ch >= 0x0000 && ch <= 0x007F) {
                buf[pos++] = (byte) ch;
            } else {
                // A surrogate pair is encoded as one 4-byte code point. sizeOfUtf8 counts the same
                // way, so the count and the bytes agree.
                int utf16 = ch < 0 ? 65536 + ch : ch;

                if (utf16 >= 128 && utf16 <= 2047) {
                    buf[pos++] = (byte) (0xc0 | ((utf16 >> 6) & 0x1F));
                    buf[pos++] = (byte) (0x80 | (utf16 & 0x3F));
                } else if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(str.charAt(i + 1))) {
                    // ++i consumes the low surrogate so it is not encoded again; e.g. U+1F60A
                    // gives F0 9F 98 8A.
                    int cp = Character.toCodePoint(ch, str.charAt(++i));
                    buf[pos++] = (byte) (0xf0 | (cp >> 18));
                    buf[pos++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
                    buf[pos++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
                    buf[pos++] = (byte) (0x80 | (cp & 0x3F));
                } else {
                    // Any other char, including a surrogate without its partner, takes 3 bytes;
                    // e.g. U+4E2D gives E4 B8 AD.
                    buf[pos++] = (byte) (0xe0 | ((utf16 >> 12) & 0x0F));
                    buf[pos++] = (byte) (0x80 | ((utf16 >> 6) & 0x3F));
                    buf[pos++] = (byte) (0x80 | (utf16 & 0x3F));
                }
            }
        }

        // 写完之后，一次送出
        if (pos > 0) {
            // No flush happened, so the buffered bytes are the whole string and their count is the
            // length.
            if (0 == size) {
                size = pos;
                writeHex(size);
            }
            streamWrite(buf, 0, pos);
        }

        return size;
    }

    /**
     * Counts UTF-8 bytes from offset to the end with the same case rules as writeUtf8, so the
     * length header matches the bytes that follow. Starting at offset skips chars already in the
     * buffer, whose bytes the caller adds as pos.
     */
    private static final int sizeOfUtf8(String str, int offset) throws IOException {
        // 计算字节数
        int size = 0;

        final int len = str.length();
        for (int i = offset; i < len; i++) {
            char ch = str.charAt(i);
            if (ch >= 0x0000 && ch <= 0x007F) {
                size++;
            } else {
                int utf16 = ch < 0 ? 65536 + ch : ch;
                if (utf16 >= 128 && utf16 <= 2047) {
                    size += 2;
                } else if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(str.charAt(i + 1))) {
                    size += 4;
                    i++;
                } else {
                    size += 3;
                }
            }
        }

        return size;
    }

    @Override
    public void write(byte[] val, int offset, int size) throws IOException {
        // A zero size gives 'N' even when offset is out of range; only a non-empty request checks
        // the offset.
        if (null == val || 0 == size) {
            writeNull();
        } else {
            // size is a count, not an end index. It is turned into the end index below, after this
            // check of the offset against the array length.
            if (offset >= val.length) {
                throw new IndexOutOfBoundsException("offset over size!");
            }

            writeMarkChar('X');
            size += offset;

            // Each byte becomes two hex digits, high nibble first: 0xAB gives "AB", so n bytes
            // take 2n chars between 'X' and 'O'.
            for (int i = offset; i < size; i++) {
                streamWrite(byteToHex((byte) (val[i] >> 4)));
                streamWrite(byteToHex(val[i]));
            }

            writeMarkChar('O');
        }

    }

    @Override
    public void write(InputStream in) throws IOException {
        if (null == in) {
            writeNull();
        } else {
            writeMarkChar('X');

            // Reads one byte at a time until end of stream and leaves the stream open; an empty
            // stream gives just 'X' then 'O'.
            for (int ret = in.read(); (-1 != ret); ret = in.read()) {
                streamWrite(byteToHex((byte) (ret >> 4)));
                streamWrite(byteToHex((byte) ret));
            }

            writeMarkChar('O');
        }
    }

    @Override
    public void write(Metadata val) throws IOException {
        if (null == val) {
            writeNull();
        } else {
            // Unlike text, there is no 'T' after 'M': the toString form follows directly as a
            // length plus UTF-8 bytes.
            writeMarkChar('M');
            String des = val.toString();
            internalWrite(des);
        }
    }

    /*
     * 以下作字编码底层实现
     */
    private final void streamWrite(byte[] data, int offset, int size) throws IOException {
        m_Out.write(data, offset, size);
    }

    private final void streamWrite(byte data) throws IOException {
        m_Out.write(data);
    }

    private final void writeMarkChar(char mark) throws IOException {
        m_Out.write((byte) mark);
    }

    private final void writeHex(int val) throws IOException {
        // Zero writes only 'N', the same char used for null, so zero needs no digits.
        if (0 == val) {
            writeMarkChar('N');
        } else {
            byte[] buf = getHexBuffer();

            // All 8 digits are built first, and the branches below send only the significant tail
            // behind a letter from 'j' (2 digits) to 'o' (7). E.g. 300 is 0x12C, so 'k' then
            // "12C".
            buf[0] = byteToHex((byte) (val >> 28));
            buf[1] = byteToHex((byte) (val >> 24));
            buf[2] = byteToHex((byte) (val >> 20));
            buf[3] = byteToHex((byte) (val >> 16));
            buf[4] = byteToHex((byte) (val >> 12));
            buf[5] = byteToHex((byte) (val >> 8));
            buf[6] = byteToHex((byte) (val >> 4));
            buf[7] = byteToHex((byte) val);

            if (val < 0x10000000 && val >= 0) {
                if (val >= 0x1000000) {
                    writeMarkChar('o');  //  7
                    streamWrite(buf, 1, 7);
                } else if (val >= 0x100000) {
                    writeMarkChar('n'); //  6
                    streamWrite(buf, 2, 6);
                } else if (val >= 0x10000) {
                    writeMarkChar('m');  // 5
                    streamWrite(buf, 3, 5);
                } else if (val >= 0x1000) {
                    writeMarkChar('l');  // 4
                    streamWrite(buf, 4, 4);
                } else if (val >= 0x100) {
                    writeMarkChar('k');  //  3
                    streamWrite(buf, 5, 3);
                } else if (val >= 0x10) {
                    writeMarkChar('j');  //  2
                    streamWrite(buf, 6, 2);
                } else {
                    // A single digit from 1 to F goes out bare, without a letter.
                    streamWrite(buf, 7, 1);
                }
            } else {
                // Negative values and those with 8 significant digits use 'p' and all 8 digits;
                // e.g. -1 gives 'p' FFFFFFFF.
                writeMarkChar('p');
                streamWrite(buf, 0, 8);
            }
        }
    }

    private static final byte byteToHex(byte bt) {
        // Only the low 4 bits matter, so the callers' shifted bytes need no masking; 10 to 15 plus
        // 0x37 gives 'A' to 'F'.
        bt = (byte) (bt & 0x0000000F);
        return (byte) (bt > 9 ? bt + 0x37 : bt + 0x30);
    }

    @Override
    public void write(Date val) throws IOException {
        if (null == val) {
            writeNull();
        } else {
            // The date goes out as ordinary 'T' text, so a reader sees a string, not a date
            // marker.
            String format = TimeUtil.formatCompactGMT(val);
            write(format);
        }
    }

    /*
     *  0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000
     */
    @Override
    public void write(long val) throws IOException {
        // Values from -Integer.MAX_VALUE to Integer.MAX_VALUE use the int form. Integer.MIN_VALUE
        // is excluded and takes the 16-digit path, giving 'x' FFFFFFFF80000000.
        if (0L == val || (val > 0L && val <= Integer.MAX_VALUE) || (val < 0L && val >= -1 * Integer.MAX_VALUE)) {
            writeHex((int) val);
        } else {
            byte[] buf = getHexBuffer();

            buf[0] = byteToHex((byte) (val >> 60));
            buf[1] = byteToHex((byte) (val >> 56));
            buf[2] = byteToHex((byte) (val >> 52));
            buf[3] = byteToHex((byte) (val >> 48));

            buf[4] = byteToHex((byte) (val >> 44));
            buf[5] = byteToHex((byte) (val >> 40));
            buf[6] = byteToHex((byte) (val >> 36));
            buf[7] = byteToHex((byte) (val >> 32));

            buf[8] = byteToHex((byte) (val >> 28));
            buf[9] = byteToHex((byte) (val >> 24));
            buf[10] = byteToHex((byte) (val >> 20));
            buf[11] = byteToHex((byte) (val >> 16));

            buf[12] = byteToHex((byte) (val >> 12));
            buf[13] = byteToHex((byte) (val >> 8));
            buf[14] = byteToHex((byte) (val >> 4));
            buf[15] = byteToHex((byte) val);

            // Positive values here are at least 2^31, so they have at least 8 digits; letters 'q'
            // (9 digits) to 'w' (15) mark the tail sent. The last branch sends 9 digits, so
            // 0x80000000 goes out as 'q' 080000000.
            if (val < 0x1000000000000000L && val >= 0L) {
                if (val >= 0x100000000000000L) {
                    writeMarkChar('w');  // 15
                    streamWrite(buf, 1, 15);
                } else if (val >= 0x10000000000000L) {
                    writeMarkChar('v');  // 14
                    streamWrite(buf, 2, 14);
                } else if (val >= 0x1000000000000L) {
                    writeMarkChar('u');  // 13
                    streamWrite(buf, 3, 13);
                } else if (val >= 0x100000000000L) {
                    writeMarkChar('t');   // 12
                    streamWrite(buf, 4, 12);
                } else if (val >= 0x10000000000L) {
                    writeMarkChar('s');   // 11
                    streamWrite(buf, 5, 11);
                } else if (val >= 0x1000000000L) {
                    writeMarkChar('r');  //  10
                    streamWrite(buf, 6, 10);
                } else {
                    writeMarkChar('q');  // 9
                    streamWrite(buf, 7, 9);
                }
            } else {
                // Negative longs and those with 16 significant digits use 'x' and all 16 digits.
                writeMarkChar('x');
                streamWrite(buf, 0, 16);
            }
        }
    }

    @Override
    public void write(double val) throws IOException {
        // Doubles travel as their Double.toString text; e.g. 1.5 becomes 'T', '3', then "1.5".
        String format = Double.toString(val);
        write(format);
    }

    private final void writeNull() throws IOException {
        writeMarkChar('N');
    }

    @Override
    public void writeBor() throws IOException {
        // The newline comes before 'R', so each call appends the two chars '\n' and 'R'.
        writeMarkChar('\n');
        writeMarkChar('R');
    }

    public static void main(String[] args) throws IOException {
        // Round-trip check: a string mixing Chinese text and emoji, which are surrogate pairs, is
        // written, read back with HexUnserializer and compared.
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
        HexSerializer ser = new HexSerializer(out);
        String txt = "每次搭车都站得满满的，转个圈圈都不行😠，如果两趟车的时间缩短一下，或者加多一台车，就更好了。😊";
        ser.write(txt);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // The stream is emptied so the timing loop below starts from an empty buffer.
        out.reset();
        HexUnserializer unser = new HexUnserializer(in);
        String str = unser.readString();
        System.out.println(str.equals(txt));
        System.out.println(txt);
        System.out.println(str);
        long timestamp = System.currentTimeMillis();
        // Timing loop: 1,000,000 writes of a multi-line string into the in-memory stream, after
        // which the elapsed milliseconds are printed.
        for (int k = 0; k < 10000; k++) {
            for (int i = 0; i < 100; i++) {
                ser.write("之前在分析Java NIO的实现时，一直有一个点没有分析清楚，那就是Channel与FD(文件描述符)之间的关系，这里讨论的通道当然是指可选择的Channel。\n" +
                        "Selector是服务于Channel的，Selector在linux下的底层实现其实就是系统调用poll或epoll，而poll及epoll是服务于FD的，这两个部分都有分析过，现在就剩Channel与FD是如何对应起来的。\r\n" +
                        "猜想，应该是在通道创建的时候会生成这么个FD与之对应吧，现在我们查看一下ServerSocketChannel及SocketChannel的构造实现，发现下面两行代码：\r\n" +
                        "this.fd = Net.serverSocket(true);\n"
                );
            }
        }

        System.out.println(System.currentTimeMillis() - timestamp + "ms");


        System.exit(0);
    }
}
