/*
 * Serves the same label-set role as the factory-based set, but every store is a copy-on-write
 * CowBigArray opened through ElfinPersister and wrapped in a CowBigMap with the matching
 * comparator. The constructor creates a "__cow" directory under the given path and an "__alone"
 * directory under that. The label and range arrays are named inside "__cow", and per-label arrays
 * inside "__alone". Loading and saving small arrays always throws UnimplementedException. The
 * server id follows the same set-once rule as the factory-based set.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapper;
import com.norsato.tern.Nameable;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.PrintStream;

/**
 * 基于数组的弹性标签集。
 * 
 */
public class CowLabelSet<E extends LabelElement> extends ElasticLabelSet<E> implements Nameable {

	protected final String m_Name;
	protected int m_ServerId;
	protected String m_NodeId = "";
	protected LabelSetHub m_Hub;
	protected String m_Path;

	public CowLabelSet(String name, Mapper<E> mapper, String path, Flusher flusher) {
		super(mapper, flusher);
		m_Name = name;

		init();
		// The parameter is replaced by the "__cow" directory returned by Misc.touchDirs. "__label"
		// and "__range" are appended to it directly, while m_Path keeps the "__alone" directory
		// for openArrayLabel.
		path = Misc.touchDirs("__cow", path);
		m_Path = Misc.touchDirs("__alone", path);
		try {
			CowBigArray<LabelVo<E>> labels = ElfinPersister.openArray(this.m_LabelMapper, path + "__label", getFlusher(), "__label");
			this.m_Labels = new CowBigMap<String, LabelVo<E>>(labels, m_LabelComparator);

			CowBigArray<RangeElement<E>> mass = ElfinPersister.openArray(this.m_RangeMapper, path + "__range", getFlusher(), "__range");
			this.m_RangeArray = new CowBigMap<>(mass, m_RangeComparator);
		} catch (IOException e) {
			throw new WrapToDataAccessException(e);
		}
	}

	protected BigArraySort<ArrayElement<E>, String> openArrayLabel(AbstractElasticLabel<E> label) {
		String name = label.getName();
		// The per-label file name is m_Path followed by the label name escaped for a file name.
		// The holder is set on the raw array before it is wrapped in the map that is returned.
		StringBuilder sb = new StringBuilder(m_Path.length() + 32);
		sb.append(m_Path);
		Misc.escapeFileName(name, sb);
		CowBigArray<ArrayElement<E>> array;
		try {
			array = ElfinPersister.openArray(this.m_ArrayMapper, sb.toString(), getFlusher(), name);
		} catch (IOException e) {
			throw new WrapToDataAccessException(e);
		}
		array.setHolder(label);
		return new CowBigMap<String, ArrayElement<E>>(array, m_ArrayComparator);
	}

	protected Array<ArrayElement<E>> loadSmallArray(AbstractElasticLabel<E> label, String token) throws IOException {
		throw new UnimplementedException(new StringBuilder("未实现").append(this).toString());
	}

	protected String saveSmallArray(AbstractElasticLabel<E> label, Array<ArrayElement<E>> array) throws IOException {
		throw new UnimplementedException(new StringBuilder("未实现").append(this).toString());
	}

	@Override
	public int getMaxRangeSize() {
		return 10000;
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
		// A repeated call with the same id returns early. A different id after a nonzero one
		// throws IllegalStateException, and ids outside 0 to 255 throw IllegalArgumentException.
		if (m_ServerId != 0) {
			if (serverId == m_ServerId)
				return;
			throw new IllegalStateException(new StringBuilder("不能修改服务器ID：").append(m_ServerId).append("=>").append(serverId).toString());
		}
		if (serverId < 0 || serverId > 0xFF)
			throw new IllegalArgumentException(new StringBuilder("服务器标识超出取值范围[1~255]").append(serverId).toString());
		m_ServerId = serverId;
		// The node id is the id's byte formatted as two fixed hex digits.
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
