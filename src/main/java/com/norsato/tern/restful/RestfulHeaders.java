/*
 * Header lookup over a dictionary of name-value pairs, giving one value by name.
 */
package com.norsato.tern.restful;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.Dictionary;

public interface RestfulHeaders extends Dictionary<String, KvPair<String, String>> {

	String getHeader(String name);
}
