/*
 * Keeps key-to-value cache entries in a table sorted by a key comparator and threaded on a doubly
 * linked LRU list between two sentinel entries, and evicts from the tail of that list when the
 * capacity packed into m_MaxCapacity is reached. m_Lock guards the table and the list, while each
 * Entry's own monitor guards its value and loading state. The lookup and update paths release
 * m_Lock before they synchronize on an entry, whereas eviction sweeps take an entry's monitor
 * while holding m_Lock. An entry's state lives in its reference field: identity-compared sentinel
 * references mark not-loaded, loading and modified, null marks a loaded strong value, and any
 * other weak reference holds a detached value that garbage collection may clear. Lookups go
 * through openEntry, which creates missing entries, then through load, which lets one thread at a
 * time run the Loader or loadEntry while others wait on the entry; memory pressure and idle
 * timeouts arrive through onGcCleanup.
 */
package com.norsato.tern.util;

import com.norsato.tern.UniqueKey;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.CacheOverflow;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.WrapToDataAccessException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按LRU淘汰缓存项的缓存。
 * <p>
 * opts: <br>
 * maxCapacity: 低27位<br>
 * NOT_CLEANUPATGC: 0x40000000 (不注册到GcCleaner)<br>
 * REACHABLE: 0x20000000 (缓存项的值先分离为弱引用，不可达后才删除) <br>
 * TIMEOUT_CLEANUP: 0x10000000 (缓存满时按LRU清除最旧的缓存项) <br>
 * GC_FORWARD: 0x1000 (把GC事件转发给实现GcCleanable的缓存值)
 *
 * @param <K>
 * @param <V>
 */
@SuppressWarnings("unchecked")
public class Cache<K, V> implements GcCleanable {
    protected static final Logger _Logger = LoggerFactory
            .getLogger(Cache.class);
    /**
     * Log levels are sampled once at class load, so changing a logger level at runtime does not
     * affect the checks that use these flags.
     */
    protected static final boolean _TraceEnabled = _Logger.isTraceEnabled();
    protected static final boolean _DebugEnabled = _Logger.isDebugEnabled();
    protected static final boolean _InfoEnabled = _Logger.isInfoEnabled();
    protected static final boolean _WarnEnabled = _Logger.isWarnEnabled();
    /**
     * m_MaxCapacity的低27位为容量，高5位为选项。
     */
    public static final int MAXIMUM_CAPACITY = 0x7ffffff;

    /**
     * Read once at class load from the system property by Misc.toInt, with 1000000 passed as its
     * second argument; the no-argument and name-less constructors use it.
     */
    public static final int DEFAULT_CAPACITY = Misc.toInt(
            System.getProperty("com.norsato.tern.util.Cache.CAPACITY"),
            1000000);

    /**
     * Covers the upper five bits of m_MaxCapacity (bits 27 to 31); the methods here write the same
     * mask as a literal when they separate options from capacity.
     */
    public static final int OPTION_MASK = 0xf8000000;
    public static final int OPTION_NOT_CLEANUPATGC = 0x40000000;
    /**
     * Alias of OPTION_NOT_CLEANUPATGC; the constructor clears this bit after skipping GcCleaner
     * registration, so isOption reports it false afterwards.
     */
    public static final int OPTION_WITHOUT_GC = OPTION_NOT_CLEANUPATGC;
    /**
     * 缓存项的值先分离，不可达后才删除缓存项
     */
    public static final int OPTION_REACHABLE = 0x20000000;
    /**
     * Used only together with OPTION_REACHABLE in openEntry: with a positive timeout, a full cache
     * then evicts the oldest entries through lruTrimLess instead of calling cleanup(true).
     */
    public static final int OPTION_TIMEOUT_CLEANUP = 0x10000000;
    /**
     * 缓存可以监听Gc回收事件
     */
    public static final int POLICY_GC_FORWARD = 0x1000;
    /**
     * Shared Charger holding null; load compares loadEntry's result with this instance by identity
     * and stores nothing when they match.
     */
    public static final Charger<?> _nilCharger = new Charger<Object>(null);
    /**
     * 默认加载器，表示由loadEntry加载
     */
    protected static final Loader<?, ?> _loadEntry = new Loader<Object, Object>() {
        @Override
        public Object load(Object key) {
            // Never reached through load(), which compares the loader with this instance by
            // identity and calls loadEntry instead.
            return null;
        }
    };
    /**
     * 字符串主键直接按字符串比较。
     */
    protected static final ComparatorExt<?, String> _StringComparator = new ComparatorExt<Entry<String, ?>, String>() {
        // Keys are ordered by String.compareTo, so only equal strings compare 0 and indexOf needs
        // no equality scan.
        public int compareTo(Entry<String, ?> element, String key) {
            return element.key.compareTo(key);
        };

        @Override
        public int compare(Entry<String, ?> o1, Entry<String, ?> o2) {
            return compareTo(o1, o2.key);
        }
    };
    /**
     * Orders UniqueKey keys by Misc.compareTo on their getKey() values; indexOf takes a zero
     * result as a match.
     */
    protected static final ComparatorExt<?, UniqueKey> _KeyComparator = new ComparatorExt<Entry<UniqueKey, ?>, UniqueKey>() {
        @Override
        public int compareTo(Entry<UniqueKey, ?> element, UniqueKey key) {
            return Misc.compareTo(element.key.getKey(), key.getKey());
        }

        @Override
        public int compare(Entry<UniqueKey, ?> o1, Entry<UniqueKey, ?> o2) {
            return compareTo(o1, o2.key);
        }
    };
    /**
     * Orders by hashCode alone, so unequal keys can compare 0; that is why indexOf scans the run
     * of equal hashes with equals when this comparator is in use.
     */
    protected static final ComparatorExt<?, Object> _HashcodeComparator = new ComparatorExt<Entry<Object, ?>, Object>() {
        @Override
        public int compareTo(Entry<Object, ?> element, Object key) {
            int h1 = element.key.hashCode();
            int h2 = key.hashCode();
            return (h1 > h2 ? 1 : (h1 < h2 ? -1 : 0));
        }

        @Override
        public int compare(Entry<Object, ?> o1, Entry<Object, ?> o2) {
            return compareTo(o1, o2.key);
        }
    };
    /**
     * Marks an entry whose value is being loaded; like _new and _dirty it has a null referent and
     * is recognized only by identity.
     */
    protected static final WeakReference<?> _pending = new WeakReference<Object>(
            null);
    /**
     * Entry无值尚未加载
     */
    protected static final WeakReference<?> _new = new WeakReference<Object>(
            null);
    /**
     * 被修改的值
     */
    protected static final WeakReference<?> _dirty = new WeakReference<Object>(
            null);
    /**
     * Source of the int ticks stored in lastAccess and lastReady; these ticks are compared
     * directly with second counts such as m_Timeout and m_NullTimeout.
     */
    protected static final ClockTick _clock = ClockTick.getInstance(1);
    private String m_Name;
    /**
     * Low 27 bits are the capacity (0 means unbounded, see isFull) and the high bits are OPTION_
     * flags; volatile because isOption and getMaxCapacity read it without m_Lock.
     */
    protected volatile int m_MaxCapacity;
    /**
     * Guards m_Entrys and the LRU links; it is reentrant, which access() relies on when called
     * from methods that already hold it.
     */
    protected final transient ReentrantLock m_Lock;
    /**
     * Condition on m_Lock that cleanup(true) waits on for up to one second after GcCleaner.gc()
     * returns true.
     */
    protected final Condition m_WaitForGc;
    /**
     * Sentinel ends of the LRU list: access() inserts right after m_LruHead, so the entry before
     * m_LruTail is the least recently used. Each sentinel points to itself on its outer side,
     * which is how the tail-to-head walks recognise the head (p == p.lruBefore).
     * m_LruTail.lastAccess also holds the tick of the last idle sweep in onGcCleanup.
     */
    protected final transient Entry<K, V> m_LruHead, m_LruTail;
    /**
     * Entries sorted by m_Comparator on their keys; indexOf binary searches it and openEntry
     * decodes a miss as insertion point -(1 + r).
     */
    protected SliceArray<Entry<K, V>> m_Entrys;
    /**
     * Idle timeout in seconds for onGcCleanup's idle sweeps; 0 or less disables those sweeps and,
     * with OPTION_REACHABLE, the timeout-driven eviction in openEntry.
     */
    protected int m_Timeout = 3600;
    /**
     * Per-thread list of the entries the current thread is loading; load uses it to reject a
     * nested load of the same entry.
     */
    protected final ThreadLocal<List<Entry<K, V>>> m_LoopMark;
    /**
     * 缓存容量限制拦截
     */
    protected CacheLimit m_CacheLimit = CacheLimit._NoLimit;
    /**
     * Chosen once from the key class in the constructor and never changed.
     */
    protected final ComparatorExt<Entry<K, V>, K> m_Comparator;
    /**
     * 缓存访问数
     */
    protected volatile long m_GetCount;
    /**
     * 缓存加载数
     */
    protected AtomicLong m_LoadCount = new AtomicLong();
    /**
     * Counts failed loads that removed their entry, incremented under m_Lock only when
     * removeFailEntry is set; m_GetCount also changes under m_Lock, while m_LoadCount is atomic
     * because load increments it holding only the entry's monitor.
     */
    protected volatile long m_FailCount;
    /**
     * 空值缓存项的超时秒数，0表示不超时。
     */
    protected int m_NullTimeout = 0;

    /**
     * Appends a compact GMT timestamp of the current time to name, or to the prefix "Cache-" when
     * name is null.
     */
    public static final String genName(String name) {
        if (name == null)
            return new StringBuilder("Cache-").append(TimeUtil
                    .formatCompactGMT(new Date())).toString();
        return new StringBuilder(name).append(TimeUtil
                .formatCompactGMT(new Date())).toString();
    }

    public Cache() {
        this(DEFAULT_CAPACITY, genName(null));
    }

    public Cache(int max) {
        this(max, genName(null));
    }

    /**
     * max的低27位为容量，高位为选项。
     * 
     * @param max
     * @param name
     */
    public Cache(Class<K> kClass, int max, String name) {
        // The raw argument is stored first so the option bits survive, and only the low 27 bits
        // are taken as capacity. Example: max = 0x20000064 gives capacity 100 with
        // OPTION_REACHABLE set.
        m_MaxCapacity = max;
        max = (m_MaxCapacity & 0x7ffffff);
        if (max > MAXIMUM_CAPACITY) {
            max = MAXIMUM_CAPACITY;
            m_MaxCapacity = max | (m_MaxCapacity & 0xf8000000);
        }
        m_Name = name;
        // The sentinels carry a null key and never enter m_Entrys; initLru links them into an
        // empty list.
        m_LruHead = new Entry<K, V>((K) null);
        m_LruTail = new Entry<K, V>((K) null);
        initLru();
        m_Lock = new ReentrantLock();
        m_WaitForGc = m_Lock.newCondition();
        m_Entrys = new SliceArray<Entry<K, V>>();
        m_LoopMark = new ThreadLocal<List<Entry<K, V>>>();
        // The comparator is fixed here from kClass; with a null kClass, as the constructors
        // without a class pass, keys are ordered by hashCode.
        if (kClass == String.class)
            m_Comparator = (ComparatorExt<Entry<K, V>, K>) _StringComparator;
        else if (kClass != null && UniqueKey.class.isAssignableFrom(kClass))
            m_Comparator = (ComparatorExt<Entry<K, V>, K>) _KeyComparator;
        else
            m_Comparator = (ComparatorExt<Entry<K, V>, K>) _HashcodeComparator;
        // With OPTION_NOT_CLEANUPATGC the cache is not registered with GcCleaner and the bit is
        // cleared, leaving the capacity and the other options in m_MaxCapacity.
        if (OPTION_NOT_CLEANUPATGC != (m_MaxCapacity & OPTION_NOT_CLEANUPATGC))
            GcCleaner.register(this);
        else
            // not cleanupat gc
            m_MaxCapacity &= ~OPTION_NOT_CLEANUPATGC;
    }

    public Cache(int max, String name) {
        this(null, max, name);
    }

    private void initLru() {
        // Resets to the empty list: the head's successor is the tail and the tail's predecessor
        // the head, while each sentinel's outer pointer refers to itself so walks stop there;
        // entries that still point at the sentinels are not touched.
        m_LruHead.lruAfter = m_LruTail;
        m_LruHead.lruBefore = m_LruHead;
        m_LruTail.lruBefore = m_LruHead;
        m_LruTail.lruAfter = m_LruTail;
    }

    public boolean isOption(final int option) {
        // True only when every bit of option is also set in m_MaxCapacity, capacity bits included;
        // an option of 0 yields true.
        if (option == (option & m_MaxCapacity))
            return true;
        return false;
    }

    public void setName(final String name) {
        synchronized (this) {
            m_Name = name;
        }
    }

    public String getName() {
        return m_Name;
    }

    public Lock getLock() {
        return m_Lock;
    }

    public int getMaxCapacity() {
        return (m_MaxCapacity & 0x7ffffff);
    }

    /**
     * 只取max的低27位为容量，超出容量时立即清理。
     * 
     * @param max
     * @return 之前的值
     */
    public int setMaxCapacity(int max) {
        int i;
        // Only the low 27 bits of max are kept and the current option bits are preserved. A
        // positive new capacity below the current size triggers cleanup(), which in the default
        // mode clears every ready entry whose value accepts, not only the excess. The old capacity
        // is returned without option bits.
        max = (max & 0x7ffffff);
        m_Lock.lock();
        try {
            i = m_MaxCapacity;
            m_MaxCapacity = (max | (i & 0xf8000000));
            max = m_MaxCapacity & 0x7ffffff;
            if (max > 0 && size() > max)
                cleanup();
        } finally {
            m_Lock.unlock();
        }
        return (i & 0x7ffffff);
    }

    public CacheLimit setCacheLimit(CacheLimit limit) {
        // Swaps the capacity interceptor without locking and returns the previous one; openEntry
        // calls inc for each new entry and the paths that take entries out of m_Entrys call dec.
        final CacheLimit old = m_CacheLimit;
        m_CacheLimit = limit;
        return old;
    }

    public int setOptions(int options) {
        // A positive argument ORs its high bits into the options; a negative argument clears the
        // bits of its negation, e.g. setOptions(-OPTION_REACHABLE) negates to 0x20000000 and
        // clears that bit. Capacity bits are kept, the previous option bits are returned, and no
        // lock is taken.
        final int old = (0xf8000000 & m_MaxCapacity);
        if (options < 0)
            m_MaxCapacity = (m_MaxCapacity & 0x7ffffff)
                    | (m_MaxCapacity & (0xf8000000 & ~(-options)));
        else
            m_MaxCapacity |= (0xf8000000 & options);
        return old;
    }

    public int getOptions() {
        return (0xf8000000 & m_MaxCapacity);
    }

    public void setTimeout(final int secondsOfTimeout) {
        m_Timeout = secondsOfTimeout;
    }

    public int getTimeout() {
        return m_Timeout;
    }

    /**
     * 设置空值缓存项的超时时间，单位秒。如果取值为10分钟，则应传入600。
     * 
     * @param secondsOfTimeout
     */
    public void setNullTimeout(int secondsOfTimeout) {
        m_NullTimeout = secondsOfTimeout;
    }

    public int size() {
        // Counts every table entry, including ones not yet loaded, loading, or holding a detached
        // value.
        return m_Entrys.size();
    }

    public V get(K key) {
        // Looks up without creating, moves the entry to the LRU front and counts the get under
        // m_Lock, then reads the value outside the lock; getValue may revive a detached value or
        // give null for an unloaded entry, and nothing is loaded here.
        if (key == null)
            return null;
        Entry<K, V> e;
        m_Lock.lock();
        try {
            e = unsafeGetEntry(key);
            if (null == e)
                return null;
            access(e);
            ++m_GetCount;
        } finally {
            m_Lock.unlock();
        }
        V v = e.getValue();
        return v;
    }

    /**
     * 若缓存项加载后已超过maxIdleSeconds秒，则返回null。
     * 
     * @param key
     * @param maxIdleSeconds
     * @return
     */
    public V get(K key, int maxIdleSeconds) {
        if (key == null)
            return null;
        Entry<K, V> e;
        m_Lock.lock();
        try {
            e = unsafeGetEntry(key);
            if (null == e)
                return null;
            access(e);
            ++m_GetCount;
        } finally {
            m_Lock.unlock();
        }
        // isExpired measures from lastReady, the tick of the last load or stored value, not from
        // the last access. Example: lastReady 100, maxIdleSeconds 60 and tick 161 give null, and
        // the entry stays cached.
        if (maxIdleSeconds > 0 && e.isExpired(maxIdleSeconds))
            return null;
        V v = e.getValue();
        return v;
    }

    public V getHintLoad(K key) {
        // internalLoader() means loadEntry unless a subclass returns its own Loader.
        return getHintLoad(key, internalLoader());
    }

    /**
     * 在失败后，缓存项的其它项被仍然保留，但此缓存项被删除；
     * 
     * @param key
     * @return 可能null
     */
    public V getHintLoad(K key, Loader<K, V> loader) {
        if (key == null)
            return null;
        Entry<K, V> entry;
        m_Lock.lock();
        try {
            ++m_GetCount;
            // openEntry creates a not-yet-loaded entry when the key is absent and may throw
            // CacheOverflow when the cache stays full.
            entry = openEntry(key);
            // For an entry holding a null result the LRU position and lastAccess are left alone,
            // so the age counts from the last access or reset; after m_NullTimeout has passed,
            // checkNullTimeout marks it new so the isReady test below reloads it.
            if (m_NullTimeout > 0 && entry.isNull()) {
                entry.checkNullTimeout(m_NullTimeout);
            } else
                access(entry);
        } finally {
            m_Lock.unlock();
        }
        V v = entry.getValue();
        // A ready entry holding null is returned as is; new, pending, or collected-and-reset
        // entries go to load, which removes the entry again if the loader throws.
        if (!entry.isReady()) {
            v = load(entry, loader, true);
            // access runs again after a load that may have taken long, refreshing the tick and LRU
            // position.
            access(entry);
        }
        return v;
    }

    public V getAndLoad(K key, Loader<K, V> loader) {
        return getAndLoad(key, loader, 0);
    }

    /**
     * 同getHintLoad，在失败后，缓存项的其它项被仍然保留，但此缓存项被删除；
     * 
     * @param key
     * @param loader
     * @return 可能null
     */
    public V getAndLoad(K key, Loader<K, V> loader, int secondsOfTimeout) {
        if (key == null)
            return null;
        Entry<K, V> entry;
        m_Lock.lock();
        try {
            ++m_GetCount;
            entry = openEntry(key);
            access(entry);
        } finally {
            m_Lock.unlock();
        }
        V v = entry.getValue();
        // Any null value is loaded again, including an entry whose earlier load produced null,
        // because pending() also claims a null mark; getHintLoad instead keeps a ready null.
        if (v == null) {
            v = load(entry, loader, true);
        } else if (!isOption(OPTION_REACHABLE) && secondsOfTimeout > 0
                && !entry.isDirty() && entry.isExpired(secondsOfTimeout)) {
            // Timed reload applies only outside OPTION_REACHABLE and to unmodified values.
            // Clearing the value lets pending() claim the entry, and removeFailEntry is false so a
            // failed reload keeps the entry. Example: lastReady 1000 and secondsOfTimeout 60
            // reload on the first call after tick 1060.
            entry.value = null; // to reload.
            try {
                v = load(entry, loader, false);
            } catch (Throwable ee) {
                // On failure the old value is restored with a fresh lastReady, so the next reload
                // attempt waits a full timeout again; the error is only logged.
                entry.recover(v);
                _Logger.warn(new StringBuilder("缓存项超时重加载失败，但保持旧值[").append(
                        entry).append("]").toString());
            }
        }

        return v;
    }

    /**
     * 同getHintLoad，在失败后，缓存项的其它项被仍然保留，但此缓存项被删除；
     * 
     * @param key
     * @return 可能null
     */
    public V getAndLoad(K key) {
        return getAndLoad(key, internalLoader(), 0);
    }

    public V getAndLoad(K key, int secondsOfTimeout) {
        return getAndLoad(key, internalLoader(), secondsOfTimeout);
    }

    /**
     * 强行让某个Key上的缓存项过期；
     * 
     * @param key
     */
    public void expire(K key) {
        if (key == null)
            return;
        m_Lock.lock();
        try {
            Entry<K, V> e = unsafeGetEntry(key);
            if (e != null) {
                // Zeroing lastReady makes isExpired true for any timeout below the current tick,
                // so the next getAndLoad with a timeout reloads; the value stays and plain get
                // still returns it.
                e.lastReady = 0;
            }
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 仅删除值为空的缓存项。
     * 
     * @param key
     * @return
     */
    public boolean removeNull(K key) {
        if (key == null)
            return false;
        m_Lock.lock();
        try {
            int r = indexOf(key);
            if (r < 0)
                return false;
            Entry<K, V> e = m_Entrys.get(r);
            // isNull looks only at the value field, so an entry never loaded or whose value was
            // detached is removed here too, while loading or modified entries are kept.
            if (!e.isNull()) {
                return false;
            }
            e = m_Entrys.remove(r);
            m_CacheLimit.dec(this, 1);
            e.remove(); // 从LRU中移除
        } finally {
            m_Lock.unlock();
        }
        return true;
    }

    /**
     * 对key的缓存项赋值，不管之前有无缓存项。
     * 
     * @param key
     * @param value
     * @return 旧值
     */
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("key is <null>");
        }
        Entry<K, V> entry;
        m_Lock.lock();
        try {
            // The entry is created if needed and moved to the LRU front under m_Lock, then updated
            // under its own monitor after that lock is released.
            entry = openEntry(key);
            access(entry);
        } finally {
            m_Lock.unlock();
        }
        synchronized (entry) {
            V old = entry.getValue();
            if (old == value)
                return old;
            if (old != null)
                cleanup(entry, 4);
            // recover stores the value strongly, clears any new, pending, dirty or weak mark and
            // stamps lastReady, so the entry counts as freshly loaded.
            entry.recover(value);
            return old;
        }
    }

    /**
     * 强制删除缓存项。
     * 
     * @param key
     * @return
     */
    public V remove(K key) {
        Entry<K, V> entry;
        m_Lock.lock();
        try {
            // Table, limit and LRU are updated under m_Lock; the value is read and offered level-4
            // cleanup afterwards under the entry's monitor, so the returned value is the one seen
            // just before that cleanup.
            int r = indexOf(key);
            if (r < 0)
                return null;
            entry = m_Entrys.remove(r);
            m_CacheLimit.dec(this, 1);
            entry.remove(); // 从LRU中移除
        } finally {
            m_Lock.unlock();
        }
        V v;
        synchronized (entry) {
            v = entry.getValue();
            cleanup(entry, 4);
        }
        return v;
    }

    /**
     * 分离缓存项的值，仅保留其弱引用。
     * 
     * @param key
     * @return
     */
    public V discard(K key) {
        Entry<K, V> entry;
        m_Lock.lock();
        try {
            entry = unsafeGetEntry(key);
            if (entry == null)
                return null;
        } finally {
            m_Lock.unlock();
        }
        V v = null;
        synchronized (entry) {
            // The value is detached only when level-2 cleanup accepts it; a refusal, an empty
            // entry, or a value that asked for reinit returns null and leaves no weak reference.
            v = cleanup(entry, 2);
            if (v != null)
                v = entry.detach();
        }
        return v;
    }

    /**
     * 强制替换缓存值
     * 
     * @param key
     * @param v
     * @return
     */
    public V replace(K key, V v) {
        Entry<K, V> e;
        m_Lock.lock();
        try {
            e = unsafeGetEntry(key);
            if (e == null)
                return null;
            access(e);
        } finally {
            m_Lock.unlock();
        }
        synchronized (e) {
            V old = e.getValue();
            // Only the value field is written; the state mark and lastReady stay as they were and
            // the old value gets no cleanup call.
            e.value = v;
            return old;
        }
    }

    public boolean contains(V v) {
        // Scans a snapshot without m_Lock and compares only strongly held values, so detached
        // values are not found; v must be non-null because v.equals is called.
        SliceArray<Entry<K, V>> ks = m_Entrys.snapshot();
        for (int i = ks.size() - 1; i >= 0; --i) {
            Entry<K, V> e = ks.get(i);
            if (e != null && v.equals(e.value))
                return true;
        }
        return false;
    }

    /**
     * 清理所有已就绪的缓存项，再删除不可达的缓存项。
     */
    public void cleanup() {
        // In OPTION_REACHABLE mode values are only detached. Otherwise each ready entry whose
        // value accepts level-2 cleanup is reinitialized to the new state, whose null referent
        // makes it unreachable, and trim then removes those entries with any other unreachable
        // ones; values that refuse keep their entries.
        int c = size();
        if (0 == c)
            return;
        if (isOption(OPTION_REACHABLE)) {
            detach();
            return;
        }
        long now = System.currentTimeMillis();
        SliceArray<Entry<K, V>> ks = m_Entrys.snapshot();
        for (int i = ks.size() - 1; i >= 0; --i) {
            Entry<K, V> e = ks.get(i);
            if (e != null)
                synchronized (e) {
                    if (e.isReady()) {
                        if (cleanup(e, 2) != null)
                            e.reinit();
                    }
                }
        }
        _Logger.info(new StringBuilder("缓存已标记{name:").append(getName())
                .append(",elapse:").append((System.currentTimeMillis() - now))
                .append(",size:").append(ks.size()).append("}").toString());
        // now try to trim.
        try {
            // If m_Lock is not obtained within two seconds, the reinitialized entries stay in the
            // table until a later trim; an interrupt restores the interrupt flag and aborts.
            if (!m_Lock.tryLock(2, TimeUnit.SECONDS))
                return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AbortException(new StringBuilder("尝试清除缓存时碰到中断")
                    .append(this).toString(), e);
        }
        try {
            trim();
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * 缓存满时调用，triggered为true时可等待GC后再删除不可达的缓存项。
     * 
     * @param triggered
     * @return
     */
    private int cleanup(final boolean triggered) {
        // The returned count depends on the path: the drop in size, detach()'s result, trim's
        // removals, or in the default mode the size before cleanup().
        int r, c = size();
        if (0 == c)
            return 0;
        int count = 0;
        if (isOption(OPTION_REACHABLE)) {
            m_Lock.lock();
            try {
                c = size();
                // Caches under 4096 entries detach every ready value at once.
                if (c < 4096)
                    return detach();
                // Otherwise up to 8 unreachable entries are removed from the LRU tail while the
                // whole list may be scanned; r counts values detached on the way, not removals.
                r = lruDetach(8, 0);
                if (size() < c) {
                    return (c - size());
                }
                count = 0;
                // When nothing was removed but values were detached and GcCleaner.gc() returns
                // true, a triggered call waits up to one second on m_WaitForGc, which releases
                // m_Lock meanwhile, and then trims every unreachable entry.
                if (r > 0 && GcCleaner.gc() && triggered) {
                    _Logger.warn(toString(), new Exception(
                            "可能缓存满触发GC"));
                    try {
                        m_WaitForGc.await(1000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    count = trim(m_Entrys.size());
                }
            } finally {
                m_Lock.unlock();
            }
            return count;
        } else {
            cleanup();
            return c;
        }
    }

    public void removeAll() {
        int s;
        m_Lock.lock();
        try {
            s = size();
            // The table and LRU sentinels are reset under m_Lock and the limit is lowered by the
            // old size; values get no cleanup call.
            m_Entrys.removeAll();
            m_CacheLimit.dec(this, s);
            initLru();
        } finally {
            m_Lock.unlock();
        }
        if (s > 0 && isOption(OPTION_REACHABLE)) {
            _Logger.info(new StringBuilder("（不安全地）清除所有缓存项{name:")
                    .append(getName()).append(",size:").append(s).append("}")
                    .toString());
        }
    }

    /**
     * Caller holds m_Lock. Walks from the LRU tail toward the head, visiting at most maxLru
     * entries (all of them when maxLru < 1) and stopping after toFree removals. Ready values that
     * accept level-2 cleanup are detached and counted in the return; entries already unreachable
     * are unlinked and removed. A value detached in this pass keeps its entry unless a collection
     * clears the referent before the unreachable test.
     */
    private int lruDetach(int toFree, int maxLru) {
        int count = 0, r = 0;
        Entry<K, V> p = m_LruTail.lruBefore; // from tail
        int i = 0;
        if (maxLru < 1)
            maxLru = size();
        // Only the head sentinel has p == p.lruBefore, and a null link also ends the walk.
        while (r < toFree && i < maxLru && (p != null && p != p.lruBefore)) {
            Entry<K, V> e = p;
            p = p.lruBefore;

            if (e.isReady()) {
                synchronized (e) {
                    if (cleanup(e, 2) != null) {
                        if (e.detach() != null)
                            ++count;
                    }
                }
            }
            if (e.isUnreachable()) {
                // The table index is looked up before unlinking; an entry on the LRU list but
                // missing from the table is unlinked and only logged.
                int ii = indexOf(e.key);
                e.remove();
                if (ii >= 0) {
                    m_Entrys.remove(ii);
                    m_CacheLimit.dec(this, 1);
                } else {
                    _Logger.warn(new StringBuilder("LRU-detach有垃圾{name:")
                            .append(getName()).append(",i:").append(i)
                            .append(",key:").append(e.key).append("}")
                            .toString());
                }
                ++r;
            }
            ++i;
        }
        return count;
    }

    /**
     * 重建缓存表，删除所有不可达的缓存项。
     */
    private int trim() {
        // Caller holds m_Lock. Copies the reachable entries into a new array in their existing
        // order, which keeps the sort order, unlinks the unreachable ones from the LRU, then binds
        // m_Entrys to the rebuilt array; the cost is one pass over the whole table.
        int unreachs = 0;
        SliceArray<Entry<K, V>> newlist = new SliceArray<Entry<K, V>>();
        int size = m_Entrys.size();
        for (int i = 0; i < size; i++) {
            Entry<K, V> e = m_Entrys.get(i);
            if (e.isUnreachable()) {
                e.remove();
                ++unreachs;
            } else
                newlist.add(e);
        }
        m_Entrys.bind(newlist);
        m_CacheLimit.dec(this, unreachs);
        // An empty table also resets the sentinel links.
        if (m_Entrys.size() == 0) {
            initLru();
        }
        _Logger.info(new StringBuilder("{action:重建缓存表,before-size:").append(size)
                .append(",unreachs:").append(unreachs).append(",after-trim:")
                .append(this).append("}").toString());
        return unreachs;
    }

    /**
     * 分离已就绪缓存项的值；取得锁时同时把不可达的缓存项移出LRU。
     */
    private int detach() {
        // Still runs when m_Lock is not obtained within two seconds, but then only detaches values
        // and leaves unreachable entries alone. With the lock, unreachable entries are unlinked
        // from the LRU only; they leave the table through trim, which runs here only when more
        // than 10 and more than half of the entries were unreachable.
        int unreachs;
        long now = System.currentTimeMillis();
        boolean lock;
        try {
            lock = m_Lock.tryLock(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AbortException(new StringBuilder("尝试清理缓存时碰到中断")
                    .append(this).toString(), e);
        }
        int count = 0, size = 0;
        try {
            unreachs = 0;
            SliceArray<Entry<K, V>> ks = m_Entrys.snapshot();
            size = ks.size();
            for (int i = ks.size() - 1; i >= 0; --i) {
                Entry<K, V> e = ks.get(i);
                if (e == null)
                    continue;
                if (e.isUnreachable() && lock) { // trim
                    e.remove();
                    ++unreachs;
                } else if (e.isReady()) { // cleanup
                    // Level-3 cleanup; a refusal leaves the value held strongly.
                    synchronized (e) {
                        // for e change when cleanup.
                        if (cleanup(e, 3) != null) {
                            e.detach();
                            ++count;
                        }
                    }
                }
            }
            if ((count > 0 && _InfoEnabled) || _DebugEnabled) {
                _Logger.info(new StringBuilder("{action:分离缓存项,name:")
                        .append(getName()).append(",detachs:").append(count)
                        .append(",unreachs:").append(unreachs).append(",size:")
                        .append(size).append(",elapse:")
                        .append((System.currentTimeMillis() - now)).append("}")
                        .toString());
            }
            // Example: 100 entries with 60 unreachable rebuild the table and return the new size;
            // with 8 unreachable the detached count is returned and those 8 stay in the table.
            if (lock && unreachs > 10 && unreachs > (size / 2)) {
                trim();
                return size();
            }
            return count;
        } finally {
            // Unlocks only when tryLock succeeded.
            if (lock)
                m_Lock.unlock();
        }
    }

    /**
     * 按LRU表扫描，移除不在缓存表中的残留项并输出检查结果。
     */
    private void checking() {
        // Caller holds m_Lock. Walks from the tail at most twice the table size, bounding the walk
        // even if the links never reach the head, and unlinks every entry that is absent from the
        // table or is not the table's entry for its key.
        int i = 0;
        int size = size();
        int remain = 0, over = size * 2;
        Entry<K, V> p = m_LruTail.lruBefore; // from tail
        while (i < over && (p != null && p != p.lruBefore)) {
            Entry<K, V> e = p;
            p = p.lruBefore;
            int r = indexOf(e.getKey());
            if (r < 0 || e != m_Entrys.get(r)) {
                _Logger.warn(new StringBuilder("LRU残留：").append(e).toString());
                ++remain;
                e.remove();
            }
            ++i;
        }
        _Logger.warn(new StringBuilder("{LRU-check:").append(i).append(",remain:")
                .append(remain).append("}").append(this).toString());
    }

    protected Entry<K, V> getHead() {
        return m_LruHead;
    }

    protected Entry<K, V> getTail() {
        return m_LruTail;
    }

    /**
     * Caller holds m_Lock. Returns the table index of the matching entry, or a negative value that
     * openEntry decodes as insertion point -(1 + r); for the String and UniqueKey comparators the
     * binary search result is final.
     */
    protected int indexOf(K key) {
        int r = m_Entrys.binarySearch(m_Comparator, key);
        if (r < 0)
            return r;
        else if (_HashcodeComparator != m_Comparator)
            return r;
        // Hash ordering: search both ways through the run of equal hashes for an equals match.
        // Example: hashes [5,7,7,9], a key with hash 7 equal to neither, search lands on 2; the
        // downward scan stops at index 0 (hash 5), the upward one at 3 (hash 9), and -(1 + 2) = -3
        // places the new key at index 2 inside the run.
        for (int i = r; i >= 0; --i) { // by less
            Entry<K, V> e = m_Entrys.get(i);
            if (e.key.equals(key))
                return i;
            if (0 != m_Comparator.compareTo(e, key))
                break;
        }
        for (int i = r + 1; i < m_Entrys.size(); ++i) { // by great
            Entry<K, V> e = m_Entrys.get(i);
            if (e.key.equals(key))
                return i;
            if (0 != m_Comparator.compareTo(e, key))
                break;
        }
        return -(1 + r);
    }

    protected Entry<K, V> getEntry(K key) {
        m_Lock.lock();
        try {
            return unsafeGetEntry(key);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Requires the caller to hold m_Lock and does not touch the LRU order.
     */
    protected Entry<K, V> unsafeGetEntry(K key) {
        int r = indexOf(key);
        if (r < 0) {
            return null;
        }
        return m_Entrys.get(r);
    }

    /**
     * 子类可提供自己的加载器。
     * 
     * @return
     */
    protected Loader<K, V> internalLoader() {
        // Returning the _loadEntry sentinel makes load call loadEntry(key) instead of a Loader;
        // subclasses may return a real Loader.
        return (Loader<K, V>) _loadEntry;
    }

    protected boolean isFull() {
        // A capacity of 0 disables the limit.
        int max = getMaxCapacity();
        if (max > 0 && size() >= max)
            return true;
        return false;
    }

    /**
     * called by lock.
     * 
     * @param key
     * @return
     */
    protected Entry<K, V> openEntry(final K key) {
        // Caller holds m_Lock. An existing entry is returned without LRU update. When the key is
        // absent and the cache is full, up to three eviction rounds run: OPTION_REACHABLE with
        // OPTION_TIMEOUT_CLEANUP and a positive timeout evicts from the LRU tail, OPTION_REACHABLE
        // alone calls cleanup(true), and the default mode evicts from the tail and checks the LRU
        // on the first round.
        int r = 0, i = 0;
        Entry<K, V> e;
        while (true) {
            r = indexOf(key);
            if (r >= 0) {
                e = m_Entrys.get(r);
                return e;
            }
            if (isFull() && i < 3) {
                if (isOption(OPTION_REACHABLE)) {
                    if (getTimeout() > 0 && isOption(OPTION_TIMEOUT_CLEANUP)) {
                        if (size() > 0x10) {
                            // Example: capacity 100 and size 100 give n = 25, and
                            // lruTrimLess(MAX_VALUE, -25) stops once two unmodified entries are
                            // gone and the cache is no longer full.
                            int n = (size() >> 2);
                            lruTrimLess(Integer.MAX_VALUE, -n);
                        } else
                            lruTrimLess(Integer.MAX_VALUE, 1);
                        if (isFull()) {
                            _Logger.warn(new StringBuilder("LRU表异常")
                                    .append(this).toString());
                            // trim(8) removes at most nine unreachable entries, scanning from the
                            // end of the table.
                            trim(8);
                        }
                    } else {
                        cleanup(true);
                    }
                } else {
                    if (size() > 16)
                        lruTrimLess(Integer.MAX_VALUE, -(size() >> 2));
                    else
                        lruTrimLess(Integer.MAX_VALUE, 1);
                    if (i == 0 && isFull()) {
                        checking();
                    }
                }
                // r is recomputed by indexOf at the top of the loop because eviction shifts table
                // indexes; i counts the rounds.
                r = Integer.MAX_VALUE;
                ++i;
                continue;// try again.
            }
            break;
        }
        // Reached only with r negative, so this throws exactly when the cache is still full after
        // the eviction rounds.
        if (r >= 0 || isFull())
            throw new CacheOverflow(new StringBuilder("缓存满出[").append(r).append("]")
                    .append(this).toString());
        // The limit is raised before the insert and lowered again in finally if creating or
        // inserting the entry throws, keeping inc and dec paired.
        m_CacheLimit.inc(this);
        boolean okay = false;
        try {
            r = -(1 + r);
            // A new entry starts in the new state with lastAccess 0 and linked only to itself; the
            // callers in this class put it on the LRU list through access().
            e = createEntry(key, null);
            m_Entrys.add(r, e);
            okay = true;
        } finally {
            if (!okay)
                m_CacheLimit.dec(this, 1);
        }
        return e;
    }

    /**
     * 统一加载引擎，调用Loader，或调用loadEntry。
     * 
     * @param entry
     * @param loader
     * @param removeFailEntry
     */
    private V load(Entry<K, V> entry, Loader<K, V> loader, boolean removeFailEntry) {
        // Runs the loader for an entry with one thread per entry at a time. Under the entry's
        // monitor it returns early for a present or modified value, rejects a nested load by the
        // same thread, then either claims the entry through pending() or waits for the thread that
        // holds the claim. The claiming thread marks the entry ready in finally whatever the
        // outcome and wakes the waiters.
        K key = entry.key;
        Throwable error = null;
        V v = null;
        synchronized (entry) {
            v = entry.getValue();
            if (v != null)
                return v;
            if (entry.isDirty())
                return v;
            // 检测同一线程内的嵌套加载
            List<Entry<K, V>> alist = m_LoopMark.get();
            // Without this check the nested call would find its own pending mark and wait on
            // itself until the five-minute timeout.
            if (alist != null && alist.contains(entry)) {
                throw new DataAccessException(new StringBuilder("[")
                        .append(getName())
                        .append("]很遗憾的告知你嵌套调用了：")
                        .append(entry)
                        .toString());
            }
            // acquire to load.
            if (!entry.pending()) {
                // 其它线程正在加载，等待其完成
                try {
                    // wait releases the monitor and returns on notifyAll or after 300000 ms; a
                    // value still pending then is an error, otherwise the other thread's result,
                    // possibly null, is returned.
                    entry.wait(5 * 60 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new WrapToDataAccessException(new StringBuilder("[")
                            .append(getName()).append("]加载缓存项被中断：")
                            .append(entry).toString(), e);
                }
                if (entry.isPending())
                    throw new DataAccessException(new StringBuilder("[")
                            .append(getName()).append("]等待缓存项加载未果：")
                            .append(entry).toString());
                else
                    return entry.value;
            }
            if (alist == null) {
                alist = new ArrayList<Entry<K, V>>(2);
                m_LoopMark.set(alist);
            }
            // The entry is recorded for this thread before the loader runs and removed in finally.
            alist.add(entry);
            try {
                m_LoadCount.incrementAndGet();
                // Identity check against the sentinel: loadEntry's Charger is stored only when it
                // is neither null nor the nil charger, and onAfterLoadEntry then runs inside the
                // entry's monitor.
                if (_loadEntry == loader) {
                    Charger<V> c = loadEntry(key);
                    if (c != null && _nilCharger != c) {
                        v = c.value;
                        entry.value = v;
                        onAfterLoadEntry(c, entry);
                    }
                } else {
                    v = loader.load(key);
                    entry.value = v;
                }
            } catch (Throwable e) {
                // fail() turns the pending mark back into new and ready() in finally clears it, so
                // a failed load leaves a ready entry with a null value, which waiters receive.
                error = e;
                entry.fail();
            } finally {
                // Only a new or pending mark is cleared and stamped with lastReady; other states
                // are left.
                entry.ready();
                alist.remove(entry);
                entry.notifyAll();
            }
        }
        // remove-on-fail-load
        if (error != null) {
            // Removal happens after leaving the entry's monitor, so this path does not hold the
            // monitor while taking m_Lock. It removes whatever entry the key maps to at that point
            // and counts the failure; with removeFailEntry false the failed entry stays as a ready
            // null.
            if (removeFailEntry) {
                m_Lock.lock();
                try {
                    int r = indexOf(key);
                    if (r >= 0) {
                        Entry<K, V> en = m_Entrys.remove(r);
                        if (en != null) {
                            m_CacheLimit.dec(this, 1);
                            en.remove(); // 从LRU中移除
                        }
                    } else {
                        _Logger.warn(new StringBuilder("[").append(getName())
                                .append("]缓存项未删除就没了：").append(entry).toString());
                    }
                    ++m_FailCount;
                } finally {
                    m_Lock.unlock();
                }
            }
            // Runtime exceptions propagate unchanged; checked exceptions and errors are wrapped in
            // WrapToDataAccessException.
            if (error instanceof RuntimeException)
                throw (RuntimeException) error;
            throw new WrapToDataAccessException(new StringBuilder("[")
                    .append(getName()).append("]加载缓存项出错：").append(entry)
                    .toString(), error);
        }
        return v;
    }

    /**
     * for access.
     * 
     * @param entry
     */
    protected void access(Entry<K, V> entry) {
        // Takes m_Lock itself, reentrantly when the caller holds it. Stamps lastAccess with the
        // current tick and moves the entry to just after the head, so the tail side holds the
        // least recently accessed entries; idleTrim and lruTrimLess stop at the first recent entry
        // on that basis.
        m_Lock.lock();
        try {
            entry.lastAccess = _clock.getTicker();
            // Unlinking first is needed because addAfter does not unlink from old neighbours; for
            // a new self-linked entry remove changes no other entry.
            entry.remove();
            entry.addAfter(m_LruHead);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * With old given, the copy takes old's place in the LRU list, linked after old before old is
     * unlinked; the table slot is left to the caller.
     */
    protected Entry<K, V> createEntry(K key, Entry<K, V> old) {
        if (old == null) { // from key
            Entry<K, V> n = new Entry<K, V>(key);
            return n;
        }
        Entry<K, V> n = new Entry<K, V>(key, old);
        n.addAfter(old);
        old.remove();
        return n;
    }

    protected Charger<V> loadEntry(K key) {
        // The default yields the nil charger, so load stores nothing and the entry becomes a ready
        // null; subclasses override it to load by key.
        return getNilCharger();
    }

    /**
     * 按level通知缓存值清理；返回null表示缓存值拒绝清理。
     * 
     * @param entry
     * @param level
     */
    protected V cleanup(Entry<K, V> entry, int level) {
        // Every caller in this class holds the entry's monitor. Levels used here: 1 idle sweeps, 2
        // cleanup, discard and lruDetach, 3 detach and lruTrimLess, 4 put and remove. A
        // CacheCleanable answer of -1 refuses, 2 reinitializes the entry to the new state, and any
        // other answer continues like the other value kinds: the dirty mark is cleared and v
        // returned. An exception is logged and treated as a refusal; an empty entry gives null.
        V v = entry.value;
        if (v != null) {
            try {
                if (v instanceof CacheCleanable) {
                    int ret = (((CacheCleanable) v).onCacheCleanup(level));
                    if (-1 == ret)
                        return null;
                    if (2 == ret) {
                        entry.reinit();
                        return v;
                    }
                    // fall through
                } else if (v instanceof Flushable) {
                    ((Flushable) v).flush();
                } else if (v instanceof Cleanable) {
                    ((Cleanable) v).cleanup();
                }
                entry.clean();
                return v;
            } catch (Throwable e) {
                _Logger.error(e.toString(), e);
                return null;
            }
        }
        return v;
    }

    /**
     * Returns key unchanged; subclasses may override it.
     */
    protected K mergeKey(K key, V v) {
        // by override.
        return key;
    }

    /**
     * Called by load after a non-nil Charger's value is stored, with the entry's monitor held.
     */
    protected void onAfterLoadEntry(Charger<V> c, Entry<K, V> n) {
        // by override.
    }

    /**
     * 若k1与k2相等（但不是同一对象）则返回k2，否则返回k1。
     * 
     * @param k1
     * @param k2
     * @return
     */
    protected static <K> K surelyKey(K k1, K k2) {
        // k1 must be non-null unless it is the same object as k2.
        if (k1 == k2)
            return k1;
        if (!k1.equals(k2))
            return k1;
        return k2;
    }

    /**
     * With the POLICY_GC_FORWARD bit, the level is cut to its low 8 bits and passed to each
     * strongly held value that is a GcCleanable. Unless OPTION_NOT_CLEANUPATGC is set, POLICY_LOW
     * and POLICY_CRITICAL trigger cleanup and return; other levels fall through to an idle sweep
     * when a timeout is set.
     */
    @Override
    public void onGcCleanup(int level) {
        if (0 == size())
            return;
        if (POLICY_GC_FORWARD == (POLICY_GC_FORWARD & level)) {
            level = (0xff & level);
            SliceArray<Entry<K, V>> ks = m_Entrys.snapshot();
            for (int i = ks.size() - 1; i >= 0; --i) {
                Entry<K, V> e = ks.get(i);
                if (e == null)
                    continue;
                V v = e.value;
                if (v instanceof GcCleanable) {
                    ((GcCleanable) v).onGcCleanup(level);
                }
            }
        }
        if (!isOption(OPTION_NOT_CLEANUPATGC)) {
            if (POLICY_LOW == level) {
                if (isOption(OPTION_REACHABLE)) {
                    // Under low pressure in OPTION_REACHABLE mode a quarter of the entries from
                    // the LRU tail are visited and at most that many removed; e.g. 1000 entries
                    // give lruDetach(250, 250).
                    int r = (size() >> 2);
                    m_Lock.lock();
                    try {
                        lruDetach(r, r);
                    } finally {
                        m_Lock.unlock();
                    }
                } else {
                    cleanup();
                }
                return;
            } else if (POLICY_CRITICAL == level) {
                cleanup();
                return;
            }
        }
        // at timeout level.
        int t = getTimeout();
        if (t > 0) {
            int ticker = _clock.getTicker();
            // m_LruTail.lastAccess holds the tick of the last idle sweep. Example: timeout 3600,
            // last sweep 1000 and tick 4601 sweep entries last accessed before 1001 and store
            // 4601, so the next sweep waits until after tick 8201.
            if (m_LruTail.lastAccess + t < ticker) {
                idleTrim(ticker - t);
                m_LruTail.lastAccess = _clock.getTicker();
            }
            return;
        }
    }

    /**
     * 尽量清理一些空闲的对象。
     */
    protected int idleTrim(int last) {
        // Walks from the LRU tail, oldest first, while entries were last accessed before last,
        // bounded by the size. In OPTION_REACHABLE mode idle values get level-1 cleanup and are
        // detached if they accept, while unreachable entries are only counted and later removed by
        // trim. Otherwise idle entries get level-1 cleanup and are removed unless still marked
        // modified.
        int idle = _clock.getTicker() - last;
        int count = 0, unreachs = 0;
        long now = System.currentTimeMillis();
        int size = 0, i;
        m_Lock.lock();
        try {
            size = size();
            if (isOption(OPTION_REACHABLE)) {
                i = size;
                for (Entry<K, V> p = m_LruTail.lruBefore, e; p != null
                        && p != p.lruBefore && p.getLastAccess() < last
                        && i > 0; --i) {
                    e = p;
                    p = p.lruBefore;
                    if (isIdle(e, idle)) {
                        synchronized (e) {
                            if (cleanup(e, 1) != null)
                                e.detach();
                        }
                        ++count;
                    } else if (e.isUnreachable()) {
                        ++unreachs;
                    }
                }
            } else {
                i = size;
                for (Entry<K, V> p = m_LruTail.lruBefore, e; p != null
                        && p != p.lruBefore && p.getLastAccess() < last
                        && i > 0; --i) {
                    e = p;
                    p = p.lruBefore;
                    if (isIdle(e, idle)) {
                        synchronized (e) {
                            cleanup(e, 1);
                        }
                        // The dirty mark decides removal: cleanup clears it when the value
                        // accepts, so only a modified value that refused or threw keeps its entry.
                        if (!e.isDirty()) {
                            int r = indexOf(e.key);
                            e.remove();
                            if (r >= 0) {
                                m_Entrys.remove(r);
                                m_CacheLimit.dec(this, 1);
                            } else {
                                _Logger.warn(new StringBuilder(
                                        "LRU-idleTrim有垃圾{name:").append(getName())
                                        .append(",i:").append(i)
                                            .append(",key:").append(e.key)
                                            .append("}").toString());
                            }
                        }
                        // count also includes idle entries kept because they stayed modified.
                        ++count;
                    }
                }

                int maxCapacity = getMaxCapacity();
                // Compacts storage after a large sweep: more than 10 counted, at least half the
                // original size, and the table now under half the capacity or unbounded. Example:
                // size 100, count 60, capacity 1000 and 40 left compacts; size 100 with count 40
                // does not.
                if (count > 10 && (count * 2) >= size
                        && (maxCapacity <= 0 // no limit
                        || m_Entrys.size() < (maxCapacity / 2))) {
                    m_Entrys.trimToSize();
                    if (_InfoEnabled) {
                        _Logger.info(new StringBuilder("移除[")
                                .append(count).append("]项缓存后整理")
                                .append(this).toString());
                    }
                }
            }
        } finally {
            m_Lock.unlock();
        }
        if ((count > 0 && _InfoEnabled) || (_TraceEnabled)) {
            _Logger.info(new StringBuilder(
                    isOption(OPTION_REACHABLE) ? "分离" : "清理")
                    .append("空闲缓存项{name:").append(getName())
                        .append(",t:").append(idle).append(",count:")
                        .append(count).append(",size:").append(size)
                        .append(",ops:").append(getOptions()).append(",elapse:")
                        .append((System.currentTimeMillis() - now)).append("}")
                        .toString());
        }
        // trim(unreachs) runs after m_Lock was released and reacquires it with a two-second
        // tryLock.
        if (unreachs > 0)
            trim(unreachs);
        return count;
    }

    /**
     * 从LRU尾部清除最旧的缓存项，count为负数时，清除到缓存不满即停止。
     * 
     * @param last
     * @param count
     * @return
     */
    private int lruTrimLess(int last, int count) {
        // Evicts from the LRU tail entries last accessed before last, visiting at most size
        // entries. A positive count removes up to count entries; a negative count removes up to
        // its magnitude but stops once at least two are gone and the cache is no longer full.
        // Ready values get level-3 cleanup first, whose result is ignored, and an entry still
        // marked modified afterwards is kept.
        long now = 0;
        // Timing is measured only with info logging on; otherwise now stays 0 and the summary
        // below is skipped.
        if (_InfoEnabled)
            now = System.currentTimeMillis();
        int c = 0, i;
        boolean whileFull;
        if (count < 0) {
            whileFull = true;
            count = (-count);
        } else
            whileFull = false;
        Entry<K, V> e;
        m_Lock.lock();
        try {
            i = size();
            for (Entry<K, V> p = m_LruTail.lruBefore; c < count && p != null
                    && p != p.lruBefore && p.getLastAccess() < last && i > 0; --i) {
                e = p;
                p = p.lruBefore;
                if (e.isReady()) {
                    synchronized (e) {
                        cleanup(e, 3);
                    }
                }
                if (!e.isDirty()) {
                    int r = indexOf(e.key);
                    e.remove(); // detach-lru
                    if (r >= 0) {
                        m_Entrys.remove(r); // remove-entry
                        m_CacheLimit.dec(this, 1);
                        ++c;
                        // c > 1 makes each call remove at least two entries, even when the first
                        // removal already ends the full state.
                        if (c > 1 && whileFull && !isFull())
                            break;
                    } else {
                        _Logger.warn(new StringBuilder("LRU-trim有垃圾{name:")
                                .append(getName()).append(",i:").append(i)
                                .append(",key:").append(e.key).append("}")
                                .toString());
                    }
                }
            }
        } finally {
            m_Lock.unlock();
        }
        if (c > 0 && now > 0) {
            int ms = (int) (System.currentTimeMillis() - now);
            if (ms > 0) {
                if (isOption(OPTION_REACHABLE))
                    _Logger.info(new StringBuilder("不太安全地清除最旧缓存项{name:")
                            .append(getName()).append(",count:").append(c)
                            .append(",la:").append(last).append(",less:")
                            .append(whileFull ? -count : count).append(",i:")
                            .append(i).append(",elapse:").append(ms)
                            .append(",size:").append(size()).append(",get:")
                            .append(m_GetCount).append(",load:")
                            .append(m_LoadCount.get()).append(",fail:")
                            .append(m_FailCount).append(",hit-rate:")
                            .append(getHitRate()).append("}").toString());
                else if (_Logger.isTraceEnabled())
                    _Logger.trace(new StringBuilder("清除最旧缓存项{name:")
                            .append(getName()).append(",count:").append(c)
                            .append(",la:").append(last).append(",less:")
                            .append(whileFull ? -count : count).append(",i:")
                            .append(i).append(",elapse:").append(ms)
                            .append(",size:").append(size()).append(",get:")
                            .append(m_GetCount).append(",load:")
                            .append(m_LoadCount.get()).append(",fail:")
                            .append(m_FailCount).append(",hit-rate:")
                            .append(getHitRate()).append("}").toString());
            }
        }
        return c;
    }

    /**
     * Integer percent of gets that needed no load, (gets - loads) * 100 / gets. Example: 200 gets
     * and 50 loads give 75; the result is 0 when loads are not fewer than gets.
     */
    private int getHitRate() {
        long hits = (m_GetCount - m_LoadCount.get());
        if (hits > 0)
            return (int) (hits * 100 / m_GetCount);
        return 0;
    }

    /**
     * 判断缓存项是否空闲，子类可覆盖。在m_Lock内调用。
     * 
     * @param e
     * @param idle
     * @return
     */
    protected boolean isIdle(final Entry<K, V> e, final int idle) {
        // The default ignores idle and treats every ready entry as idle; idleTrim has already
        // filtered by last access.
        return e.isReady();
    }

    /**
     * Removes unreachable entries scanning from the end of the table, so earlier indexes stay
     * valid after each removal, and stops once more than most are gone, i.e. after most + 1.
     * Returns -1 when m_Lock is not obtained within two seconds; logging happens in finally after
     * the unlock.
     */
    protected int trim(int most) {
        try {
            if (!m_Lock.tryLock(2, TimeUnit.SECONDS)) {
                return -1;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AbortException(new StringBuilder("尝试清除缓存时碰到中断")
                    .append(this).toString(), e);
        }
        long now = System.currentTimeMillis();
        int unreachs = 0, size = 0;
        try {
            size = m_Entrys.size();
            if (unreachs > 10 && unreachs > (size / 2)) {
                unreachs = trim();
                return unreachs;
            }
            for (int i = size - 1; i >= 0 && unreachs <= most; --i) {
                Entry<K, V> e = m_Entrys.get(i);
                if (e.isUnreachable()) {
                    e.remove();
                    m_Entrys.remove(i);
                    m_CacheLimit.dec(this, 1);
                    ++unreachs;
                }
            }
        } finally {
            m_Lock.unlock();
            if (unreachs > 0) {
                _Logger.info(new StringBuilder("已删除不可达的缓存项{name:")
                        .append(getName()).append(",elapse:")
                            .append((System.currentTimeMillis() - now))
                            .append(",unreachs：").append(unreachs).append(",size:")
                            .append(size).append("}").toString());
            } else {
                _Logger.info(new StringBuilder("无不可达的缓存项{name:")
                        .append(getName()).append(",elapse:")
                            .append((System.currentTimeMillis() - now))
                            .append(",size：").append(size).append("}").toString());
            }
        }
        return unreachs;
    }

    /**
     * Creates the entry if missing and returns any value already present; otherwise it runs
     * internalLoader's load, which removes the entry if it throws, and stores v only when loading
     * yields null, under the entry's monitor so a value set concurrently wins.
     */
    public V putIfAbsent(K key, V v) {
        Entry<K, V> n;
        m_Lock.lock();
        try {
            n = openEntry(key);
            access(n);
        } finally {
            m_Lock.unlock();
        }
        V v1;
        v1 = n.getValue();
        if (v1 != null) {
            return v1;
        }
        v1 = load(n, internalLoader(), true);
        if (v1 == null) {
            synchronized (n) { // for set race
                v1 = n.getValue();
                if (v1 == null) {
                    v1 = v;
                    n.value = v1;
                }
            }
        }
        return v1;
    }

    /**
     * 不经加载，直接在值为空时放入v。
     * 
     * @param key
     * @param v
     * @return
     */
    public V putIfAbsentFast(K key, V v) {
        // Same race handling as putIfAbsent without the load: the unsynchronized read serves the
        // common case and the re-check under the monitor settles the race. The state mark and
        // lastReady are left unchanged when v is stored.
        Entry<K, V> n;
        m_Lock.lock();
        try {
            n = openEntry(key);
            access(n);
        } finally {
            m_Lock.unlock();
        }
        V v1;
        v1 = n.getValue(); // fast
        if (v1 != null) {
            return v1;
        }
        synchronized (n) { // for set race
            v1 = n.getValue();
            if (v1 == null) {
                v1 = v;
                n.value = v1;
            }
        }
        return v1;
    }

    /**
     * 若缓存项的key与key相等但不是同一对象，则用新建的缓存项替换并返回null，否则返回该缓存项。
     * 
     * @param key
     * @return
     */
    public Entry<K, V> replaceKey(final K key) {
        // An equal key held by a different object gets a copied entry that takes both the table
        // slot and the LRU position, and the old Entry object is no longer part of the cache.
        // Returns null both for that case and for an absent key.
        m_Lock.lock();
        try {
            int r = indexOf(key);
            if (r < 0)
                return null;
            Entry<K, V> e = m_Entrys.get(r);
            if (e.key != key) {
                Entry<K, V> n = createEntry(key, e);
                m_Entrys.set(r, n);
                e.remove();
                return null;
            }
            return e;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Iterates over a snapshot taken when the iterator is built, so later puts and removals are
     * not seen. next returns null at the end instead of throwing, and may also return null for
     * entries not loaded or whose detached value was collected.
     */
    public Iterator<V> iterator() {
        Iterator<V> it = new Iterator<V>() {
            SliceArray<Entry<K, V>> m_List;
            int m_Pointer;
            {
                m_List = m_Entrys.snapshot();
                m_Pointer = 0;
            }

            @Override
            public boolean hasNext() {
                if (m_Pointer < m_List.size())
                    return true;
                return false;
            }

            @Override
            public V next() {
                if (!hasNext())
                    return null;
                return m_List.get(m_Pointer++).getValue();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("不支持删除操作");
            }
        };
        return it;
    }

    /**
     * Reads m_Entrys without taking m_Lock.
     */
    public List<Entry<K, V>> getEntrys() {
        return m_Entrys.getList(0, m_Entrys.size());
    }

    /**
     * 删除某个缓存项。
     * 
     * @param entry
     * @return
     */
    protected boolean removeEntry(Entry<K, V> entry) {
        // Unlike remove it takes no lock itself; it unlinks the given entry from the LRU and
        // removes whichever table entry has the same key.
        int i = indexOf(entry.key);
        if (i < 0) {
            return false;
        } else {
            entry.remove();
            entry = m_Entrys.remove(i);
            m_CacheLimit.dec(this, 1);
        }
        return true;
    }

    /**
     * 尽量收缩内存占用空间。
     */
    public void trimToSize() {
        m_Lock.lock();
        try {
            m_Entrys.trimToSize();
        } finally {
            m_Lock.unlock();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        String name = getName();
        sb.append("{name:");
        // Falls back to the hex hash code when the name is null; the counters are read without
        // locking.
        if (name == null)
            Misc.toHex(hashCode(), sb);
        else
            sb.append(name);
        sb.append(",ops:");
        Misc.toHex(getOptions(), sb);
        sb.append(",timeout:").append(getTimeout()).append(",max:")
                .append(getMaxCapacity()).append(",entrys:").append(m_Entrys)
                .append(",limit:").append(m_CacheLimit).append(",get:")
                .append(m_GetCount).append(",load:").append(m_LoadCount.get())
                .append(",fail:").append(m_FailCount).append(",hit-rate:")
                .append(getHitRate()).append(",null-timeout:")
                .append(m_NullTimeout).append("}");
        return sb.toString();
    }

    /**
     * entry的value可以是null，referent也可以是null；<br>
     * 值分离后仅由弱引用指向，可被gc回收。
     */
    public static class Entry<K, V> {
        /**
         * Fixed at construction; replaceKey swaps in a new Entry rather than changing a key.
         */
        protected final K key;
        /**
         * Strong value; null while not loaded, loading, detached, or after a load that produced
         * null.
         */
        protected volatile V value;
        /**
         * State mark read by identity: null means the value field is authoritative, _new not yet
         * loaded, _pending being loaded, _dirty modified, and any other WeakReference a detached
         * value that may have been collected.
         */
        volatile WeakReference<V> reference;
        /**
         * Ticks from _clock: lastAccess is set by access() and checkNullTimeout, lastReady by
         * ready() and recover(), and reinit and expire zero lastReady to force expiry.
         */
        int lastAccess, lastReady;
        // nil for <remove> state.
        volatile Entry<K, V> lruBefore, lruAfter;

        /**
         * True when nothing holds a value: the value field is null, no modification is marked, and
         * the reference is null or has no referent. Because _new and _pending have null referents,
         * new, loading, ready-null and collected-detached entries all count, while a detached
         * value still alive does not.
         */
        public boolean isUnreachable() {
            if (value == null && !isDirty()
                    && (reference == null || (reference != null && reference
                            .get() == null)))
                return true;
            return false;
        }

        public boolean isRemovable() {
            // Additionally requires the entry to be off the LRU list, each link being null or
            // pointing to itself.
            if ((lruAfter != null && this != lruAfter)
                    || (lruBefore != null && this != lruBefore)
                    || !isUnreachable())
                return false;
            return true;
        }

        public boolean isNull() {
            // Checks the value field only, so a new entry and a detached one qualify; loading and
            // modified entries do not.
            if (value == null && !isDirty() && !isPending())
                return true;
            return false;
        }

        /**
         * 缓存项为空值且超过secondsOfMaxNullTime秒未访问时，重置为未加载状态。
         * 
         * @param secondsOfMaxNullTime
         * @return
         */
        public boolean checkNullTimeout(int secondsOfMaxNullTime) {
            // Example: lastAccess 500, 600 seconds and tick 1101 reset the entry and restamp
            // lastAccess to 1101; at tick 1100 nothing changes.
            if ((lastAccess + secondsOfMaxNullTime < _clock.getTicker())
                    && isNull()) {
                reference = (WeakReference<V>) _new;
                lastAccess = _clock.getTicker();
                return true;
            }
            return false;
        }

        public boolean isPending() {
            if (_pending == reference)
                return true;
            return false;
        }

        /**
         * entry not-ready and reference is loading.
         */
        protected synchronized boolean pending() {
            // The check and the switch to _pending happen together under the entry's monitor; a
            // loaded-null entry with a null mark can also be claimed, which is how getAndLoad
            // reloads null values.
            if (value == null && (reference == null || _new == reference)) {
                reference = (WeakReference<V>) _pending;
                return true;
            }
            return false;
        }

        /**
         * as entry or value.
         * 
         * @return
         */
        public boolean isReady() {
            // Ready when a value is held or the mark is null or _dirty; new, pending and detached
            // entries are not ready.
            if (value == null && reference != null && _dirty != reference) {
                // _new, _pending, or weak reference.
                return false;
            }
            return true;
        }

        /**
         * 加载结束，标记为就绪。
         */
        protected void ready() {
            // Other marks, such as a dirty or weak reference, are left unchanged and not stamped.
            if (_pending == reference || _new == reference) {
                reference = null;
                lastReady = _clock.getTicker();
            }
        }

        protected void fail() {
            // In load, ready() follows in finally and clears the new mark again.
            if (_pending == reference)
                reference = (WeakReference<V>) _new;
        }

        /**
         * The fast path without the monitor returns a held value, or null for null, new, pending
         * and modified marks. Only a weak reference reaches the synchronized part, which re-checks
         * and either promotes a surviving referent back to a strong, ready value or, if it was
         * collected, marks the entry new so the next load reloads it.
         */
        public V getValue() {
            V v = value;
            if (v != null)
                return v;
            if (reference == null || _new == reference || isPending()
                    || isDirty()) {
                return v;
            }
            synchronized (this) {
                v = value;
                if (v != null)
                    return v;
                if (reference == null || isPending() || isDirty())
                    return v;
                v = reference.get();
                if (v != null) {
                    value = v;
                    reference = null;
                    return v;
                }
                reference = (WeakReference<V>) _new;
                return null;
            }
        }

        /**
         * Changes no state: returns the strong value or whatever the reference still holds, which
         * is null for the sentinel marks.
         */
        public V getValueFast() {
            V v = value;
            if (v != null)
                return v;
            WeakReference<V> r = reference;
            return (r == null ? null : r.get());
        }

        /**
         * as is value.
         */
        public V getUnsafeValue() {
            return value;
        }

        /**
         * Moves the strong value into a fresh WeakReference, after which only references outside
         * the cache keep it alive; modified values are never detached, and the check is repeated
         * under the monitor against concurrent changes.
         */
        public V detach() {
            if (value == null || isDirty())
                return null;
            synchronized (this) {
                V v = value;
                if (v == null || isDirty())
                    return null;
                reference = new WeakReference<V>(v);
                this.value = null;
                return v;
            }
        }

        public boolean isDirty() {
            if (_dirty == reference)
                return true;
            return false;
        }

        /**
         * Stores v and marks the entry modified, so load and the timed reload in getAndLoad skip
         * it until cleanup, clean() or recover() clears the mark; getValue runs first and may
         * revive a detached value.
         */
        public synchronized V setValue(V v) {
            V old = getValue();
            if (old == v)
                return old;
            value = v;
            reference = (WeakReference<V>) _dirty;
            return old;
        }

        /**
         * as force mark for reference-dirty.
         */
        public synchronized void dirty() {
            // Marks modified only when a value exists, fetched with getValue, which may revive a
            // detached one.
            if (_dirty == reference)// mark for dirty.
                return;
            if (getValue() == null)
                return;
            reference = (WeakReference<V>) _dirty;
        }

        /**
         * 清除dirty标记。
         */
        public synchronized void clean() {
            if (_dirty == reference)
                reference = null;
        }

        /**
         * 清除Value对象关联，同时缓存项变得持续过期。
         */
        public V reinit() {
            // Not synchronized itself; the callers in this class run it under the entry's monitor.
            // lastReady 0 makes isExpired true, and the new mark makes the entry unreachable and
            // claimable by pending().
            V v = value;
            value = null;
            reference = (WeakReference<V>) _new;
            lastReady = 0;
            return v;
        }

        /**
         * A fresh entry links only to itself, meaning it is not on the list, and starts in the new
         * state.
         */
        protected Entry(K k) {
            key = k;
            lruBefore = this;
            lruAfter = this;
            reference = (WeakReference<V>) _new;
        }

        protected Entry(Entry<K, V> old) {
            this(old.key, old);
        }

        /**
         * Copies value, reference state and times under key k but starts unlinked (self-pointing);
         * the caller splices it into the LRU chain.
         */
        protected Entry(K k, Entry<K, V> old) {
            key = k;
            value = old.value;
            lruBefore = this;
            lruAfter = this;
            reference = old.reference;
            lastAccess = old.lastAccess;
            lastReady = old.lastReady;
        }

        /** as lruRemove */
        protected void remove() {
            // Splices the entry out and nulls both links, so a second call changes nothing; for a
            // self-linked entry the neighbour updates touch only itself.
            if (lruBefore != null)
                lruBefore.lruAfter = lruAfter;
            if (lruAfter != null)
                lruAfter.lruBefore = lruBefore;
            lruBefore = null;
            lruAfter = null;
        }

        protected void addAfter(Entry<K, V> e) {
            // Links this between e and e's successor without unlinking it from any earlier
            // position, so callers unlink first.
            this.lruBefore = e;
            this.lruAfter = e.lruAfter;
            if (lruBefore != null)
                lruBefore.lruAfter = this;
            if (lruAfter != null)
                lruAfter.lruBefore = this;
        }

        public final Entry<K, V> getBefore() {
            return lruBefore;
        }

        public final Entry<K, V> getAfter() {
            return lruAfter;
        }

        public final K getKey() {
            return key;
        }

        /**
         * 最后访问时刻。
         * 
         * @return
         */
        public int getLastAccess() {
            return this.lastAccess;
        }

        public boolean isExpired(int secondsOfTimeout) {
            // Expired strictly after lastReady + secondsOfTimeout; with lastReady 0 any timeout
            // below the current tick counts as expired.
            if (_clock.getTicker() > (lastReady + secondsOfTimeout))
                return true;
            return false;
        }

        protected void recover(V v) {
            // Also clears a dirty, pending or weak mark, leaving the entry ready with v.
            this.value = v;
            this.reference = null;
            this.lastReady = _clock.getTicker();
        }

        public String toString() {
            // reachable is N for unreachable entries, idel is ticks since the last access, and LRU
            // is Y when linked to a neighbour other than itself.
            return new StringBuilder("{key:").append(key).append(",reachable:")
                    .append(isUnreachable() ? "N" : "Y").append(",idel:")
                    .append((_clock.getTicker() - lastAccess)).append(",ready:")
                    .append(lastReady).append(",LRU:")
                    .append(lruAfter != null && this != lruAfter ? "Y" : "N")
                    .append("}").toString();
        }
    }

    /**
     * as cache-callback-loadEntry-return-obj.
     */
    static public class Charger<V> {
        /**
         * Lets loadEntry tell no value, given as null or the nil charger, apart from a loaded
         * value, including a loaded null wrapped in a Charger of its own.
         */
        public final V value;

        public Charger(V v) {
            this.value = v;
        }
    }

    /**
     * @return 表示loadEntry未加载到值的Charger
     */
    static public <V> Charger<V> getNilCharger() {
        return (Charger<V>) _nilCharger;
    }

    /**
     * load runs while the calling thread holds the entry's monitor, and a thrown exception makes
     * load remove the entry when removeFailEntry is set.
     */
    public interface Loader<K, V> {
        /**
         * @param key
         * @return return null is ok.
         */
        public V load(K key);
    }
}
