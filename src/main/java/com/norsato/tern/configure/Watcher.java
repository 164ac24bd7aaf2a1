/*
 * Callback interface for configuration change events on a bid and class name.
 */
package com.norsato.tern.configure;

public interface Watcher {

	public enum ACTION {
		IGNORE, OWN, CONTINUE
	};

	public enum EVENT {
		CHANGED
	};

	public ACTION onConfigureEvent(EVENT op, String bid, String clazz);
}
