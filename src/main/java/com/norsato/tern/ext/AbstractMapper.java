/*
 * Converts domain objects to and from trees of Mapped and Variant values, and resolves the
 * mappers, lists, IDs and constructors that conversion needs. toVariant chooses an encoding from
 * the declared Metatype and the value's class, recursing into child Mapped nodes for nested items
 * and collections. fromVariant reverses this: it resolves IDs through getPersistent, rebuilds
 * arrays as Lists and decodes nested Mapped values with a mapper found by collation or by the
 * node's own metadata. Every mapper lookup goes through the MapperSet in m_Mappers, which
 * subclasses install with setMappers. The static helpers build lists from array images, join or
 * resolve persistence IDs and pick a constructor for given arguments.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.util.Misc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMapper<E> implements MapperExt<E> {
	/**
	 * Metadata for the type this mapper handles; it may be null, in which case toString falls back
	 * to the default.
	 */
	protected Metadata m_Metadata;
	/**
	 * Registry behind every getMapper overload; until setMappers runs it is null and name lookups
	 * return null.
	 */
	protected MapperSet m_Mappers;

	/**
	 * onInit runs before any subclass constructor body, so an override sees m_Metadata set but not
	 * the subclass's own field initializers.
	 */
	protected AbstractMapper(final Metadata md) {
		m_Metadata = md;
		onInit();
	}

	protected void onInit() {
	}

	public String toString() {
		if (m_Metadata != null)
			return m_Metadata.getName();
		else
			return super.toString();
	}

	/**
	 * Wraps the mappers in a new SimpleMapperSet, replacing any earlier set.
	 */
	protected void setMappers(final Mapper<?>... mps) {
		SimpleMapperSet ms = new SimpleMapperSet(mps);
		m_Mappers = ms;
	}

	protected void setMappers(final MapperSet mps) {
		m_Mappers = mps;
	}

	protected Mapper<?> getMapper(final Class<?> cls) {
		MapperSet mappers = getMappers();
		// Without a set, this falls back to a name lookup on the class's simple type name through
		// getMapper(String).
		return mappers == null ? getMapper(Metatype.getSimpleName(cls)) : mappers.getMapper(cls);
	}

	protected Mapper<?> getMapper(final Metatype type) {
		if (type == null)
			return null;
		return getMapper(type.getName());
	}

	public Mapper<?> getMapper(final String name) {
		MapperSet mappers = getMappers();
		return mappers == null ? null : mappers.getMapper(name);
	}

	/**
	 * The class argument is ignored; lookup goes by the type's name only.
	 */
	protected Mapper<?> getMapper(final Metatype type, @SuppressWarnings("unused") Class<?> cls) {
		return getMapper(type);
	}

	/**
	 * Resolves no IDs by default, so fromVariant returns null for ID values unless a subclass
	 * overrides this.
	 */
	protected Persistent getPersistent(@SuppressWarnings("unused") String id) {
		return null;
	}

	public Metadata getMetadata() {
		return m_Metadata;
	}

	/**
	 * Puts the metadata of each mapper in the set, other than this one, into collector and returns
	 * how many puts returned the stored instance. MapperExt members are also asked to add their
	 * own members.
	 */
	public int fetchMetadatas(final MetadataSet collector, final Object top) {
		MapperSet mappers = getMappers();
		if (mappers == null)
			return 0;

		Iterator<String> names = mappers.getNames();
		if (names == null || !names.hasNext())
			return 0;
		int count = 0;
		while (names.hasNext()) {
			String n = names.next();
			Mapper<?> mapper = mappers.getMapper(n);
			if (mapper == null || this == mapper)
				continue;

			Metadata md = mapper.getMetadata();
			if (mapper instanceof MapperExt) {
				Metadata old = collector.get(md.getName());
				// An identical instance already in the collector means this MapperExt was expanded
				// before, so it is not expanded again.
				if (old == md)
					continue;
				if (collector.put(md) == md)
					count++;
				// 此处不是递归。 只是一次内部成员拓展处理的实现
				count += ((MapperExt<?>) mapper).fetchMetadatas(collector, top);
				continue;
			}

			if (collector.put(md) == md)
				count++;
		}
		return count;
	}

	public MapperSet getMappers() {
		return m_Mappers;
	}

	@SuppressWarnings("unchecked")
	protected Variant toVariant(final Mapped mapped, final Object val, final Metatype type) {
		if (val == null)
			return Variant._nil;
		if (type == null) {
			if (Metatype.isBaseType(val.getClass())) {
				return new Variant(val, true);
			} else if (val instanceof Variant) {
				return (Variant) val;
			}
		} else {
			// ID needs a Persistent whose UUID is non-null; any other value throws
			// MappingException.
			if (Metatype.ID == type) {
				String id = val instanceof Persistent ? ((Persistent) val).getPersistenceId().getUuid() : null;
				if (id == null)
					throw new MappingException(val + " 未能获取对象的ID，映射无法完成");
				return Variant.valueOf(id);
			} else if (Metatype.KEY == type) {
				String id;
				if (val instanceof UniteId) {
					id = val.toString();
				} else if (val instanceof String || val instanceof Long || val instanceof Integer || val instanceof Short) {
					id = val.toString();
				} else {
					throw new MappingException("未能确定其作为对象主键：" + val);
				}
				return Variant.valueOf(id);
			} else if (Metatype.ARRAY_ID == type) {
				// Accepts a Collection or an Object array. Null elements stay null, and every
				// other element must be a Persistent with a UUID.
				Object[] array = Collection.class.isInstance(val) ? ((Collection<?>) val).toArray() : (Object[]) val;
				String[] idList = new String[array.length];
				for (int i = 0; i < array.length; i++) {
					Object o = array[i];
					if (o == null) {
						idList[i] = null;
						continue;
					}
					String id = (o instanceof Persistent) ? ((Persistent) o).getPersistenceId().getUuid() : null;
					if (id == null)
						throw new MappingException(o + " 未能获取对象的ID，映射无法完成");
					idList[i] = id;
				}
				Variant var = Variant.arrayOf(idList);
				return var;
			}
		}

		// 以下是两种复杂的映射情况：数据项映射和（数组）集合映射
		Mapper<Object> mapper = (Mapper<Object>) getMapper(val.getClass());
		if (mapper != null) {
			Metadata md = mapper.getMetadata();
			if (md == null) {
				// 对于集合元素类型导致的推断
				md = new TransientMetadata(val.getClass());
			}
			// The value is written into a child node of mapped, and that child is returned wrapped
			// as a MAPPED Variant.
			Mapped child = mapped.createChildMapped(md);
			mapper.toMapped(val, child);
			return Variant.valueOf(child, Metatype.MAPPED);
		}

		// 检查是否为集合类
		if (type == null || type.isArray()) {
			if (val instanceof Collection) {
				Collection<?> coll = (Collection<?>) val;
				// An empty collection gives _nilArray, while an empty array below gives _nil.
				if (coll.size() == 0)
					return Variant._nilArray;
				Object arrayObj = null;
				// Primitive element types are copied into primitive arrays; a list holding 1 and 2
				// with ARRAY_INT32 becomes int[]{1, 2}.
				if (Metatype.ARRAY_INT16 == type) {
					// 消除装箱拆箱
					short[] array = new short[coll.size()];
					int i = 0;
					for (Short s : (Collection<Short>) coll) {
						// A null element throws a NullPointerException while unboxing.
						array[i++] = s;
					}
					arrayObj = array;
				} else if (Metatype.ARRAY_INT32 == type) {
					int[] array = new int[coll.size()];
					int i = 0;
					for (Integer s : (Collection<Integer>) coll) {
						array[i++] = s;
					}
					arrayObj = array;
				} else if (Metatype.ARRAY_INT64 == type) {
					long[] array = new long[coll.size()];
					int i = 0;
					for (Long s : (Collection<Long>) coll) {
						array[i++] = s;
					}
					arrayObj = array;
				} else if (Metatype.ARRAY_STRING == type) {
					// The typed toArray throws ArrayStoreException if an element is not of the
					// array's type.
					String[] array = new String[coll.size()];
					coll.toArray(array);
					arrayObj = array;
				} else if (Metatype.ARRAY_DATE == type) {
					Date[] array = new Date[coll.size()];
					coll.toArray(array);
					arrayObj = array;
				}

				if (arrayObj != null)
					return Variant.arrayOf(arrayObj);

				// Any other collection becomes an array node: each element is converted with no
				// type and appended under a null key.
				Mapped child = mapped.createChildMapped(Metadata.ARRAY);
				for (Object o : coll) {
					child.put(null, toVariant(child, o, null));
				}
				return Variant.valueOf(child, Metatype.MAPPED);
			} else if (val.getClass().isArray()) {
				Object[] array = (Object[]) val;
				if (array.length == 0)
					return Variant._nil;

				// A declared base array type is passed through whole rather than element by
				// element.
				if (type != null && type.isBaseArrayType()) {
					// 这种是基类型数组
					return Variant.arrayOf(val);
				}

				Mapped child = mapped.createChildMapped(Metadata.ARRAY);
				for (Object o : array) {
					child.put(null, toVariant(child, o, null));
				}
				return Variant.valueOf(child, Metatype.MAPPED);
			}
		}
		// Values that match no case above are wrapped as they are.
		return new Variant(val, true);
	}

	/**
	 * Each list item gets its own child node built by mapper, appended under a null key to mapped
	 * itself, which is returned as the array; a null or empty list gives _nilArray.
	 */
	protected <T> Variant toVariant(final Mapped mapped, final List<T> list, final Mapper<T> mapper) {
		if (list == null || list.size() == 0)
			return Variant._nilArray;

		for (int i = 0; i < list.size(); i++) {
			Mapped item = mapped.createChildMapped(mapper.getMetadata());
			mapper.toMapped(list.get(i), item);
			mapped.put(null, Variant.valueOf(item));
		}
		return Variant.valueOf(mapped);
	}

	@SuppressWarnings("unchecked")
	protected Object fromVariant(final Variant var, final Metatype collation) {
		if (var.isNull())
			return null;
		if (var.isBaseType() || var.isBaseArray()) {
			// A base value is converted only when a different collation is requested.
			if (collation != null && !collation.equals(var.getType())) {
				return var.convert(collation).getObject();
			}
			return var.getObject();
		}

		Object obj;
		Metatype type = var.getType();
		// This case tests the requested collation, not the stored type, so any value is read as an
		// ID string.
		if (Metatype.ID == collation) {
			// 无论是什么数据都要获取ID字符串
			String id = var.getString();
			if (id == null || id.length() == 0)
				return null;

			obj = getPersistent(id);
			return obj;
		} else if (Metatype.ARRAY_ID == type) {
			String[] ids = var.getIdArray();
			List<Object> ls = new ArrayList<Object>(ids.length);
			for (String s : ids) {
				ls.add(getPersistent(s));
			}
			return ls;
		} else if (type.isArray()) {
			List<Object> array = null;
			Object[] items = var.getArray((Object[]) null);
			// The element mapper comes from collation when one is given. Otherwise the first
			// nested node's metadata decides it, and that mapper is reused for later elements.
			Mapper<?> subMapper = getMapper(collation);
			array = new ArrayList<Object>(items.length);
			for (int k = 0; k < items.length; k++) {
				obj = items[k];
				if (obj == null) {
					array.add(null);
					continue;
				}

				Mapped subMapped = null;
				if (obj instanceof Variant) {
					Variant v = (Variant) obj;
					if (Metatype.MAPPED == v.getType()) {
						subMapped = (Mapped) v.getObject();
					} else {
						// A non-MAPPED Variant element is unwrapped to its plain object.
						obj = v.getObject();
					}
				} else if (obj instanceof Mapped) {
					subMapped = (Mapped) obj;
				}

				if (subMapped != null) {
					if (subMapper == null) {
						subMapper = getMapper(subMapped.getMetadata());
						if (subMapper == null)
							throw new MappingException("未能获取数组中对象的映射器：" + subMapped.getMetadata());
					}
					obj = subMapper.fromMapped(subMapped);
				}
				array.add(obj);
			}
			return array;
		} else if (Metatype.MAPPED == type) {
			Mapped subMapped = (Mapped) var.getObject();
			Mapper<?> subMapper = getMapper(collation);
			// When neither collation nor metadata yields a mapper, an array node is still decoded
			// as a generic list before giving up.
			if (subMapper == null) {
				subMapper = getMapper(subMapped.getMetadata());
				if (subMapper == null) {
					List<?> list = getList(subMapped);
					if (list != null) {
						return list;
					}

					throw new MappingException("没有合适的映射器：" + subMapped.getMetadata());
				}
			}
			return subMapper.fromMapped(subMapped);
		}
		return var.getObject();
	}

	@SuppressWarnings("unchecked")
	public static <E> List<E> getList(final Variant var, final Mapper<E> mapper) {
		if (var == null || var.isNull())
			return Collections.emptyList();

		if (var.getType().isArray()) {
			Object obj;
			Object[] items = var.getArray((Object[]) null);
			List<E> array = new ArrayList<E>(items.length);
			for (int k = 0; k < items.length; k++) {
				obj = items[k];
				if (obj == null) {
					array.add(null);
					continue;
				}

				Mapped subMapped = null;
				if (obj instanceof Variant) {
					Variant v = (Variant) obj;
					if (Metatype.MAPPED == v.getType()) {
						subMapped = (Mapped) v.getObject();
					} else {
						obj = v.getObject();
					}
				} else if (obj instanceof Mapped) {
					subMapped = (Mapped) obj;
				}

				if (subMapped != null) {
					obj = mapper.fromMapped(subMapped);
				}
				array.add((E) obj);
			}
			return array;
		} else if (Metatype.MAPPED.equals((var.getType()))) {
			return getList((Mapped) var.getObject(), mapper);
		} else {
			throw new MappingException("传入的不是数组映像，是：" + var.getType());
		}
	}

	/**
	 * The node must carry array metadata or none, and each property must hold a Mapped. The result
	 * is a fixed-size list backed by an array.
	 */
	public static <E> List<E> getList(final Mapped mapped, final Mapper<E> mapper) {
		if (mapped.getMetadata() != null && !mapped.getMetadata().isArray()) {
			throw new MappingException("传入的不是数组映像，是：" + mapped.getMetadata());
		}

		Collection<Variant> items = mapped.properties();
		if (items.size() == 0)
			return Collections.emptyList();

		Object[] elements = new Object[items.size()];
		int i = 0;
		for (Variant v : items) {
			elements[i++] = mapper.fromMapped((Mapped) v.getObject());
		}
		return (List<E>) Arrays.asList(elements);
	}

	@SuppressWarnings("unchecked")
	protected List<?> getList(final Mapped mapped) {
		if (mapped.getMetadata() != null && !mapped.getMetadata().isArray()) {
			return null;
		}

		Collection<Variant> items = mapped.properties();
		if (items.size() == 0)
			return Collections.emptyList();

		Object[] elements = new Object[items.size()];
		int i = 0;
		for (Variant v : items) {
			elements[i++] = fromVariant(v, null);
		}
		return Arrays.asList(elements);
	}

	/**
	 * Joins persistence IDs with ';'. Objects with IDs "a" and "b" give "a;b", and an empty list
	 * gives "". The builder reserves 16 characters per object.
	 */
	public static String toIdArrayString(final List<? extends Persistent> objects) {
		if (objects.size() == 0)
			return "";
		if (objects.size() == 1) {
			return objects.get(0).getPersistenceId().toString();
		}

		StringBuilder sb = new StringBuilder(objects.size() << 4);
		sb.append(objects.get(0).getPersistenceId().toString());
		for (int i = 1; i < objects.size(); i++) {
			sb.append(';');
			sb.append(objects.get(i).getPersistenceId().toString());
		}
		return sb.toString();
	}

	/**
	 * Looks up each ID in order. A null array or an empty array gives an immutable empty list.
	 */
	public static <E extends Persistent> List<E> fromIdArray(final String[] idArray, final PersisterSet persisters) {
		if (idArray == null || idArray.length == 0)
			return Collections.emptyList();
		List<E> ls = new ArrayList<E>(idArray.length);
		for (String id : idArray) {
			ls.add(persisters.<E> get(id));
		}
		return ls;
	}

	public static <E extends Persistent> List<E> fromIdArray(final String[] idArray, final Persister<E> persister) {
		if (idArray == null || idArray.length == 0)
			return Collections.emptyList();
		List<E> ls = new ArrayList<E>(idArray.length);
		for (String id : idArray) {
			ls.add(persister.get(id));
		}
		return ls;
	}

	@SuppressWarnings("unchecked")
	public static <E> Constructor<E> getConstructor(final Class<E> clazz, final Object[] parameters) {
		try {
			Constructor<E>[] declared = (Constructor<E>[]) clazz.getDeclaredConstructors();
			if (parameters != null && parameters.length > 0) {
				for (Constructor<E> c : declared) {
					int mod = c.getModifiers();
					if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod))
						continue;
					Class<?>[] ps = c.getParameterTypes();
					if (ps.length != parameters.length)
						continue;

					int j;
					// The scan runs from the last parameter, and j reaches -1 only if every
					// argument matches. Arguments ("x", 5) match (String, int), because 5 is an
					// Integer and int wraps to Integer.
					for (j = ps.length - 1; j >= 0; j--) {
						// isInstance is false for null arguments, so they never match; a primitive
						// parameter matches its wrapper.
						if (!(ps[j].isPrimitive() ? MethodType.methodType(ps[j]).wrap().returnType() : ps[j]).isInstance(parameters[j]))
							break;
					}

					if (j >= 0)
						continue;

					c.setAccessible(true);
					return c;
				}
			}

			for (Constructor<E> c : declared) {
				int mod = c.getModifiers();
				if (!Modifier.isPublic(mod) && !Modifier.isProtected(mod))
					continue;
				Class<?>[] ps = c.getParameterTypes();
				if (ps.length != 0)
					continue;
				// When debug logging is on, it notes that arguments were given but only the
				// no-argument constructor fits.
				if (_DebugEnabled) {
					if (parameters != null && parameters.length > 0) {
						_Logger.debug(clazz + " 未有合适参数的构造方法，只好使用无参数构造方法");
					}
				}

				c.setAccessible(true);
				return c;
			}
		} catch (SecurityException e) {
			if (_DebugEnabled) {
				_Logger.debug(Misc.printStackTrace(e));
			}
		}

		// The message names the arguments when any were given.
		if (parameters == null || parameters.length == 0)
			throw new MappingException(clazz + " 没有无参数的构造方法");
		throw new MappingException(clazz + " 没有适合参数(" + Arrays.asList(parameters) + ")或无参数的构造方法");
	}
}
