/*
 * Identifies a ticker entry by city and classify, orders entries by city and then classify, and
 * builds a display name from a time prefix. genPrefixTime formats a moment as its hour, yyyyMMddHH
 * followed by '.', using a shared formatter. All formatting is serialized on that formatter.
 */
package com.norsato.tern.support;

import com.norsato.tern.util.Misc;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TickerElement {
    public final int city;
    public final String classify;

    /**
     * Written by initName; volatile so other threads see the finished string.
     */
    public volatile String name; // 全名

    public final static int HOUR_MILLS=3600000;
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared static instance locks it.
     */
    public final static SimpleDateFormat YMDH_FORMAT=new SimpleDateFormat(
            "yyyyMMddHH");

    public final static Comparator<TickerElement> // 按从小到大排列：城市，类型
    COMP_TICKER = new Comparator<TickerElement>() {
        public int compare(TickerElement o1, TickerElement o2) {
            // Ties on city fall back to classify's natural string order; otherwise the city
            // difference orders ascending, so city 3 against city 5 gives -2.
            if(o1.city==o2.city) {
                return o1.classify.compareTo(o2.classify);
            }else{
                return o1.city-o2.city;
            }
        }
    };


    public TickerElement(int city, String classify) {
        this.city=city; this.classify=classify;
    }


    public void initName(String timePrefix) {
        StringBuilder sb=new StringBuilder();
        sb.append(timePrefix);
        sb.append(classify);
        // Cities of 0xFFFF and above get no suffix; the others get '.' plus Misc.toHexFixed of the
        // city truncated to 16 bits, so timePrefix "T.", classify "x" and city 10 give "T.x."
        // followed by that hex form.
        if(city<0xFFFF) {
            sb.append('.');
            Misc.toHexFixed((short)city,sb);
        }
        name=sb.toString();
    }


    /**
     * 精确到小时：yyyyMMddHH
     */
    public final static String genPrefixTime() {
        // Integer division truncates to the start of the hour, for example 7,250,000 ms gives 2
        // hours, which is 7,200,000 ms.
        return genPrefixTime(System.currentTimeMillis()/HOUR_MILLS*HOUR_MILLS);
    }

    /** The hour of the given time as yyyyMMddHH, ending with '.'. */
    final static String genPrefixTime(long millis) {
        synchronized (YMDH_FORMAT) {
            // The format uses the formatter's default time zone.
            return YMDH_FORMAT.format(new Date(millis))+'.';
        }
    }
}
