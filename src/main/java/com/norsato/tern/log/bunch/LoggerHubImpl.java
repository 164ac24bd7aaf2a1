/*
 * Keeps the named BunchLoggers of one storage directory and creates each on demand. When a
 * DistributeLabelSetHub is set, it registers each new logger's label set with it. Two remote
 * methods serve peers: sync stores pushed logs into a logger, and lately returns the logs behind a
 * logger's revisions since a time. Pulling runs the other way: setSyncUrl sets a LogSynchro, and
 * setSyncFromInterval schedules syncFrom, which saves each logger's progress time in the label set
 * hub. setLabelSetHub must be called before a positive setSyncFromInterval.
 */
package com.norsato.tern.log.bunch;

import com.norsato.tern.MapperSet;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.distribute.DistributeLabelSet;
import com.norsato.tern.array.distribute.DistributeLabelSetHub;
import com.norsato.tern.array.distribute.RevisionSync;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.ext.LogSynchro;
import com.norsato.tern.log.ext.LoggerHub;
import com.norsato.tern.log.ext.RemoteLogSynchro;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerHubImpl implements LoggerHub, GcCleanable, RemoteSupport {

	final static Logger _Logger = LoggerFactory.getLogger(LoggerHubImpl.class);

	/**
	 * Maps lower-cased names to loggers. createLogger adds entries under the hub lock, while
	 * getLogger reads without it.
	 */
	final ArrayMap<String, BunchLogger> m_Loggers;
	final Flusher m_Flusher;
	final String m_Path;
	boolean m_CreateBySync;
	DistributeLabelSetHub m_LabelSetHub;
	final Methods<Caller> m_Methods;
	/**
	 * Source of pulled logs. It stays null until setSyncUrl, and while null syncFrom does nothing.
	 */
	LogSynchro m_Synchro;
	/**
	 * The current periodic pull task, cancelled or replaced by setSyncFromInterval.
	 */
	TaskExecutor.Task m_SyncFromTask;

	public LoggerHubImpl(String path, Flusher flusher) {
		m_Flusher = flusher;
		// Each logger's storage path is this value with the logger name appended directly.
		m_Path = Misc.touchDirs(path, null);
		if (_Logger.isTraceEnabled()) {
			_Logger.trace("日志存储路径：" + m_Path);
		}
		m_Loggers = ArrayMap.nameMap(BunchLogger.class, 4);
		m_Methods = new Methods<Caller>();

		// An unknown logger gives a nil response unless createBySync lets getSyncLogger create it.
		m_Methods.register(new Method<Caller>("sync") {
			@Override
			public Response execute(Request request, Caller caller) {
				String name = (String) request.getParameter("logger");
				BunchLogger logger = getSyncLogger(name);
				if (logger == null) {
					return Response.nil(request.id);
				}
				@SuppressWarnings("unchecked")
				List<Log> logs = (List<Log>) request.getParameter("logs");
				for (Log log : logs) {
					logger.sync(log);
				}
				return Response.success(request.id);
			}
		});

		m_Methods.register(new Method<Caller>("lately") {
			@Override
			public Response execute(Request request, Caller caller) {
				String name = (String) request.getParameter("logger");
				// Uses getLogger, so this method never creates a logger.
				BunchLogger logger = LoggerHubImpl.this.getLogger(name);
				if (logger == null) {
					return Response.nil(request.id);
				}
				Date lately = (Date) request.getParameter("lately");
				final List<RevisionSync> list = logger.getRevisions(lately);
				if (list.isEmpty()) {
					Collections.emptyList();
				}
				// Wraps the revisions without copying and casts each element to Log when it is
				// read.
				List<Log> result = new AbstractList<Log>() {
					@Override
					public Log get(int index) {
						RevisionSync item = list.get(index);
						return (Log) item.getElement();
					}

					@Override
					public int size() {
						return list.size();
					}
				};
				return new Response(request.id, result);
			}
		});

		GcCleaner.register(this);
	}

	public void setLabelSetHub(DistributeLabelSetHub hub) {
		m_LabelSetHub = hub;
		// Lets the label set hub find a logger's label set by name for an incoming sync. The same
		// createBySync rule applies, and null is returned when no logger is found or created.
		hub.addFilter(new DistributeLabelSetHub.Filter() {
			@Override
			public DistributeLabelSet<? extends LabelElement> createLabelSetForSync(String name,
					DistributeLabelSetHub.FilterChain nextFilter) {
				BunchLogger logger = getSyncLogger(name);
				return logger == null ? null : logger.m_Logs;
			}
		});
	}

	/**
	 * A lookup without the lock comes first, then a second lookup under the hub lock. This way two
	 * syncs for the same new name create only one logger, since createLogger throws on a
	 * duplicate.
	 */
	protected BunchLogger getSyncLogger(String name) {
		BunchLogger logger = getLogger(name);
		if (logger == null) {
			if (!m_CreateBySync) {
				return null;
			}
			synchronized (this) {
				logger = getLogger(name);
				if (logger == null) {
					logger = createLogger(name);
				}
			}
		}
		return logger;
	}

	public int getServerId() {
		// Returns 0 while no label set hub is set, and loggers created then keep 0 as their server
		// id.
		return m_LabelSetHub == null ? 0 : m_LabelSetHub.getServerId();
	}

	@Override
	public BunchLogger getLogger(String name) {
		// Lower-cased as createLogger stores it.
		return m_Loggers.get(name.toLowerCase());
	}

	@Override
	public synchronized BunchLogger createLogger(String name) {
		// Names are lower-cased, so Audit and audit are the same logger and a second create
		// throws.
		name = name.toLowerCase();
		BunchLogger logger = m_Loggers.get(name);
		if (logger != null) {
			throw new IllegalArgumentException("已有同名的日志记录器：" + logger);
		}
		logger = new BunchLogger(name, m_Path + name, this);
		m_Loggers.put(name, logger);
		if (m_LabelSetHub != null) {
			m_LabelSetHub.register(logger.m_Logs);
		}
		return logger;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	@Override
	public void onGcCleanup(int policy) {
		// The idle policy is ignored, and any other policy is passed to every logger.
		if (POLICY_IDEL == policy) {
			return;
		}
		for (BunchLogger logger : m_Loggers) {
			logger.onGcCleanup(policy);
		}
	}

	@Override
	public void destroy() {
		for (BunchLogger logger : m_Loggers) {
			logger.cleanup();
		}
	}

	/**
	 * @param createBySync
	 *            当同步日志时没有对应日志记录器时是否自动创建对应日志记录器。
	 */
	public void setCreateBySync(boolean createBySync) {
		this.m_CreateBySync = createBySync;
	}

	public void setSyncUrl(String syncUrl) {
		Transport transport = TransportFactory.getTransport(syncUrl, null, null);
		RemoteLogSynchro synchro = new RemoteLogSynchro(transport);
		m_Synchro = synchro;
	}

	/**
	 * A value below 1 only cancels the running task. Otherwise the label set hub must already be
	 * set, and seconds*1000 is passed for both timing arguments of the task.
	 */
	public synchronized void setSyncFromInterval(int seconds) {
		if (m_SyncFromTask != null) {
			m_SyncFromTask.cancel();
			m_SyncFromTask = null;
		}
		if (seconds < 1) {
			return;
		}
		if (m_LabelSetHub == null) {
			throw new IllegalStateException("必须先使用setLabelSetHub指定支持同步的标签集。");
		}
		_Logger.info(seconds + "（秒）周期主动获取变化日志" + (m_CreateBySync ? "(自动创建)" : ""));
		Runnable worker = new Runnable() {
			@Override
			public void run() {
				syncFrom();
			}
		};
		m_SyncFromTask = m_LabelSetHub.getTaskExecutor().execute(worker, 536887296, seconds * 1000, seconds * 1000);
	}

	public List<BunchLogger> getLoggers() {
		return m_Loggers.getList();
	}

	public void syncFrom() {
		_Logger.trace("syncFrom...");
		LogSynchro synchro = m_Synchro;
		if (synchro == null) {
			return;
		}
		// Each logger resumes from the time stored under "_D:" plus its name. A failure is logged,
		// and the loop moves on to the next logger.
		for (int i = 0; i < m_Loggers.size(); i++) {
			BunchLogger logger = m_Loggers.get(i);
			String latelyName = "_D:" + logger.getName();
			Date lately = this.getLately(latelyName);
			try {
				// at most 100 batches per logger in one round
				for (int j = 0; j < 100; j++) {
					Date ret = logger.syncFrom(synchro, lately);
					// Stops on null or no progress. For example, an empty batch returns lately
					// itself, which is not after lately.
					if (ret == null || !ret.after(lately)) {
						break;
					}
					lately = ret;
					// Saved after each batch, so a failure later in this loop resumes from the
					// last batch that completed.
					setLately(latelyName, lately);
					if (_Logger.isDebugEnabled()) {
						_Logger.debug("syncDown:" + logger);
					}
				}
			} catch (Exception e) {
				_Logger.error(logger.toString(), e);
			}
		}
	}

	private Date getLately(String name) {
		return m_LabelSetHub.getLately(name);
	}

	private void setLately(String name, Date lately) {
		m_LabelSetHub.setLately(name, lately);
	}

	@Override
	public Methods<Caller> getAuthMethods() {
		return m_Methods;
	}

	@Override
	public MapperSet getMappers() {
		return RemoteLogSynchro.getMappers();
	}

	@Override
	public Methods<Caller> getNotAuthMethods() {
		// No methods are exposed without authentication.
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Iterator<com.norsato.tern.log.Logger> iterator() {
		// The raw cast widens the BunchLogger iterator to the Logger interface type.
		return (Iterator) m_Loggers.getList().iterator();
	}
}
