/*
 * A key-value pair of two strings, with a shared mapper that converts pairs to and from a Mapped
 * record with string fields "k" and "v".
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

public class StringPair extends KvPair<String, String> {

	public StringPair(String key, String value) {
		super(key, value);
	}

	public static StringPair valueOf(String k, String v) {
		return new StringPair(k, v);
	}

	/**
	 * The metadata declares two STRING items. fromMapped reads k and v with getString into a new
	 * StringPair, and toMapped wraps the pair's key and value with Variant.valueOf.
	 */
	public final static Mapper<com.norsato.tern.KvPair<String, String>> _Mapper = new AbstractMapper<com.norsato.tern.KvPair<String, String>>(Metadata.valueOf(KvPair.class, new Metaitem[] { Metaitem.valueOf(Metatype.STRING, "k"), Metaitem.valueOf(Metatype.STRING, "v") })) {
		@Override
		public com.norsato.tern.KvPair<String, String> fromMapped(Mapped m) {
			return new StringPair(m.get("k").getString(), m.get("v").getString());
		}

		@Override
		public void toMapped(com.norsato.tern.KvPair<String, String> o, Mapped m) {
			m.put("k", Variant.valueOf(o.getKey()));
			m.put("v", Variant.valueOf(o.getValue()));
		}
	};
}
