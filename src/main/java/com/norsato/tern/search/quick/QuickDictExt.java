/*
 * Keeps a dictionary of keywords, each mapped to an IndexEntry that wraps a shared
 * IndexEntry.Entry listing the elements it indexes, and reports every change through the Dai
 * callback. Updating an element first detaches it from its old keywords and then attaches it to
 * each new keyword, creating entries as needed; removing an element detaches it and then reports
 * it deleted. Buckets and single entries are loaded through Dai, and entry saves and removals
 * reach Dai as update or delete actions. merge copies words from another dictionary while holding
 * both dictionaries' locks.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Misc;

import java.util.List;
import java.util.concurrent.locks.Lock;

public class QuickDictExt extends QuickDict.Persistent<IndexEntry> {

	/**
	 * Bit flags for merge's options argument, combined with OR; for example OPTION_REPLACE |
	 * OPTION_IGNORE_SINGLE is 5.
	 */
	public static final int OPTION_REPLACE = 1;
	public static final int OPTION_IGNORE_NUMBER = 1 << 1;
	public static final int OPTION_IGNORE_SINGLE = 1 << 2; // 是否忽略单个字母

	public static interface Dai extends IndexEntry.DelayLoader {

		int ACTION_DELETE = 1; // 删除数据
		int ACTION_UPDATE = 1 << 1; // 更新数据
		int ACTION_MASK = 0xf; // bit 0-3 位保存行为

		public List<IndexKeyword> getElementKeywords(IndexElement element);

		public IndexEntry.Entry newEntry(String id, String keyword);

		public void updating(IndexEntry.Entry e, int action);

		public void updating(IndexEntry e, int action);

		public void updating(IndexElement e, int action);

		public IndexElement newElement(IndexElement element, List<? extends IndexKeyword> keywords);

		void loadEntrys(Bucket<IndexEntry> theBucket);

		IndexEntry loadEntry(QuickDict.Bucket<IndexEntry> theBucket, String key);

	}

	public static class Page extends AbstractResultPage<IndexKeyword> {

		Array<IndexEntry> elements;

		/**
		 * A null array becomes the shared empty page, so callers never get null back.
		 */
		public static ResultPage<IndexKeyword> valueOf(Array<IndexEntry> elements) {
			if (elements == null)
				return ResultPages.empty();
			return new Page(elements);
		}

		public Page(Array<IndexEntry> elements) {
			this.elements = elements;
		}

		@Override
		protected IndexKeyword get(int idx) {
			return elements.get(idx);
		}

		@Override
		public int getCount() {
			return elements.size();
		}

	}

	Dai m_Dai;

	public QuickDictExt(Dai dai, int capacity) {
		super(capacity);
		m_Dai = dai;

	}

	/**
	 * merge takes this lock itself, but removeElement, updateElement, groupKeywords and
	 * updateKeyword do not, so a caller that needs several calls to act as one holds it around
	 * them.
	 */
	public final Lock getLock() {
		return m_Lock;
	}

	/**
	 * Returns false only when Dai has no element for the key. Otherwise it takes the element out
	 * of each keyword entry that exists, reports each changed Entry, and finally reports the
	 * element deleted.
	 */
	public boolean removeElement(String key) {
		IndexElement element = m_Dai.getElement(key);
		if (element == null)
			return false;
		List<IndexKeyword> keywordList = m_Dai.getElementKeywords(element);
		for (int i = keywordList.size() - 1; i >= 0; i--) {
			IndexEntry entry = get(keywordList.get(i).getKeyword());
			if (entry == null)
				continue;
			if (entry.remove(element.key)) {
				m_Dai.updating(entry.entry, Dai.ACTION_UPDATE);
			}
		}

		m_Dai.updating(element, Dai.ACTION_DELETE);
		return true;
	}

	public void updateElement(IndexElement element, List<? extends IndexKeyword> keywords) {
		// A null or empty keyword list means the element no longer belongs anywhere, so it is
		// removed instead.
		if (keywords == null || keywords.size() == 0) {
			removeElement(element.key);
			return;
		}
		// The keywords must be sorted here because the binarySearch on the old keywords below
		// relies on it.
		keywords = IndexKeywords.mergeAndSort(keywords);
		IndexElement existElement = m_Dai.getElement(element.getKey());
		// The new element is built before the old keywords are scanned, so entries that keep a
		// keyword can swap in this version through replace.
		IndexElement newElement = m_Dai.newElement(element, keywords);
		if (existElement != null) {
			List<IndexKeyword> oldKeywords = m_Dai.getElementKeywords(existElement);
			for (int i = oldKeywords.size() - 1; i >= 0; i--) {
				IndexKeyword k = oldKeywords.get(i);
				IndexEntry entry = get(k.getKeyword());
				if (entry == null)
					continue;
				// An old keyword that is still listed is replaced in place with its new rate. If
				// the keyword was dropped, or replace returns false, the old element is removed
				// from that entry instead.
				if (IndexKeywords.binarySearch(keywords, k.getKeyword()) >= 0
						&& entry.replace(newElement, k.getRate())) {
					m_Dai.updating(entry.entry, Dai.ACTION_UPDATE);
				} else if (entry != null) {
					if (entry.remove(existElement.key)) {
						m_Dai.updating(entry.entry, Dai.ACTION_UPDATE);
					}
				}
			}
		}
		IndexEntry rateId = null; // 权重为28672的关键词共用同一个Entry
		for (int i = 0; i < keywords.size(); i++) {
			IndexKeyword k = keywords.get(i);
			if (28672 == k.getRate()) {
				rateId = get(k.getKeyword());
				if (rateId != null)
					break;
			}
		}
		// Example: the keywords A and B both have rate 28672 and neither exists yet. A gets a new
		// Entry from Dai, becomes rateId and receives the element. B gets only a new IndexEntry
		// over A's Entry and skips the put and update, because A already did both on that Entry.
		for (IndexKeyword ik : keywords) {
			String word = ik.getKeyword();
			IndexEntry entry = get(word);
			if (entry == null) {
				if (28672 == ik.getRate()) {
					if (rateId != null) {
						entry = new IndexEntry(word, rateId.entry, ik.getRate());
						put(entry);
						continue;
					}
					entry = new IndexEntry(word, m_Dai.newEntry(ik.getId(), word), ik.getRate());
					rateId = entry;
				} else {
					entry = new IndexEntry(word, m_Dai.newEntry(ik.getId(), word), ik.getRate());
				}
				put(entry);
			}
			entry.put(newElement, ik.getRate());
			m_Dai.updating(entry.entry, Dai.ACTION_UPDATE);
		}
		// The element itself is reported last, after every entry holding it has been reported.
		m_Dai.updating(newElement, Dai.ACTION_UPDATE);
	}

	/**
	 * Makes all the given keywords share one Entry. The Entry of the first existing keyword
	 * receives the merged elements of every existing entry and is reported updated. If no keyword
	 * exists yet, a new Entry with null id and keyword is used and not reported. Example: for x
	 * and y where only y exists, both end up over y's Entry.
	 */
	public void groupKeywords(List<? extends IndexKeyword> keywords) {
		IndexEntry.Entry first = null;
		Array<IndexEntry> entrys = new Array<IndexEntry>(keywords.size());
		for (int i = 0; i < keywords.size(); i++) {
			IndexEntry entry = get(keywords.get(i).getKeyword());
			if (entry == null)
				continue;
			entrys.add(entry);
			if (first == null)
				first = entry.entry;
		}
		if (first == null) {
			first = m_Dai.newEntry(null, null);
		} else {
			Array<com.norsato.tern.search.quick.IndexEntry.Element> elements = IndexEntry.merge(entrys, 0, null);
			first.setElements(elements);
			m_Dai.updating(first, Dai.ACTION_UPDATE);
		}
		for (int i = keywords.size() - 1; i >= 0; i--) {
			IndexKeyword k = keywords.get(i);
			IndexEntry entry = new IndexEntry(k.getKeyword(), first, k.getRate());
			put(entry);
		}
	}

	/**
	 * Each call builds a new Entry from Dai and hands it to put. The IndexEntry returned is also
	 * the IndexKeyword.
	 */
	public IndexKeyword updateKeyword(IndexKeyword keyword) {
		IndexEntry entry = new IndexEntry(keyword.getKeyword(), m_Dai.newEntry(keyword.getId(), keyword.getKeyword()),
				keyword.getRate());
		put(entry);
		return entry;
	}

	/**
	 * Takes this dictionary's lock before the source's lock and releases them in reverse order.
	 */
	public void merge(QuickDict<? extends QuickDictEntry> dict, int options) {
		m_Lock.lock();
		dict.m_Lock.lock();
		try {
			for (int i = 0; i < dict.m_Buckets.length; i++) {
				for (Bucket<? extends QuickDictEntry> bucket = dict.m_Buckets[i]; bucket != null; bucket = bucket.next) {
					for (int j = 0; j < bucket.size(); j++) {
						QuickDictEntry e = bucket.get(j);
						// Example: with options 4 (OPTION_IGNORE_SINGLE), a one-letter word fails
						// this test and is skipped. With options 0 it passes. Numeric words are
						// then dropped only when OPTION_IGNORE_NUMBER is set.
						if (e.length >= 2 || OPTION_IGNORE_SINGLE != (OPTION_IGNORE_SINGLE & options)) {
							if (OPTION_IGNORE_NUMBER == (OPTION_IGNORE_NUMBER & options)
									&& Misc.isNumber(e.word, 0, e.word.length))
								continue;
							Bucket<IndexEntry> b = getBucketAlway(e.getFisrtChar());
							IndexEntry entry = new IndexEntry(e.word, e.length, m_Dai.newEntry(e.getId(), e
									.getKeyword()), e.getRate());
							IndexEntry ret;
							if (OPTION_REPLACE == (OPTION_REPLACE & options)) {
								ret = b.put(entry, 3);
							} else {
								ret = b.put(entry, 1);
							}
							// The entry is saved only when the bucket kept this new instance; the
							// bucket's insert counts the size.
							if (ret == entry) {
								saveEntry(entry);
							}
						}
					}
				}
			}
		} finally {
			dict.m_Lock.unlock();
			m_Lock.unlock();
		}
	}

	/**
	 * These four hooks pass persistence to Dai: loads go to its loaders, and saves and removals
	 * become ACTION_UPDATE and ACTION_DELETE.
	 */
	@Override
	protected void loadBucket(Bucket<IndexEntry> bucket) {
		m_Dai.loadEntrys(bucket);
	}

	@Override
	protected IndexEntry loadEntry(QuickDict.Bucket<IndexEntry> bucket, String key) {
		return m_Dai.loadEntry(bucket, key);
	}

	@Override
	protected void saveEntry(IndexEntry entry) {
		m_Dai.updating(entry, Dai.ACTION_UPDATE);
	}

	@Override
	protected void removeEntry(IndexEntry entry) {
		m_Dai.updating(entry, Dai.ACTION_DELETE);
	}

}
