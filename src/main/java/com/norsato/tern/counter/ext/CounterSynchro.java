package com.norsato.tern.counter.ext;

import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Methods;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 计数器远程同步器。
 */
public interface CounterSynchro {

    /**
     * These are the remote method names sent through the invoker, so changing one breaks every
     * peer that still registers the old name.
     */
    static final String METHOD_node = "node";
    static final String METHOD_get = "get";
    static final String METHOD_sync = "sync";
    static final String METHOD_lately = "lately";
    static final String METHOD_poll = "poll";
    /**
     * The wire name is "starts", not the constant's suffix, so look up this value rather than the
     * field name.
     */
    static final String METHOD_startsWith = "starts";

    /**
     * 同步节点Id。
     * @return 唯一Id
     * @throws IOException
     */
    String getNodeId() throws IOException;

    /**
     * 获取指定的计数器值
     * @param counterName
     * @param id
     * @return
     * @throws IOException
     */
    int get(String counterName,String id) throws IOException;

    /**
     * 快照交换(全量)。
     * @param nodeId 请求的节点
     * @param counterName 交换的计数器
     * @param snapshot 交换的快照
     * @return 对方缺少的
     * @throws IOException
     */
    List<SyncItem> synch(String nodeId, String counterName, List<? extends SyncItem> snapshot) throws IOException;

    /**
     * 快照交换(增量)
     * @param counterName 交换的计数器
     * @param lately 最新
     * @return 缺少的新项目
     * @throws IOException
     */
    List<SyncItem> lately(String counterName, Date lately) throws IOException;

    // 通过计数器名称，匹配前缀，获取前缀下的计数项。
    List<SyncItem> startsWith(String counterName,String prefix,int options) throws IOException;

    /**
     * 注册服务方法。
     * @param methods 要注册的方法集
     * @return 是否注册成功
     */
    boolean registerServiceMethods(Methods<Caller> methods);

    /**
     * 命名空间。
     * @return 命名空间
     */
    String getNamespace();

    /**
     * 设置命名空间
     * @param namespace
     */
    void setNamespace(String namespace);

}
