/*
 * Client side of the packet connection, with one outstanding request at a time: openRequest marks
 * a response as awaited, process hands the next unclaimed packet to the waiting caller, and
 * waitResponse blocks until it arrives.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.remote.exception.TimeoutException;
import com.norsato.tern.util.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionOnClient extends Connection {

    /**
     * null when nothing is awaited, IN_WAITFOR while a request waits, or the response stream once
     * it has arrived.
     */
    protected volatile InputStream m_ForResponse;

    public ConnectionOnClient(final Socket socket) {
        super(socket);
    }

    /**
     * A packet the base class does not consume becomes the response only while one is awaited,
     * checked again under the lock; otherwise false makes readPackage drop it.
     */
    @Override
    protected boolean process(final InputStream in, final byte mark) throws IOException {
        if (super.process(in, mark)) return true;
        if (IN_WAITFOR == m_ForResponse) {
            synchronized (this) {
                if (IN_WAITFOR == m_ForResponse) {
                    final InputStream v = in instanceof ByteBufferInputStream ? ((ByteBufferInputStream) in).isolation() : in;
                    m_ForResponse = v;
                    this.notifyAll();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits once, for up to the read timeout. After a wait the slot is cleared, then a closed
     * connection gives IOException and a missing response TimeoutException; a response that
     * arrived earlier is returned at once.
     */
    public InputStream waitResponse() throws IOException, TimeoutException {
        final int timeout = this.getReadTimeout();
        synchronized (this) {
            InputStream in = m_ForResponse;
            if (IN_WAITFOR == in) {
                try {
                    this.wait(timeout);
                } catch (final InterruptedException e) {
                    m_ForResponse = null;
                    throw new InterruptedIOException(e.toString());
                }
                in = m_ForResponse;
                m_ForResponse = null;
                if (this.isClosed()) throw new IOException("连接被断开");
                if (IN_WAITFOR == in || null == in) {
                    throw new TimeoutException("等待超时[" + timeout + "]");
                }
            } else if (in == null) {
                throw new IOException("未有要等待的响应");
            }
            return in;
        }
    }

    @Override
    public synchronized OutputStream openRequest(final byte markType) throws IOException {
        // Auth packets expect no reply and leave the slot alone; other requests fail while one is
        // pending.
        if (MARK_AUTH == markType) {
            return new RequestOutputStream(markType);
        } else {
            if (IN_WAITFOR == m_ForResponse) {
                throw new IOException("上一个请求未完成");
            }
            m_ForResponse = IN_WAITFOR;
            return new RequestOutputStream(markType);
        }
    }

}
