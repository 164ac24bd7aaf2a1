/*
 * Tracks the master's view of one server: the latest reported ServerVo, the last heartbeat time, a
 * down flag, the time overload began and an endpoint count. The package-private mutators
 * (heartbeat, setVo, downtime, setEndpointCount) change this state, and the Server getters read
 * through whichever vo is current. A heartbeat clears the down flag that downtime sets. Overload
 * is judged by duration: setVo records when it began, and overload(secs) reports it only after it
 * has lasted that long.
 */
package com.norsato.tern.manage.master.impl;

import com.norsato.tern.Nameable;
import com.norsato.tern.manage.Directory;
import com.norsato.tern.manage.Server;
import com.norsato.tern.manage.vo.ServerVo;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.util.List;

/**
 * 主控中的服务器，记录心跳、宕机及过载的状态
 */
public class ServerShadow implements Server, Nameable {

	/**
	 * Replaced as a whole by setVo; each getter reads whichever reference is current at that
	 * moment.
	 */
	protected volatile ServerVo m_Vo;
	protected volatile long m_Heartbeat;
	/** 开始过载的时间，0为未过载 */
	protected volatile long m_OverloadSince;
	protected volatile boolean m_Down;
	protected int m_EndpointCount;

	public ServerShadow(ServerVo vo) {
		m_Vo = vo;
		// Starts from the heartbeat in the first report; after that only heartbeat(t) moves it,
		// and setVo does not.
		m_Heartbeat = vo.heartbeat;
	}

	/**
	 * 服务器标识：低字节的两位十六进制，同端点标识中的服务器部分
	 */
	public static String getId(int serverId) {
		// The cast keeps only the low 8 bits, so ids 0x1A3 and 0xA3 give the same two-digit name.
		return Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
	}

	@Override
	public String getName() {
		return getId(m_Vo.id);
	}

	public ServerVo getVo() {
		return m_Vo;
	}

	void heartbeat(long t) {
		m_Heartbeat = t;
		m_Down = false;
	}

	void setVo(ServerVo vo, boolean overload, boolean lowDisk) {
		m_Vo = vo;
		// Any report that is not overloaded resets the start to 0. Only the first overloaded
		// report sets a start time, so later overloaded reports keep the earliest one.
		if (!overload) {
			m_OverloadSince = 0;
		} else if (m_OverloadSince == 0) {
			m_OverloadSince = TimeUtil.currentTimeMillis();
		}
	}

	/**
	 * @param durationSecs 过载持续的秒数
	 */
	boolean overload(int durationSecs) {
		long since = m_OverloadSince;
		// Example: since = 10000 and durationSecs = 30 give true once the clock reaches 40000 ms.
		// The 1000L keeps the product in long.
		return since > 0 && since + durationSecs * 1000L <= TimeUtil.currentTimeMillis();
	}

	boolean lowDiskUsable(long limit) {
		return m_Vo.isLowDiskUsable(limit);
	}

	public boolean isDown() {
		return m_Down;
	}

	void downtime() {
		m_Down = true;
	}

	public int getEndpointCount() {
		return m_EndpointCount;
	}

	void setEndpointCount(int count) {
		m_EndpointCount = count;
	}

	@Override
	public int getId() {
		return m_Vo.id;
	}

	@Override
	public int getCpus() {
		return m_Vo.cpus;
	}

	@Override
	public long getMemoryTotal() {
		return m_Vo.memoryTotal;
	}

	@Override
	public long getMemoryUsable() {
		return m_Vo.memoryUsable;
	}

	@Override
	public int getUptime() {
		return m_Vo.uptime;
	}

	@Override
	public int getLoadAverage() {
		return m_Vo.loadAverage;
	}

	@Override
	public List<Directory> getStorage() {
		return m_Vo.storage;
	}

	@Override
	public long getHeartbeat() {
		return m_Heartbeat;
	}

	@Override
	public String toString() {
		return new StringBuilder("{id:").append(getName()).append(",down:").append(m_Down).append(",overloadSince:")
				.append(m_OverloadSince).append(",endpoints:").append(m_EndpointCount).append(",vo:").append(m_Vo)
				.append("}").toString();
	}

}
