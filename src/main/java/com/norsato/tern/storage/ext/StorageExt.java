/*
 * Named storage with change listeners, entity sync, and per-node resync times used by resync.
 * SYSTEM_STORAGE is the name of the system storage.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.Nameable;
import com.norsato.tern.storage.Storage;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface StorageExt extends Storage, Nameable {
	String SYSTEM_STORAGE = "__system";

	void addListener(Listener listener);

	void removeListener(Listener listener);

	int sync(SyncEntity e) throws IOException;

	List<SyncEntity> syncLately(Date lastSynchro) throws IOException;

	boolean isSystemStorage();

	Date getResyncTime(String nodeId);

	Date setResyncTime(String nodeId, Date timestamp) throws IOException;

	int resync(StorageSynchro syncable) throws IOException;
}
