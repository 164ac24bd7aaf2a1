/*
 * Adds dirty tracking and versions on top of the generic Cache: entries are EntryExt objects
 * holding a version string, and saveEntry is the hook through which a dirty entry is written and
 * cleaned. Writes start from flush over all entries, flush of one key, cleanup, or maybeNew when
 * putUpdating fills an entry that held no value; when a Flusher is set, flushed and updated
 * entries are handed to it instead of saved inline. Locking has two levels: the cache lock guards
 * lookup and entry creation, then each entry's monitor guards its value and save. checkVersion,
 * discard and updateVersion use the version to judge a cached value against a given version.
 */
package com.norsato.tern.ext;

import com.norsato.tern.exception.CacheOverflow;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.version.VersionTag;

import java.util.concurrent.locks.Lock;

/**
 * 带刷新的缓存，提供可扩展的刷新操作。
 * <p>
 * 脏是指对象的属性有改变，未做刷新。
 * </p>
 * <p>
 * 刷新动作触发：1、显式flush调用；2、{@linkplain #maybeNew(EntryExt)}。
 * </p>
 *
 * @see Entry
 * @see EntryExt
 */
public class CacheFlusher<K, V> extends Cache<K, V> implements Flushable {

    /**
     * Compared by reference in discard and checkVersion, so an entry holding this literal is
     * treated as mid-save.
     */
    public static final String VERSION_UPDATING = "...";

    /**
     * 带版本的缓存项的值。
     */
    public static class ChargerExt<V> extends Charger<V> {
        /**
         * Fixed at construction; the cache copies it onto the entry after loading.
         */
        public final String version;

        /**
         * 构造一个带版本的缓存项的值。
         *
         * @param value   缓存项的值。
         * @param version 缓存项的值的版本。
         */
        public ChargerExt(V value, String version) {
            super(value);
            this.version = version;
        }
    }

    /**
     * 带版本的缓存项。
     */
    protected class EntryExt extends Entry<K, V> implements Flushable {

        /**
         * 缓存值的版本。
         */
        volatile String version;

        /**
         * 构造一个带版本的缓存项。
         *
         * @param src
         */
        protected EntryExt(EntryExt src) {
            super(src);
            // Copies the version so the copy keeps the source's saved state.
            version = src.version;
        }

        protected EntryExt(K keyArg) {
            super(keyArg);
        }

        protected EntryExt(K keyArg, EntryExt src) {
            super(keyArg, src);
            // Keeps the source's version when the entry is re-created under another key.
            version = src.version;
        }

        /**
         * 设置缓存值的版本。
         *
         * @param version
         */
        public final void setVersion(String version) {
            this.version = version;
        }

        /**
         * 获得缓存值的版本。
         */
        public final String getVersion() {
            return version;
        }

        /**
         * 内部实现的刷新。
         */
        public void flush() {
            // The check outside the monitor is repeated by the shown saveEntry implementations
            // inside it, so an entry cleaned in between is not saved.
            if (isDirty()) {
                synchronized (this) {
                    saveEntry(this);
                }
            }
        }

        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(getKey().toString()).append("/").append(version);
            return buf.toString();
        }
    }

    /**
     * Null means saves run inline in flush(K, V); transient, so it is not serialized with the
     * cache.
     */
    transient Flusher m_Flusher;

    /**
     * 设置刷新处理器
     */
    public synchronized void setFlusher(Flusher flusher) {
        m_Flusher = flusher;
    }

    /**
     * 构造缓存。
     *
     * @param maxSize
     */
    @Deprecated
    public CacheFlusher(final int maxSize) {
        this(null, maxSize);
    }

    public CacheFlusher(Class<K> keyClazz, final int maxSize) {
        super(keyClazz, maxSize, null);
        // Sets option 536870912, which discard and checkVersion test, and a timeout of 600 on the
        // base cache.
        setOptions(536870912);
        setTimeout(600);
    }

    /**
     * Flush缓存所有的脏的Entry。
     */
    public void flush() {
        int count = 0;
        final Lock lock = getLock();
        lock.lock();
        final long now = System.currentTimeMillis();
        try {
            // 倒序。
            for (int i = m_Entrys.size() - 1; i >= 0; i--) {
                Entry<K, V> e = m_Entrys.get(i);
                if (e.isDirty()) {
                    // Each dirty entry is saved under both the cache lock and its own monitor;
                    // count reports how many were dirty.
                    synchronized (e) {
                        saveEntry(e);
                        count++;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        if (_TraceEnabled) {
            _Logger.trace(toString() + " => flush done(" + count + "/" + size() + ") use up(ms) "
                    + (System.currentTimeMillis() - now));
        }
    }

    /**
     * 刷新。
     *
     * @param value
     * @return
     */
    public boolean flush(K key, V value) {
        if (value == null) {
            throw new NullPointerException("param 'value' is null");
        }
        final Lock lock = getLock();
        lock.lock();
        EntryExt e = null;
        try {
            // Only the lookup holds the cache lock; setting the value and saving hold just the
            // entry monitor, so other keys are not blocked.
            e = (EntryExt) openEntry(key);
            access(e);
        } finally {
            lock.unlock();
        }
        synchronized (e) {
            V old = e.setValue(value);
            // A clean entry after setValue counts as success without saving.
            if (!e.isDirty()) {
                if (_Logger.isWarnEnabled()) {
                    _Logger.warn("Ignore flush operation,object not changed " + key + " => " + value);
                }
                return true;
            }
            if (old != value && _Logger.isWarnEnabled()) {
                _Logger.warn("Flush/Replace instance on cache " + key + ": " + old + " => " + value);
            }
            // Without a Flusher the result is saveEntry's; with one the entry is handed off and
            // true is returned.
            if (m_Flusher == null) {
                return saveEntry(e);
            }
        }
        // Called outside the entry monitor, so the Flusher does not run while holding it.
        m_Flusher.flush(e);
        return true;
    }

    /**
     * Maybe new object, fluses the object immediately.
     */
    protected void maybeNew(EntryExt entry) {
        saveEntry(entry);
    }

    public void cleanup() {
        final Lock lock = getLock();
        lock.lock();
        try {
            // Flushes under the cache lock before the base cleanup, so dirty entries are saved
            // first.
            flush();
            super.cleanup();
        } finally {
            lock.unlock();
        }
    }

    public boolean putUpdating(K key, V value) {
        if (value == null) {
            throw new NullPointerException("param 'value' is null");
        }
        final Lock lock = getLock();
        lock.lock();
        EntryExt entry = null;
        try {
            entry = (EntryExt) openEntry(key);
            access(entry);
        } catch (CacheOverflow e) {
            _Logger.warn(key.toString(), e);
            return false;
        } finally {
            lock.unlock();
        }
        V old;
        synchronized (entry) {
            old = entry.setValue(value);
            entry.dirty();
            // True when the entry held no value before; e.g. the first putUpdating for a key not
            // yet cached.
            boolean isMaybeNew = (old == null && old != value);
            if (isMaybeNew) {
                try {
                    maybeNew(entry);
                    if (_TraceEnabled) {
                        _Logger.trace("Maybe new object: " + entry);
                    }
                } catch (Throwable ex) {
                    _Logger.error(ex.getMessage(), ex);
                }
            }
        }
        if (m_Flusher != null) {
            m_Flusher.mark(entry);
        }
        if (_Logger.isDebugEnabled() && old != null && value != old) {
            _Logger.debug("Update/replace instance on cache " + key + ": " + (old == null ? 0 : old.hashCode()) + " => "
                    + (value == null ? 0 : value.hashCode()));
        }
        return true;
    }

    public boolean removeUpdating(K key) {
        return clean(key);
    }

    /**
     * 清理。
     *
     * @return
     */
    public boolean clean(K key) {
        m_Lock.lock();
        EntryExt e;
        try {
            // False when the key is absent or already clean; clean itself runs after the cache
            // lock is released.
            if ((e = (EntryExt) getEntry(key)) == null || !e.isDirty()) {
                return false;
            }
        } finally {
            m_Lock.unlock();
        }
        e.clean();
        return true;
    }

    public boolean isDirty(K key) {
        // Reads without taking the cache lock.
        EntryExt e = (EntryExt) getEntry(key);
        return e != null && e.isDirty();
    }

    public V discard(K key, String leastSurVersion) {
        m_Lock.lock();
        EntryExt e;
        try {
            if ((e = (EntryExt) unsafeGetEntry(key)) == null) {
                return null;
            }
        } finally {
            m_Lock.unlock();
        }
        synchronized (e) {
            // With a null leastSurVersion the version checks are skipped; otherwise an entry
            // mid-save or already at that version is kept and null returned.
            if (leastSurVersion != null) {
                final String version = e.getVersion();
                // 当前缓存是残废无效
                if (VERSION_UPDATING == version) {
                    return null;
                }
                if (leastSurVersion.equals(version)) {
                    // 当前和现有版本一致，无需删除。
                    return null;
                }
            }
            // Under option 536870912 the entry is detached whatever its dirty state; otherwise
            // only a clean entry is reset and a dirty one is kept.
            if (isOption(536870912)) {
                return e.detach();
            }
            if (!e.isDirty()) {
                return e.reinit();
            }
        }
        return null;
    }

    public V checkVersion(K key, String version) {
        m_Lock.lock();
        EntryExt e;
        try {
            if ((e = (EntryExt) unsafeGetEntry(key)) == null || e.isUnreachable()) {
                return null;
            }
        } finally {
            m_Lock.unlock();
        }
        synchronized (e) {
            if (e.isDirty()) {
                // 当前缓存脏。
                return null;
            }
            final String entryVersion = e.getVersion();
            if (VERSION_UPDATING == entryVersion) {
                // 当前缓存是残废无效
                return null;
            }
            if (isOption(536870912)) {
                int nRet = VersionTag.compareVersion(version, entryVersion);
                // 版本不比现有的新，不应该通知。
                if (1 != nRet) {
                    return null;
                }
                // A non-null result thus means the given version is newer than the cached one.
                return e.getValueFast();
            }
            if (!e.isDirty()) {
                // Without option 536870912 the clean entry is reset and null returned.
                e.reinit();
            }
        }
        return null;
    }

    public V updateVersion(K key, String version) {
        // A null version leaves any entry unchanged.
        if (version == null) {
            return null;
        }
        EntryExt e = (EntryExt) getEntry(key);
        V v = null;
        // Only an entry holding a value gets the new version; the value, or null, is returned.
        if (e != null && (v = e.getValue()) != null) {
            e.setVersion(version);
        }
        return v;
    }

    protected EntryExt createEntry(K keyArg, Entry<K, V> entry) {
        if (null == entry) {
            return new EntryExt(keyArg);
        }
        EntryExt e = new EntryExt(keyArg, (EntryExt) entry);
        // A dirty entry re-created from an old one is marked again so the Flusher also tracks the
        // new object.
        if (e.isDirty() && m_Flusher != null) {
            m_Flusher.mark(e);
        }
        return e;
    }

    /**
     * The base only clears the dirty flag; subclasses override this to write the value.
     */
    protected boolean saveEntry(Entry<K, V> entry) {
        if (!entry.isDirty()) {
            return false;
        }
        entry.clean();
        return true;
    }

    protected V cleanup(Entry<K, V> entry, int level) {
        saveEntry(entry);
        // Returns the value only if the entry is clean after the save, else null.
        return entry.isDirty() ? null : entry.getUnsafeValue();
    }

    public String getVersion(K key) {
        EntryExt e = (EntryExt) getEntry(key);
        return e != null ? e.getVersion() : null;
    }
}
