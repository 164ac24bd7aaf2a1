/*
 * Maps Java objects to and from Mapped records of Variant values by reflection over the fields
 * listed in their AnnotationMetadata. toMapped reads each field and converts it with toVariant,
 * which recurses into child Mapped records for nested objects and arrays; fromMapped builds an
 * instance with the stored constructor and parameters, then writes each resource field back
 * through fromVariant. Nested mappers are searched first in this mapper's own MapperSet, then in
 * the PersisterSet, then in the static per-class cache or as a newly built mapper. The static
 * cache holds one default mapper per class and every access to it synchronizes on the map.
 */
package com.norsato.tern.annotation;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.annotation.AnnotationMetadata.FieldComponent;
import com.norsato.tern.annotation.AnnotationMetadata.FieldFilter;
import com.norsato.tern.annotation.AnnotationMetadata.FieldItem;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.util.Misc;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds a persister set, constructor parameters and a resolved constructor; the
 * metadata is kept in the inherited m_Metadata field.
 */
public class AnnotationMapper<E> extends AbstractMapper<E> {
	
	@Override
	public String toString() {
		return m_Constructor.toString();
	}
	
	/**
	 * Resolves the constructor from the metadata's class and the given parameters; persisters and
	 * parameters may both be null, as in the cached default mapper.
	 */
	private AnnotationMapper(AnnotationMetadata<E> metadata, PersisterSet persisters, Object[] parameters) {
		super(metadata);
		m_Constructor = getConstructor(metadata.getClazz(), parameters);
		m_Persisters = persisters;
		m_Parameters = parameters;
	}
	
	/**
	 * Shares the original's metadata but resolves the constructor again, because the new
	 * parameters may select a different constructor.
	 */
	private AnnotationMapper(AnnotationMapper<E> original, PersisterSet persisters, Object[] parameters) {
		this(original.getMetadata(), persisters, parameters);
	}
	
	/**
	 * Copies every field by reference, so the copy shares constructor, persisters and parameter
	 * array with the original.
	 */
	private AnnotationMapper(AnnotationMapper<E> original) {
		super(original.getMetadata());
		m_Constructor = original.m_Constructor;
		m_Persisters = original.m_Persisters;
		m_Parameters = original.m_Parameters;
	}
	
	/**
	 * 根据对象类型获取其映射器，将会按照 @Resource 的注解来填充对象
	 * @return 获取该对象类型的映射器
	 */
	public static <E> AnnotationMapper<E> getInstance(Class<E> clazz) {
		// Object itself never gets a mapper, so callers receive null.
		if (Object.class == clazz) return null;
		AnnotationMapper<?> mapper;
        // Lookup and insert happen under one lock, so once a mapper is stored for a class, later
        // callers get that same instance.
        synchronized (_CacheMapper) {
        	mapper = _CacheMapper.get(clazz);
        	if (null == mapper) {
        		// The cached default has no persisters and no constructor parameters.
        		mapper = new AnnotationMapper<E>(AnnotationMetadata.getInstance(clazz), null, null);
        		_CacheMapper.put(clazz, mapper);
        	}
        }
        return (AnnotationMapper<E>) mapper;
	}

	/**
	 * 根据对象类型获取其映射器，将会按照 @Resource 的注解来填充对象
	 * @param persisters 该映射器使用的持久器集合
	 * @return 获取该对象类型的映射器
	 */
	public static <E> AnnotationMapper<E> getInstance(Class<E> clazz, PersisterSet persisters) {
		AnnotationMapper<E> base = getInstance(clazz);
		if (null == persisters)
			return base;
		// With persisters the default is wrapped in a new, uncached mapper that shares its
		// metadata; null persisters hands back the cached default itself.
		return new AnnotationMapper<E>(base, persisters, null);
	}
	
	/**
	 * 根据对象类型获取其映射器，将会按照 @Resource 的注解来填充对象
	 * @param persisters 该映射器使用的持久器集合
	 * @param params 构造参数
	 * @return 获取该对象类型的例化映射器
	 */
	public static <E> AnnotationMapper<E> getInstance(Class<E> clazz, PersisterSet persisters, Object... params) {
		return getInstance(clazz, AnnotationMetadata.getInstance(clazz), persisters, params);
	}
	
	/**
	 * 根据对象类型获取其映射器
	 * @param persisters 该映射器使用的持久器集合
	 * @param filter 映射字段过滤器
	 * @param params 构造参数
	 * @return 获取该对象类型的例化映射器
	 */
	public static <E> AnnotationMapper<E> getInstance(Class<E> clazz, FieldFilter filter, PersisterSet persisters, Object... params) {
		return getInstance(clazz, AnnotationMetadata.getInstance(clazz, filter), persisters, params);
	}
	
	/**
	 * 根据对象类型获取其映射器
	 * @param persisters 该映射器使用的持久器集合
	 * @param metadata 例化好的对象元数据
	 * @param params 构造参数
	 * @return 获取该对象类型的例化映射器
	 */
	public static <E> AnnotationMapper<E> getInstance(Class<E> clazz, AnnotationMetadata<E> metadata, PersisterSet persisters, Object... params) {
		if (Object.class == clazz) return null;
		synchronized (_CacheMapper) {
			AnnotationMapper<E> mapper = (AnnotationMapper<E>) _CacheMapper.get(clazz);
			// A cached mapper is reused only when persisters, params and metadata are the very
			// same references; no cached mapper or any difference yields a fresh, uncached mapper,
			// so the cache keeps only the default mapper for the class.
			if (null == mapper
					|| persisters != mapper.m_Persisters 
					|| params != mapper.m_Parameters 
					|| metadata != mapper.m_Metadata) {
				// Calling with no trailing arguments passes a new zero-length array, which is
				// never the same reference as the cached default's null parameters, so such a call
				// always builds a fresh mapper.
				mapper = new AnnotationMapper<E>(metadata, persisters, params);
			}
			return mapper;
		}
	}
	
    /**
     * Parameter-type list used to look up a public constructor that takes a single String.
     */
    static final Class<?>[] m_StringTypes = new Class<?>[]{String.class};
	/**
	 * Converts one non-null value to a Variant, choosing by the field's Metatype, or by the
	 * value's own class when field is null, as for array elements without a declared component.
	 * Branches are tried in order: base types, ID, KEY, ARRAY_ID, ARRAY, base-typed arrays and
	 * typed collections, a mapper into a child record, and finally an untyped collection. When
	 * none fits, a MappingException is thrown.
	 */
	Variant toVariant(Object val, FieldItem field, Mapped mapped) {
    	Metatype type = null==field ? Metatype.valueOf(val.getClass()) 
    			: field.getType();
    	Class<?> baseType = type.getBaseTypeClass();
		if (null!=baseType) {
			// A value of another class in a String-typed field is stored as its text only if the
			// field's class is a base type or has a public String constructor, so the reverse
			// mapping can rebuild it; otherwise mapping fails.
			if (val.getClass()!=baseType && String.class==baseType) {
				if (null!=field) {
					Class<?> clazz = field.getClazz();
					if (Metatype.isBaseType(clazz)) {
						return Variant.valueOf(val.toString(), type);
					} else {
						try {
							Constructor<?> constructor = clazz.getConstructor(m_StringTypes);
							if (null!=constructor) {
								return Variant.valueOf(val.toString(), type);
							}
						} catch (NoSuchMethodException e) {
						}
					}
				}
				throw new MappingException((null==field?"":field.getName())
						+" 无法映射："+val.getClass().toString()+"=>"+type);
			} else {
				return Variant.valueOf(val, type);
			}
		} else if (Metatype.ID==type) {
            // An ID field stores the persistence uuid, so the value must be Persistent and have a
            // non-null uuid.
            String id;
            if (val instanceof Persistent) {
            	id = ((Persistent) val).getPersistenceId().getUuid();
            } else {
            	id = null;
            }
            if (null==id)
	            throw new MappingException(val+" 未能获取对象的ID，映射无法完成");
	        return Variant.valueOf(id);
		} else if (Metatype.KEY==type) {
			// Keys accept UniteId or String, Long, Integer and Short values, all stored as text;
			// for example a Long 42 becomes "42".
			String id;
			if (val instanceof UniteId) {
				id = ((UniteId)val).toString();
			} else if (val instanceof String || val instanceof Long || val instanceof Integer || val instanceof Short) {
				id = val.toString();
			} else {
				throw new MappingException("未能确定其作为对象主键："+val);
			}
			return Variant.valueOf(id);
		} else if (Metatype.ARRAY_ID==type) {
			// Null elements stay null in the id array; every non-null element must be Persistent
			// with a uuid, or the whole mapping fails.
			Collection<?> coll;
			if (val instanceof Collection) {
				coll = (Collection<?>) val;
			} else 
				coll = Arrays.asList((Object[]) val);
            String[] idList = new String[coll.size()];
            int i = 0;
            for (Iterator<?> it = coll.iterator();it.hasNext();) {
                Object o = it.next();
                if (null==o) {
                	idList[i] = null;
                } else {
                    String id = o instanceof Persistent ? ((Persistent)o).getPersistenceId().getUuid() : null;
                    if (null==id) 
                        throw new MappingException(o+" 未能获取对象的ID，映射无法完成");
                    idList[i] = id;
            	}
                i++;
            }
            Variant var = Variant.arrayOf(idList);
            return var;
		} else if (Metatype.ARRAY==type) {
			// Empty collections and arrays become nil; otherwise each element goes into a child
			// ARRAY record under a null name.
			Collection<?> coll = null;
			if (val instanceof Collection) {
				coll = (Collection<?>) val;
				if (0==coll.size()) return Variant._nil;
			} else if (val.getClass().isArray()) {
				Object[] array = (Object[]) val;
				if (0==array.length) return Variant._nil;
				coll = Arrays.asList(array);
			}
			if (null!=coll) {
				Mapped child = mapped.createChildMapped(Metadata.ARRAY);
				Class<?> component = null;
				if (null!=field) component = field.getComponent();
				FieldComponent fc = null;
				for (Object o : coll) {
					Variant var;
					if (null==o) {
						var = Variant._nil;
					} else {
						Class<?> clazz = o.getClass();
						if (null!=component) {
							// The FieldComponent is rebuilt only when the element class changes
							// from the previous one; for elements of classes A, A, B, two are
							// built.
							if (null==fc || fc.getClazz()!=clazz)
								fc = new FieldComponent(field, clazz);
							var = toVariant(o, fc, child);
						} else if (Metatype.isBaseType(clazz)) {
							var = new Variant(o, true);
						} else {
							var = toVariant(o, null, child);
						}
					}
					child.put(null, var);
				}
				return Variant.valueOf(child, Metatype.MAPPED);
			}
		}
		// Base-typed arrays are stored as they are; collections whose field type is a short, int,
		// long, String or Date array are copied into an array of that element type first.
		if (val.getClass().isArray() && type.isBaseArrayType()) {
			return Variant.arrayOf(val);
		} else if (val instanceof Collection) {
			Collection<?> coll = (Collection<?>) val;
			Object arrayObj = null;
			if (Metatype.ARRAY_INT16==type) {
				short[] array = new short[coll.size()];
				int i = 0;
				// Each element is unboxed, so the collection must contain only Short values.
				for (Iterator<Short> it = (Iterator<Short>) coll.iterator();it.hasNext();) {
					Short s = it.next();
					array[i++] = s.shortValue();
				}
				arrayObj = array;
			} else if (Metatype.ARRAY_INT32==type) {
				int[] array = new int[coll.size()];
				int i = 0;
				for (Iterator<Integer> it = (Iterator<Integer>) coll.iterator();it.hasNext();) {
					Integer s = it.next();
					array[i++] = s;
				}
				arrayObj = array;
			} else if (Metatype.ARRAY_INT64==type) {
				long[] array = new long[coll.size()];
				int i = 0;
				for (Iterator<Long> it = (Iterator<Long>) coll.iterator();it.hasNext();) {
					Long s = it.next();
					array[i++] = s;
				}
				arrayObj = array;
			} else if (Metatype.ARRAY_STRING==type) {
				String[] array = new String[coll.size()];
				// toArray fills the pre-sized array, so every element must be a String or the copy
				// fails.
				coll.toArray(array);
				arrayObj = array;
			} else if (Metatype.ARRAY_DATE==type) {
				Date[] array = new Date[coll.size()];
				coll.toArray(array);
				arrayObj = array;
			}
			if (null!=arrayObj)
				return Variant.arrayOf(arrayObj);
		}
		// 最后尝试获取映射器
		Mapper<Object> mapper = null;
		try {
			mapper = (Mapper<Object>) getMapper(val.getClass(), true);
		} catch (UnspecifiedResource e) {
			if (_DebugEnabled) _Logger.debug(Misc.printStackTrace(e));
		}

		if (null==mapper && null!=field) {
			if (null!=m_Persisters) {
				MapperSet mappers = m_Persisters.getMappers();
				if (null!=mappers)
					mapper = (Mapper<Object>) mappers.getMapper(field.getType().getName());
				else if (_DebugEnabled)
					_Logger.debug("m_Persisters.getMappers() is null!");
			}
			if (null==mapper) {
				Class<?> classRef = field.getClassRef();
				if (null==classRef) classRef = field.getClazz(); 
				try {
					mapper = (Mapper<Object>) getMapper(classRef, true);
				} catch (UnspecifiedResource e) {
					if (_DebugEnabled) _Logger.debug(Misc.printStackTrace(e));
				}
			}
		}
		if (null!=mapper) {
			Metadata md = mapper.getMetadata();
			// When the mapper has no metadata, the value class's annotation metadata names the
			// child record.
			if (null==md)
				md = AnnotationMetadata.getInstance(val.getClass());
			Mapped child = mapped.createChildMapped(md);
			mapper.toMapped(val, child);
			return Variant.valueOf(child, Metatype.MAPPED);
		} else if (val instanceof Collection) {
			// An untyped collection with no mapper becomes a child array record, converting
			// elements as the ARRAY branch does without a component type.
			Collection<?> coll = (Collection<?>) val;
			Mapped child = mapped.createChildMapped(Metadata.ARRAY);
			for (Object o : coll) {
				Variant var;
				if (null==o) {
					var = Variant._nil;
				} else {
					Class<?> clazz = o.getClass();
					if (Metatype.isBaseType(clazz)) {
						var = new Variant(o, true);
					} else {
						var = toVariant(o, null, child);
					}
				}
				child.put(null, var);
			}
			return Variant.valueOf(child, Metatype.MAPPED);
		}
		throw new MappingException(val.getClass().toString()+" 无合适映射器至 "+(null==field ? "":field.getName())+"/"+mapped.getMetadata());
	}
	
	/**
	 * Converts a Variant to a value of clazz: null or NULL gives null, a MAPPED record is decoded
	 * by a sub-mapper resolved from its metadata and the target class, and other types are
	 * converted to the Metatype of clazz.
	 */
	Object fromVariant(Variant var, Class<?> clazz, Class<?> classRef) {
		if (null==var || Metatype.NULL==var.getType()) return null;
		Metatype type = var.getType();
		if (Metatype.MAPPED==type) {
			Mapped mapped = (Mapped) var.getObject();
			if (null==mapped) return null;
			Mapper<?> subMapper = getMapper(mapped.getMetadata(), clazz);
			if (null==subMapper) 
				throw new MappingException("未能获取子对象的映射器 "+clazz);
			Object subObject = subMapper.fromMapped(mapped);
			return subObject;
		} else {
			Metatype needType = Metatype.valueOf(clazz);
			if (needType!=type) {
				if (Metatype.STRING==type) {
					String string = var.getString();
					// A null string is still converted for short, int and long targets; for every
					// other target it yields null.
					if (null==string) {
						if (Metatype.INT16==needType
							|| Metatype.INT32==needType
							|| Metatype.INT64==needType) {
							return var.convert(needType).getObject();
						}
						return null;
					} else {
						// A public String constructor of the target class is tried before Variant
						// conversion; for "42" into an Integer field, new Integer("42") is
						// returned. Without such a constructor the Variant conversion below runs.
						Constructor<?> constructor = null;
						try {
	                        constructor = clazz.getConstructor(m_StringTypes);
	                        Object obj = constructor.newInstance(string);
	                        return obj;
	                    } catch (NoSuchMethodException e) {
	                        if (_DebugEnabled)
	                        	_Logger.debug(Misc.printStackTrace(e, null).toString());
	                    } catch (InstantiationException e) {
	                        throw new MappingException(e);
	                    } catch (IllegalAccessException e) {
	                        throw new MappingException(e);
	                    } catch (InvocationTargetException e) {
	                        throw new MappingException(e);
	                    }
					}
				}
				var = var.convert(needType);
			}
			return var.getObject();
		}
	}
	
	/**
	 * Picks the concrete class for a field from the collation item's type. If that type differs
	 * from the field's, its name is tried with Class.forName, then against the cached annotation
	 * mappers; the result is used only when it is a subclass of the declared class, so a field
	 * declared Animal may resolve to a Dog, but never to an unrelated type.
	 */
	Class<?> getClazz(FieldItem field, Metaitem collation) {
		Class<?> clazz = field.getClazz();
		if (null==collation 
				|| collation.getType().equals(field.getType())) { 
			return clazz;
		} else {
			Class<?> classTry = null;
			try {
				classTry = Class.forName(collation.getType().getName());
			} catch (ClassNotFoundException e) {
				if (_InfoEnabled)
					_Logger.debug("Class.forName failed: "+collation.getType().getName());
				AnnotationMapper<?> mapper = getAnontationMapper(collation.getType());
				if (null!=mapper)
					classTry = mapper.getMetadata().getClazz();
			}
			if (null!=classTry && clazz.isAssignableFrom(classTry))
				return classTry;
			return clazz;
		}
	}
	
	/**
	 * Decodes one field's Variant by its classRef and declared class; var must not be null since
	 * isNull is called on it.
	 */
	Object fromVariant(Variant var, FieldItem field, Metadata collation) {
		Class<?> clazz = field.getClazz();
		Class<?> classRef = field.getClassRef();
		if (var.isNull()) return null;
		Metatype type = var.getType();
		// An array record built in memory reads back like the array a deserializer gives.
		if (Metatype.MAPPED==type && ((Mapped) var.getObject()).getMetadata().isArray()) {
			var = Variant.arrayOf(((Mapped) var.getObject()).properties());
			type = var.getType();
		}
		// ID references are fetched from the persister set; a null or empty id gives null, and a
		// missing persister set is an error.
		if (ReferenceId.class==classRef || ReferenceIdOptional.class==classRef) {
			String id = var.getString();
			if (null==id || 0==id.length()) return null;
			if (null==m_Persisters) {
				throw new MappingException("["+getMetadata().getName()+"."+field.name+"]"+"没有持久器集，不能找回关联对象"+"["+id+"]");
			}
			Object obj = m_Persisters.get(id);
			if (null==obj) {
				// A missing object is an error unless the reference is optional, in which case
				// only a warning is logged.
				if (ReferenceIdOptional.class!=classRef) { 
					throw new MappingException("未能找回关联对象"+"["+getMetadata().getName()+"."+field.name+"]"+"["+id+"]");
				} else if (_WarnEnabled) {
					StringBuilder sb;
					// Only the first miss of this mapper dumps metadata, constructor, parameters,
					// persister names and the current stack, hence the larger buffer; later misses
					// log just the message.
					if (m_Dumped) {
						sb = new StringBuilder(64);
					} else
						sb = new StringBuilder(4096);
					sb.append("未能找回关联对象"+"["+getMetadata().getName()+"."+field.name+"]"+"["+id+"]");
					if (!m_Dumped) {
						m_Dumped = true;
						sb.append("{metadata:");
						m_Metadata.toString(sb);
						sb.append(",constr:").append(m_Constructor);
						sb.append(",params:").append(m_Parameters);
						// The outer loop runs at most once: the inner loop drains the iterator and
						// break leaves, so it only serves to skip the persisters section when
						// there are no names.
						for (Iterator<String> it = m_Persisters.getNames();it.hasNext();) {
							boolean isFirst = true;
							sb.append(",persisters:{name:");
							sb.append(m_Persisters);
							sb.append(",set:[");
							while (it.hasNext()) {
								if (isFirst) isFirst = false; else sb.append(',');
								String n = it.next();
								Persister<?> p = m_Persisters.getPersister(n);
								sb.append(n).append(':');
								if (null!=p) sb.append(p);
							}
							sb.append(']');
							break;
						}
						sb.append("}\n");
						Misc.printStackTrace(Thread.currentThread(), sb);
					}
					_Logger.warn(sb.toString());
				}
			}
			return obj;
		} else {
			if (ReferenceIdArray.class==classRef) {
				// Each id is fetched in turn; ids with no stored object leave null entries. A List
				// field gets an ArrayList, any other field an array of its component type.
				String[] ids = var.getIdArray();
				if (null == m_Persisters) {
					throw new MappingException("不能反射ID引用对象，因为没有持久器集");
				}
				if (List.class.isAssignableFrom(clazz)) {
					List<Object> ls = new ArrayList<Object>(ids.length);
					for (String s : ids) {
						ls.add(m_Persisters.get(s));
					}
					return ls;
				} else {
					Object[] refArray = (Object[]) Array.newInstance(clazz.getComponentType(), ids.length);
					for(int i = 0; i < ids.length; i++) {
						refArray[i] = m_Persisters.get(ids[i]);
					}
					return refArray;
				}
			} else if (type.isBaseArrayType()) {
				// A List field receives the elements copied one by one into an ArrayList; any
				// other field receives the array object itself.
				if (List.class.isAssignableFrom(clazz)) {
					Object[] objects = var.getArray((Object[]) null);
					List<Object> ls = new ArrayList<Object>(objects.length);
					for (Object o : objects) {
						ls.add(o);
					}
					return ls;
				} else {
					return var.getObject();
				}
			} else if (Metatype.ARRAY==type) {
				// Elements may arrive as Variants or raw values; Mapped elements are decoded into
				// objects, all others are kept as they are.
				List<Object> array = null;
				Object[] items = var.getArray((Object[]) null);
				array = new ArrayList<Object>(items.length);
				for (int k = 0; k < items.length; k++) {
					Object obj = items[k];
					if (null==obj) {
						array.add(null);
					} else {
						if (obj instanceof Variant) {
							Variant v = (Variant) obj;
							obj = v.getObject();
						}
						if (obj instanceof Mapped) {
							Mapped mapped = (Mapped) obj;
							Mapper<?> subMapper = null;
							try {
								// The sub-mapper comes from the field's component, then the array
								// component type, then the record's own metadata; for a List field
								// getComponentType is null and that step returns null at once.
								subMapper = getMapper(field.getComponent(), true);
							} catch (UnspecifiedResource e) {
								_Logger.debug(field.getComponent().toString(), e);
							}
							if (null==subMapper) {
								try {
									subMapper = getMapper(clazz.getComponentType(), true);
								} catch (UnspecifiedResource e) {
									_Logger.debug(clazz.getComponentType().toString(), e);
								}
							}
							if (null==subMapper) {
								subMapper = getMapper(mapped.getMetadata());
							}
							if (null==subMapper) 
								throw new MappingException("未能获取数组中对象的映射器： "
										+clazz.getComponentType()+"/"+mapped.getMetadata()
										+"("+field+")"
										+"，请使用类似“@ResourceExt(component=xxx.class)”的注解指定数组项类型");
							obj = subMapper.fromMapped(mapped);
						}
						array.add(obj);
					}
				}
				if (null!=array) {
					// A List field receives the ArrayList itself and an Array field receives a new
					// Array around it; array fields get an array of their component type.
					if (List.class.isAssignableFrom(clazz))
						return array;
					else if (com.norsato.tern.util.Array.class.isAssignableFrom(clazz))
						return new com.norsato.tern.util.Array<Object>(array);
					Class<?> componentType = clazz.getComponentType();
					// For a non-array, non-list field the element type is taken from the first
					// item, or is Object when the array is empty or its first item is null.
					if (null==componentType)
						componentType = array.isEmpty() || null==array.get(0) ? Object.class : array.get(0).getClass();
					return array.toArray((Object[]) Array.newInstance(componentType, array.size()));
				}
			}
			try {
				// All other types fall through to the class-based conversion; an
				// IllegalArgumentException is rewrapped with the field's name.
				return fromVariant(var, clazz, classRef);
			} catch (IllegalArgumentException e) {
				throw new MappingException("反射属性异常："+field.getField().toString()+" => "+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Writes record values into the object's fields in metadata order. Fields absent from the
	 * record are left untouched, and a UniteId key is rebuilt with the type of the object's class.
	 * Markup values are registered on the record as the loop goes, so registration follows
	 * metadata order.
	 */
	void fromMapped(Mapped mapped, Object object, Metadata collation) {
		AnnotationMetadata<E> metadata = getMetadata();
		Metaitem key = metadata.key();
		for(int m=metadata.size(), i=0; i<m; i++) {
			FieldItem item = metadata.get(i);
			Object val = null;
			if (item.isResource()) {
				Variant var = mapped.get(item.getName());
				if (null!=var) {
					if (key==item && UniteId.class==item.getClazz()) {
						UniteId unid = UniteId.fixId(var.getString(), UniteId.getType(object.getClass()));
						val = unid;
					} else if (Reference.class==item.getClassRef()) {
						String number = var.getString();
						if (null!=number) {
							// Reference fields store a number under which an object was registered
							// on the record; an unresolved number is only logged and leaves the
							// value null.
							val = mapped.getReference(number);
							if (null==val) {
								_Logger.warn(object.getClass()+"."+item.name+" 未能找回内部引用的对象："+number);
							}
						}
					} else {
						val = fromVariant(var, item, collation);
					}
					// A null result is not written to final fields, optional ID references, arrays
					// or lists, so those keep the value the constructor gave them.
					if (null==val) {
						if (Modifier.isFinal(item.getField().getModifiers())) {
							if (_TraceEnabled)
								_Logger.trace("忽略final属性'"+object.getClass()+"."+item.name+"'置null操作！");
							continue;
						} else if (ReferenceIdOptional.class==item.getClassRef()) {
							if (_TraceEnabled)
								_Logger.trace("忽略可选ID引用属性'"+object.getClass()+"."+item.name+"'置null操作！");
							continue;
						} else if (item.getClazz().isArray() || List.class.isAssignableFrom(item.getClazz())) {
							if (_TraceEnabled)
								_Logger.trace("忽略数组/列表属性'"+object.getClass()+"."+item.name+"'置null操作！");
							continue;
						}
					}
					try {
						item.getField().set(object, val);
					} catch (IllegalAccessException e) {
						_Logger.error(Misc.printStackTrace(e, new StringBuilder("\t属性--> ")
								.append(object.getClass().getName())
								.append('.').append(item.getField().getName()))
							.toString());
						throw new MappingException(e);
					} catch (IllegalArgumentException e) {
						_Logger.error(Misc.printStackTrace(e, new StringBuilder("\t属性--> ")
								.append(object.getClass().getName())
								.append('.').append(item.getField().getName()))
							.toString());
						throw e;
					}
				} else if (_DebugEnabled) {
					_Logger.debug("忽略属性--> "+object.getClass().getName()+"."+item.getName());
				}
			}
			if (null!=item.getMarkup()) {
				// When nothing was read from the record, the field's current value is registered
				// instead, so a markup number always refers to what the object holds.
				if (null==val) {
                    try {
                        val = item.getField().get(object);
                    } catch (IllegalAccessException e) {
                        throw new MappingException(e);
                    } catch (IllegalArgumentException e) {
                        throw new MappingException(e);
                    }
                }
				mapped.setReference(item.getMarkup().number(), val);
			}
		}
	}	

	/**
	 * 对象主键，可能为null
	 * @return 根据@Key标注获取的元数据项
	 */
	public Metaitem getKey() {
		return m_Metadata.key();
	}
	
	/**
	 * @return 用于例化对象的构造器
	 */
	public Constructor<E> getConstructor() {
		return m_Constructor;
	}
	
	@Override
	public E fromMapped(Mapped mapped) {
		E object;
		try {
			// With no parameters, or when the resolved constructor takes none, the no-argument
			// form is used; otherwise each parameter is passed as one argument, so parameters
			// {ctx} call a constructor taking one argument with ctx.
			if (null==m_Parameters||0==m_Constructor.getParameterTypes().length) {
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
		// 先设置对象本身，解决递归依赖问题
		if (null==mapped.getUpper()) mapped.setReference(null, object);
		fromMapped(mapped, object, mapped.getMetadata());
		// The listener is called after every field has been set, so it sees the fully populated
		// object.
		if (object instanceof AnontationListener) {
			AnontationListener al = (AnontationListener) object;
			al.onAnontationReflect(this, mapped);
		}
		return object;
	}
	
	@Override
	public void toMapped(E object, Mapped mapped) {
		// 先设置对象本身，解决递归依赖问题
		if (null==mapped.getUpper()) mapped.setReference(null, object);
		AnnotationMetadata<E> metadata = getMetadata();
		for(int m=metadata.size(), i=0; i<m; i++) {
			FieldItem item = metadata.get(i);
			Object val;
			try {
				val = item.getField().get(object);
			} catch (IllegalAccessException e) {
				throw new MappingException(e);
			} catch (IllegalArgumentException e) {
				throw new MappingException(e);
			}
			if (null == val) {
				mapped.put(item.getName(), Variant._nil);
			} else {
				// Reference fields are wrapped as they are instead of converted; other
				// non-resource fields are not written, though a markup is still registered for
				// them.
				if (Reference.class == item.getClassRef()) {
					mapped.put(item.getName(), new Variant(val, true));
				} else if (item.isResource()) {
					mapped.put(item.getName(), toVariant(val, item, mapped));
				}
				// A null field value registers no markup, unlike the reverse mapping, which
				// registers the field's current value.
				if (null!=item.getMarkup()) {
					mapped.setReference(item.getMarkup().number(), val);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public AnnotationMetadata<E> getMetadata() {
		return (AnnotationMetadata<E>) m_Metadata;
	}
	
	@Override
	protected Persistent getPersistent(String id) {
		// Requires a persister set; nothing here guards against a null m_Persisters.
		return m_Persisters.get(id);
	}
	
	/**
	 * On first call with persisters, a private SimpleMapperSet is filled with the persisters'
	 * mappers and kept; without either, null is returned.
	 */
	@Override
	public MapperSet getMappers() {
		MapperSet mappers = m_Mappers;
		if (null==mappers && null!=m_Persisters) {
			mappers = new SimpleMapperSet();
			mappers.regsiterAll(m_Persisters.getMappers());
			m_Mappers = mappers;
		}
		return mappers;
	}

	/**
	 * Searches this mapper's set, then the persisters, and never creates a mapper.
	 */
	@Override
	protected Mapper<?> getMapper(Class<?> clazz) {
	    MapperSet mappers = m_Mappers;
	    if (null!=mappers) {
            Mapper<?> mapper = mappers.getMapper(clazz);
            if (null != mapper) return mapper;
	    }
	    if (null!=m_Persisters) {
	    	return m_Persisters.getMapper(clazz);
	    }
	    return null;
	}

	@Override
	public Mapper<?> getMapper(String name) {
		MapperSet mappers = m_Mappers;
		if (null!=mappers) { 
	        Mapper<?> mapper = mappers.getMapper(name);
	        if (null != mapper) return mapper;
		}
		if (null!=m_Persisters) {
			mappers = m_Persisters.getMappers();
			Mapper<?> mapper = mappers.getMapper(name);
	        if (null != mapper) return mapper;	
		}
		Mapper<?> mapper = getAnontationMapper(name);
        return mapper;
	}

	@Override
	protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
		Mapper<?> mapper = null;
		MapperSet mappers = m_Mappers;
		if (null!=mappers) {
			if (null!=type) {
				mapper = mappers.getMapper(type.getName());
		        if (null != mapper) return mapper;
			}
	        if (null!=clazz) {
	            mapper = mappers.getMapper(clazz);
	            if (null != mapper) return mapper;
	        }
	    }
	    if (null!=m_Persisters) {
	    	if (null!=type) {
	    		mappers = m_Persisters.getMappers();
		    	mapper = mappers.getMapper(type.getName());
		    	if (null!=mapper) return mapper;
	    	}
	    	if (null!=clazz) {
	    		mapper = m_Persisters.getMapper(clazz);
		    	if (null!=mapper) return mapper;
	    	}
	    }
	    if (_DebugEnabled)
	    	_Logger.debug("未能找到‘"+type+"’的映射器，尝试使用注解的类型："+clazz);
	    mapper = getInstance(clazz, m_Persisters, m_Parameters);
	    return mapper;
	}
	
	/**
	 * Same search by class only; a null class gives null, and without allowCreate a class found in
	 * neither set also gives null.
	 */
	public <T> Mapper<T> getMapper(Class<T> clazz, boolean allowCreate) {
		if (null==clazz) return null;
		MapperSet mappers = m_Mappers;
		if (null!=mappers) {
            Mapper<T> mapper = mappers.getMapper(clazz);
            if (null != mapper) return mapper;
	    }
	    if (null!=m_Persisters) {
	    	Mapper<T> mapper = m_Persisters.getMapper(clazz);
	    	if (null!=mapper) return mapper;
	    }
	    if (allowCreate) {
			Mapper<T> mapper = getInstance(clazz, m_Persisters, m_Parameters);
	    	return mapper;
	    }
	    return null;
	}
	
	public AnnotationMapper<?> getAnontationMapper(Metatype type) {
		// A null type gives null; otherwise the search runs on the type's name.
		if (null==type) return null;
		return getAnontationMapper(type.getName());
	}
	
	public AnnotationMapper<?> getAnontationMapper(String name) {
		// Scans a copy of the static cache taken under its lock. A mapper found under another
		// persister set is rebound to this mapper's persisters.
		Set<Map.Entry<Class<?>, AnnotationMapper<?>>> entrys;
		synchronized (_CacheMapper) {
			entrys = new HashMap<Class<?>, AnnotationMapper<?>>(_CacheMapper).entrySet();
		}
	    for(java.util.Iterator<Map.Entry<Class<?>, AnnotationMapper<?>>> it = entrys.iterator();it.hasNext();) {
	    	Map.Entry<Class<?>, AnnotationMapper<?>> e = (Map.Entry<Class<?>, AnnotationMapper<?>>) it.next();
	    	AnnotationMapper<?> mapper = e.getValue();
	    	// Matches by metadata name; when several cached mappers share a name, the first in the
	    	// copy's unspecified iteration order wins. name must not be null.
	    	if (name.equals(mapper.getMetadata().getName())) {
	    		if (null!=m_Persisters&& mapper.m_Persisters!=m_Persisters) {
	    			mapper = new AnnotationMapper<>(mapper, m_Persisters, null);
	    		}
	    		return mapper;	
	    	}
	    }
	    return null;
	}
	
	/**
	 * 复制映射器，但是元数据和构造参数都仍是共用
	 * @param mappers 其使用的映射器集合
	 * @return 更换属性后的新映射器
	 */
	public AnnotationMapper<E> clone(MapperSet mappers) {
		// Builds a new uncached mapper, resolving its constructor again, with this mapper's
		// metadata, persisters and parameters, and attaches the given mapper set.
		AnnotationMapper<E> n = new AnnotationMapper<E>(this, m_Persisters, m_Parameters);
		n.setMappers(mappers);
		return n;
	}
	
	/**
	 * 复制映射器，但是以新名称复制了元数据
	 * @param name 差分的新名称
	 * @param mappers 其使用的映射器集合
	 * @return 更换属性后的新映射器
	 */
	public AnnotationMapper<E> clone(String name, MapperSet mappers) {
		if (getMetadata().equals(name)) return clone(mappers);
		// The metadata is copied under the new name, and the result is not cached, so
		// getAnontationMapper cannot find it by that name.
		AnnotationMapper<E> n = new AnnotationMapper<E>(getMetadata().cloneTo(name), m_Persisters, m_Parameters);
		n.setMappers(mappers);
		return n;
	}
	
	/**
	 * Holds one default mapper per class, with no persisters and no parameters; all access is
	 * synchronized on the map itself.
	 */
	static final Map<Class<?>, AnnotationMapper<?>> _CacheMapper = new HashMap<Class<?>, AnnotationMapper<?>>();
	/**
	 * May be null; ID references then cannot be resolved and the nested-mapper search skips this
	 * step.
	 */
	final PersisterSet m_Persisters;
	/**
	 * Null means the instance is always built with the no-argument constructor.
	 */
	final Object[] m_Parameters;
	final Constructor<E> m_Constructor;

	/**
	 * Set after the first optional-reference miss has been dumped in full; later misses by this
	 * mapper log only their message.
	 */
	boolean m_Dumped;
}
