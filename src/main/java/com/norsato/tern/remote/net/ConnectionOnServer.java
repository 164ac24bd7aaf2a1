/*
 * Server side of the packet connection: issues a salt challenge, checks the peer's auth packet
 * through the service, and unpacks hex packets into Request or Response objects handed to the
 * service. m_Salt carries the handshake: the pending salt after sendChallenge, null once an auth
 * packet consumes it, and the AUTHORIZED constant after success. Outgoing packets are not tracked,
 * so requests and responses may be sent at any time.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.Mapper;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

public class ConnectionOnServer extends Connection {

    /**
     * Compared by reference in isAuthorized, so only this exact constant counts, not an equal
     * string.
     */
    static final String AUTHORIZED = "AUTHORIZED";

    private static final SecureRandom s_Random = new SecureRandom();

    protected final Service m_Service;

    protected volatile String m_Salt;

    public ConnectionOnServer(final Socket socket, final Service service) {
        super(socket);
        m_Service = service;
    }

    public boolean isAuthorized() {
        return AUTHORIZED == m_Salt;
    }

    public void setAuthorized(final boolean authorized) {
        m_Salt = authorized ? AUTHORIZED : "";
    }

    /**
     * Packs the request through HexSerializer into a hex packet that is sent when out closes;
     * without a request mapper it fails before opening anything.
     */
    public void send(final Request request) throws IOException {
        final Mapper<Request> mapper = m_Service.getRequestMapper();
        if (mapper == null) {
            throw new IOException("没有Request映射器支持此功能");
        }
        final OutputStream out = this.openRequest(MARK_HEX);
        Serializer serializer = new HexSerializer(out);
        Packer packer = Packer.getInstance();
        packer.begin(serializer);
        packer.push(request, mapper);
        packer.commit();
        serializer = null;
        packer = null;
        out.close();
    }

    public void send(final Response response) throws IOException {
        final Mapper<Response> mapper = m_Service.getResponseMapper();
        if (mapper == null) {
            throw new IOException("没有Response映射器支持此功能");
        }
        final OutputStream out = this.openRequest(MARK_HEX);
        Serializer serializer = new HexSerializer(out);
        Packer packer = Packer.getInstance();
        packer.begin(serializer);
        packer.push(response, mapper);
        packer.commit();
        serializer = null;
        packer = null;
        out.close();
    }

    public void sendChallenge() throws IOException {
        // 以随机数生成挑战串
        final OutputStream out = this.openRequest(MARK_CHALLENGE);
        // The salt, hex of two random ints, is stored before the packet is sent so that a fast
        // reply finds it.
        m_Salt = Misc.toHex(s_Random.nextInt()) + Misc.toHex(s_Random.nextInt());
        out.write(m_Salt.getBytes("UTF-8"));
        out.close();
        if (_TraceEnabled) _Logger.trace("sendChallenge: " + m_Salt + " " + this.toString());
    }

    @Override
    protected boolean process(final InputStream in, final byte mark) throws IOException {
        if (MARK_PASS == mark) {
            // 验证通过由服务端在onAuth中确认，不接受对端发来的通过包
            return false;
        }
        if (super.process(in, mark)) return true;
        if (MARK_AUTH == mark) {
            final Unserializer unserializer = new HexUnserializer(in);
            final String account = unserializer.readString();
            final String sign = unserializer.readString();
            // Taking and clearing the salt means each challenge answers only one auth packet.
            final String salt = m_Salt;
            m_Salt = null;
            this.onAuth(account, salt, sign);
            if (_TraceEnabled) _Logger.trace("auth: (" + account + ',' + salt + ')' + '=' + sign + " " + this.toString());
            return true;
        } else if (MARK_HEX == mark) {
            Unserializer unserializer = new HexUnserializer(in);
            Unpacker unpacker = Unpacker.getInstance();
            unpacker.begin(unserializer);
            // The metadata name of the packed object selects the mapper; names other than Request
            // and Response fail with IOException.
            final String name = unpacker.getMapped().getMetadata().getName();
            if ("Request".equals(name)) {
                final Mapper<Request> mapper = m_Service.getRequestMapper();
                if (mapper == null) {
                    throw new IOException("没有Request的映射器解包数据：" + unpacker.getMapped().getMetadata().toString());
                }
                final Request obj = unpacker.get(mapper);
                unpacker.commit();
                unpacker = null;
                unserializer = null;
                if (_Logger.isDebugEnabled()) _Logger.debug(this + " 收到请求：" + obj);
                m_Service.onRequest(obj, this);
            } else if ("Response".equals(name)) {
                final Mapper<Response> mapper = m_Service.getResponseMapper();
                if (mapper == null) {
                    throw new IOException("没有Response的映射器解包数据：" + unpacker.getMapped().getMetadata().toString());
                }
                final Response obj = unpacker.get(mapper);
                unpacker.commit();
                unpacker = null;
                unserializer = null;
                this.onResponse(obj);
            } else {
                unpacker = null;
                unserializer = null;
                throw new IOException("未支持的远程类型：" + name);
            }
            return true;
        }
        return false;
    }

    protected void onResponse(final Response response) {
        if (_Logger.isDebugEnabled()) _Logger.debug(this + " 收到响应：" + response);
        m_Service.onResponse(response, this);
    }

    @Override
    protected void onClose() {
        // The base close clears state and releases streams before the service is told.
        super.onClose();
        m_Service.onClose(this);
    }

    /**
     * If the service accepts, marks the connection authorized, sends a pass packet with payload
     * byte 1, then sets the login flag; a send failure or a refused auth closes the connection.
     */
    protected void onAuth(final String account, final String salt, final String sign) {
        if (m_Service.auth(this, account, salt, sign)) {
            this.setAuthorized(true);
            // 通过
            try {
                final OutputStream out = this.openRequest(MARK_PASS);
                out.write(1);
                out.close();
                if (_TraceEnabled) _Logger.trace("sendPass auth " + this.toString());
                this.setLogined(true);
            } catch (final IOException e) {
                ConnectionOnServer._Logger.warn(e.getMessage(), e);
                this.close();
            }
            return;
        }
        this.close();
    }

    @Override
    public OutputStream openRequest(final byte markType) throws IOException {
        return new RequestOutputStream(markType);
    }

    /**
     * null when the socket is missing or already closed.
     */
    public InetAddress getInetAddress() {
        final Socket s = this.getSocket();
        if (s != null && !s.isClosed()) {
            return s.getInetAddress();
        }
        return null;
    }

}
