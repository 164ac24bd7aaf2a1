/*
 * Request parameters as a dictionary of name-value pairs, with a single-value lookup by name.
 */
package com.norsato.tern.restful;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.Dictionary;

public interface RestfulParams extends Dictionary<String, KvPair<String, String>> {
	/**
	 * 选择一个参数返回其值，最多取一个值。
	 */
	String getParam(String name);
}
