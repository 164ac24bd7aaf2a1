/*
 * Immutable key/value pair with public final fields tagged by the @Resource names k and v, plus
 * one shared comparator that orders pairs by String key.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.util.ComparatorExt;

import javax.annotation.Resource;

/**
 * [KvPair] 默认键值对实现<br>
 * 字段以标签标明 key 和 value 属性名。
 */
public class KvPair<K,V> implements com.norsato.tern.KvPair<K, V> {
	
	@Resource(name="k")
	public final K key;
	
	@Resource(name="v")
	public final V value;
	
	/**
	 * Leaves both fields null; protected, so only subclasses and this package can call it.
	 */
	protected KvPair() {
		super();
		this.key = null;
		this.value = null;
	}
	
	public KvPair(K key, V value) {
		super();
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}
	
	public String toString() {
		return getKey() + "=" + getValue();
	}

	static public <K,V> com.norsato.tern.KvPair<K,V> valueOf(K k, V v) {
		return new KvPair<K,V>(k,v);
	}

	/**
	 * clazz only fixes V for the unchecked cast; every call returns the same shared comparator.
	 */
	@SuppressWarnings("unchecked")
	static public <V> ComparatorExt<com.norsato.tern.KvPair<String,V>,String> getStringComparator(Class<V> clazz) {
		return (ComparatorExt<com.norsato.tern.KvPair<String,V>,String>)_ByString;
	}

	/**
	 * Orders by String.compareTo on the keys, which is lexicographic by UTF-16 code unit. A null
	 * key in an element throws NullPointerException.
	 */
	static final ComparatorExt<?,String> _ByString = new ComparatorExt<com.norsato.tern.KvPair<String,?>,String>() {

		@Override
		public int compareTo(com.norsato.tern.KvPair<String, ?> element, String key) {
			return element.getKey().compareTo(key);
		}

		@Override
		public int compare(com.norsato.tern.KvPair<String, ?> o1, com.norsato.tern.KvPair<String, ?> o2) {
			return o1.getKey().compareTo(o2.getKey());
		}
		
	};

}
