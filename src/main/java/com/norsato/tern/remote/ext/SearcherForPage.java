/*
 * Pages through a remote result set one block at a time. It keeps one PageData block, which holds
 * a start position, element keys and a total count. When an index falls outside that block, it
 * fetches a new one through the Invoker. Each key in the block is turned into an E by the
 * subclass's get(String).
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;

import java.util.NoSuchElementException;

/**
 * 从远程服务获取分页数据的检索器。
 *
 * @param <E> 要返回的数据对象类型
 */
public abstract class SearcherForPage<E> extends AbstractResultPage<E> {
    final Invoker m_Invoker;
    final String m_Server;
    final String m_Method;
    Parameter[] m_Params;
    PageData m_Data;

    protected SearcherForPage(Invoker invoker, PageData data, String server, String method, Parameter... params) {
        m_Invoker = invoker;
        m_Server = server;
        // data is dereferenced here, so it must not be null. A preloaded block of 25 elements sets
        // the page size to 25. A missing or empty element array falls back to 40.
        if (data.elements != null && data.elements.length > 0) {
            m_PageSize = data.elements.length;
        } else {
            m_PageSize = 40;
        }
        m_Method = method;
        m_Data = data;
        m_Params = params;
    }

    protected abstract E get(String key) throws NoSuchElementException;

    protected Parameter[] getParams(int page, int pageSize) {
        // The caller's parameters come first, then page and pageSize are appended, so two
        // parameters become four.
        Parameter[] params = new Parameter[m_Params.length + 2];
        System.arraycopy(m_Params, 0, params, 0, m_Params.length);
        params[m_Params.length] = Parameter.valueOf("page", getPage());
        params[m_Params.length + 1] = Parameter.valueOf("pageSize", getPageSize());
        return params;
    }

    @Override
    public int getCount() {
        // The count comes from the most recent block and is 0 while no block is held.
        return m_Data == null ? 0 : m_Data.count;
    }

    @Override
    protected E get(int idx) {
        // A block at position 40 with 40 elements covers indexes 40 to 79, so index 85 triggers a
        // fetch.
        if (m_Data == null || idx < m_Data.position || idx >= m_Data.position + m_Data.elements.length) {
            Request request = m_Invoker.createRequest(m_Method, getParams(getPage(), getPageSize()));
            request.setServer(m_Server);
            Response ret = m_Invoker.invoke(request);
            if (!ret.isSuccess()) {
                // A failed call raises DataAccessException, with the response text and the request
                // text as its message.
                throw new DataAccessException(ret.toString() + "\n" + request);
            }
            m_Data = (PageData) ret.getResult();
        }
        // The index is made relative to the block start, so index 45 in a block at position 40
        // reads elements[5].
        return get(m_Data.elements[idx - m_Data.position]);
    }
}
