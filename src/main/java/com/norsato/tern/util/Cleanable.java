/*
 * Adds a no-argument cleanup() callback to the GcCleanable contract.
 */
package com.norsato.tern.util;

/**
 * 可清理的对象
 */
public interface Cleanable extends GcCleanable {

	void cleanup();
}
