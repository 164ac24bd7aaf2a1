/*
 * Fixed snapshot of a sync event: key, version, timestamp and event bits, taken from explicit
 * values, from an Entity or from another SyncEntity. It carries no body, so getEntity always
 * throws.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;

import java.io.IOException;
import java.util.Date;

public class SimpleSyncEntity implements SyncEntity {

	public SimpleSyncEntity(EntityKey key, String version, Date lastupdate,
			int event) {
		this.key = key;
		this.version = version;
		this.timestamp = lastupdate;
		this.event = event;
	}

	public SimpleSyncEntity(Entity e, int event) {
		this.key = e.getKey();
		this.version = e.getVersion();
		this.timestamp = e.getLastupdate();
		this.event = event;
	}

	public SimpleSyncEntity(SyncEntity src) {
		this.key = src.getKey();
		this.version = src.getVersion();
		this.timestamp = src.getTimestamp();
		this.event = src.getEvent();
	}

	@Override
	public Entity getEntity() throws IOException {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public EntityKey getKey() {
		return key;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public int getEvent() {
		return event;
	}

	public final EntityKey key;
	public final String version;
	public final Date timestamp;
	public final int event;

	/**
	 * The timestamp is written in whole seconds, so 1500 ms gives 1. timestamp must not be null.
	 */
	public String toString() {
		return key + "," + version + "," + timestamp.getTime() / 1000 + ","
				+ event;
	}

	@Override
	public boolean isEvent(int event) {
		// True when every bit of the mask is set. Event 12 matches both 4 and 8, event 4 does not
		// match 12, and a mask of 0 always matches.
		if ((getEvent() & event) == event) {
			return true;
		}
		return false;
	}
}
