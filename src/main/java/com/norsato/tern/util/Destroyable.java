/*
 * Lets an object be torn down through a single destroy call.
 */
package com.norsato.tern.util;

/**
 * 可销毁的对象
 */
public interface Destroyable {

	void destroy();
}
