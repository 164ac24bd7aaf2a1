/*
 * Adds an integer time point and typed access to wrapped data to a keyed, versioned item.
 */
package com.norsato.tern.version;

import com.norsato.tern.util.Timepoint;

/**
 * 取得时间
 */
public interface Timing extends Versioning {
    static Timepoint _Timepoint = Timepoint.getInstance(2);

    /**
     * 获取时间
     */
    public int getTimepoint();

    /**
     * 返回内部数据
     */
    public <E> E getData();
}
