/*
 * Label set whose label directory, range array and per-label arrays are big array maps opened from
 * one BigArrayFactory, under paths beneath the set's name followed by "/__cow/". The constructor
 * calls init() before passing the superclass's mapper and comparator fields to the factory. Any
 * IOException from the factory is rethrown wrapped as WrapToDataAccessException. Small arrays are
 * loaded and saved through the same factory under one shared "__small" path, each picked out by a
 * token. The server id and node id are set at most once, normally from the hub during onRegister.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapper;
import com.norsato.tern.Nameable;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.PrintStream;

/**
 * 基于数组的弹性标签集。
 * 
 */
public class ArrayLabelSet<E extends LabelElement> extends ElasticLabelSet<E> implements Nameable {

	/**
	 * Read once at class load from a system property; 0 is the default given to Misc.toInt.
	 */
	public static final int MAX_SMALL_SIZE = Misc.toInt(System
			.getProperty("com.norsato.tern.array.elastic.ArrayLabelSet.MAX_SMALL_SIZE"), 0);

	protected final String m_Name;
	protected int m_ServerId;
	protected String m_NodeId;
	protected LabelSetHub m_Hub;
	protected final BigArrayFactory m_Factory;

	public ArrayLabelSet(String name, Mapper<E> mapper, BigArrayFactory factory) {
		super(mapper, factory.getFlusher());
		m_Factory = factory;
		m_NodeId = "";
		m_Name = name;

		init();
		try {
			this.m_Labels = factory.openBigArrayMap(this.m_LabelMapper, this.m_LabelComparator, this.m_Name + "/__cow/__label",
					"__label");
			this.m_RangeArray = factory.openBigArrayMap(this.m_RangeMapper, this.m_RangeComparator, this.m_Name + "/__cow/__range",
					"__range");
		} catch (IOException e) {
			throw new WrapToDataAccessException(e);
		}
	}

	protected BigArraySort<ArrayElement<E>, String> openArrayLabel(AbstractElasticLabel<E> label) {
		String name = label.getName();
		// Each label gets its own map at "<set name>/__cow/__alone/" followed by the label name
		// escaped for a file name. The raw name is passed to the factory separately, and setHolder
		// links the map back to its label.
		StringBuilder sb = new StringBuilder(46);
		sb.append(this.m_Name).append("/__cow/__alone/");
		Misc.escapeFileName(name, sb);
		BigArrayMap<String, ArrayElement<E>> arrayMap;
		try {
			arrayMap = m_Factory.openBigArrayMap(this.m_ArrayMapper, this.m_ArrayComparator, sb.toString(), name);
		} catch (IOException e) {
			throw new WrapToDataAccessException(e);
		}
		arrayMap.setHolder(label);
		return arrayMap;
	}

	private String getSmallArrayUri() {
		return new StringBuilder(String.valueOf(this.getName())).append("/__cow/__small").toString();
	}

	protected Array<ArrayElement<E>> loadSmallArray(AbstractElasticLabel<E> label, String token) throws IOException {
		// A null or empty token, or a null result from the factory, yields a new empty SliceArray,
		// so callers always receive an array.
		if (!Misc.isEmpty(token)) {
			Array<ArrayElement<E>> array = m_Factory.loadArray(this.m_ArrayMapper, this.getSmallArrayUri(), token, label.getName());
			if (array != null)
				return array;
		}
		Array<ArrayElement<E>> array = new SliceArray<ArrayElement<E>>();
		return array;
	}

	protected String saveSmallArray(AbstractElasticLabel<E> label, Array<ArrayElement<E>> array) throws IOException {
		return m_Factory.saveArray(this.m_ArrayMapper, this.getSmallArrayUri(), array, label.getName());
	}

	@Override
	public int getMaxRangeSize() {
		return 10000;
	}

	@Override
	public int getMaxSmallSize() {
		return MAX_SMALL_SIZE;
	}

	public void onRegister(LabelSetHub hub) {
		this.setServerId(hub.getServerId());
		this.m_Hub = hub;
	}

	public LabelSetHub getHub() {
		return m_Hub;
	}

	public Mapper<E> getMapper() {
		return m_Mapper;
	}

	public void setServerId(int serverId) {
		// Once a nonzero id is set, repeating the same id does nothing and a different id throws.
		// Setting 0 passes the range check but leaves the field at 0, so a later call may still
		// set it.
		if (m_ServerId != 0) {
			if (serverId == m_ServerId)
				return;
			throw new IllegalStateException(new StringBuilder("不能修改服务器ID：").append(m_ServerId).append("=>").append(serverId).toString());
		}
		if (serverId < 0 || serverId > 0xFF)
			throw new IllegalArgumentException(new StringBuilder("服务器标识超出取值范围[1~255]").append(serverId).toString());
		m_ServerId = serverId;
		// The node id is the server id's byte written as two fixed hex digits.
		m_NodeId = Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
	}

	public int getServerId() {
		return m_ServerId;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	public String getNodeId() {
		return m_NodeId;
	}

	@Override
	public void onGcCleanup(int policy) {
		// The factory's arrays are cleaned before the superclass's cleanup runs.
		m_Factory.onGcCleanup(policy);
		super.onGcCleanup(policy);
	}

	@Override
	public String toString() {
		return new StringBuilder(64).append("{server:").append(getServerId()).append(",node:").append(getNodeId()).append(",name:").append(
				this.getName()).append(",size:").append(this.size()).append(",mass:").append(m_RangeArray.bigSize()).append("}").toString();
	}

	public void dump(PrintStream printer) {
		if (m_Hub != null)
			printer.append(String.valueOf(m_Hub)).append('\n');
		super.dump(printer);
	}
}
