/*
 * Client side of label set synchronisation: each operation sends a named remote call through the
 * invoker and turns the response into a result, a null or empty answer, or an IOException.
 * getLately fetches recent revisions and keeps an option bit mask. That mask switches fast
 * requests on by itself when a normal request times out, and off again when a fast answer is
 * small. Revisions that arrive without their element are filled in on access by a further get call
 * for each one.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.SimpleInvoker;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.exception.NotFoundException;
import com.norsato.tern.remote.exception.ResponseException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSynchro implements LabelSetSynchro {

    public static final Logger _Logger = LoggerFactory.getLogger(SimpleSynchro.class);

    /**
     * Option bits; setOptions adds a positive value and removes the bits of a negated one.
     */
    public static final int OPTION_MODE_AUTO = 1; // 快速模式是自动的
    public static final int OPTION_MODE_FAST = 2; // 快速模式

    protected Invoker m_Invoker;

    protected Methods<Caller> m_Methods;

    /**
     * Starts with only the automatic bit set, so requests are normal until a timeout switches fast
     * mode on.
     */
    protected int m_Options = OPTION_MODE_AUTO;

    // ---------------------------------------------------------------------
    // constructing
    // ---------------------------------------------------------------------
    public SimpleSynchro(Transport transport, Mapper<? extends LabelElement> mapper) {
	// The element mapper is registered under its metadata name and the revision mappers by class,
	// so the invoker can decode both revisions and element bodies.
	MapperSet mappers = new SimpleMapperSet();
	mappers.regsiter(mapper, mapper.getMetadata().getName());
	mappers.regsiter(Revision._Mapper, Revision.class);
	mappers.regsiter(new RevisionSync.RevisionSyncMapper(mapper), RevisionSync.class);
	m_Invoker = new SimpleInvoker(transport, mappers);
    }

    public SimpleSynchro(Transport transport, MapperSet mappers) {
	// Adds the revision mappers to the caller's set, so the passed set is changed by this
	// constructor.
	mappers.regsiter(Revision._Mapper, Revision.class);
	mappers.regsiter(new RevisionSync.RevisionSyncMapper(mappers), RevisionSync.class);
	m_Invoker = new SimpleInvoker(transport, mappers);
    }

    /**
     * The invoker is used as given; no mappers are registered here.
     */
    public SimpleSynchro(Invoker invoker) {
	m_Invoker = invoker;
    }

    // ---------------------------------------------------------------------
    // options
    // ---------------------------------------------------------------------

    public void setOptions(int option) {
	// Example: with options 3, setOptions(-2) computes 3 & ~2 = 1, leaving only the automatic bit;
	// setOptions(2) then ORs it back to 3.
	if (option > 0) {
	    m_Options |= option;
	} else {
	    m_Options &= ~(-option);
	}
    }

    public boolean isFast() {
	if (OPTION_MODE_FAST == (OPTION_MODE_FAST & m_Options)) {
	    return true;
	} else {
	    return false;
	}
    }

    private boolean isOption(int option) {
	// True only when every bit of option is set, so isOption(3) needs both the automatic and the
	// fast bit.
	if (option == (option & m_Options)) {
	    return true;
	} else {
	    return false;
	}
    }

    // ---------------------------------------------------------------------
    // protocols
    // ---------------------------------------------------------------------

    @Override
    public List<RevisionSync> getLately(Date lately, String name) throws IOException {
	final Response ret;
	if (isFast()) {
	    ret = m_Invoker.invoke("lsGetLately", Parameter.valueOf("name", name),
		    Parameter.valueOf("lately", lately), Parameter.valueOf("fast", 1));
	} else {
	    try {
		ret = m_Invoker.invoke("lsGetLately", Parameter.valueOf("name", name),
			Parameter.valueOf("lately", lately));
	    } catch (ResponseException ex) {
		// A timeout on a normal request, while the automatic bit is on, sets fast mode and
		// retries; the retry takes the fast branch, so it does not recurse again.
		if (isOption(OPTION_MODE_AUTO) && ex.getCause() instanceof SocketTimeoutException) {
		    setOptions(OPTION_MODE_FAST);
		    _Logger.info("切换到快速模式再试[" + name + "] " + lately);
		    return getLately(lately, name);
		} else {
		    throw ex;
		}
	    }
	}
	if (ret.isSuccess()) {
	    List<RevisionSync> ls = (List<RevisionSync>) ret.getResult();
	    // 自动进入的快速模式在返回结果较少时取消
	    if (isOption(OPTION_MODE_AUTO | OPTION_MODE_FAST) && ls.size() < 200) {
		setOptions(-OPTION_MODE_FAST); // 取消快速模式设置
		_Logger.info("取消快速模式[" + name + "][" + ls.size() + "]" + lately);
	    }
	    return wrap(ls, name);
	}
	// A null response is reported as an empty list rather than an error.
	if (ret.isNull()) {
	    return Collections.emptyList();
	}
	throw new IOException(ret.toString());
    }

    // 有可能加载功能
    List<RevisionSync> wrap(final List<RevisionSync> ls, final String name) {
	// Null or empty lists are returned unwrapped. Otherwise a read-only view fetches a missing
	// element on each get and stores it on the revision. An IOException becomes the unchecked
	// InvokeException, since List.get cannot throw it.
	if (null == ls || ls.size() == 0) {
	    return ls;
	} else {
	    return new AbstractList<RevisionSync>() {
		@Override
		public RevisionSync get(int index) {
		    RevisionSync rev = ls.get(index);
		    if (rev.getElement() == null) {
			try {
			    rev.setElement(SimpleSynchro.this.get(name, rev.getLabel(), rev.getId()));
			} catch (IOException ex) {
			    throw new InvokeException("加载失败：" + rev, ex);
			}
		    }
		    return rev;
		}

		@Override
		public int size() {
		    return ls.size();
		}
	    };
	}
    }

    @Override
    public void syncTo(List<RevisionSync> list, String name) throws IOException {
	final Response ret = m_Invoker.invoke("lsSyncTo", Parameter.valueOf("name", name), Parameter.valueOf("list", list));
	if (!ret.isSuccess()) {
	    // A null reply is read as the remote side having no set of that name.
	    if (ret.isNull()) {
		throw new NotFoundException("对方没有集合[" + name + "]");
	    } else {
		throw new IOException(ret.toString());
	    }
	}
    }

    @Override
    public LabelElement get(String name, String label, String id) throws IOException {
	final Response ret = m_Invoker.invoke("lsGet", Parameter.valueOf("label", label),
		Parameter.valueOf("id", id), Parameter.valueOf("name", name));
	if (!ret.isSuccess()) {
	    // A null reply means no such element and yields null instead of an exception.
	    if (ret.isNull()) {
		return null;
	    } else {
		throw new IOException(ret.toString());
	    }
	}
	return (LabelElement) ret.getResult();
    }

    @Override
    public String toString() {
	return "{ops:" + m_Options + ",invoker:" + m_Invoker + "}";
    }
}
