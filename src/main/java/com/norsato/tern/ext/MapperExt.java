/*
 * Extends a mapper with access to the metadata of its member mappers and to the set holding those
 * mappers.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.MetadataSet;

/**
 * 扩展的映射器：可以取得其成员的元数据
 */
public interface MapperExt<E> extends Mapper<E> {

	/**
	 * 把成员映射器的元数据收集到collector中
	 */
	public int fetchMetadatas(MetadataSet collector, Object top);

	public MapperSet getMappers();
}
