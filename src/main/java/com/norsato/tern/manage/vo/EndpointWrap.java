/*
 * Adapter that exposes an EndpointVo through the Endpoint interface. Every getter reads through
 * getVo(), so a subclass that overrides getVo changes the source for all of them. Biz, group and
 * server id come from the record's lazy id splitting.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.manage.Endpoint;
import com.norsato.tern.manage.LoadRate;

import java.util.Date;

public class EndpointWrap implements Endpoint {

	protected EndpointVo m_Vo;
	
	public EndpointWrap(EndpointVo vo) {
		m_Vo=vo;
	}
	
	public EndpointVo getVo() {
		return m_Vo;
	}

	@Override public String getBiz() {
		return getVo().getBiz();
	}
	
	@Override public String getGroup() {
		return getVo().getGroup();
	}
	
	@Override public int getServerId() {
		return getVo().getServerId();
	}
	
	@Override 
	public String getType() {
		return getVo().type;
	}

	@Override
	public String getId() {
		return getVo().id;
	}
	
	@Override
	public String getUri() {
		return getVo().uri;
	}

	@Override
	public String getVersion() {
		return getVo().version;
	}
	
	/**
	 * A stored time of 0 or less means unset and becomes null; a positive value is read as epoch
	 * milliseconds.
	 */
	@Override
	public Date getStartup() {
		return getVo().startup>0 ? new Date(getVo().startup) : null;
	}

	@Override
	public Date getHeartbeat() {
		return getVo().heartbeat>0 ? new Date(getVo().heartbeat) : null;
	}

	@Override
	public Date getLastupdate() {
		return getVo().lastupdate>0 ? new Date(getVo().lastupdate) : null;
	}

	@Override
	public String getAttach() {
		return getVo().attach;
	}

	@Override
	public int getBenchmark() {
		return getVo().benchmark;
	}

	@Override
	public LoadRate getLoad() {
		return getVo().load;
	}
	
	@Override
	public int getWeight() {
		return getVo().weight;
	}

	@Override
	public String toString() {
		return m_Vo==null ? "<null>" : m_Vo.toString();
	}

}
