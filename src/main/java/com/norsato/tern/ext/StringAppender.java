/*
 * Accumulates text in a growable char array much like StringBuilder. It can also encode its
 * contents straight into a ByteBuffer in a named charset without first building a String. Every
 * append goes through ensureCapacity, which grows the array on demand, then copies characters in
 * and advances m_Length. setLength(0) resets the content for reuse and keeps the array. Integers
 * are written through TimeUtil.append, and main times a StringBuilder-plus-getBytes loop against a
 * loop using this class's toByteBuffer.
 */
package com.norsato.tern.ext;

import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Arrays;

/**
 * <b>字符串加.(使用部分JDK源码类)</b>
 */
public class StringAppender implements Appendable
{
    public StringAppender() {
        m_Chars = new char[16];
    }
    public StringAppender(int capacity) {
        m_Chars = new char[capacity];
    }
    /**
     * The output buffer is sized for the worst case, length times the encoder's maxBytesPerChar;
     * for UTF-8 that is 3, so 10 chars get 30 bytes. Encoding with endOfInput true, then flushing,
     * and throwing on any result other than underflow surfaces malformed or unmappable input as
     * CharacterCodingException. The flip leaves position 0 and the limit at the number of bytes
     * written.
     */
    public synchronized ByteBuffer toByteBuffer(String charset) throws CharacterCodingException {
        final char[] chars = m_Chars;
        final int length = m_Length;
        if(chars == null || length < 1) {
            // Empty content returns the shared static _nil buffer, the same instance on every
            // call.
            return _nil;
        }
        final Charset cs = Charset.forName(charset);
        final CharsetEncoder ce = cs.newEncoder();
        ByteBuffer bb = ByteBuffer.allocate((int)(length*ce.maxBytesPerChar()));
        CharBuffer cb = CharBuffer.wrap(chars, 0, length);
        CoderResult cr = ce.encode(cb, bb, true);
        if(!cr.isUnderflow()) cr.throwException();
        cr = ce.flush(bb);
        if(!cr.isUnderflow()) cr.throwException();
        bb.flip();
        return bb;
    }
    
    @Override
    public String toString() {
        final char[] chars = m_Chars;
        final int length = m_Length;
        if(chars == null || length < 1) {
            return "";
        }
        // Copies only the used prefix, not the spare capacity.
        return new String(chars, 0, length);
    }
    
    public int length() {
        return m_Length;
    }
    
    public int capacity() {
        return m_Chars.length;
    }
    
    /**
     * Shrinks capacity to exactly the length. With length 0 the array becomes empty, and the next
     * append regrows it to at least 2 through expandCapacity.
     */
    public void trimToSize() {
        if (m_Length < m_Chars.length) {
            m_Chars = Arrays.copyOf(m_Chars, m_Length);
        }
    }

    public void setLength(int newLength) {
        if (newLength < 0) {
            throw new StringIndexOutOfBoundsException(newLength);
        }
        if (newLength > m_Chars.length) {
            expandCapacity(newLength);
        }
        // Growing pads the new positions with '\0': length 3 then setLength(5) fills indices 3 and
        // 4. Shrinking only lowers m_Length and leaves the old chars in the array.
        if (m_Length < newLength) {
            for (; m_Length < newLength; m_Length++) {
                m_Chars[m_Length] = '\0';
            }
        } else {
            m_Length = newLength;
        }
    }
    
    public char charAt(int index) {
        // Bounds are checked against the used length, not the capacity.
        if ((index < 0) || (index >= m_Length)) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return m_Chars[index];
    }
    
    public StringAppender append(String str) {
        // A null String appends the four characters "null", as StringBuilder does.
        if (str == null) str = "null";
        final int len = str.length();
        if (len == 0) return this;
        int newCount = m_Length + len;
        ensureCapacity(newCount);
        str.getChars(0, len, m_Chars, m_Length);
        m_Length = newCount;
        return this;
    }
    
    public StringAppender append(StringBuffer sb) {
        if (sb == null) return append("null");
        int len = sb.length();
        int newCount = m_Length + len;
        ensureCapacity(newCount);
        sb.getChars(0, len, m_Chars, m_Length);
        m_Length = newCount;
        return this;
    }

    @Override
    public StringAppender append(char c) {
        int newCount = m_Length + 1;
        ensureCapacity(newCount);
        m_Chars[m_Length++] = c;
        return this;
    }

    public StringAppender append(int i) {
        // Integer.MIN_VALUE is written from its literal text so TimeUtil.append never receives it;
        // append(long) does the same for Long.MIN_VALUE.
        if(i==Integer.MIN_VALUE) {
            append("-2147483648");
            return this;
        }
        TimeUtil.append(this, i);
        return this;
    }

    public StringAppender append(long l) {
        if(l==Long.MIN_VALUE) {
            append("-9223372036854775808");
            return this;
        }
        // Values that fit in an int, such as 42L, take the int path.
        if (l >= -2147483648L && l <= 2147483647L) {
            return append((int) l);
        }
        
        TimeUtil.append(this, l);
        return this;
    }
    
    public StringAppender append(float f) {
        append(Float.toString(f));
        return this;
    }
    
    public StringAppender append(double d) {
        append(Double.toString(d));
        return this;
    }
    
    @Override
    public Appendable append(CharSequence s) throws IOException {
        if(s == null) s = "null";
        // String and StringBuffer get bulk getChars copies; any other sequence is copied char by
        // char through the range overload.
        if (s instanceof String) return append((String)s);
        if (s instanceof StringBuffer) return append((StringBuffer)s);
        return append(s, 0, s.length());
    }

    @Override
    public Appendable append(CharSequence s, int start, int end) throws IOException
    {
        //null by the CharSequence that we define
        if(s == null) s = "null";
        //越界:start<0、end<0、start>end或end>s.length()
        if((start|end|(end-start)|(s.length()-end))<0) {
            // The OR of the four values is negative when any one of them is: start 2 and end 1
            // give end-start of -1 and fail.
            throw new IndexOutOfBoundsException("start " + start + ", end " + end + ", s.length() " + s.length());
        }

        final int len = end - start;
        if(len==0) return this;
        int newCount = m_Length + len;
        ensureCapacity(newCount);
        for (int i=start; i<end; i++) {
            // The loop advances m_Length itself, and the assignment after it sets the same value.
            m_Chars[m_Length++] = s.charAt(i);
        }
        m_Length = newCount;
        return this;
    }

    static final ByteBuffer _nil = ByteBuffer.wrap(Bytes._nilBytes);
    /**
     * Only indices below m_Length hold content; the rest is spare capacity.
     */
    char[] m_Chars;
    int m_Length;
    
    private void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > m_Chars.length) {
            expandCapacity(minimumCapacity);
        }
    }
    protected void expandCapacity(int minimumCapacity) {
        // Grows to twice the old capacity plus two: a 16-char array needing 17 grows to 34, while
        // a need for 100 from 16 jumps straight to 100. If the doubling overflows int it turns
        // negative and is replaced by Integer.MAX_VALUE.
        int newCapacity = (m_Chars.length + 1) * 2;
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        } else if (minimumCapacity > newCapacity) {
            newCapacity = minimumCapacity;
        }
        m_Chars = Arrays.copyOf(m_Chars, newCapacity);
    }

    /**
     * Runs ten rounds. Each round times 5,000,000 iterations of building the same line and
     * encoding it to UTF-8, first with StringBuilder and getBytes, then with this class and
     * toByteBuffer. It prints both times and the difference in ms and as a percentage of the
     * StringBuilder time.
     */
    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder(1024);
        StringAppender ap = new StringAppender(1024);
        for(int loop=0;loop<10;loop++) {
            long t=TimeUtil.currentTimeMillis(),v1,v2;
            {
                for(int i=0;i<5000000;i++) {
                    sb.setLength(0);
                    TimeUtil.append2(sb, 2);
                    sb.append(',');
                    TimeUtil.append2(sb, 23);
                    sb.append(',');
                    TimeUtil.append3(sb, 3);
                    sb.append(',');
                    TimeUtil.append3(sb, 34);
                    sb.append(',');
                    TimeUtil.append3(sb, 345);
                    sb.append(',');
                    TimeUtil.append4(sb, 4);
                    sb.append(',');
                    TimeUtil.append4(sb, 45);
                    sb.append(',');
                    TimeUtil.append4(sb, 456);
                    sb.append(',');
                    TimeUtil.append4(sb, 4567);
                    sb.append("+++++++++++++++++++这是中文+++++++继续中文+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                    sb.toString().getBytes("UTF-8");
                }
                v1 = TimeUtil.currentTimeMillis()-t;
                System.out.println("StringBuilder耗时(ms)："+(v1));
                System.out.println(sb);
            }
            t=TimeUtil.currentTimeMillis();
            {
                for(int i=0;i<5000000;i++) {
                    // setLength(0) reuses the same 1024-char array on each iteration.
                    ap.setLength(0);
                    TimeUtil.append2(ap, 2);
                    ap.append(',');
                    TimeUtil.append2(ap, 23);
                    ap.append(',');
                    TimeUtil.append3(ap, 3);
                    ap.append(',');
                    TimeUtil.append3(ap, 34);
                    ap.append(',');
                    TimeUtil.append3(ap, 345);
                    ap.append(',');
                    TimeUtil.append4(ap, 4);
                    ap.append(',');
                    TimeUtil.append4(ap, 45);
                    ap.append(',');
                    TimeUtil.append4(ap, 456);
                    ap.append(',');
                    TimeUtil.append4(ap, 4567);
                    ap.append("+++++++++++++++++++这是中文+++++++继续中文+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                    ap.toByteBuffer("UTF-8");
                }
                v2 = TimeUtil.currentTimeMillis()-t;
                System.out.println(ap);
                System.out.println("StringAppender耗时(ms)："+(v2));
            }
            System.out.println("------相差(ms)："+((v1-v2))+","+((v1-v2)*100/v1)+"%");
        }
        System.out.println("dnoe.");
    }
}
