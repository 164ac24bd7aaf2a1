/*
 * Keeps indexed documents in a persistent big-array map behind an expiring cache, and can log each
 * change in a second map keyed by time granule and document key. Changes arrive through
 * updateDocument or removeDocument, which take a new version via nextVersion and then move the log
 * entry via updateLately. reindex later walks that log for a date range and passes each surviving
 * document to updateElement, while rebuildLately regenerates the log from the stored documents. A
 * primary-key map can be opened or dropped at run time, and listings from getDocuments route every
 * item through the cache via PassCacheWrap.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.CacheOverflow;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.util.Timepoint;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/**
 * @计划 轻型索引器，文档经缓存读取。
 */
public class LightSearcher extends ArraySearcher {

    /**
     * Shared clock that turns the current time, or a given millisecond value, into an integer time
     * granule; every Lately entry and document time in this class comes from it.
     */
    public static final Timepoint _Timepoint = Timepoint.getInstance(2);// 索引器时间颗粒

    // 辅助功能，记录索引发生变更的元素。
    public static final class Lately {
        /**
         * Granule of the change; with key it forms the sort key of the change log.
         */
        public final int time;// 时间颗粒
        public final String key;
        public final String version;

        /**
         * Stamps the entry with the current granule.
         */
        public Lately(String id, String version) {
            this(_Timepoint.getTimepoint(), id, version);
        }

        public Lately(int time, String id, String version) {
            this.key = id;
            this.version = version;
            this.time = time;
        }

        /**
         * Builds a range bound for reindex with only the granule set and key and version left
         * null; a null date gives a null bound.
         */
        public static Lately valueOf(Date date) {
            if (null == date) {
                return null;
            }
            return new Lately(_Timepoint.getTimepoint(date.getTime()), null, null);
        }

        @Override
        public String toString() {
            return new StringBuilder().append("{t:").append(time).append(",k:").append(key).append(",v:")
                    .append(version).append("}").toString();
        }
    }

    /**
     * Orders log entries with null first, then by granule, then by key via Misc.compareTo: (3,"a")
     * sorts before (3,"b"), and (2,x) against (5,y) gives 2-5 = -3. compareTo is the same
     * ordering, used for lookups with an entry-shaped key.
     */
    protected static final ComparatorExt<Lately, Lately> _LatelyComparator = new ComparatorExt<Lately, Lately>() {
        public int compare(Lately o1, Lately o2) {
            if (o1 == o2) {
                return 0;
            }
            if (null == o1) {
                return -1;
            }
            if (null == o2) {
                return 1;
            }
            if (o1.time == o2.time) {
                return Misc.compareTo(o1.key, o2.key);
            }
            return o1.time - o2.time;
        }

        public int compareTo(Lately element, Lately key) {
            return compare(element, key);
        }
    };

    /**
     * Persists Lately under the columns t (int granule), k and v (strings); toMapped and
     * fromMapped must use the same three names.
     */
    protected static final Mapper<Lately> _LatelyMapper = new AbstractMapper<Lately>(Metadata.valueOf(Lately.class,
            new Metaitem[] { Metaitem.valueOf(Metatype.INT32, "t"), Metaitem.valueOf(Metatype.STRING, "k"),
                    Metaitem.valueOf(Metatype.STRING, "v") })) {

        @Override
        public void toMapped(Lately object, Mapped mapped) {
            mapped.put("t", Variant.valueOf(object.time));
            mapped.put("k", Variant.valueOf(object.key));
            mapped.put("v", Variant.valueOf(object.version));
        }

        @Override
        public Lately fromMapped(Mapped mapped) {
            return new Lately(mapped.get("t").getInt(), mapped.get("k").getString(), Variant.getString(mapped
                    .get("v")));
        }

    };

    /**
     * Expiring cache in front of m_Document; its loadEntry reads the store and answers an absent
     * key with the nil charger.
     */
    protected Cache<String, Document> m_DocumentCache;
    /**
     * Persistent store of all documents, keyed by document key.
     */
    protected BigArrayMap<String, Document> m_Document;
    /**
     * Change log in which each entry is both key and value, ordered by _LatelyComparator.
     */
    protected BigArrayMap<Lately, Lately> m_Lately;
    /**
     * Loader used by openDocument; unlike loadEntry it builds a new Document for a key that is not
     * stored.
     */
    protected Cache.Loader<String, Document> m_DocumentOpener;
    /**
     * Node id derived from the server id; nextVersion passes it to VersionTags.next.
     */
    protected String m_NodeId;
    /**
     * When false, updateLately only stamps the document time and writes nothing to m_Lately.
     */
    protected boolean m_LatelyEnabled;
    /**
     * Primary-key relations ordered by keyword, null while primary keys are not supported; only
     * setPrimaryKeySupported assigns it, and readers copy it to a local first.
     */
    protected BigArrayMap<String, PkRelation> m_PrimaryKeys;
    protected final BigArrayFactory m_Factory;

    /**
     * Opens both maps under the "_" + name + "/__cow" directory. Logging counts as enabled only if
     * the change log already holds entries, so a fresh searcher starts with it off until
     * setEnableLately or rebuildLately. The cache timeout is set to 60*5 = 300.
     */
    public LightSearcher(String name, BigArrayFactory factory, int serverId) throws IOException {
        super(factory, "_" + name, true);
        m_Factory = factory;
        m_Name = name;
        m_NodeId = VersionTag.getNodeId(serverId);
        m_Document = factory.openBigArrayMap(Document.MAPPER, Document._DocumentComparator, "_" + name
                + "/__cow/doc", "doc");
        m_Lately = factory.openBigArrayMap(_LatelyMapper, _LatelyComparator, "_" + name + "/__cow/lately",
                "lately");
        m_LatelyEnabled = m_Lately.bigSize() > 0;
        m_DocumentCache = new Cache<String, Document>(String.class, 1074741824, "docs") {
            @Override
            protected Cache.Charger<Document> loadEntry(String key) {
                Document doc = m_Document.get(key);
                if (doc == null) {
                    return getNilCharger();
                }
                return new Charger<Document>(doc);
            }
        };
        m_DocumentCache.setTimeout(60 * 5);
        m_DocumentOpener = new Cache.Loader<String, Document>() {
            @Override
            public Document load(String key) {
                Document doc = m_Document.get(key);
                if (doc == null) {
                    doc = new Document(key);
                }
                return doc;
            }
        };
    }

    public String getNodeId() {
        return m_NodeId;
    }

    /**
     * Synchronized so two callers cannot both open the map. Enabling is a no-op when the map is
     * already open, and an IOException is rethrown as WrapToDataAccessException with the field
     * unchanged. Disabling clears the field first, so getPrimaryKeys stops returning the map
     * before it is cleaned up.
     */
    public synchronized void setPrimaryKeySupported(boolean supported) {
        BigArrayMap<String, PkRelation> obj = m_PrimaryKeys;

        if (supported) {
            if (obj != null) {
                return;
            }

            try {
                obj = m_Factory.openBigArrayMap(new IndexPkRelationMapper(), PkRelation.COMP_KEYWORD, "_"
                        + getName() + "/__cow/pk", "pk");
            } catch (IOException e) {
                throw new WrapToDataAccessException(e);
            }

            // 提交
            m_PrimaryKeys = obj;
        } else {
            if (obj == null) {
                return;
            }

            // 提交
            m_PrimaryKeys = null;

            obj.cleanup();
        }
    }

    // 仅当文档内容有变更时才更新版本、时间颗粒并保存
    @Override
    protected Document updateDocument(Document doc, IndexElement elt, String keywords) {
        // doc.change reports whether anything differed, and only then are the version, granule and
        // stored copy updated; updateLately runs before the write so the stored copy carries the
        // new granule.
        if (doc.change(elt, keywords)) {
            nextVersion(doc, false);
            updateLately(doc);
            m_Document.update(doc.getKey(), doc);
        }
        return doc;
    }

    /**
     * Passes the level to the parent and to every owned structure; m_PrimaryKeys is read once into
     * a local so a concurrent disable cannot null it between the check and the call.
     */
    @Override
    public void onGcCleanup(int nLeve) {
        super.onGcCleanup(nLeve);
        m_Lately.onGcCleanup(nLeve);
        m_Document.onGcCleanup(nLeve);
        m_DocumentCache.onGcCleanup(nLeve);

        BigArrayMap<String, PkRelation> obj = m_PrimaryKeys;
        if (obj != null) {
            obj.onGcCleanup(nLeve);
        }
    }

    /**
     * Same fan-out as onGcCleanup for a full cleanup; reindex calls it to free memory before a
     * retry.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        m_Lately.cleanup();
        m_Document.cleanup();
        m_DocumentCache.cleanup();

        BigArrayMap<String, PkRelation> obj = m_PrimaryKeys;
        if (obj != null) {
            obj.cleanup();
        }
    }

    /**
     * Takes the next version for this node from the previous one; removed marks a deletion
     * version.
     */
    protected void nextVersion(Document doc, boolean removed) {
        doc.m_DocVersion = VersionTags.next(getNodeId(), doc.m_DocVersion, removed);
    }

    /**
     * Moves the document's log entry to the current granule. A time of 0 means no entry yet, so
     * one is added; the same granule updates the entry in place; otherwise the old entry is
     * replaced, so stored time 5 and current granule 7 turn (5,key) into (7,key). The granule is
     * stamped on the document even while logging is off.
     */
    protected void updateLately(Document doc) {
        final int newTime = _Timepoint.getTimepoint();
        // 在记录最近活动的同时，更新时间颗粒
        if (isLatelyEnabled()) {
            if (doc.getTime() == 0) {
                Lately log = new Lately(newTime, doc.getKey(), doc.getPersistenceVersion());
                m_Lately.update(log, log);
            } else {
                Lately oldLatly = new Lately(doc.getTime(), doc.getKey(), doc.getPersistenceVersion());

                if (newTime == doc.getTime()) {
                    m_Lately.update(oldLatly, oldLatly);
                } else {
                    Lately newLatly = new Lately(newTime, doc.getKey(), doc.getPersistenceVersion());
                    m_Lately.replace(oldLatly, newLatly, newLatly);
                }
            }
        }
        doc.m_DocTime = newTime;// 更新本地文档时间颗粒
    }

    /**
     * Loads through m_DocumentOpener, which builds an empty Document for a key that is not stored.
     */
    @Override
    public Document openDocument(String docKey) {
        return m_DocumentCache.getAndLoad(docKey, m_DocumentOpener);
    }

    /**
     * Loads through the cache's own loadEntry, which answers an unknown key with the nil charger
     * instead of creating a document.
     */
    @Override
    public Document getDocument(String key) {
        return m_DocumentCache.getHintLoad(key);
    }

    /**
     * Tries the cache first and falls back to reading m_Document itself; null when neither holds
     * the key.
     */
    public Document getDocumentDirect(String key) {
        Document doc = m_DocumentCache.get(key);
        if (doc == null) {
            doc = m_Document.get(key);
        }
        return doc;
    }

    /**
     * Evicts the cached copy before removing the stored one. A removed document gets a deletion
     * version and a fresh log entry, so a later reindex over this period visits the key, finds no
     * document through getDocumentDirect and skips it.
     */
    @Override
    protected void removeDocument(String docKey) {
        m_DocumentCache.remove(docKey);
        Document doc = m_Document.remove(docKey);
        if (doc != null) {
            nextVersion(doc, true);
            updateLately(doc);
        }
    }

    /**
     * Lists every stored document, with each item routed through the cache by passCache.
     */
    @Override
    protected ResultPage<Document> getDocuments() {
        return passCache(m_Document.getListable());
    }

    @Override
    protected BigArrayMap<String, PkRelation> getPrimaryKeys() {
        return m_PrimaryKeys;
    }

    /**
     * Passes to updateElement every document whose log entry lies between the granules of begin
     * and end. markReindexing rejects a second concurrent run with BusyException and is reset in
     * the finally block. Interruption is checked once per entry and ends the run with
     * AbortException.
     */
    public void reindex(final Date begin, final Date end) {
        final Lately lastly = Lately.valueOf(begin);
        final Lately latest = Lately.valueOf(end);

        if (!markReindexing(true)) {
            throw new BusyException("\u5df2\u5728\u91cd\u7d22\u5f15\u4e2d");
        }

        // Declared outside the try so the closing log line can report how many entries were
        // walked.
        long i;
        try {
            BigListable<Lately> ls = m_Lately.searchRange(lastly, latest);
            for (i = 0; i < ls.bigSize(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new AbortException("\u91cd\u7d22\u5f15\u4e2d\u65ad\uff1a" + Thread.currentThread());
                }
                Lately l = ls.get(i);
                if (l == null) {
                    continue;
                }
                Document c = getDocumentDirect(l.key);
                if (c == null) {
                    continue;
                }

                // On OverloadException all structures are cleaned, GcCleaner.waitFor(5000L) is
                // called, and the update is retried once; on CacheOverflow it cleans and retries
                // at once. A second failure propagates and ends the run.
                try {
                    updateElement(c);
                } catch (OverloadException e) {
                    cleanup();
                    _Logger.warn("[" + this + "]\u5185\u5b58\u7206\u6389", e);
                    GcCleaner.waitFor(5000L);
                    updateElement(c);
                } catch (CacheOverflow e) {
                    cleanup();
                    _Logger.warn("[" + this + "]\u7f13\u5b58\u6ee1\u51fa", e);
                    updateElement(c);
                }

                // Progress log every 100000 entries, skipping the first.
                if (i > 0 && 0 == (i % 100000)) {
                    _Logger.info("\u5df2\u7d22\u5f15[" + this + "] " + i);
                }
            }
        } finally {
            markReindexing(false);
        }
        _Logger.info("\u91cd\u7d22\u5f15\u5b8c\u6210[" + this + "](" + lastly + "~" + latest + ")" + i);
    }

    /**
     * Clears store and cache only while logging is disabled; with it enabled, it throws
     * UnimplementedException and changes nothing.
     */
    @Override
    protected void purgeDocuments() {
        if (!isLatelyEnabled()) {
            m_Document.removeAll();
            m_DocumentCache.removeAll();
        } else {
            throw new UnimplementedException("\u6682\u672a\u5b9e\u73b0");
        }
    }

    /**
     * Regenerates the change log from m_Document. Logging is switched on first so updateLately
     * writes entries, and m_Lately's lock is held for the whole clear-and-refill. Documents that
     * already have a granule keep it; those with time 0 get the current granule and are written
     * back, so store and log agree.
     */
    public void rebuildLately() {
        setEnableLately(true);
        Lock lock = m_Lately.getLock();
        lock.lock();
        long begin;
        try {
            _Logger.info("rebuildLately\u5f00\u59cb " + this);
            begin = TimeUtil.currentTimeMillis();
            m_Lately.removeAll();
            // 先获取数据，之后不影响
            BigListable<Document> ls = m_Document.getListable();
            long i;
            for (i = 0; i < ls.bigSize(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new AbortException("rebuildLately\u4e2d\u65ad\uff1a" + Thread.currentThread());
                }

                if (i > 0 && 0 == (i % 100000)) {
                    _Logger.info("\u5df2rebuildLately[" + this + "] " + i);
                }

                Document c = ls.get(i);
                if (c == null) {
                    continue;
                }
                if (c.getTime() != 0) {
                    Lately log = new Lately(c.getTime(), c.getKey(), c.getPersistenceVersion());
                    m_Lately.update(log, log);
                } else {
                    updateLately(c);
                    m_Document.update(c.getKey(), c);
                }
            }
        } finally {
            lock.unlock();
        }
        _Logger.info("rebuildLately\u5b8c\u6210" + "(" + (TimeUtil.currentTimeMillis() - begin) + "ms) " + this);
    }

    public void setEnableLately(boolean enabled) {
        m_LatelyEnabled = enabled;
    }

    public boolean isLatelyEnabled() {
        return m_LatelyEnabled;
    }

    /**
     * An empty listing returns the shared empty page instead of a wrapper.
     */
    protected ResultPage<Document> passCache(final BigListable<Document> docs) {
        if (0L == docs.bigSize()) {
            return ResultPages.empty();
        }
        return new PassCacheWrap(docs);
    }

    /**
     * Result page over a document listing that fetches each item through m_DocumentCache, handing
     * the cache the document just read from the listing as its load value so the store is not read
     * again.
     */
    class PassCacheWrap extends AbstractResultPage<Document> {

        final BigListable<Document> m_Documents;
        /**
         * Answers only for the key of m_Loading; any other key throws IllegalArgumentException.
         */
        final Cache.Loader<String, Document> m_Loader = new Cache.Loader<String, Document>() {
            @Override
            public Document load(String key) {
                if ((m_Loading != null) && m_Loading.getKey().equals(key)) {
                    return m_Loading;
                }
                throw new IllegalArgumentException("\u4e0d\u4f1a\u5427\uff0c\u5bf9\u4e0d\u4e0a\u53f7\uff1a" + key + "/" + m_Loading);
            }
        };
        /**
         * Document currently being handed to the cache; set and cleared inside get while holding
         * the m_Loader lock.
         */
        Document m_Loading;

        public PassCacheWrap(BigListable<Document> docs) {
            m_Documents = docs;
        }

        /**
         * Reports the listing's int size.
         */
        @Override
        public int getCount() {
            return m_Documents.size();
        }

        @Override
        protected Document get(int index) {
            Document doc = m_Documents.get(index);
            if (doc == null) {
                return null;
            }
            // Locking on m_Loader keeps a concurrent get from overwriting m_Loading before the
            // cache calls the loader.
            synchronized (m_Loader) {
                m_Loading = doc;
                Document ret = m_DocumentCache.getHintLoad(doc.getKey(), m_Loader);
                m_Loading = null;
                return ret;
            }
        }

    }

    @Override
    public String toString() {
        return new StringBuilder().append("{name:").append(getName()).append(",dict:").append(getDict())
                .append(",rels:").append(m_Relations).append(",doc:").append(m_Document).append(",lately:")
                .append(m_Lately).append(",cache:").append(m_DocumentCache).append("}").toString();
    }

}
