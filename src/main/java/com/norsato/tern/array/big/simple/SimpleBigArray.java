/*
 * Keeps a long-indexed list whose elements sit in a tree of pages under one root page held in
 * m_SuperPage; every public read and write takes m_Lock and hands the work to that root. The pages
 * call back through BigArrayPageDi to get the lock, replace the root when it splits or empties,
 * get new page ids, queue emptied pages for discard and load offline pages through the persister,
 * which reports into a PageLoadImpl. The first change after a flush creates a FlushHandler and
 * marks it with the Flusher; its flush0 saves the tree and the discarded pages, commits, and
 * clears the handler so the next change schedules a new one. onGcCleanup either asks the pending
 * handler to offline the root after saving, or offlines idle pages itself. Without a persister the
 * root starts as an in-memory ArrayPage and no flush is ever scheduled.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.Holdable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArray;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 大数组自定义结构实现方式.
 */
public class SimpleBigArray<E> implements BigArray<E>, Cleanable, Destroyable {
    /**
     * 是超级页面的标记id.
     */
    protected static final String SUPER_PAGE_ID = "00";

    /** 超级页面对象，它的数组指针是当前对象数组内存储对象的虚拟指针 */
    protected volatile Page<E> m_SuperPage;

    /**
     * Normalised through Misc.toString; shown by toString and given to pages and loads through
     * getArrayName.
     */
    final String m_Name;
    /**
     * The one lock for the whole page tree, also handed to pages by getLockedWrite; it must be
     * reentrant because locked methods such as binarySearch and subList call get, which locks
     * again.
     */
    protected final Lock m_Lock;
    /**
     * Shared callback object for every page; flush and flush0 also use it as a monitor so that one
     * begin/save/commit sequence of the persister never interleaves with another.
     */
    protected final BigArrayPageDi m_PageDi;
    /**
     * May be null, in which case the root is built in memory and dirty() never creates a
     * FlushHandler.
     */
    protected final ArrayPersister<E> m_Persister;
    protected final Flusher m_Flusher;
    /**
     * Pending flush or null; set by BigArrayPageDi.dirty and set back to null at the end of flush0
     * while m_Lock is held.
     */
    protected volatile FlushHandler m_FlushHandler;

    /** 页面id最大值, 每次新增的页面，都从此值开始，之后递增1 */
    protected volatile long m_PageMaxId;
    /** 大数组元素分页最大个数 */
    protected int m_PageMaxSize = Page.PAGE_SIZE;
    /** 清理的废弃页面 */
    protected final SinglyLinkedLifo<Page<E>> m_Discards;

    /**
     * Counters shown by toString and dump: m_StatLoad grows by one per loaded page, m_StatSave by
     * the page count each flush reports.
     */
    protected volatile int m_StatLoad;
    protected volatile int m_StatSave;
    /**
     * Set by enableCleanable and returned by onCleanup for each page asked about in toBeCleaned.
     */
    protected boolean m_ToBeCleaned;
    protected Holdable m_Holder;

    /**
     * Memory-only array: no persister and no flusher.
     */
    public SimpleBigArray() {
        this(null, null);
    }

    public SimpleBigArray(ArrayPersister<E> persister, Flusher flusher) {
        this(persister, flusher, null);
    }

    /**
     * The fields are set before loadSuperPage because loading uses m_Persister and m_PageDi.
     */
    public SimpleBigArray(ArrayPersister<E> persister, Flusher flusher, String name) {
        m_Persister = persister;
        m_Flusher = flusher;
        m_Name = Misc.toString(name);
        m_Lock = new ReentrantLock();
        m_PageDi = new BigArrayPageDi();
        m_Discards = new SinglyLinkedLifo<Page<E>>();

        loadSuperPage();
    }

    /**
     * With a persister the root is read by its id at position 0; while that load runs,
     * PageLoadImpl.add can restore m_PageMaxId from an empty entry. The load counts once in
     * m_StatLoad.
     */
    void loadSuperPage() {
        if (m_Persister != null) {
            PageLoadImpl pl = new PageLoadImpl(m_PageDi, getSuperPageId(), 0L, 0);
            m_Persister.loadPage(pl);
            m_SuperPage = pl.getPage();
            m_StatLoad++;
        } else {
            m_SuperPage = new ArrayPage<E>(m_PageDi, getSuperPageId());
        }
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Reads the volatile root without taking the lock, so a value read outside m_Lock may already
     * be stale.
     */
    public long bigSize() {
        return m_SuperPage.size();
    }

    /**
     * The bounds check runs before the lock is taken; the valid range is 0 to bigSize()-1.
     */
    public E get(long index) {
        if (index < 0 || index >= bigSize()) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }
        m_Lock.lock();
        try {
            return m_SuperPage.get(index);
        } finally {
            m_Lock.unlock();
        }
    }

    public E set(long index, E value) {
        m_Lock.lock();
        try {
            return unsafeSet(index, value);
        } finally {
            m_Lock.unlock();
        }
    }

    public void update(long index, E value) throws IndexOutOfBoundsException {
        m_Lock.lock();
        try {
            unsafeUpdate(index, value);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Caller must hold m_Lock; returns whatever the root's set returns for an index in 0 to
     * bigSize()-1.
     */
    protected E unsafeSet(long index, E value) {
        if (index < 0 || index >= bigSize()) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }
        return m_SuperPage.set(index, value);
    }

    protected E unsafeUpdate(long index, E value) {
        if (index < 0 || index >= bigSize()) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }
        return m_SuperPage.update(index, value);
    }

    public void add(long index, E value) {
        m_Lock.lock();
        try {
            unsafeAdd(index, value);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Caller must hold m_Lock; unlike set, index may equal bigSize(), which appends.
     */
    protected void unsafeAdd(long index, E value) {
        if (index < 0 || index > bigSize()) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }
        if (0 == bigSize()) {
            if (!(m_SuperPage instanceof ArrayPage)) {
                removeAll();
            }
        }
        m_SuperPage.add(index, value);
    }

    /**
     * The end position is read under the lock, so concurrent appends cannot pick the same index.
     */
    public void add(E value) {
        m_Lock.lock();
        try {
            unsafeAdd(bigSize(), value);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Adding the array to itself returns at once, because otherwise the loop over array.bigSize()
     * would chase its own growing size. Each element of the other array is appended in order at
     * the current end.
     */
    public void addAll(SimpleBigArray<E> array) {
        if (equals(array)) {
            return;
        }
        m_Lock.lock();
        try {
            for (int i = 0; i < array.bigSize(); i++) {
                E element = array.get(i);
                unsafeAdd(bigSize(), element);
            }
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * The unlocked check skips the lock for an empty array; the check is repeated under the lock
     * because the size may change in between.
     */
    public void removeAll() {
        if (0 == bigSize()) {
            return;
        }
        m_Lock.lock();
        try {
            if (0 == bigSize()) {
                return;
            }
            m_SuperPage.clear();
        } finally {
            m_Lock.unlock();
        }
    }

    public E remove(long index) {
        if (index < 0 || index >= bigSize()) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }

        m_Lock.lock();
        try {
            E old = m_SuperPage.remove(index);
            return old;

        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * The whole range must lie inside the array: with size 10, index 8 and count 3 gives 11 > 10
     * and throws, while index 8 and count 2 removes the last two.
     */
    public void remove(long index, long count) {
        if (index < 0 || index >= bigSize() || index + count > bigSize()) {
            throw new IndexOutOfBoundsException(index + "^" + count + "/" + bigSize());
        }

        m_Lock.lock();
        try {
            m_SuperPage.remove(index, count);
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * The page holding index is found before the lock is taken, and a null page is reported as an
     * out-of-range index; the page is then marked dirty under the lock.
     */
    public void markChanged(long index) {
        Page<E> page = m_SuperPage.getPage(index);
        if (page == null) {
            throw new IndexOutOfBoundsException(index + "/" + bigSize());
        }
        m_Lock.lock();
        try {
            page.dirty();
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Requires the elements sorted by c; returns the found index, or -(insertion point + 1). When
     * the array holds more than one page of elements, the ends are compared first: with page size
     * 4 and 10 elements, a val below get(0) returns -1 at once, and one above get(9) returns -(9 +
     * 2) = -11, insertion point 10.
     */
    @Override
    public <K> long binarySearch(ComparatorExt<? super E, K> c, K val) {
        m_Lock.lock();
        try {
            long low = 0;
            long high = bigSize() - 1;
            if (bigSize() > getPageMaxSize()) {
                // 优化为首尾比较，当低于最小或高于最大，不用执行循环比较直接返回
                int cmp = c.compareTo(get(low), val);
                if (cmp == 0) {
                    return low;
                } else if (cmp > 0) {
                    return -(low + 1); // key not found.
                }

                // Both ends are ruled out, so the loop searches only the inner range 1 to
                // bigSize()-2.
                low++;
                cmp = c.compareTo(get(high), val);
                if (cmp == 0) {
                    return high;
                } else if (cmp < 0) {
                    return -(high + 2); // key not found.
                }

                high--;
            }

            while (low <= high) {
                long mid = (low + high) / 2;

                int cmp = c.compareTo(get(mid), val);

                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }
            return -(low + 1); // key not found.
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Returns the index of the last element strictly less than val, or -1. The loop finds the
     * first element not less than val and the result is the one before it: for [1,3,3,5] and val 3
     * the loop stops at low 1, and get(0)=1 < 3 gives 0.
     */
    @Override
    public <K> long lessOf(ComparatorExt<? super E, K> c, K val) {
        if (0 == bigSize()) {
            return -1;
        }

        m_Lock.lock();
        try {
            // 在有序的情况下，如果最小值大于等于目标值，就不用比较了
            if (c.compareTo(get(0), val) >= 0) {
                return -1;
            }

            // Past this point get(0) < val and get(high) >= val, so the answer lies below high.
            long high = bigSize() - 1;

            // 在有序的情况下，如果最大值小于目标值，就不用比较了
            if (c.compareTo(get(high), val) < 0) {
                return high;
            }

            long low = 0;
            while (low < high) {
                long mid = (low + high) / 2;

                int ret = c.compareTo(get(mid), val);
                if (ret >= 0) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }

            if (low > 0 && c.compareTo(get(--low), val) < 0) {
                return low;
            }
            return -1;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Returns the index of the first element strictly greater than val, bigSize() when none is,
     * and 0 when the array is empty. For [1,3,3,5] and val 3 the loop stops at low 3 and get(3)=5
     * > 3 gives 3; for val 5 it also stops at 3, but 5 <= 5, so the result is 4.
     */
    @Override
    public <K> long greaterOf(ComparatorExt<? super E, K> c, K val) {
        if (0 == bigSize()) {
            return 0;
        }

        m_Lock.lock();
        try {
            long low = 0;
            if (c.compareTo(get(low), val) > 0) {
                return 0;
            }

            long high = bigSize() - 1;
            while (low < high) {
                long mid = (low + high) / 2;

                int ret = c.compareTo(get(mid), val);
                if (ret > 0) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }
            // The loop always ends on some index, even when no element is greater, so that last
            // element is checked again.
            if (low < 0 || c.compareTo(get(low), val) <= 0) {
                return bigSize();
            }
            return low;
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * For the critical and low policies, a pending flush is asked to offline the root (timeout 0)
     * and is marked again, which leaves the work to the flusher thread. Without a pending flush,
     * those policies fall through to the idle path below. Any other policy except POLICY_IDEL does
     * nothing.
     */
    @Override
    public void onGcCleanup(int policy) {
        if (0 == bigSize()) {
            return;
        }

        if (POLICY_CRITICAL == policy || POLICY_LOW == policy) {
            // 尝试在FlushHandler中执行
            final FlushHandler fh = m_FlushHandler;
            if (fh != null) {
                fh.setAfterOffline(0);
                m_Flusher.mark(fh);
                return;
            }
        } else if (POLICY_IDEL != policy) {
            return;
        }
        boolean lock = false;
        try {
            // Waits at most two seconds for the lock so that a busy array skips this round rather
            // than blocking the caller.
            lock = m_Lock.tryLock(2L, TimeUnit.SECONDS);
            if (!lock) {
                _Logger.warn("onGcCleanup lock timeout " + this);
                return;
            }
            // Offlines the pages that have stayed idle past getIdelTimeout, which is 60 in units
            // the pages define.
            boolean ret = m_SuperPage.offlineOnIdle(m_PageDi.getIdelTimeout());
            if (ret && _Logger.isDebugEnabled()) {
                _Logger.debug("offlineOnIdle：" + this + "/" + m_SuperPage.getPageTotal());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared before giving up.
            Thread.currentThread().interrupt();
            return;
        } finally {
            if (lock) {
                m_Lock.unlock();
            }
        }
    }

    /**
     * Caller holds m_Lock. A node root is swapped for an OfflinePage with the same id, position
     * and size only when its offline() reports success; any other root is cleaned up and always
     * swapped. On next access, loadPage puts the loaded page back as root.
     */
    private void offlineSuper() {
        if (m_SuperPage instanceof ArrayNodePage) {
            if (((ArrayNodePage<?>) m_SuperPage).offline()) {
                m_SuperPage = new OfflinePage<E>(m_PageDi, m_SuperPage.getId(), m_SuperPage.getPosition(),
                        m_SuperPage.size());
            }
        } else {
            m_SuperPage.cleanup();
            m_SuperPage = new OfflinePage<E>(m_PageDi, m_SuperPage.getId(), m_SuperPage.getPosition(),
                    m_SuperPage.size());
        }
    }

    /**
     * Runs a pending flush at once in the caller's thread and does nothing when no change is
     * pending; destroy does the same.
     */
    @Override
    public void cleanup() {
        FlushHandler flush = m_FlushHandler;
        if (flush != null) {
            flush.flush();
        }
    }

    @Override
    public void destroy() {
        cleanup();
    }

    public int getPageMaxSize() {
        return m_PageMaxSize;
    }

    /**
     * 页面最大包含大数组元素数.
     * 
     * 所有的页面，除最后一页外，包含的元素个数都为该数值， 最后一页范围为[1-该值]。
     * 
     * 应用类可以根据自身元素大小来确定该值，同时，该值如果配置不当，或者在动态调整过程中，可能导致页面上实际包含元素个数大于该值
     * 
     * @param size 该值不小于4
     */
    public void setPageMaxSize(int size) {
        if (size < 4) {
            throw new IllegalArgumentException("size必须不小于4，现输入是：" + size);
        }
        m_PageMaxSize = size;
    }

    @Override
    public Lock getLock() {
        return m_Lock;
    }

    /**
     * A live view that reads through get, not a copy. The count keeps only the low 31 bits of the
     * size: a size of 2^31 + 5 reports 5. An array that is empty at call time gets the shared
     * empty page, which does not see later additions.
     */
    public ResultPage<E> toResultPage() {
        if (0 == bigSize()) {
            return ResultPages.empty();
        }
        return new AbstractResultPage<E>() {
            @Override
            protected E get(int idx) {
                return SimpleBigArray.this.get(idx);
            }

            @Override
            public int getCount() {
                return (int) (0x7FFFFFFFL & SimpleBigArray.this.bigSize());
            }
        };
    }

    public ResultPage<E> toReverseResultPage() {
        if (0 == bigSize()) {
            return ResultPages.empty();
        }
        return new AbstractResultPage<E>() {
            @Override
            protected E get(int idx) {
                // Maps view positions to the array back to front: with 10 elements idx 0 reads 9
                // and idx 9 reads 0.
                return SimpleBigArray.this.get(SimpleBigArray.this.bigSize() - 1 - idx);
            }

            @Override
            public int getCount() {
                return (int) (0x7FFFFFFFL & SimpleBigArray.this.bigSize());
            }
        };
    }

    /**
     * With end > start, copies start up to end-1 in order. Otherwise it copies from start down to
     * end+1, so start 5 and end 2 give elements 5, 4 and 3; equal bounds give an empty list. The
     * result is a snapshot.
     */
    public List<E> subList(long start, long end) {
        if (end > start) {
            Object[] ls = SimpleArray.allocate((int) (end - start));
            m_Lock.lock();
            try {
                for (int i = 0; start < end; i++) {
                    ls[i] = get(start++);
                }
            } finally {
                m_Lock.unlock();
            }
            return new FreezedList<E>(ls, ls.length, true);
        } else {
            // 逆序取出，元素个数为start-end
            Object[] ls = SimpleArray.allocate((int) (start - end));
            m_Lock.lock();
            try {
                for (int i = 0; start > end; i++) {
                    ls[i] = get(start--);
                }
            } finally {
                m_Lock.unlock();
            }
            return new FreezedList<E>(ls, ls.length, true);
        }
    }

    /**
     * Uses the same copying rules as subList, but returns the copy as a BigListable.
     */
    public BigListable<E> subArray(long start, long end) {
        if (end > start) {
            Object[] ls = SimpleArray.allocate((int) (end - start));
            m_Lock.lock();
            try {
                for (int i = 0; start < end; i++) {
                    ls[i] = get(start++);
                }
            } finally {
                m_Lock.unlock();
            }
            return ArrayUtils.toListable((E[]) ls, 0, ls.length);
        } else {
            // 逆序取出，元素个数为start-end
            Object[] ls = SimpleArray.allocate((int) (start - end));
            m_Lock.lock();
            try {
                for (int i = 0; start > end; i++) {
                    ls[i] = get(start--);
                }
            } finally {
                m_Lock.unlock();
            }
            return ArrayUtils.toListable((E[]) ls, 0, ls.length);
        }
    }

    /**
     * Returns the array itself, not a copy.
     */
    public BigListable<E> elements() {
        return this;
    }

    /**
     * The a-offline field appears only when the root is dirty and the pending handler carries an
     * offline request.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("{name:\"").append(getName()).append("\",");
        sb.append("size:").append(bigSize()).append(",");
        sb.append("onlines:").append(getPageTotal()).append(",");
        sb.append("loads:").append(m_StatLoad).append(",");
        sb.append("saves:").append(m_StatSave);
        if (m_SuperPage.isDirty()) {
            sb.append(",dirty:true");
            if (m_FlushHandler != null && m_FlushHandler.m_AfterOffline > Integer.MIN_VALUE) {
                sb.append(",a-offline:").append(m_FlushHandler.m_AfterOffline);
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * 根据自增序号生成id.
     */
    protected String getIdByOrdinal(long ordinal) {
        // Page ids are the hex form of a counter; PageLoadImpl reads the counter back with
        // Misc.parseLongHex, so the two forms must match.
        return Misc.toHex(ordinal);
    }

    /**
     * Overridable root id, used when the root is loaded and for every new root made by paging or
     * resized.
     */
    protected String getSuperPageId() {
        return SUPER_PAGE_ID;
    }

    public int getPageTotal() {
        return m_SuperPage.getPageTotal();
    }

    public Flusher getFlusher() {
        return m_Flusher;
    }

    /**
     * Page callbacks that tie each page to this array's lock, root, id counter and persister.
     */
    class BigArrayPageDi implements PageDi<E> {
        @Override
        public Lock getLockedWrite() {
            return m_Lock;
        }

        @Override
        public Page<E> loadPage(OfflinePage<E> offlinePage) {
            PageLoadImpl pl = new PageLoadImpl(offlinePage.getPageDi(), offlinePage.getId(), offlinePage.getPosition(),
                    (int) offlinePage.size());
            // Try the load at most twice. After an OutOfMemoryError, idle pages are offlined to
            // free memory before the second try. If both tries fail, the error is thrown again.
            for (int i = 0; i < 2; i++) {
                try {
                    m_Persister.loadPage(pl);
                    break;
                } catch (java.lang.OutOfMemoryError t) {
                    m_SuperPage.offlineOnIdle(0);
                    _Logger.warn("内存不足脱机部分页面：" + SimpleBigArray.this, t);
                    if (i > 0) {
                        throw t;
                    }
                }
            }

            // Only a loaded page that replaces the current root placeholder is installed as
            // m_SuperPage; other pages are just returned.
            Page<E> page = pl.getPage();
            if (offlinePage == m_SuperPage) {
                m_SuperPage = page;
            }

            m_StatLoad++;
            return page;
        }

        /**
         * Builds a new node root under the root id, whose size is the size of the page being
         * split, lets it split page at pos, and installs it as the root; returns what splitPage
         * returns.
         */
        @Override
        public Page<E> paging(Page<E> page, int pos) {
            ArrayNodePage<E> superPage = new ArrayNodePage<E>(m_PageDi, getSuperPageId(), page.size());
            Page<E> ret = superPage.splitPage(page, pos);
            m_SuperPage = superPage;
            return ret;
        }

        /**
         * Once the whole array is empty, a node or offline root is replaced by a fresh, dirty
         * ArrayPage.
         */
        @Override
        public void resized(Page<E> page, long resized) {
            if (0 == size()) {
                if (!(m_SuperPage instanceof ArrayPage)) {
                    m_SuperPage = new ArrayPage<E>(m_PageDi, getSuperPageId());
                    m_SuperPage.dirty();
                }
            }

        }

        @Override
        public int getPageMaxSize() {
            return m_PageMaxSize;
        }

        @Override
        public long getPosition() {
            // 该数组的起始位置从0开始
            return 0;
        }

        @Override
        public Page<E> locationPage(long index) {
            return m_SuperPage.locationPage(index);
        }

        @Override
        public String getArrayName() {
            return m_Name;
        }

        @Override
        public boolean offlinePage(Page<E> page) {
            if (page == m_SuperPage) {
                // 返回false，表示不能直接清除，而是需要转换为OfflinePage
                return false;
            } else {
                return true;
            }
        }

        @Override
        public long size() {
            return bigSize();
        }

        /**
         * An emptied page that has an id and is not the root is queued once (addIfAbsent) for
         * flush0 to save.
         */
        @Override
        public void dirty(Page<E> page) {
            // 空页面纳入可回收队列
            if (0 == page.size()// 空页面
                    && !Misc.isEmpty(page.getId()) // 存储过的
                    && page != m_SuperPage && !page.getId().equals(m_SuperPage.getId())) {
                if (_Logger.isDebugEnabled()) {
                    _Logger.debug("废弃页：" + page);
                }
                m_Discards.addIfAbsent(page);
            }

            // Only one FlushHandler is pending at a time. It is created and marked on the first
            // change after a flush; an array without a persister stays in memory.
            if (null == m_FlushHandler && null != m_Persister) {
                final FlushHandler fh = new FlushHandler();
                m_FlushHandler = fh;
                m_Flusher.mark(fh);
            }
        }

        /**
         * The root keeps its own id; an IdMarkPage gets the current counter without advancing it,
         * and any other page advances it first. With m_PageMaxId at 7, a new page gets ordinal 8
         * and an IdMarkPage then also gets 8.
         */
        @Override
        public String genPageId(Page<E> page) {
            if (page == m_SuperPage) {
                return page.getId();
            }

            if (page instanceof IdMarkPage) {
                // 替换断开位置的页面id是当前最大值
                return getIdByOrdinal(m_PageMaxId);
            } else {
                return getIdByOrdinal(++m_PageMaxId);
            }
        }

        @Override
        public boolean isSuperPage(Page<E> page) {
            if (page == m_SuperPage) {
                return true;
            }
            return false;
        }

        @Override
        public int getIdelTimeout() {
            return 60;
        }

        /**
         * The Page._MarkCleanup sentinel only makes a node root offline its pages and answers
         * false; real pages are answered by onCleanup.
         */
        @Override
        public boolean toBeCleaned(Page<E> page) {
            if (Page._MarkCleanup == page) {
                // 只是为了回收超级页面
                if (m_SuperPage instanceof ArrayNodePage) {
                    ((ArrayNodePage<?>) m_SuperPage).offline();
                }
                return false;
            }

            return onCleanup(page);
        }
    }

    /**
     * Collects what the persister reports for one page. init must run before add: type 1 gives a
     * leaf of elements and type 2 a node of child pages. getPage builds a node when child pages
     * were reported and a leaf otherwise.
     */
    class PageLoadImpl implements PageLoad<E> {
        SimpleArray<E> m_Elements;
        SimpleArray<Page<E>> m_Pages;
        final PageDi<E> m_Di;
        final String m_Id;
        final long m_Position;
        final int m_Size;

        PageLoadImpl(PageDi<E> di, String id, long position, int size) {
            m_Di = di;
            m_Id = id;
            m_Position = position;
            m_Size = size;
        }

        Page<E> getPage() {
            if (m_Pages != null) {
                return new ArrayNodePage<E>(m_Di, m_Id, m_Position, m_Pages);
            } else {
                return new ArrayPage<E>(m_Di, m_Id, m_Position, m_Elements);
            }
        }

        @Override
        public void add(E value) {
            m_Elements.add(value);
        }

        /**
         * A size-0 entry is not a page. If it sits at position 0 while the counter is still below
         * 1, its id carries the saved page counter, parsed as hex with -1 on failure. Non-empty
         * entries become OfflinePage placeholders that load on demand.
         */
        @Override
        public void add(String id, long position, int size) {
            if (size == 0) {// 空闲页
                if (0 == position && m_PageMaxId < 1) {
                    // 保存页面最大值，后续新增页面都在此基础上增量
                    m_PageMaxId = Misc.parseLongHex(id, -1);
                }
                return;
            }
            Page<E> page = new OfflinePage<E>(m_Di, id, position, size);
            m_Pages.add(page);
        }

        @Override
        public String getId() {
            return m_Id;
        }

        @Override
        public void init(int type, int size) {
            if (1 == type) {
                m_Elements = new SimpleArray<E>(size);
            } else if (2 == type) {
                m_Pages = new SimpleArray<Page<E>>(size);
            } else {
                throw new IllegalArgumentException("type need Page.PAGE_xxx");
            }
        }

        @Override
        public int getSize() {
            return m_Size;
        }

        @Override
        public String getArrayName() {
            return m_Name;
        }

    }

    /**
     * 该类的方法不是线程安全的，同步由使用方控制
     */
    private static class DumpInfo {
        /**
         * Counts start at 1 for the root: high is the tree height, pages the page count, and min
         * and max the smallest and largest item counts seen.
         */
        int high;
        int pages;
        int min;
        int max;

        DumpInfo() {
            high = 1;
            pages = 1;
            min = Integer.MAX_VALUE;
            max = 0;
        }

        void minAndMax(int v) {
            if (v > max) {
                max = v;
            }

            if (v < min) {
                min = v;
            }
        }
    }

    /**
     * Adds each node's children to the page count and its child count to min/max. An offline child
     * whose size fits in one page counts by size without loading; a larger one is loaded so its
     * subtree can be walked. IdMarkPage children are taken back out of the count. Returns the
     * deepest height seen below high.
     */
    private int dump(ArrayNodePage<?> node, DumpInfo di, int high) {
        di.pages += node.m_Pages.size();
        di.minAndMax(node.getPageCount());

        int maxHigh = high + 1;
        for (int i = 0; i < node.m_Pages.size(); i++) {
            Page<?> page = node.m_Pages.get(i);
            if (page instanceof OfflinePage<?>) {
                if (page.size() <= m_PageDi.getPageMaxSize()) {
                    di.minAndMax((int) page.size());
                } else {
                    page = ((OfflinePage<?>) page).load();
                }
            }

            if (page instanceof ArrayNodePage<?>) {
                int ret = dump((ArrayNodePage<?>) page, di, high + 1);
                if (ret > maxHigh) {
                    maxHigh = ret;
                }
            } else if (page instanceof IdMarkPage<?>) {
                // 该页是断开的存储记录，不能纳入统计
                --di.pages;
            } else {
                di.minAndMax((int) page.size());
            }
        }
        return maxHigh;
    }

    /**
     * pages starts at 1, so the average (an integer division) never divides by zero. Walking the
     * tree may load offline pages.
     */
    @Override
    public void dump(PrintStream printer) {
        printer.print('{');
        printer.print("总项数:");
        printer.print(bigSize());

        DumpInfo di = new DumpInfo();
        printer.print(";\t在线页:");
        printer.print(m_SuperPage.getPageTotal());

        printer.print(";\t总加载数（页）:");
        printer.print(m_StatLoad);
        printer.print(";\t总存储数（页）:");
        printer.print(m_StatSave);

        if (m_SuperPage instanceof ArrayNodePage<?>) {

            di.high = dump((ArrayNodePage<?>) m_SuperPage, di, di.high);
        } else {
            di.minAndMax((int) m_SuperPage.size());
        }

        printer.print(";\t树高:");
        printer.print(di.high);
        printer.print(";\t总页数:");
        printer.print(di.pages);
        printer.print(";\t平均每页项数:");
        printer.print(bigSize() / di.pages);
        printer.print(";\t页最多项数:");
        printer.print(di.max);
        printer.print(";\t页最少项数:");
        printer.print(di.min);

        printer.print('}');
    }

    // -------------------------------------------------------

    class FlushHandler implements Flushable {
        /**
         * Integer.MIN_VALUE means no offline is requested; 0 asks flush to offline the whole root.
         */
        volatile int m_AfterOffline = Integer.MIN_VALUE;

        /**
         * Keeps the smallest request: 30 then 0 leaves 0, and 0 then 30 also leaves 0.
         */
        public void setAfterOffline(int timeout) {
            if (Integer.MIN_VALUE == m_AfterOffline || m_AfterOffline > timeout) {
                // 多次操作，执行最小超时值，到时间后脱机
                m_AfterOffline = timeout;
            }
        }

        /**
         * With an offline request, the monitor and m_Lock stay held across the save and the
         * offline, and the request is cleared first. flush0 re-enters both, which the monitor and
         * the ReentrantLock allow. A value of 0 offlines the root; any other value only leads to
         * offlineOnIdle(0).
         */
        public void flush() {
            final int t = m_AfterOffline;
            if (t > Integer.MIN_VALUE) {
                synchronized (m_PageDi) {
                    m_Lock.lock();
                    try {
                        m_AfterOffline = Integer.MIN_VALUE;

                        if (_Logger.isInfoEnabled()) {
                            _Logger.info("flush after offline[" + t + "]" + this);
                        }

                        // 先保存
                        flush0();

                        if (t == 0) {
                            // 最大级别，马上脱机
                            offlineSuper();

                            if (_Logger.isWarnEnabled()) {
                                _Logger.warn("offline-flush[top]" + this);
                            }

                        } else {
                            int total = m_SuperPage.getPageTotal();
                            boolean ret = m_SuperPage.offlineOnIdle(0);
                            if (ret && _Logger.isWarnEnabled()) {
                                _Logger.warn("offline-flush[" + total + "]" + this);
                            }
                        }
                    } finally {
                        m_Lock.unlock();
                    }
                }
            } else {
                flush0();
            }
        }

        /**
         * Order is savePageBegin, then the tree save under m_Lock, then the discarded pages after
         * the lock is released, then savePageCommit, all inside the m_PageDi monitor.
         */
        public void flush0() {
            long timestamp = System.currentTimeMillis();
            int ret = 0;
            synchronized (m_PageDi) {
                SinglyLinked.SinglyLinkedNode<Page<E>> discards = null;
                m_Persister.savePageBegin();
                m_Lock.lock();
                try {
                    // 首个子页面作为断开位置的id标记页
                    IdMarkPage<E> idPage = null;
                    // A node root keeps an IdMarkPage as its first child for flushAsSuper. When a
                    // root that is already full needs one, it is split first through paging, and
                    // node is read again because the root has changed.
                    if (m_SuperPage instanceof ArrayNodePage) {
                        ArrayNodePage<E> node = (ArrayNodePage<E>) m_SuperPage;
                        if (node.getPageCount() > 0) {
                            Page<E> p = node.getChildPage(0);
                            if (p instanceof IdMarkPage) {
                                idPage = (IdMarkPage<E>) p;
                            } else{
                                if(node.getPageCount() >= node.getPageDi().getPageMaxSize()){
                                    node.getPageDi().paging(node, node.getPageCount());
                                    node = (ArrayNodePage<E>) m_SuperPage;
                                }
                                idPage = new IdMarkPage<E>(null);
                                node.addChildPage(0, idPage);
                            }
                        }
                    }

                    if (idPage == null) {
                        ret = m_SuperPage.flush(m_Persister);
                    } else {
                        ret = ((ArrayNodePage<E>) m_SuperPage).flushAsSuper(m_Persister, idPage);
                    }
                    discards = m_Discards.detach();

                    // An empty array resets the counter so that the next page gets ordinal 1.
                    if (0 == bigSize()) {
                        // 空数组,ID从1开始
                        m_PageMaxId = 0;
                    }

                    // Cleared under the lock, so the next dirty() creates and marks a new handler.
                    m_FlushHandler = null;
                    m_StatSave += ret;
                } finally {
                    m_Lock.unlock();
                }
                for (; discards != null; discards = discards.getNext()) {
                    m_Persister.savePage(discards.value);
                }
                m_Persister.savePageCommit();
            }
            if (_Logger.isTraceEnabled()) {
                _Logger.trace("{name:" + getName() + ",pages:" + ret + ",ms:" + (System.currentTimeMillis() - timestamp)
                        + "}");
            }
        }

        @Override
        public String toString() {
            return SimpleBigArray.this.toString();
        }

    };

    // -------------------------------------------------------

    /** 此类由使用方自定义 **/
    protected boolean onCleanup(Page<E> page) {
        return m_ToBeCleaned;
    }

    /**
     * A null class turns cleaning off; any other class must implement Cleanable, or the call
     * throws.
     */
    @Override
    public void enableCleanable(final Class<? super E> clazz) {
        if (clazz == null) {
            m_ToBeCleaned = false;
            return;
        }
        if (!Cleanable.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException("数组项类必须实现Cleanable接口才能开启清理功能！" + clazz);
        }
        m_ToBeCleaned = true;
    }

    /**
     * The size is read once, so adding the array to itself terminates: 3 elements become 6. Each
     * add takes the lock separately, so the whole copy is not atomic.
     */
    @Override
    public void addAll(final BigListable<E> array) {
        final long size = array.bigSize();
        for (long i = 0; i < size; i++) {
            final E e = array.get(i);
            add(e);
        }
    }

    @Override
    public void move(long fromIndex, long count, long toIndex) {
        throw new UnsupportedException();
    }

    @Override
    public int size() {
        // Uses the same 31-bit masking as the result pages.
        return (int) (0x7FFFFFFFL & bigSize());
    }

    /**
     * int-indexed read with the same checks and locking as get(long).
     */
    @Override
    public E get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(index + "/" + size());
        }
        m_Lock.lock();
        try {
            return m_SuperPage.get(index);
        } finally {
            m_Lock.unlock();
        }
    }

    @Override
    public BigArray<E> readonly() {
        // Returns the array itself, with no read-only wrapper.
        return this;
    }


    @Override
    public void setHolder(Holdable hold) {
        m_Holder = hold;
        
    }

    @Override
    public Holdable getHolder() {
        return m_Holder;
    }
}
