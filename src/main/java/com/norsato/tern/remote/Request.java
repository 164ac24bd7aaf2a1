/*
 * A call description holding a namespace, an id, a method name and named parameters, with typed
 * parameter lookups and two log renderings. Lookups scan the parameter array in order and return
 * the first matching name, so a duplicate name hides later entries. Server and timeout are mutable
 * extras set after construction.
 */
package com.norsato.tern.remote;

import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;

import java.util.List;

/**
 * 调用请求
 *
 */
public class Request {

    public final String ns;

    public final int id;

    public final String method;

    /**
     * Held as given, not copied: a caller passing an array to the varargs constructor shares it,
     * and a call with no parameters gives a zero-length array.
     */
    public final Parameter[] parameters;

    public Request(final String ns, final int id, final String method, final Parameter... parameters) {
        super();
        this.ns = ns;
        this.id = id;
        this.method = method;
        this.parameters = parameters;
    }

    public Request(final int id, final String method, final Parameter... parameters) {
        this(null, id, method, parameters);
    }

    /**
     * name must not be null, since equals is called on it. A missing name returns null, and
     * because the cast is unchecked, a wrong target type fails only at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <E> E getParameter(final String name) {
        for (final Parameter p : parameters) {
            if (name.equals(p.name)) {
                return (E) p.value;
            }
        }
        return null;
    }

    /**
     * A missing parameter gives 0. A Long is narrowed with intValue, so 4294967297L becomes 1. Any
     * other non-Integer type throws ClassCastException.
     */
    public int getParameterInt(final String name) {
        final Object v = getParameter(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Long) {
            return ((Long) v).intValue();
        }
        return (Integer) v;
    }

    /**
     * Mirror of getParameterInt: null gives 0 and an Integer is widened.
     */
    public long getParameterLong(final String name) {
        final Object v = getParameter(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        return (Long) v;
    }

    public String getParameterString(final String name) {
        return getParameter(name);
    }

    public List<Parameter> getParameters() {
        return new FreezedList<Parameter>(parameters, parameters.length, true);
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("{ns:").append(ns);
        s.append(",id:").append(id);
        s.append(",method:").append(method);
        s.append("}");
        return s.toString();
    }

    /**
     * Unlike toString, this lists parameters. Only the first five array slots are examined, null
     * slots are skipped, and each value is cut by Misc.limit to 200. With seven parameters, the
     * sixth and seventh never appear.
     */
    public String getDetail() {
        final StringBuilder s = new StringBuilder(512);
        s.append("{ns:").append(ns);
        s.append(",id:").append(id);
        s.append(",method:").append(method);
        s.append(",parameters:{");
        boolean isFirst = true;
        for (int i = 0; i < parameters.length && i < 5; i++) {
            final Parameter p = parameters[i];
            if (p == null) {
                continue;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                s.append(',');
            }
            s.append(p.name).append(':');
            if (p.value == null) {
                s.append("null");
            } else {
                s.append(Misc.limit(String.valueOf(p.value), 200));
            }
        }
        s.append("}}");
        return s.toString();
    }

    public Parameter get(final String key) {
        for (final Parameter p : parameters) {
            if (key.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    protected String m_Server;

    public String getServer() {
        return m_Server;
    }

    public void setServer(final String server) {
        m_Server = server;
    }

    /**
     * No constructor sets it, so it stays 0 until setTimeout is called.
     */
    protected int m_Timeout;

    public void setTimeout(final int to) {
        m_Timeout = to;
    }

    public int getTimeout() {
        return m_Timeout;
    }

    /**
     * 使用POLL方式连接时异步响应定时查看协议
     */
    public final static Request POLL_ABORT = new Request(0, "poll.abort");

    public final static Request POLL_TIMEOUT = new Request(0, "poll.timeout");

}
