/*
 * Exposes an OSS bucket as a storage volume whose catalogs map lower-cased names to OssStorage
 * instances, or to storages borrowed from a compatible volume, and resolves entity ids to OSS keys
 * through each storage. Entities are read through a shared cache keyed by OSS key: plain reads
 * load with a prefetching GET, while open() goes through a separate loader that fetches or
 * refreshes object metadata. A single daemon thread, started on demand, long-polls the API for
 * change events over the storages listed in m_ListenStorages, advances m_EventTimestamp, expires
 * stale cache entries and fans each event out to volume-wide and per-storage listeners. m_Catalogs
 * and m_Listeners are each guarded by locking on themselves, and setCompatibleVolume must run
 * before setCompatibleCatalogs.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.aliyun.oss.OssVersionConflictException;
import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.ext.StorageException;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.DestroyableExt;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volume that owns the catalog map, the entity cache and the event-listening thread shared by all
 * its OssStorage catalogs.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OssVolume implements StorageVolumeExt, Nameable, DestroyableExt {

    static final Logger _Logger = LoggerFactory.getLogger(OssVolume.class);

    protected OssApiExt m_OssApi;
    protected final String m_Name;
    // Keyed by lower-cased catalog name; lookups lower-case their argument, so names are
    // case-insensitive.
    final ArrayMap<String, StorageExt> m_Catalogs;
    // Keys are the OSS ids built by OssStorage.getOssId; missing objects are cached as nil entries
    // with the shorter null timeout set in setExpire.
    protected Cache<String, OssEntity> m_Cache;
    protected String m_Hashkey;
    // Held within 0..1048576 by setInBufferMaxLength.
    protected int m_InBufferMaxLength = 0;
    // Passed to getObject when the cache loads an entry.
    protected int m_PrefetchSize = 4096;
    // Seconds an entity stays fresh for isExpiry; the constructor resets it to 60 through
    // setExpire.
    protected int m_Expiry = 5 * 60;
    // Loader used only by open(), in place of the cache's own loadEntry.
    protected Cache.Loader<String, OssEntity> m_Opener;
    // Each entry pairs a listener with a storage namespace, or with null for a volume-wide
    // listener.
    protected final SinglyLinkedLifo<WrapListener> m_Listeners;
    // Highest event timestamp seen so far, in milliseconds; passed to getEvents as the point to
    // resume from.
    protected long m_EventTimestamp;
    // Semicolon-separated storage names, built by addListener, that the event poll asks for.
    protected String m_ListenStorages;
    protected Thread m_ListenThread;
    // Seconds the listen thread waits before discovering catalogs and loading account data; reset
    // to 0 once that work is done.
    protected int m_DelayLoad;
    // 兼容列表
    protected StorageVolumeExt m_CompatibleVolume;

    public OssVolume(String name, OssApiExt api) {
        m_Name = name;
        m_OssApi = api;
        m_Catalogs = ArrayMap.nameMap(StorageExt.class, 0);
        // Normal read path: fetches the object with up to getPrefetchSize() bytes, turns an
        // IOException into an InvokeException and caches a nil entry when the object does not
        // exist.
        m_Cache = new Cache<String, OssEntity>(String.class, 100000, "OSS-" + name) {
            @Override
            protected Charger<OssEntity> loadEntry(String key) {
                OssObject obj;
                try {
                    obj = m_OssApi.getObject(m_OssApi.getBucket(), key, null, getPrefetchSize());
                } catch (IOException e) {
                    throw new InvokeException(key, e);
                }
                if (obj == null) {
                    return getNilCharger();
                }
                OssEntity e = new OssEntity(OssVolume.this, obj);
                return new Charger<OssEntity>(e);
            }
        };
        // Extensible APIs copy the object onto itself and take its metadata from the result. On a
        // version conflict, the object carried by the exception is used instead, and the exception
        // is rethrown only when it carries none.
        m_Opener = new Cache.Loader<String, OssEntity>() {
            @Override
            public OssEntity load(String key) {
                OssEntity e = new OssEntity(OssVolume.this, key, "");
                OssApiExt api = getOssApi();
                try {
                    if (api.isExtensible()) {
                        OssObject obj = new OssObject(api.getBucket(), key);
                        try {
                            obj = api.copyObject(obj, obj);
                            if (obj != null) {
                                e.updateVo(obj);
                            } else {
                                _Logger.warn("open时返回404？" + obj);
                            }
                            return e;
                        } catch (OssVersionConflictException ee) {
                            obj = ee.getOssObject();
                            if (obj == null) {
                                throw ee;
                            }
                            e.updateVo(obj);
                            _Logger.warn("open时版本冲突 " + obj, ee);
                            return e;
                        }
                    } else {
                        // Without the extension, a HEAD request supplies the metadata; the entity
                        // is still marked changed whether or not the object exists.
                        OssObject obj = api.headObject(api.getBucket(), key);
                        if (obj != null) {
                            e.updateVo(obj);
                            e.markChanged();
                            e.clear();
                        } else {
                            e.markChanged();
                        }
                        return e;
                    }
                } catch (IOException ee) {
                    throw new StorageException(ee);
                }
            }
        };
        m_Listeners = new SinglyLinkedLifo<WrapListener>();
        // With 60 seconds, the cache timeout becomes 300 and the null timeout 6.
        setExpire(60);
        Shutdown.register(this);
    }

    public void setCompatibleVolume(StorageVolumeExt volume) {
        this.m_CompatibleVolume = volume;
    }

    // Entries are separated by ';', and blank entries are skipped. Each name must already exist in
    // the compatible volume, or IllegalArgumentException is thrown; names put before the failing
    // one stay in the map. put replaces any catalog already registered under that name.
    public void setCompatibleCatalogs(String catalogs) {
        if (Misc.isEmpty(catalogs)) {
            return;
        }
        if (m_CompatibleVolume == null) {
            throw new IllegalArgumentException("必须先指定compatibleVolume");
        }
        String[] ss = catalogs.split("\\;");
        synchronized (m_Catalogs) {
            for (String s : ss) {
                if (Misc.isEmpty(s)) {
                    continue;
                }
                s = s.toLowerCase();
                StorageExt storage = m_CompatibleVolume.getStorage(s);
                if (storage == null) {
                    throw new IllegalArgumentException("兼容存储卷中没找到[" + s + "]");
                }
                m_Catalogs.put(s, storage);
            }
        }
    }

    @Override
    public String getName() {
        return m_Name;
    }

    public Cache<String, ?> getCache() {
        return m_Cache;
    }

    public OssApiExt getOssApi() {
        return m_OssApi;
    }

    // For 60 or more, cache entries live five times as long and nil entries a tenth as long; for
    // example, 120 gives 600 and 12. Smaller values, including 0, fall back to 600 and 5. m_Expiry
    // itself keeps the raw value.
    public void setExpire(int secs) {
        m_Expiry = secs;
        if (secs >= 60) {
            this.m_Cache.setTimeout(secs * 5);
            this.m_Cache.setNullTimeout(secs / 10);
        } else {
            this.m_Cache.setTimeout(600);
            this.m_Cache.setNullTimeout(5);
        }
    }

    public void setCatalogs(String catalogs) {
        if (Misc.isEmpty(catalogs)) {
            return;
        }
        String[] ss = catalogs.split("\\;");
        openCatalogs(Arrays.asList(ss));
    }

    // putIfAbsent leaves existing catalogs, including compatible ones, in place. Blank names and
    // "__system" are skipped.
    protected void openCatalogs(List<String> catalogs) {
        synchronized (m_Catalogs) {
            for (String s : catalogs) {
                if (Misc.isEmpty(s) || "__system".equals(s)) {
                    continue;
                }
                s = s.toLowerCase();
                m_Catalogs.putIfAbsent(s, new OssStorage(s, this));
            }
        }
    }

    // Treats each directory under "<volume name>/" in the bucket as a catalog; false does nothing.
    public void setDiscover(boolean auto) throws IOException {
        if (!auto) {
            return;
        }
        List<String> dirs = m_OssApi.listDir(m_OssApi.getBucket(), getName() + "/");
        openCatalogs(dirs);
    }

    public void setInBufferMaxLength(int maxLength) {
        if (maxLength < 0 || maxLength > 1048576) {
            throw new IllegalArgumentException("长度必须为0~1048576，现时为：" + maxLength);
        }
        m_InBufferMaxLength = maxLength;
    }

    // A positive delay starts the listen thread even with no listeners, so the deferred discovery
    // can run.
    public void setDelayLoad(int secs) {
        m_DelayLoad = secs;
        if (secs > 0) {
            startListen();
        }
    }

    @Override
    public List<Storage> getStorages() {
        return (List) m_Catalogs.getList();
    }

    @Override
    public StorageExt getStorage(String name) {
        if (name == null) {
            return null;
        }
        return m_Catalogs.get(name.toLowerCase());
    }

    // Returns null both for unknown names and for catalogs borrowed from the compatible volume.
    private OssStorage getOssStorage(String name) {
        if (name == null) {
            return null;
        }
        StorageExt storage = m_Catalogs.get(name.toLowerCase());
        if (storage instanceof OssStorage) {
            return (OssStorage) storage;
        }
        return null;
    }

    @Override
    public Listener setListener(Listener listener) {
        // Replaces the volume-wide listener (the one without a storage name) and returns it; null
        // only removes it.
        synchronized (m_Listeners) {
            Listener old = null;
            // Finds the volume-wide entry by its null name. Removal and addIfAbsent then match on
            // the listener alone, because WrapListener.equals ignores the name.
            for (SinglyLinkedLifo.Node<WrapListener> n = m_Listeners.getHead(); n != null; n = n.getNext()) {
                if (n.value.name == null) old = n.value.listener;
            }
            if (old != null) m_Listeners.remove(new WrapListener(old, null));
            if (listener != null && m_Listeners.addIfAbsent(new WrapListener(listener, null))) {
                startListen();
            }
            return old;
        }
    }

    private void startListen() {
        synchronized (m_Listeners) {
            Thread thread = m_ListenThread;
            // && binds tighter than ||, so the thread is stopped when there are no listeners and
            // no pending delay, or whenever the API is not extensible.
            if (m_Listeners.isEmpty() && m_DelayLoad < 1 || !m_OssApi.isExtensible()) {
                if (thread != null) {
                    thread.interrupt();
                }
                return;
            }
            // Keeps at most one live listener thread per volume.
            if (thread != null && thread.isAlive()) {
                return;
            }
            thread = new Thread("listen-oss-" + getName()) {
                @Override
                public void run() {
                    // Deferred startup. Catalogs are discovered only if none were configured, and
                    // an interrupt or abort during the wait ends the thread.
                    if (m_DelayLoad > 0) {
                        try {
                            sleep(m_DelayLoad * 1000);
                            if (m_Catalogs.size() == 0) {
                                try {
                                    setDiscover(true);
                                } catch (Exception e) {
                                    _Logger.error("延时加载存储目录信息失败 " + OssVolume.this, e);
                                }
                            }
                            m_OssApi.setLoadAccount(true);
                            m_DelayLoad = 0;
                        } catch (InterruptedException e) {
                            return;
                        } catch (AbortException e) {
                            return;
                        } catch (Exception e) {
                            _Logger.error("延时加载OSS配置信息失败 " + OssVolume.this, e);
                        }
                    }
                    // The thread exits here when only the delayed load was wanted.
                    if (m_Listeners.isEmpty()) {
                        _Logger.info(getName() + " none listerner.");
                        return;
                    }
                    _Logger.info(getName() + " running...");
                    try {
                        while (!isInterrupted()) {
                            boolean ease = false;
                            try {
                                // Resumes from the last seen timestamp. A null result means the
                                // API has no event support, and the loop stops for good.
                                List<SimpleSyncEntity> events = m_OssApi.getEvents(m_ListenStorages, m_EventTimestamp, 30000);
                                if (events == null) {
                                    _Logger.info(getName() + " unsupport listen");
                                    break;
                                } else if (events.size() > 0) {
                                    // ease stays true only if a non-empty batch brought no newer
                                    // timestamp.
                                    ease = true;
                                    for (int i = 0; i < events.size(); i++) {
                                        SimpleSyncEntity event = events.get(i);
                                        if (event == null) {
                                            continue;
                                        }
                                        // Events for namespaces that are unknown or
                                        // compatible-only are skipped, but their timestamps still
                                        // advance the cursor.
                                        OssStorage storage = getOssStorage(event.getKey().getNamespace());
                                        if (storage != null) {
                                            dispatchEvent(event, storage);
                                        }
                                        if (event.timestamp != null) {
                                            long ts = event.timestamp.getTime();
                                            if (ts > m_EventTimestamp) {
                                                m_EventTimestamp = ts;
                                                ease = false;
                                            }
                                        }
                                    }
                                }
                            } catch (SocketTimeoutException e) {
                                if (_Logger.isTraceEnabled()) {
                                    _Logger.trace("等待事件超时，2秒后重连");
                                }
                                sleep(2000);
                            } catch (IOException e) {
                                _Logger.warn("获取事件失败", e);
                                sleep(40000);
                            }
                            // Moves the cursor forward 1 ms so the same batch is not fetched
                            // again; for example, a cursor of 1000 with every event at 1000
                            // becomes 1001, followed by a one-second pause.
                            if (ease) {
                                m_EventTimestamp += 1;
                                if (_Logger.isTraceEnabled()) {
                                    _Logger.trace("没有新事件结果，稍息1秒");
                                }
                                sleep(1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        _Logger.info("中断", e);
                    } catch (AbortException e) {
                        _Logger.info("中止", e);
                    }
                    m_ListenThread = null;
                    _Logger.info(getName() + " done.");
                }
            };

            thread.setDaemon(true);
            thread.start();
            m_ListenThread = thread;
        }
    }

    public void setServerId(int serverId) {
    }

    public void setNodeId(String id) {
    }

    @Override
    public String getNodeId() {
        return m_OssApi.getNodeId();
    }

    @Override
    public StorageExt createStorage(String name) {
        return openStorage(name);
    }

    @Override
    public OssStorage openStorage(String name) {
        name = name.toLowerCase();
        OssStorage storage = getOssStorage(name);
        if (storage != null) {
            return storage;
        }
        synchronized (m_Catalogs) {
            storage = getOssStorage(name);
            if (storage == null) {
                storage = new OssStorage(name, this);
                m_Catalogs.put(storage.getNamespace(), storage);
                _Logger.info("Create storage node: " + storage.getNamespace());
            }
            return storage;
        }
    }

    protected void addListener(OssStorage storage, Listener listener) {
        synchronized (m_Listeners) {
            // Equality is by listener only, so a listener already registered anywhere is not added
            // again and changes nothing.
            if (!m_Listeners.addIfAbsent(new WrapListener(listener, storage.getNamespace()))) {
                return;
            }
            // Appends the storage name unless it is already a whole ';'-delimited entry. For
            // "ab;b" and "b": the match at 1 follows 'a', so the search moves on; the match at 3
            // follows ';' and ends the string, so nothing is appended. For "abc" and "b", no whole
            // entry exists and the list becomes "abc;b".
            if (Misc.isEmpty(m_ListenStorages)) {
                m_ListenStorages = storage.getName();
            } else {
                String name = storage.getName();
                int idx = 0;
                do {
                    idx = m_ListenStorages.indexOf(name, idx);
                    if (idx == 0 || idx > 0 && ';' == m_ListenStorages.charAt(idx - 1)) {
                        idx += name.length();
                        if (m_ListenStorages.length() == idx || ';' == m_ListenStorages.charAt(idx)) {
                            return;
                        }
                    } else if (idx > 0) {
                        idx++; // inside an entry: look again after it
                    }
                } while (idx > 0);
                m_ListenStorages = m_ListenStorages + ";" + name;
            }
            startListen();
        }
    }

    // Only drops the listener; the name stays in m_ListenStorages and the thread keeps running.
    protected void removeListener(OssStorage storage, Listener listener) {
        synchronized (m_Listeners) {
            m_Listeners.remove(new WrapListener(listener, storage.getNamespace()));
        }
    }

    // Runs on the listen thread. An interrupt turns into AbortException so the polling loop stops.
    protected void dispatchEvent(SyncEntity entity, OssStorage storage) throws AbortException {
        if (m_Listeners == null) {
            return;
        }
        Thread thread = Thread.currentThread();
        if (thread.isInterrupted()) {
            throw new AbortException("执行中止" + this);
        }
        String name = storage.getNamespace();
        SinglyLinked.SinglyLinkedNode<WrapListener> node = m_Listeners.getHead();
        if (node == null) {
            return;
        }
        // Before listeners run, any cached copy of the entity is expired against the event's
        // version; this happens only when at least one listener is registered.
        String key = storage.getOssId(entity.getKey().getId());
        OssEntity oe = m_Cache.get(key);
        if (oe != null) {
            oe.expiry(entity.getVersion());
        }

        for (; node != null; node = node.getNext()) {
            if (node.value == null) {
                continue;
            }
            try {
                WrapListener wl = node.value;
                // Volume-wide listeners get every event; scoped ones get only events for their own
                // namespace.
                if (wl.name == null || wl.name.equals(name)) {
                    wl.listener.onStorageEvent(entity, storage);
                }
            } catch (AbortException e) {
                throw e;
            } catch (Exception e) {
                if (thread.isInterrupted()) {
                    throw new AbortException("分发事件中断 " + entity);
                } else {
                    _Logger.warn(String.valueOf(entity), e);
                }
            }
        }
    }

    // Chains a 32-bit hash over key, m_Hashkey and salt, each seeded with the previous result
    // starting from 0, and returns the result as hex.
    public String getSign(String key, String salt) {
        int sign = Misc.hashInt32(key, 0);
        sign = Misc.hashInt32(m_Hashkey, sign);
        sign = Misc.hashInt32(salt, sign);
        return Misc.toHex32(sign);
    }

    // Empty ids yield null without touching the cache; other ids go through the cache's own
    // GET-based loader.
    public OssEntity get(OssStorage ossStorage, String id) {
        if (Misc.isEmpty(id)) {
            return null;
        }
        String key = ossStorage.getOssId(id);
        return m_Cache.getHintLoad(key);
    }

    // Unlike get, a cache miss here runs m_Opener, which fetches or refreshes metadata rather than
    // reading content.
    public OssEntity open(OssStorage ossStorage, String id) {
        String ossId = ossStorage.getOssId(id);
        return m_Cache.getAndLoad(ossId, m_Opener);
    }

    // The cache entry is dropped only after the delete call returns; an IOException leaves it
    // cached and throws InvokeException.
    public boolean remove(OssStorage ossStorage, String id) {
        String key = ossStorage.getOssId(id);
        boolean ret;
        try {
            ret = m_OssApi.deleteObject(m_OssApi.getBucket(), key);
        } catch (IOException e) {
            throw new InvokeException(key, e);
        }
        m_Cache.remove(key);
        return ret;
    }

    // Namespaces that are unknown or compatible-only give an empty page rather than an error.
    public ResultPage<EntityVersion> getVersions(EntityKey key) {
        OssStorage storage = getOssStorage(key.getNamespace());
        if (storage == null) {
            return ResultPages.empty();
        }
        try {
            return m_OssApi.getVersions(storage.getOssId(key.getId()));
        } catch (IOException e) {
            throw new InvokeException(e);
        }
    }

    public int getInBufferMaxLength() {
        return m_InBufferMaxLength;
    }

    // True once timestamp plus m_Expiry is below the current tick; for example, timestamp 100 with
    // expiry 60 is expired at tick 161 but not at 160. A non-positive m_Expiry disables expiry.
    public boolean isExpiry(OssEntity ossEntity, int timestamp) {
        if (m_Expiry > 0 && timestamp + m_Expiry < OssEntity._Tick.getTicker()) {
            return true;
        }
        return false;
    }

    // Rebuilds the cache key from the volume name, namespace and id, then evicts that entry.
    protected void notFind(OssEntity ossEntity) {
        EntityKey ek = ossEntity.getKey();
        String key = OssEntity.toOssId(getName(), ek.getNamespace(), ek.getId());
        m_Cache.remove(key);
    }

    public ResultPage<EntityKey> startsWith(OssStorage ossStorage, String prefix) {
        if (Misc.isEmpty(prefix)) {
            return searchRange(ossStorage, null, null);
        } else {
            return searchRange(ossStorage, prefix, prefix + '\uFFFD');
        }
    }

    public ResultPage<EntityKey> searchRange(OssStorage ossStorage, String first, String last) {
        ResultPage<String> rp;
        try {
            // getOssId(null) gives the catalog's key prefix for the search.
            rp = m_OssApi.searchRange(ossStorage.getOssId(null), first, last);
        } catch (IOException e) {
            throw new InvokeException(e);
        }
        return wrap(rp);
    }

    public ResultPage<EntityKey> searchLately(OssStorage ossStorage, Date begin, Date end) {
        ResultPage<String> rp;
        try {
            rp = m_OssApi.searchLately(ossStorage.getOssId(null), begin, end);
        } catch (IOException e) {
            throw new InvokeException(e);
        }
        return wrap(rp);
    }

    // Null or empty pages become the shared empty page. Otherwise OSS keys are mapped to
    // EntityKeys as the page is read, with empty keys yielding null.
    private ResultPage<EntityKey> wrap(ResultPage<String> rp) {
        if (rp == null || rp.getCount() == 0) {
            return ResultPages.empty();
        }
        return new TransResultPage<EntityKey, String>(rp) {
            @Override
            protected EntityKey trans(String src) {
                if (Misc.isEmpty(src)) {
                    return null;
                }
                return OssEntity.toEntityKey(src);
            }
        };
    }

    // A null from the API, which is logged as a 404, is returned as null, unlike an empty list.
    public List<SyncEntity> syncLately(OssStorage ossStorage, Date lately) throws IOException {
        String catalog = ossStorage.getOssId(null);
        List<SyncEntity> ls = m_OssApi.syncLately(catalog, lately);
        if (ls == null) {
            _Logger.warn("syncLately返回404[" + catalog + "]" + m_OssApi.getShortHost());
            return null;
        }
        return wrap(ossStorage, ls);
    }

    // Lazy view: each get builds a new delegating SyncEntity, and getEntity loads the content from
    // the storage by key and version only when asked. Null or empty lists are returned unchanged.
    private List<SyncEntity> wrap(final OssStorage storage, final List<SyncEntity> ls) {
        if (ls == null || ls.size() == 0) {
            return ls;
        }
        List<SyncEntity> result = new AbstractList<SyncEntity>() {
            @Override
            public SyncEntity get(int index) {
                final SyncEntity e = ls.get(index);
                if (e == null) {
                    return null;
                }
                SyncEntity se = new SyncEntity() {
                    @Override
                    public EntityKey getKey() {
                        return e.getKey();
                    }

                    @Override
                    public String getVersion() {
                        return e.getVersion();
                    }

                    @Override
                    public Date getTimestamp() {
                        return e.getTimestamp();
                    }

                    @Override
                    public Entity getEntity() throws IOException {
                        return storage.getEntity(e.getKey(), e.getVersion());
                    }

                    @Override
                    public int getEvent() {
                        return e.getEvent();
                    }

                    @Override
                    public boolean isEvent(int event) {
                        return e.isEvent(event);
                    }

                    @Override
                    public String toString() {
                        return e.toString();
                    }
                };
                return se;
            }

            @Override
            public int size() {
                return ls.size();
            }
        };
        return result;
    }

    @Override
    public void destroy() {
        destroySignal();
    }

    @Override
    public boolean destroySignal() {
        Thread thread = m_ListenThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
        return false;
    }

    public int getPrefetchSize() {
        return m_PrefetchSize;
    }

    public long getEventTimestamp() {
        return m_EventTimestamp;
    }

    public String getListenStorages() {
        return m_ListenStorages;
    }

    public int getExpiry() {
        return m_Expiry;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{name:").append(m_Name);
        sb.append(",catalogs:").append(m_Catalogs.size());
        sb.append(",api:").append(m_OssApi).append("}");
        return sb.toString();
    }

    // Pairs a listener with its storage namespace, where a null name means volume-wide. Equality
    // compares only the listener, so the same listener cannot be registered twice under different
    // names.
    static class WrapListener {
        final String name;
        final Listener listener;

        WrapListener(Listener listener, String name) {
            this.name = name;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof WrapListener) {
                return listener.equals(((WrapListener) obj).listener);
            }
            return false;
        }
    }
}
