/*
 * Manages named array loggers, each stored under a local directory or in a storage, and exposes
 * them to remote callers through the "sync" and "lately" methods. Periodic tasks push logs to a
 * remote synchro (syncUp) and pull logs from it (syncDown). For each logger, every pass resumes
 * from a timestamp kept in a persisted history page under "_U:" or "_D:" plus the logger's name.
 * Call setTaskExecutor before setting an interval, and call setSynchro or setSyncUrl before sync
 * passes do any work. The constructor registers the hub with GcCleaner so cleanup reaches every
 * logger.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.big.simple.AbstractPageDi;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.OfflinePage;
import com.norsato.tern.array.big.simple.Page;
import com.norsato.tern.array.big.simple.RotatePage;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;
import com.norsato.tern.log.ext.LogSynchro;
import com.norsato.tern.log.ext.RemoteLogSynchro;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageBigArray;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

public class LoggerHub implements com.norsato.tern.log.ext.LoggerHub, GcCleanable, RemoteSupport {
  /**
   * Logs under the category of the Logger class rather than this class.
   */
  static final org.slf4j.Logger _Logger = LoggerFactory.getLogger(Logger.class);

  /**
   * Keyed by lower-cased name and sorted by _LoggerComparator, so getLogger looks up by name and
   * the sync passes walk the loggers by index.
   */
  final ArrayMap<String, ArrayLogger> m_Loggers;
  final Flusher m_Flusher;
  // m_Storage与m_Path两个二选一
  final Storage m_Storage;
  /**
   * Ends with a separator when the directory existed or was created, so createLogger can append a
   * logger name directly.
   */
  final String m_Path; // 日志记录存储路径

  final Methods<Caller> m_Methods; // 远程方法
  final int m_ServerId; // 本身的服务号

  SimpleArray<Log> m_SyncList;
  TaskExecutor m_TaskExecutor;
  LogSynchro m_Synchro;
  /**
   * Kept sorted by name so that getSyncLately and setSyncLately can binary-search it. All access
   * synchronizes on this page itself.
   */
  final RotatePage<LogHistory> m_History;
  TaskExecutor.Task m_SyncUpTask;
  TaskExecutor.Task m_SyncDownTask;
  /**
   * When true, a remote sync for an unknown logger creates that logger instead of answering nil.
   */
  boolean m_CreateBySync;

  public LoggerHub(Storage storage, Flusher flusher, int serverId) {
    this(serverId, flusher, null, storage);
  }

  /**
   * 使用文件方式存储日志
   * @param path 存储日志的本地目录路径
   */
  public LoggerHub(String path, Flusher flusher, int serverId) {
    this(serverId, flusher, path, null);
  }

  /**
   * Exactly one of path and storage must be given: passing both or neither throws. With a path,
   * the directory is created if needed and the sync history is stored as files there; otherwise
   * the history goes into the storage.
   */
  LoggerHub(final int serverId, Flusher flusher, String path, final Storage storage) {
    m_ServerId = serverId;
    m_Flusher = flusher;
    m_Storage = storage;
    final ArrayPersister<LogHistory> historyPersister;
    if (path != null) {
      if (storage != null) {
        throw new IllegalArgumentException("不能同时指定path参数和storage参数！");
      }

      final File dir = new File(path);
      // Made absolute so the trailing-separator check and later prefix checks work on a full path.
      path = dir.getAbsolutePath();
      if (dir.isDirectory() || dir.mkdirs()) {
        // For example, "logs" becomes "/data/logs" and then "/data/logs/". A path already ending
        // in \ or / is left as it is.
        final char last = path.charAt(path.length() - 1);
        if ('\\' != last && '/' != last) { // 最后一位不是斜杠
          path += File.separatorChar;
        }
      }
      if (_Logger.isTraceEnabled()) {
        _Logger.trace("日志存储路径：" + path);
      }
      historyPersister = new SimpleFsPersister<LogHistory>(path, _HistoryMapper);
    } else {
      historyPersister = new StorageBigArray<LogHistory>(storage, _HistoryMapper);
    }
    m_Path = path;
    if (path == null && storage == null) {
      throw new IllegalArgumentException("请指定存储日志的本地路径path参数，或存储器storage参数！");
    }

    // The history uses one page that is never loaded back from an offline page and never cleaned,
    // with room for the logger count plus 100 entries.
    final AbstractPageDi<LogHistory> pageDi = new AbstractPageDi<LogHistory>(historyPersister, flusher) {
      @Override
      public String genPageId(final Page<LogHistory> page) {
        return page.getId();
      }

      @Override
      public int getPageMaxSize() {
        return m_Loggers.size() + 100;
      }

      @Override
      public boolean isSuperPage(final Page<LogHistory> page) {
        return true;
      }

      @Override
      public Page<LogHistory> loadPage(final OfflinePage<LogHistory> offlinePage) {
        throw new UnsupportedException("此功能不支持");
      }

      @Override
      public boolean toBeCleaned(final Page<LogHistory> page) {
        return false;
      }
    };
    // Loads or creates the history page named "__synclog".
    m_History = RotatePage.load(pageDi, "__synclog");

    m_Loggers = new ArrayMap<String, ArrayLogger>(_LoggerComparator, 4);

    m_Methods = new Methods<Caller>();

    /**
     * 接受远程日志同步操作
     */
    m_Methods.register(new Method<Caller>("sync") {
      @Override
      public Response execute(final Request request, final Caller caller) {
        final String name = (String) request.getParameter("logger");
        ArrayLogger logger = getLogger(name);
        final List<Log> logs = (List<Log>) request.getParameter("logs");
        if (logger == null) {
          if (!m_CreateBySync) {
            return Response.nil(request.id);
          }

          synchronized (LoggerHub.this) {
            logger = getLogger(name);
            if (logger == null) {
              logger = createLogger(name);
            }
          }
        }

        for (Log log : logs) {
          logger.sync(log);
        }
        return Response.success(request.id);
      }
    });
    // 获取最新日志
    m_Methods.register(new Method<Caller>("lately") {
      @Override
      public Response execute(final Request request, final Caller caller) {
        final String name = (String) request.getParameter("logger");
        final ArrayLogger logger = getLogger(name);
        if (logger == null) {
          return Response.nil(request.id);
        }

        final Date lately = (Date) request.getParameter("lately");
        final List<Log> result = logger.getLately(lately);
        return new Response(request.id, result);
      }
    });
    GcCleaner.register(this);
  }

  public int getServerId() {
    return m_ServerId;
  }

  public Methods<Caller> getMethods() {
    return m_Methods;
  }

  @Override
  public ArrayLogger getLogger(final String name) {
    // Lower-cased as createLogger stores it.
    return m_Loggers.get(name.toLowerCase());
  }

  @Override
  public synchronized ArrayLogger createLogger(String name) {
    name = name.toLowerCase();
    ArrayLogger logger = m_Loggers.get(name);
    if (logger != null) {
      throw new IllegalArgumentException("已有同名的日志记录器：" + logger);
    }
    if (m_Path == null || m_Path.length() == 0) {
      logger = new ArrayLogger(name, m_Storage, this);
    } else {
      final String loggerPath = m_Path + name;
      if (!isUnderPrefix(m_Path, loggerPath)) {
        throw new IllegalArgumentException("日志记录器名称无效：" + name);
      }
      logger = new ArrayLogger(name, loggerPath, this);
    }
    m_Loggers.put(name, logger);
    return logger;
  }

  /**
   * Appending '_' and taking the parent gives the prefix directory itself when the prefix ends in
   * a separator: "/data/logs/_" has the parent "/data/logs". The canonical target must then start
   * with that directory plus a separator, so "/data/logs/../x" fails. An IOException counts as
   * outside the prefix.
   */
  private static boolean isUnderPrefix(final String prefix, final String path) {
    try {
      final File base = new File(prefix + '_').getAbsoluteFile().getParentFile();
      if (base == null) {
        return false;
      }
      String dir = base.getCanonicalPath();
      if (!dir.endsWith(File.separator)) {
        dir += File.separator;
      }
      return new File(path).getCanonicalPath().startsWith(dir);
    } catch (IOException e) {
      return false;
    }
  }

  public Flusher getFlusher() {
    return m_Flusher;
  }

  @Override
  public void onGcCleanup(final int policy) {
    if (POLICY_IDEL == policy) {
      return;
    }

    for (ArrayLogger ac : m_Loggers) {
      ac.onGcCleanup(policy);
    }
  }

  @Override
  public void destroy() {
    for (ArrayLogger ac : m_Loggers) {
      ac.cleanup();
    }
  }

  public void setCreateBySync(final boolean created) {
    m_CreateBySync = created;
  }

  public void setSynchro(final LogSynchro synchro) {
    m_Synchro = synchro;
  }

  public void setSyncUrl(final String url) {
    // Wraps a transport for the URL, with null for the other two arguments, in a remote synchro.
    final Transport ht = TransportFactory.getTransport(url, null, null);
    final RemoteLogSynchro synchro = new RemoteLogSynchro(ht);
    setSynchro(synchro);
  }

  /**
   * 设置向上同步的周期（秒），小于1则停止
   */
  public synchronized void setSyncUpInterval(final int seconds) {
    if (m_SyncUpTask != null) {
      m_SyncUpTask.cancel();
      m_SyncUpTask = null;
    }

    if (seconds < 1) {
      return;
    }

    if (m_TaskExecutor == null) {
      throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
    }
    _Logger.info(seconds + "（秒）周期向上的日志同步");

    final Runnable worker = new Runnable() {
      @Override
      public void run() {
        syncUp();
      }
    };

    m_SyncUpTask = m_TaskExecutor.execute(worker, 536887296, seconds * 1000, seconds * 1000);
  }

  /**
   * 设置向下同步的周期（秒），小于1则停止
   */
  public synchronized void setSyncDownInterval(final int seconds) {
    if (m_SyncDownTask != null) {
      m_SyncDownTask.cancel();
      m_SyncDownTask = null;
    }

    if (seconds < 1) {
      return;
    }

    if (m_TaskExecutor == null) {
      throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
    }
    _Logger.info(seconds + "（秒）周期向下的日志同步" + (m_CreateBySync ? "(自动创建)" : ""));

    final Runnable worker = new Runnable() {
      @Override
      public void run() {
        syncDown();
      }
    };

    m_SyncDownTask = m_TaskExecutor.execute(worker, 536887296, seconds * 1000, seconds * 1000);
  }

  public void setTaskExecutor(final TaskExecutor executor) {
    m_TaskExecutor = executor;
  }

  public List<ArrayLogger> getLoggers() {
    return m_Loggers.getList();
  }

  /**
   * 同步到远程
   */
  public void syncUp() {
    _Logger.trace("syncUp...");

    // Read once into a local so that a concurrent setSynchro cannot swap the synchro in the middle
    // of a pass.
    final LogSynchro synchro = m_Synchro;
    if (synchro == null) {
      return;
    }

    for (int i = 0; i < m_Loggers.size(); i++) {
      final ArrayLogger logger = m_Loggers.get(i);
      final String latelyName = "_U:" + logger.getName();
      Date lately = getSyncLately(latelyName);
      try {
        for (int j = 0; j < 100; j++) {
          final Date ret = logger.syncUp(synchro, lately);
          // A null or non-advancing date ends the rounds, so a logger with nothing new doesn't
          // spin 100 times.
          if (ret != null && ret.after(lately)) {
            lately = ret;
            setSyncLately(latelyName, lately);
            if (_Logger.isDebugEnabled()) {
              _Logger.debug("syncUp:" +  logger);
            }
          } else {
            break;
          }
        }
      } catch (Exception e) {
        _Logger.error(Misc.printStackTrace(e, new StringBuilder().append("syncUp失败：").append(logger)).toString());
      }
    }
  }

  /**
   * 从远程同步
   */
  public void syncDown() {
    _Logger.trace("syncDown...");

    final LogSynchro synchro = m_Synchro;
    if (synchro == null) {
      return;
    }

    for (int i = 0; i < m_Loggers.size(); i++) {
      final ArrayLogger logger = m_Loggers.get(i);
      final String latelyName = "_D:" + logger.getName();
      Date lately = getSyncLately(latelyName);
      try {
        for (int j = 0; j < 100; j++) {
          final Date ret = logger.syncDown(synchro, lately);
          if (ret != null && ret.after(lately)) {
            lately = ret;
            setSyncLately(latelyName, lately);
            if (_Logger.isDebugEnabled()) {
              _Logger.debug("syncDown:" + logger);
            }
          } else {
            break;
          }
        }
      } catch (Exception e) {
        _Logger.error(Misc.printStackTrace(e, new StringBuilder().append("syncDown失败：").append(logger)).toString());
      }
    }
  }

  /**
   * A missing entry yields the epoch, Date(0), so the first pass for a logger starts from the
   * beginning.
   */
  private Date getSyncLately(final String name) {
    final Date lately;
    synchronized (m_History) {
      final int idx = m_History.binarySearch(_LogHistoryComparator, name);
      if (idx >= 0) {
        lately = new Date(m_History.get(idx).time);
      } else {
        lately = new Date(0);
      }
    }
    return lately;
  }

  /**
   * Updates an existing entry in place, or inserts a new one at the insertion point. binarySearch
   * returns -(insertion point) - 1, so idx -3 inserts at 2 and keeps the names sorted.
   */
  private void setSyncLately(final String name, final Date lately) {
    synchronized (m_History) {
      final int idx = m_History.binarySearch(_LogHistoryComparator, name);
      if (idx >= 0) {
        m_History.get(idx).time = lately.getTime();
        // Needed because the entry's time changes in place rather than through a page method.
        m_History.dirty();
      } else {
        m_History.add(-(1 + idx),  new LogHistory(name, lately.getTime()));
      }
    }
  }

  /**
   * Uses plain case-sensitive String order. Lookups still match because names are lower-cased
   * before they reach the map.
   */
  static final ComparatorExt<ArrayLogger, String> _LoggerComparator = new ComparatorExt<ArrayLogger, String>() {
    @Override
    public int compareTo(ArrayLogger element, String key) {
      return element.getName().compareTo(key);
    }

    @Override
    public int compare(ArrayLogger o1, ArrayLogger o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };

  /**
   * Orders entries by name, the same key that the binary searches use.
   */
  static final ComparatorExt<LogHistory, String> _LogHistoryComparator = new ComparatorExt<LogHistory, String>() {
    @Override
    public int compareTo(final LogHistory element, final String key) {
      return element.name.compareTo(key);
    }

    @Override
    public int compare(LogHistory o1, LogHistory o2) {
      return o1.name.compareTo(o2.name);
    }
  };

  /**
   * One progress record: a key such as "_U:orders" and the last synced time in milliseconds.
   */
  static class LogHistory {
    public final String name; // StringId
    public long time;

    public LogHistory(final String name, final long time) {
      this.name = name;
      this.time = time;
    }
  }

  /**
   * Stores the name as the string id and the time under "t", and fromMapped reads the same keys
   * back.
   */
  static final AbstractMapper<LogHistory> _HistoryMapper = new AbstractMapper<LogHistory>(
      Metadata.valueOf(LogHistory.class, Metaitem.ID_STRING, //
          Metaitem.valueOf(Metatype.INT64, "t"))) {

    @Override
    public LogHistory fromMapped(Mapped mapped) {
      return new LogHistory(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("t").getLong());
    }

    @Override
    public void toMapped(LogHistory object, Mapped mapped) {
      mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.name));
      mapped.put("t", Variant.valueOf(object.time));
    }
  };

  /**
   * Both remote methods are offered only in the authenticated set, and getNotAuthMethods returns
   * null.
   */
  @Override
  public Methods<Caller> getAuthMethods() { return m_Methods; }

  @Override
  public MapperSet getMappers() { return RemoteLogSynchro.getMappers(); }

  @Override
  public Methods<Caller> getNotAuthMethods() {
    return null;
  }

  @Override
  public Iterator<Logger> iterator() {
    // Casting through the raw type returns the logger list's iterator as Iterator<Logger> without
    // copying the list.
    return (Iterator<Logger>) (Iterator) m_Loggers.getList().iterator();
  }
}
