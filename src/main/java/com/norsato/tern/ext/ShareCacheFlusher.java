/*
 * Shares one cache of Persistent objects among registered persisters, keyed by a string that
 * UniteId parses into a type and an id. loadEntry picks the persister whose name matches that
 * type, loads through innerLoad and lets a listener value react, and onAfterLoadEntry then copies
 * the loaded version into the entry. saveEntry writes dirty entries through innerSave, and
 * maybeNew creates dirty entries through innerNew. Both store the version the persister returns on
 * the entry, so entry versions follow what each persister last wrote.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.UniteId;
import com.norsato.tern.util.Cache;

import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 共享数据缓存
 */
public class ShareCacheFlusher extends CacheFlusher<String, Persistent> {

    /**
     * Registered persisters, searched in order by getPersister; the copy-on-write list lets
     * lookups iterate without locking while register adds.
     */
    private CopyOnWriteArrayList<AbstractPersister<? extends Persistent>> persisters = new CopyOnWriteArrayList<AbstractPersister<? extends Persistent>>();

    public ShareCacheFlusher() {
        super(null, Cache.DEFAULT_CAPACITY);
    }

    public ShareCacheFlusher(int size) {
        super(size);
    }

    public void register(AbstractPersister<? extends Persistent> persister) {
        String name = persister.getName();

        if (null == name || 0 == name.length()) {
            throw new IllegalArgumentException("要注册的持久器没有持久对象类型名：" + persister);
        }

        // Duplicates are detected by equals on the persister, not by name; getPersister returns
        // the first registered match for a name.
        if (!persisters.addIfAbsent(persister)) {
            throw new IllegalArgumentException("已有重复的持久器：" + persister + " => " + name);
        }
    }

    /**
     * Linear search by exact name; with nullable false a miss throws NoSuchElementException
     * instead of returning null.
     */
    @SuppressWarnings("unchecked")
    public AbstractPersister<Persistent> getPersister(String persistentName,
            boolean nullable) {

        for (AbstractPersister<?> p : persisters) {
            if (persistentName.equals(p.getName())) {
                return (AbstractPersister<Persistent>) p;
            }
        }

        if (nullable) {
            return null;
        }

        throw new NoSuchElementException("没找到持久器：" + persistentName);
    }

    @Override
    protected Cache.Charger<Persistent> loadEntry(String cacheId) {
        // The cache key is parsed as a UniteId whose type selects the persister; an unknown type
        // or a null load result yields the nil charger rather than an error.
        UniteId id = UniteId.valueOf(cacheId);
        AbstractPersister<Persistent> persister = getPersister(id.getType(),
                true);
        if (null == persister) {
            return this.getNilCharger();
        }

        ChargerExt<Persistent> ext = persister.innerLoad(id);

        if (null == ext) {
            return this.getNilCharger();
        }

        // A loaded value that is a PersistentListener is told its persister, id and version before
        // the charger is returned.
        Persistent persistent = ext.value;
        if (persistent instanceof PersistentListener) {
            PersistentListener listener = (PersistentListener) persistent;
            listener.onAfterReflect(persister, id, ext.version);
        }

        return ext;
    }

    @Override
    protected void onAfterLoadEntry(Cache.Charger<Persistent> charger, Cache.Entry<String, Persistent> entry) {

        // Only non-empty loads carry a version; the casts rely on loadEntry returning a ChargerExt
        // and on the entry being an EntryExt.
        if (null != charger && null != charger.value) {
            // 非空加载
            ChargerExt chargerExt = (ChargerExt) charger;
            EntryExt entryExt = (EntryExt) entry;
            entryExt.setVersion(chargerExt.version);
        }
    }

    @Override
    protected boolean saveEntry(Cache.Entry<String, Persistent> entry) {
        // Returns false for clean entries so nothing is written; a dirty entry with a null value
        // is only cleaned and still counted as saved.
        if (!entry.isDirty()) {
            if (_TraceEnabled) {
                _Logger.trace("not changed:" + entry);
            }
            return false;
        }

        Persistent e = entry.getValue();

        if (null == e) {
            _Logger.warn(entry + " is value null.");
            entry.clean();
            return true;
        }

        EntryExt entryExt = (EntryExt) entry;
        String name = UniteId.getType(entry.getKey());
        AbstractPersister<Persistent> persister = getPersister(name, false);
        // The entry holds the updating marker until innerSave returns its new version; if
        // innerSave throws, clean is not reached, so the entry stays dirty with the marker.
        entryExt.setVersion(PersisterCache.VERSION_UPDATING);

        PersistentListener onPersistenceListener = null;
        if (e instanceof PersistentListener) {
            onPersistenceListener = (PersistentListener) e;
            onPersistenceListener.onBeforePersistence(persister);
        }

        String version = persister.innerSave(e);
        entryExt.setVersion(version);

        if (null != onPersistenceListener) {
            // Listener failures after the save are logged and do not stop the entry from being
            // cleaned.
            try {
                onPersistenceListener
                        .onAfterPersistence(persister, entryExt.getVersion());
            } catch (Exception ex) {
                _Logger.error("onAfterPersistence failed:"
                        + onPersistenceListener, ex);
            }
        }

        if (_TraceEnabled) {
            _Logger.trace("save(" + version + ") " + entry);
        }

        entry.clean();
        return true;
    }

    /**
     * Prefers the id from the value's own persistence id, and falls back to the given id when the
     * value or its persistence id is null.
     */
    protected String mergeKey(String id, Persistent e) {

        if (null == e) {
            return id;
        }

        UniteId uniteId = e.getPersistenceId();
        if (null != uniteId) {
            return uniteId.getId();
        }

        return id;
    }

    @Override
    protected void maybeNew(CacheFlusher<String, Persistent>.EntryExt entryExt) {
        // Clean entries are skipped; a dirty one is created through innerNew, and the version that
        // innerNew returns is stored on the entry.
        if (!entryExt.isDirty()) {
            if (_TraceEnabled) {
                _Logger.trace("not dirty:" + entryExt);
            }
            return;
        }

        Persistent e = entryExt.getValue();
        String name = UniteId.getType(entryExt.getKey());
        AbstractPersister<Persistent> persister = getPersister(name, false);
        String version = persister.innerNew(e);

        entryExt.setVersion(version);
    }

}
