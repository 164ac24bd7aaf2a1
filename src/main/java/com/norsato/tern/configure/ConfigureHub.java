/*
 * Loads and stores configuration objects by bid and class, lists their change logs by time, and
 * notifies registered watchers of changes; put returns the new version and may reject a stale one.
 */
package com.norsato.tern.configure;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.VersionConflict;

import java.util.Date;

public interface ConfigureHub {

	public <E extends Configure> E get(String bid, Class<? super E> clazz);

	public <E extends Configure> String put(String bid, E config,
			Class<? super E> clazz, UniteId operation, String comment)
			throws VersionConflict;

	public <E extends Configure> ResultPage<ConfigureLog> getLogs(String bid,
			Class<? super E> clazz, Date time);

	public void addWatcher(Watcher w);

	public void removeWatcher(Watcher w);
}
