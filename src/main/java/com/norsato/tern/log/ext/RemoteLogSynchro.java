/*
 * Implements LogSynchro as remote calls: each method invokes a named remote method through an
 * Invoker with named parameters and turns the Response into a result or an IOException. When built
 * from a Transport, the Invoker is a SimpleInvoker given the shared mapper set, so Log values can
 * be carried.
 */
package com.norsato.tern.log.ext;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.log.Log;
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
 * 日志同步器，用于和日志远程服务器进行通信
 * 
 */
public class RemoteLogSynchro implements LogSynchro {

	protected Invoker m_Invoker;

	protected Methods<Caller> m_Methods;

	/**
	 * 日志映射器
	 */
	protected static final MapperSet _Mappers = new SimpleMapperSet() {
		// Base initialisation runs first, then Log's mapper is added to the shared set.
		protected void onInit() {
			super.onInit();
			regsiter(Log._Mapper);
		}
	};

	public static final MapperSet getMappers() {
		return _Mappers;
	}

	public RemoteLogSynchro(Transport transport) {
		m_Invoker = new SimpleInvoker(transport, getMappers());
	}

	public RemoteLogSynchro(Invoker invoker) {
		m_Invoker = invoker;
	}

	@Override
	public List<Log> lately(final String logger, final Date lately)
			throws IOException {
		// A success yields the result cast to a list of logs, and a null response yields an empty
		// list; any other response becomes an IOException carrying its text.
		Response ret = m_Invoker.invoke(METHOD_lately, Parameter.valueOf(
				"logger", logger), Parameter.valueOf("lately", lately));
		if (ret.isSuccess()) {
			return (List<Log>) ret.getResult();
		} else if (ret.isNull()) {
			return Collections.emptyList();
		} else {
			throw new IOException(ret.toString());
		}
	}

	@Override
	public void synch(String logger, final List<Log> logs) throws IOException {
		Response ret = m_Invoker.invoke(METHOD_sync, Parameter.valueOf("logger",
				logger), Parameter.valueOf("logs", logs));
		// Only failure matters here; a successful response's result is ignored.
		if (!ret.isSuccess()) {
			throw new IOException(ret.toString());
		}
	}
}
