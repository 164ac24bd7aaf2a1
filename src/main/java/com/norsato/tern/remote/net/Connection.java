/*
 * Frames, checks and parses packets on a socket connection, and handles the login handshake shared
 * by the client and server sides. On the wire each packet is one mark byte, a 4-byte big-endian
 * payload length, the payload, and a CRC32 of the payload; MARK_NULL bytes between packets are
 * skipped. onReceive feeds the read buffer to readPackage, which keeps the mark and length in
 * fields across calls until a whole packet is present, then passes a payload stream to process,
 * which subclasses extend. Outgoing packets are built in a RequestOutputStream, whose close fills
 * in the length, may deflate the body, appends the CRC and sends.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.net.ByteBufferInputStream;
import com.norsato.tern.net.Connector;
import com.norsato.tern.remote.exception.OverSizeException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class Connection extends Connector {

    /**
     * Packet type bytes; readPackage accepts only H, B, A, C, P and D as a packet's first byte,
     * skips N, and fails on anything else.
     */
    public static final byte MARK_HEX = 'H';
    public static final byte MARK_BIN = 'B';
    public static final byte MARK_AUTH = 'A';
    public static final byte MARK_CHALLENGE = 'C';
    public static final byte MARK_PASS = 'P';
    public static final byte MARK_NULL = 'N';
    public static final byte MARK_DEFLATE = 'D';

    public static final int LENGTH_BYTES = 4;
    public static final int LENGTH_CRC32 = 4;
    /**
     * Largest payload in either direction, 1048576 bytes; a larger or negative received length is
     * rejected, and a larger outgoing body raises OverSizeException.
     */
    public static final int MAX_PACKER_SIZE = 1024 * 1024;

    public static final int STATE_LOGINED = 1;
    /**
     * Mask of the low 16 state bits cleared by onClose, STATE_LOGINED among them.
     */
    public static final int STATE_CLEAN_ON_CLOSED = 0xFFFF;

    public static final int DEFAULT_WAITFOR = 1 * 60000;

    /**
     * Sentinel stream whose read always returns -1; subclasses compare it by identity to mark that
     * a response is awaited.
     */
    protected static final InputStream IN_WAITFOR = new InputStream() {
        @Override
        public int read() throws IOException {
            return -1;
        }
    };

    int m_ReadTimeout = DEFAULT_WAITFOR;
    /**
     * Mark of the packet being assembled, or 0 when the next byte is a new mark; kept with
     * m_BlockLength across onReceive calls so a packet split over several reads resumes where it
     * stopped.
     */
    private byte m_BlockMark;
    /**
     * Payload length of the current packet, -1 while its 4 length bytes have not all arrived.
     */
    private int m_BlockLength;

    InputStream m_LastInputStream;
    /**
     * Changes are made under this object's monitor, and waiters are woken with notifyAll.
     */
    protected volatile int m_State;

    public Connection(final Socket socket) {
        super(socket);
    }

    public int getReadTimeout() {
        return m_ReadTimeout;
    }

    public void setReadTimeout(int mills) {
        m_ReadTimeout = mills;
    }

    /**
     * The subclasses return a RequestOutputStream, so the packet is sent when the returned stream
     * is closed.
     */
    public abstract OutputStream openRequest(byte markType) throws IOException;

    protected void onChallenge(String salt) {
    }

    /**
     * Returns true if it consumed the packet; false lets a subclass or readPackage deal with it. A
     * challenge payload is sized by in.available(), must be read in full or EOFException is
     * thrown, and is decoded as UTF-8 for onChallenge. A pass packet only sets the login bit; its
     * payload is not read.
     */
    protected boolean process(final InputStream in, final byte mark) throws IOException {
        if (MARK_CHALLENGE == mark) {
            // 读取挑战串
            int size = in.available();
            final byte[] data = new byte[size];
            size = in.read(data);
            if (size != data.length) {
                throw new EOFException(this.toString() + " 意外数据（长度不匹配）：" + size + '/' + data.length);
            }
            final String salt = new String(data, "UTF-8");
            this.onChallenge(salt);
            return true;
        }
        if (MARK_PASS == mark) {
            this.setLogined(true);
            if (_TraceEnabled) _Logger.trace("auth pass " + toString());
            return true;
        }
        return false;
    }

    @Override
    protected void onClose() {
        // Clearing the low state bits drops the login flag, and notifyAll wakes threads blocked in
        // waitAuthPass or a response wait.
        synchronized (this) {
            m_State &= ~STATE_CLEAN_ON_CLOSED;
            notifyAll();
        }
        m_BlockMark = 0;
        final InputStream in = m_LastInputStream;
        if (in != null) {
            try {
                in.close();
            } catch (final IOException e) {
                _Logger.warn(toString(), e);
            }
            m_LastInputStream = null;
        }
    }

    @Override
    protected boolean onReceive(final ByteBuffer in) throws IOException {
        // The buffer arrives with received bytes before its position; flipping makes them
        // readable, and every complete packet is consumed in turn.
        in.flip();
        while (readPackage(in)) {
        }
        // Nothing consumed: return to fill mode with the bytes in place. Otherwise compact moves
        // an unread tail, such as a partial payload, to the front, or clear empties the buffer;
        // consumed header bytes need not be kept because their mark and length live in fields.
        if (0 == in.position()) {// 未读完
            in.position(in.limit());
            in.limit(in.capacity());
        } else if (in.hasRemaining()) {
            in.compact();
        } else {
            in.clear();
        }
        return false;
    }

    /**
     * Consumes at most one packet and returns true only when a whole packet was consumed. Parsing
     * is staged: the mark, then the length once 4 bytes are there, then the payload once it and
     * its 4-byte CRC are all present; an incomplete stage returns false with its progress held in
     * m_BlockMark and m_BlockLength.
     */
    boolean readPackage(final ByteBuffer in) throws IOException {
        final int size = in.remaining();
        if (0 == size) {
            return false;
        }
        // 读包标记
        if (0 == m_BlockMark) {
            byte b;
            do {
                if (!in.hasRemaining()) {
                    return false;
                }
                b = in.get();
            } while (MARK_NULL == b);

            if (MARK_HEX == b || MARK_BIN == b || MARK_AUTH == b || MARK_CHALLENGE == b || MARK_PASS == b || MARK_DEFLATE == b) {
                m_BlockMark = b;
                m_BlockLength = -1;
            } else {
                throw new IOException("invalid package type: " + (char) b + '(' + b + ')');
            }
        }
        // 读包长度
        if (m_BlockLength < 0 && in.remaining() >= LENGTH_BYTES) {
            final byte b1 = in.get();
            final byte b2 = in.get();
            final byte b3 = in.get();
            final byte b4 = in.get();
            // A first byte of 0x80 or more gives a negative int, which the check below rejects as
            // well as anything over MAX_PACKER_SIZE.
            m_BlockLength = ntoh32(b1, b2, b3, b4);
            if (m_BlockLength > MAX_PACKER_SIZE || m_BlockLength < 0) {
                throw new IOException("invalid packer over size(" + m_BlockLength + "/" + MAX_PACKER_SIZE + ")");
            }
        }

        // Example: with m_BlockLength 100 the packet is handled only once 104 bytes remain, 100 of
        // payload and 4 of CRC.
        if (m_BlockLength >= 0 && in.remaining() >= LENGTH_BYTES + m_BlockLength) {// 有数据
            final int limit = in.limit();
            final int pos = in.position();
            // The CRC is computed by reading the payload; afterwards the position is rewound and
            // the limit set to the payload end, so the payload stream cannot read into the CRC or
            // the next packet.
            CRC32 crc = new CRC32();
            for (int i = 0; i < m_BlockLength; ++i) {
                crc.update(in.get());
            }
            final int crcVal = ntoh32(in.get(), in.get(), in.get(), in.get());
            if (crcVal != (int) crc.getValue()) {
                throw new IOException("invalid packer CRC (expected 0x" + Misc.toHex32(crcVal) + " but got 0x" + Misc.toHex32((int) crc.getValue()) + ")");
            }
            crc = null;
            in.position(pos);
            in.limit(in.position() + m_BlockLength);

            // 构造读
            {
                final InputStream pak1 = m_LastInputStream;
                if (pak1 != null) {
                    try {
                        pak1.close();
                        m_LastInputStream = null;
                    } catch (final IOException e) {
                        _Logger.warn(toString(), e);
                    }
                }
            }
            InputStream pak = new ByteBufferInputStream(in);
            m_LastInputStream = pak;
            byte m = m_BlockMark;
            boolean ret = true;
            try {
                // A deflated packet holds a whole inner packet: its real mark, 4 length bytes that
                // were never filled in, then the body, so the length is skipped and the inner mark
                // dispatched. An empty inflated stream counts as handled.
                if (MARK_DEFLATE == m) {
                    pak = new InflaterInputStream(((ByteBufferInputStream) pak).isolation());
                    final int mark1 = pak.read();
                    if (mark1 < 0) {
                        ret = true;
                    } else {
                        m = (byte) mark1;
                        pak.skip(LENGTH_BYTES);
                        ret = this.process(pak, m);
                    }
                } else {
                    ret = this.process(pak, m);
                }
                // A stream a handler accepted stays in m_LastInputStream until the next packet or
                // onClose; an unclaimed one is logged and closed here.
                if (!ret) {
                    _Logger.warn(toString() + " 未支持的数据包/未有等待的请求：" + (char) m + '(' + m + ')');
                    pak.close();
                    if (pak == m_LastInputStream) m_LastInputStream = null;
                }
            } finally {
                in.position(in.limit());
                in.limit(limit);
                in.position(in.position() + LENGTH_CRC32);
                m_BlockMark = 0;
                m_BlockLength = 0;
            }
            return true;
        }
        return false;
    }

    @Override
    protected ByteBuffer onOverfull(final ByteBuffer in) throws IOException {
        // The first overflow swaps in a buffer of 1 MB plus 4 KB, room for a maximum payload with
        // its 5 header and 4 CRC bytes, and copies the pending bytes over; a buffer already that
        // large goes to the superclass.
        if (in.capacity() < MAX_PACKER_SIZE) { // 扩大
            final ByteBuffer buf = ByteBufferInputStream.isDmemUsed() ? ByteBuffer.allocateDirect(MAX_PACKER_SIZE + 4 * 1024) : ByteBuffer.allocate(MAX_PACKER_SIZE + 4 * 1024);
            in.flip();
            buf.put(in);
            m_ReadBuffer = buf;
            return buf;
        }
        return super.onOverfull(in);
    }

    public void sendAuth(final String account, final String passcode, final String salt) throws IOException {
        String sign = signAuth(account, passcode, salt);
        final OutputStream out = this.openRequest(MARK_AUTH);
        final Serializer serializer = new HexSerializer(out);
        serializer.write(account);
        serializer.write(sign);
        out.close();
    }

    public boolean isLogined() {
        return STATE_LOGINED == (STATE_LOGINED & m_State);
    }

    /**
     * notifyAll is done only on the change from logged out to logged in.
     */
    protected void setLogined(final boolean logined) {
        synchronized (this) {
            if (!logined) {
                m_State &= ~STATE_LOGINED;
            } else if (logined && STATE_LOGINED != (STATE_LOGINED & m_State)) {
                m_State |= STATE_LOGINED;
                notifyAll();
            }
        }
    }

    /**
     * Makes a single wait of up to 5 seconds; if login has still not passed, closes the connection
     * and throws IOException. An interrupt is logged and falls through to that check.
     */
    public void waitAuthPass() throws IOException {
        if (this.isLogined()) return;
        synchronized (this) {
            if (this.isLogined()) return;
            if (this.isClosed()) {
                throw new IOException("连接已被关闭！" + this);
            }
            try {
                this.wait(5 * 1000);
            } catch (final InterruptedException e) {
                _Logger.error(e.getMessage(), e);
            }
        }
        if (!this.isLogined()) {
            this.close();
            throw new IOException("验证超过等待时间还未能通过！" + this);
        }
    }

    /**
     * Both ends must join account, salt and passcode in this order for the signs to match.
     */
    public static String signAuth(final String account, final String passcode, final String salt) {
        return Misc.md5Hash(account + salt + Misc.toString(passcode));
    }

    @Override
    public String toString() {
        return m_Socket != null ? m_Socket.toString() : super.toString();
    }

    /**
     * The constructor writes the mark and a 4-byte 0xFF placeholder for the length; the body
     * follows, and close completes and sends the frame.
     */
    protected class RequestOutputStream extends ByteArrayOutputStream {

        protected RequestOutputStream(final byte type) {
            this(type, MARK_HEX == type || MARK_BIN == type ? 8 * 1024 : 32);
        }

        protected RequestOutputStream(final byte type, int size) {
            super(size);
            this.write(type);
            this.write(0xFF);
            this.write(0xFF);
            this.write(0xFF);
            this.write(0xFF);
        }

        @Override
        public void close() throws IOException {
            // After a send buf is null, so a second close does nothing.
            if (null == buf || 0 == size()) {
                return;
            }
            int size = this.size();
            // Bodies over 16 KB are deflated into a D packet that wraps this whole buffer, inner
            // header included, its length still the placeholder.
            if (size > 16 * 1024) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream(size / 2) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        // 看是否真有必要
                        final int saving = RequestOutputStream.this.count - this.count;
                        if (_TraceEnabled) _Logger.trace("压缩：" + RequestOutputStream.this.count + "=>" + this.count + ' ' + (100 * saving / RequestOutputStream.this.count) + '%');
                        if (saving >= 1024 && saving >= RequestOutputStream.this.count / 10) {
                            RequestOutputStream.this.buf = this.buf;
                            RequestOutputStream.this.count = this.count;
                            this.count = 0;
                            this.buf = null;
                        } else {
                            if (_InfoEnabled) _Logger.info("因压缩率太低放弃压缩：" + RequestOutputStream.this.count + "=>" + this.count + ' ' + (100 * saving / RequestOutputStream.this.count) + '%');
                        }
                    }
                };
                out.write(MARK_DEFLATE);
                out.write(0xFF);
                out.write(0xFF);
                out.write(0xFF);
                out.write(0xFF);
                final DeflaterOutputStream deflate = new DeflaterOutputStream(out);
                deflate.write(buf, 0, size);
                deflate.close();
                size = this.size();
            }
            final int headSize = 1 + LENGTH_BYTES;
            size -= headSize;
            if (size > MAX_PACKER_SIZE) {
                throw new OverSizeException("package over size: " + size + '/' + MAX_PACKER_SIZE);
            }
            hton32(size, buf, 1);

            CRC32 crc = new CRC32();
            crc.update(buf, headSize, size);
            size = this.size();
            // If the array has no room for the CRC after the payload, frame and CRC go out as two
            // sends made while holding the connection's monitor.
            if (size + LENGTH_CRC32 > buf.length) { // 缓冲区放不下校验码，分两次发送
                final byte[] crcBits = new byte[LENGTH_CRC32];
                hton32((int) crc.getValue(), crcBits);
                crc = null;
                synchronized (Connection.this) {
                    Connection.this.send(buf, 0, size);
                    Connection.this.send(crcBits, 0, crcBits.length);
                }
            } else {
                hton32((int) crc.getValue(), buf, size);
                size += LENGTH_CRC32;
                Connection.this.send(buf, 0, size);
            }

            this.count = 0;
            this.buf = null;
        }
    }

    public static final void hton16(final int value, final OutputStream out) throws IOException {
        out.write(0xFF & ((value & 0xFFFF) >> 8));
        out.write(0xFF & value);
    }

    public static final void hton16(final int value, final byte[] out, final int offset) throws IOException {
        out[offset] = (byte) (0xFF & ((value & 0xFFFF) >> 8));
        out[offset + 1] = (byte) (0xFF & value);
    }

    /**
     * Adding 256 turns a negative byte into 0 to 255, so 0xFF, 0x01 gives 65281.
     */
    public static final int ntoh16(final byte b1, final byte b2) {
        int v = (b1 < 0 ? 256 + b1 : b1) << 8;
        v = v | (b2 < 0 ? 256 + b2 : b2);
        return v;
    }

    /**
     * 0x00, 0x01, 0x00, 0x00 gives 65536; a first byte of 0x80 or more gives a negative result.
     */
    public static final int ntoh32(final byte b1, final byte b2, final byte b3, final byte b4) {
        int v = (b1 < 0 ? 256 + b1 : b1) << 24;
        v |= (b2 < 0 ? 256 + b2 : b2) << 16;
        v |= (b3 < 0 ? 256 + b3 : b3) << 8;
        v |= (b4 < 0 ? 256 + b4 : b4);
        return v;
    }

    public static final void hton32(final int value, final byte[] bytes) throws IOException {
        bytes[0] = (byte) (0xFF & ((value & 0xFF000000) >> 24));
        bytes[1] = (byte) (0xFF & ((value & 0x00FF0000) >> 16));
        bytes[2] = (byte) (0xFF & ((value & 0x0000FF00) >> 8));
        bytes[3] = (byte) (0xFF & value);
    }

    public static final void hton32(final int value, final byte[] out, final int offset) throws IOException {
        out[offset] = (byte) (0xFF & ((value & 0xFF000000) >> 24));
        out[offset + 1] = (byte) (0xFF & ((value & 0x00FF0000) >> 16));
        out[offset + 2] = (byte) (0xFF & ((value & 0x0000FF00) >> 8));
        out[offset + 3] = (byte) (0xFF & value);
    }

    public static final InetSocketAddress toAddress(final String text) {
        if (null == text || 0 == text.length()) {
            return null;
        }
        final int idx = text.indexOf(':');
        if (-1 == idx) {
            _Logger.warn("servers项有误：" + text);
            return null;
        }
        String address = text.substring(0, idx);
        if ('/' == address.charAt(0) || '\\' == address.charAt(0)) {
            address = address.substring(1);
        }
        return new InetSocketAddress(address, Misc.toInt(text.substring(idx + 1)));
    }

}
