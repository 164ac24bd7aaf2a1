/*
 * Base for configuration objects that keeps the version string the hub assigns when it loads or
 * stores them.
 */
package com.norsato.tern.configure;

abstract public class AbstractConfigure implements Configure {
	protected String m_ConfigureVersion;

	public AbstractConfigure() {
	}

	public String getConfigureVersion() {
		return m_ConfigureVersion;
	}

	public void setConfigureVersion(String configureVersion) {
		m_ConfigureVersion = configureVersion;
	}
}
