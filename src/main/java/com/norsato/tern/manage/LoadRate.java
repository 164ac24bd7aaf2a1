/*
 * Holds a snapshot of an endpoint's load: a load figure, average response time (art), current
 * concurrency, and three LoadTpc counter sets for ok, failed and slow calls. The counter sets
 * start null, so initTpc has to run before code writes through them. The tpm/tph/tpd getters read
 * the ok set and return 0 while it is null.
 */
package com.norsato.tern.manage;

import javax.annotation.Resource;

public class LoadRate {

    @Resource
    public int load;

    @Resource
    public int art;

    @Resource
    public int concurrency;

    @Resource
    public LoadTpc ok;

    @Resource
    public LoadTpc fail;

    @Resource
    public LoadTpc slow;

    public LoadRate() {
    }

    /**
     * Creates only the missing sets, so calling it again keeps existing counts.
     */
    public void initTpc() {
        if (ok == null)
            ok = new LoadTpc();
        if (fail == null)
            fail = new LoadTpc();
        if (slow == null)
            slow = new LoadTpc();
    }

    public int getLoad() {
        return load;
    }

    public int getArt() {
        return art;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public LoadTpc getTpcOk() {
        return ok;
    }

    public LoadTpc getTpcFail() {
        return fail;
    }

    public LoadTpc getTpcSlow() {
        return slow;
    }

    /**
     * These read only the ok counters; fail and slow are reached through getTpcFail and
     * getTpcSlow.
     */
    public int getTpmc() {
        return ok == null ? 0 : ok.tpmc;
    }

    public int getTphc() {
        return ok == null ? 0 : ok.tphc;
    }

    public int getTpdc() {
        return ok == null ? 0 : ok.tpdc;
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("{load:").append(load).
                append(",ART:").
                append(art).
                append(",C:").append(concurrency).
                append(",ok:").append(ok).
                append(",fail:").append(fail).
                append(",slow:").append(slow).
                append("}").
                toString();
    }

    /**
     * Compares only load, art and concurrency, so two rates whose ok, fail and slow counts differ
     * still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof LoadRate) {
            LoadRate lr = (LoadRate) o;
            if (load == lr.load && art == lr.art && concurrency == lr.concurrency)
                return true;
        }
        return false;
    }

}
