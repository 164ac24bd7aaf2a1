/*
 * Declares the page contract for a paged big list: edits and splits return pages, pages are saved
 * through a PagePersister, dropped from memory when idle and walked to gather statistics. The
 * interface also holds a shared logger, a ticker for timing idle pages, the type codes a
 * persister's stat call returns, and two counter holders. PageStat is filled in place during a
 * stat walk, and each visit can only raise its height and depth.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.ClockTick;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据页接口，分为数据页和节点页
 */
public interface Page<E> extends BigListable<E> {
    public final static Logger _Logger = LoggerFactory.getLogger(Page.class);
    /**
     * Shared tick source: RemovablePage stores the current tick on access and multiplies elapsed
     * ticks by the period to judge idleness.
     */
    public static final ClockTick _Ticker = ClockTick.getInstance(1);

    public static final String FLUSHING_DIRTY = "*";

    /**
     * Codes from PagePersister.stat: RemovablePage.stat loads the page for TYPE_NODE or
     * TYPE_UNKNOWN, stops at TYPE_STAT_END, and otherwise only records a height one above the
     * base.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_DATA = 1;
    public final static int TYPE_NODE = 2;
    public final static int TYPE_STAT_END = 0x1000;

    public final static PageStat _zeroStat = new PageStat();

    public static class OfflineStat {
        public int total;
        public int fail;
        public int over;
        public int part;
        public int node;
        public int force;
        public int inner;
        public long frees;

        public String toString() {
            return new StringBuilder().append("{frees:").append(frees).append(",total:")
                    .append(total).append(",fail:").append(fail).append(",over:").append(over)
                    .append(",part:").append(part).append(",node:").append(node).append(",inner:")
                    .append(inner).append(",force:").append(force).append("}").toString();
        }
    }

    /**
     * Totals of a stat walk; the public fields are updated in place by every page the walk visits.
     */
    static class PageStat {
        public String rangeMin;
        public String rangeMax;
        public long rangeSize;
        public long realSize;
        public int height;
        public int depth;
        public int pages;

        /**
         * Raises height and depth only when newHeight is larger, so pages visited in any order
         * leave the maximum; updateHeight raises height alone.
         */
        public void dataPageUpdate(int newHeight) {
            if (newHeight > height) {
                height = newHeight;
            }
            if (newHeight > depth) {
                depth = newHeight;
            }
        }

        public void updateHeight(int newHeight) {
            if (newHeight > height) {
                height = newHeight;
            }
        }

        public int getUsage() {
            // Truncated percent of the range in use, and 100 for an empty range; for example real
            // 300 over range 1200 gives 25.
            return rangeSize < 1 ? 100 : (int) (realSize * 100 / rangeSize);
        }

        public long getRangeSize() {
            return rangeSize;
        }

        public long getRealSize() {
            return realSize;
        }

        @Override
        public String toString() {
            // A stat with no pages and no sizes prints briefly; trees taller than two levels get
            // usage and human-readable sizes, lower ones only their nonzero raw counts.
            if (pages == 0 && 0 == rangeSize && 0 == realSize) {
                return "{pages:0}";
            }

            StringBuilder buff = new StringBuilder(64);
            if (height > 2) {
                buff.append("{usage:%").append(getUsage());
                buff.append(",range:");
                Bytes.formatHumanReadable(buff, rangeSize);
                buff.append(",real:");
                Bytes.formatHumanReadable(buff, realSize);
                buff.append(",pages:").append(pages);
                buff.append(",height:").append(height);
            } else {
                buff.append("{pages:").append(pages);
                if (height > 0) {
                    buff.append(",height:").append(height);
                }
                if (rangeSize > 0) {
                    buff.append(",range:").append(rangeSize);
                }
                if (realSize > 0) {
                    buff.append(",real:").append(realSize);
                }
            }
            if (rangeMin != null) {
                buff.append(",min:").append(rangeMin);
            }
            if (rangeMax != null) {
                buff.append(",max:").append(rangeMax);
            }
            buff.append("}");
            return buff.toString();
        }
    }

    /**
     *
     * 唯一标识
     *
     */
    String getId();

    Page<E> add(long index, E element);

    Page<E> set(long index, E element);

    Page<E> update(long index, E element);

    Page<E> remove(long start, long len);

    SplitResult<E> split(long index);

    /**
     * def is the height to report when unknown; RemovablePage returns it while its page is
     * offline.
     */
    int getNodeHeight(int def);

    long getCached();

    boolean isDirty();

    int save(PagePersister<E> pageDi, boolean checkChanged) throws IOException;

    boolean clean();

    /**
     * RemovablePage passes a null result straight up, adopts a different page as its new inner
     * page, and may drop the same data page from memory.
     */
    Page<E> offlineOnIdle(PagePersister<E> pageDi, int idleClean, int depth, OfflineStat stat);

    void cleanup();

    Page<E> sub(long fromIndex, long toIndex);

    void stat(PagePersister<E> pageDi, PageStat stat, int baseHeight) throws IOException;
}
