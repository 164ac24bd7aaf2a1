/*
 * Local storage volume that carries a node id and opens catalogs with a resync time.
 */
package com.norsato.tern.storage.ext;

import java.util.Date;

public interface LocalStorage extends StorageVolumeExt {
	void setNodeId(String nodeId);

	StorageExt reachCatalog(String catalogName, Date resyncTime);

	boolean isSingleton();

	StorageExt getStorage(String version);
}
