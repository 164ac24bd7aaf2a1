/*
 * Holds named NodeCounters in a sorted ArrayMap and exposes the persisters and flusher they use.
 * It also serves four remote methods (node, get, lately and sync) so peers can read from it and
 * push snapshots into it. For periodic push sync, call setSynchro or setSyncUrls first, then
 * setTaskExecutor, then setSyncInterval; each run hands the CounterSynchro to every counter in
 * turn. destroy only flushes the Flusher.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.MapperSet;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.counter.ext.CounterItem;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.RemoteCounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.remote.BalanceInvoker;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用数组来保存的计数器中心，支持计数器同步。
 * 
 * <pre>
 * 使用该类，必须可管理该类的生命周期，或通过它来调用destroy()，因为要调度该类不断flush()以写入内容。
 * </pre>
 */
public abstract class CounterHub<E extends ArrayCounterItem> implements com.norsato.tern.counter.ext.CounterHub,
      GcCleanable, RemoteSupport {
	/**
	 * Hub messages are logged under the Counter logger category, not under a category of their
	 * own.
	 */
	static final Logger _Logger = LoggerFactory.getLogger(Counter.class);
	static final boolean _DebugEnabled = _Logger.isDebugEnabled();
	static final boolean _TraceEnabled = _Logger.isTraceEnabled();
	static final boolean _InfoEnabled = _Logger.isInfoEnabled();

	/**
	 * The map is sorted by counter name through _CounterComparator. That field is an instance
	 * initialiser, so it is already assigned when the constructor body builds this map.
	 */
	final ArrayMap<String, NodeCounter<E>> m_Counters;
	final ArrayPersister<E> m_Persister;
	final ArrayPersister<TopsItem> m_TopsPersister;
	final ArrayPersister<LatelyItem> m_LatelyPersister;
	final Flusher m_Flusher;
	/**
	 * m_Synchro and m_SyncTask are replaced only in synchronized setters, and synch() copies
	 * m_Synchro into a local once for each run.
	 */
	CounterSynchro m_Synchro;
	TaskExecutor.Task m_SyncTask;
	TaskExecutor m_TaskExecutor;
	final Methods<Caller> m_Methods;

	String m_NodeId; // 当前节点的标识

	/**
	 * 构造方法
	 * 
	 * @param flusher
	 *           缓存Flusher
	 * @param persister
	 *           计数数据持久器
	 * @param topsPersister
	 *           前N位计数项目的持久器
	 * @param latelyPersister
	 *           最新计数项的持久器（用于时间排序）
	 */
	protected CounterHub(Flusher flusher, ArrayPersister<E> persister, ArrayPersister<TopsItem> topsPersister,
	      ArrayPersister<LatelyItem> latelyPersister) {
		// When no flusher is passed in, a DelayFlusher is created here.
		m_Flusher = flusher == null ? new DelayFlusher(30, 30) : flusher;

		m_Counters = new ArrayMap<String, NodeCounter<E>>(_CounterComparator, 4);
		m_Persister = persister;
		m_TopsPersister = topsPersister;
		m_LatelyPersister = latelyPersister;
		m_Methods = new Methods<Caller>();

		// Returns this hub's node id to the caller; it is null until setNodeId is called.
		m_Methods.register(new Method<Caller>("node") {
			@Override
			public Response execute(Request request, Caller caller) {
				return new Response(request.id, getNodeId());
			}
		});

		m_Methods.register(new Method<Caller>("get") {
			@Override
			public Response execute(Request request, Caller caller) {
				String name = (String) request.getParameter("counter");
				// The counter is looked up in the request's namespace. If it is missing, the reply
				// is a nil response that carries a message, not an exception.
				NodeCounter<E> counter = getCounterBySync(name, request.ns);
				if (counter == null) {
					return Response.nil(request.id, "无计数器：" + name);
				}
				String id = (String) request.getParameter("id");
				int v = counter.get(id);
				return new Response(request.id, Integer.valueOf(v));
			}
		});

		m_Methods.register(new Method<Caller>("lately") {
			@Override
			public Response execute(Request request, Caller caller) {
				String name = (String) request.getParameter("counter");
				NodeCounter<E> counter = getCounterBySync(name, request.ns);
				if (counter == null) {
					return Response.nil(request.id, "无计数器：" + name);
				}
				Date lately = (Date) request.getParameter("lately");
				List<ArrayCounterItem> result = counter.getLately(lately);
				return new Response(request.id, result);
			}
		});

		m_Methods.register(new Method<Caller>("sync") {
			@SuppressWarnings("unchecked")
			@Override
			public Response execute(Request request, Caller caller) {
				String nodeId = (String) request.getParameter("node");
				String name = (String) request.getParameter("counter");
				// A snapshot that comes from this hub's own node id is rejected with a nil
				// response, so a node never merges its own data.
				if (getNodeId() != null && getNodeId().equals(nodeId)) {
					_Logger.warn("晕，怎会自我同步：" + nodeId + "/" + name);
					return Response.nil(request.id);
				}
				NodeCounter<E> counter = openCounterBySync(name, request.ns);
				List<SyncItem> result = Collections.emptyList();
				// A missing counter gets an empty list back rather than a nil response.
				if (counter == null) {
					_Logger.warn("没有要同步的计数器：" + name);
					return new Response(request.id, result);
				}

				List<? extends SyncItem> snapshot = (List<? extends SyncItem>) request.getParameter("snapshot");
				if (snapshot.size() > 0) {
					result = new ArrayList<SyncItem>(snapshot.size());
					for (SyncItem si : snapshot) {
						// Each pushed item is merged under the sender's node id, and items for
						// which synch returns null are left out of the reply. When the merged
						// total differs from the sync value, a new CounterItem with the total and
						// time is sent instead of the live item.
						CounterItem ci = counter.synch(nodeId, si); // 这时需要同步
						if (ci != null) {
							if (ci.getTotal() != ci.getSyncValue()) {
								result.add(new CounterItem(ci.getId(), ci.getTotal(), ci.getTime()));
							} else {
								result.add(ci);
							}
						}
					}
				}
				return new Response(request.id, result);
			}
		});
		// Registers the hub for onGcCleanup callbacks.
		GcCleaner.register(this);
	}

	public abstract String getNamespace();

	public Methods<Caller> getMethods() {
		return m_Methods;
	}

	/**
	 * 注意，此方法不能修改计数名称。
	 */
	public NodeCounter<E> getCounter(String name) {
		// Null or empty names give null. The name is lower-cased before lookup, but join stores
		// counter.getName() unchanged, so a counter whose name has upper-case letters is never
		// found here.
		if (name != null && name.length() != 0) {
			name = name.toLowerCase(); // 只允许小写，这是为不产生混乱
			return m_Counters.get(name);
		}
		return null;
	}

	protected abstract NodeCounter<E> getCounterBySync(String name, String namespace);

	protected abstract NodeCounter<E> openCounterBySync(String name, String namespace);

	public abstract NodeCounter<E> createCounter(String name);

	public void setNodeId(String nodeId) {
		this.m_NodeId = nodeId;
	}

	public void setNodeId(int nodeId) {
		// Only 0 to 255 is accepted; the value is stored as the hex string from Misc.toHex16.
		if (nodeId < 0 || nodeId > 255) {
			throw new IllegalArgumentException("节点标识的范围必须为1~255，现时参数：" + nodeId);
		}
		this.m_NodeId = Misc.toHex16((short) nodeId);
	}

	public String getNodeId() {
		return m_NodeId;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	public ArrayPersister<E> getPersister() {
		return m_Persister;
	}

	public ArrayPersister<TopsItem> getTopsPersister() {
		return m_TopsPersister;
	}

	public ArrayPersister<LatelyItem> getLatelyPersister() {
		return m_LatelyPersister;
	}

	/**
	 * join and unjoin lock the hub. A counter with the same name replaces the one already stored.
	 */
	synchronized void join(NodeCounter<E> counter) {
		m_Counters.put(counter.getName(), counter);
	}

	synchronized void unjoin(NodeCounter<E> counter) {
		m_Counters.remove(counter.getName());
	}

	@Override
	/**
	 * 注意：在调用该方法后， 该类不能使用了。
	 */
	public void destroy() {
		m_Flusher.flush();
	}

	public void onGcCleanup(int policy) {
		// The idle policy is ignored, and every other policy is forwarded to each counter.
		if (POLICY_IDEL == policy) {
			return;
		}
		for (NodeCounter<E> ac : m_Counters) {
			ac.onGcCleanup(policy);
		}
	}

	/**
	 * 必须优先于setSyncInterval
	 */
	public synchronized void setSynchro(CounterSynchro synchro) {
		this.m_Synchro = synchro;
		if (synchro != null) {
			// The synchro's service methods are added to the same table that getAuthMethods
			// exposes.
			synchro.registerServiceMethods(m_Methods);
		}
	}

	/**
	 * 设置所同步的URL地址，可以一个或多个，相关Class也应该一同设置好。
	 */
	public void setSyncUrls(List<String> urls) {
		// Builds a remote synchro that balances calls across the given URLs and uses this hub's
		// namespace.
		RemoteCounterSynchro synchro = new RemoteCounterSynchro(BalanceInvoker.create(urls, RemoteCounterSynchro
		      .getMappers()));
		synchro.setNamespace(getNamespace());
		setSynchro(synchro);
	}

	/**
	 * 设置同步时间(可选)， 在setSynchro()调用后才可用
	 */
	public synchronized void setSyncInterval(int seconds) {
		// Any existing task is cancelled first, so a value below 1 just stops periodic sync. The
		// executor check happens only after that.
		if (m_SyncTask != null) {
			m_SyncTask.cancel();
			m_SyncTask = null;
		}
		if (seconds < 1) {
			return;
		}
		if (m_TaskExecutor == null) {
			throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
		}
		Runnable worker = new Runnable() {
			public void run() {
				synch();
			}
		};
		_Logger.info(seconds + "（秒）周期的主动计数器同步");
		// Both the first delay and the period are in milliseconds; for example, 60 seconds gives a
		// first run after 60000 ms and then a run every 60000 ms.
		m_SyncTask = m_TaskExecutor.execute(worker, 536887296, seconds * 1000, seconds * 1000);
	}

	public void setTaskExecutor(TaskExecutor executor) {
		this.m_TaskExecutor = executor;
	}

	public TaskExecutor getTaskExecutor() {
		return m_TaskExecutor;
	}

	public List<NodeCounter<E>> getCounters() {
		return m_Counters.getList();
	}

	protected void synch() {
		_Logger.trace("synch...");
		CounterSynchro synchro = m_Synchro;
		// Until a synchro is set, scheduled runs do nothing.
		if (synchro == null) {
			return;
		}
		for (int i = 0; i < m_Counters.size(); i++) {
			NodeCounter<E> counter = m_Counters.get(i);
			try {
				// If one counter fails, the error is logged and the loop goes on with the rest.
				counter.synch(synchro);
				if (_DebugEnabled) {
					_Logger.debug("synch:" + counter);
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("synch失败[").append(counter).append("] ");
				_Logger.error(Misc.printStackTrace(e, sb).toString());
			}
		}
	}

	public Methods<Caller> getAuthMethods() {
		return m_Methods;
	}

	public MapperSet getMappers() {
		return RemoteCounterSynchro.getMappers();
	}

	public Methods<Caller> getNotAuthMethods() {
		// Every remote method needs authentication; none is offered without it.
		return null;
	}

	@SuppressWarnings("unchecked")
	public Iterator<Counter> iterator() {
		return (Iterator) m_Counters.getList().iterator();
	}

	static {
		// Runs once at class load. It registers the SyncItem mapper under both item class names so
		// items of either class can be marshalled during sync.
		RemoteCounterSynchro.getMappers().regsiter(SyncItem._Mapper, ArrayCounterItem.class.getName());
		RemoteCounterSynchro.getMappers().regsiter(SyncItem._Mapper, MasterCounterItem.class.getName());
	}

	final ComparatorExt<NodeCounter<E>, String> _CounterComparator = new ComparatorExt<NodeCounter<E>, String>() {

		public int compareTo(NodeCounter<E> element, String key) {
			return element.getName().compareTo(key);
		}

		public int compare(NodeCounter<E> o1, NodeCounter<E> o2) {
			return o1.getName().compareTo(o2.getName());
		}

	};

	@Override
   public String toString() {
		return new StringBuilder().append("{counters:").append(m_Counters.size()).append(",nodeId:").append(m_NodeId).
		append(",synchro:").append(m_Synchro).append("}").toString(); 
   }
}
