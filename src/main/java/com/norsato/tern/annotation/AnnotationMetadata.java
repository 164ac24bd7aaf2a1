/*
 * Builds, per class, a name-sorted table of fields that carry @ResourceExt, @Resource or @Markup,
 * and caches it in a shared map keyed by class. Each such field becomes a FieldItem with a derived
 * name and a Metatype. getInstance(Class) builds and stores the cached table under a lock on that
 * map. The filter and name overloads start from that cached table and return new, uncached
 * instances that share its class and may drop, replace or rename items. The first field typed
 * PersistenceId becomes the key, and find binary-searches the sorted array by name.
 */
package com.norsato.tern.annotation;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persister;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * 解析并缓存类型的注释实例。
 * @see Resource
 */
public class AnnotationMetadata<E> extends Metadata {
	/**
	 * Every read and write of this map in getInstance(Class) happens inside synchronized(_Cache).
	 */
	static final Map<Class<?>, AnnotationMetadata<?>> _Cache = new HashMap<Class<?>, AnnotationMetadata<?>>();

	/**
	 * Filter callback for the filtering overload: return the item to keep, or a replacement for
	 * it, or null to drop it.
	 */
	public static interface FieldFilter {
		FieldItem onAccept(FieldItem field);
	}
	/**
	 * 获取指定类型的注释缓存实例。
	 */
	@SuppressWarnings("unchecked")
	public static <E> AnnotationMetadata<E> getInstance(final Class<E> clazz) {
		AnnotationMetadata<E> am = null;
		// Lookup and insert share one lock, so two threads cannot build and store separate
		// instances for the same class.
		synchronized (_Cache) {
			am = (AnnotationMetadata<E>) _Cache.get(clazz);
			if(am == null){
				String name = null;
				// Any Throwable thrown while reading the simple name, Errors included, is reported
				// as UnspecifiedResource for the class.
				try {
					name = Metatype.getSimpleName(clazz);
				} catch (Throwable th) {
					throw new UnspecifiedResource(clazz);
				}
				am = new AnnotationMetadata<E>(clazz, name);
				_Cache.put(clazz, am);
			}
		}
		return am;
	}
	
	public static <E> AnnotationMetadata<E> getInstance(final Class<E> clazz, final FieldFilter filter){
		AnnotationMetadata<E> am = getInstance(clazz);
		// A null filter returns the cached instance itself; otherwise the result is a fresh,
		// uncached instance that keeps the cached name.
		if (filter != null) {
			am = new AnnotationMetadata<E>(am, am.getName(), filter);
		}
		return am;
	}
	/**
	 * 获取指定类型的注释实例，并且指定其metadata元数据名称，默认情况类名称为metadata名称。
	 */
	public static <E> AnnotationMetadata<E> getInstance(final Class<E> clazz, final String name) {
		AnnotationMetadata<E> am = getInstance(clazz);
		// A null, empty or equal name returns the cached instance; any other name gives an
		// uncached copy that shares the same item array.
		if (name != null && name.length() > 0 && !name.equals(am.getName())) {
			am = am.cloneTo(name);
		}
		return am;
	}

	final Class<E> m_Class;
	final FieldItem m_KeyField;
	final FieldItem[] m_Items;
	
	private AnnotationMetadata(final Class<E> clazz, final String name) {
		super(name != null ? name : Metatype.getSimpleName(clazz));

		FieldItem key = null;
		final List<FieldItem> items = new ArrayList<FieldItem>();
		// Walks from clazz up the superclass chain, but only moves past a class annotated
		// @Inherited, so without it only clazz's own fields are read.
		for (Class<?> cla = clazz; cla != null; cla = cla.getSuperclass()) {
			final Field[] fields = cla.getDeclaredFields();
			for (final Field field : fields) {
				final FieldItem item = FieldItem.valueOf(field);
				if (item == null) {
					continue;
				} else if (cla != clazz) {
					// 子类覆盖的父类字段需要排除
					boolean overrested = false;
					// A superclass field whose mapped name already appears from a subclass is
					// skipped, so the subclass wins; the match uses the derived name, not the Java
					// field name.
					for(int i = items.size() - 1; i >= 0; --i){
						final FieldItem exist = items.get(i);
						if(exist.name.equals(item.name)){
							overrested = true;
							if(Persister._DebugEnabled){
								Mapper._Logger.debug(new StringBuilder(cla.getName()).append('.').append(item.name).append('(').append(field.getType()).append(")已被子类所覆盖！").toString());
							}
							break;
						}
					}
					if(overrested){
						continue ;
					}
				}

				// Made accessible so private fields can be read and written through reflection
				// later.
				field.setAccessible(true);

				items.add(item);

				// Only the first PersistenceId field becomes the key; subclass fields are scanned
				// first, so a subclass key wins over an inherited one.
				if ((key == null) && (PersistenceId.class == item.getClassRef())) {
					key = item;
				}
			}

			if(!cla.isAnnotationPresent(Inherited.class)){
				break ;
			}
		}
		// A class with no annotated fields in the scanned classes is rejected.
		if(items.size() == 0){
			throw new UnspecifiedResource(clazz);
		}
		
		m_Class = clazz;
		m_KeyField = key;
		m_Items = items.toArray(new FieldItem[items.size()]);
		// Sorting is what lets find binary-search by name.
		Arrays.sort(m_Items, Metaitem.COMP_NAME);
	}
	private AnnotationMetadata(final AnnotationMetadata<E> original, final String name, final FieldFilter filter){
		super(name);

		m_Class = original.m_Class;
			
		if (filter != null){			
			final ArrayList<FieldItem> fields = new ArrayList<FieldItem>(original.m_Items.length);
			for(FieldItem f : original.m_Items){
				f = filter.onAccept(f);
				if(f != null){
					fields.add(f);
				}
			}
			m_Items = fields.toArray(new FieldItem[fields.size()]);
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
			// The key survives only if looking up its name in the filtered array returns that very
			// item; if the filter dropped or replaced it, the copy has no key. get reads m_Items,
			// so this check must come after the array is assigned.
			if ((original.m_KeyField == null) || (get(original.m_KeyField.getName()) == original.m_KeyField)){
				m_KeyField = original.m_KeyField;
			} else {
				m_KeyField = null;
			}
		}else{
			// Without a filter the item array is shared with the original rather than copied.
			m_Items = original.m_Items;
			m_KeyField = original.m_KeyField;
		}
	}
	
	public AnnotationMetadata<E> cloneTo(final String name) {
		return new AnnotationMetadata<E>(this, name, null);
	}

	public Class<E> getClazz() {
		return m_Class;
	}

	/**
	 * @see Metaitem
	 */
	public static class FieldItem extends Metaitem {
		public Class<?> getClazz() {
			return m_Field.getType();
		}

		public Class<?> getClassRef() {
			// @ResourceExt takes precedence over @Resource; a field with only @Markup returns
			// null.
			return m_ResourceExt != null ? m_ResourceExt.type() : m_Resource != null ? m_Resource.type() : null;
		}
		public Class<?> getComponent(){
			return m_ResourceExt == null ? null : m_ResourceExt.component();
		}
		public Field getField() {
			return m_Field;
		}

		public Markup getMarkup() {
			return m_Markup;
		}

		public boolean isResource() {
			return m_ResourceExt != null || m_Resource != null;
		}
		/**
		 * 根据字段上的<code>@ResourceExt</code>、<code>@Resource</code>或<code>@Markup</code>注解生成字段项，
		 * 没有这些注解时返回null。
		 */
		public static FieldItem valueOf(final Field field) {
			Class<?> classRef = null;
			String name = null;
			Resource resource = null;
			final Markup markup = field.getAnnotation(Markup.class);
			final ResourceExt resourceExt = field.getAnnotation(ResourceExt.class);
			
			// @ResourceExt is checked first; when it is present, any @Resource on the same field
			// is ignored.
			if (resourceExt == null) {
				resource = field.getAnnotation(Resource.class);
				if (resource != null) {
					classRef = resource.type();
					name = resource.name();
				} else if(markup == null) {
					return null;
				}
			}else{
				classRef = resourceExt.type();
				name = resourceExt.name();
			}
			
			// An empty name falls back to the Java field name, stripping an m_ prefix and
			// lowercasing the next letter if it is A to Z: m_KeyField becomes keyField, m_id
			// becomes id, and a bare m_ stays as is.
			if(name == null || name.length() == 0){
				name = field.getName();
				if(name.length() > 2 && 'm' == name.charAt(0) && '_' == name.charAt(1)){
					final char[] names = name.toCharArray();
					if(names[2] >= 'A' && names[2] <='Z'){
						// Adding 32 turns an ASCII capital into its lowercase letter, for example
						// 'K' (75) into 'k' (107).
						names[2] += 32;
					}
					name = new String(names, 2, names.length - 2);
				}
			}
			// Markup names get a leading '!', so a field m_Code with only @Markup maps to !code.
			if(markup != null){
				name = new StringBuilder("!").append(name).toString();
			}
			
			Metatype type;
			// Marker classes select fixed metatypes. Otherwise an unset type is replaced by the
			// field's declared type before Metatype.valueOf; an unset type is null for a
			// Markup-only field or the Object.class default.
			if (ReferenceId.class == classRef || ReferenceIdOptional.class == classRef) {
				type = Metatype.ID;
			} else if (PersistenceId.class == classRef) {
				type = Metatype.KEY;
			} else if (ReferenceIdArray.class == classRef) {
				type = Metatype.ARRAY_ID;
			} else if (Reference.class == classRef) {
				type = Metatype.REFERENCE;
			} else {
				if (classRef == null || Object.class == classRef) {
					classRef = field.getType();
				}
				type = Metatype.valueOf(classRef);
			}
			
			final FieldItem item;
			// A Markup-only field goes through the Resource constructor with null, so isResource
			// reports false for it.
			if (resourceExt == null) {
				item = new FieldItem(type, name, field, resource);
			} else {
				item = new FieldItem(type, name, field, resourceExt);
			}
			item.m_Markup = markup;
			return item;
		}

		private final Field m_Field;
		private final Resource m_Resource;
		private final ResourceExt m_ResourceExt;
		private Markup m_Markup;
		
		protected FieldItem(final Metatype t, final String n, final Field f, final Resource r) {
			super(t, n);
			m_Field = f;
			m_Resource = r;
			m_ResourceExt = null;
		}

		protected FieldItem(final Metatype t, final String n, final Field f, final ResourceExt r) {
			super(t, n);
			m_Field = f;
			m_Resource = null;
			m_ResourceExt = r;
		}

	}
	/**
	 * 以<code>@ResourceExt</code>的component类型描述的组件字段项。
	 */
	public static class FieldComponent extends FieldItem{
		Class<?> m_Clazz;
		
		protected FieldComponent(final FieldItem fi, final Class<?> clazz){
			// Has no Field, so getField returns null. Its metatype comes from the @ResourceExt
			// component class, which getClassRef also reports.
			super(Metatype.valueOf(fi.getComponent()), fi.getName(), null, fi.m_ResourceExt);
			m_Clazz = clazz;
		}
		
		@Override
		public Class<?> getClassRef() {
			return getComponent();
		}
		
		@Override
		public Class<?> getClazz() {
			return m_Clazz;
		}
	}

	@Override
	public FieldItem get(int idx) {
		return m_Items[idx];
	}

	@Override
	public int size() {
		return m_Items.length;
	}
	@Override
	public boolean equals(Object obj) {
		// Equality is by metadata name only; a non-Metadata object is compared through its
		// toString, so a String equal to the name matches.
		if(this == obj){
			return true;
		}else if(obj instanceof Metadata){
			return getName().equals(((Metadata)obj).getName());
		}else{
			return getName().equals(obj.toString());
		}
	}

	@Override
	public FieldItem get(String name) {
		final int idx = find(name);
		return idx < 0 ? null : m_Items[idx];
	}

	@Override
	public FieldItem key() {
		return m_KeyField;
	}

	@Override
	public int find(String name) {
		// Binary search over the name-sorted items, comparing case-insensitively; it returns the
		// index, or -1 if the name is absent. With names [a, b, c], find("B") checks mid 1 and
		// returns 1.
		int low = 0, high = size() - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int cmp = get(mid).name.compareToIgnoreCase(name);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;
	}
}
