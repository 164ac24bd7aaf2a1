/*
 * Storage volume that gets, opens or creates named StorageExt instances and reports its node id.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.storage.StorageVolume;

public interface StorageVolumeExt extends StorageVolume {
	StorageExt getStorage(String name);

	StorageExt openStorage(String name);

	String getNodeId();

	StorageExt createStorage(String name);
}
