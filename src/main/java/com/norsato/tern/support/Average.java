package com.norsato.tern.support;

/**
 * total counts since the last reset; slice stores the increase since the previous slice in
 * average.
 */
public class Average {
    public volatile int total, // 总调用量
            snapshot, // 调用量快照
            average; // 平均量
    public void reset(){
        total=snapshot=0;
    }

    //生成平均值  
    public void slice() {
        average = total - snapshot;
        snapshot = total;
    }
    
    public int inc(){
        return ++total;
    }
    public int getAverage(){
        return average;
    }
}
