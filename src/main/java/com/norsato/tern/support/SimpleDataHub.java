/*
 * SimpleDataHub is the central registry for one data directory and builds, caches and hands out
 * storages, persisters, counters, loggers, label sets and searchers. Construction resolves and
 * creates the data directory, records the storage volume, flusher and persister set, and sets up
 * the property cache. Setters then configure server id, counter and logger hubs, array factory and
 * searcher routing lists. Those setters must run before the matching create methods, because each
 * created object copies the server id, flusher and executor in effect at that moment. destroy
 * releases searchers, counters and loggers.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.Variant;
import com.norsato.tern.VersionNumber;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.ArrayMap.KeyAndValue;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.Dictionary;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.factory.ElfinArrayFactory;
import com.norsato.tern.array.distribute.DistributeLabelSet;
import com.norsato.tern.array.distribute.DistributeLabelSetHub;
import com.norsato.tern.array.distribute.EcLabelSet;
import com.norsato.tern.array.elastic.ArrayLabelSet;
import com.norsato.tern.array.elastic.CowLabelSet;
import com.norsato.tern.array.elastic.SimpleLabelSet;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.counter.array.SlaveCounterHub;
import com.norsato.tern.counter.ext.CounterHub;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.JarsVersion;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.SimplePersisterSet;
import com.norsato.tern.log.Logger;
import com.norsato.tern.log.ext.LoggerHub;
import com.norsato.tern.remote.BalanceInvoker;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.search.SearcherDetector;
import com.norsato.tern.search.array.LightSearcher;
import com.norsato.tern.search.remote.RemoteSearcher;
import com.norsato.tern.search.vo.Mappers;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StoragePersister;
import com.norsato.tern.storage.StorageVolume;
import com.norsato.tern.storage.ext.MimeType;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.fs.FsStorageVolume;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.BackgroundExecutor;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Cache.Loader;
import com.norsato.tern.util.CacheLimit;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.TaskExecutor;
import com.norsato.tern.version.VersionTag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@link DataHub}标准实现类。
 * <p>该类负责提供{@link Storage}、{@link Persister}、计数器、日志记录器、标签集及
 * {@link com.norsato.tern.search.Searcher}的创建与存取逻辑。</p>
 */
public class SimpleDataHub implements DataHub, Destroyable, VersionNumber,SearcherDetector {
    /**
     * Stays 0 until setServerId is called. Counters, loggers, persisters and LightSearcher copy it
     * when they are created, so it must be set before them.
     */
    int m_ServerId;
    final String m_DataPath;
    protected final StorageVolume m_StorageVolume;
    final PersisterSet m_Persisters;
    /**
     * Keyed by the lower-cased searcher name. createSearcher adds entries, getSearcher and
     * openSearcher read them, and destroy walks them by index.
     */
    protected final ArrayMap<String, KeyAndValue<Searcher>> m_Searchers;
    /** 系统属性的存储器 */
    protected Storage m_Propertys;
    /**
     * Holds decoded property values by name, so repeated getProperty calls skip the storage read
     * and unpacking. setProperty replaces or removes entries so the cache follows writes.
     */
    protected Cache<String, Object> m_PropertysCache;

    /**
     * Shared by every persister, searcher, label set and array-backed logger hub created here.
     */
    protected final Flusher m_Flusher;
    /**
     * Starts as the main flusher. setCounterFlusher can replace it only until a counter hub
     * exists, because SlaveCounterHub copies it at creation.
     */
    protected Flusher m_CounterFlusher;
    /**
     * volatile so the unsynchronized first read in getTaskExecutor sees an executor that another
     * thread published fully.
     */
    protected volatile TaskExecutor m_TaskExecutor;
    protected CounterHub m_Counters;
    protected LoggerHub m_Loggers;
    protected LabelSetHub m_LabelSetHub;
    protected String m_ModuleVersion;
    /**
     * A single instance is handed to every persister cache. A max capacity of 0 makes
     * createPersister fall back to 1000000 entries.
     */
    protected CacheLimit m_CacheLimit;
    /**
     * When true, createLabelSet picks the copy-on-write variant: EcLabelSet for a distributed hub,
     * CowLabelSet otherwise.
     */
    boolean m_UseCowLabelSet;
    boolean m_UseCowIndex;
    /**
     * Null unless setArrayFactory or setElfinArrayFactory sets it. When null, LightSearcher
     * creation fails, and label sets and searchers use their file-based forms.
     */
    BigArrayFactory m_ArrayFactory;
    /** 轻量搜索器 */
    private List<String> m_LightSearchers = Collections.emptyList();
    /**
     * Built by setCloudSearcherUrls. createSearcher requires it before it routes any name to
     * RemoteSearcher.
     */
    Invoker m_SearcherInvoker;
    /** 云端搜索器 */
    private List<String> m_CloudSearchers = Collections.emptyList();
    /** 兼容搜索器 */
    private List<String> m_CompatibleSearchers;

    /**
     * @param dataPath 文件目录
     * @param nodes 节点列表
     */
    public SimpleDataHub(String dataPath, String nodes) {
        // Wraps the data path in a file-system volume with its own DelayFlusher. Because the field
        // is assigned inside the chained constructor, the node list can only be applied after the
        // chain returns.
        this(new FsStorageVolume(dataPath, "", 
                new DelayFlusher(60, 5)));
        ((FsStorageVolume)m_StorageVolume).setNodes(nodes);
    }

    /**
     * Takes the data path and flusher from the volume itself, so the hub and the volume share one
     * directory and one flusher.
     */
    private SimpleDataHub(FsStorageVolume kvStorageVolume) {
        this(kvStorageVolume.getStoragePath().getPath(), kvStorageVolume, 
                kvStorageVolume.getFlusher(), null);
    }

    public SimpleDataHub(String path, StorageVolume volume, Flusher flusher) {
        this(path, volume, flusher, null);
    }

    public SimpleDataHub(String path, StorageVolume volume, Flusher flusher, PersisterSet persisters) {
        super();
        // Resolves a relative path to an absolute one before the directory test, so the stored
        // m_DataPath and all joined paths are absolute.
        path = Misc.getAbsolutePath(path, null);
        File dir = new File(path);
        if (!dir.isDirectory()) {
            // mkdir creates only the last path element. If the parent is missing or the path is an
            // existing regular file, construction fails with IllegalArgumentException.
            if (!dir.mkdir()) {
                throw new IllegalArgumentException("Invalid path:" + path);
            }
            if (_Logger.isInfoEnabled()) {
                _Logger.info("Make path:" + dir.getAbsolutePath());
            }
        } else {
            if (_Logger.isInfoEnabled()) {
                _Logger.info("Path: " + dir.getAbsolutePath());
            }
        }
        m_DataPath = dir.getPath();
        m_ModuleVersion = "";

        m_Flusher = flusher;
        m_CacheLimit = new CacheLimit(0);

        m_Searchers = ArrayMap.stringMap(Searcher.class, 0);

        m_StorageVolume = volume;
        // A null persister set gets a fresh SimplePersisterSet, so m_Persisters is never null.
        if (persisters == null) {
            m_Persisters = new SimplePersisterSet();
        } else {
            m_Persisters = persisters;
        }

        // The counter flusher defaults to the main flusher until setCounterFlusher replaces it.
        m_CounterFlusher = flusher;

        // The property cache gets its capacity, timeout and options here, before any getProperty
        // call can reach it.
        m_PropertysCache = new Cache<>(String.class, 500000, "propertys");
        m_PropertysCache.setTimeout(1800000);
        m_PropertysCache.setOptions(-1 << 29);
        // Registers the hub with Shutdown, which the shutdown method later triggers.
        Shutdown.register(this);
    }

    public Cache<String, Object> getPropertysCache() {
        return m_PropertysCache;
    }

    @Override
    public String getDataPath() {
        return m_DataPath;
    }

    public void setTaskExecutor(TaskExecutor exec) {
        m_TaskExecutor = exec;
    }

    /**
     * 指定计数器的存储点或路径。该方法必须在setCounterHub/setCounterPath之前调用生效。
     * @param name
     */
    public synchronized void setMixCounterPath(String name) {
        if (m_Counters != null) {
            throw new IllegalStateException("已经指定过计数器的存储点或路径");
        }
        // A name that does not start with a slash or backslash is taken relative to the data dir,
        // so "counters" under "/data" becomes "/data/counters". An empty name throws
        // StringIndexOutOfBoundsException at charAt.
        if ('/' != name.charAt(0) && '\\' != name.charAt(0)) {
            name = getDataPath() + File.separatorChar + name;
        }
        SlaveCounterHub counters = new SlaveCounterHub(name, m_CounterFlusher, false);
        // Copies the current server id, and the task executor (which getTaskExecutor may create
        // now), into the new hub. Later changes to either do not reach it.
        counters.setNodeId(getServerId());
        counters.setTaskExecutor(getTaskExecutor());
        m_Counters = counters;

        if (_Logger.isDebugEnabled()) {
            _Logger.debug("setCounterPath：" + name);
        }
    }

    /**
     * 指定计数器的存储点或路径。该方法必须在setCounterHub/setCounterPath之前调用生效。
     * @param name
     */
    public synchronized void setCounterPath(String name) {
        if (m_Counters != null) {
            throw new IllegalStateException("已经指定过计数器的存储点或路径");
        }
        if ('/' != name.charAt(0) && '\\' != name.charAt(0)) {
            name = getDataPath() + File.separatorChar + name;
        }
        SlaveCounterHub counters = new SlaveCounterHub(name, m_CounterFlusher, true);
        counters.setNodeId(getServerId());
        counters.setTaskExecutor(getTaskExecutor());
        m_Counters = counters;

        if (_Logger.isDebugEnabled()) {
            _Logger.debug("setCounterPath：" + name);
        }
    }

    /**
     * 设置计数器集。
     * @param ch
     */
    public synchronized void setCounterHub(CounterHub ch) {
        if (m_Counters != null) {
            throw new IllegalStateException("已经指定计数器集：" + m_Counters);
        }
        m_Counters = ch;
        // Only the array CounterHub gets defaults, and only for a task executor or node id it does
        // not already have, so values set by the caller stay.
        if (ch instanceof com.norsato.tern.counter.array.CounterHub) {
            com.norsato.tern.counter.array.CounterHub<?> ach = (com.norsato.tern.counter.array.CounterHub<?>) ch;
            if (ach.getTaskExecutor() == null) {
                ach.setTaskExecutor(getTaskExecutor());
            }
            if (Misc.isEmpty(ach.getNodeId())) {
                ach.setNodeId(getServerId());
            }
        }

        if (_Logger.isDebugEnabled()) {
            _Logger.debug("setCounterHub：" + ch);
        }
    }

    public synchronized void setCounterFlusher(Flusher flusher) {
        // The counter flusher is copied into the hub when it is built, so it can be swapped only
        // before any counter hub is set.
        if (m_Counters != null) {
            throw new IllegalStateException("需要在setCounterHub/setCounterPath配置计数器集专用的刷写器");
        }
        m_CounterFlusher = flusher;
    }

    /**
     * 设置日志记录器集。
     * @param ch
     */
    public synchronized void setLoggerHub(LoggerHub ch) {
        if (m_Loggers != null) {
            throw new IllegalStateException("已经指定日志记录器集：" + m_Loggers);
        }
        m_Loggers = ch;
    }

    /**
     * 指定日志记录器的存储点或路径
     * @param name
     */
    public synchronized void setLoggerPath(String name) {
        if (m_Loggers != null) {
            throw new IllegalStateException("已经指定过日志记录器存储点或路径");
        }
        if ('/' != name.charAt(0) && '\\' != name.charAt(0)) {
            name = getDataPath() + File.separatorChar + name;
        }
        // The array LoggerHub uses the main flusher, not m_CounterFlusher, and copies the current
        // server id. setLoggerHub makes the one-time check again.
        setLoggerHub(new com.norsato.tern.log.array.LoggerHub(name, getFlusher(), getServerId()));

        if (_Logger.isDebugEnabled()) {
            _Logger.debug("setLoggerPath：" + name);
        }
    }

    @Override
    public synchronized Counter createCounter(String name) {
        // Counters can be created only after one of the counter setters has installed a hub.
        if (m_Counters == null) {
            throw new IllegalStateException("请先使用setCounterHub指定计数器集");
        }
        return m_Counters.createCounter(name);
    }

    @Override
    public synchronized Logger createLogger(String name) {
        if (m_Loggers == null) {
            throw new IllegalStateException("请先使用setCounterHub指定日志记录集");
        }
        // Names are lower-cased here and in getLogger, so lookups ignore case.
        name = name.toLowerCase();
        return m_Loggers.createLogger(name);
    }

    @Override
    public synchronized <E extends Persistent> StoragePersister<E> createPersister(Class<E> tClass, BusinessDi businessDi) {
        // Builds an annotation mapper that can resolve related types through m_Persisters, then
        // defers to the mapper overload, which runs the duplicate and storage checks.
        Mapper<E> mapper = AnnotationMapper.getInstance(tClass, m_Persisters, businessDi);

        return createPersister(tClass, mapper);
    }

    @Override
    public synchronized <E extends Persistent> Persister<E> createPersister(Class<E> tClass, BusinessDi businessDi, Storage storage) {
        // One persister per class. A second create for the same class fails instead of replacing
        // the registered one.
        Persister<E> check = getPersister(tClass);
        if (check != null) {
            throw new IllegalArgumentException("已有同名的持久器：" + check);
        }

        Mapper<E> mapper = AnnotationMapper.getInstance(tClass, m_Persisters, businessDi);

        // Takes the caller's storage instead of looking one up by class name, but otherwise sets
        // up the persister the same way as the mapper overload.
        StoragePersister<E> sp = new StoragePersister<E>(storage, mapper, tClass);
        sp.setFlusher(getFlusher());
        sp.getCache().setCacheLimit(m_CacheLimit);
        // Cache size comes from the shared limit: setMaxCache(2000) gives each new persister a
        // 2000-entry cache, and the default of 0 gives 1000000.
        if (m_CacheLimit.getMaxCapacity() == 0) {
            sp.getCache().setMaxCapacity(1000000);
        } else {
            sp.getCache().setMaxCapacity(m_CacheLimit.getMaxCapacity());
        }
        sp.setPersisterId(getServerId());
        // Registering it in the shared set makes it visible to getPersister and to mappers built
        // later against m_Persisters.
        m_Persisters.regsiter(sp);
        return sp;
    }

    @Override
    public synchronized <E extends Persistent> StoragePersister<E> createPersister(Class<E> tClass, Mapper<E> mapper) {
        Persister<E> check = getPersister(tClass);
        if (check != null) {
            throw new IllegalArgumentException("已有同名的持久器：" + check);
        }

        // The storage is looked up by the class's simple name, and the persister fails if the
        // volume has no storage by that name.
        Storage storage = getStorage(Metatype.getSimpleName(tClass));
        if (storage == null) {
            throw new IllegalArgumentException("没有合适的存储器来支持持久器：" + tClass);
        }
        StoragePersister<E> sp = new StoragePersister<E>(storage, mapper, tClass);
        sp.setFlusher(getFlusher());
        sp.getCache().setCacheLimit(m_CacheLimit);
        if (m_CacheLimit.getMaxCapacity() == 0) {
            sp.getCache().setMaxCapacity(1000000);
        } else {
            sp.getCache().setMaxCapacity(m_CacheLimit.getMaxCapacity());
        }
        sp.setPersisterId(getServerId());
        m_Persisters.regsiter(sp);
        return sp;
    }

    @Override
    public synchronized Searcher createSearcher(String name) {
        // Routing follows a fixed order: compatible list, then cloud list, then light list, then
        // the default MixSearcher. A name on two lists takes the first match, so "orders" on both
        // the compatible and cloud lists becomes a MixSearcher.
        name = name.toLowerCase();
        Searcher searcher = getSearcher(name);
        if (searcher != null) {
            throw new IllegalArgumentException("已有同名的搜索器：" + searcher);
        }

        List<String> ls = m_CompatibleSearchers;
        // The wildcard is matched by identity with _AnySearcher, so only the marker set by a "*"
        // setter counts as match-all.
        if (_AnySearcher == ls || (ls != null && ls.contains(name))) {
            Storage doc = m_StorageVolume.getStorage(name + "_doc");
            if (doc == null) {
                throw new IllegalArgumentException("需要“" + name + "_doc”这个存储器来支持搜索器：" + name);
            }

            // The compatible form passes null as the name argument and sets the name afterwards.
            // Its index lives in "_"+name under the data dir and its documents in the name+"_doc"
            // storage.
            MixSearcher ms = new MixSearcher(m_Flusher, null, getDataPath() + File.separatorChar + "_" + name, doc);
            ms.setName(name);
            searcher = ms;
            m_Searchers.put(name, new KeyAndValue<Searcher>(name, searcher));
            return (Searcher) searcher;
        }

        ls = m_CloudSearchers;
        if (_AnySearcher == ls || (ls != null && ls.contains(name))) {
            // A cloud-routed name needs setCloudSearcherUrls first, otherwise it fails with
            // UnsupportedException.
            if (m_SearcherInvoker == null) {
                throw new UnsupportedException("还没有通过setCloudSearcherUrls配置远端搜索服务的URL列表");
            }
            searcher = new RemoteSearcher(name, m_SearcherInvoker);
            m_Searchers.put(name, new KeyAndValue<Searcher>(name, searcher));
            return (Searcher) searcher;
        }

        ls = m_LightSearchers;
        if (_AnySearcher == ls || (ls != null && ls.contains(name))) {
            if (m_ArrayFactory == null) {
                throw new UnsupportedException("还没有通过setArrayFactory配置数组工厂支撑LightSearcher");
            }
            try {
                // IOException from LightSearcher setup is rethrown unchecked as
                // WrapToDataAccessException, and nothing is registered.
                searcher = new LightSearcher(name, m_ArrayFactory, getServerId());
            } catch (IOException e) {
                throw new WrapToDataAccessException(e);
            }
            m_Searchers.put(name, new KeyAndValue<Searcher>(name, searcher));
            return (Searcher) searcher;
        }

        // Every default form needs the name+"_doc" storage in the volume. setPreSearchers can open
        // it first on volumes that support it.
        Storage doc = m_StorageVolume.getStorage(name + "_doc");
        if (doc == null) {
            throw new IllegalArgumentException("需要“" + name + "_doc”这个存储器来支持搜索器：" + name);
        }

        // Among default forms, copy-on-write index comes first, then array-factory backing, then
        // the same plain form the compatible route uses.
        if (m_UseCowIndex) {
            MixSearcher ms = new MixSearcher(m_Flusher, name, getDataPath() + File.separatorChar + "_" + name, doc, true);
            searcher = ms;
        } else if (m_ArrayFactory != null) {
            try {
                MixSearcher ms = new MixSearcher(m_Flusher, name, getDataPath() + File.separatorChar + "_" + name, doc,
                        m_ArrayFactory);
                searcher = ms;
            } catch (IOException e) {
                throw new WrapToDataAccessException("创建查询器异常[" + name + "]", e);
            }
        } else {
            MixSearcher ms = new MixSearcher(m_Flusher, null, getDataPath() + File.separatorChar + "_" + name, doc);
            ms.setName(name);
            searcher = ms;
        }
        m_Searchers.put(name, new KeyAndValue<Searcher>(name, searcher));
        return (Searcher) searcher;
    }

    @Override
    public Counter getCounter(String name) {
        // Returns null instead of throwing when no counter hub is set, unlike createCounter.
        if (m_Counters == null) {
            return null;
        }
        return m_Counters.getCounter(name);
    }

    @Override
    public Logger getLogger(String name) {
        if (m_Loggers == null) {
            return null;
        }
        name = name.toLowerCase();
        return m_Loggers.getLogger(name);
    }

    @Override
    public <E extends Persistent> Persister<E> getPersister(final Class<E> tClass) {
        return m_Persisters.getPersister(tClass);
    }

    @Override
    public <T> T getProperty(final String name, final Class<T> tClass) {
        // A cached non-null value is returned without checking its type. The unchecked cast is
        // erased, so a type mismatch surfaces as ClassCastException in the caller.
        Object obj = m_PropertysCache.get(name);
        if (obj != null) {
            return (T) obj;
        }
        Loader<String, Object> loader = new Loader<String, Object>() {

            @Override
            public Object load(String key) {
                Entity entity = m_Propertys.getEntity(name);
                if (entity == null) {
                    return null;
                }
                Mapper<?> mapper = null;
                // Base types get a primitive mapper and other classes an annotation mapper. A
                // class neither can handle fails with MappingException.
                if (Metatype.getBaseType(tClass) != null) {
                    mapper = PrimitiveTypeMappers.getMapper(tClass);
                } else {
                    mapper = AnnotationMapper.getInstance(tClass);
                }
                if (mapper == null) {
                    throw new MappingException("未支持的对象类型：" + tClass);
                }
                InputStream in = null;
                try {
                    Unpacker unpacker = Unpacker.getInstance();
                    in = entity.getContentAsStream();
                    // A false return from begin means no packed value could be started, and the
                    // loader returns null instead of an object.
                    if (!unpacker.begin(new HexUnserializer(in))) {
                        return null;
                    }
                    Object obj2 = unpacker.get(mapper);
                    unpacker.commit();
                    return obj2;
                } catch (IOException e) {
                    throw new WrapToDataAccessException("由存储项反射对象“" + tClass + "”出错：" + entity.getKey().toString(), e);
                } finally {
                    // The stream is closed on every path. A close failure is only logged, so it
                    // never hides the load result or the original exception.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            _Logger.warn("关闭存储项输入流异常：" + name, e);
                        }
                    }
                }
            }
        };
        // The loader runs only when the cache has to load the key. Otherwise the cache supplies
        // the value.
        obj = m_PropertysCache.getHintLoad(name, loader);
        return (T) obj;
    }

    @Override
    public Searcher getSearcher(String name) {
        // Lower-cased to match the keys createSearcher stores.
        name = name.toLowerCase();
        KeyAndValue<Searcher> e = m_Searchers.get(name);
        return e == null ? null : e.value;
    }

    @Override
    public int getServerId() {
        return m_ServerId;
    }

    @Override
    public Storage getStorage(String name) {
        return m_StorageVolume.getStorage(name);
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        // Double-checked lazy init: a single volatile read on the fast path, then a second check
        // under the lock so racing callers share one executor named "hub".
        TaskExecutor exec = m_TaskExecutor;
        if (exec == null) {
            synchronized (this) {
                exec = m_TaskExecutor;
                if (exec == null) {
                    BackgroundExecutor be = new BackgroundExecutor(20, 30);
                    be.setName("hub");
                    m_TaskExecutor = be;
                    exec = be;
                }
            }
        }
        return exec;
    }

    public void setServerId(int v) {
        // Accepts 1 to 255. The value 255 is replaced by VersionTag.getServerIdOnDebug, and the
        // resulting node id is logged.
        if (v < 1 || v > 255) {
            throw new IllegalArgumentException("服务器ID范围必须是：0x01~0xFF");
        }
        if (255 == v) {
            v = VersionTag.getServerIdOnDebug();
            _Logger.info("由IP地址生成服务器标识x[" + VersionTag.getNodeId(v) + "]");
        }
        m_ServerId = v;
    }

    @Override
    public String getVersion() {
        return m_ModuleVersion;
    }

    @Override
    public <T> void setProperty(String name, T value) {
        // A null value clears the stored entity's content, if the entity exists, and evicts the
        // cache entry. Later reads then go back to storage.
        if (value == null) {
            Entity e = m_Propertys.getEntity(name);
            if (e != null) {
                e.setContent(null);
            }
            m_PropertysCache.remove(name);
            return;
        }
        // Picks the mapper the same way getProperty does, so values written here can be read back
        // with the same class.
        Variant var = new Variant(value, true);
        Mapper<?> mapper = null;
        if (var.isBaseType()) {
            mapper = PrimitiveTypeMappers.getMapper(value.getClass());
        } else {
            mapper = AnnotationMapper.getInstance((Class<T>) value.getClass());
        }
        if (mapper == null) {
            throw new MappingException("未支持的对象类型：" + value.getClass() + " => " + value);
        }
        ContentOutputStream out = null;
        Packer packer = Packer.getInstance();
        try {
            Entity entity = m_Propertys.newEntity(EntityKey.valueOf(m_Propertys.getNamespace(), name), 2);
            entity.setType(MimeType.STRING.toString());
            out = entity.openContentStream();
            // Attaches VmStat.sysInfo as the comment on the content stream before any data is
            // packed.
            out.setComment(VmStat.sysInfo());
            packer.begin(new HexSerializer(out));
            packer.push(value, (Mapper<T>) mapper);
            packer.commit();
            // Clearing out after a successful close tells the finally block not to cancel a
            // finished write.
            out.close();
            out = null;
        } catch (IOException e) {
            throw new WrapToDataAccessException(e);
        } finally {
            if (out != null) {
                try {
                    // Reached only when packing or closing failed. Canceling is used instead of
                    // closing, and the cache is not updated because the exception skips the put
                    // below.
                    out.cancel();
                } catch (IOException e) {
                    _Logger.warn("关闭存储项输入流异常：" + name, e);
                }
            }
        }

        // Caches the caller's object after the write succeeds, so the next getProperty returns it
        // without unpacking.
        m_PropertysCache.put(name, value);
    }

    /**
     * @param types 用于定位jar包的类名列表
     */
    public void setVersionJars(List<String> types) {
        // Derives the module version from the jars that hold the given classes, through
        // JarsVersion.
        JarsVersion jv = new JarsVersion();
        jv.setJars(types);
        setVersionNumber(jv);
    }

    public void setVersionNumber(VersionNumber vn) {
        m_ModuleVersion = vn.getVersion();
    }

    /**
     * 设定最大缓存条数。
     * @param value
     */
    public void setMaxCache(int value) {
        // Changes the shared CacheLimit object. Persisters created afterwards take this value as
        // their cache capacity, and 0 restores the 1000000 default.
        m_CacheLimit.setMaxCapacity(value);
    }

    public CacheLimit getCacheLimit() {
        return m_CacheLimit;
    }

    @Override
    public void shutdown() {
        // Calls Shutdown.shutdown, where the constructor registered this hub.
        Shutdown.shutdown();
    }

    @Override
    public PersisterSet getPersisters() {
        return m_Persisters;
    }

    @Override
    public Flusher getFlusher() {
        return m_Flusher;
    }

    public CounterHub getCounterHub() {
        return m_Counters;
    }

    public LoggerHub getLoggerHub() {
        return (com.norsato.tern.log.array.LoggerHub) m_Loggers;
    }

    @Override
    public void destroy() {
        // Searchers are destroyed in reverse order of registration, and only those that implement
        // Destroyable. Counter and logger hubs follow, each only if it was set.
        for (int i = m_Searchers.size() - 1; i >= 0; i--) {
            KeyAndValue<Searcher> e = m_Searchers.get(i);
            if (e.value instanceof Destroyable) {
                Destroyable destroyable = (Destroyable) e.value;
                destroyable.destroy();
            }
        }
        if (m_Counters != null) {
            m_Counters.destroy();
        }
        if (m_Loggers != null) {
            m_Loggers.destroy();
        }
    }

    /**
     * 设置系统属性的存储器
     */
    public void setPropertyStorage(String name) {
        // The name must match a storage already in the volume. Otherwise m_Propertys is left null
        // and IllegalArgumentException is thrown.
        m_Propertys = getStorage(name);
        if (m_Propertys == null) {
            throw new IllegalArgumentException("没找到用于系统属性的存储器：" + name);
        }
        _Logger.info("已设置系统属性的存储器：" + name);
    }

    public StorageVolume getStorageVolume() {
        return m_StorageVolume;
    }

    public LabelSetHub getLabelSetHub() {
        return m_LabelSetHub;
    }

    public synchronized void setLabelSetHub(LabelSetHub lsh) {
        m_LabelSetHub = lsh;
    }

    @Override
    public synchronized <E extends LabelElement> LabelSet<E> createLabelSet(String name, Mapper<E> mapper) {
        // A label set hub must be installed first, and names must be unique within it.
        if (m_LabelSetHub == null) {
            throw new IllegalStateException("请先使用setLabelSetHub指定标签集");
        }
        if (m_LabelSetHub.getLabelSet(name) != null) {
            throw new IllegalArgumentException("已有同名的标签集：" + name);
        }

        // The name is appended directly to the hub path with no separator, and the directory is
        // created.
        String path = Misc.touchDirs(m_LabelSetHub.getPath() + name, null);
        LabelSet<E> labelset;
        // A distributed hub gets EcLabelSet or DistributeLabelSet depending on the copy-on-write
        // flag. Otherwise the order is CowLabelSet, then ArrayLabelSet when an array factory is
        // set, then SimpleLabelSet.
        if (m_LabelSetHub instanceof DistributeLabelSetHub) {
            if (m_UseCowLabelSet) {
                labelset = new EcLabelSet<E>(name, mapper, path, getFlusher());
            } else {
                labelset = new DistributeLabelSet<E>(name, mapper, path, getFlusher());
            }
        } else {
            if (m_UseCowLabelSet) {
                labelset = new CowLabelSet<E>(name, mapper, path, getFlusher());
            } else if (m_ArrayFactory != null) {
                labelset = new ArrayLabelSet<E>(name, mapper, m_ArrayFactory);
            } else {
                labelset = new SimpleLabelSet<E>(name, mapper, path, getFlusher());
            }
        }
        // Registration makes the new set visible to getLabelSet and to the duplicate-name check.
        m_LabelSetHub.register(labelset);
        return labelset;
    }

    public void setUseCowLabelSet(boolean enable) {
        m_UseCowLabelSet = enable;
    }
    
    public void setUseCowIndex(boolean enable) {
        m_UseCowIndex = enable;
    }

    public <E extends LabelElement> LabelSet<E> getLabelSet(String name) {
        // The double cast through the raw type silences generics, so the element type is not
        // checked here.
        LabelSet<E> ls = (LabelSet<E>) (LabelSet) m_LabelSetHub.getLabelSet(name);
        return ls;
    }

    public <E extends LabelElement> DistributeLabelSet<E> getTransLabelSet(String name) throws IOException {
        LabelSet<E> ls = (LabelSet<E>) (LabelSet) m_LabelSetHub.getLabelSet(name);
        // Works only for sets stored as EcLabelSet, and any other set raises IOException.
        if (!(ls instanceof EcLabelSet)) {
            throw new IOException("[" + name + "]不是EcLabelSet：" + ls);
        }
        EcLabelSet<E> els = (EcLabelSet<E>) ls;
        String path = m_LabelSetHub.getPath() + name;
        // Builds a fresh DistributeLabelSet over the same path with the EcLabelSet's mapper. It is
        // returned without being registered in the hub.
        DistributeLabelSet<E> dls = new DistributeLabelSet<E>(name, els.getMapper(), path, getFlusher());
        return dls;
    }

    public Dictionary<String, KeyAndValue<Searcher>> getSearchers() {
        return m_Searchers;
    }

    public Storage getPropertys() {
        return m_Propertys;
    }

    public CounterHub getCounters() {
        return m_Counters;
    }

    public LoggerHub getLoggers() {
        return m_Loggers;
    }

    public String getModuleVersion() {
        return m_ModuleVersion;
    }

    public boolean isUseCowLabelSet() {
        return m_UseCowLabelSet;
    }
    
    public boolean isUseCowIndex() {
        return m_UseCowIndex;
    }

    public void setArrayFactory(BigArrayFactory factory) {
        // Passing the same factory again is a no-op, while a different one fails. A
        // NopArrayFactory is ignored, which leaves the factory unset.
        if (m_ArrayFactory != null) {
            if (factory == m_ArrayFactory) {
                return ;
            }
            throw new IllegalArgumentException("已指定过ArrayFactory：" + m_ArrayFactory);
        }

        if (factory instanceof NopArrayFactory) {
            return ;
        }

        this.m_ArrayFactory = factory;
    }

    @Override
    public BigArrayFactory getArrayFactory() {
        return m_ArrayFactory;
    }

    @Override
    public String toString() {
        return "{serverId:" + m_ServerId + "," + 
                "path:" + m_DataPath + "," + 
                "volume:" + m_StorageVolume + "," + 
                "executor:" + m_TaskExecutor + "," + 
                "version:" + m_ModuleVersion + "," + 
                "cacheLimit:" + m_CacheLimit + "," + 
                "useCowLabelSet:" + m_UseCowLabelSet + "," + 
                "useCowIndex:" + m_UseCowIndex + 
                "}";
    }

    /**
     * 设置以URL为远程搜索器的集群列表
     * @param configUrls
     */
    public void setCloudSearcherUrls(List<String> configUrls) {
        List<String> urls = configUrls;
        // Builds a balancing invoker over the URL list with the search value mappers.
        // createSearcher requires it for cloud-routed names.
        m_SearcherInvoker = BalanceInvoker.create(urls, Mappers.getMappers());
    }

    /**
     * 设置远程搜索器的名称列表，以分号分隔；指定“*”通配符时表示所有搜索器。
     * @param searchers
     */
    public void setCloudSearchers(String searchers) {
        // An empty value clears the list. Otherwise entries are split on ";", blanks are dropped
        // and the rest lower-cased, so "Foo;;bar" gives ["foo","bar"].
        if (Misc.isEmpty(searchers)) {
            m_CloudSearchers = Collections.emptyList();
            return ;
        }
        if (!"*".equals(searchers)) {
            String[] ss = searchers.split(";");
            ArrayList<String> ls = new ArrayList<String>(ss.length);
            for (String s : ss) {
                if (!Misc.isEmpty(s)) {
                    ls.add(s.toLowerCase());
                }
            }
            m_CloudSearchers = ls;
            return ;
        }
        // The wildcard "*" is refused if another searcher list already holds the match-all marker,
        // so at most one route claims all names.
        if (_AnySearcher == m_CompatibleSearchers) {
            throw new IllegalArgumentException("不好意思，compatibleSearchers已经指定所有了");
        }
        if (_AnySearcher == m_LightSearchers) {
            throw new IllegalArgumentException("不好意思，lightSearchers已经指定所有了");
        }
        m_CloudSearchers = _AnySearcher;
    }

    /**
     * 设置兼容搜索器
     * @param searchers
     */
    public void setCompatibleSearchers(String searchers) {
        // Parsed the same way as setCloudSearchers. Because the compatible list is checked first
        // in createSearcher, it takes precedence over the others.
        if (Misc.isEmpty(searchers)) {
            m_CompatibleSearchers = Collections.emptyList();
            return ;
        }
        if (!"*".equals(searchers)) {
            String[] ss = searchers.split(";");
            ArrayList<String> ls = new ArrayList<String>(ss.length);
            for (String s : ss) {
                if (!Misc.isEmpty(s)) {
                    ls.add(s.toLowerCase());
                }
            }
            m_CompatibleSearchers = ls;
            return ;
        }
        if (_AnySearcher == m_CloudSearchers) {
            throw new IllegalArgumentException("不好意思，cloudSearchers已经指定所有了");
        }
        if (_AnySearcher == m_LightSearchers) {
            throw new IllegalArgumentException("不好意思，lightSearchers已经指定所有了");
        }
        m_CompatibleSearchers = _AnySearcher;
    }

    /** 表示匹配所有搜索器名称的标记列表 */
    static final List<String> _AnySearcher = new FreezedList<String>(null, 0, true);

    /**
     * 设置轻量搜索器
     * @param searchers
     */
    public void setLightSearchers(String searchers) {
        // Parsed the same way as the other searcher lists. Light routing needs an array factory
        // when a searcher is created.
        if (Misc.isEmpty(searchers)) {
            m_LightSearchers = Collections.emptyList();
            return ;
        }
        if (!"*".equals(searchers)) {
            String[] ss = searchers.split(";");
            ArrayList<String> ls = new ArrayList<String>(ss.length);
            for (String s : ss) {
                if (!Misc.isEmpty(s)) {
                    ls.add(s.toLowerCase());
                }
            }
            m_LightSearchers = ls;
            return ;
        }

        if (_AnySearcher == m_CompatibleSearchers) {
            throw new IllegalArgumentException("不好意思，compatibleSearchers已经指定所有了");
        }
        if (_AnySearcher == m_CloudSearchers) {
            throw new IllegalArgumentException("不好意思，cloudSearchers已经指定所有了");
        }
        m_LightSearchers = _AnySearcher;
    }

    /**
     * 预先创建以分号分隔的搜索器，若存储卷支持则先打开其对应的“_doc”存储器。
     * @param searchers
     */
    public void setPreSearchers(String searchers) {
        // Each non-blank name gets its "_doc" storage opened, when the volume supports it, and is
        // then created. A name that already has a searcher makes createSearcher throw.
        String[] ss = searchers.split(";");
        for (String s : ss) {
            if (Misc.isEmpty(s)) {
                continue;
            }
            if (m_StorageVolume instanceof StorageVolumeExt) {
                StorageVolumeExt sve = (StorageVolumeExt) m_StorageVolume;
                sve.openStorage(s + "_doc");
            }
            this.createSearcher(s);
        }
    }

    @Override
    public Iterator<Searcher> detectSearchers() {
        // Wraps the searcher map's iterator to return only the searchers. remove passes through to
        // the map's iterator.
        final Iterator<KeyAndValue<Searcher>> it = m_Searchers.iterator();
        return new Iterator<Searcher>() {

            public boolean hasNext() {
                return it.hasNext();
            }

            public Searcher next() {
                return it.next().value;
            }

            public void remove() {
                it.remove();
            }
        };
    }

    @Override
    public Searcher openSearcher(String name) {
        // Returns the existing searcher, or creates one by the routing rules. The check and the
        // create are not under one lock, so two threads can race, and createSearcher then rejects
        // the loser as a duplicate.
        name = name.toLowerCase();
        Searcher searcher = getSearcher(name);
        if (searcher != null) {
            return searcher;
        }
        return createSearcher(name);
    }

    /**
     * 设置是否使用ElfinArrayFactory大数组实现
     * @param flag
     */
    public void setElfinArrayFactory(boolean flag) {
        // False does nothing. True fails if a factory is already set, otherwise it builds an
        // ElfinArrayFactory over the main flusher and data path.
        if (!flag) {
            return ;
        }
        if (null != m_ArrayFactory) {
            throw new IllegalArgumentException("已指定过ArrayFactory：" + m_ArrayFactory);
        }
        ElfinArrayFactory af = new ElfinArrayFactory(getFlusher(), getDataPath());
        setArrayFactory(af);
    }
}
