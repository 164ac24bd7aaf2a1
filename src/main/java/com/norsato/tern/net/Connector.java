/*
 * Wraps a socket and does I/O on its channel: send loops over channel writes, and receive reads
 * into a lazily allocated buffer kept between calls. Subclasses react through the onReceive,
 * onOverfull and onClose hooks. A ConnectorPin docks the connector through onDocking and is told
 * to remove the socket on close. replace asks the pin to hand this connector's socket to another
 * connector, and onReplace moves the pin, the byte count and the pending bytes to that connector,
 * then detaches this one.
 */
package com.norsato.tern.net;

import com.norsato.tern.util.MapFileInputStream;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector {

    public static final Logger _Logger = LoggerFactory.getLogger(Connector.class);
    /**
     * Log levels are read once at class load, so level changes made later do not switch these
     * flags.
     */
    public static final boolean _TraceEnabled = _Logger.isTraceEnabled();
    public static final boolean _DebugEnabled = _Logger.isDebugEnabled();
    public static final boolean _InfoEnabled = _Logger.isInfoEnabled();
    public static final boolean _WarnEnabled = _Logger.isWarnEnabled();

    /**
     * 36864-byte read buffer, allocated on first receive.
     */
    public static final int BUFFER_SIZE = 0x9000;
    public static final int TCP_MSS     = 0x05AC;
    public static final int SEND_BUFFER_SIZE = TCP_MSS;

    protected ConnectorPin m_ConnectorPin;
    protected Socket m_Socket;
    protected ByteBuffer m_ReadBuffer;
    //--- debug
    protected long m_ReceiveTotal;

    /**
     * TCP_NODELAY is switched on; a failure to set it is only logged.
     */
    public Connector(Socket s) {
        m_Socket = s;
        if (s != null) {
            try {
                s.setTcpNoDelay(true);
            } catch (SocketException e) {
                _Logger.warn(e.getMessage(), e);
            }
        }
    }

    public Socket getSocket() {
        return m_Socket;
    }

    public ConnectorPin getConnectorPin() {
        return m_ConnectorPin;
    }

    /**
     * Docking fails only while another pin holds this connector and it is still open; a closed
     * connector can be docked again.
     */
    protected void onDocking(ConnectorPin cp) {
        if (null != m_ConnectorPin && !isClosed()) throw new IllegalStateException("连接器已受托管：" + m_ConnectorPin);
        m_ConnectorPin = cp;
    }

    /**
     * The pin is cleared before close runs, so close does not call back into the departing pin's
     * remove.
     */
    protected void onUndocking(ConnectorPin cp) {
        if (cp != m_ConnectorPin) {
            _Logger.warn("连接并未受 " + cp + " 所托管，是 " + m_ConnectorPin);
            return;
        }
        m_ConnectorPin = null;
        close();
    }

    //返回true时读缓存清空
    protected boolean onReceive(ByteBuffer in) throws IOException {
        if (_DebugEnabled) {
            try {
                in.flip();
                int size = in.limit();
                byte[] data = new byte[size];
                in.get(data);
                _Logger.debug(new String(data, 0, size, "utf-8"));
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Called by receive when the buffer has no room left. Overrides may return a new buffer, which
     * receive stores. This default throws, which makes receive log the error and close the
     * connection.
     */
    protected ByteBuffer onOverfull(ByteBuffer in) throws IOException {
        if (_DebugEnabled) {
            try {
                in.flip();
                int size = in.limit();
                byte[] data = new byte[size];
                in.get(data);
                in.clear();
                _Logger.debug(new String(data, 0, size, "utf-8"));
            } catch (IOException e) {
            }
        }
        throw new IOException("buffer overfull!" + this);
    }

    protected void onClose() {
    }

    /**
     * Taking and nulling the socket under the lock lets only the first caller proceed; later or
     * concurrent calls return at once. Both directions are shut down before the channel and socket
     * are closed, and errors from the shutdown are ignored.
     */
    public void close() {
        Socket s;
        synchronized (this) {
            s = m_Socket;
            if (null == s) return;
            m_Socket = null;
        }
        if (_TraceEnabled) _Logger.trace("close: " + s);
        if (!s.isClosed()) {
            try {
                s.shutdownInput();
                s.shutdownOutput();
            } catch (IOException e) {
            }
            try {
                Channel channel = s.getChannel();
                if (channel != null) channel.close();
                s.close();
            } catch (IOException e) {
                _Logger.warn(Misc.printStackTrace(e, null).toString());
            }
        }
        // Hands the pin the socket taken earlier, since m_Socket is already null.
        if (null != m_ConnectorPin) {
            m_ConnectorPin.remove(s);
        }
        ByteBuffer buf = m_ReadBuffer;
        m_ReadBuffer = null;
        MapFileInputStream.cleanDirectBuffer(buf);
        onClose();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * A null socket also counts as closed, which covers connectors detached by close or onReplace.
     */
    public boolean isClosed() {
        if (m_Socket == null || m_Socket.isClosed()) return true;
        return false;
    }

    public void send(byte[] data) throws IOException {
        send(data, 0, data.length);
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        if(isClosed()) throw new SocketException("socket is closed!");
        // ByteBuffer.wrap does not copy, so the caller's array must stay unchanged until send
        // returns.
        ByteBuffer writeBuffer = ByteBuffer.wrap(data, offset, length);
        send(writeBuffer);
    }

    /**
     * Synchronized so concurrent sends do not interleave bytes. The loop holds the lock through
     * its one-second sleeps, so about a minute of stalled writes blocks other senders too.
     */
    public synchronized void send(ByteBuffer data) throws IOException {
        if(isClosed()) {
            throw new IOException("连接已是关闭："+toString());
        }
        SocketChannel channel = m_Socket.getChannel();
        int nops = 0;
        // give up after more than 60 consecutive empty writes, one second apart
        while (data.hasRemaining()) {
            int ret = channel.write(data);
            if (ret == 0) {
                if (++nops > 60) {
                    throw new SocketTimeoutException("发送超时，空转[" + nops + "]");
                } else try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            // Any progress resets the stall count, so only consecutive empty writes lead to the
            // timeout.
            nops = 0;
        }
    }

    /**
     * The channel and buffer are read under the lock; the read itself runs outside it.
     */
    protected void receive() {
        SocketChannel channel;
        ByteBuffer buf;
        synchronized (this) {
            if (isClosed()) {
                _Logger.warn("连接已是关闭：" + toString());
                return;
            }
            channel = m_Socket.getChannel();
            buf = m_ReadBuffer;
        }
        // Direct or heap memory is chosen by ByteBufferInputStream.isDmemUsed(). The buffer is
        // kept across calls, so bytes that onReceive leaves unconsumed stay for the next read.
        if (null == buf) {
            if (ByteBufferInputStream.isDmemUsed()) {
                buf = ByteBuffer.allocateDirect(BUFFER_SIZE);
            } else {
                buf = ByteBuffer.allocate(BUFFER_SIZE);
            }
            m_ReadBuffer = buf;
        }
        try {
            // Up to three attempts, retrying only reads that return 0 bytes. End of stream closes
            // the connector. The first read that brings data goes to onReceive, and the loop stops
            // there.
            for (int i = 0; i < 3; i++) {
                if (!buf.hasRemaining()) {
                    buf = onOverfull(buf);
                    m_ReadBuffer = buf;
                }
                int ret = channel.read(buf);
                if (ret < 0) {
                    close();
                    break;
                } else if (ret > 0) {
                    m_ReceiveTotal += ret;
                    // The count is logged only when it lands exactly on a value whose low ten bits
                    // are all ones, such as 1023 or 2047.
                    if (_TraceEnabled && 1023 == (m_ReceiveTotal & 1023)) {
                        _Logger.trace(m_Socket + " total(bytes): " + m_ReceiveTotal);
                    }
                    if (onReceive(buf)) {
                        buf.clear();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            _Logger.warn(toString(), e);
            close();
        }
    }

    /**
     * Requires a docked pin; it passes the current socket and the new connector to that pin.
     */
    public void replace(Connector conn) {
        m_ConnectorPin.replace(m_Socket, conn);
    }

    /**
     * Moves state to conn, then detaches this connector, so a later close or finalize here returns
     * early and leaves the socket open. The socket field of conn is not set here.
     */
    protected synchronized boolean onReplace(Connector conn) {
        conn.m_ConnectorPin = m_ConnectorPin;
        conn.m_ReceiveTotal = m_ReceiveTotal;
        if (null != m_ReadBuffer) {
            if (null == conn.m_ReadBuffer) {
                conn.m_ReadBuffer = m_ReadBuffer;
            } else {
                // conn already has a buffer, so this one is flipped and its pending bytes
                // appended. put throws BufferOverflowException if they do not fit.
                m_ReadBuffer.flip();
                conn.m_ReadBuffer.put(m_ReadBuffer);
            }
        }
        m_ConnectorPin = null;
        m_Socket = null;
        m_ReadBuffer = null;
        return true;
    }

    @Override
    public String toString() {
        // Once closed or detached, the Object default is used, since no socket remains to
        // describe.
        return isClosed() ? super.toString() : m_Socket.toString();
    }

}
