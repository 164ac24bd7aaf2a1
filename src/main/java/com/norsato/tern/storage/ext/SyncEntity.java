/*
 * A synced entity's key, version, timestamp and event bits. EVENT_CHANGED and EVENT_REMOVED are
 * separate bits tested with isEvent, and EVENT_NONE sets none.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SyncEntity {
	Logger _Logger = LoggerFactory.getLogger(SyncEntity.class);
	
	EntityKey getKey();
	
	String getVersion();
	
	Date getTimestamp();
	
	Entity getEntity() throws IOException;

	int EVENT_NONE = 0;
	int EVENT_CHANGED = 4;
	int EVENT_REMOVED = 8;
	int getEvent();

	boolean isEvent(int event);
}
