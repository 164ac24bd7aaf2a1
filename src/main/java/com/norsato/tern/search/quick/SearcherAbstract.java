/*
 * Keyword search over an in-memory dictionary, m_Dict, that maps each word to an IndexEntry of
 * matching elements; subclasses supply storage through the abstract id, keyword and load methods.
 * The search methods merge and rate-sort the keywords, look each one up in m_Dict, then intersect
 * or union the entries through QuickResult or IndexEntry.union, join and fit, and return a result
 * page. Elements are cached in m_CacheElement under both their key and their formatted numeric id,
 * and an element's keyword string is loaded on first use. onGcCleanup empties the dictionary and
 * the cache together, and splitWords works only after setKeywordAnalyzer has been given an
 * analyzer.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.KeywordAnalyzer;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.search.mmsegext.MMSegExt;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速搜索抽象类，需由子类实现存储或持久化接口。
 */
public abstract class SearcherAbstract implements Searcher, QuickDictExt.Dai, GcCleanable {
    /**
     * Marker value only: its own splitWords throws, so it must go through setKeywordAnalyzer,
     * which detects it by identity and installs an MMSegExt-based analyzer in its place.
     */
    public static final KeywordAnalyzer USE_MMSEG = new KeywordAnalyzer() {
        @Override
        public List<IndexKeyword> splitWords(String text) {
            throw UnimplementedException.INSTANCE;
        }
    };
    protected KeywordAnalyzer m_KeywordAnalyzer;

    /**
     * The dictionary is built with this searcher as its QuickDictExt.Dai, so the dictionary can
     * call back into this class through that interface.
     */
    protected final QuickDictExt m_Dict = new QuickDictExt(this, 2048);
    protected final String m_Name;

    public SearcherAbstract(String name) {
        // A null name is stored as an empty string, so getName never returns null and toString
        // falls back to Object.toString.
        m_Name = name == null ? "" : name;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    public void setKeywordAnalyzer(KeywordAnalyzer analyzer) {
        if (USE_MMSEG == analyzer) {
            m_KeywordAnalyzer = new KeywordAnalyzer() {
                // Each segmenter has its own MMSegExt whose word lookups read this searcher's
                // m_Dict, so segmentation reflects the current dictionary contents.
                private final MMSegExt m_MMSegExt = new MMSegExt() {
                    @Override
                    protected IndexKeyword get(String keyword) {
                        return m_Dict.get(keyword);
                    }
                };

                @Override
                public List<IndexKeyword> splitWords(String text) {
                    return m_MMSegExt.splitWords(text);
                }
            };
        } else {
            m_KeywordAnalyzer = analyzer;
        }
    }

    public QuickDictExt getDict() {
        return m_Dict;
    }

    /**
     * 根据元素的内部 ID 获取关键词。
     *
     * @param id 元素编号
     */
    protected abstract String getElementKeywords(int id);

    /**
     * 生成一个全局唯一的元素ID。
     */
    protected abstract int genElementId();

    /**
     * 根据内部编号获取元素。
     */
    protected abstract IndexElementExt loadElement(int id);

    /**
     * 根据元素键获取元素。
     */
    protected abstract IndexElementExt loadElement(String key);

    /**
     * Called only when option bit 0x40000 is set, the keyword carries an id, and the dictionary
     * has an entry for the word that holds no elements.
     */
    protected abstract IndexEntry getEntryById(String id);

    @Override
    public void updateElement(IndexElement element, String... keyword) {
        updateElement(element, IndexKeywords.toKeywords(keyword));
    }

    /**
     * Reuses the existing element (from cache or storage) when there is one; otherwise a bare
     * element with null caption and summary is created before delegating to the list-based
     * updateElement.
     */
    public void updateElement(String elementKey, List<IndexKeyword> keywords) {
        IndexElement element = getElement(elementKey);
        if (element == null) {
            element = new IndexElement(elementKey, null, null);
        }
        updateElement(element, keywords);
    }

    public void updateElement(String elementKey, String... keyword) {
        updateElement(elementKey, IndexKeywords.toKeywords(keyword));
    }

    /**
     * 搜索关键词。
     *
     * @param keywords
     * @param options  当 0x10000 标识时，将按位降序直到找到数据为止。
     */
    @Override
    public IndexResults search(final List<? extends IndexKeyword> keywords, int options) {
        // Null or empty keyword lists give an empty result without touching the dictionary.
        if (keywords == null || keywords.size() == 0) {
            return QuickResult.empty();
        }
        // Merging runs on a copy of the caller's list; if more than one keyword remains, it is
        // frozen in COMPARATOR_RATE order, and the loop below depends on that order.
        List<? extends IndexKeyword> ks = keywords;
        if (ks.size() > 1) {
            ks = new ArrayList<IndexKeyword>(ks);
            ks = IndexKeywords.merge(ks);
            if (ks.size() > 1) {
                ks = FreezedList.freezed(ks, IndexKeyword.COMPARATOR_RATE);
            }
        }
        // The last keyword with rate -1 becomes the prefix, and a rate 61440 keyword becomes
        // priorKeyword. markCount starts at 1 and grows by one per rate 65536 keyword; it is the
        // floor for the fallback loop.
        IndexKeyword prefixKeyword = null;
        IndexEntry priorKeyword = null;
        int markCount = 1;

        QuickResult result = null;
        final Array<IndexEntry> entrys = new Array<IndexEntry>(ks.size());
        for (int i = 0; i < ks.size(); i++) {
            IndexKeyword k = ks.get(i);
            if (-1 == k.getRate()) {
                prefixKeyword = k;
            } else {
                // Rate 65536 keywords are counted and then looked up like any other keyword. A
                // rate 61440 keyword is only remembered, dropped if its entry has no elements, and
                // never added to entrys.
                if (65536 == k.getRate()) {
                    markCount++;
                } else if (61440 == k.getRate()) {
                    priorKeyword = m_Dict.get(k.getKeyword());
                    if (priorKeyword != null && priorKeyword.getElementCount() == 0) {
                        priorKeyword = null;
                    }
                    continue;
                }
                IndexEntry e = m_Dict.get(k.getKeyword());
                if (0x40000 == (0x40000 & options)
                        && k.getId() != null
                        && e != null
                        && e.getElementCount() == 0
                ) {
                    // 未找到，但存在编号，根据编号再查找。
                    e = getEntryById(k.getId());
                }
                // A missing or empty entry ends the search when its rate is at least 8192, or when
                // no usable priorKeyword has been seen yet in sort order and bit 0x10000 is clear.
                // Otherwise the keyword is skipped and the search continues with the rest.
                if (e == null || e.getElementCount() <= 0) {
                    result = QuickResult._nil;
                    if (k.getRate() >= 8192 || (priorKeyword == null && 0 == (0x10000 & options))) {
                        return QuickResult.empty();
                    }
                } else {
                    entrys.add(e);
                }
            }
        }
        // A usable prior keyword replaces every collected entry, so the result comes from that
        // entry alone.
        if (priorKeyword != null) {
            // 存在 priorKeyword
            entrys.clear();
            entrys.add(priorKeyword);
        } else if ((entrys.size() == 0)) {
            return QuickResult.empty();
        }
        int scount = entrys.size();
        // With one entry left and at least one rate 65536 keyword, the result is empty if that
        // entry equals a rate 65536 keyword's word. Example: "a" (65536) plus a missing "b" with
        // bit 0x10000 set leaves entrys = [a] and markCount = 2, so an empty result is returned.
        if (1 == scount && markCount > 1) {
            IndexEntry only = entrys.get(0);
            for (int i = ks.size()-1; i >= 0; i--){
                IndexKeyword k = ks.get(i);
                if (65536 == k.getRate() && only.equals(k.getKeyword())) {
                    return QuickResult.empty();
                }
            }
        }
        // Bit 0x20000 passes the low 16 bits of options to QuickResult as the rate; for example,
        // options 0x20005 gives rate 5. Without that bit the rate is 0.
        if (0x20000 == (0x20000 & options)) {
            result = new QuickResult(entrys, (options & 0xffff), prefixKeyword == null ? null : prefixKeyword.getKeyword());
        } else {
            result = new QuickResult(entrys, 0, prefixKeyword == null ? null : prefixKeyword.getKeyword());
        }
        // Fallback under bit 0x10000: while the intersection is empty, the last entry in sort
        // order is dropped and the result rebuilt, but never below markCount entries. Example:
        // four entries with markCount 2 allow at most two removals.
        if (0x10000 == (0x10000 & options) && result.size() == 0) {
            // 需要类似分栏式的交算。
            while (result.size() == 0 && entrys.size() > markCount) {
                entrys.remove(entrys.size() - 1);
                if (0x20000 == (0x20000 & options)) {
                    result = new QuickResult(entrys, (options & 0xffff), prefixKeyword == null ? null : prefixKeyword.getKeyword());
                } else {
                    result = new QuickResult(entrys, 0, prefixKeyword == null ? null : prefixKeyword.getKeyword());
                }
            }
        }
        return result.newResultPage();
    }

    @Override
    public IndexResults search(int options, String... keywords) {
        return search(IndexKeywords.toKeywords(keywords), options);
    }

    /**
     * There is no emptiness check: whatever m_Dict.match returns for the range, even nothing, is
     * unioned and wrapped under a key built from the same rate.
     */
    @Override
    public IndexResults searchRange(final String begin, final String to, int options) {
        Array<IndexEntry> entrys = m_Dict.match(begin, to);
        Array<IndexEntry.Element> elements;
        final String key;
        if (0x20000 == (0x20000 & options)) {
            elements = IndexEntry.union(entrys, options & 0xffff, null);
            key = QuickResult.unionKey(entrys, null, options & 0xffff, null);
        } else {
            elements = IndexEntry.union(entrys, 0, null);
            key = QuickResult.unionKey(entrys, null, 0, null);
        }
        QuickResult result = new QuickResult(key, elements);
        return result.newResultPage();
    }

    @Override
    public IndexResults searchRange(final String begin, final String to, List<? extends IndexKeyword> keywords, int options) {
        if (keywords == null || keywords.size() == 0) {
            return searchRange(begin, to, options);
        }
        // 首先查找范围内的关键词
        Array<IndexEntry> unions = m_Dict.match(begin, to);
        if (unions.size() == 0) {
            return QuickResult.empty();
        }
        List<? extends IndexKeyword> ks = keywords;
        if (ks.size() > 1) {
            ks = IndexKeywords.merge(keywords);
            if (ks.size() > 1) {
                ks = FreezedList.freezed(ks, IndexKeyword.COMPARATOR_RATE);
            }
        }
        Array<IndexEntry> joins = new Array<IndexEntry>(ks.size());
        IndexKeyword prefixKeyword = null;
        IndexEntry priorKeyword = null;
        // ksCount counts every keyword except prefix ones, prior keywords included, so a
        // prior-only query is not rejected at the check below.
        int ksCount = 0;
        for (IndexKeyword k : ks) {
            if (-1 == (k.getRate())) {
                prefixKeyword = k;
                continue;
            }
            ksCount++;
            if (61440 == k.getRate()) {
                priorKeyword = m_Dict.get(k.getKeyword());
                if (priorKeyword != null && priorKeyword.getElementCount() == 0) {
                    priorKeyword = null;
                }
                continue;
            }
            IndexEntry e = m_Dict.get(k.getKeyword());
            if (0x40000 == (0x40000 & options)
                    && k.getId() != null
                    && e != null
                    && e.getElementCount() == 0
            ) {
                // 未找到，但存在编号，根据编号再查找。
                e = getEntryById(k.getId());
            }
            if (e != null) {
                joins.add(e);
            } else if (k.getRate() >= 8192 || (priorKeyword == null && 0 == (0x10000 & options))) {
                // 必配关键词不符直接返回 EMPTY
                return QuickResult.empty();
            }
        }
        // Keywords were given but none resolved and no prior keyword applies, so nothing can
        // match.
        if (priorKeyword == null && ksCount > 0 && joins.size() == 0) {
            // 必配关键词不符直接返回 EMPTY
            return QuickResult.empty();
        }
        String prefix = prefixKeyword == null ? null : prefixKeyword.getKeyword();
        int rate = 0;
        if (0x20000 == (0x20000 & options)) {
            rate = (options & 0xffff);
        }
        // The range union is computed once and reused for the prior-keyword attempt and for each
        // fallback join.
        Array<IndexEntry.Element> one = IndexEntry.union(unions, rate, prefix);
        if (one == null || one.size() == 0) {
            return QuickResult.empty();
        }
        Array<IndexEntry.Element> elements = null;
        // The prior keyword is tried first; if its intersection with the range is non-empty, joins
        // is reduced to that entry alone so the result key reflects what was actually used.
        if (priorKeyword != null) {
            Array<IndexEntry.Element> two = IndexEntry.fit(priorKeyword, rate, prefix);
            if (two != null && two.size() > 0) {
                elements = IndexEntry.join(one, two);
                if (elements != null && elements.size() > 0) {
                    joins.clear();
                    joins.add(priorKeyword);
                } else {
                    elements = null;
                }

            }
        }
        // Otherwise the regular keywords are joined. With bit 0x10000 the last join entry is
        // dropped until something intersects or only one entry remains. If joins is empty, the
        // range union alone is the result.
        if (elements == null) {
            if (joins.size() > 0) {
                Array<IndexEntry.Element> two = IndexEntry.join(joins, rate, prefix);
                if (two != null && two.size() > 0) {
                    elements = IndexEntry.join(one, two);
                }
                if ((0x10000 == (0x10000 & options)) && joins.size() > 1) {
                    while (joins.size() > 1 && (elements == null || elements.size() == 0)) {
                        joins.remove(joins.size() - 1);
                        two = IndexEntry.join(joins, rate, prefix);
                        if (two != null && two.size() > 0) {
                            elements = IndexEntry.join(one, two);
                        }
                    }
                }
                one = null;
            } else {
                elements = one;
            }
        }
        // The result key combines the range entries, the joins actually used, the rate and the
        // prefix.
        String key = QuickResult.unionKey(unions, joins, rate, prefix);
        QuickResult result = new QuickResult(key, elements);
        return result.newResultPage();
    }

    @Override
    public List<IndexKeyword> matchKeyword(String prefix) {
        return new FreezedList<IndexKeyword>(m_Dict.match(prefix));
    }

    @Override
    public List<IndexKeyword> splitWords(String text) {
        // No analyzer has been set, so splitting is refused rather than guessed.
        if (m_KeywordAnalyzer == null) {
            throw new UnsupportedException("此功能不支持");
        }
        return m_KeywordAnalyzer.splitWords(text);
    }

    @Override
    public List<IndexKeyword> getElementKeywords(String elementKey) {
        // Null for an empty key or for an element that neither the cache nor storage can supply.
        if (elementKey == null || elementKey.length() == 0) {
            return null;
        }
        IndexElementExt element = getElement(elementKey);
        if (element == null) {
            return null;
        }
        return getElementKeywords(element);
    }

    @Override
    public IndexElementExt getElement(String key) {
        return m_CacheElement.getAndLoad(key);
    }

    /**
     * Reuses the dictionary entry itself when its rate matches; otherwise a new keyword is built
     * that keeps the entry's id, and words missing from the dictionary get a keyword without an
     * id.
     */
    public final IndexKeywords.Creator Creator = new IndexKeywords.Creator() {
        @Override
        public IndexKeyword get(String word, int rate) {
            IndexEntry k = getDict().get(word);
            if (k == null) {
                return IndexKeywords.newKeyword(word, rate);
            }
            if (k.getRate() == rate) {
                return k;
            }
            return IndexKeywords.newKeyword(k.getId(), word, rate);
        }
    };

    @Override
    public List<IndexKeyword> getElementKeywords(IndexElement element) {
        // The element must be an IndexElementExt, or the cast throws; its stored keyword string is
        // parsed back through Creator.
        return IndexKeywords.parse(Creator, ((IndexElementExt) element).getKeywords());
    }

    @Override
    public IndexElement newElement(IndexElement element, List<? extends IndexKeyword> keywords) {
        // An element whose key already exists keeps its old id, so re-adding it does not allocate
        // a new one; keywords are stored as a single formatted string.
        IndexElementExt old = getElement(element.key);
        int id;
        if (old == null) {
            id = genElementId();
        } else {
            id = old.id;
        }
        IndexElementExt n = new IndexElementExt(id, element, IndexKeywords.format(keywords));
        return n;
    }

    /**
     * 元素的扩展
     */
    protected class IndexElementExt extends IndexElement {
        public final int id;
        /**
         * Volatile so the double-checked locking in getKeywords publishes the loaded string
         * safely; the key/caption/summary constructor leaves it null so it is loaded on demand.
         */
        volatile String keywords;

        public IndexElementExt(int id, IndexElement element, String keywords) {
            super(element.key, element.getCaption(), element.getSummary());
            this.id = id;
            this.keywords = keywords;
        }

        public IndexElementExt(String key, String caption, String summary, int id) {
            super(key, caption, summary);
            this.id = id;
        }

        /**
         * The first call loads the string through getElementKeywords(id) under the object's lock;
         * a null load is not remembered, so the next call tries again.
         */
        public String getKeywords() {
            if (keywords == null) {
                synchronized (this) {
                    if (keywords == null) {
                        keywords = getElementKeywords(id);
                    }
                }
            }
            return keywords;
        }
    }

    protected static final String ID_PREFIX = "";
    /**
     * Length of a formatted id: the prefix plus 8 characters. loadEntry uses this length to tell
     * id keys from element keys.
     */
    protected static final int KEY_ID_LENGTH = ID_PREFIX.length() + 8;

    /**
     * Produces the id form of a cache key; loadEntry recognizes it only if the hex part fills the
     * 8 characters counted in KEY_ID_LENGTH.
     */
    protected static final String formatId(int id) {
        StringBuilder sb = new StringBuilder(ID_PREFIX);
        Misc.toHexFixed(id, sb);
        return sb.toString();
    }

    public IndexElementExt getElement(int id) {
        return m_CacheElement.getAndLoad(formatId(id));
    }

    /**
     * 元素（包含扩展信息）
     */
    protected Cache<String, IndexElementExt> m_CacheElement = new Cache<String, IndexElementExt>(String.class, Cache.DEFAULT_CAPACITY, "elements") {
        // A miss is loaded by id or by key, and the loaded element is also put under its other
        // form of key, so a later lookup by either form hits the cache. Elements that cannot be
        // loaded yield the cache's nil charger.
        @Override
        protected Charger<IndexElementExt> loadEntry(String key) {
            IndexElementExt e = null;
            if (KEY_ID_LENGTH == key.length() && key.startsWith(ID_PREFIX)) {
                key = key.substring(ID_PREFIX.length());
                int id = Misc.parseHex32(key);
                e = loadElement(id);
                if (e != null) {
                    this.put(e.key, e);
                }
            } else {
                e = loadElement(key);
                if (e != null) {
                    this.put(formatId(e.id), e);
                }
            }
            if (e == null) {
                return getNilCharger();
            }
            return new Charger<IndexElementExt>(e);
        }

        // Empty: the cache is cleared by the searcher's own onGcCleanup, together with the
        // dictionary.
        @Override
        public void onGcCleanup(int policy) {
        }
    };

    /**
     * Only when info logging is enabled, walks the bucket for each char code below 0xffff, logs
     * every entry, then runs the dictionary's hash check.
     */
    void dump() {
        if (Searcher._InfoEnabled) {
            Searcher._Logger.info("---- dump dict -----");
            for (char i = 0; i < 0xffff; i++) {
                QuickDict.Bucket<IndexEntry> bucket = m_Dict.findBucket(i);
                if (bucket == null) {
                    continue;
                }
                for (int j = 0; j < bucket.size(); j++) {
                    Searcher._Logger.info(bucket.get(j).toString());
                }
            }
            Searcher._Logger.info("*** done dump dict ***");
            m_Dict.checkHash();
        }
    }

    @Override
    public void onGcCleanup(int policy) {
        // The critical policy always empties the dictionary and the element cache; the low policy
        // does so only when the dictionary holds more than 1024 entries.
        if (POLICY_CRITICAL == policy) {
            m_Dict.removeAll();
            m_CacheElement.removeAll();
        } else if (POLICY_LOW == policy) {
            if (m_Dict.size() > 1024) {
                int oldSize = m_Dict.size();
                m_Dict.removeAll();
                m_CacheElement.removeAll();
                _Logger.trace(new StringBuilder("cleanup all entry (").append(m_Name).append("").append(oldSize).toString());
            }
        }
    }

    @Override
    public String toString() {
        if (m_Name != null && m_Name.length() > 0) {
            return m_Name;
        }
        return super.toString();
    }

    /**
     * 无排名及关键词的简单合并。
     *
     * @param keywords
     */
    @Override
    public IndexResults union(List<? extends IndexKeyword> keywords) {
        // Unranked union: words missing from the dictionary are skipped, with rate 0 and no
        // prefix, and an empty result is returned only when none of the words is found.
        if (keywords == null || keywords.size() == 0) {
            return QuickResult.empty();
        }
        Array<IndexEntry> entrys = new Array<IndexEntry>(keywords.size());
        for (IndexKeyword ik : keywords) {
            IndexEntry ie = m_Dict.get(ik.getKeyword());
            if (ie != null) {
                entrys.add(ie);
            }
        }
        if (entrys.size() == 0) {
            return QuickResult.empty();
        }
        Array<IndexEntry.Element> elements = IndexEntry.union(entrys, 0, null);
        String key = QuickResult.unionKey(entrys, null, 0, null);
        return new QuickResult(key, elements).newResultPage();
    }

    /**
     * 忽略此函数，由子类隐藏或实现。
     */
    @Override
    public IndexResults searchUnion(List<? extends IndexKeyword> union, List<? extends IndexKeyword> join, int options){
        throw new UnimplementedException("");
    }

    @Override
    public void setKeywordRate(String word, int rate){
        throw new UnimplementedException("");
    }

    @Override
    public boolean reindexElement(String elementKey){
        throw new UnimplementedException("");
    }
}
