/*
 * Source of sync entries for a node since a given date. LONG_AGO is one millisecond after the
 * epoch.
 */
package com.norsato.tern.storage.ext;

import java.util.Date;
import java.util.List;

public interface StorageSynchro {
	List<SyncEntity> syncLately(String nodeId, Date dresync);

	int getSyncRepeat();

	String getNodeId();

	void onSyncEvent(Date lastsync, int count, int sn);
	
	static final Date LONG_AGO = new Date(1L);
}
