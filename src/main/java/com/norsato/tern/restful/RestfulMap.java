/*
 * A name-keyed store of string pairs that serves as both request headers and parameters, so
 * getHeader and getParam read the same entries.
 */
package com.norsato.tern.restful;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.ArrayMap;

public class RestfulMap implements RestfulHeaders, RestfulParams {
	ArrayMap<String, ArrayMap.KeyAndValue<String>> m_Array = ArrayMap.stringMap(String.class, 0);

	@Override
	public KvPair<String, String> get(String key) {
		return m_Array.get(key);
	}

	@Override
	public int size() {
		return m_Array.size();
	}

	@Override
	public KvPair<String, String> get(int index) {
		return m_Array.get(index);
	}

	@Override
	public String getParam(String name) {
		// An absent name gives null.
		KvPair<String, String> kv = m_Array.get(name);
		return (kv == null) ? null : kv.getValue();
	}

	@Override
	public String getHeader(String name) {
		return getParam(name);
	}

	public void put(String name, String value) {
		// Each pair keeps its own name, so the entries from get(int) expose both the key and the
		// value.
		m_Array.put(name, new ArrayMap.KeyAndValue<String>(name, value));
	}

	public void put(KvPair<String, String> kv) {
		put(kv.getKey(), kv.getValue());
	}
}
