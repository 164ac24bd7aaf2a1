/*
 * Tracks a running total and, at each slice, the increase since the previous slice. For example,
 * total 150 and snapshot 100 give an average of 50.
 */
package com.norsato.tern.support;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class Average {
    private static final AtomicIntegerFieldUpdater<Average> _Total = AtomicIntegerFieldUpdater.newUpdater(Average.class, "total");
    public volatile int total, // 总调用量
            snapshot, // 调用量快照
            average; // 平均量
    public void reset(){
        // average is left as it is, so the last per-slice value survives a reset.
        total=snapshot=0;
    }

    //生成平均值  
    public void slice() {
        int t = total;
        average = t - snapshot;
        snapshot = t;
    }
    
    public int inc(){
        return _Total.incrementAndGet(this);
    }
    public int getAverage(){
        return average;
    }
}
