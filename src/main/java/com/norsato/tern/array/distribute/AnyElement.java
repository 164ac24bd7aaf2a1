/*
 * Wraps labelled data as a RawMapped built from the given record and ID. The label ID is that
 * record's key.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapped;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.ext.RawMapped;

public class AnyElement implements LabelElement {

	RawMapped m_Data;

	public AnyElement(String id, Mapped data) {
		m_Data = RawMapped.valueOf(data, id);
	}

	@Override
	public String getIdForLabel() {
		return m_Data.getKey();
	}

	public RawMapped getData() {
		return m_Data;
	}

	@Override
	public String toString() {
		return String.valueOf(m_Data);
	}

}
