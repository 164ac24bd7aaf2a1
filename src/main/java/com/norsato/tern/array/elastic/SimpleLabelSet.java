/*
 * Builds a label set whose label index, range array and per-label arrays are all persisted on disk
 * under one directory, and ties it to a hub that supplies a server id. The constructor creates the
 * shared index and range structures. openArrayLabel later opens one sorted array per label over a
 * common persister. onRegister copies the hub's server id, which accepts only a single non-zero
 * value.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapper;
import com.norsato.tern.Nameable;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleBigArraySort;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.PrintStream;

/**
 * 各界点对进行查询索引
 */
public class SimpleLabelSet<E extends LabelElement> extends ElasticLabelSet<E> implements Nameable {
	protected final String m_Name;
	protected int m_ServerId;
	protected String m_NodeId = "";
	protected LabelSetHub m_Hub;
	/**
	 * One persister shared by all per-label arrays opened in openArrayLabel; each array there is
	 * given the label's name.
	 */
	protected ArrayPersister<ArrayElement<E>> m_Persister;

	public SimpleLabelSet(String name, Mapper<E> mapper, String path, Flusher flusher) {
		super(mapper, flusher);
		m_Name = name;

		init();
		// path is replaced by what Misc.touchDirs returns; the index and range structures use the
		// names "__index" and "__mass" over it, while per-label arrays use path + "__part".
		path = Misc.touchDirs(path, null);
		{
			// 模式区场景采用磁盘结构处理
			SimpleFsPersister<LabelVo<E>> psLabel = new SimpleFsPersister<>(path, m_LabelMapper, true);
			m_Labels = new SimpleBigArrayMap<>(psLabel, getFlusher(), m_LabelComparator, "__index");
			SimpleFsPersister<RangeElement<E>> psMass = new SimpleFsPersister<>(path, m_RangeMapper, true);
			m_RangeArray = new SimpleBigArraySort<>(psMass, getFlusher(), m_RangeComparator, "__mass");
		}

		m_Persister = new SimpleFsPersister<>(path + "__part", m_ArrayMapper, true);
	}

	@Override
	protected BigArraySort<ArrayElement<E>, String> openArrayLabel(AbstractElasticLabel<E> label) {
		SimpleBigArraySort<ArrayElement<E>, String> array =
			new SimpleBigArraySort<>(m_Persister, m_Flusher, m_ArrayComparator, label.getName());
		array.setHolder(label);
		return array;
	}

	public void onRegister(LabelSetHub hub) {
		// The server id is applied before the hub is stored, so a conflicting id throws
		// IllegalStateException and m_Hub keeps its old value.
		setServerId(hub.getServerId());
		m_Hub = hub;
	}

	public LabelSetHub getHub() {
		return m_Hub;
	}

	public Mapper<E> getMapper() {
		return m_Mapper;
	}

	public void setServerId(int serverId) {
		// Zero counts as unset: once a non-zero id is stored, the same id is a no-op and any other
		// id throws; a stored 0 can still be replaced later.
		if (m_ServerId != 0) {
			if (serverId == m_ServerId) {
				return;
			} else {
				throw new IllegalStateException("不能修改服务器ID：" + m_ServerId + "=>" + serverId);
			}
		}

		if (serverId < 0 || serverId > 255)
			throw new IllegalArgumentException("服务器标识超出取值范围[1~255]" + serverId);
		m_ServerId = serverId;
		// The node id is the byte form of the id formatted by Misc.toHexFixed and keeps its
		// initial value until an id is first set.
		m_NodeId = Misc.toHexFixed((byte) serverId, new StringBuilder(2)).toString();
	}

	public int getServerId() {
		return m_ServerId;
	}

	public String getName() {
		return m_Name;
	}

	public String getNodeId() {
		return m_NodeId;
	}

	public String toString() {
		return new StringBuilder("{server:").append(getServerId()).
			append(",node:").append(getNodeId()).append(",name:").append(getName()).
			append(",size:").append(size()).
			append(",mass:").append(m_RangeArray.bigSize()).
			append("}").
			toString();
	}

	@Override
	public void dump(PrintStream printer) {
		// The hub line is printed only once onRegister has run.
		if (m_Hub != null)
			printer.append(String.valueOf(m_Hub)).append('\n');
		super.dump(printer);
	}

	protected Array<ArrayElement<E>> loadSmallArray(AbstractElasticLabel<E> label, String indexName) throws IOException {
		throw new UnimplementedException("未实现" + this);
	}

	protected String saveSmallArray(AbstractElasticLabel<E> label, Array<ArrayElement<E>> array) throws IOException {
		throw new UnimplementedException("未实现" + this);
	}
}
