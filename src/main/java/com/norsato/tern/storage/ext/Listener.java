/*
 * Callback for storage events, using the same changed and removed codes as SyncEntity.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.storage.Storage;

public interface Listener {
	public static final int EVENT_CHANGED = 4;
	public static final int EVENT_REMOVED = 8;

	void onStorageEvent(SyncEntity e, Storage storage);
}
