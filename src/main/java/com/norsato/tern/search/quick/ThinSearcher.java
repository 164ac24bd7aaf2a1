/*
 * Keeps a keyword search index in two SQL tables behind a DataProvider, by default a SQLite file:
 * entry_t holds each keyword with its rate and an encoded list of element ids, and element_t holds
 * each indexed element's caption, summary, keywords and version. Reads fill the in-memory
 * dictionary on demand: loadEntrys and loadEntry bring in words and rates, and an EntryExt loads
 * its element list only when first asked. Writes go the other way: the updating overloads turn one
 * changed entry or element into a delete, update or insert of its row. Each method takes a
 * transaction from m_DataProvider and commits it before returning. flushElement also keeps
 * m_CacheElement in step with element_t.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.jdbc.SqlString;
import com.norsato.tern.jdbc.TemplateJdbc;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.KeywordAnalyzer;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * <h3>专业的库文件检索引擎</h3>
 */
public class ThinSearcher extends SearcherAbstract implements Destroyable {

    /**
     * Every query and update in this class gets its transaction from this provider, and destroy()
     * shuts it down.
     */
    protected DataProvider m_DataProvider;

    /**
     * The file is opened with no table prefix, and the analyzer is set after the delegated
     * constructor has already set a null one.
     */
    public ThinSearcher(String filename, KeywordAnalyzer analyzer) {
        this(filename);
        setKeywordAnalyzer(analyzer);
    }

    public ThinSearcher(String filename) {
        // A null name means no prefix, so the tables are named plain entry_t and element_t.
        this(filename, (String) null);
    }

    public ThinSearcher(String filename, String name) {
        // Uses the SQLite JDBC driver with the URL "jdbc:sqlite:" followed by the file name,
        // passing the trailing argument on to DataProvider unchanged.
        this(new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + filename, 1
        ), name, null);
    }

    public ThinSearcher(DataProvider dp, String name, KeywordAnalyzer analyzer) {
        // The name becomes the prefix used as m_Name in every table name, so "books" gives
        // books_entry_t and books_element_t, while null gives no prefix.
        super((null == name ? "" : (name + "_")));
        setKeywordAnalyzer(analyzer);
        m_DataProvider = dp;
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            // In entry_t, elements holds the encoded id/rate list that loadElements reads and
            // flushEntry(EntryExt) writes.
            token.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS "
                    + m_Name
                    + "entry_t(word varchar(50) PRIMARY KEY,rate INTEGER,elements TEXT,lastupdate varchar(20))");
            token.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS "
                    + m_Name
                    + "element_t(id INTEGER PRIMARY KEY,keyext varchar(50),caption TEXT,summary TEXT,keywords TEXT,version TEXT,lastupdate varchar(20))");
            // The index on keyext serves the lookup by key in loadElement(String).
            token.sqlExecuteUpdate("CREATE INDEX IF NOT EXISTS " + m_Name
                    + "element_idx ON " + m_Name + "element_t(keyext ASC)");
            token.commit();
        } catch (SQLException e) {
            // A failure here is reported to the token but not rethrown, so the constructor still
            // completes and registers the searcher.
            token.notifyException(e);
        }
        GcCleaner.register(this);

        GcCleaner.unregister(m_CacheElement); // 元素缓存不交给 GcCleaner 清理
    }

    @Override
    public boolean removeElement(final String key) {// 命令操作
        // The dictionary call runs inside this transaction, and the commit is reached only if that
        // call returns normally.
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        boolean ret = m_Dict.removeElement(key);
        token.commit();
        return ret;
    }

    @Override
    public void updateElement(IndexElement element,
                              List<? extends IndexKeyword> keywords) { // 命令操作
        // Same pattern as removeElement: the dictionary update is wrapped in one transaction and
        // committed after it returns.
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        m_Dict.updateElement(element, keywords);
        token.commit();
    }

    @Override
    public void groupKeywords(List<? extends IndexKeyword> keywords) { // 命令操作
        // Grouping is not available for this store, so every call throws.
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public void updating(IndexEntry entry, int action) {
        // Writes only the entry's rate row, or deletes the row, through the IndexEntry overload of
        // flushEntry.
        flushEntry(entry, action);
    }

    @Override
    public void updating(IndexElement element, int action) {
        // The cast assumes the element was created by this class, for example by loadElement. Any
        // other IndexElement throws ClassCastException.
        flushElement((IndexElementExt) element, action);
    }

    @Override
    public void updating(IndexEntry.Entry kwe, int action) {
        // The cast chooses the EntryExt overload, which writes the entry's element list rather
        // than its rate.
        flushEntry((EntryExt) kwe, action);
    }

    @Override
    public void loadEntrys(QuickDict.Bucket<IndexEntry> bucket) {
        // Loads every word that starts with bucket.word, reading only word and rate; element lists
        // stay unloaded until an EntryExt asks for them.
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        final long now = System.currentTimeMillis();
        try {
            SqlString sql = new SqlString("SELECT word,rate FROM " + m_Name
                    + "entry_t WHERE word>='");
            sql.appendEscape(bucket.word).append("' AND word<'")
                    .appendEscape(bucket.word).append('\ufffd')
                    .append("' ORDER BY word DESC");
            String text;
            ResultSet rs;
            int pos = 0;
            for (int i; ; ) {
                // Rows are read in pages of 2048 using LIMIT offset,count, with pos as the running
                // offset.
                rs = token.sqlExecuteQuery(sql.toString() + " LIMIT " + pos
                        + ",2048");
                i = 0;
                if (!rs.next()) {
                    rs.close();
                    break;
                }
                // The bucket is grown to hold the whole page before its rows are put.
                bucket.expand(pos + 2048);
                do {
                    pos++;
                    i++;
                    text = rs.getString(1);
                    bucket.putFast(new IndexEntry(text, new EntryExt(text), rs
                            .getInt(2)));
                } while (rs.next());
                rs.close();
                // A short page means the table is used up. With 4100 matches the pages hold 2048,
                // 2048 and 4, and the loop stops after the third. With exactly 4096 matches the
                // third query is empty and the check on rs.next() ends the loop.
                if (i < 2048) {
                    break;
                }
            }
            token.commit();
            // Trims only when more than 16 slots are unused, so small leftovers don't cause a
            // reallocation.
            if (bucket.allocatedSize() > bucket.size() + 16) {
                bucket.trimToSize();
            }
            // Debug mode logs every load with a stack trace. Trace mode logs only loads that took
            // longer than 1000 ms.
            if (Searcher._DebugEnabled) {
                Searcher._Logger.debug("#" + hashCode() + ' ' + getName()
                        + " loadEntrys '" + bucket.word + "' total("
                        + bucket.size() + ") use up "
                        + (System.currentTimeMillis() - now) + "(ms)",
                        new Throwable());
            } else if (Searcher._TraceEnabled) {
                long v = System.currentTimeMillis() - now;
                if (v > 1000) {
                    Searcher._Logger.trace("#" + hashCode() + ' ' + getName()
                            + " loadEntrys '" + bucket.word + "' total("
                            + bucket.size() + ") use up " + v + "(ms)");
                }
            }
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    @Override
    public IndexEntry loadEntry(QuickDict.Bucket<IndexEntry> bucket, String words) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        IndexEntry entry = null;
        try {
            SqlString sql = new SqlString("SELECT rate FROM ");
            sql.append(m_Name).append("entry_t WHERE word='");
            sql.appendEscape(words).append("'");
            ResultSet rs = token.sqlExecuteQuery(sql.toString());
            if (rs.next()) {
                int rate = rs.getInt(1);
                entry = new IndexEntry(words, new EntryExt(words), rate);
            }
            rs.close();
            token.commit();
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
        return entry;
    }

    @Override
    public IndexEntry.Entry newEntry(String id, final String word) {
        if (word == null || word.length() == 0) {
            throw new IllegalArgumentException("word is null!");
        }
        return new EntryExt(word);
    }

    @Override
    protected IndexElementExt loadElement(final String key) {
        IndexElementExt element = null;
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            ResultSet rs = token.sqlExecuteQuery("SELECT * FROM " + m_Name
                    + "element_t WHERE keyext='" + SqlString.escape(key) + "'");
            if (rs.next()) {
                int id = rs.getInt("id");
                element = new IndexElementExt(key, rs.getString("caption"), rs
                        .getString("summary"), id);
            }
            rs.close();
            token.commit();
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
        return element;
    }

    @Override
    protected IndexElementExt loadElement(final int id) {
        IndexElementExt element = null;
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            ResultSet rs = token.sqlExecuteQuery("SELECT * FROM " + m_Name
                    + "element_t WHERE id=" + id);
            if (rs.next()) {
                element = new IndexElementExt(rs.getString("keyext"), rs
                        .getString("caption"), rs.getString("summary"), id);
            }
            rs.close();
            token.commit();
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
        return element;
    }

    @Override
    protected String getElementKeywords(final int id) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            ResultSet rs = token.sqlExecuteQuery("SELECT keywords FROM "
                    + m_Name + "element_t WHERE id=" + id);
            String keyword;
            if (rs.next()) {
                keyword = rs.getString(1);
            } else {
                keyword = "";
            }
            rs.close();
            token.commit();
            return keyword;
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    /**
     * -1 means the highest id has not yet been read from element_t. After the first read, ids are
     * counted in memory.
     */
    protected int m_ElementIdMax = -1;

    @Override
    protected synchronized int genElementId() {
        if (-1 == m_ElementIdMax) {
            TemplateJdbc token = m_DataProvider.beginTranstacion();
            try {
                ResultSet rs = token.sqlExecuteQuery("SELECT MAX(id) FROM "
                        + m_Name + "element_t");
                if (rs.next()) {
                    m_ElementIdMax = rs.getInt(1);
                } else {
                    m_ElementIdMax = 0;
                }
                rs.close();
                token.commit();
            } catch (SQLException e) {
                token.notifyException(e);
                throw new DataAccessException(e);
            }
        }
        return ++m_ElementIdMax;
    }

    @Override
    protected IndexEntry getEntryById(String id) {
        return null;
    }

    /**
     * A keyword entry that knows only its word and loads its element list from entry_t the first
     * time getElements is called.
     */
    class EntryExt extends IndexEntry.ThinEntry {
        public final String word;

        public EntryExt(final String word) {
            super(null);
            this.word = word;
        }

        @Override
        public Array<IndexEntry.Element> getElements() {
            // Double-checked locking means loadElements runs at most once per entry object, even
            // if several threads call this at once.
            if (m_Elements == null) {
                synchronized (this) {
                    if (m_Elements == null) {
                        m_Elements = loadElements(this);
                    }
                }
            }
            return m_Elements;
        }
    }

    /**
     * Reads the elements column of the word's row and decodes it into Element objects. A missing
     * row or a NULL column gives an empty array.
     */
    protected Array<IndexEntry.Element> loadElements(EntryExt entry) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            SqlString sql = new SqlString("SELECT elements FROM ");
            sql.append(m_Name).append("entry_t WHERE word='")
                    .appendEscape(entry.word).append('\'');
            ResultSet rs = token.sqlExecuteQuery(sql.toString());
            String elements = null;
            if (rs.next()) {
                elements = rs.getString(1);
            }
            rs.close();
            token.commit();
            if (elements != null) {
                Array<IndexEntry.Element> result = new Array<IndexEntry.Element>();
                String str;
                IndexElement element;
                IndexEntry.Element e;
                Integer id;
                int rate;
                // 格式：id[,rate];id[,rate];... （十六进制）
                for (int b = 0, idx; b < elements.length(); ) {
                    idx = elements.indexOf(';', b);
                    if (-1 == idx) {
                        idx = elements.length();
                    }
                    // An empty segment, such as the one between ";;", is skipped by moving past
                    // its separator.
                    if (b < idx) {
                        str = elements.substring(b, idx);
                        b = idx + 1;
                        idx = str.indexOf(',');
                        if (-1 == idx) {
                            id = Integer.valueOf(str, 16);
                            rate = 0;
                        } else {
                            id = Integer.valueOf(str.substring(0, idx), 16);
                            rate = Integer.parseInt(str.substring(idx + 1), 16);
                        }
                        element = getElement(id.intValue());
                        // An id with no matching element is logged and dropped, so the result can
                        // be shorter than the stored list.
                        if (element == null) {
                            Searcher._Logger.warn("怎会没有索引项：" + id);
                            continue;
                        }
                        e = new IndexEntry.Element(element, rate);
                        result.add(e);
                    } else {
                        b = idx + 1;
                    }
                }
                result.trimToSize();
                return result;
            }
            return new Array<IndexEntry.Element>(0);
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    /**
     * Action 1 deletes the word's row. An action whose low four bits equal 2 (for example 2 or
     * 0x12) updates rate and lastupdate. Any other action commits and then throws.
     */
    private void flushEntry(IndexEntry entry, final int action) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            if (1 == action) {
                token.sqlExecuteUpdate("DELETE FROM " + m_Name
                        + "entry_t WHERE word='"
                        + SqlString.escape(entry.getKeyword()) + "'");
            } else if ((0xf & action) == 2) {
                String now = Misc.formatCompactGMT(
                        new java.util.Date(System.currentTimeMillis()));
                int ret = token.sqlExecuteUpdate("UPDATE " + m_Name
                        + "entry_t SET lastupdate='" + now + "',rate="
                        + entry.getRate() + " WHERE word='"
                        + SqlString.escape(entry.getKeyword()) + "'");
                // No row was updated, so the word is new and gets inserted. That insert leaves
                // elements NULL, which loadElements reads as an empty list.
                if (ret == 0) {
                    ret = token.sqlExecuteUpdate("INSERT INTO " + m_Name
                            + "entry_t(word,rate,lastupdate) VALUES('"
                            + SqlString.escape(entry.getKeyword()) + "',"
                            + entry.getRate() + ",'" + now + "')");
                }
            } else {
                token.commit();
                throw new DataAccessException("未知操作(IndexEntry)："
                        + action + " => " + entry.getKeyword());
            }
            token.commit();
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    /**
     * Action codes work as in the IndexEntry overload, but this one stores the element list
     * instead of the rate.
     */
    private void flushEntry(EntryExt entry, final int action) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            if (1 == action) {
                SqlString sql = new SqlString();
                sql.append("DELETE FROM ").append(m_Name).append(
                        "entry_t WHERE word='").appendEscape(entry.word)
                        .append('\'');
                token.sqlExecuteUpdate(sql.toString());
            } else if ((0xf & action) == 2) {
                StringBuilder sb = new StringBuilder();
                // If the list was never loaded, this call first reads it back from entry_t in its
                // own query.
                Array<IndexEntry.Element> elements = entry.getElements();
                int size = elements.size();
                IndexEntry.Element e;
                IndexElementExt iee;
                // Encodes the list in the format loadElements reads: hex id, then ",rate" in hex
                // only when the rate is above 0, then ';'. Ids 26 (rate 3) and 43 (rate 0) give
                // "1a,3;2b;".
                for (int i = 0; i < size; i++) {
                    e = elements.get(i);
                    iee = (IndexElementExt) e.getElement();
                    sb.append(Integer.toHexString(iee.id));
                    if (e.getRate() > 0) {
                        sb.append(',');
                        sb.append(Integer.toHexString(e.getRate()));
                    }
                    sb.append(';');
                }
                String now = Misc.formatCompactGMT(
                        new java.util.Date(System.currentTimeMillis()));
                SqlString sql = new SqlString();
                sql.append("UPDATE ").append(m_Name).append(
                        "entry_t SET elements=?,lastupdate=? WHERE word='")
                        .appendEscape(entry.word).append('\'');
                PreparedStatement psta = token.sqlPrepareStatement(sql
                        .toString());
                sql = null;
                psta.setString(1, sb.toString());
                psta.setString(2, now);
                int ret = psta.executeUpdate();
                psta.close();
                // Inserting a new word leaves its rate NULL, and loadEntrys and loadEntry read
                // that as 0 through getInt.
                if (ret == 0) {
                    psta = token
                            .sqlPrepareStatement("INSERT INTO "
                                    + m_Name
                                    + "entry_t(word,elements,lastupdate) VALUES(?,?,?)");
                    psta.setString(1, entry.word);
                    psta.setString(2, sb.toString());
                    psta.setString(3, now);
                    ret = psta.executeUpdate();
                    psta.close();
                }
                // Anything other than exactly one changed row rolls the transaction back and
                // throws.
                if (1 != ret) {
                    token.rollback();
                    throw new DataAccessException("未找更新指定的关键词索引项"
                            + entry.id + " 返回值：" + ret);
                }
            } else {
                token.commit();
                throw new DataAccessException("未知操作(EntryExt)："
                        + action + " => " + entry.id);
            }
            token.commit();
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    /**
     * Unlike the entry writers, this one compares the action to exactly 1 or 2, with no bit mask.
     */
    private void flushElement(IndexElementExt element, final int action) {
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        try {
            if (1 == action) {
                token.sqlExecuteUpdate("DELETE FROM " + m_Name
                        + "element_t WHERE id=" + element.id);
                token.commit();
                // The cache is cleared only after the delete is committed, under both keys an
                // element is cached by: its formatted id and its key.
                m_CacheElement.remove(formatId(element.id));
                m_CacheElement.remove(element.key);
            } else if (2 == action) {
                PreparedStatement psta = token.sqlPrepareStatement("UPDATE "
                        + m_Name
                        + "element_t SET caption=?,summary=?,keywords=?,version=version+1,lastupdate=? WHERE id="
                        + element.id);
                psta.setString(1, element.getCaption());
                psta.setString(2, element.getSummary());
                psta.setString(3, element.getKeywords());
                psta.setString(4, Misc.formatCompactGMT(
                        new java.util.Date(System.currentTimeMillis())));
                int ret = psta.executeUpdate();
                psta.close();
                // A new element is inserted with version 1. Each later update adds one to the
                // stored version.
                if (ret == 0) {
                    psta = token
                            .sqlPrepareStatement("INSERT INTO "
                                    + m_Name
                                    + "element_t(id,keyext,caption,summary,keywords,lastupdate,version) VALUES(?,?,?,?,?,?,1)");
                    psta.setInt(1, element.id);
                    psta.setString(2, element.key);
                    psta.setString(3, element.getCaption());
                    psta.setString(4, element.getSummary());
                    psta.setString(5, element.getKeywords());
                    psta.setString(6, Misc.formatCompactGMT(
                            new java.util.Date(System.currentTimeMillis())));
                    ret = psta.executeUpdate();
                    psta.close();
                }
                if (1 != ret) {
                    token.rollback();
                    throw new DataAccessException("未找更新索引项"
                            + element.getKey() + "(" + element.id + ")，返回值："
                            + ret);
                }
                // The cache is refreshed only after a successful commit, so a failed write leaves
                // no new cache entry.
                token.commit();
                m_CacheElement.put(formatId(element.id), (IndexElementExt) element);
                m_CacheElement.put(element.key, (IndexElementExt) element);
            } else {
                token.commit();
                throw new UnsupportedException("未知的操作(IndexElementExt):"+ action + " => "+ element.getKey());
            }
        } catch (SQLException e) {
            token.notifyException(e);
            throw new DataAccessException(e);
        }
    }

    @Override
    public void reindex(final int mode) {
        if (1 != mode) {
            throw new UnsupportedException("只支持 REINDEX_TRIM 方式");
        }
        TemplateJdbc token = m_DataProvider.beginTranstacion();
        m_Dict.clearEmpty();
        token.commit();
    }

    /**
     * begin and commit let a caller group several operations; commit acts on whatever transaction
     * the provider currently holds.
     */
    public void begin() {
        m_DataProvider.beginTranstacion();
    }

    public void commit() {
        m_DataProvider.getTranstacion().commit();
    }

    @Override
    public void destroy() {
        m_DataProvider.destroy();
    }

    @Override
    public IndexKeyword getKeyword(String keyword) {
        return m_Dict.get(keyword);
    }
}
