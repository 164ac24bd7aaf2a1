/*
 * Endpoint wrapper whose name is the wrapped report's id, with an offline test based on heartbeat
 * age.
 */
package com.norsato.tern.manage.master.impl;

import com.norsato.tern.Nameable;
import com.norsato.tern.manage.vo.EndpointVo;
import com.norsato.tern.manage.vo.EndpointWrap;
import com.norsato.tern.util.TimeUtil;

/**
 * 主控中的端点，以端点标识为名
 */
public class EndpointShadow extends EndpointWrap implements Nameable {

	public EndpointShadow(EndpointVo vo) {
		super(vo);
	}

	@Override
	public String getName() {
		return getVo().id;
	}

	void setVo(EndpointVo vo) {
		m_Vo = vo;
	}

	/**
	 * @param secs 停止心跳超过此秒数认为离线
	 */
	public boolean isOffline(int secs) {
		// Example: with 60 secs, the endpoint is offline once 60000 ms have passed since the
		// heartbeat. 1000L keeps the product in long.
		return getVo().heartbeat + secs * 1000L < TimeUtil.currentTimeMillis();
	}

}
