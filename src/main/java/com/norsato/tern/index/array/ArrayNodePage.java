/*
 * Holds an ordered copy-on-write array of child pages, each positioned relative to this node, and
 * routes element operations to the child that covers an index found by binary search. Each level
 * subtracts its own position, so the index handed to a child is relative to this node and the
 * child subtracts its own offset in turn. Children use the inner NodePageDi as their host: it
 * forwards most calls to this node's host, but swaps online and offline entries in m_Pages,
 * re-positions siblings when a child resizes, and splits children that overflow. m_Size is kept
 * equal to the children's total size and every change is passed up to the host.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.util.concurrent.locks.Lock;

/**
 * 节点页：由若干子页组成，按位置定位到相应的子页进行操作
 *
 */
public class ArrayNodePage<E> extends AbstractPage<E> {

    /**
     * Host given to every child; its owner is the enclosing node, so child callbacks reach this
     * node's array and size.
     */
    final class NodePageDi implements PageDi<E> {

        private ArrayNodePage owner;

        NodePageDi() {
            owner = ArrayNodePage.this;
        }

        @Override
        public void dirty(Page<E> page) {
            // The host is told first, then this node is marked dirty so its next flush saves the
            // new child layout.
            this.owner.m_PageDi.dirty(page);
            this.owner.dirty();
        }

        @Override
        public Lock getLockedWrite() {
            return this.owner.m_LockedWrite;
        }

        @Override
        public int getPageMaxSize() {
            return this.owner.m_PageDi.getPageMaxSize();
        }

        @Override
        public Page<E> loadPage(OfflinePage<E> page) {
            // The host does the loading; the result is swapped in only when the offline stub
            // belongs to this node.
            Page loaded = this.owner.m_PageDi.loadPage(page);
            if (page.getPageDi() == this) {
                long position = page.getPosition();
                int offset = this.owner.m_Pages.binarySearch(ArrayNodePage.CONTAINING_RANGE, Long.valueOf(position));
                if (offset >= 0) {
                    Page current = (Page) this.owner.m_Pages.get(offset);
                    // The slot must still hold the same stub object; if it was replaced meanwhile,
                    // the loaded page is not put in and an exception is thrown.
                    if (current == page) {
                        loaded.setPageDi(this.owner.m_NodePageDi);
                        // Swapping an offline stub for its loaded copy changes no content, so the
                        // node is not marked dirty.
                        this.owner.m_Pages.withoutDirtySet(offset, loaded);
                        page = null;
                    }
                }
                if (page != null) {
                    throw new DataAccessException("加载的脱机页（由于未能定位）不能替换到：" + loaded);
                }
            }
            return loaded;
        }

        @Override
        public Page<E> paging(Page<E> page, int offset) {
            return this.owner.splitPage(page, offset);
        }

        @Override
        public void resized(Page<E> page, long size) {
            this.owner.onResized(page, size);
        }

        @Override
        public long getPosition() {
            // Children add this absolute position to their own relative one to get their real
            // position.
            return this.owner.getRealPosition();
        }

        @Override
        public Page<E> locationPage(long position) {
            return this.owner.m_PageDi.locationPage(position);
        }

        @Override
        public String getArrayName() {
            return this.owner.m_PageDi.getArrayName();
        }

        @Override
        public boolean offlinePage(Page<E> page) {
            long position = page.getPosition();
            int offset = this.owner.m_Pages.binarySearch(ArrayNodePage.CONTAINING_RANGE, Long.valueOf(position));
            if (offset >= 0) {
                Page current = (Page) this.owner.m_Pages.get(offset);
                if (current == page) {
                    // The stub keeps only id, relative position and size, enough for binary search
                    // and for loading the page back later.
                    OfflinePage offline = new OfflinePage(this, page.getId(), page.getPosition(), page.size());
                    this.owner.m_Pages.withoutDirtySet(offset, offline);
                    if (ArrayNodePage._Logger.isTraceEnabled()) {
                        ArrayNodePage._Logger.trace("脱机页：" + page);
                    }
                    return true;
                }
            }
            ArrayNodePage._Logger.warn("页（由于未能定位）不能脱机：" + page);
            return false;
        }

        @Override
        public long size() {
            return this.owner.m_PageDi.size();
        }

        @Override
        public String genPageId(Page<E> page) {
            return this.owner.m_PageDi.genPageId(page);
        }

        @Override
        public boolean isSuperPage(Page<E> page) {
            return false;
        }

        @Override
        public int getIdelTimeout() {
            return this.owner.m_PageDi.getIdelTimeout();
        }

        @Override
        public boolean toBeCleaned(Page<E> page) {
            return this.owner.m_PageDi.toBeCleaned(page);
        }
    }

    /**
     * 子页尺寸变化后，修正其后各子页的位置以及自身的尺寸
     */
    protected void onResized(Page<E> page, long resize) {
        // With no size left (for example after clear or split) there is nothing to adjust.
        if (0 == m_Size) {
            _Logger.info("当size为0时忽略resized：" + this);
            return;
        }
        // The child is found by its exact start position; a child that is missing or not the same
        // object is ignored only when it is already empty.
        int offset = m_Pages.binarySearch(EXACT_POSITION, page.getPosition());
        if (offset < 0) {
            if (0 == page.size()) {
                return;
            }
            throw new IndexOutOfBoundsException(page + " not in pages: " + getPosition() + "~" + size());
        }
        if (m_Pages.get(offset) != page) {
            if (0 == page.size()) {
                return;
            }
            throw new IndexOutOfBoundsException(page + " not in pages: " + getPosition() + "~" + size());
        }
        m_Size += resize;
        // Later siblings are packed right after the resized child: with children at 0(10), 10(5),
        // 15(7), growing the second by 2 gives it size 7 and moves the third to 17.
        long position = page.getPosition() + page.size();

        for (int i = offset + 1; i < m_Pages.size(); i++) {
            Page localPage = m_Pages.get(i);
            localPage.setPosition(position);
            position += localPage.size();
        }

        // The host is told with the same delta so every ancestor's size and sibling positions stay
        // consistent.
        m_PageDi.resized(this, resize);

        // An emptied child is dirtied and then dropped, after the positions were fixed, so it no
        // longer occupies a search slot.
        if (0 == page.size()) {
            m_PageDi.dirty(page);
            m_Pages.remove(offset);
        }

        setDirty();
        if (m_PageDi != null) {
            m_PageDi.dirty(this);
        }
    }

    protected final PageDi<E> m_NodePageDi;

    /**
     * Children in position order; the binary searches rely on their positions being contiguous and
     * ascending.
     */
    protected final CowArray<Page<E>> m_Pages;

    /**
     * Sum of the children's sizes, or the declared size of a node built without children.
     */
    protected volatile long m_Size;

    public ArrayNodePage(PageDi<E> host, String id, long position, SimpleArray<Page<E>> pages) {
        super(host, id, position);
        m_NodePageDi = new NodePageDi();
        m_Pages = new CowArray(host.getLockedWrite()) {
            @Override
            protected final void dirty() {
                ArrayNodePage.this.dirty();
            }

            @Override
            public final int maxSize() {
                return ArrayNodePage.this.m_PageDi.getPageMaxSize();
            }
        };
        // Adopted children are re-positioned from 0 and re-hosted: sizes 10, 5, 7 get positions 0,
        // 10, 15 and m_Size 22.
        if ((pages != null) && (pages.size() > 0)) {
            m_Size = 0;
            int listSize = pages.size();
            m_Pages.attach(pages.detach(), listSize);
            for (int i = 0; i < listSize; i++) {
                Page localPage = m_Pages.get(i);
                localPage.setPosition(m_Size);
                localPage.setPageDi(m_NodePageDi);
                m_Size += localPage.size();
            }
        }
    }

    /**
     * Builds a node with no children but a given size.
     */
    public ArrayNodePage(PageDi<E> host, String id, long size) {
        this(host, id, 0, null);
        m_Size = size;
    }

    public void setPosition(long position) {
        m_Position = position;
    }

    public String getId() {
        return m_Id;
    }

    public long getPosition() {
        return m_Position;
    }

    /**
     * Children are cleared back to front, then dropped; the host receives the negative old size.
     */
    public void clear() {
        long size = m_Size;
        m_Size = 0;
        for (int i = m_Pages.size() - 1; i >= 0; i--) {
            Page page = m_Pages.get(i);
            page.clear();
        }

        m_Pages.removeAll();

        setDirty();
        m_PageDi.resized(this, -size);
    }

    public void add(long position, E element) {
        Page page = null;

        long index = position - getPosition();
        // The range includes size() so an element can be appended at the end.
        if ((index >= 0) && (index <= size())) {
            // Inclusive search lets an index equal to a child's end match that child; with
            // children 0(10) and 10(5), index 10 matches either, depending on which the search
            // reaches.
            int offset = m_Pages.binarySearch(INCLUSIVE_RANGE, index);
            if (offset >= 0) {
                lastAccess();
                page = m_Pages.get(offset);
            } else {
                if (_Logger.isWarnEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("（加）定位页异常：").append(index).append('/').append(size()).append('\n');
                    for (int i = 0; i < m_Pages.size(); i++) {
                        sb.append(m_Pages.get(i)).append(';');
                    }
                    sb.append('\n');
                    Misc.printStackTrace(Thread.currentThread(), sb);
                    _Logger.warn(sb.toString());
                }
                if (_Logger.isDebugEnabled()) {
                    offset = m_Pages.binarySearch(INCLUSIVE_RANGE, index);
                }

                // Asks the host to schedule a cleanup after the failed lookup, then the add fails
                // with an out-of-range exception.
                m_PageDi.toBeCleaned(_MarkCleanup);
            }
        }
        if (page == null) {

            throw outOfRange(position);
        }

        // The node-relative index is passed on; the child subtracts its own position.
        page.add(index, element);
    }

    private ArrayIndexOutOfBoundsException outOfRange(long position) {
        return new ArrayIndexOutOfBoundsException("Array index out of range: " + position + "/" + getPosition() + "->"
                + size());
    }

    public E get(long position) {
        long index = position - getPosition();
        // get, remove and set all locate the child containing the index through pageAt and throw
        // when none is found.
        Page page = pageAt(index);
        if (page == null) {

            throw outOfRange(position);
        }

        return (E) page.get(index);
    }

    public E remove(long position) {
        long index = position - getPosition();
        Page page = pageAt(index);
        if (page == null) {

            throw outOfRange(position);
        }

        return (E) page.remove(index);
    }

    public E set(long position, E element) {
        long index = position - getPosition();
        Page page = pageAt(index);
        if (page == null) {

            throw outOfRange(position);
        }

        return (E) page.set(index, element);
    }

    public long size() {
        return m_Size;
    }

    public SplitPage<E> split(PageDi<E> host, int offset) {
        // The split point is counted in child pages, not elements.
        int index = ArrayPage.calcSplitPosition(offset, m_Pages.size());
        long position = getPosition();

        // The new nodes re-position their children from 0 and re-host them, so each half starts
        // with its own local layout.
        ArrayNodePage page1 = new ArrayNodePage(host, null, getPosition(), m_Pages.subArray(0, index));

        position += page1.size();

        // The second half starts where the first ends: halves of 22 elements split after 10 start
        // at this position and this position plus 10.
        ArrayNodePage page2 = new ArrayNodePage(host, null, position, m_Pages.subArray(index, m_Pages.size()));

        page1.setDirty();
        page2.setDirty();

        // Children now belong to the two halves, so this node drops its array and size.
        m_Pages.detach();
        m_Size = 0;

        return new SplitPage(page1, page2);
    }

    public Page<E> getPage(long position) {
        long index = position - getPosition();
        if ((index >= 0) && (index <= size())) {
            int offset = m_Pages.binarySearch(CONTAINING_RANGE, index);
            if (offset >= 0) {
                // Descends recursively until a leaf that contains the index returns itself.
                return m_Pages.get(offset).getPage(index);
            }
            if (_Logger.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("（取）定位页异常：").append(index).append('/').append(size()).append('\n');
                for (int i = 0; i < m_Pages.size(); i++) {
                    sb.append(m_Pages.get(i)).append(';');
                }
                sb.append('\n');
                Misc.printStackTrace(Thread.currentThread(), sb);
                _Logger.warn(sb.toString());
            }
            if (_Logger.isDebugEnabled()) {
                offset = m_Pages.binarySearch(CONTAINING_RANGE, index);
            }
            m_PageDi.toBeCleaned(_MarkCleanup);
        }
        return null;
    }

    /**
     * Shared lookup for get, remove, set and range removal; returns null after logging when no
     * child contains the index.
     */
    private Page<E> pageAt(long index) {
        if ((index >= 0) && (index <= size())) {
            int offset = m_Pages.binarySearch(CONTAINING_RANGE, index);
            if (offset >= 0) {
                lastAccess();
                return m_Pages.get(offset);
            }
            if (_Logger.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("（取）定位页异常：").append(index).append('/').append(size()).append('\n');
                for (int i = 0; i < m_Pages.size(); i++) {
                    sb.append(m_Pages.get(i)).append(';');
                }
                sb.append('\n');
                Misc.printStackTrace(Thread.currentThread(), sb);
                _Logger.warn(sb.toString());
            }
            if (_Logger.isDebugEnabled()) {
                offset = m_Pages.binarySearch(CONTAINING_RANGE, index);
            }
            m_PageDi.toBeCleaned(_MarkCleanup);
        }
        return null;
    }

    /**
     * Like getPage but with inclusive ranges, so it can find the leaf where an element is to be
     * inserted, including at the end.
     */
    public Page<E> locationPage(long position) {
        long index = position - getPosition();
        if ((index >= 0) && (index <= size())) {
            int offset = m_Pages.binarySearch(INCLUSIVE_RANGE, index);
            if (offset >= 0) {
                return m_Pages.get(offset).locationPage(index);
            }
            if (_Logger.isWarnEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("（加）定位页异常：").append(index).append('/').append(size()).append('\n');
                for (int i = 0; i < m_Pages.size(); i++) {
                    sb.append(m_Pages.get(i)).append(';');
                }
                sb.append('\n');
                Misc.printStackTrace(Thread.currentThread(), sb);
                _Logger.warn(sb.toString());
            }
            if (_Logger.isDebugEnabled()) {
                offset = m_Pages.binarySearch(INCLUSIVE_RANGE, index);
            }
            m_PageDi.toBeCleaned(_MarkCleanup);
        }
        return null;
    }

    /**
     * Reached when a child asks to be split at a child-relative offset.
     */
    public Page<E> splitPage(Page<E> page, int offset) {
        // When this node is full it asks its own host to split it first, then resolves the
        // absolute index again from the host, since the child may have moved to a new node.
        if (m_Pages.size() >= m_PageDi.getPageMaxSize()) {
            long index = page.getRealPosition() + offset;
            int i = m_Pages.indexOf(page);
            m_PageDi.paging(this, i);
            Page location = m_PageDi.locationPage(index);
            return location;
        }

        // The child is split with this node's Di as host, so both halves report back here.
        SplitPage split = page.split(m_NodePageDi, offset);

        if (m_Pages.size() == 0) {
            m_Pages.add(0, new Page[]{split.page1, split.page2});
        } else {
            int i = m_Pages.indexOf(page);

            // The two halves take the old child's slot, keeping position order.
            m_Pages.replace(i, split.page1, split.page2);
        }

        m_PageDi.dirty(split.page1);
        m_PageDi.dirty(split.page2);
        m_PageDi.dirty(page);

        // The half that covers offset is returned: a 100-element child split into 50 and 50 at
        // offset 60 returns the second half.
        if (offset >= split.page1.size()) {
            return split.page2;
        }
        return split.page1;
    }

    /**
     * Matches only a page that starts exactly at the position; a page at position 0 that is an
     * IdMarkPage never matches.
     */
    private static ComparatorExt<Page<?>, Long> EXACT_POSITION = new ComparatorExt<Page<?>, Long>() {


        @Override
        public int compare(Page<?> sourcePage, Long position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Page<?> sourcePage, Long position) {
            long index;
            long localPosition = sourcePage.getPosition();
            if (((index = +position) == localPosition)
                    && (0 != index || !(sourcePage instanceof IdMarkPage))) {
                return 0;
            }
            return localPosition > index ? 1 : -1;
        }
    };

    /**
     * Matches a page with start <= index < start + size; with pages 0(10) and 10(5), index 12
     * finds the second and index 15 finds none.
     */
    static final ComparatorExt<Page<?>, Long> CONTAINING_RANGE = new ComparatorExt<Page<?>, Long>() {


        @Override
        public int compare(Page<?> sourcePage, Long position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Page<?> sourcePage, Long index) {
            long length;
            long localPosition = sourcePage.getPosition();
            if (((length = +index) >= localPosition) && (length < localPosition + sourcePage.size())) {
                return 0;
            }
            return localPosition > length ? 1 : -1;
        }
    };

    /**
     * Matches start <= index <= start + size, so a page's end counts as inside it; an IdMarkPage
     * at position 0 never matches, and ordering uses the page's end.
     */
    private static ComparatorExt<Page<?>, Long> INCLUSIVE_RANGE = new ComparatorExt<Page<?>, Long>() {


        @Override
        public int compare(Page<?> sourcePage, Long position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Page<?> sourcePage, Long index) {
            long length;
            long localPosition = sourcePage.getPosition();
            if (((length = +index) >= localPosition) && (length <= localPosition + sourcePage.size())
                    && (0 != localPosition || !(sourcePage instanceof IdMarkPage))) {
                return 0;
            }
            return localPosition + sourcePage.size() > length ? 1 : -1;
        }
    };

    public long getRealPosition() {
        // Absolute position: the host's position plus this node's relative one.
        return m_PageDi.getPosition() + getPosition();
    }

    public int getPageCount() {
        return m_Pages.size();
    }

    public Page<E> getChildPage(int index) {
        return m_Pages.get(index);
    }

    public void addChildPage(int index, Page<E> page) {
        m_Pages.add(index, page);
    }

    public boolean offlineOnIdle(int idleTime) {
        int i = 0;
        // Every child is asked to go offline, even after one refuses.
        for (int j = m_Pages.size() - 1; j >= 0; j--) {
            Page page = m_Pages.get(j);
            if (page.offlineOnIdle(idleTime)) {
                i++;
            }
        }
        // The node itself can go offline only when all children did.
        if (i < m_Pages.size()) {
            return false;
        }
        return super.offlineOnIdle(idleTime);
    }

    /**
     * Children are flushed before the node is saved, so their ids are current when it is saved;
     * the result counts every page saved, this one included.
     */
    public int flush(ArrayPersister<E> persister) {
        if (!isDirty()) {
            return 0;
        }
        int i = 0;
        for (int j = 0; j < m_Pages.size(); j++) {
            Page page = m_Pages.get(j);
            i += page.flush(persister);
        }
        setId(persister.savePage(this));
        setClean();

        return ++i;
    }

    public int getPageTotal() {
        int i = super.getPageTotal();
        for (int j = 0; j < m_Pages.size(); j++) {
            Page page = m_Pages.get(j);
            i += page.getPageTotal();
        }
        return i;
    }

    public int flushAsSuper(ArrayPersister<E> persister, IdMarkPage<E> spage) {
        if (!isDirty()) {
            return 0;
        }

        int change = 0;

        for (int i = 0; i < m_Pages.size(); i++) {
            change += m_Pages.get(i).flush(persister);
        }

        // Same as flush, except the given mark page also gets a fresh id from the host.
        spage.setId(m_PageDi.genPageId(spage));
        setId(persister.savePage(this));
        setClean();

        return ++change;
    }

    public void remove(long position, long length) {
        if (length > size()) {

            throw new IndexOutOfBoundsException(new StringBuilder(String.valueOf(position)).append("^")
                    .append(length).append("/").append(size()).toString());
        }

        // Removing the whole node is done as a clear.
        if ((getPosition() == position) && (size() == length)) {
            clear();
            return;
        }

        long index = position - getPosition();

        Page page;
        // The index is not advanced: after each partial removal, onResized shifts later children
        // down, so the same index lands in the next child.
        while ((page = pageAt(index)) != null) {
            // Elements from the index to the end of this child; removing 4 at index 8 from
            // children 0(10) and 10(5) takes 2 here, then 2 from the second child now at 8.
            long count = page.getPosition() + page.size() - index;
            if (length <= count) {
                page.remove(index, length);
                return;
            }
            length -= count;
            page.remove(index, count);
        }

        // Reached only when the remaining length ran past the last child.
        throw outOfRange(position);
    }

    public void cleanup() {
        for (int i = 0; i < m_Pages.size(); i++) {
            Page page = m_Pages.get(i);
            page.cleanup();
        }
    }

    final void offlineIdleChildren() {
        for (int i = 0; i < m_Pages.size(); i++) {
            Page page = m_Pages.get(i);
            // Children that refuse, or are already offline stubs, are kept as they are.
            if (!page.offlineOnIdle(-1) || (page instanceof Page.Offline)) {
                continue;
            }
            OfflinePage offline = new OfflinePage(m_NodePageDi, page.getId(), page.getPosition(), page.size());

            // Replaced by a stub without dirtying, since content is unchanged.
            m_Pages.withoutDirtySet(i, offline);
        }
    }

}
