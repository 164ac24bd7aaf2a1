/*
 * Stores one Variant per metadata item in a list whose positions match the indexes that
 * Metadata.find returns, or appends unnamed elements when the metadata is an array. put picks the
 * slot, converts base values to the item's declared type, stores reference values as their
 * numbers, and passes mapped children to the onMetadataDetected hook. Reference numbers map to
 * objects in a registry that setReference and getReferenceNumber reach by following m_Upper to the
 * topmost container. The static fetchMetadatas walks a mapped tree depth-first to collect its
 * metadata.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * AbstractMapped provides the implementation of {@link Mapped}.
 * </p>
 * 
 */
public abstract class AbstractMapped implements Mapped {

	/**
	 * Shared zero-length arrays, one per element type, returned as empty results.
	 */
	public static final int[] NIL_ARRAY_INT = new int[0];

	public static final short[] NIL_ARRAY_SHORT = new short[0];

	public static final long[] NIL_ARRAY_LONG = new long[0];

	public static final Date[] NIL_ARRAY_DATE = new Date[0];

	public static final String[] NIL_ARRAY_STRING = new String[0];

	protected final Metadata m_Metadata;

	/**
	 * Slot i holds the value of metadata item i; a null slot means the property was never set.
	 */
	protected final ArrayList<Variant> m_Properties;

	/**
	 * Number-to-object registry, created on the first setReference call that stores something.
	 */
	protected Map<String, Object> m_References;

	/**
	 * Enclosing container; reference lookups and registrations are passed up to it.
	 */
	protected AbstractMapped m_Upper;

	protected AbstractMapped(Metadata metadata) {
		m_Metadata = metadata;
		m_Properties = new ArrayList<Variant>(metadata.size());
		init();
	}

	protected void onMetadataDetected(Mapped mapped, int field) {
	}

	protected boolean isArray() {
		return m_Metadata.isArray();
	}

	/**
	 * If the list already has one slot per item, each slot is reset to null in place; otherwise
	 * the list is cleared and refilled. For example, metadata of size 3 with 5 stored slots is
	 * cleared and gets 3 null slots.
	 */
	protected void init() {
		if (m_Properties.size() > 0) {
			if (m_Metadata.size() == m_Properties.size()) {
				for (int i = m_Properties.size() - 1; i >= 0; i--) {
					m_Properties.set(i, null);
				}
				return;
			}
			m_Properties.clear();
		}
		int size = m_Metadata.size();
		if (size > 0) {
			m_Properties.ensureCapacity(size);
			// After clear() the list is empty, so this appends exactly one null per metadata item.
			for (size -= m_Properties.size(); size-- > 0;) {
				m_Properties.add(null);
			}
			m_Properties.trimToSize();
		}
	}

	@Override
	public String getKey() {
		// Yields null when there is no key item, when the key is NONE, or when its slot is unset
		// or holds a null Variant.
		Metaitem key = getMetadata().key();
		if (key != null && Metaitem.NONE != key) {
			Variant var = get(key.getName());
			if (var != null && !var.isNull()) {
				return var.getString();
			}
		}
		return null;
	}
	
	@Override
	public String getVersion() {
		return null;
	}
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public Metadata getMetadata() {
		return m_Metadata;
	}

	@Override
	public Variant get(String name) {
		// Unknown names and unset slots both give null, so callers cannot tell them apart.
		int idx = m_Metadata.find(name);
		if (idx < 0) {
			return null;
		}
		return m_Properties.get(idx);
	}

	@Override
	public Variant put(String name, Variant value) {
		Variant old = null;
		TransientMetadata tm = null;
		Metaitem mi = null;
		int idx;
		if (isArray()) {
			// Array elements are positional: each put appends a _nil placeholder at the end and
			// fills it below.
			if (name != null) {
				throw new IllegalArgumentException("置入数据项不应该指定名称："
						+ name);
			}
			idx = m_Properties.size();
			m_Properties.add(Variant._nil);
		} else {
			if ((idx = m_Metadata.find(name)) < 0) {
				// Only transient metadata may grow; a new item is added for the name and a null
				// slot is inserted at the index it gets.
				if (!(m_Metadata instanceof TransientMetadata)) {
					throw new MappingException("没有属性项：" + name);
				}
				tm = (TransientMetadata) m_Metadata;
				Metatype type = value.getType();
				// For a mapped value the child's own metadata serves as the item type.
				if (Metatype.MAPPED == type) {
					type = ((Mapped) value.getObject()).getMetadata();
				}
				idx = tm.add(Metaitem.valueOf(type, name));
				m_Properties.add(idx, null);
			} else {
				old = m_Properties.get(idx);
			}
			// A null value empties the slot and returns the previous value without any type check.
			if (value == null) {
				m_Properties.set(idx, null);
				return old;
			}
			mi = m_Metadata.get(idx);
			if (!value.isNull() && mi != null
					&& Metatype.REFERENCE.equals(mi.getType())) {
				// A reference property holds the object's registered number as a string, not the
				// object itself.
				String number = getReferenceNumber(value.getObject());
				if (number == null) {
					throw new MappingException("未能找到引用对象的编号，若是注解方式映射请确认其是否加了@Markup注解："
							+ value.getObject());
				}
				m_Properties.set(idx, Variant.valueOf(number));
				return old;
			}
		}
		// ARRAY_NULL is stored as the shared _nil Variant.
		if (Metatype.ARRAY_NULL == value.getType()) {
			m_Properties.set(idx, Variant._nil);
		} else if (value.isNull() || value.isBaseType() || value.isBaseArray()) {
			// In array mode mi stays null, so the value keeps its own type.
			if (mi != null && !mi.getType().equals(value.getType())) {
				value = value.convert(mi.getType());
			}
			m_Properties.set(idx, value);
		} else if (Metatype.ARRAY == value.getType()) {
			m_Properties.set(idx, value);
		} else {
			Object obj = value.getObject();
			if (obj instanceof Mapped) {
				Mapped child = (Mapped) obj;
				m_Properties.set(idx, value);
				onMetadataDetected(child, idx);
			} else {
				throw new IllegalArgumentException(getMetadata().getName()
						+ (name == null ? "[" + idx + "]" : ("." + name))
						+ " 不支持的置入类型：" + obj.getClass().toString());
			}
		}
		return old;
	}

	@Override
	public List<Variant> properties() {
		return m_Properties;
	}

	public Variant get(int index) {
		return m_Properties.get(index);
	}

	@Override
	public String toString() {
		Metadata md = getMetadata();
		return md == null ? super.toString() : md.toString();
	}

	@Override
	public Mapped getUpper() {
		return m_Upper;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getReference(String number) {
		// The local registry is searched first, and only a container with no registry asks its
		// upper.
		Map<String, Object> references = m_References;
		if (references != null) {
			return references.get(number);
		}
		if (m_Upper != null) {
			return m_Upper.getReference(number);
		}
		return null;
	}

	public String getReferenceNumber(Object object) {
		if (m_Upper != null) {
			return m_Upper.getReferenceNumber(object);
		}
		Map<String, Object> references = m_References;
		if (references != null) {
			// Matches by identity, not equals, in a linear scan over the registry.
			for (Map.Entry<String, Object> e : references.entrySet()) {
				if (object == e.getValue()) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String setReference(String number, Object object) {
		// Delegation means only the topmost container's registry gets entries.
		if (m_Upper != null) {
			return m_Upper.setReference(number, object);
		}
		if (object == null) {
			return null;
		}
		if (!Misc.isEmpty(number)) {
			// An explicit number already in use throws rather than replacing the entry.
			Object exist = getReference(number);
			if (exist != null) {
				throw new IllegalStateException("已有相同编号的对象：" + number + "="
						+ object);
			}
		}
		Map<String, Object> references = m_References;
		if (Misc.isEmpty(number)) {
			// An object that is already registered keeps its existing number.
			number = getReferenceNumber(object);
			if (number != null) {
				return number;
			}
			// The default number is the class's simple name, so a second unnumbered object of one
			// class takes the number over from the first.
			number = Metatype.getSimpleName(object.getClass());
		}
		if (references == null) {
			references = new HashMap<String, Object>();
		}
		references.put(number, object);
		m_References = references;
		return number;
	}

	static public int fetchMetadatas(MetadataSet metadatas, Mapped mapped) {
		int count = 0;
		Variant v;
		Object vo;
		for (Object obj : mapped.properties()) {
			v = (Variant) obj;
			if (v == null) {
				continue;
			} else if (Metatype.ARRAY == v.getType()) {
				Object[] array = v.getArray((Object[]) null);
				for (int i = 0; i < array.length; i++) {
					vo = array[i];
					if (vo instanceof Variant) {
						vo = ((Variant) vo).getObject();
						if (vo instanceof Mapped) {
							Mapped m = (Mapped) vo;
							Metadata md = m.getMetadata();
							// The count rises only when put returns the very instance passed in.
							if (metadatas.put(md) == md) {
								count++;
							}
							// Nested metadata found in the child is counted too.
							count += fetchMetadatas(metadatas, m);
						}
					}
				}
			} else {
				vo = v.getObject();
				if (vo instanceof Mapped) {
					Mapped m = (Mapped) vo;
					Metadata md = m.getMetadata();
					if (metadatas.put(md) == md) {
						count++;
					}
					count += fetchMetadatas(metadatas, m);
				}
			}
		}
		return count;
	}

}
