/*
 * Keeps a sorted mapping from record positions to link positions, each stored with an offset,
 * split into pages whose min and max bound the records they hold. The table record in the bucket
 * lists each page's id, min and max; a page's items are read lazily by Page.load the first time a
 * count or item is needed, and offline releases them again. mark parses ids, finds the page by
 * range and inserts or updates, splitting full pages; trans runs the same range search to read a
 * link back. A page whose id is null is dirty, and save writes dirty pages before saveTable writes
 * the page list that names their new ids. trim drops items, merges pages and reports how far the
 * bucket can be truncated.
 */
package com.norsato.tern.elfin.mt;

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
 * 映射表 <br>
 * 记录（record）与链接（link）的对照关系，由多个分页构成，每页有最小最大值
 */

public class MappingTable implements Iterable<MappingTable.MappingItem> {
    /** 默认表分页最大数 */
    protected int m_MaxPageSize = 1000;

    /** 映射项 */
    public static class MappingItem {
        /**
         * record is an absolute position and offset the part of it after the base, so record minus
         * offset is the base that genRecordId prints; link and linkOffset follow the same rule.
         */
        public final long record;
        public final int offset;
        public final long link;
        public final int linkOffset;
        public MappingItem(long record, int recordOffset, long link, int linkOffset){
            this.record = record;
            this.offset = recordOffset;
            this.link = link;
            this.linkOffset = linkOffset;
        }
        /** 获取原值 */
        public long getRecord() {
            return record;
        }
        public String getRecordId(){
            return genRecordId(record,offset);
        }
        /** 获取新值 */
        public long getLink() {
            return link;
        }
        public String getLinkId(){
            return genRecordId(link,linkOffset);
        }
        /** 获取原始位置 */
        public int getOffset(){
            return offset;
        }
    }
    /** 映射表分页 */
    class Page{
        /**
         * Items are sorted by record ascending; the four arrays run in parallel and only their
         * first count slots are meaningful, so capacity may exceed count.
         */
        long min;           // 最小值 
        long max;           // 最大值
        long[] records;     // 原值
        int[] recordOffsets;// 原值偏移量
        long[] links;       // 链接值
        int[] linkOffsets;  // 链接值偏移量
        /**
         * -1 means the arrays are not loaded, either not yet read or released by offline; volatile
         * so the unlocked first check in load sees a count published by another thread.
         */
        volatile int count; // 项数
        /**
         * Empty means nothing stored yet, null means dirty, anything else is the bucket record
         * holding this page's items.
         */
        String id;          // 磁盘id
        /**
         * Gets an empty id, so a fresh page is neither dirty nor stored until its first add.
         */
        Page(int capacity){
            count = 0;
            id = "";
            if(capacity>0)ensureCapacity(capacity,-1);
        }
        /**
         * A dirty page keeps its arrays; any other page drops them, and count -1 makes the next
         * load reread the items from id.
         */
        public synchronized void offline() {
            if(this.isDirty())return;
            this.count = -1;
            this.records = null;
            this.recordOffsets = null;
            this.links = null;
            this.linkOffsets = null;
        }
        /**
         * Page known only from the table record: bounds are set, items are read by load on first
         * use.
         */
        Page(String id,long min,long max){
            this.id = id;
            this.count = -1; // 延时加载
            this.max = max;
            this.min = min;
        }
        /**
         * Keeps the first size items; later slots stay in the arrays but count hides them. min is
         * left as is unless the page becomes empty, where both bounds reset to 0. Example: count
         * 1000, trim(500) sets max to records[499].
         */
        public synchronized void trim(int size) {
            load();
            if (size > count) throw new IndexOutOfBoundsException("超过项数[" + size + "/" + count + "]");
            count = size;
            if (count > 0) {
                max = records[count - 1];
            } else {
                min = 0;
                max = 0;
            }
            dirty();
        }
        /** 复制子页 */
        public Page sub(int from, int to) {
            // The caller must have loaded this page, since its arrays are read directly. An empty
            // range yields an empty page and from greater than to is rejected; otherwise the copy
            // is dirty and takes its bounds from its own first and last record.
            if (from >= to) {
                if (from == to) return new Page(0);
                throw new IndexOutOfBoundsException("from[" + from + "]>=to[" + to + "]");
            }
            Page page = new Page(0);
            page.records = Arrays.copyOfRange(records, from, to);
            page.recordOffsets = Arrays.copyOfRange(recordOffsets, from, to);
            page.links = Arrays.copyOfRange(links, from, to);
            page.linkOffsets = Arrays.copyOfRange(linkOffsets, from, to);
            page.count = to - from;
            page.min = page.records[0];
            page.max = page.records[page.count - 1];
            // 产生脏页
            page.dirty();
            return page;
        }
        public int getCount() {
            return load();
        }
        /**
         * Builds an array of newLen with the first count items copied and, when vacateIdx lies in
         * 0..count-1, slot vacateIdx left zero by shifting the tail right by one. Example: count
         * 3, vacateIdx 1, items [a,b,c] become [a,0,b,c,...]. A null original yields a new
         * zero-filled array.
         */
        private long[] copyOf(long[] original, int count, int newLen, int vacateIdx) {
            if (newLen <= count) {
                throw new IndexOutOfBoundsException("newLen[" + newLen + "]必须大于count[" + count + "]");
            }
            long[] copy = new long[newLen];
            if (original == null) return copy;
            if (vacateIdx >= 0 && vacateIdx < count) {
                System.arraycopy(original, 0, copy, 0, vacateIdx);
                System.arraycopy(original, vacateIdx, copy, vacateIdx + 1, count - vacateIdx);
            } else {
                System.arraycopy(original, 0, copy, 0, count);
            }
            return copy;
        }
        /**
         * Same as the long version, for the offset arrays.
         */
        private int[] copyOf(int[] original, int count, int newLen, int vacateIdx) {
            if (newLen <= count) {
                throw new IndexOutOfBoundsException("newLen[" + newLen + "]必须大于count[" + count + "]");
            }
            int[] copy = new int[newLen];
            if (original == null) return copy;
            if (vacateIdx >= 0 && vacateIdx < count) {
                System.arraycopy(original, 0, copy, 0, vacateIdx);
                System.arraycopy(original, vacateIdx, copy, vacateIdx + 1, count - vacateIdx);
            } else {
                System.arraycopy(original, 0, copy, 0, count);
            }
            return copy;
        }
        /** 扩展容量，插入前将idx值后移 */
        private void ensureCapacity(int capacity, int vacateIdx) {
            if (records != null && capacity <= records.length) {
                if (vacateIdx >= 0 && vacateIdx < count) {
                    System.arraycopy(records, vacateIdx, records, vacateIdx + 1, count - vacateIdx);
                    System.arraycopy(recordOffsets, vacateIdx, recordOffsets, vacateIdx + 1, count - vacateIdx);
                    System.arraycopy(links, vacateIdx, links, vacateIdx + 1, count - vacateIdx);
                    System.arraycopy(linkOffsets, vacateIdx, linkOffsets, vacateIdx+1, count - vacateIdx);
                }
            } else {
                int newCapacity = capacity;
                if (1 == (0x1 & newCapacity)) newCapacity++;
                records = copyOf(records, count, newCapacity, vacateIdx);
                recordOffsets = copyOf(recordOffsets, count, newCapacity, vacateIdx);
                links = copyOf(links, count, newCapacity, vacateIdx);
                linkOffsets = copyOf(linkOffsets, count, newCapacity, vacateIdx);
            }
        }
        /** 放在idx位置 */
        public synchronized void add(int idx, long record, int offset, long link, int linkOffset) {
            // Loads first so count is real before the bounds check; idx may equal count to append.
            load();
            if (idx < 0 || idx > count) throw new IndexOutOfBoundsException("idx[" + idx + "]要在{0~" + count + "}");
            ensureCapacity(1 + count, idx);
            // Bounds move only at the ends: a head insert sets min, and raises max when it was
            // below the new min as on an empty page, while a tail insert sets max. Callers must
            // choose idx so records stay sorted; a middle insert outside min..max fails the
            // assertion.
            if (0 == idx) { // 头部
                min = record;
                if (min > max) max = min;
            } else if (idx >= count) { // 尾部
                max = record;
            } else if (record < min || record > max) {
                throw new AssertionError("不对路啊！");
            }
            records[idx] = record;
            links[idx] = link;
            recordOffsets[idx] = offset;
            linkOffsets[idx] = linkOffset;
            count++;
            // 产生脏页
            dirty();
        }
        /** 修改、增加项 */
        public synchronized int put(long record, int offset, long link, int linkOffset) {
            // Returns the slot updated or inserted (non-negative), Integer.MIN_VALUE when the
            // record exists with a link at least as large, or, when the record is absent and the
            // page is full, the raw negative binarySearch result so the caller can split. Example:
            // stored link 0x500, new link 0x400 gives MIN_VALUE and no change.
            load();
            int idx;
            // An empty page takes the item at slot 0 without a size check.
            if (0 == count) {
                idx = 0;
            } else {
                idx = Arrays.binarySearch(records, 0, count, record);
                if (idx >= 0){
                    if(record != records[idx]) throw new AssertionError("不对路啊！");
                    if (link > links[idx]) {
                        links[idx] = link;
                        linkOffsets[idx] = linkOffset;
                        dirty();
                        return idx;
                    } else { // 已存在不小于它的链接值，不更新映射表
                        return Integer.MIN_VALUE;
                    }
                }
                // The full-page return comes after the search, so updates to existing records
                // still work on a full page.
                if(count>=getMaxPageSize())return idx;
                // Decodes the insertion point, e.g. -4 becomes 3.
                idx = -(1 + idx);
            }
            this.add(idx, record, offset, link, linkOffset);
            return idx;
        }
        private void dirty() { // 产生脏页
            // Dropping the id marks the page dirty, which also stops offline from discarding its
            // unsaved items.
            this.id = null;
        }
        public boolean isDirty(){
            return id==null?true:false;
        }
        /** 转换为实际值 **/
        public String trans(long record) {
            // The search runs under the page lock so a concurrent put or offline cannot change the
            // arrays meanwhile; logging happens after the lock is released.
            boolean empty;
            // Returns null for an empty page, an absent record or a zero link, which marks an item
            // with no remap yet; otherwise the link id.
            int idx = -1;
            long link = 0;
            int linkOffset = 0;
            synchronized (this) {
                int c = load();
                empty = records == null || 0 == c;
                if (!empty) {
                    idx = Arrays.binarySearch(records, 0, c, record);
                    if (idx >= 0) {
                        link = links[idx];
                        linkOffset = linkOffsets[idx];
                    }
                }
            }
            if (empty) {
                _Logger.info("空页[{}],{}", Misc.toHex(record), MappingTable.this);
                return null;
            }
            if (idx < 0) {
                _Logger.info("无记录[{}],{}", Misc.toHex(record), MappingTable.this);
                return null;
            }
            if (0 == link) {
                // The no-remap message is only logged for saved pages.
                if(!this.isDirty())_Logger.info("记录无重映射号[{}],{}",Misc.toHex(record),MappingTable.this);
                return null;
            } else {
                return genRecordId(link, linkOffset);
            }
        }

        /**
         * Double-checked load: the unlocked read returns at once when items are present, and the
         * second check under the lock stops two threads from both reading. A page with an empty id
         * has nothing stored and simply becomes empty.
         */
        protected int load(Bucket bucket) {
            int c = count;
            if (c >= 0) return c;
            synchronized (this) {
                c = count;
                if (c >= 0) return c;
                if (Misc.isEmpty(id)) {
                    count = 0;
                    return 0;
                }
                InputStream in = null;
                try {
                    in = bucket.getRecord(id).buffered();
                    Unserializer unserializer = new HexUnserializer(in);
                    Metadata metadata = unserializer.readMetadata();
                    int size = unserializer.readInt32();
                    this.ensureCapacity(size, -1);
                    // With the current metadata the four fields are read in fixed order; any other
                    // metadata is matched field by field by name, and reading an item stops when
                    // its record ends early.
                    if (_PageMetadata.equals(metadata)) {
                        for (int i = 0; i < size; i++) {
                            unserializer.seekBor();
                            records[i] = unserializer.readInt64();
                            links[i] = unserializer.readInt64();
                            recordOffsets[i] = unserializer.readInt32();
                            linkOffsets[i] = unserializer.readInt32();
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            unserializer.seekBor();
                            for (int j = 0; j < metadata.size(); j++) {
                                if (j > 0 && unserializer.isEor()) break;
                                Metaitem mi = metadata.get(j);
                                if ("r".equals(mi.name)) {
                                    records[i] = unserializer.readInt64();
                                } else if ("l".equals(mi.name)) {
                                    links[i] = unserializer.readInt64();
                                } else if ("ro".equals(mi.name)) {
                                    recordOffsets[i] = unserializer.readInt32();
                                } else if ("lo".equals(mi.name)) {
                                    linkOffsets[i] = unserializer.readInt32();
                                }
                            }
                        }
                    }
                    // count is set last, after every slot is filled, so the unlocked check in
                    // another thread never sees a partly read page.
                    count = size;
                    return size;
                } catch (IOException e) {
                    // IO failures surface unchecked; count stays -1, so a later call reads again.
                    throw new WrapToDataAccessException("加载失败[" + id + "]", e);
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception e) {
                        _Logger.error(toString(), e);
                    }
                }
            }
            
        }
        /**
         * Writes the page to a new record and adopts its id, which clears the dirty state. An
         * empty page cannot be saved and raises ConflictException; on any failure the unfinished
         * record is cancelled and id keeps its old value.
         */
        protected synchronized void save(Bucket bucket)throws IOException {
            RecordOutputStream out = bucket.openRecord(null);
            try {
                Serializer serializer = new HexSerializer(out);
                serializer.write(_PageMetadata);
                if (count <= 0) throw new ConflictException("项数<=0？" + this);
                serializer.write(count);
                for (int i = 0; i < count; i++) {
                    serializer.writeBor();
                    serializer.write(records[i]);
                    serializer.write(links[i]);
                    serializer.write(recordOffsets[i]);
                    serializer.write(linkOffsets[i]);
                }
                out.close();
                id = out.getId();
                // Clearing out stops the finally block from cancelling the record just completed.
                out = null;
            } finally {
                if (out != null) out.cancel();
            }

        }
        /**
         * Reads from the table's current bucket.
         */
        private int load() {
            return load(m_Bucket);
        }
        public long min() {
            return min;
        }
        public long max() {
            return max;
        }
        @Override
        public String toString() {
            return "{min:" + min + ",max:" + max + ",count:" + count + ",id:" + id + "}";
        }
    }

    /**
     * Walks pages in order and items within each, loading a page when its count is first asked
     * for. pointer counts items returned and appears only in toString.
     */
    static class It implements Iterator<MappingItem> {
        int pageIdx = 0;
        int itemIdx = 0;
        Array<Page> pages;
        int pointer = 0;
        It(Array<Page> pages) {
            this.pages = pages;
        }
        /**
         * Skips exhausted and empty pages by recursion; returns null once no page remains.
         */
        private Page getPage() {
            if (pageIdx >= pages.size()) return null;
            Page p = pages.get(pageIdx);
            if (itemIdx >= p.getCount()) {
                pageIdx++;
                itemIdx = 0;
                return getPage();
            }
            return p;
        }
        @Override
        public boolean hasNext() {
            Page page = getPage();
            if (page == null || itemIdx >= page.getCount()) return false;
            return true;
        }
        @Override
        public MappingItem next() throws ConcurrentModificationException {
            Page page = getPage();
            if (page == null || itemIdx >= page.getCount()) throw new NoSuchElementException();
            // Arrays are read directly, which works because getPage has loaded this page through
            // getCount.
            MappingItem mi = new MappingItem(page.records[itemIdx], page.recordOffsets[itemIdx], page.links[itemIdx], page.linkOffsets[itemIdx]);
            itemIdx++;
            pointer++;
            return mi;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("不支持删除" + this);
        }
        @Override
        public String toString() {
            return "{p:" + pointer + ",page:" + pageIdx + ",idx:" + itemIdx + "}";
        }

    }

    public static final Logger _Logger = LoggerFactory.getLogger(MappingTable.class);
    /**
     * Bucket record id of the page list; empty for a table never saved.
     */
    protected String m_Id;
    /**
     * Null until load runs; set back to null by close.
     */
    protected SimpleArray<Page> m_Pages;
    protected Bucket m_Bucket;
    /**
     * Hex of this instance's hashCode.
     */
    protected String m_Token;
    /** 修改计数, 0表示无修改 */
    protected int m_ModCount;
    /** 映射表最大截断位置 */
    protected long m_MaxTruncate;
    /**
     * Opens a stored table; nothing is read until load.
     */
    public MappingTable(Bucket bucket, String tableId) {
        m_Bucket = bucket;
        m_Id = tableId;
        m_Token = Misc.toHex(hashCode());
    }
    /**
     * Starts a new, unsaved table; maxTruncate seeds the truncation bound that trim lowers.
     */
    public MappingTable(Bucket bucket,long maxTruncate) {
        m_Bucket = bucket;
        m_MaxTruncate = maxTruncate;
        m_Token = Misc.toHex(hashCode());
    }
    public String getId() {
        return m_Id;
    }
    public String getToken() {
        return m_Token;
    }
    public Bucket getBucket() {
        return m_Bucket;
    }
    public boolean isEmpty() {
        // True only with no stored id and no pages in memory, so a stored table not yet loaded is
        // not empty.
        if (Misc.isEmpty(m_Id) && (null == m_Pages || 0 == m_Pages.size())) return true;
        return false;
    }
    public int getPageCount(){
        return m_Pages==null?0:m_Pages.size();
    }

    private static final String genRecordId(long record,int offset){
        // Formats an absolute position as base~offset in hex, where base is record minus offset:
        // record 0x1234 with offset 4 prints the hex of 0x1230, '~', then 4. mark parses this form
        // back and adds the parts.
        StringBuilder id = new StringBuilder(13);
        Misc.toHex(record - offset, id);
        id.append('~');
        Misc.toHex(offset, id);
        return id.toString();
    }
    @Override
    public Iterator<MappingItem> iterator() {
        // Loads the page list; an empty table gets an empty list's iterator.
        Array<Page> pages = load();
        if (pages == null || 0 == pages.size()) {
            List<MappingItem> empty = Collections.emptyList();
            return empty.iterator();
        }
        return new It(pages);
    }
    /**
     * 整理映射表：筛除项并合并分页，返回可截断位置
     * */
    public long trim(long trimPos) {
        long ts = TimeUtil.currentTimeMillis();
        // m_MaxTruncate is the starting bound and 0 means none; mapped links lower it, and the
        // lowest found is returned.
        long maxTruncate = this.m_MaxTruncate;
        synchronized (this) {
            load();
            SimpleArray<Page> pages = m_Pages;
            if (0 == pages.size()) return trimPos;
            // A single page is not rewritten: every item lowers the bound, using the record itself
            // where the link is zero.
            if (1 == pages.size()) {
                Page page = pages.get(0);
                for (int j = 0; j < page.getCount(); j++) {
                    long r = 0 == page.links[j] ? page.records[j] : page.links[j];
                    if (0 == maxTruncate || r < maxTruncate) maxTruncate = r;
                }
                _Logger.info("映射表只有1页不需整理[{}ms] {}", TimeUtil.currentTimeMillis() - ts, this);
                return maxTruncate;
            }
            // The size limit is raised to at least 10000 while merging, so getMaxPageSize allows
            // larger pages here, and is restored afterwards. Example: with limit 1000, three pages
            // of 1000 kept items merge into one page of 3000.
            int maxPageSize = m_MaxPageSize;
            if (maxPageSize < 10000) m_MaxPageSize = 10000;
            boolean changed = false;
            SimpleArray<Page> collate = new SimpleArray<Page>(pages.size());
            Page arrange = null;
            long index = 0;
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                Page tmp = null;
                for (int j = 0; j < page.getCount(); j++) {
                    index++;
                    // An item is kept only when it has a non-zero link and its record is at or
                    // below trimPos; all others are dropped. tmp stays null while every item so
                    // far is kept; at the first dropped item it becomes a copy of the kept prefix,
                    // and later kept items are appended to it.
                    if (0 != page.links[j] && page.records[j] <= trimPos) {
                        if (0 == maxTruncate || page.links[j] < maxTruncate) maxTruncate = page.links[j];
                        if (tmp != null) {
                            tmp.add(tmp.count, page.records[j], page.recordOffsets[j], page.links[j], page.linkOffsets[j]);
                        }
                    } else {
                        if (tmp == null) tmp = page.sub(0, j);
                        if (_Logger.isWarnEnabled() && 0 == page.links[j] && page.records[j] <= trimPos) {
                            _Logger.warn("已移除空对照项（但这不应该）[" + index + "(" + i + ")" + "]" + this);
                        }
                    }
                }
                if (tmp != null) page = tmp;
                // Pages left empty are dropped.
                if (0 == page.getCount()) continue;
                // arrange is the merge page still filling; without one, a page already at the
                // limit is kept as it is.
                if (null == arrange) { // 不是上一页
                    if (page.getCount() >= this.getMaxPageSize()) {// 超过页长，无法合并, 原页加入
                        collate.add(page);
                        continue;
                    }
                    // 重建整理页
                    arrange = new Page(getMaxPageSize());
                    collate.add(arrange);
                    changed = true;
                }
                // Items are copied into arrange in order; when it fills, a new page is opened and
                // j is stepped back so the same item is retried there.
                for (int j = 0; j < page.getCount(); j++) {
                    if (arrange.getCount() >= getMaxPageSize()) { // 超过页长，新增
                        arrange = new Page(getMaxPageSize());
                        collate.add(arrange);
                        j--;
                        changed = true;
                    } else {
                        arrange.add(arrange.count, page.records[j], page.recordOffsets[j], page.links[j], page.linkOffsets[j]);
                    }
                }
                // A full arrange page is closed so the next page opens a new one.
                if (arrange.getCount() >= getMaxPageSize()) {// 填满
                    arrange = null;
                }
            }
            m_MaxPageSize = maxPageSize;
            // The new list replaces the old only when at least one merge page was built; merge
            // pages carry a null id, so they count as dirty.
            if (changed) {// 需整理
                String old = this.toString();
                m_Pages = collate;
                if (++m_ModCount <= 0) m_ModCount = 1; // 标脏
                _Logger.info("已整理映射表({})[{}ms]\n{}\n{}",index, TimeUtil.currentTimeMillis() - ts, old, this);
            } else {
                _Logger.info("映射表不需整理({})[{}ms] {}",index, TimeUtil.currentTimeMillis() - ts, this);
            }
        }
        // Example: lowest kept link 0x800 and trimPos 0x900 returns 0x800; with no links and
        // m_MaxTruncate 0 it returns trimPos.
        return maxTruncate>0?maxTruncate:trimPos;
    }

    public boolean isDirty() {
        // Reports the page list's own dirty flag; mark sets it through the table's dirty().
        SimpleArray<Page> pages = m_Pages;
        if(pages!=null && pages.isDirty())return true;
        return false;
    }
    /**
     * Double-checked lazy read of the page list. With no stored id the table starts with an empty
     * list; each listed page is created unloaded, holding only id, min and max.
     */
    private SimpleArray<Page> load() {
        SimpleArray<Page> pages;
        if ((pages = this.m_Pages) != null) return pages;
        long ts = TimeUtil.currentTimeMillis();
        synchronized (this) {
            if ((pages = this.m_Pages) != null) return pages;
            String tableId = this.m_Id;
            pages = new SimpleArray<Page>();
            if (Misc.isEmpty(tableId)) {
                this.m_Pages = pages;
                return pages;
            }
            InputStream in = null;
            try {
                in = m_Bucket.getRecord(tableId).buffered();
                Unserializer unserializer = new HexUnserializer(in);
                Metadata metadata = unserializer.readMetadata();
                _Logger.trace("{}", metadata);
                // On a metadata mismatch the empty list is still installed by the finally block,
                // so the table then behaves as empty.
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
                    Page page = new Page(pageId, min, max);
                    pages.add(page);
                }
                pages.trimToSize();
                pages.clean(pages);
            } catch (IOException e) {
                pages = null;
                throw new WrapToDataAccessException("加载映射表失败 " + this, e);
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception e) {
                    _Logger.error(toString(), e);
                }
                // Left unset after an IO failure, so later calls retry the load.
                this.m_Pages = pages;
            }
            
        }
        // Logged only after a successful read from the bucket.
        _Logger.info("已加载映射表[{}ms]{id:{},pages:{},bucket:{}}",TimeUtil.currentTimeMillis()-ts,m_Id,pages.size(),m_Bucket);
        return pages;
    }
    public synchronized String save() throws IOException {
        // Returns null without writing when the list was never loaded or is not marked dirty.
        // Dirty pages are saved first because saveTable refuses a page without id; the returned id
        // is the new table record.
        if (m_Pages == null || !m_Pages.isDirty()) return null;
        Bucket bucket = m_Bucket;
        long ts = TimeUtil.currentTimeMillis();
        for (int i = 0; i < m_Pages.size(); i++) {
            Page p = m_Pages.get(i);
            synchronized (p) {
                if (p.isDirty()) p.save(bucket);
            }
        }
        String id = this.saveTable(bucket);
        m_ModCount = 0; // 重置脏标记
        _Logger.info("已保存映射表[{}ms]{}",TimeUtil.currentTimeMillis()-ts,this);
        return id;
    }
    public synchronized String saveAs(Bucket bucket) throws IOException {
        // Copies every page into the given bucket, dirty or not, then moves the table to that
        // bucket. Each page is loaded first because an offline page holds no items; an empty table
        // returns null.
        load();
        if (null == m_Pages || 0 == m_Pages.size()) return null;
        long ts = TimeUtil.currentTimeMillis();
        for (int i = 0; i < m_Pages.size(); i++) {
            Page p = m_Pages.get(i);
            synchronized (p) {
                p.load(); p.save(bucket);
            }
        }
        String id = this.saveTable(bucket);
        m_ModCount = 0; // 重置脏标记
        m_Bucket = bucket;
        _Logger.info("已强保存映射表[{}ms]{}",TimeUtil.currentTimeMillis()-ts,this);
        return id;
    }

    private synchronized String saveTable(Bucket bucket) throws IOException {
        // Writes metadata, the page count and one marked record per page with its id, min and max,
        // then takes the record's id as the table id.
        RecordOutputStream out = bucket.openRecord(null);
        try {
            Serializer serializer = new HexSerializer(out);
            serializer.write(_TableMetadata);
            serializer.write(m_Pages.size());
            for (int i = 0; i < m_Pages.size(); i++) {
                Page p = m_Pages.get(i);
                serializer.writeBor();
                // Every page must already have a stored id, which is why pages are saved before
                // the list.
                if (Misc.isEmpty(p.id)) throw new ConflictException("映射表页ID空 " + p + " " + this);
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
            if (out != null) out.cancel();
        }
    }
    
    public synchronized void close() throws IOException {
        // Pending changes are written before the pages are dropped and the bucket closed.
        this.save();
        m_Pages = null;
        if (null != m_Bucket) {
            m_Bucket.close();
        }
    }
    /** 离线，释放各页的数据数组 */
    public synchronized void offline(){
        // Nothing is released while the list is dirty; each page also keeps its arrays if it is
        // itself dirty.
        if(m_Pages==null || m_Pages.isDirty())return;
        _Logger.info("离线映射表 " + this);
        for(int i=0;i<m_Pages.size();i++){
            Page p = m_Pages.get(i);
            p.offline();
        }
    }

    /** 将源ID转换为对照ID */
    public String trans(String recordId) {
        // The position from Bucket.getPostion is looked up; the input id is returned unchanged
        // when no mapping exists.
        long record = Bucket.getPostion(recordId);
        String id = trans(record);
        return id == null ? recordId : id;
    }

    /** 转换为对照ID */
    public String trans(long record) {
        // Loads only the page list; the matching page loads its items in Page.trans.
        SimpleArray<Page> pages = load();
        int size = pages.size();
        if (0 == size) {
            return null;
        }
        // A record past the last page's max needs no search.
        if (record > pages.get(size - 1).max) {
            return null;
        }
        // The comparator gives 0 when the record lies within a page's min..max, so a record
        // between two pages or below the first matches none and gives null.
        int idx = pages.binarySearch(_ByRecordComparator, record);
        if (idx < 0) {
            return null;
        }
        Page page = pages.get(idx);
        String id = page.trans(record);
        return id;
    }
    
    private void dirty() { // 产生脏页
        // Marks the page list dirty and counts the change.
        m_Pages.dirty();
        if(++m_ModCount<=0)m_ModCount = 1; // 不可溢出，最小为1
    }
    /** 修改、增加项 */
    public synchronized void mark(String recordId,String linkId){
        // recordId must be base~offset in hex, optionally followed by '|' or a second '~' and more
        // text; the stored record is base plus offset, e.g. base 0x1230 with offset 4 gives record
        // 0x1234.
        if(Misc.isEmpty(recordId))throw new NullPointerException("recordId不能空");
        int idx = recordId.indexOf('~');
        if(idx<1)throw new IllegalArgumentException("recordId无效["+recordId+"]");
        long record = Misc.parseLongHex(recordId,idx,-1);
        int end = recordId.indexOf('|',idx+1);
        if(end<1){end = recordId.indexOf('~',idx+1);if(end<1)end = recordId.length();}
        int offset = Misc.parseHex(recordId.substring(idx+1,end),-1,-1);
        // The input is rejected when either base or offset fails to parse.
        if(record<0 || offset<0)throw new IllegalArgumentException("recordId无效["+recordId+"]");
        record += offset;
        long link = 0;
        int linkOffset = 0;
        // An empty linkId stores the item with link 0, meaning no remap yet.
        if(!Misc.isEmpty(linkId)){
            int idx1 = linkId.indexOf('~');
            if(idx1<1)throw new IllegalArgumentException("linkId无效["+linkId+"]");
            link = Misc.parseLongHex(linkId,idx1,-1);
            int end1 = linkId.indexOf('|',idx1+1);
            if(end1<1){end1 = linkId.indexOf('~',idx1+1);if(end1<1)end1 = linkId.length();}
            linkOffset = Misc.parseHex(linkId.substring(idx1+1,end1),-1,-1);
            if(link<0 || linkOffset<0)throw new IllegalArgumentException("linkId无效["+linkId+"]");
            link += linkOffset;
        }
        this.load();
        // Finds the page whose range holds the record.
        int pageIdx = m_Pages.binarySearch(_ByRecordComparator,record);
        Page page;
        if(pageIdx>=0){
            page = m_Pages.get(pageIdx);
            // Updates in place or inserts when the page has room; MIN_VALUE means an existing link
            // was not smaller, so nothing changes.
            int ret = page.put(record,offset,link,linkOffset);
            if(ret>=0){
                this.dirty();
                return;
            }
            if(Integer.MIN_VALUE==ret)return;
            // The page is full: it is split, the upper part moved to a new page right after it,
            // and the item goes into whichever half covers its slot.
            int insertIdx = -(1+ret); 
            int splitIdx = insertIdx;
            // The split point is the insertion slot unless that slot lies in an outer quarter,
            // where the page is halved instead. With limit 1000 and a full page: slot 500 splits
            // at 500 and the item is appended to the lower page; slot 900 splits at 500 and goes
            // to slot 400 of the new page; slot 100 splits at 500 and stays in the lower page.
            if(insertIdx<getMaxPageSize()/4 || insertIdx>getMaxPageSize()*3/4)splitIdx = page.getCount()/2;
            Page newly = page.sub(splitIdx, page.getCount());
            page.trim(splitIdx);
            m_Pages.add(pageIdx+1, newly);
            if(insertIdx>splitIdx)newly.add(insertIdx-splitIdx,record,offset,link,linkOffset);
            else page.add(insertIdx, record,offset,link, linkOffset);
            this.dirty();
            return;
        }
        if(m_Pages.size()==0){
            page = new Page(0);
            m_Pages.add(page);
            page.add(0, record,offset,link, linkOffset);
            this.dirty();
            return;
        }
        // Turns the negative result -(insertion point + 1) into the index of the page just before
        // the record; -3 gives 1, and -1 gives -1 when the record is below the first page.
        pageIdx = -(2+pageIdx);
        if(pageIdx>=0){
            page = m_Pages.get(pageIdx);
            // The record is above that page's max, so appending keeps it sorted.
            if(page.getCount()<getMaxPageSize()){
                page.add(page.getCount(), record, offset, link, linkOffset);
                this.dirty();
                return;
            }
        }
        // Otherwise the next page takes it at its head if under half full; failing both, a new
        // page is inserted between them.
        pageIdx++;
        if(pageIdx<m_Pages.size()){
            page = m_Pages.get(pageIdx);
            if (page.getCount() < getMaxPageSize() / 2) {
                page.add(0, record, offset, link, linkOffset);
                this.dirty();
                return;
            }
        }
        page = new Page(0);
        m_Pages.add(pageIdx,page);
        page.add(0, record, offset, link, linkOffset);
        this.dirty();
    }
    /** 获取最大页大小 */
    public int getMaxPageSize() {
        return m_MaxPageSize;
    }
    

    public long min() {
        // 0 for an empty table; loads the page list but no page items.
        SimpleArray<Page> pages = load();
        return pages.size() > 0 ? pages.get(0).min : 0;
    }

    public long max() {
        SimpleArray<Page> pages = load();
        int size = pages.size();
        return size > 0 ? pages.get(size - 1).max : 0;
    }
    @Override
    public String toString() {
        // Reads m_Pages without loading; the size counts only loaded pages, since unloaded ones
        // hold -1.
        SimpleArray<Page> pages = m_Pages;
        if(pages != null){
            int size = 0;
            for (int i = 0; i < pages.size(); i++) {
                Page p = pages.get(i);
                if (p.count > 0)size+=p.count;
            }
            StringBuilder sb = new StringBuilder(128);
            sb.append("{id:").append(m_Id);
            if(this.isDirty() || m_ModCount>0) sb.append(",dirty:").append(m_ModCount);
            sb.append(",min:");
            Misc.toHex(this.min(), sb);
            sb.append(",max:");
            Misc.toHex(this.max(), sb);
            sb.append(",size:").append(size).append(",pages:").append(pages.size()).append(",bucket:").append(m_Bucket).append("}");
            return sb.toString();
        }
        if(Misc.isEmpty(m_Id)) return"{bucket:"+(m_Bucket==null?"":m_Bucket.getFile())+"}";
        return"{id:"+m_Id+",bucket:"+m_Bucket+"}";
    }
    public void __assert(){
        // Checks the rules the other methods keep: no empty page, min and max equal to the first
        // and last record, records strictly increasing across all pages and above 0, record minus
        // offset not negative, and any positive link greater than its record. Throws
        // AssertionError at the first breach and loads pages as it goes.
        SimpleArray<Page> pages = m_Pages;
        if(pages == null)return;
        long ts = TimeUtil.currentTimeMillis();
        long max = 0;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if(page.getCount()==0)throw new AssertionError("page.count=0？");
            if(page.min!=page.records[0])throw new AssertionError("page.min!=page.records[0]？");
            if(page.max!=page.records[page.getCount()-1])throw new AssertionError("page.max!=page.records[page.getCount()-1]？");
            for(int j=0;j<page.getCount();j++){
                if(page.records[j]<=max)throw new AssertionError("page.records[j]<=max？");
                if(page.records[j]-page.recordOffsets[j]<0)throw new AssertionError("page.records[j]-offset<0？");
                if(page.links[j]>0 && page.records[j]>=page.links[j])throw new AssertionError("page.records[j] >= page.links[j]？");
                max = page.records[j];
            }
        }
        _Logger.info("映射表校验正确[{}ms]{}",TimeUtil.currentTimeMillis()-ts,this);
    }
    /** 将本映射表信息来匹配外部映射表 */
    public void __test(MappingTable mt){
        // Looks up each record of this table in mt and counts items where mt has no link though
        // this one has, or where the two link ids differ; results are only logged.
        SimpleArray<Page> pages = m_Pages;
        if(pages == null)return;
        _Logger.info("映射表匹配开始测试 " + this+"\n\t"+mt);
        int count = 0;
        long ts = TimeUtil.currentTimeMillis();
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            for(int j=0;j<page.getCount();j++){
                String heId = mt.trans(page.records[j]);
                if(null == heId){
                    if(0!=page.links[j]){
                        count++;
                        _Logger.warn("记录无映射\t["+genRecordId(page.records[j],page.recordOffsets[j])+"]\t["+page.links[j]+"]");
                    }
                }else{
                    String myId = genRecordId(page.links[j],page.linkOffsets[j]);
                    if(!heId.equals(myId)){
                        count++;
                        _Logger.warn("记录映射不匹配\t["+genRecordId(page.records[j],page.recordOffsets[j])+"]\t["+myId+"]\t["+heId+"]");
                    }
                }
            }
        }
        _Logger.info("映射表匹配测试完成[{}ms][{}项不匹配]{}",TimeUtil.currentTimeMillis()-ts,count,this);
    }

    /**
     * Field order r, l, ro, lo matches Page.save and the fixed-order path of Page.load.
     */
    protected static final Metadata _PageMetadata = Metadata.valueOf(Page.class, new Metaitem[]{
        Metaitem.valueOf(Metatype.ARRAY_INT64, "r"),
        Metaitem.valueOf(Metatype.ARRAY_INT64, "l"),
        Metaitem.valueOf(Metatype.ARRAY_INT32, "ro"),
        Metaitem.valueOf(Metatype.ARRAY_INT32, "lo")});
    /**
     * One entry per page, id then min then max, as saveTable writes and load reads.
     */
    protected static final Metadata _TableMetadata = Metadata.valueOf(MappingTable.class, new Metaitem[]{Metaitem.ID_STRING,
        Metaitem.valueOf(Metatype.ARRAY_INT64, "min"),
        Metaitem.valueOf(Metatype.ARRAY_INT64, "max")});
    
    /** 按记录排序 */
    protected static final ComparatorExt<Page, Long> _ByRecordComparator = new ComparatorExt<Page, Long>() {
        @Override
        public int compare(Page o1, Page o2) {
            // Orders pages by min.
            return o1.min() > o2.min() ? 1 : o1.min() < o2.min() ? -1 : 0;
        }
        @Override
        public int compareTo(Page element, Long key) {
            // Places a record against a page's range: 1 when below min, 0 within, -1 above max.
            // For a page 100..200, key 50 gives 1, 150 gives 0, 250 gives -1.
            long k = (long) key;
            if (k < element.min()) return 1;
            if (k <= element.max()) return 0;
            return -1;
        }
    };
}
