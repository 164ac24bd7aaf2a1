/*
 * Holds one shared comparator that orders Persistent objects by persistence id string. Through
 * compareTo it can also compare an element directly with an id string for lookups.
 */
package com.norsato.tern.support;

import com.norsato.tern.Persistent;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

/**
 * 持久对象的支持类
 */
public abstract class AbstractPersistent {

	static final ComparatorExt<Persistent, String> _ByIdComparator = new ComparatorExt<Persistent, String>() {
		@Override
		public int compareTo(Persistent element, String key) {
			// Has the same sign convention as compare, so a list sorted by compare can be searched
			// by id string.
			return Misc.compareTo(element.getPersistenceId().getId(), key);
		}

		@Override
		public int compare(Persistent o1, Persistent o2) {
			return Misc.compareTo(o1.getPersistenceId().getId(), o2.getPersistenceId().getId());
		}
	};

	/**
	 * 按持久标识（UniteId.getId()）排序、以之为键的比较器
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Persistent> ComparatorExt<E, String> getByIdComparator() {
		// The double cast lets the single instance serve any Persistent subtype, since it only
		// calls getPersistenceId.
		return (ComparatorExt<E, String>) (ComparatorExt<?, String>) _ByIdComparator;
	}
}
