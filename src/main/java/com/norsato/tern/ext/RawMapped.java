/*
 * An in-memory Mapped that can carry its own key and name on top of the metadata and property list
 * it inherits from AbstractMapped. Copying to or from another Mapped walks the metadata items by
 * name; for an array metadata it takes every property in order instead. Each nested Mapped value
 * met on the way is turned into a new RawMapped through valueOf, which copies its own nested
 * values in turn. valueOf builds such a copy with a given id as its key.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Variant;

/**
 * 临时Mapped对象，额外带有一个key和Name。
 */
public class RawMapped extends AbstractMapped {

	protected final String m_Key;
	protected final String m_Name;

	public RawMapped(Metadata metadata) {
		super(metadata);
		m_Name = null;
		m_Key = null;
	}

	public RawMapped(Metadata metadata, String name) {
		super(metadata);
		m_Name = name;
		m_Key = null;
	}

	public RawMapped(String key, Metadata metadata, String name) {
		super(metadata);
		m_Key = key;
		m_Name = name;
	}

	/**
	 * The child gets no key or name of its own and records this object as its parent through
	 * m_Upper.
	 */
	public Mapped createChildMapped(Metadata metadata) {
		RawMapped child = new RawMapped(metadata);
		child.m_Upper = this;
		return child;
	}

	public String getKey() {
		// Without an explicit key, the value of the metadata's key item is used.
		if (m_Key == null)
			return super.getKey();
		return m_Key;
	}

	public String getName() {
		return m_Name;
	}

	public Variant get(int index) {
		return m_Properties.get(index);
	}

	public void set(int index, Variant value) {
		m_Properties.set(index, value);
	}

	public void init() {
		super.init();
	}

	public String toString() {
		return new StringBuilder("[").append(m_Key).append("][").append(m_Name)
				.append("]").append(m_Metadata).toString();
	}

	/**
	 * Values go into dest with put, named by dest's own metadata items; an item the source lacks
	 * comes back from get as null and is put as null.
	 */
	static private void copy(Mapped src, Mapped dest) {
		Metadata md = dest.getMetadata();
		// A list's metadata (Metadata.ARRAY) has no items: its elements are the properties, put
		// without a name.
		if (md.isArray()) {
			for (Variant v : src.properties()) {
				if ((v != null) && (v.getObject() instanceof Mapped)) {
					v = Variant.valueOf(valueOf((Mapped) v.getObject(), null));
				}
				dest.put(null, v);
			}
			return;
		}
		int size = md.size();
		for (int idx = 0; idx < size; idx++) {
			Metaitem mi = md.get(idx);
			Variant v = src.get(mi.getName());
			if ((v != null) && (v.getObject() instanceof Mapped)) {
				v = Variant.valueOf(valueOf((Mapped) v.getObject(), null));
			}
			dest.put(mi.getName(), v);
		}
	}

	public void copyTo(Mapped mapped) {
		Metadata md = mapped.getMetadata();
		if (md.isArray()) {
			// The target's old elements are cleared first when it is an AbstractMapped, so copy
			// appends onto an empty list rather than after existing entries.
			if (mapped instanceof AbstractMapped) {
				((AbstractMapped) mapped).m_Properties.clear();
			}
			copy(this, mapped);
			return;
		}
		int size = md.size();
		for (int idx = 0; idx < size; idx++) {
			Metaitem mi = md.get(idx);
			Variant v = this.get(mi.getName());
			if (v != null) {
				Object vo = v.getObject();
				if (vo instanceof Mapped) {
					// A RawMapped target gets a RawMapped copy of the nested value. Any other
					// target makes its own child type through createChildMapped and fills it with
					// copy, so nested values match the target's implementation.
					if (mapped instanceof RawMapped) {
						RawMapped raw = valueOf((Mapped) v.getObject(), null);
						v = Variant.valueOf(raw);
					} else {
						Mapped vm = (Mapped) vo;
						Mapped subMapped = mapped.createChildMapped(vm
								.getMetadata());
						copy(vm, subMapped);
						v = Variant.valueOf(subMapped);
					}
				}
			}
			mapped.put(mi.getName(), v);
		}
	}

	public void copyFrom(Mapped mapped) {
		Metadata md = getMetadata();
		if (isArray()) {
			m_Properties.clear();
			copy(mapped, this);
			return;
		}
		int size = md.size();
		for (int idx = 0; idx < size; idx++) {
			Metaitem mi = md.get(idx);
			Variant v = mapped.get(mi.getName());
			if ((v != null) && (v.getObject() instanceof Mapped)) {
				v = Variant.valueOf(valueOf((Mapped) v.getObject(), null));
			}
			// Values are stored by position, so property idx must line up with metadata item idx.
			this.set(idx, v);
		}
	}

	public int fetchMetadatas(MetadataSet metadatas) {
		return fetchMetadatas(metadatas, this);
	}

	/**
	 * id becomes the key; a null id leaves getKey to fall back to the metadata's key item.
	 */
	static public RawMapped valueOf(Mapped mapped, String id) {
		RawMapped raw = new RawMapped(id, mapped.getMetadata(),
				mapped.getName());
		raw.copyFrom(mapped);
		return raw;
	}
}
