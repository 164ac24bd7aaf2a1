/*
 * Declares read-only host status: numeric id, CPU count, memory totals, uptime, load average,
 * storage directories and heartbeat time.
 */
package com.norsato.tern.manage;

import java.util.List;

/**
 * 服务器主机的状态信息
 */
public interface Server {

    /**
     * 服务器ID，必须是数值
     */
    int getId();

    int getCpus();

    long getMemoryTotal();

    long getMemoryUsable();

    int getUptime();

    int getLoadAverage();

    List<Directory> getStorage();

    long getHeartbeat();

}
