/*
 * Derives bean metadata from a class's declared public getters, pairing each with a same-class
 * setter that takes the getter's return type, and caches one instance per class. The constructor
 * turns getter names into lower-camel item names and marks the item named like Metaitem.ID_INT as
 * key. It sorts the items by Metaitem.COMP_NAME so that find() can binary-search them. Renamed
 * copies made by cloneTo share the items and key of the cached instance and are not cached.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.annotation.UnspecifiedResource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 该对象生成基于javabean的getter/setter方式的元数据
 */
public class GSetterMetadata<E> extends Metadata {

	static final Map<Class<?>, GSetterMetadata<?>> _Cache = new HashMap<Class<?>, GSetterMetadata<?>>();

	final Class<E> m_Clazz;

	final GSetterItem[] m_Items;

	final Metaitem m_Key;

	@SuppressWarnings("unchecked")
	public static <E> GSetterMetadata<E> getInstance(Class<E> clazz) {
		// A class whose simple name cannot be resolved, or that has no qualifying getter, raises
		// UnspecifiedResource before the put, so it is never cached and each call retries.
		GSetterMetadata<?> m = null;
		synchronized (_Cache) {
			m = _Cache.get(clazz);
			if (m == null) {
				String name;
				try {
					name = Metatype.getSimpleName(clazz);
				} catch (Throwable e) {
					throw new UnspecifiedResource(clazz.getName() + "类"
							+ "没有任何getter/setter方法");
				}
				m = new GSetterMetadata<E>(clazz, name);
				_Cache.put(clazz, m);
			}
		}
		return (GSetterMetadata<E>) (m);
	}

	/**
	 * @param clazz
	 * @param name
	 *            名称，唯一标志名称为null或空时将覆盖getInstance(clazz)
	 * @return
	 */
	public static <E> GSetterMetadata<E> getInstance(Class<E> clazz,
													 String name) {
		GSetterMetadata<E> am = getInstance(clazz);
		// A null or empty name, or one equal to the current name, returns the cached instance; any
		// other name gives a new renamed copy on each call.
		if (name != null && name.length() > 0 && !name.equals(am.getName())) {
			am = am.cloneTo(name);
		}
		return (am);
	}

	private GSetterMetadata(Class<E> clazz, String name) {
		super(name == null ? Metatype.getSimpleName(clazz) : name);
		// Only declared methods are scanned, so inherited getters are ignored; only public instance
		// methods named "get" plus a name and taking no parameters count.
		Method[] methods = clazz.getDeclaredMethods();
		ArrayList<GSetterItem> items = new ArrayList<GSetterItem>(
				methods.length);
		Metaitem key = Metaitem.NONE;
		for (Method m : methods) {
			name = m.getName();
			if (!name.startsWith("get") || name.length() == 3 || m.getParameterCount() != 0
					|| !Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			name = name.substring(3);
			Class<?> rt = m.getReturnType();
			Method setter;
			try {
				// The setter is looked up among declared methods only, with a parameter of exactly
				// the getter's return type; without one, the item is kept with a null setter, and
				// GSetterMapper.fromMapped skips it.
				setter = clazz
						.getDeclaredMethod("set" + name, new Class<?>[]{rt});
			} catch (NoSuchMethodException e) {
				setter = null;
				Mapper._Logger.warn("Not find setter:" + name);
			}
			// Lowercases the first letter, for example getUserName -> userName.
			char first = name.charAt(0);
			if (first >= 'A' && first <= 'Z') {
				first += ('a' - 'A');
				// Only ASCII A-Z is lowered, and only the first letter, so getURL gives uRL.
				name = first + name.substring(1);
			}

			/**
			 * 如存在id，采用该项为主键
			 */
			if (name.equals(Metaitem.ID_INT.getName())) {
				key = Metaitem.ID_INT;
			}
			items.add(new GSetterItem(Metatype.valueOf(rt), name, m, setter));
		}
		// A class with no qualifying getter fails here, before anything is cached.
		if (items.size() == 0) {
			throw new UnspecifiedResource(clazz.getName()
					+ "类没有任何public的getter/setter方法");
		}
		m_Clazz = clazz;
		m_Key = key;
		m_Items = items.toArray(new GSetterItem[items.size()]);
		// find() depends on this order.
		Arrays.sort(m_Items, Metaitem.COMP_NAME);
	}

	private GSetterMetadata(GSetterMetadata<E> original, String name) {
		super(name);
		m_Clazz = original.m_Clazz;
		m_Items = original.m_Items;
		m_Key = original.m_Key;
	}

	public GSetterMetadata<E> cloneTo(String name) {
		return new GSetterMetadata<E>(this, name);
	}

	public Class<E> getClazz() {
		return m_Clazz;
	}

	@Override
	public Metaitem get(int index) {
		return m_Items[index];
	}

	@Override
	public int size() {
		return m_Items.length;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by name only: another Metadata matches on getName() and any other object on
		// its toString(), so a copy renamed by cloneTo no longer equals the original.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof Metadata) {
			return getName().equals(((Metadata) obj).getName());
		}
		return getName().equals(obj.toString());
	}

	@Override
	public Metaitem get(String name) {
		int idx = find(name);
		return idx < 0 ? null : m_Items[idx];
	}

	@Override
	public Metaitem key() {
		return m_Key;
	}

	@Override
	public int find(String name) {
		// Binary search over the sorted items with a case-insensitive comparison; returns -1 when
		// the name is absent, which get(String) turns into null.
		int low = 0;
		int high = size() - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			int cmp = get(mid).name.compareToIgnoreCase(name);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}
		return -1;
	}

	/**
	 * getter/setter项
	 */
	public static class GSetterItem extends Metaitem {

		/**
		 * Set for every item built by GSetterMetadata's constructor, while m_Setter may be null.
		 */
		final Method m_Getter;

		final Method m_Setter;

		protected GSetterItem(Metatype type, String name, Method getter,
							  Method setter) {
			super(type, name);
			this.m_Getter = getter;
			this.m_Setter = setter;
		}

		public Method getter() {
			return m_Getter;
		}

		public Method setter() {
			return m_Setter;
		}
	}
}
