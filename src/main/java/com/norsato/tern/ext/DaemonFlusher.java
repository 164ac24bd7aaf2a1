/*
 * Adds nothing to DelayFlusher; both constructors pass their arguments straight through.
 */
package com.norsato.tern.ext;

/**
 * 默认的刷新器。
 */
public class DaemonFlusher extends DelayFlusher {
    public DaemonFlusher(int period, int interval) {
        super(period, interval);
    }

    public DaemonFlusher(int period) {
        super(period);
    }
}
