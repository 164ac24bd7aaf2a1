/*
 * An object whose pending state flush writes out, possibly throwing IOException.
 */
package com.norsato.tern.util;

import java.io.IOException;

/**
 * 可以刷写的对象
 */
public interface Flushable {

	void flush() throws IOException;
}
