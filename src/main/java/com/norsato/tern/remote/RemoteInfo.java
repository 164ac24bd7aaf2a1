/*
 * Carries what a service provider reports about itself with a response: server id, version,
 * weight, load rate, response time in milliseconds and requests per second. The fields have no
 * setters. _nil is the shared default built by the empty constructor, so its strings are null and
 * its numbers are zero. formatServerId renders a 16-bit server id as hex text.
 */
package com.norsato.tern.remote;

import com.norsato.tern.util.Misc;

/**
 * 服务调用方返回响应信息
 *
 */
public class RemoteInfo {
    protected String m_Server;// 提供方ID
    protected String m_Version;
    protected int m_Weight;// 服务权重
    protected int m_LoadRate;// 当前负载率
    protected int m_Art;
    protected int m_Tps;

    /**
     * @param server     提供方
     * @param version
     * @param weigth     服务权重,0：到最小
     * @param loadRate   当前负载率,0：最小
     * @param art        请求响应时间，毫秒,0：到最小
     * @param tps        实时请求量,次/秒.0：未知
     */
    public RemoteInfo(final String server, final String version, final int weigth, final int loadRate, final int art,
                      final int tps) {
        m_Server = server;
        m_Version = version;
        m_Weight = weigth;
        m_LoadRate = loadRate;
        m_Art = art;
        m_Tps = tps;
    }

    protected RemoteInfo() {
    }

    public String getVersion() {
        return m_Version;
    }

    public int getWeight() {
        return m_Weight;
    }

    public int getLoadRate() {
        return m_LoadRate;
    }

    public int getArt() {
        return m_Art;
    }

    public int getTps() {
        return m_Tps;
    }

    public String getServer() {
        return m_Server;
    }

    /**
     * Identity test against _nil, so a separately built instance holding the same empty values
     * still returns false.
     */
    public boolean isNull() {
        return this == _nil;
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RemoteInfo) {
            final RemoteInfo ri = (RemoteInfo) obj;
            // Compares all six fields, with the two strings going through Misc.eq.
            return m_Art == ri.m_Art && m_LoadRate == ri.m_LoadRate && m_Tps == ri.m_Tps && m_Weight == ri.m_Weight
                    && Misc.eq(m_Server, ri.m_Server) && Misc.eq(m_Version, ri.m_Version);
        }
        return false;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{LR:").append(m_LoadRate);
        sb.append(",TPS:").append(m_Tps);
        sb.append(",ART:").append(m_Art);
        sb.append(",W:").append(m_Weight);
        sb.append(",server:").append(Misc.toString(m_Server));
        sb.append(",ver:").append(Misc.toString(m_Version));
        sb.append("}");
        return sb.toString();
    }

    /**
     * 缺省的响应信息
     */
    public final static RemoteInfo _nil = new RemoteInfo();

    /**
     * 服务器ID（16进制的字符串）
     *
     * @param serverId [0~65535]
     */
    public static String formatServerId(final int serverId) {
        // Accepts 0 to 65535. The short cast keeps the low 16 bits, so values above 32767 reach
        // Misc.toHex16 as negative shorts, for example 65535 as -1. Anything outside the range,
        // such as 70000 or -1, throws IllegalArgumentException.
        if (serverId >= 0 && serverId <= 65535) {
            return Misc.toHex16((short) serverId);
        }
        throw new IllegalArgumentException("服务器ID越界[0~65535]" + serverId);
    }
}
