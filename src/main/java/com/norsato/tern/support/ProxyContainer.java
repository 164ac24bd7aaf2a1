/*
 * Caches proxy entities by string id and fetches each one's data from an offline store or a remote
 * source. On a cache miss, loadEntry first asks the offline supplier. If that has nothing, it
 * calls the subclass's remoteLoad and builds an entity through the annotation mapper. Proxies call
 * back through ProxyDi for reload, flush and offline updates, and asynchronous reloads are queued
 * on a DelayLoader that later runs delayLoad. Remote misses, removals and expiries drop the cache
 * entry and, when m_RemoveOffline is set, the offline copy. An optional listener on
 * StorageExt-backed offline storage discards cached entries, or reloads them in place, when that
 * storage reports changes.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.RemotePersistent;
import com.norsato.tern.ResultVersion;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.DelayRunner;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.exception.NotFoundException;
import com.norsato.tern.remote.ext.PageData;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.version.VersionTag;

import java.io.IOException;
import java.util.Iterator;

/**
 * E is the cached proxy type and V is the value object it carries; subclasses supply remoteLoad,
 * remoteSave and remoteRemove.
 */
public abstract class ProxyContainer<E extends AbstractProxy<?, V>, V> implements ProxyDi<V> {
    protected final ProxyDi<V> m_Di;
    protected final Cache<String, E> m_Cache;
    protected final AnnotationMapper<E> m_Mapper;
    protected final Mapper<V> m_VoMapper;
    protected final MapperSet m_Mappers;
    protected OfflineSupplier<E> m_Offline;
    protected int m_Expiry = 60000;
    protected DelayLoader m_DelayLoader;
    protected final Cache.Loader<String, E> m_OfflineLoader;
    protected boolean m_RemoveOffline = true;//如果存在离线存储设备的情况下
    protected Listener m_Listener;//存储器事件监听器,避免重复登录

    public ProxyContainer(Class<E> clazz, Mapper<V> voMapper) {
        this(null, clazz, voMapper);
    }

    public ProxyContainer(ProxyExtDi<V> di, Class<E> clazz, Mapper<V> voMapper) {
        // Without an external di, the container itself serves proxies as their ProxyDi; an
        // external di is bound only at the end of the constructor, after every field is set.
        m_Di = null == di ? this : di;

        m_Mappers = new SimpleMapperSet();
        //参与此过程
        m_Mappers.regsiter(PageData._Mapper, PageData.class);//增强支持

        //VO映射器
        m_Mappers.regsiter(voMapper, voMapper.getMetadata().getName());

        // The RemoteVo mapper is cloned against m_Mappers so that it resolves the VO and PageData
        // mappers registered just above.
        AnnotationMapper<RemoteVo> rvMapper = AnnotationMapper.getInstance(RemoteVo.class);
        rvMapper = rvMapper.clone(m_Mappers);
        m_Mappers.regsiter(rvMapper, RemoteVo.class);//支持版本处理流程

        // The entity mapper gets m_Di and a nil id here, so constructed entities call back through
        // m_Di; cloning against the set lets its fields resolve the registered mappers.
        AnnotationMapper<E> mapper = AnnotationMapper.getInstance(clazz,
                null, m_Di, UniteId._nil);//创建的时候正式加入
        m_Mapper = mapper.clone(m_Mappers);
        m_VoMapper = voMapper;

        String name = Metatype.getSimpleName(clazz);

        //离线缓存加载器
        m_OfflineLoader = new Cache.Loader<String, E>() {
            @Override
            public E load(String key) {
                OfflineSupplier<E> offline = m_Offline;
                if (null != offline) {
                    ResultVersion<E> ret = offline.get(key);
                    if (null != ret) {
                        E o = ret.getResult();
                        // The stored version is set on the entity before updateVo is called with a
                        // null VO and version; loadEntry repeats the same sequence.
                        o.m_Version = ret.getVersion();//设置存储版本

                        //异步加载Vo
                        o.updateVo(null, null);
                        o.onLoadOnCache();//特征加载回调
                        return o;
                    }
                }
                return null;
            }
        };

        m_Cache = new Cache<String, E>(
                String.class, 1000000, name) {
            // Lookup order on a miss: offline supplier, then remoteLoad with no version, a timeout
            // of 0 and no old VO; only when both give nothing is a nil charger returned.
            protected Charger<E> loadEntry(final String key) {
                OfflineSupplier<E> offline = m_Offline;
                if (null != offline) {
                    ResultVersion<E> ret = offline.get(key);
                    if (null != ret) {
                        E o = ret.getResult();
                        o.m_Version = ret.getVersion();//设置存储版本

                        //异步加载Vo
                        o.updateVo(null, null);
                        o.onLoadOnCache();//特征加载回调
                        return new Charger<E>(o);
                    }
                }

                //系统将自动处理异常
                RemoteVo<V> v;
                try {
                    //返回最新数据的情况,包括元数据
                    v = remoteLoad(key, null, 0, null);
                } catch (IOException e) {
                    // The checked IOException is rethrown unchecked because loadEntry cannot
                    // declare it.
                    throw new WrapToDataAccessException(e);
                }

                // No version was sent, so an unmodified reply carries no data and is cached as a
                // nil entry, the same as a missing object.
                if (null == v || v == RemoteVo.unmodified()) {
                    return this.getNilCharger();
                }
                //模拟创建实体过程
                E o = create(UniteId.fixId(key, getName()));

                //基于版本设定实体
                o.updateVo(v.getVo(), v.getVersion());
                o.onLoadOnCache();//特征加载回调
                return new Charger<E>(o);
            }
        };

        m_Cache.setOptions(536870912);
        //重要的将错误期设置小些
        m_Cache.setNullTimeout(5);
        m_Cache.setTimeout(300);//缓存控制默认5分钟

        if (null != di) {
            di.bind(this);
        }
    }

    /**
     * 由特定实现类决定这个管理容器的ID过期时间
     *
     * @param mills 时间，毫秒数，负值按其绝对值设定缓存超时
     */
    public void setExpiry(int mills) {
        // m_Expiry keeps the signed value. The cache timeout is |mills|/200, but never below 60:
        // 60000 gives 300, -6000 gives 30, which is raised to 60, and 0 leaves the timeout
        // unchanged.
        m_Expiry = mills;
        if (mills < 0) {
            mills = -mills;
        }
        if (0 < mills) {
            int ss = mills / 200;//默认将每次过期的设置在5分钟内
            if (ss < 60) {
                ss = 60;//至少一分钟
            }
            m_Cache.setTimeout(ss);
        }
    }

    public void setMaxCache(int max) {
        m_Cache.setMaxCapacity(max);
    }

    /**
     * 设置离线存储
     *
     * @param s
     */
    public synchronized void setOffline(OfflineSupplier<E> s) {
        OfflineSupplier<E> old = m_Offline;
        if (null != old) {
            old.cleanup();
        }
        m_Offline = s;
    }

    public OfflineSupplier<E> getOffline() {
        return m_Offline;
    }

    /**
     * 将数据中枢配置成离线存储模型
     *
     * @param hub
     */
    public void setEnableOffline(DataHub hub) {
        if (null == hub) {
            disableOffline();
            return;
        }
        enableOffline(hub.getFlusher(), hub.getDataPath());
    }

    public void disableOffline() {
        setOffline(null);
    }

    public void enableOffline(Flusher f, String path) {
        enableOffline(f, path, false);
    }

    /**
     * 设置离线存储器
     *
     * @param f
     * @param path
     */
    public synchronized void enableOffline(Flusher f, String path, boolean rebuild) {
        // The directory comes from Misc.touchDirs with this container's name and the given path
        // before the big-array supplier opens it with the entity mapper.
        path = Misc.touchDirs(getName(), path);
        setOffline(new OfflineOnBigArray<>(m_Mapper, f, path, rebuild));
    }

    @SuppressWarnings("deprecation")
    public void enableOffline(Storage storage) {
        setOffline(new OfflineOnStorage<>(m_Mapper, storage));
    }

    public void setRemoveOffline(boolean removeOffline) {
        m_RemoveOffline = removeOffline;
    }

    public Mapper<E> getMapper() {
        return m_Mapper;
    }

    public Mapper<V> getVoMapper() {
        return m_VoMapper;
    }

    public MapperSet getMappers() {
        return m_Mappers;
    }

    public E create(UniteId id) {
        try {
            // The entity class needs a constructor taking the ProxyDi and the UniteId; any
            // reflection failure is wrapped unchecked. The new entity is not put into the cache
            // here.
            E o = m_Mapper.getConstructor().newInstance(m_Di, id);
            //完成事件将在载入数据的时候通知
            return o;
        } catch (Exception e) {
            throw new WrapToDataAccessException(e);
        }
    }

    public RemoteVo<V> remoteLoad(String id, String version, int timeout) throws IOException {
        return remoteLoad(id, version, timeout, null);
    }

    public abstract RemoteVo<V> remoteLoad(String id, String version, int timeout, V oldVo) throws IOException;

    public abstract String remoteSave(RemotePersistent p, V vo) throws IOException;

    public abstract boolean remoteRemove(UniteId id);

    public void clearOffline() {
        OfflineSupplier<E> offline = m_Offline;
        if (null == offline) {
            return;
        }

        // With m_RemoveOffline false, offline data survives a clear request.
        if (m_RemoveOffline) {
            offline.removeAll();
        }
    }

    /**
     * 完成数据加载，并存储到离线存储器中
     *
     * @param p
     */
    protected void delayLoad(AbstractProxy<?, V> p) {
        //此种情况只需要更新数据即可
        RemoteVo<V> v;
        //异步中Vo全部设置为空
        try {
            //系统负责产生删除事件遗弃缓存数据
            v = remoteLoad(p.getPersistenceId().getId(), p.getPersistentVersion(), 0, p.getVoFast());
        } catch (IOException e) {
            // delayLoad runs on a background runner, so an IOException is logged and the proxy's
            // data is dropped instead of being thrown.
            AbstractProxy._Logger.error(p.toString(), e);
            p.updateVo(null, null);//遗弃原有数据
            return;
        }

        // A non-null reply means the object still exists: unmodified clears the proxy's VO,
        // anything else installs the new VO and version.
        if (null != v) {
            if (RemoteVo.unmodified() == v) {//更新状态
                //这种情况已经删除原有数据，没有再更新的必要
                p.updateVo(null, null);//Vo
            } else {//更新Vo和数据版本
                p.updateVo(v.getVo(), v.getVersion());
            }
            return;
        }
        //回收远程对象
        String key = p.getPersistenceId().getId();
        //删除缓存中的对象及时生效
        m_Cache.discard(key);
        OfflineSupplier<E> offline = m_Offline;
        if (null != offline && m_RemoveOffline) {
            offline.remove(key);//清除离线文件,确保系统中不会再次出现相关内容
        }
    }

    /**
     * 重新装载对象
     *
     * @param p
     * @param timeout
     */
    @SuppressWarnings("unchecked")
    @Override
    public V reload(AbstractProxy<?, V> p, int timeout) throws InterruptedException, IOException {
        //我们必须考虑引发加载的状况
        if (TIMEOUT_ASYNC == timeout) {
            //外部不得直接使用TIMEOUT_ASYNC
            getDelayLoader().delayLoad(this, p);
            // The asynchronous path only queues the proxy on the delay loader; callers get null,
            // and the data arrives later through delayLoad.
            return null;
        }

        //此种情况只需要更新数据即可
        RemoteVo<V> v = remoteLoad(p.getPersistenceId().getId(), p.getPersistentVersion(), timeout, p.getVoFast());
        // A missing remote object is purged from the cache and, when allowed, from offline storage
        // before NotFoundException reaches the caller.
        if (null == v) {
            //回收远程对象
            String key = p.getPersistenceId().getId();
            //删除缓存中的对象及时生效
            m_Cache.discard(key);
            OfflineSupplier<E> offline = m_Offline;
            if (null != offline && m_RemoveOffline) {
                offline.remove(key);//清除离线文件,确保系统中不会再次出现相关内容
            }

            throw new NotFoundException(String.valueOf(p.getPersistenceId()));
        }

        if (RemoteVo.unmodified() == v) {
            // The current VO is read before updateVo(null, null) clears it, so the caller still
            // gets the data it held.
            V vo = p.getVoFast();
            //这种情况已经删除原有数据，没有再更新的必要
            p.updateVo(null, null);//Vo
            return vo;
        } else {
            p.updateVo(v.getVo(), v.getVersion());
            return v.getVo();
        }
    }

    /**
     * 保存对象即时生效。
     *
     * @param p
     */
    @Override
    public String flush(AbstractProxy<?, V> p, V vo) throws IOException {
        // The proxy is updated only after remoteSave returns; if the save throws, the proxy keeps
        // its previous VO and version.
        String version = remoteSave(p, vo);
        p.updateVo(vo, version);
        return version;
    }

    @Override
    public int getExpiry() {
        return m_Expiry;
    }

    /**
     * 返回Proxy对象过期校验结果
     *
     * @param proxy    校验的代理对象
     * @param lastMini 最后访问的时间
     */
    public boolean isExpiry(AbstractProxy<?, V> proxy, int lastMini) {
        // Always returns false here, so proxies are never reported as expired unless a subclass
        // overrides this.
        return false;
    }

    /**
     * 同步也我半对象更改数据，并确定落地操作
     * 此动作由Proxy对象在保存后改动数据后发起
     *
     * @param proxy
     */
    @SuppressWarnings("unchecked")
    @Override
    public void updateOffline(AbstractProxy<?, V> proxy) {
        String key = proxy.getPersistenceId().getId();//确保存在本地数据
        // The proxy is cached only if the key has no entry yet, so an existing cached instance is
        // never replaced.
        m_Cache.putIfAbsentFast(key, (E) proxy);

        //数据快照且不允许读取Vo
        OfflineSupplier<E> offline = m_Offline;
        if (null != offline) {
            String ver = offline.update(key, (E) proxy);//Proxy对象的读入稍后确定
            // A non-empty version returned by the offline store becomes the proxy's persistent
            // version; an empty one leaves it unchanged.
            if (!Misc.isEmpty(ver)) {
                proxy.setPersistentVersion(ver);
            }
        }
    }

    /**
     * 获取Proxy对象值，对象将可能是异步填充
     *
     * @param id
     * @return
     */
    public E get(UniteId id) {
        return m_Cache.getHintLoad(id.getId());
    }

    public E getInstant(UniteId id) {
        // Only the cache and the offline store are consulted; null means neither holds the id, and
        // no remote load is started.
        E obj = m_Cache.getAndLoad(id.getId(), m_OfflineLoader);
        return obj;
    }

    /**
     * 真正加载一次对象
     *
     * @param id
     * @return
     */
    public E touch(UniteId id) {
        E obj = m_Cache.getAndLoad(id.getId(), m_OfflineLoader);
        //此测试在于缓存中没有对象的情况
        if (null == obj) {
            // On a miss, a fresh entity is queued for asynchronous loading and null is returned;
            // that entity is not inserted into the cache here.
            obj = create(id);
            //此时独立出列
            getDelayLoader().delayLoad(this, obj);
            return null;
        }
        return obj;
    }

    public E touch(UniteId id, boolean isCreate) {
        if (!isCreate) {
            return touch(id);
        }
        String uuid = id.getId();
        // With isCreate, a missing entity is created empty and cached at once without any load;
        // putIfAbsentFast keeps an entry that another thread inserted first.
        E obj = m_Cache.getAndLoad(uuid, m_OfflineLoader);
        if (null == obj) {
            obj = create(id);
            m_Cache.putIfAbsentFast(uuid, obj);
        }
        return obj;
    }

    /**
     * 指明要求Proxy对象过期，要求重新加载
     * 建议将在Proxy通知服务已经被更新的情况下调用此函数
     *
     * @param id
     */
    public E expire(UniteId id) {
        E obj = m_Cache.get(id.getId());
        if (obj != null) {
            try {
                // Refresh failures are ignored, so the offline copy is still removed.
                obj.refreshPersistent(0, 0);
            } catch (Exception e) {
            }
        }

        OfflineSupplier<E> offline = m_Offline;
        if (null != offline && m_RemoveOffline) {
            offline.remove(id.getId());
        }
        return obj;
    }

    /**
     * 强制过期管理的所有代理对象
     */
    public synchronized void expire() {
        // Every cached entity is refreshed, with errors ignored; then the whole offline store is
        // emptied when removal is allowed.
        for (Iterator<E> i = m_Cache.iterator(); i.hasNext(); ) {
            E obj = i.next();
            if (obj != null) {
                try {
                    obj.refreshPersistent(0, 0);
                } catch (Exception e) {
                }
            }
        }
        OfflineSupplier<E> offline = m_Offline;
        if (null != offline && m_RemoveOffline) {
            offline.removeAll();
        }
        AbstractProxy._Logger.info("缓存全过期" + this);
    }

    /**
     * 删除远程数据，同时移除缓存中的对象及离线数据
     *
     * @param id
     * @return
     */
    public boolean remove(UniteId id) {
        // Cache and offline entries are removed whatever remoteRemove returns; the returned value
        // is the remote result alone.
        boolean ret = remoteRemove(id);
        String key = id.getId();
        m_Cache.remove(key);
        OfflineSupplier<E> offline = m_Offline;
        //离线删除
        if (null != offline && m_RemoveOffline) {
            offline.remove(key);
        }
        return ret;
    }

    /**
     * 清理管理容器
     * offline指定远程存储及所有离线内容
     */
    public void cleanup() {
        m_Cache.cleanup();
        OfflineSupplier<E> offline = m_Offline;
        if (null != offline) {
            offline.cleanup();
        }
    }

    public String getName() {
        return m_Cache.getName();
    }

    public interface DelayLoader {
        void delayLoad(ProxyContainer<?, ?> container, AbstractProxy<?, ?> proxy);
    }

    protected DelayLoader getDelayLoader() {
        //注意，此处以容器作为单位的话有可能使得独立装载处理无法在同一容器内送入共享的处理线程池
        //这是由隔离原则决定
        //同步之前
        DelayLoader loader = m_DelayLoader;
        if (null != loader) {
            return loader;
        }
        synchronized (this) {
            //同步之后
            loader = m_DelayLoader;
            if (null != loader) {
                return loader;
            }
            //默认采用容器独立的异步加载
            loader = new IsolateDelayLoader();
            m_DelayLoader = loader;
            return loader;
        }
    }

    /**
     * 设置独立的容器延迟加载线程池
     *
     * @param loader
     */
    public synchronized void setDelayLoader(DelayLoader loader) {
        m_DelayLoader = loader;
    }

    /**
     * 测试容器是否可以作为同步的装载器
     *
     * @return
     */
    public boolean isReloadEnabled() {
        // True only after setReloadEnabled(true) has installed a listener.
        if (null != m_Listener) {//已经安装同步
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private StorageExt getOfflineStorage() {
        // Returns null unless the offline supplier is an OfflineOnStorage whose storage implements
        // StorageExt.
        if (!(m_Offline instanceof OfflineOnStorage)) {
            return null;
        }
        Storage storage = ((OfflineOnStorage<?>) m_Offline).getStorage();
        if (storage instanceof StorageExt) {
            return (StorageExt) storage;
        }
        return null;
    }

    /**
     * 确定此容器是否应该支持被管理的存储器改变通知<br>
     * 如果存储器没有被支持自身无意义<br>
     * 实现将借助存储器的自定义通知，如果不支持（也就是不实现StorageExt）也无意义<br>
     *
     * @param enabled
     * @return 如果返回false表示不支持，将可能有异常出现，实现不保证操作是否成功
     */
    public boolean setReloadEnabled(boolean enabled) {
        // Enabling is idempotent, and it returns false when there is no StorageExt to listen on.
        // Disabling always returns true and detaches the listener if the storage is still
        // reachable.
        if (enabled) {//安装同步
            if (null != m_Listener) {//已经安装同步
                return true;
            }
            StorageExt storage = getOfflineStorage();
            if (null != storage) {
                Listener listener = new Listener() {
                    @Override
                    public void onStorageEvent(SyncEntity entity, Storage storage) {
                        onOfflineStorageEvent(entity, storage);
                    }
                };
                storage.addListener(listener);
                m_Listener = listener;
                return true;
            }
            return false;
        } else {//撤消同步
            if (null != m_Listener) {
                StorageExt storage = getOfflineStorage();
                if (null != storage) {
                    storage.removeListener(m_Listener);
                }
                m_Listener = null;
            }
            return true;
        }
    }

    public String toString() {
        return "{expiry:" + m_Expiry
                + ",cache:" + m_Cache
                + ",offline:" + m_Offline
                + ",loader:" + m_DelayLoader
                + "}";
    }

    /**
     * 派生容器应该在成功且存在离线时实现此方法
     *
     * @param id
     */
    protected void onOfflineEventAbsent(String id) {
    }

    //在存储对象事件之后直接通知容器处理流程
    protected void onOfflineStorageEvent(SyncEntity entity, Storage storage) {
        //删除事件
        if (8 == entity.getEvent()) {
            // A delete event (8) only discards the cached entry; offline data is left to the
            // storage that raised the event.
            m_Cache.discard(entity.getKey().getId());
            return;
        }

        //更新事件
        if (4 == entity.getEvent()) {
            // For an update event (4), non-storage offline suppliers, uncached ids and dirty
            // entities get no reload; the first two are passed to onOfflineEventAbsent.
            if (!(m_Offline instanceof OfflineOnStorage)) {
                onOfflineEventAbsent(entity.getKey().getId());//属主将大概率可能清除离线数据
                return;
            }
            @SuppressWarnings("unchecked")
            OfflineOnStorage<E> offline = (OfflineOnStorage<E>) m_Offline;
            String id = entity.getKey().getId();

            //此处身份确认
            E v = m_Cache.get(id);
            if (null == v) {
                onOfflineEventAbsent(entity.getKey().getId());//属主将大概率可能清除离线数据
                return;
            }
            if (v.isDirty()) {
                return;//获取对象已经不需要加载了，将自身触发需要更新
            }
            String ver = v.getPersistentVersion();
            // Acts only when compareVersion returns 1 for the event's version against the cached
            // one; any other result leaves the cached entity alone.
            if (1 == VersionTag.compareVersion(entity.getVersion(), ver)) {
                // An entity that cannot reload in place is discarded, so the next lookup loads it
                // again.
                if (!(v instanceof ProxyReloadable)) {
                    //放弃现有对象数据，只能进行重载
                    //由于不支持重载能力，所有的代理对象只能重新加载
                    //否则将会进行脏对象数据
                    v = null;
                    m_Cache.discard(id);
                    onOfflineEventAbsent(entity.getKey().getId());
                    return;
                }
                try {
                    @SuppressWarnings("unchecked")
                    ProxyReloadable<E> rv = (ProxyReloadable<E>) v;
                    //存在不同的存储版本情况,首先加载数据
                    E n = null;
                    // The exact event version is read from offline storage, and its data goes to
                    // onReload only if a record was found.
                    ResultVersion<E> result = offline.get(id, entity.getVersion());
                    if (null != result) {
                        n = result.getResult();
                        n.setPersistentVersion(result.getVersion());
                    }
                    if (null != n) {
                        if (rv.onReload(n)) {//清空脏对象且提交数据
                            AbstractProxy._Logger.info("{op:自身重加载,id:{},oldVer:{},newVer:{}}",
                                    id, ver, entity.getVersion());
                        }
                    }
                } catch (Throwable e) {
                    // Any failure is logged and swallowed so the storage's event dispatch is not
                    // interrupted.
                    AbstractProxy._Logger.error("[" + entity + "]" + v, e);
                }
            }
            return;
        }
    }

    //影响到一切容器
    public static class ShareDelayLoader implements DelayLoader {
        /**
         * One background runner serves every container: each proxy's di must be a ProxyExtDi,
         * which gives the container whose delayLoad runs.
         */
        final DelayRunner<AbstractProxy<?, ?>> m_DelayRunner = new DelayRunner<AbstractProxy<?, ?>>
                ("delayloader", 1) {
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            protected void execute(AbstractProxy<?, ?> p) throws Exception {
                // Throwing here, instead of returning, makes a stopped runner abandon the queued
                // proxy at once.
                if (isStop()) {
                    throw new AbortException("及时响应停止");
                }
                ProxyContainer proxyPersister = ((ProxyExtDi<?>) p.getProxyDi()).getProxyContainer();
                proxyPersister.delayLoad(p);
            }
        };

        /**
         * Each instance registers its runner for shutdown and starts it, so callers should share
         * one instance.
         */
        public ShareDelayLoader() {
            Shutdown.register(m_DelayRunner);
            m_DelayRunner.start();
        }

        @Override
        public void delayLoad(ProxyContainer<?, ?> persister, AbstractProxy<?, ?> proxy) {
            m_DelayRunner.submit(proxy, true);
        }

        @Override
        public String toString() {
            return m_DelayRunner.toString();
        }
    }

    //只影响该容器
    protected class IsolateDelayLoader implements DelayLoader {
        /**
         * Runner named after this container that calls only this container's delayLoad, so one
         * container's slow loads do not block others.
         */
        final DelayRunner<AbstractProxy<?, ?>> m_DelayRunner;

        IsolateDelayLoader() {
            m_DelayRunner = new DelayRunner<AbstractProxy<?, ?>>
                    (getName(), 1) {
                @Override
                @SuppressWarnings("unchecked")
                protected void execute(AbstractProxy<?, ?> p) throws Exception {
                    if (isStop()) {
                        throw new AbortException("及时响应停止 " + ProxyContainer.this);
                    }
                    ProxyContainer.this.delayLoad((AbstractProxy<?, V>) p);
                }
            };
            Shutdown.register(m_DelayRunner);
            m_DelayRunner.start();
        }

        @Override
        public void delayLoad(ProxyContainer<?, ?> persister, AbstractProxy<?, ?> proxy) {
            m_DelayRunner.submit(proxy, true);
        }

        @Override
        public String toString() {
            return m_DelayRunner.toString();
        }
    }
}
