/*
 * Keeps a registry of label sets that can exchange revisions with a remote node, and tracks how
 * far each one has synchronized. Outbound (syncTo) and inbound (syncFrom) passes run on a timer
 * from the TaskExecutor; when auto sync is on, an outbound pass also runs through a DelayRunner
 * each time a set reports a revision. Each pass calls the set repeatedly with a lower-bound date
 * and saves the returned time as a mark in a persisted history page. The key of each mark is a
 * direction prefix plus the set name. Peers reach the hub through the registered remote methods
 * lsSyncTo, lsGetLately and lsGet, whose values are encoded by a MapperSet that also receives each
 * registered set's mapper. No pass does any work until a synchro is set, and setTaskExecutor must
 * be called before any interval setter.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.array.IdElement;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.simple.AbstractPageDi;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.OfflinePage;
import com.norsato.tern.array.big.simple.Page;
import com.norsato.tern.array.big.simple.RotatePage;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.elastic.ElasticLabel;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.DelayRunner;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.remote.exception.NotFoundException;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.TaskExecutor;
import com.norsato.tern.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 可自动同步的标签集集线器。
 */
public class DistributeLabelSetHub extends LabelSetHub implements RemoteSupport {

    /**
     * Each set can have up to four marks in the history, such as "TO:orders" and
     * "TO-AGAIN:orders", so the main pass and the "again" pass of each direction keep separate
     * progress.
     */
    public static final String PREFIX_FROM = "FROM:";
    public static final String PREFIX_TO = "TO:";
    public static final String PREFIX_FROM_AGAIN = "FROM-AGAIN:";
    public static final String PREFIX_TO_AGAIN = "TO-AGAIN:";

    // ////////////////////////////////////////////////////////////////////
    // For Synchro Remote Service
    final Methods<Caller> m_Methods;
    /**
     * Holds the Revision, RevisionSync and IdElement mappers plus one mapper per registered set,
     * keyed by metadata name; setSyncUrl hands it to SimpleSynchro so both ends encode the same
     * types.
     */
    final MapperSet m_Mappers;
    // ////////////////////////////////////////////////////////////////////

    TaskExecutor m_TaskExecutor;
    LabelSetSynchro m_Synchro;
    TaskExecutor.Task m_SyncToTask;
    TaskExecutor.Task m_SyncFromTask;
    TaskExecutor.Task m_CheckExpireTask;

    /**
     * Kept sorted by name, because setLately inserts at the binarySearch insertion point; it is
     * read and written only while holding its own monitor.
     */
    final RotatePage<History> m_History;
    /**
     * When true, openLabelSet creates an unknown set requested by a peer instead of returning
     * null.
     */
    boolean m_CreateBySync;

    /**
     * Expiry in seconds; trimRevision reads it on every run, and setRevisionExpire skips
     * rescheduling when the value is unchanged.
     */
    int m_RevisionExpire;

    final Flusher m_Flusher;

    /**
     * Non-null only while auto sync is on; onRevised copies it into a local once, so a concurrent
     * setAutoSync(false) cannot null it between the check and the use.
     */
    DelayRunner<AccordableLabelSet<? extends LabelElement>> m_SyncTasks;
    /**
     * Each pass makes at most this many calls per set in either direction: syncFrom loops
     * m_SyncRepeat times, and syncTo passes m_SyncRepeat - 1 as repeat and loops repeat + 1 times.
     */
    int m_SyncRepeat;

    //////////////////////////////////////////////////////////
    // 同步时创建标签集的过滤器链
    SinglyLinked<Filter> m_Filters = new SinglyLinked<Filter>() {
        // Every node is a ChainNode, so openLabelSet can cast the head and call it as a
        // FilterChain.
        protected Node<Filter> createNode(Node<Filter> next, Filter value) {
            return new ChainNode(next, value);
        }
    };
    //////////////////////////////////////////////////////////

    List<String> m_LatelyExclude; // 不响应获取变化项请求的标签集合
    List<String> m_SyncFromExclude; // 不主动获取变化项的标签集合
    List<String> m_SyncToExclude; // 不提交变化项的标签集合

    /**
     * Bit set built from OPTION_SYNC_FROM_AGAIN and OPTION_SYNC_TO_AGAIN, read by syncFrom and
     * syncTo after each set's main loop.
     */
    int m_Options;
    /**
     * 从其他节点获取变化项时，上次同步涉及的时段再同步一次（一小时范围，以此类推）。
     */
    public static final int OPTION_SYNC_FROM_AGAIN = 0x0001;
    /**
     * 向其他节点提交变化项时，上次同步涉及的时段再同步一次（一小时范围，以此类推）。
     */
    public static final int OPTION_SYNC_TO_AGAIN = 0x0002;

    /**
     * Orders history entries by name; the compareTo(element, key) form lets binarySearch look up
     * an entry with a plain String.
     */
    static final ComparatorExt<History, String> _HistoryComparator = new ComparatorExt<History, String>() {
        public int compareTo(History ele, String key) {
            return ele.name.compareTo(key);
        }

        public int compare(History o1, History o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * Persists each History as a string id plus a 64-bit "t" field holding epoch milliseconds.
     */
    static final AbstractMapper<History> _HistoryMapper = new AbstractMapper<History>(
            Metadata.valueOf(History.class,
                    new Metaitem[]{Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT64, "t")})) {
        public History fromMapped(Mapped mapped) {
            return new History(mapped.get(Metaitem.ID_STRING.name).getString(), //
                    mapped.get("t").getLong());
        }

        public void toMapped(History object, Mapped mapped) {
            mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.name));
            mapped.put("t", Variant.valueOf(object.time));
        }
    };

    public DistributeLabelSetHub(String path, Flusher flusher) {
        super(path);
        m_Flusher = flusher;
        m_SyncRepeat = 1000;
        // The history file name is the hub path with "__history" appended; for example "/data/ls/"
        // becomes "/data/ls/__history".
        ArrayPersister<History> pster = new SimpleFsPersister<History>(
                getPath() + "__history", _HistoryMapper);
        AbstractPageDi<History> pageDi = new AbstractPageDi<History>(pster,
                flusher) {
            public String genPageId(Page<History> page) {
                return page.getId();
            }

            public int getPageMaxSize() {
                // The page holds the four marks (to, from and their "again" passes) of each
                // registered set plus some room, so it grows with the number of label sets.
                return m_Items.size() * 4 + 100;
            }

            // The page is always a super page and is never cleaned; loadPage throws
            // UnsupportedException, so it cannot restore an offline page.
            public boolean isSuperPage(Page<History> page) {
                return true;
            }

            public Page<History> loadPage(OfflinePage<History> offline) {
                throw new UnsupportedException("此功能不支持");
            }

            public boolean toBeCleaned(Page<History> page) {
                return false;
            }
        };
        // Loads the single rotating history page; genPageId reuses the page's own id.
        m_History = RotatePage.load(pageDi, "__history");
        //////////////////////////////////////////////////////////////////////
        // 遠程服務所需的附加屬性
        ///////////////////////////////////////////////////////////////////////
        m_Mappers = new SimpleMapperSet();
        m_Mappers.regsiter(Revision._Mapper, Revision.class);
        // RevisionSyncMapper is given the mapper set itself when it is built.
        Mapper<RevisionSync> revisionSync = new RevisionSync.RevisionSyncMapper(m_Mappers);
        m_Mappers.regsiter(revisionSync, RevisionSync.class);
        m_Mappers.regsiter(IdElement._Mapper, IdElement.class);

        m_Methods = new Methods<Caller>();
        // lsSyncTo lets a peer push a list of RevisionSync into a set. It uses openLabelSet, so an
        // unknown name may create a set when m_CreateBySync is on. An excluded or missing set gets
        // a nil response rather than an error.
        m_Methods.register(new Method<Caller>("lsSyncTo") {
            public Response execute(Request request, Caller caller) {
                String name = (String) request.getParameter("name");
                if (isSyncToExclude(name)) {
                    _Logger.info(new StringBuilder("[.syncTo]略过标签集：")
                            .append(name).toString());
                    return Response.nil(request.id);
                }
                AccordableLabelSet<LabelElement> ls = (AccordableLabelSet<LabelElement>)
                        openLabelSet(name);
                if (ls == null) return Response.nil(request.id);

                // The raw List cast relies on the elements having been decoded as RevisionSync
                // through m_Mappers.
                List<RevisionSync> list = (List) request.getParameter("list");
                ls.sync(list);
                return Response.success(request.id);
            }
        });
        // 終端機請求獲取自上次變動情況
        m_Methods.register(new Method<Caller>("lsGetLately") {
            // lsGetLately returns the revisions after the caller's "lately" date. It uses
            // getLabelSet, so it never creates a set. "fast" counts as true only when the
            // parameter equals 1.
            public Response execute(Request request, Caller caller) {
                String name = (String) request.getParameter("name");
                if (isLatelyExclude(name)) {
                    _Logger.info(new StringBuilder("[.getLately]略过标签集：")
                            .append(name).toString());
                    return Response.nil(request.id);
                }
                AccordableLabelSet<? extends LabelElement> ls = getLabelSet(name);
                if (ls == null) return Response.nil(request.id);

                Object lately = request.getParameter("lately");
                List<RevisionSync> result = ls.getRevisions((java.util.Date) lately, 1 ==
                        request.getParameterInt("fast"));
                return new Response(request.id, result);
            }
        });
        // 获取指定标签集中指定标签下的元素
        m_Methods.register(new Method<Caller>("lsGet") {
            // lsGet resolves set name, then label, then element id, and returns nil at the first
            // step that finds nothing; unlike the other two methods it checks no exclusion list.
            public Response execute(Request request, Caller caller) {
                String name = (String) request.getParameter("name");
                AccordableLabelSet<? extends LabelElement> ls = getLabelSet(name);
                if (ls == null) return Response.nil(request.id);

                Object label = request.getParameter("label");
                Label<? extends LabelElement> el = ls.getLabel((String) label);
                if (el == null) return Response.nil(request.id);

                Object id = request.getParameter("id");
                Object result = el.get((String) id);
                return new Response(request.id, result);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////
    public void setCreateBySync(boolean is) {
        m_CreateBySync = is;
    }

    /**
     * 设置在向下同步的周期内是否再持续一段同步时段
     */
    public void setSyncToAgain(boolean is) {
        // Sets or clears only this bit; for example, with m_Options = 0x0001, passing true gives
        // 0x0003 and passing false gives 0x0001 again.
        if (is) m_Options |= OPTION_SYNC_TO_AGAIN;
        else m_Options &= ~OPTION_SYNC_TO_AGAIN;
    }

    /**
     * 设置在向上同步的周期内是否再持续一段时段
     */
    public void setSyncFromAgain(boolean is) {
        if (is) m_Options |= OPTION_SYNC_FROM_AGAIN;
        else m_Options &= ~OPTION_SYNC_FROM_AGAIN;
    }

    /**
     * 是否接另外一個節點同步過來的變化項目自動向其他節點同步
     */
    public synchronized void setAutoSync(boolean is) {
        // Disabling only drops the reference so that onRevised stops submitting; nothing is called
        // on the old runner.
        if (!is) {
            m_SyncTasks = null;
            return;
        } else if (m_SyncTasks != null) return;
        // Each submitted set gets syncTo(t, 0): one call, with no repeat loop and no "again" pass.
        DelayRunner<AccordableLabelSet<? extends LabelElement>> sts =
                new DelayRunner<AccordableLabelSet<? extends LabelElement>>(
                        "labelset-sync", 2) {
                    protected void execute(AccordableLabelSet<? extends LabelElement> t) throws Exception {
                        syncTo(t, 0);
                    }
                };
        m_SyncTasks = sts;
    }

    /**
     * 每次同步最多循环多少次
     * 默认=1000一千次。
     */
    public void setSyncRepeat(int repeat) {
        // Not validated; a value of 0 or less makes both passes loop zero times, so only the
        // again-passes can still run.
        m_SyncRepeat = repeat;
    }

    /**
     * Applies one list to all three exclusion kinds.
     */
    public synchronized void setSyncExclude(String labelss) {
        setSyncFromExclude(labelss);
        setSyncToExclude(labelss);
        setLatelyExclude(labelss);
    }

    public synchronized void setLatelyExclude(String labelss) {
        if (Misc.isEmpty(labelss)) {
            m_LatelyExclude = null;
            return;
        }
        // Splits on semicolons, so "a;b" becomes ["a","b"]; Arrays.asList wraps the array in a
        // fixed-size list.
        String[] ss = labelss.split("\\;");
        m_LatelyExclude = Arrays.asList(ss);
    }

    /**
     * 不主动获取变化项的标签集合
     */
    public synchronized void setSyncFromExclude(String labelss) {
        if (Misc.isEmpty(labelss)) {
            m_SyncFromExclude = null;
            return;
        }
        String[] ss = labelss.split("\\;");
        m_SyncFromExclude = Arrays.asList(ss);
    }

    /**
     * 不提交变化项的标签集合
     */
    public synchronized void setSyncToExclude(String labelss) {
        if (Misc.isEmpty(labelss)) {
            m_SyncToExclude = null;
            return;
        }
        String[] ss = labelss.split("\\;");
        m_SyncToExclude = Arrays.asList(ss);
    }

    /**
     * True when the name is excluded in at least one of the three lists.
     */
    public boolean isExclude(String labelset) {
        return isSyncFromExclude(labelset) ||
                isSyncToExclude(labelset) ||
                isLatelyExclude(labelset);
    }

    public boolean isLatelyExclude(String labelset) {
        // Reads the field once, so a concurrent setter cannot swap the list between the null check
        // and contains.
        List<String> exclude = m_LatelyExclude;
        return null != exclude && null != labelset && exclude.contains(labelset);
    }

    public boolean isSyncFromExclude(String labelset) {
        List<String> exclude = m_SyncFromExclude;
        return null != exclude && null != labelset && exclude.contains(labelset);
    }

    public boolean isSyncToExclude(String labelset) {
        List<String> exclude = m_SyncToExclude;
        return null != exclude && null != labelset && exclude.contains(labelset);
    }

    ///////////////////////////////////

    public synchronized void register(LabelSet<? extends LabelElement> labelSet) {
        // Only AccordableLabelSet may be registered; any other LabelSet fails this cast with
        // ClassCastException. The set's mapper is added before super.register, and onRegister is
        // called last, when the set is already in the hub.
        AccordableLabelSet<? extends LabelElement> als = (AccordableLabelSet<? extends LabelElement>) labelSet;


        Mapper<?> mapper = als.getMapper();
        m_Mappers.regsiter(mapper, mapper.getMetadata().getName());
        super.register(als);
        als.onRegister(this);
    }


    public synchronized boolean unregister(AccordableLabelSet<? extends LabelElement> labelSet) {
        // The mapper is removed only when the base class reports that the set was actually
        // registered.
        if (!super.unregister(labelSet)) return false;
        Mapper<?> mapper = labelSet.getMapper();
        m_Mappers.unregsiter(mapper);
        return true;
    }

    public void addFilter(Filter filter) {
        // addIfAbsent ignores a filter that is already in the chain.
        m_Filters.addIfAbsent(filter);
    }

    public Iterable<AccordableLabelSet<? extends LabelElement>> getAccordables() {
        return (Iterable) super.items();
    }

    public AccordableLabelSet<? extends LabelElement> getLabelSet(String name) {
        return (AccordableLabelSet<? extends LabelElement>) super.getLabelSet(name);
    }

    public AccordableLabelSet<? extends LabelElement> openLabelSet(String name) {
        AccordableLabelSet<? extends LabelElement> le = getLabelSet(name);
        // Lock-free fast path; when creation is off, a missing set gives null.
        if (null != le || !m_CreateBySync) return le;
        // 不存在时先交给过滤器链创建，都未创建则新建AnyLabelSet
        synchronized (this) {
            // Checks again under the lock, because another thread may have created the set after
            // the unlocked lookup.
            le = getLabelSet(name);
            if (le != null) return le;
            // The head is null when no filter was added; otherwise each filter may create the set
            // or delegate, and the last one delegates to _End.
            ChainNode head = (ChainNode) m_Filters.getHead();
            if (head != null) {
                le = head.createLabelSetForSync(name);
            }
            if (le == null) {
                // Rejects names that resolve outside the hub directory, such as "../x", before any
                // directory is created.
                if (!isWithinPath(name)) {
                    _Logger.warn(new StringBuilder("[openLabelSet]标签集路径超出目录：")
                            .append(name).toString());
                    return null;
                }
                // Created and registered under the same lock as the re-check, so concurrent
                // requests for one name share a single set.
                String path = Misc.touchDirs(getPath() + name, null);
                le = new AnyLabelSet(name, path, m_Flusher);
                register(le);
            }
        }
        return le;
    }

    /**
     * Because names are appended straight to the path, the base is the path itself when it is
     * empty or ends with a separator, and its parent otherwise. For example, with path
     * "/data/ls/", "a" resolves inside "/data/ls" and passes, while "../etc" resolves to
     * "/data/etc" and fails. A target equal to the base, or any IOException, also gives false.
     */
    private boolean isWithinPath(String name) {
        String path = getPath();
        try {
            File base = (path.isEmpty() || path.endsWith("/") || path.endsWith(File.separator))
                    ? new File(path).getCanonicalFile()
                    : new File(path).getCanonicalFile().getParentFile();
            File target = new File(path + name).getCanonicalFile();
            return base != null && !target.equals(base)
                    && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    ///////////////////////////////////

    public void setTaskExecutor(TaskExecutor executor) {
        m_TaskExecutor = executor;
    }

    public TaskExecutor getTaskExecutor() {
        return m_TaskExecutor;
    }

    public void setSynchro(LabelSetSynchro synchro) {
        m_Synchro = synchro;
    }

    public LabelSetSynchro getSynchro() {
        return m_Synchro;
    }

    /**
     * An empty URL turns sync off by clearing the synchro; otherwise the transport is paired with
     * this hub's mappers.
     */
    public void setSyncUrl(String url) {
        if (Misc.isEmpty(url)) {
            _Logger.error("同步接口URL为空，禁止标签数据同步的功能！");
            setSynchro(null);
            return;
        }
        Transport ht = TransportFactory.getTransport(url, null, null);
        SimpleSynchro synchro = new SimpleSynchro(ht, getMappers());
        setSynchro(synchro);
    }

    public synchronized void setSyncToInterval(int seconds) {
        // The old task is cancelled first, so a value below 1 simply stops the outbound timer.
        if (m_SyncToTask != null) {
            m_SyncToTask.cancel();
            m_SyncToTask = null;
        }
        if (seconds < 1) return;

        // Checked after the cancel, so the old task still stops even when this throws.
        if (m_TaskExecutor == null) {
            throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
        }
        _Logger.info(seconds + "（秒）周期主动提交变化项");
        Runnable worker = new Runnable() {
            public void run() {
                syncTo();
            }
        };
        // The first delay and the period are both seconds * 1000 ms; for example, 30 schedules the
        // first run at 30000 ms and then one every 30000 ms.
        m_SyncToTask =
                m_TaskExecutor.execute(worker, 536887296,
                        seconds * 1000, seconds * 1000);
    }

    /**
     * Same scheduling rules as setSyncToInterval, but it drives syncFrom.
     */
    public synchronized void setSyncFromInterval(int seconds) {
        if (m_SyncFromTask != null) {
            m_SyncFromTask.cancel();
            m_SyncFromTask = null;
        }
        if (seconds < 1) return;

        if (m_TaskExecutor == null) {
            throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
        }
        _Logger.info(seconds + "（秒）周期主动获取变化项");
        Runnable worker = new Runnable() {
            public void run() {
                syncFrom();
            }
        };
        m_SyncFromTask =
                m_TaskExecutor.execute(worker, 536887296,
                        seconds * 1000, seconds * 1000);
    }

    public synchronized void setRevisionExpire(int seconds) {
        // A value below 1 cancels the trim task and leaves m_RevisionExpire as it was.
        if (seconds < 1) {
            if (m_CheckExpireTask != null) {
                m_CheckExpireTask.cancel();
                m_CheckExpireTask = null;
            }
            return;
        }
        if (seconds == m_RevisionExpire) return;
        if (m_TaskExecutor == null) {
            throw new IllegalStateException("必须先使用setTaskExecutor指定用于执行定时同步的执行器。");
        }
        Runnable worker = new Runnable() {
            public void run() {
                trimRevision();
            }
        };
        ///////////////////
        m_RevisionExpire = seconds;
        _Logger.info("设置修改记录过期时间为：" + seconds + "秒");
        // When a task is already running, only the new expiry is stored; the running task picks it
        // up on its next run, because trimRevision reads the field each time.
        if (m_CheckExpireTask != null && !m_CheckExpireTask.isFinish()) return; // 已启动任务
        m_CheckExpireTask =
                m_TaskExecutor.execute(worker, 0,
                        3600 * 1000L, 14408000L);
        _Logger.info("一小时后每4小时清除（" + m_RevisionExpire + "秒）过期的修改记录");
    }

    public Methods<Caller> getAuthMethods() {
        return m_Methods;
    }

    public MapperSet getMappers() {
        return m_Mappers;
    }

    /**
     * No method is exposed without authentication.
     */
    public Methods<Caller> getNotAuthMethods() {
        return null;
    }

    /**
     * 返回修改的最新时间。
     *
     * @param repeat   0则不重复执行
     */
    protected Date syncTo(AccordableLabelSet<? extends LabelElement>
                                  labelSet, int repeat) {
        // Returns the last lower bound reached, or null only when no synchro is set. The loop runs
        // repeat + 1 times and stops early when the set returns null or no more than one time unit
        // past the bound.
        if (_Logger.isTraceEnabled()) {
            _Logger.trace(new StringBuilder("syncTo... ").append(labelSet).toString());
        }
        LabelSetSynchro synchro = m_Synchro;
        if (synchro == null) return null;
        String latelyName = PREFIX_TO + labelSet.getName();
        Date lately = getLately(latelyName);
        int interval = ElasticLabel._Timepoint.getUnit();
        final int intervalMs = interval * 1000;
        try {
            for (int j = 0; j <= repeat; j++) {
                Date ret = labelSet.syncTo(synchro, lately);
                // The unit is in seconds and is converted to ms; for example, with a 60 s unit and
                // lately at 10:00:00, a return of 10:00:30 ends the loop, while 10:05:00 stores a
                // mark and loops again.
                if (ret == null || ret.getTime() <= lately.getTime() + intervalMs) {
                    return lately; // 没有更新的变化项，结束
                }

                // The history stores ret itself, while the next request starts from ret less
                // interval.
                lately = new Date(ret.getTime() - interval);
                setLately(latelyName, ret);
                if (_Logger.isDebugEnabled()) {
                    _Logger.debug(new StringBuilder("syncTo step:")
                            .append(TimeUtil.formatCompactDateTime(lately)).toString());
                }
            }
        } catch (NotFoundException e) {
            _Logger.warn(labelSet.toString(), e);
        } catch (Exception e) {
            _Logger.error(labelSet.toString(), e);
        }
        return lately;
    }

    public void syncTo() {
        _Logger.trace("syncTo...");
        LabelSetSynchro synchro = m_Synchro;
        if (synchro == null) return;
        for (AccordableLabelSet<? extends LabelElement> ls : getAccordables()) {
            String name = ls.getName();
            if (isSyncToExclude(name)) {
                _Logger.info(new StringBuilder("[syncTo]略过标签集：")
                        .append(name).toString());
                continue;
            }
            // Passing m_SyncRepeat - 1 gives m_SyncRepeat calls in total.
            Date lately = syncTo(ls, m_SyncRepeat - 1);
            // Runs the again-pass only when a date came back, which means a synchro was present,
            // and the option is set.
            if (lately != null && OPTION_SYNC_TO_AGAIN == (m_Options & OPTION_SYNC_TO_AGAIN)) {
                syncToAgain(synchro, ls, lately);
            }
        }
    }

    /**
     * 在 syncTo 结束后，再启动一次指定时段的向下同步。
     */
    public void syncToAgain(LabelSetSynchro synchro, AccordableLabelSet<? extends LabelElement> ls, Date latest) {
        // The cutoff t is the start of the whole hour (UTC-aligned epoch ms) one hour before now;
        // for example, at 14:25 it becomes 13:00.
        long t = System.currentTimeMillis() - 3600 * 1000L;
        // 只补同步一小时前整点以前的时段
        t = t / (3600 * 1000) * (3600 * 1000);
        // A main-pass mark earlier than t means the main pass has not yet reached that hour, so
        // the replay waits.
        if (latest != null && latest.getTime() < t) return;
        String latelyName = PREFIX_TO_AGAIN + ls.getName();
        Date lately = getLately(latelyName);
        // The replay has already covered everything up to t.
        if (lately.getTime() >= t) return;
        // Replays at most one hour: a mark of 09:00, or the epoch 0 given to a new set, with t at
        // 13:00 starts from 12:00.
        if (lately.getTime() + 3600 * 1000L < t) {
            lately = new Date(t - 3600 * 1000L);
        }
        _Logger.info("syncToAgain[{}]{}", ls.getName(),
                TimeUtil.formatCompactDateTime(lately));
        try {
            // Masking clears the sign bit, so an overflowing product never makes the count
            // negative.
            int repeat = m_SyncRepeat * 10 & Integer.MAX_VALUE; // 循环次数的10倍
            for (int j = 0; j < repeat; j++) {
                Date ret = ls.syncTo(synchro, lately);
                // Stops when the set makes no forward progress.
                if (ret == null || !ret.after(lately)) {
                    break;
                }
                lately = ret;
            }
        } catch (Exception e) {
            _Logger.error(ls.toString(), e);
        }
        // The mark moves to t even after an exception or an early stop, so each hour is replayed
        // at most once.
        lately = new Date(t);
        setLately(latelyName, lately);
    }

    /**
     * The inbound pass uses the same loop as syncTo(labelSet, repeat), but m_SyncRepeat times and
     * inline. Here lately is never null, so the again-pass depends only on the option bit, even
     * after an exception.
     */
    public void syncFrom() {
        _Logger.trace("syncFrom...");
        LabelSetSynchro synchro = m_Synchro;
        if (synchro == null) return;

        int interval = ElasticLabel._Timepoint.getUnit();
        final int intervalMs = interval * 1000;
        for (AccordableLabelSet<? extends LabelElement> ls : getAccordables()) {
            String name = ls.getName();
            if (isSyncFromExclude(name)) {
                _Logger.info(new StringBuilder("[syncFrom]略过标签集：")
                        .append(name).toString());
                continue;
            }
            String latelyName = PREFIX_FROM + name;
            Date lately = getLately(latelyName);
            try {
                for (int j = 0; j < m_SyncRepeat; j++) {
                    Date ret = ls.syncFrom(synchro, lately);
                    // Same stop rule as the outbound loop: no result, or a result within one time
                    // unit of the bound.
                    if (ret == null || ret.getTime() <= lately.getTime() + intervalMs) {
                        // 没有更新的变化项，结束
                        break;
                    }
                    lately = new Date(ret.getTime() - interval);
                    setLately(latelyName, ret);
                    if (_Logger.isDebugEnabled()) {
                        _Logger.debug(new StringBuilder("syncFrom:")
                                .append(ls).toString());
                    }
                }
            } catch (Exception e) {
                _Logger.error(ls.toString(), e);
            }
            if (OPTION_SYNC_FROM_AGAIN == (m_Options & OPTION_SYNC_FROM_AGAIN)) {
                syncFromAgain(synchro, ls, lately);
            }
        }
    }

    /**
     * The inbound version of syncToAgain: the same hour cutoff, the same one-hour cap on the
     * start, and the mark is always set to t at the end.
     */
    public void syncFromAgain(LabelSetSynchro synchro,
                              AccordableLabelSet<? extends LabelElement> ls, Date latest) {
        long t = System.currentTimeMillis() - 3600 * 1000L;
        // 只补同步一小时前整点以前的时段
        t = t / (3600 * 1000) * (3600 * 1000);
        if (latest != null && latest.getTime() < t) return;
        String latelyName = PREFIX_FROM_AGAIN + ls.getName();
        Date lately = getLately(latelyName);
        if (lately.getTime() >= t) return;
        if (lately.getTime() + 3600 * 1000L < t) {
            lately = new Date(t - 3600 * 1000L);
        }
        _Logger.info("syncFromAgain[{}]{}", ls.getName(), TimeUtil.formatCompactDateTime(lately));
        try {
            int repeat = m_SyncRepeat * 10 & Integer.MAX_VALUE; // 循环次数的10倍
            for (int j = 0; j < repeat; j++) {
                Date ret = ls.syncFrom(synchro, lately);
                if (ret == null || !ret.after(lately)) {
                    break;
                }
                lately = ret;
            }
        } catch (Exception e) {
            _Logger.error(ls.toString(), e);
        }
        lately = new Date(t);
        setLately(latelyName, lately);
    }

    public void trimRevision() {
        _Logger.trace("trimRevision...");
        // Trimming is skipped while no positive expiry has been set.
        if (m_RevisionExpire < 1) return;
        // 1000L keeps the product in long arithmetic; for example, 86400 s moves the cutoff one
        // day back from now.
        Date time = new Date(System.currentTimeMillis() - m_RevisionExpire * 1000L);
        for (AccordableLabelSet<? extends LabelElement> ls : getAccordables()) {
            try {
                // Each set is trimmed separately, so one failure is logged without stopping the
                // rest.
                long ret = ls.trimRevision(time);
                if (_Logger.isDebugEnabled()) {
                    _Logger.debug(new StringBuilder("trimRevision：")
                            .append(ls).append("(").append(ret).append(")").toString());
                }
            } catch (Exception e) {
                _Logger.error(ls.toString(), e);
            }
        }
    }

    /**
     * An unknown name gives epoch 0, so the first pass of a new set starts from the beginning; the
     * result is a fresh Date built from the stored millis.
     */
    public Date getLately(String name) {
        Date lately;
        synchronized (m_History) {
            int idx = m_History.binarySearch(_HistoryComparator, name);
            if (idx >= 0) {
                lately = new Date(m_History.get(idx).time);
            } else {
                lately = new Date(0);
            }
        }
        return lately;
    }

    public void setLately(String name, Date lately) {
        synchronized (m_History) {
            int idx = m_History.binarySearch(_HistoryComparator, name);
            if (idx >= 0) {
                // An existing entry is updated in place, and dirty() flags the page so the change
                // gets persisted.
                m_History.get(idx).time = lately.getTime();
                m_History.dirty();
            } else {
                // A miss returns -(insertion point) - 1, so -(1 + idx) is the insertion point; -3
                // inserts at index 2 and keeps the list sorted.
                m_History.add(-(1 + idx), new History(name, lately.getTime()));
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    public void onRevised(LabelSet<? extends LabelElement> label) {
        // Reads the field once; when auto sync is off, revisions trigger nothing here.
        DelayRunner<AccordableLabelSet<? extends LabelElement>> sts = m_SyncTasks;
        if (sts == null) return;
        // Only accordable sets are queued for an outbound sync.
        if (label instanceof AccordableLabelSet) {
            sts.submit((AccordableLabelSet<? extends LabelElement>) label, true);
        }
    }

    //////////////////////////////////////////////////////////////////

    public void rebuildLately() {
        // Only DistributeLabelSet items are rebuilt; all other registered sets are skipped.
        for (int i = 0; i < m_Items.size(); i++) {
            LabelSet<? extends LabelElement> label = m_Items.get(i);
            if (!(label instanceof DistributeLabelSet)) continue;
            DistributeLabelSet dl = (DistributeLabelSet) label;
            dl.rebuildLately();
        }
    }

    //////////////////////////////////////////////////////////////////

    protected static class History {
        /**
         * The name is final because the history list is sorted by it; only time changes, through
         * setLately.
         */
        public final String name;
        public long time;

        public History(String name, long time) {
            this.name = name;
            this.time = time;
        }
    }

    /**
     * Ends the chain with null, so openLabelSet falls back to creating an AnyLabelSet.
     */
    static final FilterChain _End = new FilterChain() {
        public AccordableLabelSet<? extends LabelElement> createLabelSetForSync(String name) {
            return null;
        }
    };

    /**
     * 同步时创建标签集的过滤器，可通过 caller 交给链中的下一个过滤器处理。
     */
    public static interface Filter {
        AccordableLabelSet<? extends LabelElement> createLabelSetForSync(
                String name, FilterChain caller);
    }

    /**
     * The view a filter gets of the rest of the chain.
     */
    public static interface FilterChain {
        AccordableLabelSet<? extends LabelElement> createLabelSetForSync(String name);
    }

    public static class ChainNode extends SinglyLinked.Node<Filter> implements FilterChain {
        public ChainNode(SinglyLinked.Node<Filter> next, Filter value) {
            super(next, value);
        }

        public AccordableLabelSet<? extends LabelElement> createLabelSetForSync(String name) {
            // Passes the next node to this filter, or _End for the last one, so that delegating
            // from the tail gives null.
            ChainNode next = (ChainNode) getNext();
            return value.createLabelSetForSync(name,
                    next == null ? _End : next);
        }
    }

    //////////////////////////////////////////////////////////////////
    public String toString() {
        // Summarizes the configuration and item count for logging; the exclusion lists print as
        // null when unset.
        return new StringBuilder("{items:").append(m_Items.size())
                .append(",path:").append(m_Path)
                .append(",createBySync:").append(m_CreateBySync)
                .append(",syncRepeat:").append(m_SyncRepeat)
                .append(",latelyExclude:").append(m_LatelyExclude)
                .append(",syncFromExclude:").append(m_SyncFromExclude)
                .append(",syncToExclude:").append(m_SyncToExclude)
                .append("}").toString();
    }

}
