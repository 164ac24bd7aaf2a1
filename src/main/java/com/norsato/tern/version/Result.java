package com.norsato.tern.version;

import java.util.Date;

/**
 * 封装结果
 */
public class Result {

    /**
     * 数据区域(范围)
     */
    public String name;

    /**
     * 本地节点标识。
     */
    public String nodeId;

    /**
     * 本地时间 或 合并后的关键时间
     */
    public Date last;

    /**
     * 对等节点时间 或 要求合并的时间
     */
    public Date want;

}
