/*
 * Endpoint record whose id packs three parts joined by '~': biz, group and a server id written as
 * hex. Mapped fields are public and annotated @Resource, while biz, group and serverId are derived
 * fields. The id-based constructor fills them lazily through splitId on first getter use. The
 * part-based constructors fill them eagerly and build the id.
 */
package com.norsato.tern.manage.vo;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.manage.LoadRate;
import com.norsato.tern.util.Misc;

import javax.annotation.Resource;

public class EndpointVo implements Cloneable {

	public static final char SEPARATOR='~';
	
	@Resource public String type;
	@Resource public final String id;
	@Resource public String uri;
	@Resource public String version;
	@Resource public long startup;
	@Resource public long heartbeat;
	@Resource public long lastupdate;
	@Resource public String attach;
	@Resource public int benchmark;
	@Resource public int weight;
	@Resource public LoadRate load;
	@Resource public ServerVo server;
	@Resource public String master;
	
	protected String biz;
	protected String group;
	protected int serverId=-1;
	
	protected EndpointVo() {
		id=null;
	}
	
	/**
	 * Splits the id on the first two '~'. For example "biz~grp~0a" gives biz "biz", group "grp",
	 * and serverId parsed from "0a" by Misc.parseHex. "biz~grp" gives serverId 0. An id without
	 * '~' gives group "" and serverId 0 but leaves biz null, so getBiz runs the split again on
	 * every call.
	 */
	protected void splitId() {
		if(Misc.isEmpty(id)) return;
		int idx=id.indexOf('~');
		if(idx>=0){
			biz=id.substring(0, idx);
			String next=id.substring(idx+1);
			idx=next.indexOf('~');
			if(idx>=0){
				group=next.substring(0, idx);
				serverId=Misc.parseHex(next.substring(idx+1), -1, 0);
			}else{
				group=next;
				serverId=0;
			}
		}else{
			group="";
			serverId=0;
		}
	}
	
	public EndpointVo(String id) {
		this.id=id;
	}
	
	/**
	 * The id gets the serverId text as passed, while the field gets its parsed value.
	 */
	public EndpointVo(String biz,String group,String serverId) {
		this.biz=Misc.toString(biz);
		this.group=Misc.toString(group);
		this.serverId=Misc.parseHex(serverId, -1, 0);
		this.id=new StringBuilder(String.valueOf(this.biz)).append(SEPARATOR).append(this.group).append(SEPARATOR).append(serverId).toString();
	}

	public EndpointVo(String biz,String group,int serverId) {
		this.biz=Misc.toString(biz);
		this.group=Misc.toString(group);
		this.serverId=serverId;
		// Capacity is both parts, two separators and two characters for the server-id suffix that
		// Misc.toHexFixed writes from the low byte.
		StringBuilder sb=new StringBuilder(Misc.length(biz)+Misc.length(group)+1+1+2);
		sb.append(this.biz).append(SEPARATOR).append(this.group).append(SEPARATOR);
		Misc.toHexFixed((byte)serverId, sb);
		this.id=sb.toString();
	}

	/** Endpoint ids carry only the low byte of a server id, so two server ids match on it. */
	public static boolean isSameServer(int serverId, int other) {
		return (byte) serverId == (byte) other;
	}

	public String getBiz() {
		if(biz==null) splitId();
		return biz;
	}

	public String getGroup() {
		if(group==null) splitId();
		return group;
	}
	
	/**
	 * -1 marks "not yet split", so splitId reruns on each call for as long as parsing yields -1.
	 */
	public int getServerId() {
		if(-1==serverId) splitId();
		return serverId;
	}
	
	public String getMaster() {
		return master;
	}

	/**
	 * Object.clone gives a shallow copy, so the clone shares load, server and the string fields
	 * with the original.
	 */
	@Override
	public EndpointVo clone() {
		try {
			EndpointVo twins=(EndpointVo)super.clone();
			return twins;
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedException(e);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("{type:").append(type)//
				.append(",id:").append(id)//
				.append(",startup:").append(startup)//
				.append(",heartbeat:").append(heartbeat)//
				.append(",lastupdate:").append(lastupdate)//
				.append(",uri:").append(uri)//
				.append(",version:").append(version)//
				.append(",attach:").append(attach)//
				.append(",benchmark:").append(benchmark)//
				.append(",weight:").append(weight)//
				.append(",load:").append(load)//
				.append(",server:").append(server)//
				.append(",master:").append(master)//
				.append("}")//
				.toString();
	}

}
