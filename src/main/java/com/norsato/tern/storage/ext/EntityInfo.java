/*
 * Metadata record for a stored entity (name, type, length, last update, token, version, optional
 * comment), plus an optional in-memory body. The static getEntityInfo methods take the record from
 * an AbstractEntity when they can, and otherwise build a snapshot from the Entity's getters.
 * genToken derives a token from the metadata fields.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.storage.Entity;
import com.norsato.tern.util.Misc;

import java.util.Date;

public class EntityInfo {
	public EntityInfo(String version) {
		this.version = version;
	}

	/**
	 * Stamps lastupdate with the current time and starts with an empty token.
	 */
	public EntityInfo(String version, long length, String name, String type) {
		this.version = version;
		this.length = length;
		this.name = name;
		this.type = type;
		lastupdate = new Date();
		token = "";
	}

	public EntityInfo(Date lastupdate, String token, String version,
			String name, String type, long length) {
		this.lastupdate = lastupdate;
		this.token = token;
		this.version = version;
		this.name = name;
		this.type = type;
		this.length = length;
	}

	public String name;
	public String type;
	public long length;
	public Date lastupdate;

	public String token;
	public final String version;
	public String comment;

	public static final String POSTFIX_ZIP = ".z";
	public static final String POSTFIX_CRC = ".c";

	/**
	 * Volatile so that a body attached by one thread is seen by other threads reading the same
	 * record.
	 */
	public volatile StorageContent content;

	public static EntityInfo getEntityInfo(Entity entity) {
		if (entity instanceof AbstractEntity) {
			return ((AbstractEntity) entity).getEntityInfo();
		}
		EntityInfo ei = new EntityInfo(entity.getLastupdate(),
				entity.getToken(), entity.getVersion(), entity.getName(),
				entity.getType(), entity.length());
		return ei;
	}

	// 含内容
	public static EntityInfo getEntityInfo(Entity entity, int innerSize) {
		// The body is loaded only for an AbstractEntity whose length is at most innerSize. With
		// innerSize 1024, an entity of 2000 bytes gets no content.
		byte[] content = null;
		if (entity instanceof AbstractEntity) {
			AbstractEntity e = (AbstractEntity) entity;
			if (entity.length() <= innerSize) {
				content = e.getContent();
			}
			EntityInfo ei = e.getEntityInfo();

			// The entity's own record is reused only when its class is exactly EntityInfo and
			// either no body was loaded or the record already wraps that same byte array.
			// Otherwise a fresh snapshot is built, so the shared record is not changed.
			if (EntityInfo.class == ei.getClass()) {
				if (content == null
						|| (ei.content != null && content == ei.content.m_Bytes)) {
					return ei;
				}
			}
		}
		EntityInfo ei = new EntityInfo(entity.getLastupdate(),
				entity.getToken(), entity.getVersion(), entity.getName(),
				entity.getType(), entity.length());
		if (content != null) {
			ei.content = new StorageContent(content);
		}
		return ei;
	}

	/**
	 * version is final and is not copied; content is left as it was.
	 */
	public void copyFrom(EntityInfo src) {
		this.comment = src.comment;
		this.lastupdate = src.lastupdate;
		this.length = src.length;
		this.name = src.name;
		this.token = src.token;
		this.type = src.type;
	}

	/**
	 * Hashes length, lastupdate in milliseconds, name and type in this fixed order, each call
	 * taking the previous result, and formats the final int as unsigned. lastupdate must not be
	 * null.
	 */
	public String genToken() {
		int sign = 0;
		sign = Misc.hashInt32(String.valueOf(length), sign);
		sign = Misc.hashInt32(String.valueOf(lastupdate.getTime()), sign);
		sign = Misc.hashInt32(name, sign);
		sign = Misc.hashInt32(type, sign);
		return Misc.toUintString(sign);
	}

	@Override
	public EntityInfo clone() {
		EntityInfo ei = new EntityInfo(lastupdate, token, version, name, type,
				length);
		return ei;
	}

	public String toString() {
		return new StringBuilder().append("{").append("version:")
				.append(version).append(",").append("name:").append(name)
				.append(",").append("type:").append(type).append(",")
				.append("length:").append(length).append(",")
				.append("lastupdate:").append(lastupdate).append(",")
				.append("token:").append(token).append("}").toString();
	}
}
