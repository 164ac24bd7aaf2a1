/*
 * Metadata whose items live in a growable list, so items can be appended after construction.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;

import java.util.ArrayList;

/**
 * 可增长的临时元数据：未知的属性名在写入时加为新项
 */
public class TransientMetadata extends Metadata {

	final ArrayList<Metaitem> m_Items = new ArrayList<Metaitem>();

	public TransientMetadata(Class<?> clazz) {
		super(clazz);
	}

	@Override
	public int size() {
		return m_Items.size();
	}

	@Override
	public Metaitem get(int index) {
		return m_Items.get(index);
	}

	/**
	 * 追加一项
	 * @return 该项的位置
	 */
	public synchronized int add(Metaitem item) {
		m_Items.add(item);
		// The new item's index: the first add returns 0, the third returns 2.
		return m_Items.size() - 1;
	}
}
