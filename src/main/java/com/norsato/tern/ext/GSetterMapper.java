/*
 * Maps JavaBean objects to and from Mapped records through the getter and setter pairs listed by
 * GSetterMetadata. toMapped calls each getter and stores the converted value under the item's
 * name. fromMapped builds an instance with the chosen constructor and calls each setter whose name
 * is present. Base mappers, with no persisters or constructor arguments, are cached per class in
 * _CacheMapper; variants carrying a PersisterSet or arguments are built on demand and share the
 * base metadata. Nested types go through getMapper, which tries the PersisterSet's MapperSet
 * before falling back to a getter/setter mapper for the class.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.ext.GSetterMetadata.GSetterItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 此mapper支持使用javabean的getter/setter方法进行Mapped数据与对象间的转换。
 * 对于在setter方法上指定的非String类型参数，setter方法需要定义同名的getter方法，
 * 且使用该方法进行mapped的生成。
 * 若父类定义了getter方法，且未定义节点该父类的setter方法，则，该方法将被直接
 * 忽略。
 * setter方法非基元类型参数和非String类型参数，将交给{@link MapperSet}或父类
 * 为setter方法参数类型的mapper进行处理，默认情况下将会查找父类mapper获得（工作略有
 * 迟缓），建议在GSetterMapper的实例化过程中给予mapperset。
 * 示例：<br>
 * <pre class="brush:java;collapse:true">
 * public class Name {
 *   ...
 * }
 * static GSetterMapper<Name> NameCoder = GSetterMapper.getInstance(Name.class);
 * </pre>
 */
public class GSetterMapper<E> extends AbstractMapper<E> {

	/**
	 * Holds only base mappers created by getInstance(Class); every access is synchronized on the
	 * map itself.
	 */
	static final Map<Class<?>, GSetterMapper<?>>
			_CacheMapper = new HashMap<Class<?>, GSetterMapper<?>>();

	/**
	 * 实例化该映射器的参数，以求一次性生成好的java对象
	 */
	final Object[] m_Parameters;

	final Constructor<E> m_Constructor;

	/**
	 * Null for cached base mappers; variants carry their own set, which getPersistent and
	 * getMapper use.
	 */
	final PersisterSet m_Persisters;

	@Override
	public String toString() {
		return m_Constructor.toString();
	}

	private GSetterMapper(GSetterMetadata<E> metadata, PersisterSet persisters,
						  Object[] parameters) {
		super(metadata);
		m_Constructor = getConstructor(metadata.getClazz(), parameters);
		m_Persisters = persisters;
		m_Parameters = parameters;
	}

	private GSetterMapper(GSetterMapper<E> original, PersisterSet persisters,
						  Object[] parameters) {
		super(original.getMetadata());
		m_Constructor = getConstructor(original.getMetadata().getClazz(),
				parameters);
		m_Persisters = persisters;
		m_Parameters = parameters;
	}

	@SuppressWarnings("unchecked")
	public static <E> GSetterMapper<E> getInstance(Class<E> clazz) {
		// Object has no mapper, so null is returned.
		if (Object.class == clazz) {
			return null;
		}
		GSetterMapper<?> mapper;
		synchronized (_CacheMapper) {
			mapper = _CacheMapper.get(clazz);
			// Created with no persisters and no parameters, so the cached entry stays neutral for
			// every caller.
			if (mapper == null) {
				mapper = new GSetterMapper<E>(
						GSetterMetadata.getInstance(clazz), null, null);
				_CacheMapper.put(clazz, mapper);
			}
		}
		return (GSetterMapper<E>) mapper;
	}

	public static <E> GSetterMapper<E> getInstance(Class<E> clazz,
												   PersisterSet persisters) {
		GSetterMapper<E> base = getInstance(clazz);
		if (persisters == null) {
			return base;
		}
		// A non-null PersisterSet gives a new, uncached mapper that reuses the base mapper's
		// metadata.
		return new GSetterMapper<E>(base, persisters, null);
	}

	/**
	 * 该方法应该在初始化时使用，即，相关配置信息已定型后使用
	 */
	@SuppressWarnings("unchecked")
	public static <E> GSetterMapper<E> getInstance(Class<E> clazz,
												   PersisterSet persisters, Object... params) {
		if (Object.class == clazz) {
			return null;
		}
		GSetterMapper<E> mapper;
		synchronized (_CacheMapper) {
			mapper = (GSetterMapper<E>) _CacheMapper.get(clazz);
			// A mapper built here for a class missing from the cache is not put in the cache.
			if (mapper == null) {
				mapper = new GSetterMapper<E>(GSetterMetadata
						.getInstance(clazz), persisters, params);
			} else {
				// Reference comparison: the cached base mapper, with null persisters and
				// parameters, is returned as is only when both arguments are null; any other pair
				// gives a new mapper.
				if (persisters != mapper.m_Persisters
						|| params != mapper.m_Parameters) {
					mapper = new GSetterMapper<E>(mapper, persisters, params);
				}
			}
		}
		return mapper;
	}

	public Metaitem getKey() {
		return m_Metadata.key();
	}

	/**
	 * @param mapped
	 * @param object
	 * @return {@link AbstractMapper#fromMapped(Mapped, Object)}
	 * @throws MappingException
	 */
	public E fromMapped(Mapped mapped, E object) {
		// Items without a setter are skipped; a name absent from mapped gives Variant._nil and
		// leaves that property as the object already had it.
		for (GSetterItem item : getMetadata().m_Items) {
			if (item.m_Setter == null) {
				continue;
			}
			Object val = fromMapped(mapped, item);
			if (Variant._nil == val) {
				continue;
			}
			try {
				val = item.m_Setter.invoke(object, val);
			} catch (IllegalAccessException e) {
				throw new MappingException(e);
			} catch (IllegalArgumentException e) {
				throw new MappingException(e);
			} catch (InvocationTargetException e) {
				throw new MappingException(e);
			}
		}
		return object;
	}

	/**
	 * @throws MappingException
	 */
	@Override
	public E fromMapped(Mapped mapped) {
		E object;
		try {
			// The no-argument constructor call is used when no arguments were given or the chosen
			// constructor takes none, so arguments are ignored for a no-arg constructor.
			if (m_Parameters == null || m_Constructor.getParameterTypes().length == 0) {
				object = m_Constructor.newInstance();
			} else {
				object = m_Constructor.newInstance(m_Parameters);
			}
		} catch (InstantiationException e) {
			throw new MappingException(e);
		} catch (IllegalAccessException e) {
			throw new MappingException(e);
		} catch (InvocationTargetException e) {
			throw new MappingException(e);
		}
		return fromMapped(mapped, object);
	}

	@Override
	public void toMapped(E object, Mapped mapped) {
		Object val;
		for (GSetterItem item : getMetadata().m_Items) {
			// Items with no getter have nothing to read and are skipped.
			if (item.m_Getter == null) {
				continue;
			}
			try {
				val = item.m_Getter.invoke(object);
			} catch (IllegalAccessException e) {
				throw new MappingException(e);
			} catch (IllegalArgumentException e) {
				throw new MappingException(e);
			} catch (InvocationTargetException e) {
				throw new MappingException(e);
			}
			toMapped(mapped, item, val);
		}
	}

	/**
	 * @param mapped
	 * @param item
	 * @return 对象{@link Variant}属性值，{@link Variant#_nil}表示无值
	 * @throws MappingException
	 */
	protected Object fromMapped(Mapped mapped, GSetterItem item) {
		Variant var = mapped.get(item.getName());
		if (var == null) {
			return Variant._nil;
		}
		return fromVariant(var, item.getType());
	}

	protected void toMapped(Mapped mapped, GSetterItem item, Object val) {
		// A null property is written as Variant._nil, so the name is still present in mapped.
		if (val == null) {
			mapped.put(item.getName(), Variant._nil);
			return;
		}
		mapped.put(item.getName(), toVariant(mapped, val, item.getType()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public GSetterMetadata<E> getMetadata() {
		return (GSetterMetadata<E>) m_Metadata;
	}

	@Override
	protected Persistent getPersistent(String id) {
		return m_Persisters.get(id);
	}

	@Override
	public GSetterMapper<?> getMapper(Metatype type) {
		if (type == null) {
			return null;
		}
		// Reads a copy of the cache taken under its lock; matching goes through
		// GSetterMetadata.equals, which compares names.
		Set<Map.Entry<Class<?>, GSetterMapper<?>>> entrys;
		synchronized (_CacheMapper) {
			entrys = new HashMap<Class<?>, GSetterMapper<?>>(_CacheMapper).entrySet();
		}
		Iterator<Map.Entry<Class<?>, GSetterMapper<?>>> iterator = entrys
				.iterator();
		GSetterMapper<?> mapper;
		while (iterator.hasNext()) {
			Map.Entry<Class<?>, GSetterMapper<?>> e = iterator.next();
			mapper = e.getValue();
			if (type.equals(mapper.getMetadata())) {
				// A cached match is rebound to this mapper's PersisterSet when it carries a
				// different one, so nested mappings keep resolving through the same persisters.
				if (m_Persisters != null
						&& mapper.m_Persisters != m_Persisters) {
					mapper = new GSetterMapper<>(mapper, m_Persisters, null);
				}
				return mapper;
			}
		}
		return null;
	}

	@Override
	protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
		Mapper<?> mapper = null;
		// With persisters, lookup goes by type name first and then by class.
		if (m_Persisters != null) {
			MapperSet mappers = m_Persisters.getMappers();
			if (type != null) {
				mapper = mappers.getMapper(type.getName());
			}
			if (mapper == null && clazz != null) {
				mapper = mappers.getMapper(clazz);
			}
		}
		if (mapper == null) {
			if (_DebugEnabled) {
				_Logger.debug("未能找到‘" + type + "’的映射器，尝试使用getter/setter映射器："
						+ clazz);
			}
			// The fallback passes this mapper's own persisters and constructor arguments to the
			// mapper for clazz; with both null it returns the cached base mapper for clazz when
			// one exists.
			mapper = getInstance(clazz, m_Persisters, m_Parameters);
		}
		return mapper;
	}
}
