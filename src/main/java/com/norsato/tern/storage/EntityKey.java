/*
 * Holds a storage key as one string, "namespace.id", plus the index of the delimiter that splits
 * it, so the namespace and the id are cut out on demand. Factory methods avoid doubling the
 * namespace when an id already starts with it. Null or empty input maps to a shared empty key.
 * Equality and hashing use the whole key string; the comparators order by the key or id text.
 */
package com.norsato.tern.storage;

import com.norsato.tern.UniqueKey;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 存储项主键：包括了命名空间
 * 
 */
public class EntityKey implements UniqueKey {
	/** 分隔符 */
	public static final char DELIMITER = '.';
	/** 删除标记 */
	public static final char MARK_DELETED = '\1';

	/** 按key比较 */
	public static final ComparatorExt<EntityKey, String> COMP_KEY = new ComparatorExt<EntityKey, String>() {
		@Override
		public int compareTo(EntityKey element, String key) {
			return element.getKey().compareTo(key);
		}

		@Override
		public int compare(EntityKey o1, EntityKey o2) {
			return o1.getKey().compareTo(o2.getKey());
		}
	};
	/** 按Id与String比较 */
	public static final ComparatorExt<EntityKey, String> COMP_ID = new ComparatorExt<EntityKey, String>() {
		// compareTo matches on the id alone, while compare orders whole keys.
		@Override
		public int compareTo(EntityKey element, String id) {
			return element.getId().compareTo(id);
		}

		@Override
		public int compare(EntityKey o1, EntityKey o2) {
			return o1.getKey().compareTo(o2.getKey());
		}
	};

	/**
	 * Shared empty key: an empty string with index 0, so both its namespace and its id are empty.
	 */
	protected static final EntityKey _nil = new EntityKey();

	private final String m_Key;
	/**
	 * Index of the delimiter in m_Key; the namespace is the text before it and the id the text
	 * after it.
	 */
	private final int m_Divided;

	protected EntityKey() {
		m_Key = "";
		m_Divided = 0;
	}

	/**
	 * The first '.' splits the key, so the namespace holds no '.' but the id may. A key that
	 * starts with '.' or has none is rejected. Example: "user.a.b" gives namespace "user" and id
	 * "a.b".
	 */
	protected EntityKey(String key) {
		m_Key = key;
		m_Divided = m_Key.indexOf(DELIMITER);
		if (m_Divided < 1) {
			throw new IllegalArgumentException("无效的key（没能找到命名空间分隔符'" + DELIMITER
					+ "'）：" + m_Key);
		}
	}

	protected EntityKey(String key, int divided) {
		m_Key = key;
		m_Divided = divided;
	}

	protected EntityKey(String namespace, String id) {
		assert namespace != null;
		// Example: "ns" and "42" give key "ns.42" with index 2.
		m_Divided = namespace.length();
		m_Key = namespace + DELIMITER + id;
	}

	/**
	 * 返回命名空间
	 * 
	 * @return
	 */
	public String getNamespace() {
		// An index of 0 counts as having no namespace.
		return m_Key.length() == 0 || m_Divided == 0 ? ""
				: m_Key.substring(0, m_Divided);
	}

	/**
	 * 返回主键值
	 * 
	 * @return
	 */
	public String getId() {
		return m_Key.length() == 0 ? m_Key : m_Key.substring(m_Divided + 1);
	}

	/**
	 * 返回key，即命名空间.id
	 */
	@Override
	public String getKey() {
		return m_Key;
	}

	/**
	 * 从key中获取
	 * 
	 * @param key
	 *            命名空间.id
	 * @return
	 */
	public static EntityKey valueOf(String key) {
		if (key == null || key.length() == 0)
			return _nil;
		return new EntityKey(key);
	}

	public static EntityKey valueOf(String namespace, String id) {
		if (((namespace == null) || (namespace.length() == 0))
				&& ((id == null) || (id.length() == 0)))
			return _nil;
		// id已带有此命名空间时，直接使用完整的id：
		if (((id.length() > namespace.length())
				&& (DELIMITER == id.charAt(namespace.length())) && (id
				.startsWith(namespace))))
			return new EntityKey(id, namespace.length());
		return new EntityKey(namespace, id);
	}

	/**
	 * 将使用此命名空间加入id获得EntityKey
	 * 
	 * @param namespace
	 * @param id
	 * @return
	 */
	public static EntityKey valueOf(String namespace, int id) {
		return new EntityKey(namespace, String.valueOf(id));
	}

	/**
	 * 获得id字符串
	 * 
	 * @param key
	 *            带命名空间的key
	 * @param namespace
	 *            期望的命名空间
	 * @return 校验的id，或null
	 */
	public static String getId(String key, String namespace) {
		// An empty namespace accepts any key as an id; otherwise null means the key is not in that
		// namespace. Example: ("user.42", "user") gives "42".
		if ((namespace == null) || (namespace.length() == 0))
			return key;
		if ((key != null) && (key.length() > namespace.length())
				&& (key.startsWith(namespace))
				&& (key.charAt(namespace.length()) == DELIMITER)) {
			return key.substring(namespace.length() + 1);
		}
		return null;
	}

	/**
	 * 对任一字符串，去掉开头的指定命名空间，若不能识别命名空间，则原样返回
	 * 
	 * @param key
	 * @param namespace
	 * @return
	 */
	public static String checkNamespace(String key, String namespace) {
		if ((key == null) || (namespace == null) || (namespace.length() == 0))
			return key;
		// Only the first delimiter counts: "user.42" with "user" gives "42", while "acct.42" or
		// "42" come back unchanged.
		int idx = key.indexOf(DELIMITER);
		// 无有效的命名空间标识则放弃验证
		if (-1 == idx)
			return key;
		if (idx == namespace.length() && (key.startsWith(namespace))) {
			// 已存在命名空间标识，则拆分出来：
			return key.substring(namespace.length() + 1);
		}
		return key;
	}

	/**
	 * 所有字符都有效转义
	 * 
	 * @return
	 */
	public String escape() {
		return Misc.encodeUrl(m_Key);
	}

	/**
	 * 由转义字符串还原
	 * 
	 * @return
	 */
	public static final EntityKey unescape(String escapeString) {
		if ((escapeString == null) || (escapeString.length() == 0))
			return _nil;
		try {
			// Java always supports UTF-8, so the catch only satisfies the checked exception. A
			// decoded key with no '.' still fails in valueOf.
			return EntityKey.valueOf(URLDecoder.decode(escapeString, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			Storage._Logger.error(Misc.printStackTrace(e, null).toString());
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 返回key
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		return m_Key;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares with obj.toString(), so a plain String equal to the key also counts as equal.
		return obj != null && m_Key.equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return m_Key.hashCode();
	}

	public EntityKey toLowerCase() {
		// Only the namespace is lowered and the id keeps its case; an already lowercase namespace
		// returns this same instance.
		String ns = getNamespace();
		String lc = ns.toLowerCase();
		if (ns.equals(lc))
			return this;
		return new EntityKey(lc, getId());
	}

	/**
	 * 排序
	 * 
	 * @param another
	 * @return
	 */
	public int compareTo(EntityKey another) {
		// The namespace is compared without regard to case, and the id with case.
		int c = getNamespace().compareToIgnoreCase(another.getNamespace());
		if (c == 0)
			c = getId().compareTo(another.getId());
		return c;
	}
}
