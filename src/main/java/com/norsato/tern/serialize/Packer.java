package com.norsato.tern.serialize;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p><code>Packer</code> 是一个对象打包器，可以将任意对象写入到指定的序列流中。
 */
public class Packer {
	private Serializer m_Serializer;
	private List<SerializeMapped> m_Mappeds;
	private MetadatasExt m_Metadatas;
	private final MapperSet m_Mappers;

	public static Packer getInstance() {
		return new Packer(null);
	}

	public static Packer getInstance(MapperSet ms) {
		return new Packer(ms);
	}

	public Packer(MapperSet ms) {
		m_Mappers = ms;
	}

	/**
	 * 向当前序列流推送一个对象。 这个方法将自动查找可用的映射器对指定的对象进行序列化。 流的序列化边界依赖于{@code begin#}和
	 * {@code commit#}的调用。如果多次调用该方法但没有显式调用{@code commit#}，这些对象将视为处于同一个流
	 * 边界中。
	 * 
	 * @param obj
	 *            需要推送的对象
	 * 
	 * @throws IOException
	 *             写入推送对象失败，或序列化对象失败。这个异常也说明当前打包器状态无效：没有初始化或者没有指定
	 *             序列化管理器，或对象序列化器的已经结束。
	 */
	public <E> void push(E obj) throws IOException {
		// Without a MapperSet the mapper is null and push(obj, mapper) throws.
		Mapper<?> mapper = m_Mappers == null ? null : m_Mappers.getMapper(obj.getClass());
		push(obj, (Mapper<E>) mapper);
	}

	public <E> void push(E obj, Mapper<E> mapper) throws IOException {
		// begin must come first; commit resets the serializer to null, so each batch needs its own
		// begin.
		if (m_Serializer == null || m_Mappeds == null) {
			throw new IOException("请首先使用begin初始化打包器");
		}
		if (mapper == null) {
			throw new IOException("对象" + obj + "没有合适的映射器，无法进行序列化");
		}

		// Metadata found while mapping goes into m_Metadatas so commit writes it ahead of the
		// data.
		SerializeMapped sm = SerializeMapped.toMapped(obj, mapper, m_Metadatas);
		m_Mappeds.add(sm);
	}

	/**
	 * 启动打包器。
	 * 
	 * @param ser
	 *            用于序列化对象的编码器，不能为{@code null}。 如果打包器已经启动，则直接使用新编码器
	 *            替换旧编码器。 这个方法不保证一定成功，因为这和具体的实现有关。
	 * 
	 * @throws IOException
	 *             指定的编码器无效
	 */
	public void begin(Serializer ser) throws IOException {
		if (ser == null) {
			throw new IOException("必须指定序列器");
		}
		m_Serializer = ser;

		if (m_Metadatas == null) {
			m_Metadatas = new MetadatasExt();
		} else {
			// Metadata and objects left over from an earlier batch that was never committed are
			// dropped.
			m_Metadatas.clear();
		}

		if (m_Mappeds == null) {
			m_Mappeds = new ArrayList<SerializeMapped>();
		} else {
			m_Mappeds.clear();
		}
	}

	/**
	 * 提交当前对象流，之前添加的对象将使用指定的编码器进行序列化。
	 * 
	 * @throws IOException
	 *             序列化对象失败；在调用之前没有调用{@code begin#}方法；或打包器的输出抽象层关闭，这
	 *             可能导致无法继续写入数据。
	 */
	public void commit() throws IOException {
		if (m_Serializer == null) {
			throw new IOException("请首先使用begin初始化打包器");
		}

		Metadata deffDmd = null;
		// Any count other than one, zero included, is wrapped in a synthetic "TERN1.0" root whose
		// items are named by key name or by position.
		if (1 != m_Mappeds.size()) {
			Metaitem[] mi = new Metaitem[m_Mappeds.size()];
			{
				String name;
				for (int i = 0; i < mi.length; i++) {
					final SerializeMapped smd = m_Mappeds.get(i);
					Metaitem sd = smd.getMetadata().key();
					if (sd == null || sd.name.length() == 0) {
						// Example: a third object whose key has no name gets the item name "2".
						name = String.valueOf(i);
					} else {
						name = sd.name;
					}
					mi[i] = Metaitem.valueOf(smd.getMetadata(), name);
				}
			}
			// Unsorted, so the items keep the order the objects are written in ("10" sorts before "2").
			deffDmd = new Metadata.ByArray("TERN1.0", mi);
			m_Metadatas.put(deffDmd);
		} else {
			deffDmd = m_Mappeds.get(0).getMetadata();
		}

		// 写入元数据
		for (Metadata md : m_Metadatas.values()) {
			m_Serializer.write(md);
		}
		// A null metadata ends the metadata section, so the reader knows the root name comes next.
		m_Serializer.write((Metadata) null);

		// 写入根元数据名称
		m_Serializer.write(deffDmd.getName());

		// 序列化所有的映射对象
		for (SerializeMapped sm : m_Mappeds) {
			// Under the "TERN1.0" root each object is an item of its own type, so it begins with
			// "*" as SerializeMapped.writeVariant writes it.
			if (1 != m_Mappeds.size()) m_Serializer.write("*");
			sm.writeTo(m_Serializer);
		}

		// 释放序列化器
		m_Serializer = null;

		m_Metadatas.clear();
		m_Mappeds.clear();
	}

	class MetadatasExt extends MetadataSet {
		void clear() {
			m_Elements.clear();
		}
	}
}
