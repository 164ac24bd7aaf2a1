/*
 * Keeps one counter split into this node's own count (value) and the count held for other nodes
 * (hold), so the total is their sum. Local changes through inc, dec, addAndGet and set touch only
 * value. sync and syncTotal replace only hold, and only value is offered for syncing.
 */
package com.norsato.tern.counter.ext;

/**
 * 计数项：value 为本节点的计数，hold 为其它节点的计数，总数为两者之和。
 */
public class CounterItem implements SyncItem {

    public final String id;
    public volatile long value;
    public volatile long hold;
    /**
     * Last change, in seconds.
     */
    public volatile int time;

    public CounterItem(String id) {
        this.id = id;
    }

    public CounterItem(String id, long value, int time) {
        this.id = id;
        this.value = value;
        this.time = time;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getTime() {
        return time;
    }

    /**
     * Only this node's own part is sent to other nodes.
     */
    @Override
    public long getSyncValue() {
        return value;
    }

    public long getValue() {
        return value;
    }

    public int getIntValue() {
        return long2int(value);
    }

    public long getTotal() {
        return value + hold;
    }

    /**
     * The changes return the new total.
     */
    public long inc() {
        return ++value + hold;
    }

    public long dec() {
        return --value + hold;
    }

    public long addAndGet(int step) {
        value += step;
        return value + hold;
    }

    /**
     * 设置总数，hold 不变，由 value 补足。
     */
    public void set(long total) {
        // Example: with hold 30, set(100) makes value 70, so the total reads 100.
        value = total - hold;
    }

    /**
     * 接收其它节点的计数。
     *
     * @return 是否有变化。
     */
    public boolean sync(long v) {
        if (hold == v) {
            return false;
        }
        hold = v;
        return true;
    }

    /**
     * 采用上级节点的总数，本节点的 value 不变。
     *
     * @return 是否有变化。
     */
    public boolean syncTotal(long total) {
        // Example: an upstream total of 100 with value 70 gives hold 30; the method returns false
        // if hold was already 30.
        final long h = total - value;
        if (hold == h) {
            return false;
        }
        hold = h;
        return true;
    }

    public static int long2int(long v) {
        // Clamps to the int range, so 3000000000 gives Integer.MAX_VALUE instead of wrapping to a
        // negative number.
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (v < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) v);
    }
}
