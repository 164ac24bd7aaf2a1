/*
 * Copies entities from a list of source volumes into one target volume, one catalog (namespace) at
 * a time. Changes arrive either pushed by a listener registered on every source, or pulled by a
 * scheduled task that runs sync(source) per source. Each catalog is pulled either by search
 * (syncBySearcheLately, when m_SyncMaxCount >= 0) or by repeated syncByLately rounds. Progress is
 * stored as resync times in the target storage, keyed by the source node id, plus an
 * "AGAIN:"-prefixed key for the hourly second pass. Every write goes through sync(to, entity,
 * trys, suspend), which retries on ResponseException; a clean pass with little work notifies the
 * standby node.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.io.ServiceUnavailableException;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageVolume;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TaskExecutor;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.Timing;
import com.norsato.tern.version.VersionTags;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * 直接的存储器数据同步:一次性地把数据同步过来
 *
 */
public class DirectSynchro implements VolumeSynchro {
    public static final Logger _Logger = SyncEntity._Logger;
    /**
     * Prefix for the resync-time key of the second pass, kept apart from the main key that holds
     * the source node id.
     */
    public static final String PREFIX_SYNC_AGAIN = "AGAIN:";
    public static final int OPTION_SYNC_IDLE = 1; // 同步时只在空闲情况下运行
    /**
     * Options are a bitmask; only the idle bit is set by default.
     */
    public static final int OPTION_SYNC_AGAIN = 2;

    protected String m_Name;
    protected List<? extends StorageVolume> m_Sources;
    protected StorageVolumeExt m_Volume;
    protected VolumeSynchro.Node m_Standby;
    /**
     * sync(source) notifies the standby node only if its total is at most this value; the default
     * 0 means only a pass that synced nothing.
     */
    protected int m_ReadyThreshold;
    protected List<String> m_SyncCatalogs;
    protected TaskExecutor m_TaskExecutor;
    protected TaskExecutor.Task m_ResynTask;
    /**
     * Maximum syncByLately rounds per catalog; 0 means unlimited until a round returns -1. The
     * second pass uses ten times this value.
     */
    protected int m_SyncRepeat = 100;
    protected int m_Options = OPTION_SYNC_IDLE;
    /**
     * Zero or more selects the search path and is its per-catalog limit; a negative value selects
     * the syncByLately rounds.
     */
    protected int m_SyncMaxCount = 1000;
    /**
     * Default is 240 minutes.
     */
    protected int m_SyncSpan = 24 * 10; // 每次同步时间跨度（分钟）
    protected Listener m_Listener;
    /** 最近一次syncBySearcheLately同步的数量 */
    protected int m_SearchCount;

    public DirectSynchro(StorageVolumeExt volume, List<? extends StorageVolume> sources) {
        m_Volume = volume;
        m_Sources = sources;
        if (m_Volume instanceof Nameable) {
            m_Name = ((Nameable) m_Volume).getName();
        }
        // Falls back to the node id when the volume is not Nameable or its name is empty.
        if (Misc.isEmpty(m_Name)) {
            m_Name = m_Volume.getNodeId();
        }
    }

    public void setSources(List<? extends StorageVolume> sources) {
        m_Sources = FreezedList.freezed(sources);
    }

    public List<? extends StorageVolume> getSources() { return m_Sources; }

    public void setTaskExecutor(TaskExecutor executor) { m_TaskExecutor = executor; }

    public void setReadyThreshold(int threshold) {
        m_ReadyThreshold = threshold;
    }

    public void setSyncAgain(boolean enabled) {
        if (enabled) {
            m_Options |= OPTION_SYNC_AGAIN;
        } else {
            m_Options &= ~OPTION_SYNC_AGAIN;
        }
    }

    public void setSyncIdle(boolean enabled) {
        if (enabled) {
            m_Options |= OPTION_SYNC_IDLE;
        } else {
            m_Options &= ~OPTION_SYNC_IDLE;
        }
    }

    public boolean isSyncAgain() {
        return OPTION_SYNC_AGAIN == (OPTION_SYNC_AGAIN & m_Options);
    }

    public boolean isSyncIdle() {
        return OPTION_SYNC_IDLE == (OPTION_SYNC_IDLE & m_Options);
    }

    @Override
    public synchronized void setEventEnabled(boolean enabled) {
        if (enabled) {
            Listener listener = m_Listener;
            if (listener != null) {
                return;
            }
            listener = new Listener() {

                @Override
                public void onStorageEvent(final SyncEntity entity, final Storage storage) {
                    // Events that arrive after setEventEnabled(false) has cleared m_Listener are
                    // dropped.
                    if (m_Listener == null) {
                        return;
                    }
                    // Lower-cased so that it matches the lower-cased list built by
                    // setSyncCatalogString; a null catalog list accepts every namespace.
                    final String name = entity.getKey().getNamespace().toLowerCase();
                    final List<String> ls = m_SyncCatalogs;
                    if (ls != null && !ls.contains(name)) {
                        return;
                    }

                    final StorageExt to = m_Volume.openStorage(name);
                    try {
                        final SyncEntity se = new WrapSyncEntity(entity, storage);
                        // trys 0 means a single attempt with no retry; the IOException is only
                        // logged, so the source's event dispatch is not broken.
                        sync(to, se, 0, 0);
                    } catch (final IOException error) {
                        _Logger.warn("同步时异常[" + entity.getKey() + "]", error);
                    }
                }

            };
            // One listener instance is shared by all sources; enabling again while it is set
            // returns early.
            for (final StorageVolume v : m_Sources) {
                v.setListener(listener);
            }
            m_Listener = listener;
            return;
        } else {
            if (m_Listener != null) {
                for (final StorageVolume v : m_Sources) {
                    v.setListener(null);
                }
                m_Listener = null;
            }
        }

    }

    // 以分号隔开目录列表
    public void setSyncCatalogString(final String catalogs) {
        if (Misc.isEmpty(catalogs)) {
            return;
        }
        // For example "Users;Orders" gives ["users", "orders"]; an empty or null string leaves the
        // current list unchanged.
        final String[] ss = catalogs.toLowerCase().split(";");
        setSyncCatalogs(Arrays.asList(ss));
    }

    @Override
    public void setSyncCatalogs(final List<String> catalogs) {
        m_SyncCatalogs = FreezedList.freezed(catalogs, true);
    }

    public void setSyncMaxCount(final int max) {
        m_SyncMaxCount = max;
    }

    public void setSyncSpan(final int minutes) {
        m_SyncSpan = minutes;
    }

    @Override
    public void setSyncRepeat(final int repeat) {
        m_SyncRepeat = repeat;
    }

    public int getSyncRepeat() {
        return m_SyncRepeat;
    }

    // 设置同步的间隔：seconds秒数
    @Override
    public synchronized void setResyncInterval(final int seconds) {
        // Any earlier schedule is cancelled first, so at most one task exists; seconds below 1
        // only cancels.
        if (m_ResynTask != null) {
            m_ResynTask.cancel();
            m_ResynTask = null;
        }
        if (seconds < 1) {
            return;
        }
        // For example 60 seconds gives 60000 ms, passed as both of the last two arguments;
        // m_TaskExecutor must be set before a positive interval is given.
        final long ms = seconds * 1000;
        m_ResynTask = m_TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runSync();
            }

            @Override
            public String toString() { return "dsync"; }
        }, 0, ms, ms);
    }

    protected void runSync() {
        _Logger.info("同步开始 {}", this);
        final long ts = TimeUtil.currentTimeMillis();
        long total = 0;
        for (final StorageVolume v : m_Sources) {
            total += sync(v);
        }
        _Logger.info("{同步结束:{}ms,total:{}} {}", new Object[] { TimeUtil.currentTimeMillis() - ts, total, this });
    }

    // 和指定的数据源进行同步
    public long sync(final StorageVolume source) {
        // With no catalog list, the source's storages are read live through a view of their
        // namespaces.
        List<String> ls = m_SyncCatalogs;
        if (ls == null || ls.size() == 0) {
            final List<Storage> ss = source.getStorages();
            ls = new AbstractList<String>() {
                @Override
                public String get(final int index) { return ss.get(index).getNamespace(); }

                @Override
                public int size() { return ss.size(); }
            };
        }
        long total = 0;
        int fail = 0;
        final int repeat = getSyncRepeat();
        for (final String s : ls) {
            try {
                if (isSyncIdle()) {
                    // With the idle option, a false return from waitForIo ends the whole source
                    // pass early and returns the total so far.
                    if (!VmStat.waitForIo(3, 10 * 1000)) {
                        _Logger.warn("系统还是忙的状态，只好中断同步[" + s + "][" + total + "]" + source);
                        return total;
                    }
                }

                // A non-negative max count selects the search-based path; total grows by the number
                // actually synced.
                if (m_SyncMaxCount >= 0) {
                    syncBySearcheLately(source, s, m_SyncMaxCount);
                    total += m_SearchCount;
                    continue;
                }

                // Repeats until a round returns -1, the thread is interrupted, or repeat rounds
                // have run (never, if repeat is 0).
                for (int loop = 0; repeat == 0 || loop < repeat; loop++) {
                    if (Thread.currentThread().isInterrupted()) {
                        _Logger.warn("中断同步[" + s + "][" + total + "]" + source);
                        return total;
                    }
                    final int count = syncByLately(source, s);
                    if (count < 0) {
                        break;
                    }
                    total += count;
                }
            } catch (ServiceUnavailableException error) {
                _Logger.warn("{同步中止:" + s + ",total:" + total + ",fail:" + fail + "}", error);
                return total;
            } catch (final IOException error) {
                fail++;
                _Logger.error("{同步异常:" + s + ",total:" + total + ",fail:" + fail + "}", error);
            }
        }
        // The early returns skip this, so the standby node is told only after a full pass with no
        // failures and a total within the threshold.
        if (fail == 0 && m_Standby != null && total <= m_ReadyThreshold) {
            m_Standby.onUpdated(this);
        }
        return total;
    }

    public String toString() {
        return "{name:" + getName() + ",catalogs:" + m_SyncCatalogs + ",max:" + m_SyncMaxCount + ",span:" + m_SyncSpan + ",repeat:" + m_SyncRepeat + ",sources:[" + m_Sources + "],volume:" + m_Volume + ",task:" + m_ResynTask + "}";
    }

    public int syncByLately(final StorageVolume volume, final String name) throws IOException {
        final Storage storag = volume.getStorage(name);
        if (storag == null) {
            _Logger.warn("同步源没有目录[" + name + "]");
            return -1;
        }
        if (!(storag instanceof StorageExt)) {
            _Logger.warn("同步源不是StorageExt[" + storag.getClass() + "]");
            return -1;
        }
        final StorageExt from = (StorageExt) storag;
        final StorageExt to = m_Volume.openStorage(name);
        // Null before the first sync from this source node, so syncLately is then called with
        // null.
        final Date begin = to.getResyncTime(from.getNodeId());

        // 从同步源读取自上次同步时间以来的数据
        final List<SyncEntity> rp = from.syncLately(begin);
        if (rp == null) {
            return -1;
        }
        Date last = null;
        int count = 0;

        if (_Logger.isTraceEnabled()) {
            _Logger.trace("开始同步{name:" + name + ",from:" + from.getNamespace() + ",begin:" + (begin == null ? "" : TimeUtil.formatCompactDateTime(begin)) + ",total:" + rp.size() + "}");
        }

        for (SyncEntity e : rp) {
            if (e == null) {
                continue;
            }
            if (Thread.currentThread().isInterrupted()) {
                _Logger.warn("线程中断同步[" + name + "]");
                break;
            }

            // The wrapper lets getEntity fetch the body from the source storage by key and
            // version, on demand.
            if (e instanceof SimpleSyncEntity) {
                e = new WrapSyncEntity(e, from);
            }
            // Only a result of -1 counts as synced; other codes, including -3 after exhausted
            // retries, are not counted.
            if (-1 == sync(to, e, 3, 5000)) {
                count++;
            }

            // last keeps the newest timestamp seen, in whatever order the entities came.
            if (Misc.compareTo(e.getTimestamp(), last) > 0) {
                last = e.getTimestamp();
            }
        }
        if (last != null) {
            final Date old = to.setResyncTime(from.getNodeId(), last);
            // A reference comparison: when the stored time returned is the same Date object and
            // nothing was counted, -1 tells the repeat loop in sync(source) to stop.
            if (old == last && count == 0) {
                count = -1;
            }
        } else if (count == 0) {
            count = -1;
        }
        if (count > 0 && _Logger.isInfoEnabled()) {
            _Logger.info("已同步{id:" + name + "~" + from.getNodeId() + ",last:" + (last == null ? "" : TimeUtil.formatCompactDateTime(last)) + ",total:" + rp.size() + ",count:" + count + "}");
        }
        // The second pass runs only when this round made no progress.
        if (isSyncAgain() && last != null && count <= 0) {
            syncAgainByLately(from, to, last);
        }
        return count;
    }

    // 再次尝试同步前一个小时的信息
    protected void syncAgainByLately(final StorageExt from, final StorageExt to, Date latest) throws IOException {
        // Example: at 10:20 the shift gives 09:25 and flooring gives t = 09:00; only from 10:55 on
        // does t become 10:00. Flooring is on epoch milliseconds, so the hours are UTC hours.
        long t = System.currentTimeMillis() - 55 * 60 * 1000; // 当前时间前推55分钟，再按整小时取整
        t = (t / (60 * 60 * 1000)) * (60 * 60 * 1000);
        // Nothing to redo if the newest timestamp from the first pass is older than t.
        if (latest != null && latest.getTime() < t) {
            return;
        }

        final String latelyName = PREFIX_SYNC_AGAIN + from.getNodeId();
        Date lately = to.getResyncTime(latelyName);

        // A second pass already ran for this hour.
        if (lately != null && lately.getTime() >= t) {
            return;
        }
        // The window starts at most one hour before t: with t = 09:00 and a stored 07:30, 08:30 <
        // 09:00, so lately becomes 08:00.
        if (lately == null || lately.getTime() + 60 * 60 * 1000 < t) {
            lately = new Date(t - 60 * 60 * 1000);
        }

        _Logger.info("syncLatelyAgain[{}]{}", TimeUtil.formatCompactDateTime(lately), from);

        final int repeat = getSyncRepeat() * 10;
        int count = 0;
        for (int i = 0; repeat == 0 || i < repeat; i++) {
            final List<SyncEntity> rp = from.syncLately(lately);
            if (rp == null) {
                return;
            }
            if (rp.isEmpty()) {
                break;
            }

            for (SyncEntity e : rp) {
                if (e == null) {
                    continue;
                }
                if (Thread.currentThread().isInterrupted()) {
                    _Logger.warn("线程中断同步[{}] {}", latelyName, from);
                    return;
                }
                if (e instanceof SimpleSyncEntity) {
                    e = new WrapSyncEntity(e, from);
                }
                if (-1 == sync(to, e, 3, 5000)) {
                    count++;
                }
                final Date last = e.getTimestamp();
                // lately moves only forward, to the newest timestamp in each batch, and is the
                // start of the next syncLately query.
                if (Misc.compareTo(last, lately) >= 0) {
                    lately = last;
                }
            }
            // Stops once the window has reached the first pass's newest timestamp.
            if (latest != null && Misc.compareTo(lately, latest) >= 0) {
                break;
            }
        }

        // 此时更新同步时间
        lately = new Date(t);
        to.setResyncTime(latelyName, lately);

        if (count > 0) {
            _Logger.info("已同步{id:{},count:{},from:{} }", new Object[] { latelyName, count, from });
        }
    }

    // 按最近更新的搜索结果进行同步
    public Date syncBySearcheLately(final StorageVolume volume, final String name, final int limit) throws IOException {
        m_SearchCount = 0;
        final Storage from = volume.getStorage(name);
        if (from == null) {
            _Logger.warn("同步源没有目录[" + name + "]");
            return null;
        }

        final StorageExt to = m_Volume.openStorage(name);
        Date begin = to.getResyncTime(from.getNodeId());

        Date end = null;
        if (begin != null) {
            // Stepping 5 seconds back re-reads entities that sit on the boundary of the previous
            // pass.
            begin = new Date(begin.getTime() - 5000);
            if (m_SyncSpan > 0) {
                // Example: begin 00:00 with a 240-minute span gives t = 04:00, which becomes the
                // end only if now is after 05:00; otherwise the search stays open-ended.
                final long t = begin.getTime() + m_SyncSpan * 60 * 1000;
                if (t + 60 * 60 * 1000 < TimeUtil.currentTimeMillis()) {
                    end = new Date(t);
                }
            }
        }

        final ResultPage<EntityKey> rp = ResultPages.reverseResultPage(from.searchLately(begin, end));
        Date last = null;
        int count = 0;

        if (_Logger.isTraceEnabled()) {
            _Logger.trace("开始同步{name:" + name + ",from:" + from.getNamespace() + ",begin:" + (begin == null ? "" : TimeUtil.formatCompactDateTime(begin)) + ",total:" + rp.getCount() + ",limit:" + limit + "}");
        }
        // The time unit plus 6, in seconds, turned into milliseconds.
        final int minInterval = (Timing._Timepoint.getUnit() + 6) * 1000;
        pages: for (int i = 1; i <= rp.getPageCount(); i++) {
            if (!rp.gotoPage(i)) {
                break;
            }
            for (final EntityKey k : rp) {
                if (k == null) {
                    continue;
                }
                final Entity e = from.getEntity(k, 0);
                if (e != null) {
                    if (-1 == sync(to, new WrapSyncEntity(e), 3, 5000)) {
                        count++;
                    }
                    // Overwritten, not maximized, so the stored resync time is the update time of
                    // the entity processed last in page order.
                    last = e.getLastupdate();
                } else {
                    // A removed key is still listed; its newest version is the removal, sent as
                    // event 8 like the syncLately path does.
                    for (final EntityVersion v : ResultPages.toList(ResultPages.reverseResultPage(from.getVersions(k)), 1)) {
                        if (VersionTags.isRemoved(v.getVersion())) {
                            if (-1 == sync(to, new SimpleSyncEntity(k, v.getVersion(), v.getTime(), 8), 3, 5000)) {
                                count++;
                            }
                            last = v.getTime();
                        }
                    }
                }

                // Stops only once count exceeds the limit and last is more than minInterval past
                // begin, so the stored time always moves forward. Clearing end keeps the bump
                // below from skipping unsynced keys.
                if (limit > 0 && count > limit && last != null) {
                    if (begin == null || last.getTime() > begin.getTime() + minInterval) {
                        end = null;
                        break pages;
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    _Logger.warn("线程中断同步[" + name + "]");
                    end = null;
                    break pages;
                }

            }
        }

        // After a bounded window is fully walked, the resync time becomes at least end minus one
        // minute: with end 04:00 and last 02:10, last becomes 03:59.
        if (end != null) {
            final long t = end.getTime() - 60000;
            if (last == null || last.getTime() < t) {
                last = new Date(t);
            }
        }
        if (last != null) {
            to.setResyncTime(from.getNodeId(), last);
        }
        // Read by sync(source) as this catalog's count, since the method returns a date.
        m_SearchCount = count;
        if (count > 0 && _Logger.isInfoEnabled()) {
            _Logger.info("已同步{name:" + name + ",from:" + from.getNamespace() + ",last:" + (last == null ? "" : TimeUtil.formatCompactDateTime(last)) + ",total:" + rp.getCount() + ",count:" + count + "}");
        }
        return last;
    }

    // 同步
    protected int sync(final StorageExt to, final SyncEntity syncEntity, final int trys, final int suspend) throws IOException {
        // With no retries requested, a single call is made and every exception propagates.
        if (trys <= 0) {
            return to.sync(syncEntity);
        }

        for (int i = 0; i < trys; i++) {
            try {
                // Waits suspend ms on the current thread's monitor before each retry, but not
                // before the first try; an interrupt becomes InterruptedIOException.
                if (suspend > 0 && i > 0) {
                    final Thread thread = Thread.currentThread();
                    synchronized (thread) {
                        thread.wait(suspend);
                    }
                }
                return to.sync(syncEntity);
            } catch (final InterruptedException error) {
                throw new InterruptedIOException(syncEntity.getKey() + "");
            } catch (final ResponseException error) {
                // A ResponseException is logged and retried; after trys failures the method
                // returns -3.
                _Logger.warn("同步异常略过{trys:" + i + ",key:" + syncEntity.getKey() + ",ver:" + syncEntity.getVersion() + "}", error);
            }
        }
        return -3;
    }

    // ##包装的同步实体

    public static class WrapSyncEntity extends SimpleSyncEntity {
        Entity entity;

        final Storage storage;

        public WrapSyncEntity(final Entity entity) {
            // The entity is already in hand, so getEntity never loads it; 4 is passed on to the
            // SimpleSyncEntity constructor.
            super(entity, 4);
            this.entity = entity;
            this.storage = null;
        }

        public WrapSyncEntity(final SyncEntity src, final Storage storage) {
            super(src);
            this.storage = storage;
        }

        @Override
        public Entity getEntity() throws IOException {
            // Loaded once by key and version from the source storage and kept in the field; it
            // stays null when there is no storage.
            if (entity == null && storage != null) {
                entity = storage.getEntity(getKey(), getVersion());
            }
            return entity;
        }
    }

    @Override
    public String getName() { return m_Name; }

    @Override
    public boolean isEventEnabled() {
        if (m_Listener != null) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getSyncCatalogs() { return m_SyncCatalogs; }

    @Override
    public void standby(final Node node) {
        m_Standby = node;
    }

    @Override
    public StorageVolumeExt getVolume() { return m_Volume; }

}
