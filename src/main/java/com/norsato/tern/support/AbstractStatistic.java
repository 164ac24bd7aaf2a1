/*
 * Counts hits per classify and city into a Counter, under names that carry the current hour as a
 * prefix, and keeps overall ok and fail averages. Elements are held in an array sorted by city,
 * then by classify. Readers search it without locking, while writers holding m_Lock build a larger
 * copy and swap it in. tickTask slices the averages, and at each new hour it renames every element
 * with the new prefix and resets the totals.
 */
package com.norsato.tern.support;

import com.norsato.tern.counter.Counter;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.util.TaskExecutor;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractStatistic {
    protected final Lock m_Lock = new ReentrantLock();
    protected final Counter m_Ticker;
    protected volatile TickerElement[] m_Elements;
    protected volatile long m_LastHour;
    protected volatile String m_PrefixTime;

    protected final Average m_Ok, m_Fail;

    protected AbstractStatistic(Counter ticker, TaskExecutor taskExecutor) {
        this(ticker);
        Runnable worker = new Runnable() {
            public void run() {
                tickTask();
            }
        };
        // Hands tickTask to the executor with the timing arguments 0, 10000 and 10000.
        taskExecutor.execute(worker, 0, 10000L, 10000L);
    }

    protected AbstractStatistic(Counter ticker) {
        m_Ticker = ticker;
        m_Fail = new Average();
        m_Ok = new Average();
        initHourTicker();
    }

    protected void tickTask() {
        m_Lock.lock();
        try {
            m_Ok.slice();
            m_Fail.slice();
            initHourTicker();
        } finally {
            m_Lock.unlock();
        }
    }

    protected boolean initHourTicker() {
        // Hours since the epoch. If this equals the stored hour, there is nothing to do.
        long now = System.currentTimeMillis() / 3600000L;
        if (now == m_LastHour)
            return false;

        m_PrefixTime = TickerElement.genPrefixTime();
        TickerElement[] eles = m_Elements;
        if (eles != null && eles.length > 0) {
            for (int i = eles.length - 1; i >= 0; i--) {
                TickerElement e = eles[i];
                e.initName(m_PrefixTime);
            }
        }
        m_LastHour = now;
        m_Ok.reset();
        m_Fail.reset();

        return true;
    }

    /**
     * Binary search ordered by city, then classify. It returns the index on a hit, -(1+insertion
     * point) on a miss, and Integer.MIN_VALUE when the miss falls before every element. For
     * example, with cities 1 and 3 and a search for city 2, k=0 gives c<0 so i=1, then k=1 gives
     * c>0 so j=0, and the result is -2, meaning insert at 1.
     */
    protected int indexOf(TickerElement[] eles, String classify, int city) {
        if (eles == null || eles.length == 0)
            return -1;

        int c;
        int i = 0, j = eles.length - 1;
        for (int k; i <= j; ) {
            k = (i + j) >> 1;// (i+j)/2
            TickerElement e = eles[k];
            if (e.city==city){
                c = e.classify.compareTo(classify);
            } else {
                c = e.city-city;
            }
            if (c < 0)
                i = k + 1;
            else if (c > 0)
                j = k - 1;
            else
                // found
                return k;
        }
        // not found
        return j < 0 ? Integer.MIN_VALUE : -(1 + i);
    }

    protected String getElement(String classify) {
        // Uses Integer.MAX_VALUE as the city for lookups that give none.
        return getElement(classify, Integer.MAX_VALUE);
    }
    protected String getElement(String classify,int city) {
        TickerElement[] eles = m_Elements;
        int i = indexOf(eles, classify, city);
        if (i >= 0)
            return eles[i].name;

        // Searches again under the lock, because another thread may have inserted the same element
        // after the lock-free miss.
        m_Lock.lock();
        try {
            eles = m_Elements;
            i = indexOf(eles, classify, city);
            if (i >= 0)
                return eles[i].name;

            TickerElement[] newls;
            if (eles == null) {
                newls = new TickerElement[1];
                i = 0;
            } else {
                newls = new TickerElement[eles.length + 1];
                // Decodes the insertion point: MIN_VALUE means 0, otherwise -(1+i). An empty array
                // returns -1, which decodes to 0.
                i = (Integer.MIN_VALUE == i) ? 0 : -(1 + i);
                if (i > 0) {
                    System.arraycopy(eles, 0, newls, 0, i);
                }
                System.arraycopy(eles, i, newls, i + 1, eles.length - i);
            }
            TickerElement e = createElement(classify, city);
            // A new element gets the current hour's prefix right away.
            e.initName(TickerElement.genPrefixTime());
            newls[i] = e;
            // Assigning the finished array to the volatile field means lock-free readers never see
            // it half filled.
            m_Elements = newls;
            return e.name;
        } finally {
            m_Lock.unlock();
        }
    }

    protected TickerElement createElement(String classify,int city) {
        return new TickerElement(city,classify);
    }

    protected int hitTicker(String classify,int city) {
        return m_Ticker.inc(getElement(classify,city));
    }

    public int getOk() {
        return m_Ok.total;
    }

    public int getFail() {
        return m_Fail.total;
    }

    public int getOkPer() {
        return m_Ok.getAverage();
    }

    public int getFailPer() {
        return m_Fail.getAverage();
    }

    public List<String> getByHour() {
        // Turns the stored hour back into milliseconds to rebuild that hour's name prefix, then
        // lists the counter entries that start with it.
        String prefix = TickerElement.genPrefixTime(m_LastHour * 3600l * 1000l);
        List<String> ls = ResultPages.toList(m_Ticker.startsWith(prefix), 64);
        return ls;
    }

    public int get(String id) {
        return m_Ticker.get(id);
    }

}
