package com.norsato.tern.version;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 版本协作
 */
public interface VersionAccordable {

    /**
     * 获取对象最新的变更
     *
     * @param tag  标识标号
     * @param last 数据区域(范围)上次服务端更新项的app时间点
     * @param size 获取大小
     * @throws java.io.IOException
     */
    public List<? extends Timing> getVersionLately(String tag,
                                                   Date last, int size) throws IOException;

    /**
     * 基于“远端最新时间点”提供“本地需要的超时时间点”
     *
     * @param list 远端最新时间点的列表
     * @param tag  标识标号
     * @param name 数据区域(范围)
     * @return 需要下载的时间点
     * @throws java.io.IOException
     */
    public Date syncVersion(List<? extends Timing> list, String tag, String name) throws IOException;

}
