/*
 * Keeps per-id int counts in memory. An id-keyed map holds every element, and a doubly linked list
 * between two sentinels holds up to TOPS_MAX_SIZE of them in descending value order for getTops.
 * Each writer takes the single lock, gets or creates the element through openElement (which m_Max
 * bounds), changes the value, then calls onChange to place the element in the list. get reads
 * without the lock. Prefix and range searches read the map, and nothing leaves the map except
 * through removeAll.
 */
package com.norsato.tern.counter.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.exception.OverflowException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 易失性计数器，逐项记录计数项的高频计数器。
 */
public class VolatileCounter implements Counter {

    /**
     * Limit on the matches the wildcard prefix search collects.
     */
    public static final int STARTSWITH_MAX = 50;
    /**
     * Limit on the number of elements in the sorted list, and so on what getTops can return.
     */
    static final int TOPS_MAX_SIZE = 4000;

    protected String m_Name;
    protected int m_Max;
    /**
     * Every element, keyed by id; the wildcard search bisects over its index order.
     */
    ArrayMap<String, Element> m_Items;
    Lock m_Lock;
    /**
     * Sentinels. The head holds Integer.MAX_VALUE and the tail Integer.MIN_VALUE, and each links
     * to itself at its outer end; walks use e == e.before or e == e.after as the stop test.
     */
    final Element m_Head;
    final Element m_Tail;
    /**
     * Number of elements linked between the sentinels; it is changed only while the lock is held.
     */
    volatile int m_Size;

    /**
     * Lazy page over the sorted list. A cursor lets sequential get calls advance one link each,
     * and a lower index restarts from the head. The count is fixed when the page is built while
     * the list keeps changing, so get can return null once the walk reaches the tail.
     */
    protected class ResultPageTops extends AbstractResultPage<String> {

        int size;
        int pos;
        Element nextEntry;

        ResultPageTops(int options) {
            nextEntry = m_Head.after;
            size = m_Size;
            if (size > TOPS_MAX_SIZE) size = TOPS_MAX_SIZE;
            // 选项1：只统计计数值大于0的项
            if (1 == (1 & options)) {
                size = 0;
                // Counts the leading elements up to the tail, the first value of 0 or less, or the
                // cap; for values 5, 2, 0 the count is 2.
                for (Element e = m_Head.after; (e != e.after) && (e.value > 0) && (size < TOPS_MAX_SIZE); e = e.after) size++;
            }
        }

        protected String get(final int idx) {
            if (idx < pos) {
                pos = 0;
                nextEntry = m_Head.after;
            }
            while (pos < idx && nextEntry != nextEntry.after) {
                pos++;
                nextEntry = nextEntry.after;
            }
            // Only the tail has after == itself among the elements reached by this walk, so
            // hitting it means idx lies past the live list.
            return (nextEntry != nextEntry.after) ? nextEntry.id : null;
        }

        public int getCount() {
            return size;
        }
    }

    /**
     * Orders by value, highest first.
     */
    public static Comparator<Element> _ComparatorTotal = new Comparator<Element>() {
        public int compare(Element o1, Element o2) {
            return o2.value - o1.value;
        }
    };

    /**
     * Orders elements by id, and also compares an element with a bare String key.
     */
    public static ComparatorExt<Element, String> _ComparatorId = new ComparatorExt<Element, String>() {
        public int compare(Element o1, Element o2) {
            return Misc.compareTo(o1.id, o2.id);
        }

        public int compareTo(Element element, String key) {
            return Misc.compareTo(element.id, key);
        }
    };

    public VolatileCounter(final String name, int max) {
        m_Name = name;
        m_Max = max;
        m_Lock = new ReentrantLock();

        // The list starts empty, with head.after pointing at the tail.
        m_Head = new Element(null, Integer.MAX_VALUE);
        m_Tail = new Element(null, Integer.MIN_VALUE);
        m_Head.after = m_Tail;
        m_Head.before = m_Head;
        m_Tail.before = m_Head;
        m_Tail.after = m_Tail;

        m_Items = new ArrayMap<String, Element>(_ComparatorId, 0);
    }

    /**
     * Lowering max below the current item count keeps the existing items; openElement only refuses
     * new ids after that.
     */
    public void setMax(int max) {
        m_Max = max;
    }

    /**
     * Runs without the lock; value is volatile, so this sees the latest completed write.
     */
    public int get(String id) {
        if (Misc.isEmpty(id)) return 0;
        final Element ci = m_Items.get(id);
        return ci == null ? 0 : ci.value;
    }

    public int inc(String id) {
        if (Misc.isEmpty(id)) return 0;
        final Lock lock = m_Lock;
        lock.lock();
        try {
            final Element e = openElement(id);
            final int v = e.inc();
            // Passes the value from before the increment, so onChange moves the element toward the
            // head.
            onChange(e, (v - 1), false);
            return v;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Repositions an element whose value changed from original. An element already in the list
     * (before is not itself) moves up if it grew, otherwise down. A new element joins only if the
     * list has room or it beats the current last. It is then appended before the tail, bubbled up,
     * and elements are dropped from the end while the count exceeds the cap. Example: in a full
     * list ending in 3, a new element at 3 stays out, while one at 4 enters and the old 3 is
     * unlinked.
     */
    protected void onChange(Element item, int original, boolean isSync) {
        if (item.getBefore() != item) {
            if (original < item.value) {
                item.orderUp();
            } else {
                item.orderDown();
            }
            return;
        }
        if (m_Size >= TOPS_MAX_SIZE) {
            final Element lst = m_Tail.getBefore();
            if (item.value <= lst.value) {
                return;
            }
        }
        item.addBefore(m_Tail);
        m_Size++;
        item.orderUp();
        // Usually drops one element, since at most one was just added.
        while ((m_Size > TOPS_MAX_SIZE) && (m_Tail.getBefore() != m_Head)) {
            m_Tail.getBefore().remove();
            m_Size--;
        }
    }

    public int inc(String id, int step) {
        if (Misc.isEmpty(id)) return 0;
        final Lock lock = m_Lock;
        lock.lock();
        try {
            final Element e = openElement(id);
            final int v = e.addAndGet(step);
            // v - step recovers the previous value so onChange can tell the direction.
            onChange(e, (v - step), false);
            return v;
        } finally {
            lock.unlock();
        }
    }

    public int dec(String id) {
        if (Misc.isEmpty(id)) return 0;
        final Lock lock = m_Lock;
        lock.lock();
        try {
            final Element e = openElement(id);
            final int v = e.dec();
            // v + 1 is the value from before the decrement, so the element moves toward the tail.
            onChange(e, (v + 1), false);
            return v;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the value from before the write, not the new one; onChange runs only when the value
     * actually changed.
     */
    public int set(String id, int value) {
        final Lock lock = m_Lock;
        lock.lock();
        try {
            final Element e = openElement(id);
            final int old = e.value;
            e.set(value);
            if (old != e.value) {
                onChange(e, old, false);
            }
            return old;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false when expect equals value, even if the stored value matches. A missing id
     * counts as 0: it succeeds only for expect 0 and is created through set, which takes the same
     * reentrant lock again. Otherwise the stored value must equal expect.
     */
    public boolean compareAndSet(String id, int expect, int value) {
        if (Misc.isEmpty(id)) return false;
        if (expect == value) return false;
        final Lock lock = m_Lock;
        lock.lock();
        try {
            Element ci = m_Items.get(id);
            if (ci == null) {
                if (expect != 0) return false;
                set(id, value);
                return true;
            }
            if (ci.value != expect) {
                return false;
            }
            ci.set(value);
            onChange(ci, expect, false);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Every caller holds the lock, which keeps the size check and the put together. A new id is
     * added only while the map has fewer than m_Max entries, otherwise OverflowException is
     * thrown; an existing id is always returned, and zeroed entries still count toward the limit.
     */
    protected Element openElement(final String id) {
        Element ci = m_Items.get(id);
        if (ci == null) {
            if (m_Items.size() >= m_Max) {
                throw new OverflowException("计数项已满" + this);
            }
            ci = new Element(id);
            m_Items.put(id, ci);
        }
        return ci;
    }

    /**
     * Each call builds a new page with its own cursor and count.
     */
    public ResultPage<String> getTops(final int options) {
        return new ResultPageTops(options);
    }

    public boolean remove(final String id) {
        if (Misc.isEmpty(id)) return false;
        final Lock lock = m_Lock;
        lock.lock();
        try {
            final Element ci = m_Items.get(id);
            if (ci == null) return false;
            // Removal zeroes the value instead of deleting the entry, so the element sinks in the
            // top list but stays in m_Items.
            int old = ci.value;
            if (old != 0) {
                ci.value = 0;
                onChange(ci, old, false);
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    public ResultPage<String> startsWith(final String prefix) {
        return startsWith(prefix, 0);
    }

    public ResultPage<String> searchRange(String startKey, String endKey) {
        final List<Element> result = m_Items.searchRange(startKey, endKey);
        return wrap(result);
    }

    /**
     * The page reads the given list directly; null or empty input gives ResultPages.empty().
     */
    ResultPage<String> wrap(final List<Element> result) {
        if (result == null || result.size() == 0) return ResultPages.empty();
        final ResultPage<String> rp = new AbstractResultPage<String>() {
            public int getCount() {
                return result.size();
            }

            @Override
            protected String get(final int idx) {
                return result.get(idx).id;
            }
        };
        return rp;
    }

    public ResultPage<String> startsWith(final String prefix, int options) {
        List<Element> result;
        // An empty prefix returns a live page over every item in map order, whose count is read
        // again on each call.
        if (Misc.isEmpty(prefix)) {
            return new AbstractResultPage<String>() {
                @Override
                protected String get(final int idx) {
                    return m_Items.get(idx).id;
                }

                public int getCount() {
                    return 0x7fff_ffff & m_Items.size();
                }
            };
        }
        // 选项4且前缀含通配符'_'时，二分查找后向两侧遍历索引匹配。
        if ((4 == (4 & options)) && (-1 != prefix.indexOf('_'))) {
            result = null;
            int begin = 0;
            int end = m_Items.size() - 1;
            while (begin <= end) {
                // Bisects on the wildcard result: above 1 the id lies after the matching range,
                // below 0 before it, and 0 or 1 means mid is inside the range.
                int mid = (begin + end) / 2;
                int ret = IndexKeywords.startsWithWildcard(m_Items.get(mid).id, prefix);
                if (ret > 1) {
                    end = mid - 1;
                } else if (ret < 0) {
                    begin = mid + 1;
                } else {
                    // mid处命中，向两侧收集。
                    int size = (0x7fff_ffff & end - begin);
                    // Initial capacity only: end - begin capped at STARTSWITH_MAX, so begin 0 and
                    // end 9 gives 9.
                    if (size > STARTSWITH_MAX) size = STARTSWITH_MAX;
                    final SimpleArray<Element> list = new SimpleArray<Element>(size);
                    int i;
                    // Walks down from mid, keeping exact matches (0) until an id falls before the
                    // range; the next loop walks up from mid + 1 until an id falls after it, and
                    // both loops stop at STARTSWITH_MAX matches.
                    for (i = mid; (i >= begin) && (list.size() < STARTSWITH_MAX); i--) {
                        final Element item = m_Items.get(i);
                        ret = IndexKeywords.startsWithWildcard(item.id, prefix);
                        if (ret < 0) break;// 向前不会再出现符合要求的。
                        if (ret == 0) list.add(item);
                    }
                    for (i = mid + 1; (i <= end) && (list.size() < STARTSWITH_MAX); i++) {
                        final Element item = m_Items.get(i);
                        ret = IndexKeywords.startsWithWildcard(item.id, prefix);
                        if (ret > 1) break;// 向后不会再出现符合要求的。
                        if (ret == 0) list.add(item);
                    }
                    size = list.size();
                    // 选项16：按计数值排序
                    if ((size > 1) && (16 == (16 & options))) list.sort(_ComparatorTotal);
                    result = list.getList();
                    // Ends the bisection at the first hit; if nothing hits, result stays null and
                    // wrap returns the empty page.
                    break;
                }
            }
        } else {
            // 选项2：包含大于前缀的所有项
            if (2 == (2 & options)) {
                result = m_Items.searchRange(prefix, null);
            } else {
                result = m_Items.searchRange(prefix, prefix + '\ufffd');
            }
            // Option 16 again asks for value order; here the range is handed to FreezedList with
            // _ComparatorTotal.
            if ((result.size() > 1) && (16 == (16 & options)))
                result = FreezedList.freezed(result, _ComparatorTotal);
        }
        return wrap(result);
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Clears the map and relinks the sentinels; the old elements keep stale links but can no
     * longer be reached.
     */
    public void removeAll() {
        m_Lock.lock();
        try {
            m_Items.removeAll();
            m_Head.after = m_Tail;
            m_Tail.before = m_Head;
            m_Size = 0;
        } finally {
            m_Lock.unlock();
        }
    }

    public String toString() {
        return "{name:" + m_Name + ",max:" + m_Max + ",size:" + m_Items.size() + "}";
    }

    /**
     * One counter entry and its node in the sorted list; an element whose before is itself is not
     * in the list. Within this file its fields change only while the counter's lock is held.
     */
    static class Element {

        public final String id;
        public volatile int value;
        protected volatile Element before;
        protected volatile Element after;

        Element(String id) {
            this.id = id;
            before = after = this;
        }

        Element(String id, int value) {
            this(id);
            this.value = value;
        }

        public int inc() {
            return ++value;
        }

        /**
         * Read then write, which is not atomic by itself; the callers hold the lock.
         */
        public int addAndGet(int step) {
            int v = value + step;
            value = v;
            return v;
        }

        public int dec() {
            return --value;
        }

        public void set(int v) {
            value = v;
        }

        public String toString() {
            return "{" + id + ":" + value + "}";
        }

        public Element getAfter() {
            return after;
        }

        public Element getBefore() {
            return before;
        }

        /**
         * Walks back past elements with a smaller value and reinserts after the first one that is
         * at least as large, so ties keep the earlier element first. Example: with 9, 5, 3 and
         * this at 7 after them, the list becomes 9, 7, 5, 3.
         */
        protected void orderUp() {
            Element e = before;
            while ((e != e.before) && (e.value < value)) e = e.before;
            if (e != before) {
                remove();
                addAfter(e);
            }
        }

        /**
         * Walks forward past elements with an equal or greater value and reinserts before the
         * first smaller one or the tail, so a lowered element goes behind its ties. Example: 9, 2,
         * 5, 3 with this at 2 becomes 9, 5, 3, 2.
         */
        protected void orderDown() {
            Element e = after;
            while ((e != e.after) && (e.value >= value)) e = e.after;
            if (e != after) {
                remove();
                addBefore(e);
            }
        }

        /**
         * Unlinks the element and links it to itself, which onChange reads as being outside the
         * list.
         */
        void remove() {
            this.before.after = this.after;
            this.after.before = this.before;
            this.before = this.after = this;
        }

        /**
         * Inserts between e.before and e; the element is expected to be unlinked first.
         */
        void addBefore(Element e) {
            this.after = e;
            this.before = e.before;
            this.before.after = this;
            this.after.before = this;
        }

        /**
         * Inserts between e and e.after, the mirror of addBefore.
         */
        void addAfter(Element e) {
            this.before = e;
            this.after = e.after;
            this.before.after = this;
            this.after.before = this;
        }
    }
}
