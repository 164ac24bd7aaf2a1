/*
 * Keeps an in-memory registry of endpoints and the servers they run on, fed by remote heartbeat
 * calls, and can mirror samples into label sets for chart queries. Remote requests reach heartbeat
 * and query through the registered Methods. Heartbeat updates m_Endpoints and m_Servers, each
 * under its own monitor, and writes chart values once a DataHub is set. A daemon thread, started
 * by the setters, wakes every interval. On each pass it forwards live endpoints to sibling
 * masters, drops endpoints whose heartbeat is too old, and checks servers for downtime, overload
 * and low disk, reporting to the Listener. Siblings take forwarded data through the same heartbeat
 * method, which keeps only newer heartbeats.
 */
package com.norsato.tern.manage.master.impl;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ResultPage;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.exception.TooManyException;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.manage.Endpoint;
import com.norsato.tern.manage.Event;
import com.norsato.tern.manage.Server;
import com.norsato.tern.manage.Status;
import com.norsato.tern.manage.master.EndpointValue;
import com.norsato.tern.manage.master.Master;
import com.norsato.tern.manage.master.ServerValue;
import com.norsato.tern.manage.vo.EndpointVo;
import com.norsato.tern.manage.vo.EndpointWrap;
import com.norsato.tern.manage.vo.Endpoints;
import com.norsato.tern.manage.vo.Mappers;
import com.norsato.tern.manage.vo.ServerVo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.SimpleInvoker;
import com.norsato.tern.support.DataHub;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地主控，考虑多兄弟主控
 */
public class MasterLocal implements Master, RemoteSupport, Destroyable {

	protected static final Logger _Logger = LoggerFactory.getLogger(Master.class);

	protected final Methods<Caller> m_Methods;

	protected MapperSet m_Mappers;
	/**
	 * Keyed by endpoint id; every read or change of the map outside getEndpoints' unfiltered path
	 * and pushEndpoints locks on this object.
	 */
	protected ArrayMap<String, EndpointShadow> m_Endpoints;
	/**
	 * Keyed by ServerShadow.getId of a numeric server id, and locked on itself the same way as
	 * m_Endpoints.
	 */
	protected ArrayMap<String, ServerShadow> m_Servers;

	protected String m_MasterId;
	/**
	 * Each element is an invoker for another master's URL; pushEndpoints replays local heartbeats
	 * to every one of them.
	 */
	protected List<Invoker> m_Siblings = Collections.emptyList(); // 兄弟主控

	protected LabelSet<EndpointValue> m_EndpointChart;
	protected LabelSet<ServerValue> m_ServerChart;
	/** 检测间隔：毫秒 */
	protected int m_Interval;
	/** 后台检测线程 */
	protected Thread m_Task;
	/** 停止心跳超过此时间（秒）认为离线 */
	protected int m_OfflineTimeout;
	/** 服务器宕机时间 */
	protected int m_DownTime;
	/** 服务器过载率 */
	protected int m_Overload;
	/** 服务器过载持续时间（秒，持续连续多久才认为是过载) */
	protected int m_OverloadDuration;
	/** 可用磁盘空间低报警 */
	protected long m_LowDiskUsable;

	protected Listener m_Listener;

	@Deprecated
	public MasterLocal() {
		this(0);
	}

	public MasterLocal(int serverId) {
		// The byte cast keeps only the low 8 bits, so server ids 1 and 257 yield the same
		// two-digit hex master id.
		m_MasterId = Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
		m_Endpoints = ArrayMap.nameMap(EndpointShadow.class, 0);
		m_Servers = ArrayMap.nameMap(ServerShadow.class, 0);
		m_Mappers = Mappers.getMappers();
		m_Methods = new Methods<Caller>();
		m_Methods.register(new Method<Caller>("heartbeat") {
			@Override
			public Response execute(Request request, Caller caller) {
				// The endpoint parameter must be an EndpointVo; heartbeat dereferences it at once,
				// so a missing one fails there.
				EndpointVo vo = (EndpointVo) request.getParameter("endpoint");
				Status status = heartbeat(vo, request.getParameterInt("options"));
				return new Response(request.id, status);
			}
		});
		// Registered so the remote interface accepts inform, but the local inform does nothing
		// with the values.
		m_Methods.register(new Method<Caller>("inform") {
			@Override
			public Response execute(Request request, Caller caller) {
				inform(request.getParameterString("id"), request.getParameterLong("timestamp"),
						request.getParameterString("object"));
				return Response.success(request.id);
			}
		});
		m_Methods.register(new Method<Caller>("poll") {
			@Override
			public Response execute(Request request, Caller caller) {
				// Local poll returns null at once, so callers get a success response with no
				// event.
				try {
					Event event = poll(request.getParameterString("name"), request.getParameterString("group"),
							request.getParameterInt("serverId"), request.getParameterLong("timestamp"),
							request.getParameterInt("timeout"));
					return Response.success(request.id, event);
				} catch (InterruptedException e) {
					return Response.exception(request.id, e);
				}
			}
		});
		m_Methods.register(new Method<Caller>("query") {
			@Override
			public Response execute(Request request, Caller caller) {
				List<? extends Endpoint> ls = query(request.getParameterString("biz"), request
						.getParameterString("group"), request.getParameterInt("serverId"));
				// Empty or null results answer with a bare success rather than an empty Endpoints
				// list.
				if (ls != null && !ls.isEmpty()) {
					Endpoints eps = new Endpoints(new ArrayList<EndpointVo>(ls.size()));
					for (Endpoint e : ls) {
						// toEndpointVo throws for anything that is not an EndpointWrap, which
						// turns the whole query into a failure.
						eps.endpoints.add(toEndpointVo(e));
					}
					return Response.success(request.id, eps);
				} else {
					return Response.success(request.id);
				}
			}
		});
		// Default 10 seconds between passes of the background task; setInterval replaces it.
		m_Interval = 10000;
		Shutdown.register(this);
	}

	/**
	 * Null turns persistence off by dropping both label sets; a second non-null hub while one is
	 * active throws, so switch hubs by passing null first.
	 */
	public synchronized void setDataHub(DataHub dh) {
		if (dh == null) {
			m_ServerChart = null;
			m_EndpointChart = null;
			return;
		}
		if (m_ServerChart != null) {
			throw new IllegalStateException("已开启过持久化监控数据");
		}
		m_ServerChart = dh.createLabelSet("manage_server", AnnotationMapper.getInstance(ServerValue.class));
		m_EndpointChart = dh.createLabelSet("manage_endpoint", AnnotationMapper.getInstance(EndpointValue.class));
	}

	/**
	 * Blank URLs are skipped. A non-empty list also starts the background task, since forwarding
	 * only happens there.
	 */
	public void setSiblings(List<String> urls) {
		if (urls == null || urls.size() == 0) {
			m_Siblings = Collections.emptyList();
			return;
		}
		List<Invoker> siblings = new ArrayList<Invoker>(urls.size());
		for (String url : urls) {
			if (!Misc.isEmpty(url)) {
				siblings.add(new SimpleInvoker(url, getMappers()));
			}
		}
		m_Siblings = siblings;
		startTask();
	}

	/**
	 * Takes seconds and stores milliseconds, so 10 becomes 10000. Zero stops the loop after its
	 * current sleep, and negatives are ignored.
	 */
	public void setInterval(int interval) {
		if (interval >= 0) {
			m_Interval = interval * 1000;
			startTask();
		}
	}

	/**
	 * Synchronized so that two setters cannot both see a dead or missing thread and start two
	 * loops.
	 */
	synchronized void startTask() {
		Thread task = m_Task;
		if (m_Interval > 0 && (task == null || !task.isAlive())) {
			task = new Thread("master-" + getId()) {
				public void run() {
					_Logger.info(this + " running...");
					// Settings are reread each pass, so later setter calls take effect without a
					// restart.
					while (!isInterrupted() && m_Interval > 0) {
						try {
							sleep(m_Interval);
						} catch (InterruptedException e) {
							_Logger.warn(this + " 中断了");
							break;
						}
						pushEndpoints();
						int timeout = m_OfflineTimeout;
						if (timeout > 0) {
							// Stored timeouts are seconds while the scans compare against
							// millisecond clocks, hence the factor of 1000.
							scanOffline(timeout * 1000);
						}
						timeout = m_DownTime;
						// The scan runs when either down detection or overload detection is on. A
						// zero downtime still passes 0, which scanServer treats as down detection
						// off.
						if (timeout > 0 || m_Overload > 0) {
							scanServer(timeout * 1000, m_Overload, m_OverloadDuration);
						}
					}
					// Clearing the field lets a later startTask see no live thread and create a
					// fresh one.
					m_Task = null;
					_Logger.info(this + " done.");
				}
			};
			// Daemon, so this loop does not keep the JVM alive at exit.
			task.setDaemon(true);
			task.start();
			m_Task = task;
		}
	}

	/**
	 * 设置离线多少秒没有心跳认为是离线了
	 * 
	 * @param secs 缺省0，不触发；影响调用间隔
	 */
	public void setOfflineTimeout(int secs) {
		// The upper bound is 864000 seconds, 10 days; in milliseconds that is 864000000, which
		// still fits in an int.
		if (secs > 86400 * 10) {
			throw new IllegalArgumentException("取值范围应在0~864000(10天) " + secs);
		}
		m_OfflineTimeout = secs;
		if (secs > 0)
			startTask();
	}

	/**
	 * 设置多少时间没有心跳认为是宕机了
	 * 
	 * @param secs 缺省0，不触发；影响调用间隔
	 */
	public void setDownTime(int secs) {
		// The upper bound is 86400 seconds, 1 day. It is scaled by 1000 in startTask before
		// scanServer compares it with timestamps.
		if (secs > 86400) {
			throw new IllegalArgumentException("取值范围应在0~86400(1天) " + secs);
		}
		m_DownTime = secs;
		if (secs > 0)
			startTask();
	}

	/**
	 * 设置服务器过载率，过载=负荷/(CPU数*过载率）
	 * 
	 * @param percent 缺省0，不检测
	 */
	public void setOverload(int percent) {
		// isOverload compares against cpus times this value. With 4 cpus and a value of 2, a load
		// average of 9 counts as overloaded and 8 does not.
		m_Overload = percent;
	}

	public int getOverload() {
		return m_Overload;
	}

	/**
	 * 设置服务器过载的持续时间
	 * 
	 * @param secs 缺省为0
	 */
	public void setOverloadDuration(int secs) {
		m_OverloadDuration = secs;
	}

	public int getOverloadDuration() {
		return m_OverloadDuration;
	}

	/**
	 * 设置服务器最低可用磁盘存储空间
	 * 
	 * @param mbyte 缺省为0
	 */
	public void setLowDiskUsable(int mbyte) {
		// Megabytes become bytes, so 500 gives 524288000.
		m_LowDiskUsable = mbyte * 1024 * 1024L;
	}

	@Override
	public Listener setListener(Listener listener) {
		Listener old = m_Listener;
		m_Listener = listener;
		return old;
	}

	@Override
	public String getId() {
		return m_MasterId;
	}

	public EndpointVo toEndpointVo(Endpoint ep) {
		if (ep instanceof EndpointWrap) {
			return ((EndpointWrap) ep).getVo();
		}
		// Only EndpointWrap instances can be turned into a VO. Any other Endpoint type throws,
		// which also breaks query and getSiblings.
		throw new UnimplementedException("待实现[2016-5-3]");
	}

	public List<EndpointShadow> getEndpoints(String biz, String group, int serverId) {
		// With no filters the stored list comes back as getList gives it, without locking or
		// filtering. Any filter instead builds a new list under the map lock.
		if (Misc.isEmpty(biz) && Misc.isEmpty(group) && serverId == 0)
			return m_Endpoints.getList();
		List<EndpointShadow> ls = new ArrayList<EndpointShadow>();
		synchronized (m_Endpoints) {
			for (EndpointShadow p : m_Endpoints.getList()) {
				if (!Misc.isEmpty(biz) && !Misc.eq(biz, p.getBiz()))
					continue;
				if (!Misc.isEmpty(group) && !Misc.eq(group, p.getGroup()))
					continue;
				// Server id 0 means no server filter; matching goes through
				// EndpointVo.isSameServer rather than plain equality.
				if (serverId != 0 && !EndpointVo.isSameServer(p.getServerId(), serverId))
					continue;
				ls.add(p);
			}
			return ls;
		}
	}

	/**
	 * 取得同业务，同分组的同级节点
	 */
	List<EndpointVo> getSiblings(EndpointShadow endpoint) {
		// A map with one entry holds at most the caller itself, so there can be no siblings.
		if (m_Endpoints.size() <= 1) {
			return Collections.emptyList();
		}
		List<EndpointVo> ls = new ArrayList<EndpointVo>();
		synchronized (m_Endpoints) {
			for (EndpointShadow p : m_Endpoints.getList()) {
				// Excludes the asking endpoint, then keeps only those with equal biz and group,
				// where two nulls compare equal via Misc.eq.
				if (Misc.eq(p.getId(), endpoint.getId()))
					continue;
				if (!Misc.eq(endpoint.getBiz(), p.getBiz()))
					continue;
				if (!Misc.eq(endpoint.getGroup(), p.getGroup()))
					continue;
				ls.add(toEndpointVo(p));
			}
			return ls;
		}
	}

	/**
	 * 处理端点心跳，更新端点及其服务器信息
	 */
	protected Status heartbeat(EndpointVo vo, int options) {
		EndpointShadow endpoint;
		String id = vo.id;
		if (_Logger.isTraceEnabled())
			_Logger.trace(vo.toString());
		synchronized (m_Endpoints) {
			endpoint = m_Endpoints.get(id);
			// A VO without a master came straight from its endpoint, so this master stamps its own
			// id and the current time. A VO with a master was relayed by a sibling and keeps its
			// original time.
			if (endpoint == null) {
				if (Misc.isEmpty(vo.getMaster())) {
					vo.master = getId();
					vo.heartbeat = TimeUtil.currentTimeMillis();
				}
				endpoint = new EndpointShadow(vo);
				m_Endpoints.put(id, endpoint);
			} else {
				if (Misc.isEmpty(vo.getMaster())) {
					vo.master = getId();
					vo.heartbeat = TimeUtil.currentTimeMillis();
					endpoint.setVo(vo);
				} else if (vo.heartbeat > endpoint.getVo().heartbeat) {
					endpoint.setVo(vo);
				} else {
					// A null vo marks a stale relay: server data and chart persistence below are
					// skipped, but the status reply is still built.
					vo = null;
				}
			}
		}
		if (vo != null) {
			// 持久化端点和服务器数据
			LabelSet<EndpointValue> endpointChart = m_EndpointChart;
			LabelSet<ServerValue> serverChart = m_ServerChart;
			// ------ 服务器
			if (vo.server == null) {
				// 端点不携带服务器信息，则查询主控内存中的服务器信息
				String serverId = ServerShadow.getId(vo.getServerId());
				synchronized (m_Servers) {
					ServerShadow server = m_Servers.get(serverId);
					if (server != null)
						server.heartbeat(vo.heartbeat);
				}
			} else {
				// 强制修改服务器信息
				heartbeat(vo.server, vo.heartbeat);
				if (serverChart != null) {
					serverChart.put(ServerShadow.getId(vo.server.id), ServerValue.valueOf(vo.server));
				}
			}
			// ------ 端点
			if (endpointChart != null) {
				endpointChart.put(vo.id, EndpointValue.valueOf(vo));
			}
		}
		int weight = 0;
		List<EndpointVo> siblings = null;
		// 选项位2：要求返回同级节点
		if (2 == (2 & options)) {
			siblings = getSiblings(endpoint);
		}
		return new Status(weight, siblings);
	}

	protected ServerShadow heartbeat(ServerVo vo, long heartbeat) {
		ServerShadow server;
		String id = ServerShadow.getId(vo.id);
		synchronized (m_Servers) {
			server = m_Servers.get(id);
			// A new server is stored from its VO as is. Overload and low-disk flags are computed
			// only when an existing entry is updated.
			if (server == null) {
				server = new ServerShadow(vo);
				m_Servers.put(id, server);
			} else {
				server.setVo(vo, isOverload(m_Overload, vo.loadAverage, vo.cpus), vo.isLowDiskUsable(m_LowDiskUsable));
			}
		}
		// Applied outside the lock to the instance just found or created.
		server.heartbeat(heartbeat);
		return server;
	}

	@Override
	public Endpoint shutdown(String id) {
		Endpoint endpoint;
		synchronized (m_Endpoints) {
			endpoint = m_Endpoints.remove(id);
		}
		return endpoint;
	}

	@Override
	public Event poll(String name, String group, int serverId, long timestamp, int timeout) throws InterruptedException {
		return null;
	}

	@Override
	public void inform(String id, long timestamp, String object) {
	}

	@Override
	public List<Endpoint> query(String biz, String group, int serverId) {
		// An unchecked cast: the filtered EndpointShadow list is exposed as a list of Endpoint.
		List<Endpoint> ls = (List) getEndpoints(biz, group, serverId);
		return ls;
	}

	@Override
	public Endpoint getEndpoint(String id) {
		synchronized (m_Endpoints) {
			return m_Endpoints.get(id);
		}
	}

	/**
	 * @param id 服务器标识，见 ServerShadow.getId
	 */
	@Override
	public ServerShadow getServer(String id) {
		synchronized (m_Servers) {
			return m_Servers.get(id);
		}
	}

	@Override
	public List<Server> getServers(String biz, String group) {
		// With no filters this is the raw server list. Otherwise servers are collected from
		// matching endpoints, and each appears once even if it hosts several of them.
		List<Server> ls = (List) m_Servers.getList();
		if (Misc.isEmpty(biz) && Misc.isEmpty(group))
			return ls;
		ls = new ArrayList<Server>();
		for (EndpointShadow ep : getEndpoints(biz, group, 0)) {
			Server server = getServer(ServerShadow.getId(ep.getServerId()));
			if (server != null && !ls.contains(server))
				ls.add(server);
		}
		return ls;
	}

	@Override
	public MapperSet getMappers() {
		return m_Mappers;
	}

	@Override
	public Methods<Caller> getAuthMethods() {
		return m_Methods;
	}

	@Override
	public Methods<Caller> getNotAuthMethods() {
		return null;
	}

	public void pushEndpoints() {
		List<Invoker> siblings = m_Siblings;
		// Nothing to send with no siblings or no endpoints; the m_Siblings reference is read once
		// so a concurrent setSiblings cannot swap it mid-loop.
		if (siblings == null || siblings.size() == 0 || m_Endpoints.size() == 0)
			return;
		for (Invoker invoker : siblings) {
			try {
				for (EndpointShadow ep : m_Endpoints) {
					// With an offline timeout set, endpoints already past it are not forwarded to
					// siblings.
					if (m_OfflineTimeout > 0 && ep.isOffline(m_OfflineTimeout))
						continue;
					// The pushed VO still carries a master id, so the receiving master treats it
					// as a relay and keeps it only if newer.
					Request req = invoker.createRequest("heartbeat", Parameter.valueOf("endpoint", ep.getVo()));
					req.setTimeout(1000);
					Response rep = invoker.invoke(req);
					if (!rep.isSuccess())
						_Logger.warn("推送给兄弟节点超时(" + rep + ") " + invoker);
				}
			} catch (Exception e) {
				_Logger.warn("推送给兄弟监控中心失败 " + invoker, e);
			}
		}
	}

	/**
	 * 移除离线端点
	 * 
	 * @param timeout 取值 >0移除；
	 */
	public void scanOffline(int timeout) {
		long now = TimeUtil.currentTimeMillis();
		synchronized (m_Endpoints) {
			// Walks from the end so that removing index i does not shift entries not yet visited.
			for (int i = m_Endpoints.size() - 1; i >= 0; --i) {
				EndpointShadow ep = m_Endpoints.get(i);
				// timeout is in milliseconds. With 30000 and a last heartbeat at 100000, the
				// endpoint is removed once now passes 130000.
				if (ep.getVo().heartbeat + timeout < now) {
					m_Endpoints.remove(i);
					_Logger.info("移除离线端点 " + ep);
				}
			}
		}
	}

	private boolean isOverload(int overload, int loadAverage, int cpus) {
		if (overload > 0) {
			// Both sides are ints; with overload 0 or less the check is off and false comes back.
			if (loadAverage > cpus * overload) {
				return true;
			}
		}
		return false;
	}

	public void scanServer(int downtimeout, int overload, int overloadDuration) {
		long lowDiskUsable = m_LowDiskUsable;
		long now = TimeUtil.currentTimeMillis();
		Listener listener = m_Listener;
		synchronized (m_Servers) {
			for (int i = m_Servers.size() - 1; i >= 0; --i) {
				ServerShadow svr = m_Servers.get(i);
				// Servers already marked down are skipped, so onDowntime is not raised again for
				// them while the mark stays.
				if (svr.isDown())
					continue;
				// Down detection takes precedence; a server judged down this pass is not also
				// checked for overload or disk.
				if (downtimeout > 0 && svr.getHeartbeat() + downtimeout < now) {
					svr.downtime();
					_Logger.error("服务器宕机 " + svr);
					if (listener != null)
						listener.onDowntime(svr);
				} else {
					// svr.overload is given the duration and decides whether the overloaded state
					// has lasted long enough to report.
					if (overload > 0 && svr.overload(overloadDuration)) {
						_Logger.error("服务器过载 " + svr);
						if (listener != null)
							listener.onOverload(svr);
					}
					if (lowDiskUsable > 0 && svr.lowDiskUsable(lowDiskUsable)) {
						_Logger.error("服务器可用空间低 " + svr);
						if (listener != null)
							listener.onLowDiskUsable(svr);
					}
				}
			}
		}
	}

	/**
	 * Three passes under the server lock: zero every count, count endpoints per server, then
	 * remove servers left at zero. getServer locks m_Servers again, which Java monitors allow
	 * because they are reentrant.
	 */
	public void cleanServers() {
		synchronized (m_Servers) {
			for (int i = m_Servers.size() - 1; i >= 0; --i) {
				ServerShadow server = m_Servers.get(i);
				server.setEndpointCount(0);
			}
			for (int i = m_Endpoints.size() - 1; i >= 0; --i) {
				EndpointShadow ep = m_Endpoints.get(i);
				ServerShadow server = getServer(ServerShadow.getId(ep.getVo().getServerId()));
				if (server != null) {
					server.setEndpointCount(server.getEndpointCount() + 1);
				}
			}
			// Removal walks backwards for the same index-shift reason as scanOffline.
			for (int i = m_Servers.size() - 1; i >= 0; --i) {
				ServerShadow server = m_Servers.get(i);
				if (server.getEndpointCount() == 0) {
					m_Servers.remove(i);
					_Logger.info("移除已无端点的空服务器项 " + server);
				}
			}
		}
	}

	@Override
	public void destroy() {
		Thread task = m_Task;
		if (task != null && task.isAlive()) {
			// The loop either catches the interrupt during sleep or sees isInterrupted at the top,
			// and ends either way.
			task.interrupt();
		}
	}

	/**
	 * 取端点图表数据
	 * 
	 * @param begin 起始
	 * @param end 结束
	 * @param groupBy 组合方式，1--分钟级，2--天级，3--年级
	 */
	@Override
	public ResultPage<EndpointValue> getEndpointChart(String id, Date begin, Date end, int groupBy) {
		LabelSet<EndpointValue> endpointChart = m_EndpointChart;
		// Null means no DataHub is set, or no data exists for this id; callers must handle both
		// null cases.
		if (endpointChart == null)
			return null;
		Label<EndpointValue> label = endpointChart.getLabel(id);
		if (label == null)
			return null;
		// Dates become minute-resolution timestamp strings used as range bounds for the label
		// search.
		String first = (begin == null) ? null : TimeUtil.formatTimestampYmdhm(begin.getTime(), null).toString();
		String last = (end == null) ? null : TimeUtil.formatTimestampYmdhm(end.getTime(), null).toString();
		ResultPage<EndpointValue> rp = label.searchRange(first, last);
		// Zero or one sample needs no grouping and is returned as found. Group 1, or any value
		// other than 2 or 3, also returns the raw range.
		if (rp.getCount() < 2)
			return rp;

		if (2 == groupBy) {
			// The cap is 30 days of minute samples, 30*24*60 = 43200.
			if (rp.getCount() > 30 * 24 * 60) {
				throw new TooManyException("结果太多[" + rp.getCount() + ">30天]无力组合");
			}
			List<EndpointValue> result = new ArrayList<EndpointValue>(rp.getCount() / 60);
			EndpointValueMerge pv = null;
			// Pages are read in order. Only consecutive values with equal keys merge, so the range
			// must come back sorted by time.
			for (int p = 1; p <= rp.getPageCount(); p++) {
				if (!rp.gotoPage(p))
					break;
				for (EndpointValue v : rp) {
					// The bucket key is the first ten characters of the stored time string. Each
					// run of equal keys is merged, then averaged when the key changes.
					String time = v.time.substring(0, 10);
					if (pv == null) {
						pv = new EndpointValueMerge(time);
						pv.set(v);
					} else if (Misc.eq(pv.time, time)) {
						pv.merge(v);
					} else {
						pv.average();
						result.add(pv);
						pv = new EndpointValueMerge(time);
						pv.set(v);
					}
				}
			}
			// Closes the last open bucket, which no key change ends.
			if (pv != null) {
				pv.average();
				result.add(pv);
			}
			rp = ResultPages.toResultPage(result);
		} else if (3 == groupBy) {
			// 525600 is 365*24*60, one year of minute samples.
			if (rp.getCount() > 525600) {
				throw new TooManyException("结果太多[" + rp.getCount() + ">1年]无力组合");
			}
			List<EndpointValue> result = new ArrayList<EndpointValue>(rp.getCount() / 60);
			EndpointValueMerge pv = null;
			for (int p = 1; p <= rp.getPageCount(); p++) {
				if (!rp.gotoPage(p))
					break;
				for (EndpointValue v : rp) {
					// The key is the compact date of each value. Values in the same key go through
					// set on the held entry, and no average step is applied.
					String time = TimeUtil.formatCompactDate(v.getDate());
					if (pv == null) {
						pv = new EndpointValueMerge(time);
						pv.set(v);
					} else if (Misc.eq(pv.time, time)) {
						pv.set(v);
					} else {
						result.add(pv);
						pv = new EndpointValueMerge(time);
						pv.set(v);
					}
				}
			}
			if (pv != null) {
				result.add(pv);
			}
			rp = ResultPages.toResultPage(result);
		}
		return rp;
	}

	/**
	 * 取服务器图表数据
	 * 
	 * @param begin 起始
	 * @param end 结束
	 * @param groupBy 组合方式，1--分钟级，2--天级，3--年级
	 */
	@Override
	public ResultPage<ServerValue> getServerChart(int id, Date begin, Date end, int groupBy) {
		// Same flow as getEndpointChart, except the numeric server id is turned into a label key
		// through ServerShadow.getId.
		LabelSet<ServerValue> serverChart = m_ServerChart;
		if (serverChart == null)
			return null;
		Label<ServerValue> label = serverChart.getLabel(ServerShadow.getId(id));
		if (label == null)
			return null;
		String first = (begin == null) ? null : TimeUtil.formatTimestampYmdhm(begin.getTime(), null).toString();
		String last = (end == null) ? null : TimeUtil.formatTimestampYmdhm(end.getTime(), null).toString();
		ResultPage<ServerValue> rp = label.searchRange(first, last);
		if (rp.getCount() < 2)
			return rp;

		if (2 == groupBy) {
			if (rp.getCount() > 30 * 24 * 60) {
				throw new TooManyException("结果太多[" + rp.getCount() + ">30天]无力组合");
			}
			List<ServerValue> result = new ArrayList<ServerValue>(rp.getCount() / 60);
			ServerValueMerge pv = null;
			for (int p = 1; p <= rp.getPageCount(); p++) {
				if (!rp.gotoPage(p))
					break;
				for (ServerValue v : rp) {
					String time = v.time.substring(0, 10);
					if (pv == null) {
						pv = new ServerValueMerge(time);
						pv.set(v);
					} else if (Misc.eq(pv.time, time)) {
						pv.merge(v);
					} else {
						pv.average();
						result.add(pv);
						pv = new ServerValueMerge(time);
						pv.set(v);
					}
				}
			}
			if (pv != null) {
				pv.average();
				result.add(pv);
			}
			rp = ResultPages.toResultPage(result);
		} else if (3 == groupBy) {
			if (rp.getCount() > 525600) {
				throw new TooManyException("结果太多[" + rp.getCount() + ">1年]无力组合");
			}
			List<ServerValue> result = new ArrayList<ServerValue>(rp.getCount() / 60);
			// For year grouping the held entry is a plain ServerValue rather than a merge object,
			// and each same-date value passes through set.
			ServerValue pv = null;
			for (int p = 1; p <= rp.getPageCount(); p++) {
				if (!rp.gotoPage(p))
					break;
				for (ServerValue v : rp) {
					String time = TimeUtil.formatCompactDate(v.getDate());
					if (pv == null) {
						pv = new ServerValue(time);
						pv.set(v);
					} else if (Misc.eq(pv.time, time)) {
						pv.set(v);
					} else {
						result.add(pv);
						pv = new ServerValue(time);
						pv.set(v);
					}
				}
			}
			if (pv != null) {
				result.add(pv);
			}
			rp = ResultPages.toResultPage(result);
		}
		return rp;
	}

	@Override
	public String toString() {
		return new StringBuilder("{endpoints:").append(m_Endpoints.size()).append(",servers:").append(m_Servers.size())
				.append(",id:").append(m_MasterId).append(",siblings:").append(m_Siblings.size()).append(",interval:")
				.append(m_Interval).append(",offlineTimeout:").append(m_OfflineTimeout).append(",lowDiskUsable:")
				.append(m_LowDiskUsable).append(",overload:").append(m_Overload).append(",overloadDuration:")
				.append(m_OverloadDuration).append("}").toString();
	}
}
