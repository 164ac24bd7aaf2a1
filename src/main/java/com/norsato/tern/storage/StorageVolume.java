package com.norsato.tern.storage;

import com.norsato.tern.storage.ext.Listener;

import java.util.List;

/**存储体集合。
 */
public interface StorageVolume {
	
	/**返回所有存储体的清单。
	 * @return 存储体清单。
	 */
	List<Storage> getStorages();

	/**返回指定的存储体。
	 * @param name 存储体名称。
	 * @return 存储体。
	 */
	Storage getStorage(String name);

	/**设置新的监听器。
	 * @param listener 新的监听器。
	 * @return 旧的监听器。
	 */
	Listener setListener(final Listener listener);

}
