/*
 * Keeps a name-keyed table of Method handlers and dispatches each Request to the handler found
 * under its method name. Handlers arrive through register, addAll or set, are looked up by
 * getMethod, and are run by execute. execute maps an unknown name to ERROR_UNKNOWN_METHOD and a
 * null handler result to a nil response with the request id. Any Throwable is logged and handed to
 * the handler's onResponseError.
 */
package com.norsato.tern.remote;

import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.util.ComparatorExt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按method名称索引的Method
 */
public class Methods<E extends Caller> {
    final static Logger _Logger = LoggerFactory.getLogger(Methods.class);

    /**
     * Backing table ordered by COMP_METHOD, which compares handlers by their name().
     */
    final ArrayMap<String, Method<? super E>> m_Methods;

    protected void onInit() {

    }

    public void register(final Method<? super E> method) {
        m_Methods.put(method.name(), method);
    }

    public void register(final String methodName, final Method<? super E> method) {
        m_Methods.put(methodName, method);
    }

    public void set(Methods<E> methods) {
        m_Methods.copy(methods.m_Methods);
    }

    /**
     * Re-keys every entry of the other table by its name(), so entries added there through
     * register(String, ...) arrive here under name() instead.
     */
    public void addAll(Methods<E> methods) {
        for (int i = 0; i < methods.m_Methods.size(); i++) {
            final Method<? super E> method = methods.m_Methods.get(i);
            m_Methods.put(method.name(), method);
        }
    }

    @SuppressWarnings("unchecked")
    public Methods() {
        m_Methods = new ArrayMap(COMP_METHOD, 4);
    }

    /**
     * The given map is stored as is, not copied, so changes through either reference show in both.
     */
    public Methods(final ArrayMap<String, Method<? super E>> methods) {
        m_Methods = methods;
    }

    public Method<? super E> getMethod(final String name) {
        return m_Methods.get(name);
    }

    public Response execute(final Request req, final E caller) {
        Response ret;
        final Method<? super E> method = getMethod(req.method);
        if (method == null) {
            ret = new Response(req.id, Response.ERROR_UNKNOWN_METHOD, "unknow method：" + req.method);
        } else {
            try {
                ret = method.execute(req, caller);
                if (ret == null) {
                    ret = Response.nil(req.id);
                }
            } catch (BusyException e) {
                _Logger.warn(req + " " + caller.getAuthInfo(), e);
                ret = method.onResponseError(req, e);
            } catch (Throwable e) {
                _Logger.error(req.getDetail() + " " + caller.getAuthInfo(), e);
                ret = method.onResponseError(req, e);
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    protected final static ComparatorExt<Method<?>, String> COMP_METHOD = new ComparatorExt<Method<?>, String>() {
        public int compareTo(final Method<?> element, final String key) {
            return element.name().compareTo(key);
        }

        public int compare(Method<?> o1, Method<?> o2) {
            return o1.name().compareTo(o2.name());
        }
    };
}
