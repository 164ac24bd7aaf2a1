/*
 * Contract for configuration objects: each carries a version string that a hub reads and sets.
 */
package com.norsato.tern.configure;

import com.norsato.tern.UniteId;

public interface Configure {
	public final static UniteId OPERATOR_SYSTEM = UniteId.valueOf("sys");

	public String getConfigureVersion();

	public void setConfigureVersion(String configureVersion);
}
