/*
 * Pins an entry to one given version: its metadata, once loaded, is never treated as expired or
 * re-read, and any attempt to write fails with ConflictException.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.ext.EntityInfo;

import java.io.IOException;

/**
 * 指定特定版本。通常是历史版本，查询缓存的生命周期由客户决定。
 */
public class OssEntityOfVersion extends OssEntity{

	public OssEntityOfVersion(OssVolume ossVolume,String ossid,String version) {
		super(ossVolume,ossid,version);
	}
	/**
	 * 构造新实例。
	 */
	public OssEntityOfVersion(OssVolume ossVolume,OssObject obj){
		super(ossVolume,obj);
	}
	/** 不会过期 */
	@Override
	public void expiry(){}
	/** 查询VO由客户决定 */
	@Override
	public EntityInfo getVo(){
		// A loaded VO is returned without the expiry check; only a missing VO falls back to a HEAD
		// request in the parent.
		EntityInfo vo = m_Vo;
		if(vo!=null) return vo;
		return super.getVo();
	}
	@Override
	public ContentOutputStream openContentStream()throws IOException{
		throw new ConflictException("我只是快照，没能力修改历史，你可以找到造物者穿越回过去");
	}
}
