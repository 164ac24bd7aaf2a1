/*
 * Keeps a registry of local endpoints keyed by id and drives two periodic jobs on a TaskExecutor:
 * a per-minute tick that passes minute, hour and day callbacks to each endpoint, and a heartbeat
 * job that makes recently active endpoints send heartbeats. The remote calls heartbeat, inform and
 * query go through the Invoker built by setServiceUrls, so that method must run before them. A
 * heartbeat for an endpoint of this server carries a freshly collected snapshot of this host's
 * CPU, load, memory, uptime and storage, at most once per heartbeat interval. setInterval with a
 * positive value submits to the executor, so setTaskExecutor has to come first.
 */
package com.norsato.tern.manage.endpoint;

import com.norsato.tern.VersionNumber;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.ArrayMap.KeyAndValue;
import com.norsato.tern.array.Listable;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.ext.JarsVersion;
import com.norsato.tern.manage.Directory;
import com.norsato.tern.manage.Endpoint;
import com.norsato.tern.manage.Server;
import com.norsato.tern.manage.Status;
import com.norsato.tern.manage.vo.DirectoryExt;
import com.norsato.tern.manage.vo.EndpointVo;
import com.norsato.tern.manage.vo.EndpointWrap;
import com.norsato.tern.manage.vo.Endpoints;
import com.norsato.tern.manage.vo.Mappers;
import com.norsato.tern.manage.vo.ServerVo;
import com.norsato.tern.remote.BalanceInvoker;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;
import com.norsato.tern.util.TimeUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对象服务器。
 */
public class SimpleServer implements Server {

  /**
   * The logger is keyed on the Server interface rather than this class, so its messages appear
   * under that name.
   */
  protected static final Logger _Logger = LoggerFactory.getLogger(Server.class);

  /**
   * Single snapshot read by the getters and attached to heartbeats; collect and heartbeatTask
   * change its fields in place.
   */
  ServerVo m_Vo;

  String m_ServerId; // 主机进程标识，2位HexString格式
  /**
   * Starts at 0, so the first heartbeat of a local endpoint that passes the time check in
   * passinglyServerInfo carries server info.
   */
  long m_LastPassingly; // 最后一次直传被接收的时刻
  String m_Version; // 版本号
  /**
   * Writers synchronize on this map, while the periodic tasks read its array through getEndpoints
   * without taking that lock.
   */
  ArrayMap<String, ArrayMap.KeyAndValue<SimpleEndpoint>> m_Endpoints; // 所管理的終結點
  Invoker m_Invoker; // 远程调用器
  TaskExecutor m_TaskExecutor; // 定时任务执行器
  /**
   * Stored in milliseconds although setInterval takes seconds; 0 means no heartbeat task.
   */
  int m_Interval; // 心跳间隔（毫秒）
  TaskExecutor.Task m_HeartbeatTask;
  TaskExecutor.Task m_TickTask;
  int m_TickDay; // 最后一次TickDay之日历中的日期（from Calendar.get(DAY_OF_YEAR)）
  int m_TickHour; // 最后一次TickHour（from TimeUtil.currentTimeMillis()/3600000L）

  public SimpleServer(int serverId) {
    // The id is cast to byte, so only its low 8 bits reach the two hex characters: 300 and 44 give
    // the same text, while m_Vo.id keeps the full int.
    m_ServerId = Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
    m_Vo = new ServerVo();
    m_Vo.id = serverId;
    m_Vo.storage = Collections.emptyList();
    m_Endpoints = ArrayMap.stringMap(SimpleEndpoint.class, 0);
  }

  public void setServiceUrls(List<String> urls) {
    // isEnabled reports true once this has produced a non-null invoker.
    m_Invoker = BalanceInvoker.create(urls, Mappers.getMappers());
  }

  public boolean isEnabled() {
    if (m_Invoker != null) {
      return true;
    }
    return false;
  }

  public Invoker getInvoker() {
    return m_Invoker;
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    // Passing the same executor again leaves the tick task running, but the heartbeat task is
    // still reset after this block.
    if (taskExecutor != m_TaskExecutor) {
      m_TaskExecutor = taskExecutor;
      // 启动内置任务
      // 每分钟内部调度
      TaskExecutor.Task task = m_TickTask;
      if (task != null) {
        task.cancel();
        m_TickTask = null;
      }
      Runnable worker = new Runnable() {
        public void run() {
          tickTask();
        }
      };
      // The delay is the milliseconds already elapsed in the current minute; at 45 s past the
      // minute the first tick comes 45 s later.
      long delay = System.currentTimeMillis() % 60000L;
      m_TickTask = m_TaskExecutor.execute(worker, 0, delay, 60000);
    }
    // This re-runs setInterval with the stored interval in seconds, so the heartbeat task is
    // resubmitted on the new executor.
    setInterval(m_Interval / 1000); // 确保心跳任务被重置
  }

  public void setDirectorys(List<String> dirs) {
    // A null or empty list leaves storage empty, so collect has nothing to refresh.
    if (dirs == null || dirs.size() == 0) {
      m_Vo.storage = Collections.emptyList();
      return;
    }
    List<Directory> ls = new ArrayList<Directory>(dirs.size());
    for (String s : dirs) {
      // Blank entries are skipped; kept paths are made absolute and wrapped as DirectoryExt, which
      // collect depends on when it casts.
      if (Misc.isEmpty(s) == false) {
        ls.add(new DirectoryExt(Misc.getAbsolutePath(s, null)));
      }
    }
    m_Vo.storage = FreezedList.freezed(ls);
  }

  // 设置心跳间隔，单位：秒
  public synchronized void setInterval(int interval) {
    // Seconds become milliseconds, e.g. 30 gives 30000.
    m_Interval = interval * 1000; // 内部使用时转换为毫秒
    // The old task is cancelled first so only one heartbeat task exists; the method is
    // synchronized so two concurrent calls cannot both submit one.
    TaskExecutor.Task task = m_HeartbeatTask;
    if (task != null) {
      task.cancel();
      m_HeartbeatTask = null;
    }
    // Zero or a negative interval leaves no heartbeat task.
    if (m_Interval > 0) { // 按需重新提交心跳任务
      Runnable worker = new Runnable() {
        public void run() {
          heartbeatTask();
        }
      };
      m_HeartbeatTask = m_TaskExecutor.execute(worker, 0, m_Interval, m_Interval);
    }
  }

  public void setVersion(String version) {
    m_Version = version;
  }

  /**
   * The version string is taken from JarsVersion after it has been given the jar list.
   */
  public void setJars(List<String> jars) {
    JarsVersion jv = new JarsVersion();
    jv.setJars(jars);
    setVersion(jv.getVersion());
  }

  public void setVersionNumber(VersionNumber versionNumber) {
    setVersion(versionNumber.getVersion());
  }

  protected ServerVo getVo() {
    return m_Vo;
  }

  /**
   * Re-docking the same instance leaves its entry untouched; a different instance under the same
   * id replaces it.
   */
  public void docking(SimpleEndpoint endpoint) {
    String id = endpoint.getId();
    synchronized (m_Endpoints) {
      KeyAndValue<SimpleEndpoint> kv = m_Endpoints.get(id);
      if (kv == null || kv.value != endpoint) { // 需修改实例
        kv = new KeyAndValue<SimpleEndpoint>(id, endpoint);
        m_Endpoints.put(id, kv);
      }
    }
  }

  @Override
  public int getCpus() {
    return getVo().cpus;
  }

  @Override
  public long getMemoryTotal() {
    return getVo().memoryTotal;
  }

  @Override
  public long getMemoryUsable() {
    return getVo().memoryUsable;
  }

  @Override
  public List<Directory> getStorage() {
    return getVo().storage;
  }

  /**
   * 向服务器发送终结点心跳，必要时携带服务器直传信息。
   */
  public Status heartbeat(Endpoint endpoint, int options) throws InvokeException {
    if (endpoint == null) {
      throw new NullPointerException("endpoint is <null>");
    }
    // Non-null only when server info is due and the endpoint belongs to this server.
    EndpointVo vo = passinglyServerInfo(endpoint);
    Request req;
    if (vo == null) {
      req = m_Invoker.createRequest("heartbeat", Parameter.valueOf("endpoint", toVo(endpoint)),
              Parameter.valueOf("options", options));
    } else {
      req = m_Invoker.createRequest("heartbeat", Parameter.valueOf("endpoint", vo),
              Parameter.valueOf("options", options));
    }
    req.setTimeout(1000);
    Response ret = m_Invoker.invoke(req);
    if (ret.isSuccess()) {
      if (vo != null) {
        // Only a successful heartbeat that carried server info restarts the interval, so a failed
        // one lets the next heartbeat carry the info again.
        m_LastPassingly = TimeUtil.currentTimeMillis();
      }
      return (Status) ret.getResult();
    }
    // A failure with status -32768, or a response whose isNull is true, returns null; any other
    // failure throws ResponseException.
    if (-32768 != ret.status && ret.isNull() == false) {
      throw new ResponseException(ret);
    }
    return null;
  }

  /**
   * 向服务器汇报终结点状态
   *
   * @param endpoint 终结点
   * @param timestamp 时间戳
   * @param object 状态信息
   */
  public void inform(Endpoint endpoint, long timestamp, String object) {
    // Same one-second timeout and failure handling as heartbeat, but with no result to return.
    Request req = m_Invoker.createRequest("inform", Parameter.valueOf("id", endpoint.getId()),
            Parameter.valueOf("timestamp", timestamp), Parameter.valueOf("object", object));
    req.setTimeout(1000);
    Response ret = m_Invoker.invoke(req);
    if (ret.isSuccess()) {
      return;
    }
    if (-32768 != ret.status && ret.isNull() == false) {
      throw new ResponseException(ret);
    }
  }

  public List<Endpoint> query(String biz, String group, int serverId) {
    // Unlike heartbeat and inform, no timeout is set on this request.
    Request req = m_Invoker.createRequest("query", Parameter.valueOf("biz", biz),
            Parameter.valueOf("group", group), Parameter.valueOf("serverId", serverId));
    Response ret = m_Invoker.invoke(req);
    if (ret.isSuccess()) {
      Endpoints ls = (Endpoints) ret.getResult();
      if (ls == null || ls.endpoints == null || ls.endpoints.isEmpty()) {
        return Collections.emptyList();
      }
      List<Endpoint> endpoints = new ArrayList<Endpoint>(ls.endpoints.size());
      for (EndpointVo ev : ls.endpoints) {
        // Each returned value object is wrapped as an EndpointWrap to expose it as an Endpoint.
        endpoints.add(new EndpointWrap(ev));
      }
      return endpoints;

    }
    // A failed response whose isNull is true yields an empty list; any other failure throws.
    if (ret.isNull()) {
      return Collections.emptyList();
    }
    throw new ResponseException(ret);
  }

  private EndpointVo toVo(Endpoint endpoint) {
    if (endpoint instanceof SimpleEndpoint) {
      return ((SimpleEndpoint) endpoint).getVo();
    }
    throw new UnimplementedException("待实现[2016-5-3]");
  }

  private EndpointVo passinglyServerInfo(Endpoint endpoint) {
    // With an interval of 30000, last passing at 100000 and now 120000, 130000 > 120000 so nothing
    // is attached.
    if (m_LastPassingly + m_Interval > TimeUtil.currentTimeMillis()) {
      return null; // 不需要携带服务器直传信息
    }
    // Only endpoints whose server id matches this server's id carry server info.
    if (!EndpointVo.isSameServer(endpoint.getServerId(), getId())) {
      return null; // 不是本地终结点
    }
    collect(); // 更新一次
    // Cloning keeps the endpoint's own value object from getting the server field attached.
    EndpointVo vo = toVo(endpoint).clone();
    vo.server = getVo();
    return vo;
  }

  private void collect() {
    ServerVo vo = getVo();
    // A CPU count of 0 means not collected yet, so it is read only once.
    if (vo.cpus == 0) {
      vo.cpus = VmStat.getCpus(); // 初次处理
    }
    vo.loadAverage = VmStat.getLoadAverage();
    vo.memoryTotal = VmStat.getMemoryTotal();
    vo.memoryUsable = VmStat.getMemoryUsable();
    // Uptime is JVM uptime in whole seconds, truncated.
    vo.uptime = (int) (ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
    // 收集文件存储信息
    List<Directory> dirs = vo.storage;
    // The cast holds because setDirectorys stores only DirectoryExt entries.
    for (Directory d : dirs) {
      ((DirectoryExt) d).refresh();
    }
  }

  /**
   * 从所管理的终结点中移除指定终结点。
   * 
   * @param endpoint 待移除的终结点。
   */
  public void shutdown(Endpoint endpoint) {
    if (endpoint == null) {
      return;
    }
    String id = endpoint.getId();
    synchronized (m_Endpoints) {
      // Removal by id happens even when the stored instance differs from the argument; the
      // mismatch is only logged.
      KeyAndValue<SimpleEndpoint> kv = m_Endpoints.remove(id);
      if (kv != null && kv.value != endpoint) {
        _Logger.error("移除的端点实例不一致[" + id + "] " + kv.value + " => " + endpoint);
      }
    }
  }

  public String getServerId() {
    return m_ServerId;
  }

  private Listable<KeyAndValue<SimpleEndpoint>> getEndpoints() {
    return m_Endpoints.getArray();
  }

  protected void heartbeatTask() {
    Listable<KeyAndValue<SimpleEndpoint>> list = getEndpoints();
    // Iterates from the last element down; an empty registry ends the task without updating the
    // heartbeat time.
    int i = list.size() - 1;
    if (i < 0) {
      return;
    }
    // Only endpoints active within the last interval are asked to heartbeat; with interval 30000
    // and now 100000, last activity must be at least 70000.
    long less = TimeUtil.currentTimeMillis() - m_Interval;
    for (; i >= 0; i--) {
      KeyAndValue<SimpleEndpoint> kv = list.get(i);
      if (kv != null && kv.value != null && kv.value.getLastActivity() >= less) {
        try {
          if (_Logger.isTraceEnabled()) {
            _Logger.trace(kv.value.toString());
          }
          kv.value.heartbeat();
        } catch (Exception e) {
          _Logger.warn(String.valueOf(kv.value), e);
        }
      }
    }
    ServerVo vo = getVo();
    if (vo != null) {
      // 更新服务器状态中的心跳时刻
      vo.heartbeat = TimeUtil.currentTimeMillis();
    }
  }

  protected void tickTask() {
    Listable<KeyAndValue<SimpleEndpoint>> list = getEndpoints();
    int i = list.size() - 1;
    // Whole hours since the epoch, compared with the hour of the previous tick.
    int hour = (int) (TimeUtil.currentTimeMillis() / 3600000L);
    int day = m_TickDay;
    // The calendar day is read only when the hour changes, so a day change is seen at the first
    // tick of a new hour; on the first tick both fields start at 0, so hour and day callbacks fire
    // because DAY_OF_YEAR is at least 1.
    if (hour != m_TickHour) { // 已过整点
      Calendar cal = Calendar.getInstance();
      day = cal.get(Calendar.DAY_OF_YEAR);
    }
    for (; i >= 0; i--) {
      KeyAndValue<SimpleEndpoint> kv = list.get(i);
      if (kv != null && kv.value != null) {
        kv.value.onTickMinute();
        if (hour != m_TickHour) {
          kv.value.onTickHour();
        }
        if (day != m_TickDay) {
          kv.value.onTickDay();
        }
      }
    }
    // Stored after the loop so every endpoint in this tick sees the same hour and day change.
    m_TickHour = hour;
    m_TickDay = day;
  }

  public String getVersion() {
    return m_Version;
  }

  @Override
  public int getId() {
    return getVo().id;
  }

  @Override
  public int getUptime() {
    return getVo().uptime;
  }

  @Override
  public int getLoadAverage() {
    return getVo().loadAverage;
  }

  @Override
  public long getHeartbeat() {
    // Set by heartbeatTask after each run over a non-empty registry; 0 before that.
    return getVo().heartbeat;
  }

}
