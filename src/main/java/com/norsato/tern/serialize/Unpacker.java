/*
 * Reads a packet from an Unserializer into a root SerializeMapped and hands it to mappers. begin
 * must run first: it collects the metadata records at the head of the stream, reads the root type
 * name and fills the root mapped. The get methods then convert that root, and commit clears it
 * before the next packet. The same metadata set instance is reused and emptied between packets.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;

import java.io.IOException;

/**
 * 将封包流转换为元素
 * 
 */
public class Unpacker {

	/**
	 * 获取一个实例
	 * @return
	 */
	public static Unpacker getInstance() {
		return new Unpacker(null);
	}
	/**
	 * 获取一个实例
	 * @param mappers
	 * @return
	 */
	public static Unpacker getInstance(MapperSet mappers) {
		return new Unpacker(mappers);
	}

	final MapperSet m_Mappers;
	MetadatasExt m_Metadatas;
	Metadata m_RootMetadata;
	SerializeMapped m_RootMapped;

	public Unpacker(MapperSet mappers) {
		m_Mappers = mappers;
	}

	public MetadataSet getMetadatas() {
		return m_Metadatas;
	}

	/**
	 * 获取。
	 * @param <E>
	 * @param mapper
	 * @return
	 */
	public <E> E get(Mapper<? extends E> mapper) {
		if (m_RootMetadata == null) {
			throw new UnsupportedOperationException("未有根类型，请先执行begin");
		}
		return mapper.fromMapped(m_RootMapped);
	}
	/**
	 * 获取
	 * @param name
	 * @param mapper
	 * @return
	 */
	public <E> E get(String name, Mapper<E> mapper) {
		if (name == null || name.length() == 0) {
			return get(mapper);
		}
		// A named lookup reads a root property and returns null unless that property holds a
		// nested mapped.
		Variant var = m_RootMapped.get(name);
		if (var != null && var.getType() == Metatype.MAPPED) {
			return mapper.fromMapped((Mapped) var.getObject());
		}
		return null;
	}

	/**
	 * 获取。根据流中的类型自动匹配映射者
	 * @param <E>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <E> E get() {
		if (m_RootMetadata == null) {
			throw new UnsupportedOperationException("未有根类型，请先执行begin");
		}
		// Without a MapperSet, or with no mapper registered under the root type name, the call
		// fails.
		Mapper<E> mapper = m_Mappers == null ? null : (Mapper<E>) m_Mappers.getMapper(m_RootMetadata.getName());
		if (mapper == null) {
			throw new UnsupportedOperationException("未能找到与" + m_RootMetadata.getName() + "匹配的映射器");
		}
		return get(mapper);
	}

	/**
	 * 获取整个映射者。
	 * @return
	 */
	public Mapped getMapped() {
		return m_RootMapped;
	}

	public Metadata getMetadata() {
		return m_RootMetadata;
	}
	/**
	 * 准备。以更新可用元数据列表
	 * @param reader
	 * @throws IOException
	 */
	public boolean begin(Unserializer reader)throws IOException{
		if(reader==null) {
			throw new IOException("必须指定反序列器");
		}
		if(m_Metadatas==null) {
			m_Metadatas=new MetadatasExt();
		} else {
			m_Metadatas.clear();
		}
		// Metadata records are read until the reader returns null; Metadata.ARRAY is skipped here
		// and added once after the loop, so it never counts toward the emptiness check.
		for(;;) {
			final Metadata metadata =reader.readMetadata();

			if(metadata==null) {
				break;
			}
			if(!Metadata.ARRAY.equals(metadata)){
				m_Metadatas.put(metadata);
			}
		}
		// A stream with no metadata records is reported as false rather than as an error.
		if(m_Metadatas.size()==0) {
			return false;
		}
		m_Metadatas.put(Metadata.ARRAY);
		//读取根类型名称并获取根元数据
		final String typeName =reader.readString();
		if ((m_RootMetadata=m_Metadatas.get(typeName)) == null) {
			throw new IOException("没能找到根类型的定义："+typeName);
		}
		//获取根对象
		m_RootMapped =SerializeMapped.prepareMapped(m_RootMetadata, m_Metadatas);//准备好
		m_RootMapped.readFrom(reader);//获取
		return true;
	}
	/**
	 * 提交。会清空内部数据
	 */
	public void commit() {
		// The cleared set is the same instance the root mapped and its children used for lookups.
		m_Metadatas.clear();
		m_RootMapped =null;
		m_RootMetadata=null;
	}

	/**
	 * 扩展
	 */
	class MetadatasExt extends MetadataSet{
		void clear() {
			if(m_Elements.size()>0) {
				m_Elements.clear();
			}
		}
	}
}
