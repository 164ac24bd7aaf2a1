/*
 * Wraps a Mapped so that it reports another name, while every other call is forwarded to the
 * wrapped object unchanged. wrap allocates a wrapper only when Misc.eq finds the names differ;
 * otherwise it returns the original object.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.util.Misc;

import java.util.Collection;

/**
 * 采用另一个元素名标识的包装器。
 * 
 */
public class MappedOnLabel implements Mapped {

	public static Mapped wrap(Mapped mapped, String label) {
		if (!Misc.eq(mapped.getName(), label))
			return new MappedOnLabel(mapped, label);
		return mapped;
	}

	final Mapped mapped;

	final String label;

	MappedOnLabel(Mapped mapped, String label) {
		this.mapped = mapped;
		this.label = label;
	}

	/**
	 * The child is created by the wrapped object, so it does not carry the substituted name.
	 */
	public Mapped createChildMapped(Metadata metadata) {
		return mapped.createChildMapped(metadata);
	}

	public Variant get(String name) {
		return mapped.get(name);
	}

	public String getKey() {
		return mapped.getKey();
	}

	public Metadata getMetadata() {
		return mapped.getMetadata();
	}

	/**
	 * The only method not forwarded; it returns the name given at construction.
	 */
	public String getName() {
		return label;
	}

	public Object getReference(String number) {
		return mapped.getReference(number);
	}

	public Mapped getUpper() {
		return mapped.getUpper();
	}

	public String getVersion() {
		return mapped.getVersion();
	}

	public Collection<Variant> properties() {
		return mapped.properties();
	}

	public Variant put(String name, Variant value) {
		return mapped.put(name, value);
	}

	public String setReference(String number, Object object) {
		return mapped.setReference(number, object);
	}
}
