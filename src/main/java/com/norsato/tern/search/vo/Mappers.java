/*
 * Builds the one MapperSet used for the search value objects, created on the first getMappers call
 * through the nested holder class. Annotation mappers cover KeywordsVo, PageVo and IndexElement,
 * ResultVo is registered under the name IndexResult, and one hand-written mapper serves every
 * IndexKeyword type.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.util.Misc;

public class Mappers {
	public static MapperSet getMappers() {
		return Instance._Mappers;
	}
	private static class Instance {
		static final MapperSet _Mappers = new SimpleMapperSet() {
			@Override
			protected void onInit() {
				regsiter(AnnotationMapper.getInstance(KeywordsVo.class).clone(this));
				regsiter(AnnotationMapper.getInstance(PageVo.class).clone(this));
				regsiter(AnnotationMapper.getInstance(IndexElement.class).clone(this));
				// Registers the mapper both under the given name and under its class, so either
				// lookup finds it.
				register(ResultVo.class, "IndexResult");

				regsiter(_KeywordMapper);
				regsiter(_KeywordMapper, Metatype.getSimpleName(KeywordExtVo.class));
				regsiter(_KeywordMapper, Metatype.getSimpleName(KeywordVo.class));
				regsiter(StringPair._Mapper);
			}
			protected <E> void register(Class<E> clazz,String name/* 元数据 */) {
				AnnotationMapper<E> mapper = AnnotationMapper.getInstance(clazz).clone(name,this);
				regsiter(mapper);
				regsiter(mapper,clazz);
			}
			@Override
			public <E> Mapper<E> getMapper(Class<E> clazz) {
				Mapper<E> mapper = super.getMapper(clazz);
				// Any IndexKeyword implementation without its own mapper falls back to the shared
				// keyword mapper.
				if((null ==mapper)&&IndexKeyword.class.isAssignableFrom(clazz)) {
					mapper = (Mapper<E>)_KeywordMapper;
				}
				return mapper;
			}
		};
	}	
	protected static final Mapper<IndexKeyword> _KeywordMapper = new AbstractMapper<IndexKeyword>(Metadata.valueOf(IndexKeyword.class,
			Metaitem.valueOf(Metatype.STRING,"k"),
			Metaitem.valueOf(Metatype.INT32,"r"),
			Metaitem.ID_STRING)) {
			@Override
			public IndexKeyword fromMapped(Mapped mapped) {
				String k =mapped.get("k").getString();
				String id=mapped.get(Metaitem.ID_STRING.name).getString();
				int rate = mapped.get("r").getInt();
				IndexKeyword keyword;
				// The id decides the type: without one a plain KeywordVo is built, otherwise a
				// KeywordExtVo.
				if(Misc.isEmpty(id)) {
					keyword = new KeywordVo(k,rate);
				} else {
					keyword = new KeywordExtVo(id,k,rate);
				}
				return keyword;
			}
			@Override
			public void toMapped(IndexKeyword object,Mapped mapped) {
				Variant k=Variant.valueOf(object.getKeyword()),id;
				// The id is written only when present and different from the keyword text; e.g.
				// keyword "abc" with id "abc" gets a nil id and so is read back as a KeywordVo.
				if(!Misc.isEmpty(object.getId())&&(!k.getString().equals(object.getId()))) {
					id=Variant.valueOf(object.getId());
				} else {
					id=Variant._nil;
				}
				mapped.put("k",k);
				mapped.put("r",Variant.valueOf(object.getRate()));
				mapped.put(Metaitem.ID_STRING.name,id);
			}
	};
}
