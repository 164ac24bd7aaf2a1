/*
 * Holds one set of call counters. tpmc_n accumulates during the current minute, and tpmc holds the
 * last completed minute's count copied from it. SimpleEndpoint increments tphc and tpdc directly
 * and clears them on its hour and day ticks.
 */
package com.norsato.tern.manage;

import javax.annotation.Resource;

/**
 * ok/fail/slow-min/hour/day
 */
public class LoadTpc {

    public LoadTpc() {
    }

    /**
     * 当前分钟累计的计数
     */
    @Resource
    public volatile int tpmc_n;

    /**
     * TPM/C
     */
    @Resource
    public volatile int tpmc;

    /**
     * TPH/C
     */
    @Resource
    public volatile int tphc;

    /**
     * TPD/C
     */
    @Resource
    public volatile int tpdc;

    /**
     * Volatile fields let readers on other threads see the latest written counts.
     */
    public int getTpmc() {
        return tpmc;
    }

    public int getTpmcN() {
        return tpmc_n;
    }

    public int getTphc() {
        return tphc;
    }

    public int getTpdc() {
        return tpdc;
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("{TPMC:").append(tpmc).
                append(",TPMC-N:").
                append(tpmc_n).
                append(",TPHC:").
                append(tphc).
                append(",TPDC:").
                append(tpdc).
                append("}").
                toString();
    }

}
