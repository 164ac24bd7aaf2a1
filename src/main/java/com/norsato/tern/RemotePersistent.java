/*
 * A persistent object backed by a remote store, with a version query, refresh by policy, expiry,
 * flush and a dirty check.
 */
package com.norsato.tern;

import java.io.IOException;

/**
 * 远端支持的持久化对象.
 * 
 */
public interface RemotePersistent extends Persistent {

	public static final int POLICY_FORCE_EXPIRED = 0;
	public static final int POLICY_ASYNC = 1;
	public static final int POLICY_WAITTING = 2;
	public static final int POLICY_LIMITED = 5;
	public static final int POLICY_WEAK_EXPIRED = 8;

	/**
	 * POLICY_EXPIRED is an alias of force-expired (0), and POLICY_DEFAULT is an alias of async
	 * (1).
	 */
	public static final int POLICY_EXPIRED = POLICY_FORCE_EXPIRED;
	public static final int POLICY_DEFAULT = POLICY_ASYNC;

	public static final int TIMEOUT_DEFAULT = 0;

	public String getPersistentVersion();

	public void refreshPersistent(int policy, int timeout)
			throws InterruptedException, IOException;

	public void refreshPersistent();

	void expirePersistent();

	public void flush() throws IOException;

	public boolean isDirty();
}
