/*
 * Client side of counter synchronisation. Each call sends one of the METHOD_ names through an
 * Invoker and turns the Response into a value, or into an IOException carrying the response text.
 * Every call except getNodeId also passes the namespace, which stays null until setNamespace is
 * called. The Transport constructor builds a SimpleInvoker over the shared mapper set, so SyncItem
 * lists can travel in both directions.
 */
package com.norsato.tern.counter.ext;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.SimpleInvoker;
import com.norsato.tern.remote.Transport;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 计数器远程同步器。
 */
public class RemoteCounterSynchro implements CounterSynchro {

    protected Invoker m_Invoker;
    protected Methods<Caller> m_Methods;
    protected String m_Namespace;

    /**
     * Shared by every instance. onInit registers the SyncItem mapper twice, under its metadata
     * name and under CounterItem's class name, so both names map to that one mapper.
     */
    protected static final MapperSet _Mappers = new SimpleMapperSet() {
        protected void onInit() {
            super.onInit();
            regsiter(SyncItem._Mapper, SyncItem._Mapper.getMetadata().getName());
            regsiter(SyncItem._Mapper, CounterItem.class.getName());
        }
    };

    public static final MapperSet getMappers() {
        return _Mappers;
    }

    public RemoteCounterSynchro(final Transport transport) {
        m_Invoker = new SimpleInvoker(transport, getMappers());
    }

    /**
     * Uses the given invoker as it is; the shared mapper set is not added to it here.
     */
    public RemoteCounterSynchro(final Invoker invoker) {
        m_Invoker = invoker;
    }

    public String getNodeId() throws IOException {
        final Response ret = m_Invoker.invoke(METHOD_node);
        if (ret.isSuccess()) return (String) ret.getResult();
        throw new IOException(ret.toString());
    }

    public int get(String counterName, String id) throws IOException {
        // A successful response with a null result gives 0, and so does a response that reports
        // isNull, so an absent id is not treated as an error.
        final Response ret = m_Invoker.invoke(METHOD_get, getNamespace(), Parameter.valueOf("counter", counterName), Parameter.valueOf("id", id));
        if (ret.isSuccess()) {
            final Integer v = (Integer) ret.getResult();
            return v == null ? 0 : v;
        }
        if (ret.isNull()) return 0;
        throw new IOException(ret.toString());
    }

    public List<SyncItem> synch(String nodeId, String counterName, List<? extends SyncItem> snapshot) throws IOException {
        final Response ret = m_Invoker.invoke(METHOD_sync, getNamespace(), Parameter.valueOf("node", nodeId), Parameter.valueOf("counter", counterName), Parameter.valueOf("snapshot", snapshot));
        // Unlike lately, a null response here ends in an IOException rather than an empty list.
        if (ret.isSuccess()) return (List<SyncItem>) ret.getResult();
        throw new IOException(ret.toString());
    }

    public List<SyncItem> lately(String counterName, Date lately) throws IOException {
        final Response ret = m_Invoker.invoke(METHOD_lately, getNamespace(), Parameter.valueOf("counter", counterName), Parameter.valueOf("lately", lately));
        if (ret.isSuccess()) return (List<SyncItem>) ret.getResult();
        // A null response yields an empty list instead of an exception.
        if (ret.isNull()) return Collections.emptyList();
        throw new IOException(ret.toString());
    }

    @Override
    public boolean registerServiceMethods(Methods<Caller> methods) {
        // Only keeps the method set; nothing is added to it here, and the result is always true.
        m_Methods = methods;
        return true;
    }

    @Override
    public List<SyncItem> startsWith(final String counterName, final String prefix, int options) throws IOException {
        return null;
    }

    public String toString() {
        return String.valueOf(m_Invoker);
    }

    @Override
    public String getNamespace() {
        return m_Namespace;
    }

    @Override
    public void setNamespace(String namespace) {
        m_Namespace=namespace;
    }
}
