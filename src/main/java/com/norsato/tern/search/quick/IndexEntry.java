/*
 * Keeps, for one keyword, a list of rated index elements sorted by ascending key, and combines
 * several such lists into search results. IndexEntry pairs the keyword held by QuickDictEntry and
 * its own rate with an Entry that owns the element list; every lookup, put and remove on ThinEntry
 * binary-searches with COMPARATOR_ELEMENT, so the list must stay in ascending key order. merge
 * (also reached through the three-argument join) intersects lists, union adds them and fit filters
 * a single one, with rates summed per shared key, sums below a threshold dropped and an optional
 * key prefix filter. Elements either hold their IndexElement from the start or fetch it lazily
 * through a DelayLoader.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexEntry extends QuickDictEntry implements IndexKeyword {

	/**
	 * Intersection of the entries' lists, exactly as merge.
	 */
	public static final Array<Element> join(final Array<IndexEntry> entrys,
			final int rate, final String prefix) {
		return merge(entrys, rate, prefix);
	}

	public static class ThinEntry implements Entry {

		public final String id;

		/**
		 * Volatile so a list swapped in by put or remove is seen by other threads; those two build
		 * a new Array and assign it, while replace edits an existing Element in place.
		 */
		protected volatile Array<Element> m_Elements;

		public ThinEntry(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public Array<Element> getElements() {
			return m_Elements;
		}

		public void setElements(Array<Element> elements) {
			m_Elements = elements;
		}

		public boolean remove(String key) {
			// A found key is dropped by copying the array without that slot and swapping the
			// field; a missing key leaves the list untouched and gives false.
			int idx = getElements().binarySearch(COMPARATOR_ELEMENT, key);
			if (idx >= 0) {
				m_Elements = m_Elements.copyAndRemove(idx, 1);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Updates only an element whose key is already present; unlike put it never inserts.
		 */
		public boolean replace(IndexElement element, int rate) {
			int idx = getElements().binarySearch(COMPARATOR_ELEMENT,
					element.key);
			if (idx >= 0) {
				Element exist = m_Elements.get(idx);
				exist.element = element;
				exist.rate = rate;
				return true;
			} else {
				return false;
			}
		}

		public void put(IndexElement element, int rate) {
			int idx = getElements().binarySearch(COMPARATOR_ELEMENT,
					element.getKey());
			// An existing key is overwritten in place, so no new array is built.
			if (idx >= 0) {
				Element exist = m_Elements.get(idx);
				exist.rate = rate;
				exist.element = element;
				return;
			}

			Array<Element> newArray;
			// Integer.MIN_VALUE is taken as insertion at the front; any other negative idx encodes
			// the insertion point, e.g. -3 gives slot 2, which keeps keys ascending.
			if (Integer.MIN_VALUE == idx) {
				newArray = m_Elements.copyAndAdd(0, new Element(element, rate));
			} else {
				idx = -(1 + idx);
				newArray = m_Elements.copyAndAdd(idx, new Element(element, rate));
			}

			// Debug-only scan that logs each pair of equal keys; it changes nothing.
			if (Searcher._DebugEnabled) {
				for (int i = 0; i < newArray.size(); i++) {
					Element e = newArray.get(i);
					for (int j = i + 1; j < newArray.size(); j++) {
						if (e.key.equals(newArray.get(j).key))
							Searcher._Logger.debug("检测到相同的项：" + e.key + " in " + i + " & " + j);
					}
				}
			}

			// The new array is published only after it is fully built.
			m_Elements = newArray;
		}

		public Element get(String key) {
			int idx = getElements().binarySearch(COMPARATOR_ELEMENT, key);
			return idx >= 0 ? m_Elements.get(idx) : null;
		}

		public Entry clone() throws CloneNotSupportedException {
			// The field-by-field copy is given its own Array wrapper so later swaps on one entry
			// don't change the other's field.
			ThinEntry e = (ThinEntry) super.clone();
			if (m_Elements != null)
				e.m_Elements = new Array<Element>(m_Elements);
			return e;
		}

	}

	public interface Entry extends Cloneable {

		public String getId();

		public Array<Element> getElements();

		public void setElements(Array<Element> elements);

		public IndexEntry.Element get(String key);

		public boolean remove(String key);

		public boolean replace(IndexElement element, int rate);

		public void put(IndexElement element, int rate);

		public Entry clone() throws CloneNotSupportedException;

	}

	public static interface DelayLoader {

		/**
		 * Called with an element's key on its first getElement to fetch the IndexElement.
		 */
		IndexElement getElement(String key);

	}

	public static class Element implements IndexResult {

		public final String key;

		public volatile int rate;

		public volatile IndexElement element;

		/**
		 * Null for elements built from an IndexElement; getElement then just returns the stored
		 * one.
		 */
		private final DelayLoader loader;

		public Element(IndexElement e, int rate) {
			this.key = e.key;
			this.rate = rate;
			element = e;
			loader = null;
		}

		public Element(String key, int rate, DelayLoader loader) {
			this.key = key;
			this.rate = rate;
			this.loader = loader;
		}

		public String getKey() {
			return key;
		}

		public int getRate() {
			return rate;
		}

		public IndexElement getElement() {
			// Double-checked under the element's lock, so the loader runs once per Element as long
			// as it returns non-null; a null result lets a later call try again.
			if (element == null && loader != null)
				synchronized (this) {
					if (element == null)
						element = loader.getElement(key);
				}
			return element;
		}

		/**
		 * Copy with a new rate sharing key, loader and current element; the combining methods use
		 * it so stored Elements keep their own rates.
		 */
		public Element result(int newRate) {
			Element e = new Element(key, newRate, loader);
			e.element = element;
			return e;
		}

		public String toString() {
			return key + '!' + rate;
		}

	}

	/**
	 * compareTo orders by ascending key and is the form every binarySearch here uses.
	 */
	static final ComparatorExt<Element, String> COMPARATOR_ELEMENT = new ComparatorExt<Element, String>() {
		@Override
		public int compareTo(Element element, String key) {
			return element.key.compareTo(key);
		}

		@Override
		public int compare(Element o1, Element o2) {
			return o2.key.compareTo(o1.key);
		}

	};

	/**
	 * Highest rate first.
	 */
	public static final Comparator<Element> COMPARATOR_RATE = new Comparator<Element>() {
		public int compare(Element o1, Element o2) {
			return o2.rate - o1.rate;
		}
	};

	protected final static Logger _Logger = LoggerFactory
			.getLogger(IndexEntry.class);

	public volatile int rate;

	public final Entry entry;

	public int getRate() {
		return rate;
	}

	public String getKeyword() {
		return getWord();
	}

	public int getElementCount() {
		return getElements().size();
	}

	/**
	 * A null entry only logs a warning with the current stack trace; the object is still built.
	 */
	public IndexEntry(char[] word, int length, Entry entry, int rate) {
		super(word, length);
		this.entry = entry;
		this.rate = rate;

		if (entry == null)
			_Logger.warn(Misc.printStackTrace(Thread.currentThread(), new StringBuilder("为空的索引项：").append(word)).toString());
	}

	public IndexEntry(String word, Entry entry, int rate) {
		this(word.toCharArray(), word.length(), entry, rate);
	}

	@Override
	public String getId() {
		return entry.getId();
	}

	public Array<Element> getElements() {
		return entry.getElements();
	}

	public boolean remove(String key) {
		return entry.remove(key);
	}

	public boolean replace(IndexElement element, int rate) {
		return entry.replace(element, rate);
	}

	public void put(IndexElement element, int rate) {
		entry.put(element, rate);
	}

	public Element get(String key) {
		return entry.get(key);
	}

	/**
	 * E.g. "cat(7)" when rate is 0, "cat(7)!5" when it is 5.
	 */
	public String toString() {
		return rate == 0 ? getKeyword() + '(' + getId() + ')'
				: getKeyword() + '(' + getId() + ')' + '!' + rate;
	}

	protected IndexEntry clone() throws CloneNotSupportedException {
		// The entry is cloned so the copy gets its own element-list field.
		IndexEntry n = new IndexEntry(super.word, super.length, entry.clone(),
				rate);
		return n;
	}

	public static Array<Element> fit(final IndexEntry entry, final int rate,
			final String prefix) {
		if (entry == null)
			return null;
		// Fast path: no rate or prefix filter, so every stored element is returned.
		if (rate == 0 && prefix == null)
			return new Array<Element>(entry.getElements());

		Array<Element> result = entry.getElements();
		Array<Element> elements = new Array<Element>(result.size());
		// The result keeps the stored ascending key order that join binary-searches. The returned
		// Elements are the stored ones, not copies.
		for (int i = 0; i < result.size(); i++) {
			Element e = result.get(i);
			if (e.getRate() >= rate && (prefix == null || e.getKey().startsWith(prefix)))
				elements.add(e);
		}
		elements.trimToSize();
		return elements;
	}

	public static Array<Element> merge(final Array<IndexEntry> entrys,
			final int rate, final String prefix) {
		if (entrys == null || entrys.size() == 0)
			return null;
		if (1 == entrys.size())
			return fit(entrys.get(0), rate, prefix);

		// 找出Entry中最小元素一项，并记录个数
		IndexEntry lessEntry = null;
		int minSize = Integer.MAX_VALUE;
		// Finds the smallest list, returning null if any entry is null; the backward loop with
		// strict < keeps the highest index among ties, e.g. sizes [5,2,2] pick index 2.
		for (int i = entrys.size() - 1; i >= 0; i--) {
			IndexEntry entry = entrys.get(i);
			if (entry == null)
				return null;

			int size = entry.getElementCount();
			if (size < minSize) {
				minSize = size;
				lessEntry = entry;
			}
		}

		if (Integer.MAX_VALUE == minSize)
			return null;

		Array<Element> result = new Array<Element>(minSize);
		// For each key of the smallest list, rates are summed over all entries, e.g. rates 3, 2
		// and 4 give 9, kept only if 9 >= rate; the result follows that list's ascending key
		// order.
		for (Element element : lessEntry.getElements()) {
			if (prefix != null && !element.getKey().startsWith(prefix))
				continue;

			int totalRate = element.rate;
			for (int i = entrys.size() - 1; i >= 0; i--) {
				IndexEntry entry = entrys.get(i);
				if (entry == lessEntry)
					continue;

				Element check = entry.get(element.getKey());
				if (check == null) {
					// A key absent from any other entry is dropped.
					element = null;
					break;
				}

				totalRate += check.rate;
			}

			if (element != null && totalRate >= rate)
				result.add(element.result(totalRate));
		}

		return result;
	}

	public static Array<Element> union(final Array<IndexEntry> entrys,
			final int rate, final String prefix) {
		if (entrys == null || entrys.size() == 0)
			return null;

		// Same filtering as fit, without trimming capacity.
		if (1 == entrys.size()) {
			IndexEntry lessEntry = entrys.get(0);
			if (lessEntry == null)
				return null;
			if (rate == 0 && prefix == null)
				return new Array<Element>(lessEntry.getElements());

			Array<Element> result = lessEntry.getElements();
			Array<Element> elements = new Array<Element>(result.size());
			for (int i = 0; i < result.size(); i++) {
				Element e = result.get(i);
				if (e.getRate() >= rate && (prefix == null || e.getKey().startsWith(prefix)))
					elements.add(e);
			}
			return elements;
		}

		int maxSize = 0; // 不会超过两者之和
		// A null entry gives null.
		for (int i = entrys.size() - 1; i >= 0; i--) {
			if (entrys.get(i) == null)
				return null;
			maxSize += entrys.get(i).getElementCount();
		}

		// 按主键排序
		Array<Element> result = new Array<Element>(maxSize);
		// result is kept ascending by key so each element can be binary-searched and inserted in
		// place.
		for (int i = entrys.size() - 1; i >= 0; i--) {
			IndexEntry entry = entrys.get(i);
			for (Element element : entry.getElements()) {
				int idx = result.binarySearch(COMPARATOR_ELEMENT,
						element.getKey());
				if (idx >= 0) {
					// The copy in result gets the added rate; stored elements stay unchanged, and
					// the prefix needs no recheck since a present key already passed it.
					result.get(idx).rate += element.rate;
				} else if (prefix == null || element.getKey().startsWith(prefix)) {
					if (Integer.MIN_VALUE == idx)
						result.add(0, element.result(element.rate));
					else {
						idx = -(1 + idx);
						result.add(idx, element.result(element.rate));
					}
				}
			}
		}

		// Walks backward so each removal shifts only slots already checked.
		for (int i = result.size() - 1; i >= 0; i--) {
			Element element = result.get(i);
			if (element.rate < rate)
				result.remove(i);
		}

		return result;
	}

	/**
	 * Both lists must be ascending by key; the smaller is iterated and the larger searched, e.g.
	 * sizes 3 and 100 cost 3 searches.
	 */
	public static Array<Element> join(Array<Element> one, Array<Element> two) {
		if (one.size() > two.size()) {
			Array<Element> swap = one;
			one = two;
			two = swap;
		}

		// Gives copies with summed rates; no threshold or prefix applies here.
		Array<Element> result = new Array<Element>(one.size());
		for (Element element : one) {
			int idx = two.binarySearch(COMPARATOR_ELEMENT, element.getKey());
			if (idx < 0)
				continue;
			result.add(element.result(two.get(idx).rate + element.rate));
		}
		return result;
	}

}
