/*
 * Declares the read-only view of a registered service endpoint: its identity, address, version,
 * timestamps, benchmark, weight and load. The OPTION_ values are distinct bits, and the WEIGHT_
 * values lie at or below zero.
 */
package com.norsato.tern.manage;

import java.util.Date;

import javax.annotation.Resource;

public interface Endpoint {

    int OPTION_NONE = 0;

    int OPTION_CALC_WEIGHT = 0x01;

    int OPTION_AFFINITY = 0x02;

    int OPTION_STARTUP = 0x0001000;

    /**
     * Both negative weights fall in the "not serving" range described on getWeight.
     */
    int WEIGHT_STANDBY = -100;

    int WEIGHT_OFFLINE = -1;

    int WEIGHT_NONE = 0;

    String getBiz();

    String getGroup();

    int getServerId();

    String getType();

    @Resource
    String getId();

    @Resource
    String getUri();

    @Resource
    String getVersion();

    @Resource
    Date getStartup();

    @Resource
    Date getHeartbeat();

    @Resource
    Date getLastupdate();

    @Resource
    String getAttach();

    @Resource
    int getBenchmark();

    /**
     * < 0 不提供服务<br/>
     * = 0 默认不调整<br/>
     * > 1 调整计算
     */
    @Resource
    int getWeight();

    @Resource
    LoadRate getLoad();

}
