/*
 * Keeps a sorted map from long record numbers to entity keys, split into pages of at most
 * getMaxPageSize() entries that are stored in a Bucket and read lazily. The table's own record
 * lists each page's stored id with its min and max, so load() builds unread page shells and each
 * Page reads its own record the first time load(Bucket) runs. mark() parses a record id, finds the
 * page covering that number through _ByRecordComparator, then replaces, inserts or splits; every
 * change clears the page id and marks the page list dirty. save() writes the dirty pages before
 * the table record, because saveTable() rejects a page without an id, and offline() lets clean
 * pages drop their arrays afterwards.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.elfin.Bucket;
import com.norsato.tern.elfin.RecordOutputStream;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按记录号分页保存记录号到实体键的映射表
 */
public class TrimmingTable {
    public static final Logger _Logger = LoggerFactory.getLogger(TrimmingTable.class);

    /**
     * One sorted run of entries; its min and max survive unloading so the table can still locate
     * it without reading it.
     */
    class Page {
        /**
         * save(Bucket) replaces this with the id of the newly written record, and dirty() sets it
         * back to null, which is what isDirty() and saveTable() check.
         */
        String id; // ""为新增，null为脏，>0为load
        /**
         * -1 means the arrays are not read yet; volatile so load(Bucket) can test it before taking
         * the lock.
         */
        volatile int count = 0;
        /**
         * Ascending over [0, count); keys[i] belongs to records[i], and both arrays may be longer
         * than count.
         */
        long[] records; // 顺序
        EntityKey[] keys;
        long max, min;

        Page(int capacity) {
            id = ""; // 新增
            if (capacity > 0) ensureCapacity(capacity, -1);
        }

        /**
         * Arrays stay null until load(Bucket) reads the record named by id.
         */
        Page(String id, long min, long max) { // 原始状态！
            this.id = id;
            this.count = -1; // 未读取
            this.max = max;
            this.min = min; // 数据未加载
        }

        // 增长，但确保长度为偶数
        // vacateIdx -1就不预留
        private void ensureCapacity(int capacity, int vacateIdx) {
            // 只扩容，不缩容
            if (null == records || capacity > records.length) {
                int newCapacity = capacity;
                // An odd request is rounded up, e.g. 1001 becomes 1002.
                if (1 == (1 & newCapacity)) ++newCapacity;

                records = copyOf(records, count, newCapacity, vacateIdx);
                keys = copyOf(keys, count, newCapacity, vacateIdx);
            } else if (vacateIdx >= 0 && vacateIdx < count) {
                System.arraycopy(records, vacateIdx, records, vacateIdx + 1, count - vacateIdx);
                System.arraycopy(keys, vacateIdx, keys, vacateIdx + 1, count - vacateIdx);
            }
        }

        private long[] copyOf(long original[], int count, int newLen, int vacateIdx) {
            // The new array must be strictly longer than count so the vacated slot fits.
            if (newLen <= count) {
                throw new IndexOutOfBoundsException(//
                        "newLen[" + newLen + "]必须大于count[" + count + "]");
            }
            long[] copy = new long[newLen];
            if (null == original) return copy;
            // A vacateIdx of -1 or one at or past count needs no gap, so the entries are copied
            // straight across.
            if (vacateIdx < 0 || vacateIdx >= count) {
                System.arraycopy(original, 0, copy, 0, count);
            } else {
                System.arraycopy(original, 0, copy, 0, vacateIdx);
                System.arraycopy(original, vacateIdx, copy, vacateIdx + 1, count - vacateIdx);
            }
            return copy;
        }

        /**
         * Same copy as the long[] overload, applied to the parallel key array.
         */
        private EntityKey[] copyOf(EntityKey original[], int count, int newLen, int vacateIdx) {
            if (newLen <= count) {
                throw new IndexOutOfBoundsException(//
                        "newLen[" + newLen + "]必须大于count[" + count + "]");
            }
            EntityKey[] copy = new EntityKey[newLen];
            if (null == original) return copy;
            if (vacateIdx < 0 || vacateIdx >= count) {
                System.arraycopy(original, 0, copy, 0, count);
            } else {
                System.arraycopy(original, 0, copy, 0, vacateIdx);
                System.arraycopy(original, vacateIdx, copy, vacateIdx + 1, count - vacateIdx);
            }
            return copy;
        }

        public synchronized
        void add(int idx, long record, EntityKey key) {
            load();
            // idx may equal count, which appends after the last entry.
            if (idx < 0 || idx > count) {
                throw new IndexOutOfBoundsException("idx[" + idx + "]要在{0~" + count + "}");
            }
            ensureCapacity(1 + count, idx);
            // Inserting at the front moves min; on an empty page with max 0, adding record 5 gives
            // min 5, then max is raised to 5 as well.
            if (0 == idx) {
                min = record;
                if (min > max) max = min;
            } else if (idx >= count) {
                max = record;
            } else if (record < min || record > max) {
                throw new AssertionError("不对路啊！");
            }
            records[idx] = record;
            keys[idx] = key;
            ++count;
            dirty();
        }

        /**
         * <pre>
         *     put，存在就替换
         *     替换或插入成功返回位置（>=0）
         *     已存在且键相同返回Integer.MIN_VALUE
         *     页已满返回二分查找的负数结果
         * </pre>
         */
        public synchronized
        int put(long record, EntityKey key) { // 存在就替换。。。
            load();

            int idx; // 在页内的位置
            if (0 == count) {
                idx = 0;
            } else {
                // For records [10,20,30], putting 25 gives -3, which becomes insertion point 2
                // below.
                idx = Arrays.binarySearch(records, 0, count, record);
                if (idx >= 0) { // 已存在
                    if (record != records[idx]) {
                        throw new AssertionError("不对路啊！");
                    }
                    // Keys are compared by reference, so an equal but distinct key object still
                    // counts as a change.
                    if (key != keys[idx]) {
                        keys[idx] = key;
                        dirty(); // 改吧！
                        return idx;
                    }
                    return Integer.MIN_VALUE; // 已存在且相同
                } else if (count < getMaxPageSize()) { // 未满
                    idx = -(1 + idx);
                } else {
                    // A full page returns the raw negative search result; mark() turns it into the
                    // insertion point for a split.
                    return idx;
                }
            }
            add(idx, record, key);
            return idx;
        }

        private int load() { // 线程安全
            return load(m_Bucket);
        }

        /**
         * Checks count without the lock, then rechecks inside it so only one thread reads the
         * record.
         */
        protected int load(Bucket bucket) { // 线程安全
            int c = count;
            if (c >= 0) return c;
            synchronized (this) {
                if (count >= 0) return count;
                // A page with no stored id has nothing to read, so it starts empty.
                if (Misc.isEmpty(id)) return count = 0;
                InputStream in = null;
                try {
                    in = bucket.getRecord(id).buffered();
                    Unserializer unserializer = new HexUnserializer(in);
                    Metadata metadata = unserializer.readMetadata();
                    int size = unserializer.readInt32();
                    ensureCapacity(size, -1); // 优化：尝试重用
                    if (_PageMetadata.equals(metadata)) {
                        for (int i = 0; i < size; i++) {
                            unserializer.seekBor();
                            records[i] = unserializer.readInt64();
                            keys[i] = EntityKey.valueOf(getNamespace(), unserializer.readString());
                        }
                    } else {// 元数据不同时按字段名读取
                        for (int i = 0; i < size; i++) {
                            unserializer.seekBor();
                            for (int j = 0; j < metadata.size(); j++) {
                                // A row that ends after its first field leaves the remaining
                                // fields unread.
                                if (j > 0 && unserializer.isEor()) break;
                                final Metaitem mi = metadata.get(j);
                                if ("r".equals(mi.name)) {
                                    records[i] = unserializer.readInt64();
                                } else if ("k".equals(mi.name)) {
                                    keys[i] = EntityKey.valueOf(getNamespace(), unserializer.readString());
                                }
                            }
                        }
                    }
                    // count is set only after the arrays are filled, so the unlocked check above
                    // never sees a half-read page.
                    return count = size;
                } catch (IOException e) {
                    throw new WrapToDataAccessException("加载失败[" + id + "]", e);
                } finally {
                    try {
                        if (null != in) in.close();
                    } catch (Exception e) {
                        _Logger.error(toString(), e);
                    }
                }
            }
        }

        protected synchronized
        void save(Bucket bucket) throws IOException {
            // Each save writes a new record; the page takes its id only after close succeeds.
            RecordOutputStream out = bucket.openRecord(null);
            try {
                Serializer serializer = new HexSerializer(out);
                serializer.write(_PageMetadata);
                // An empty page is refused; out is still set, so the finally block cancels the
                // partial record.
                if (count <= 0) {
                    throw new ConflictException("项数<=0？" + this);
                }
                serializer.write(count);
                for (int i = 0; i < count; i++) {
                    serializer.writeBor();
                    serializer.write(records[i]);
                    serializer.write(keys[i].getId());
                }

                out.close();
                id = out.getId();
                // Clearing out skips the cancel in the finally block.
                out = null;
            } finally {
                if (null != out) out.cancel();
            }
        }

        private void dirty() {
            id = null;
        }

        public boolean isDirty() {
            if (null == id) return true;
            return false;
        }

        public synchronized
        void trim(int size) { // 需要加载
            load();
            if (size > count) {
                throw new IndexOutOfBoundsException(//
                        "超过项数[" + size + "/" + count + "]");
            }
            // Only the first size entries are kept, so min stays and max is taken from the new
            // last entry.
            count = size;
            if (count > 0) {// 修正最大值
                max = records[count - 1];
            } else {
                // An emptied page resets both bounds to 0.
                min = max = 0;
            }
            dirty();
        }

        /**
         * Copies entries [from, to) into a new dirty page; mark() calls it before trim() because
         * trim lowers count.
         */
        public Page sub(int from, int to) {
            if (from >= to) {
                // An empty range yields an empty new page instead of an error.
                if (from == to) return new Page(0);
                throw new IndexOutOfBoundsException(//
                        "from[" + from + "]>=to[" + to + "]");
            }
            Page page = new Page(0);
            page.records = Arrays.copyOfRange(records, from, to);
            page.keys = Arrays.copyOfRange(keys, from, to);
            page.count = to - from;
            page.min = page.records[0];
            page.max = page.records[page.count - 1];
            page.dirty();
            return page;
        }

        public int getCount() {
            return count;
        }

        public long max() {
            return max;
        }

        public long min() {
            return min;
        }

        /**
         * Drops the arrays but keeps id, min and max, so a later load() reads the stored record
         * again.
         */
        public synchronized void offline() {
            if (isDirty()) return; // 脏数据不能下线
            count = -1;
            records = null;
            keys = null;
        }
    }

    /**
     * An immutable record number and key pair handed out by the iterator.
     */
    public static class Item {
        final EntityKey key;
        final long record;

        public Item(long record, EntityKey key) {
            this.key = key;
            this.record = record;
        }

        public EntityKey getKey() {
            return key;
        }

        public long getRecord() {
            return record;
        }
    }

    /**
     * compare orders pages by min; compareTo places a record number relative to one page.
     */
    protected static final ComparatorExt<Page, Long> _ByRecordComparator = new ComparatorExt<Page, Long>() {
        public int compare(Page o1, Page o2) {
            return (o1.min() > o2.min() ? 1 : (o1.min() < o2.min() ? -1 : 0));
        }

        // For a page covering [10,20], key 5 gives 1, key 15 gives 0 and key 25 gives -1.
        public int compareTo(Page element, Long key) {
            long k = key;
            if (k < element.min()) {// 在页之前
                return 1;
            } else if (k <= element.max()) {// 在内部
                return 0;
            } else {// 在页之后
                return -1;
            }
        }
    };

    /**
     * Row layout of a page record: record number "r", then the key's id as "k".
     */
    protected static final Metadata _PageMetadata = Metadata.valueOf(//
            Page.class, //
            new Metaitem[]{ //
                    Metaitem.valueOf(Metatype.INT64, "r"), // records
                    Metaitem.valueOf(Metatype.STRING, "k") // keys
            });

    /**
     * Row layout of the table record: page id, then that page's min and max.
     */
    protected static final Metadata _TableMetadata = Metadata.valueOf(//
            TrimmingTable.class, //
            new Metaitem[]{ //
                    Metaitem.ID_STRING, //
                    Metaitem.valueOf(Metatype.INT64, "min"), //
                    Metaitem.valueOf(Metatype.INT64, "max"), //
            });

    /**
     * m_Id names the stored table record and is replaced by each saveTable().
     */
    protected String m_Namespace, m_Id; // id为该数据在bucket的唯一id
    /**
     * Null until load() runs; pages stay ordered by record range.
     */
    protected SimpleArray<Page> m_Pages;
    /**
     * Created in load() and fed each record id passed to mark().
     */
    protected Bucket.RecordStat m_Stat;
    /**
     * Counts changes since the last save; save() resets it to 0.
     */
    protected int m_ModCount;// 表索引修改次数
    protected Bucket m_Bucket;

    public TrimmingTable(String namespace, Bucket bucket, String id) {
        this.m_Namespace = namespace;
        this.m_Bucket = bucket;
        this.m_Id = id;
    }

    /**
     * No bucket or stored id, so load() starts an empty page list.
     */
    public TrimmingTable(String namespace) {
        this.m_Namespace = namespace;
    }

    /**
     * The split and merge thresholds in mark() derive from this: 250, 500 and 750 for 1000.
     */
    protected int getMaxPageSize() {
        return 1000;
    }

    /**
     * 登记记录对应的实体键，页满时分裂
     */
    public synchronized void mark(String recordId, EntityKey key) {
        if (Misc.isEmpty(recordId)) throw new NullPointerException("recordId不能空");
        // The text before the first '~' and the hex text after it are added to give the record
        // number.
        final int idx = recordId.indexOf('~');
        if (idx < 1) {
            throw new IllegalArgumentException("recordId无效[" + recordId + "]");
        }
        long record = Misc.parseLongHex(recordId, idx, -1);
        // The offset ends at the next '|', else the next '~', else the end; "a~b|c" takes "b".
        int end = recordId.indexOf('|', idx + 1);
        if (end < 1) {
            end = recordId.indexOf('~', idx + 1);
            if (end < 1) end = recordId.length();
        }
        int offset = Misc.parseHex(recordId.substring(idx + 1, end), -1, -1);
        // Rejected when either part fails to parse.
        if (record < 0 || offset < 0) {
            throw new IllegalArgumentException("recordId无效[" + recordId + "]");
        }
        record += offset;

        load();

        // Only counted once the id has parsed, and after load() has created m_Stat.
        m_Stat.stat(recordId);

        // A non-negative result is the page whose min..max contains the record.
        int pageIdx = m_Pages.binarySearch(_ByRecordComparator, Long.valueOf(record));

        Page page;
        if (pageIdx >= 0) {
            page = m_Pages.get(pageIdx);
            int ret = page.put(record, key);
            if (ret >= 0) {
                dirty();
                return;
            } else if (Integer.MIN_VALUE == ret) {
                return; // 已存在且相同
            }
            // 页已满，分裂
            final int insertIdx = -(1 + ret);
            int splitIdx = insertIdx;
            // Splitting at the insertion point suits the middle; near either end the page is
            // halved, e.g. a full page of 1000 with insert point 900 splits at 500.
            if (splitIdx < getMaxPageSize() / 4 || splitIdx > getMaxPageSize() * 3 / 4) {
                // 插入点靠近两端时从中间分裂
                splitIdx = page.getCount() / 2;
            }
            // The upper part is copied before trim() cuts the original, since trim() lowers the
            // count that sub() reads.
            Page newly = page.sub(splitIdx, page.getCount());
            page.trim(splitIdx);
            m_Pages.add(pageIdx + 1, newly);
            // With split 500 and insert point 900 the record goes to slot 400 of the new page; an
            // insert point equal to the split appends to the old page.
            if (insertIdx > splitIdx) {
                newly.add(insertIdx - splitIdx, record, key);
            } else {
                page.add(insertIdx, record, key);
            }
            dirty();
            return;
        }
        if (0 == m_Pages.size()) { // 第一次
            page = new Page(0);
            m_Pages.add(page);
            page.add(0, record, key);
            dirty();
            return;
        }
        // Turns a miss of -(p + 1) into p - 1, the page just before the gap.
        pageIdx = -(2 + pageIdx);
        if (pageIdx >= 0) { // 1ST
            page = m_Pages.get(pageIdx);
            // The record lies after that page's max, so it is appended while the page has room.
            if (page.load() < getMaxPageSize()) {
                page.add(page.getCount(), record, key);
                dirty();
                return;
            }
        }
        ++pageIdx;
        if (pageIdx < m_Pages.size()) { // 2ND
            page = m_Pages.get(pageIdx);
            // Otherwise the next page takes it at its front, but only while under half full.
            if (page.load() < getMaxPageSize() / 2) { // 插入下一页开头
                page.add(0, record, key);
                dirty();
                return;
            }
        }
        // Both neighbours are too full, so a new page fills the gap.
        page = new Page(0);
        m_Pages.add(pageIdx, page);
        page.add(0, record, key);
        dirty();
    }

    protected void dirty() {
        m_Pages.dirty();
        ++m_ModCount;
        // Wraps back to 1 after overflow so a changed table never shows 0, the value save()
        // leaves.
        if (m_ModCount <= 0) m_ModCount = 1;
    }

    public synchronized
    void offline() {
        // Nothing is unloaded while the page list has unsaved changes.
        if (null == m_Pages || m_Pages.isDirty()) return;
        for (int i = 0; i < m_Pages.size(); i++) {
            Page p = m_Pages.get(i);
            p.offline();
        }
    }

    /**
     * Loads first so m_Stat exists.
     */
    public Bucket.RecordStat getStat() {
        load();
        return m_Stat;
    }

    /**
     * Walks pages in order, loading each one as it is reached; pointer counts items returned and
     * only appears in toString().
     */
    static class It implements Iterator<Item> {
        int pageIdx = 0;
        int itemIdx = 0;
        int pointer = 0;
        Array<Page> pages;

        It(Array<Page> pages) {
            this.pages = pages;
        }

        /**
         * Skips exhausted and empty pages by moving on and recursing, returning null after the
         * last page.
         */
        private Page getPage() {
            if (pageIdx >= pages.size()) return null;
            Page p = pages.get(pageIdx);
            if (itemIdx >= p.load()) {
                ++pageIdx;
                itemIdx = 0;
                return getPage();
            }
            return p;
        }

        @Override
        public boolean hasNext() {
            final Page page = getPage();
            return null != page && itemIdx < page.getCount();
        }

        @Override
        public Item next() throws ConcurrentModificationException {
            final Page page = getPage();
            if (null == page || itemIdx >= page.getCount()) {
                throw new NoSuchElementException();
            }
            Item mi = new Item(page.records[itemIdx], page.keys[itemIdx]);
            ++itemIdx;
            ++pointer;
            return mi;
        }

        public void remove() {
            throw new UnsupportedOperationException("不支持删除" + this);
        }

        public String toString() {
            return "{p:" + pointer + ",page:" + pageIdx + ",idx:" + itemIdx + "}";
        }
    }

    /**
     * Loads the page list but no page; an empty table gets an empty iterator.
     */
    public Iterator<Item> iterator() {
        final Array<Page> pages = load();
        if (null == pages || 0 == pages.size()) {
            final List<Item> empty = Collections.emptyList();
            return empty.iterator();
        }
        return new It(pages);
    }

    /**
     * Lazy, double-checked load of the page list; only page shells are built, each page reads its
     * own record later.
     */
    protected Array<Page> load() {
        SimpleArray<Page> pages = m_Pages; // 线程可视
        if (null != pages) return pages;
        final long ts = TimeUtil.currentTimeMillis();
        synchronized (this) {
            pages = m_Pages;
            if (null != pages) return pages;

            m_Stat = new Bucket.RecordStat();

            final String tableId = m_Id;
            pages = new SimpleArray<Page>();
            // A table without a stored id gets a non-null empty list, so the unlocked check above
            // succeeds from then on.
            if (Misc.isEmpty(tableId)) { // 仍然非空
                m_Pages = pages;
                return pages;
            }
            InputStream in = null;
            try {
                in = m_Bucket.getRecord(tableId).buffered();
                Unserializer unserializer = new HexUnserializer(in);
                Metadata metadata = unserializer.readMetadata();
                _Logger.trace("{}", metadata);
                // On a metadata mismatch the empty list is returned and, through the finally
                // block, kept as m_Pages, so the table behaves as empty.
                if (!Metadata.eq(metadata, _TableMetadata)) {
                    _Logger.error("无法加载映射表，元数据不匹配 {} != {}", metadata, _TableMetadata);
                    return pages;
                }
                int size = unserializer.readInt32();
                pages.ensureCapacity(size);
                for (int i = 0; i < size; i++) {
                    unserializer.seekBor();
                    String pageId = unserializer.readString();
                    long min = unserializer.readInt64();
                    long max = unserializer.readInt64();
                    // Each page starts unread, with count -1 and the stored bounds.
                    Page page = new Page(pageId, min, max);
                    pages.add(page);
                }
                pages.trimToSize(); // 按需加载page
                // Called here as after saveTable(), pairing with the isDirty() checks in save()
                // and offline().
                pages.clean(pages);
            } catch (IOException e) {
                // A failed read leaves m_Pages null through the finally block, so the next call
                // tries again.
                pages = null;
                throw new WrapToDataAccessException("加载映射表失败 " + this, e);
            } finally {
                try {
                    if (null != in) in.close();
                } catch (Exception e) {
                    _Logger.error(this.toString(), e);
                }
                // 完整构建后才可视
                m_Pages = pages;
            }
        }
        _Logger.info("已加载映射表[{}ms]{id:{},pages:{},bucket:{}}", //
                TimeUtil.currentTimeMillis() - ts, m_Id, pages.size(), m_Bucket);
        return pages;
    }

    /**
     * Returns null when nothing changed, otherwise the id of the new table record.
     */
    public synchronized String save() throws IOException {
        if (null == m_Pages || !m_Pages.isDirty())// 不脏
            return null;

        Bucket bucket = m_Bucket;
        final long ts = TimeUtil.currentTimeMillis();
        // Dirty pages are written first, each under its own lock, so every page has an id before
        // the table record lists it.
        for (int i = 0; i < m_Pages.size(); i++) {
            Page p = m_Pages.get(i);
            synchronized (p) {
                if (p.isDirty()) {
                    p.save(bucket);
                }
            }
        }
        final String id = saveTable(bucket);
        // Reset only after the table record is written; a failure above leaves the count as it
        // was.
        m_ModCount = 0;
        _Logger.info("已保存映射表[{}ms]{}", TimeUtil.currentTimeMillis() - ts, this);
        return id;
    }

    private synchronized
    String saveTable(Bucket bucket) throws IOException {
        // Writes a new table record from m_Pages and adopts its id; on failure the partial record
        // is cancelled.
        RecordOutputStream out = bucket.openRecord(null);
        try {
            Serializer serializer = new HexSerializer(out);
            serializer.write(_TableMetadata);
            serializer.write(m_Pages.size());
            for (int i = 0; i < m_Pages.size(); i++) {
                Page p = m_Pages.get(i);
                serializer.writeBor();
                // A page never saved has no id to list, so the whole write is abandoned.
                if (Misc.isEmpty(p.id)) {
                    throw new ConflictException("映射表页ID空 " + p + " " + this);
                }
                serializer.write(p.id);
                serializer.write(p.min);
                serializer.write(p.max);
            }
            out.close();
            m_Id = out.getId();
            out = null;
            m_Pages.clean(m_Pages);
            return m_Id;
        } finally {
            if (null != out) out.cancel();
        }
    }

    public String getNamespace() {
        return m_Namespace;
    }

    /**
     * 统计已加载页的项数
     */
    public long size() {
        // Sums only pages whose arrays are in memory; unread pages hold count -1 and add nothing,
        // and an unloaded table gives 0.
        final SimpleArray<Page> pages = m_Pages;
        if (null == pages) return 0;

        long size = 0;
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            if (p.count > 0) size += p.count;
        }
        return size;
    }

    public String toString() {
        // Used in log and exception messages, where it adds empty text.
        return "";
    }

}
