/*
 * Implements a keyword search engine: a dictionary maps keyword text to an inverted-index entry
 * (Indexe), and each entry lists Relations (element key plus rate) stored as labels in
 * m_Relations. Writes go through updateElement, which diffs a document's old and new keyword lists
 * against the dictionary, the index entries and an optional primary-key map. Reads turn keyword
 * lists into index entries and join or union them, choosing between merge and step strategies by a
 * rough cost estimate. Option bits passed as an int pick the join mode, the rate threshold (low 16
 * bits) and the sort field. Reindexing is guarded by the m_State flag so only one rebuild runs at
 * a time.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.elastic.ArrayLabelSet;
import com.norsato.tern.array.elastic.ElasticLabelSet;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.CacheOverflow;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.KeywordAnalyzer;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.search.mmsegext.MMSegExt;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 使用Array构建的检索机器。
 */
public abstract class ArraySearcher implements Searcher,RelationDi,Cleanable {

	protected String m_Name;
	protected ElasticLabelSet<Relation> m_Relations;
	/**
	 * Volatile so isReindexing can read the flag without holding the lock that markReindexing
	 * takes to change it.
	 */
	protected volatile int m_State;
	protected static final int STATE_REINDEXING = 1;

	protected Dict m_Dict;

	/**
	 * Picks the stored dictionary only when it already holds entries; an empty map falls back to a
	 * LightDict that reads keywords straight from the relation labels.
	 */
	protected Dict openDict(BigArrayMap<String,Keyword> array) {
		if(array.bigSize() > 0) return new ArrayDict(array);
		return new LightDict();
	}

	/**
	 * Starts with a LightDict, so keywords and index entries share the label namespace until
	 * setDict installs another dictionary.
	 */
	protected ArraySearcher(BigArrayFactory factory,String name) throws IOException {
		m_Name = name;
		m_Relations = new ArrayLabelSet<Relation>(name,new IndexRelationMapper(),factory);

		m_Dict = new LightDict();
		onInit();
	}

	/**
	 * When light is false, the dictionary is a big array map stored under name+"/__cow/dict" and
	 * ordered by COMP_DICT.
	 */
	protected ArraySearcher(BigArrayFactory factory,String name,boolean light) throws IOException {
		m_Name = name;
		if(light) m_Dict = new LightDict();
		else m_Dict = new ArrayDict(factory.openBigArrayMap(_KeywordMapper,COMP_DICT,name+"/__cow/dict",name));

		m_Relations = new ArrayLabelSet<Relation>(name,new IndexRelationMapper(),factory);

		onInit();
	}

	/**
	 * Leaves m_Relations and m_KeywordAnalyzer unset and skips onInit, so a subclass using this
	 * constructor has to set them up before any search or update.
	 */
	protected ArraySearcher() {
		m_Dict = new LightDict();
	}

	protected void onInit() {
		// Caches up to 1<<20 (1048576) labels.
		m_Relations.setMaxCache(1<<20);
		m_KeywordAnalyzer = new KeywordAnalyzer() {

			// Segmentation looks up candidate words through m_Dict at call time, so a dictionary
			// swapped in by setDict takes effect for later splitWords calls.
			private final MMSegExt m_MMSegExt = new MMSegExt() {
				@Override
				protected IndexKeyword get(String keyword) {
					return m_Dict.get(keyword);
				}
			};

			@Override
			public List<IndexKeyword> splitWords(String text) {
				return m_MMSegExt.splitWords(text);
			}
		};

		// Registers this searcher so GC pressure reaches onGcCleanup, which trims the relation and
		// dictionary caches.
		GcCleaner.register(this);
	}

	/**
	 * Returns the previous dictionary so the caller can close or migrate it.
	 */
	protected Dict setDict(Dict dict) {
		Dict old = m_Dict;
		m_Dict = dict;
		return old;
	}

	@Override
	public abstract Document getDocument(String elementKey);
	public abstract Document openDocument(String elementKey);
	protected abstract Document updateDocument(Document doc,IndexElement element,String kstring);
	protected abstract void removeDocument(String elementKey);
	protected abstract void purgeDocuments();
	protected abstract ResultPage<Document> getDocuments();
	protected abstract BigArrayMap<String,PkRelation> getPrimaryKeys();

	@Override
	public IndexElement getElement(String elementKey) {
		return getDocument(elementKey);
	}

	protected Indexe getIndexeById(String id) {
		Label<Relation> label = m_Relations.getLabel(id);
		if(label == null) return null;
		return getIndexe(label);
	}

	/**
	 * Each label holds its Indexe as a cached reference; creation is done under the label's lock
	 * with a second check, so concurrent callers get the same instance instead of two wrappers for
	 * one label.
	 */
	protected Indexe getIndexe(Label<Relation> label) {
		Indexe indexe = (Indexe)label.getReference();
		if(indexe != null) {
			// A cached Indexe that wraps another label is only logged and still returned.
			if(indexe.getRelations() != label) {
				_Logger.warn("{} 索引项内的不是 {}",indexe,label);
			}
			return indexe;
		}
		synchronized(label) {
			// double-checked
			indexe = (Indexe)label.getReference();
			if(indexe == null) {
				indexe = new Indexe(label.getName(),label);
				label.setReference(indexe);
			}
		}
		return indexe;
	}

	/**
	 * The index id falls back to the keyword text when the keyword has no id; an IndexKeyword that
	 * is already an Indexe is returned as is instead of being looked up again.
	 */
	protected Indexe openIndexe(IndexKeyword ik) {
		String id = ik.getId();
		if(Misc.isEmpty(id)) {
			id = ik.getKeyword();
			if(Misc.isEmpty(id)) throw new IllegalArgumentException("空的关键词："+ik);
		}

		if(ik instanceof Indexe) return (Indexe)ik;

		// openLabel creates the label when it does not exist yet, unlike getLabel in
		// getIndexeById.
		Label<Relation> label = m_Relations.openLabel(id);
		return getIndexe(label);
	}

	protected void removeIndexe(String id) {
		m_Relations.remove(id);
	}

	public void setIndexeCacheCapacity(int capacity) {
		m_Relations.setMaxCache(capacity);
	}

	@Override
	public IndexKeyword getKeyword(String keyword) {
		return m_Dict.get(keyword);
	}

	/**
	 * Clears relations, dictionary and stored documents; the primary-key map is not touched here.
	 */
	protected void purge() {
		m_Relations.removeAll();
		m_Dict.removeAll();
		purgeDocuments();
	}

	protected Indexe getIndexeByKeyword(String keyword) {
		IndexKeyword k = m_Dict.get(keyword);
		return k == null ? null : getIndexeById(k.getId());
	}

	/**
	 * Deduplicates by index id, skips ids with no index entry (logging a warning) and skips
	 * entries with zero count; returns a shared empty listable when nothing is left.
	 */
	protected Listable<Indexe> fetchIndexes(Listable<? extends IndexKeyword> keywords) {
		ArrayMap<String,Indexe> indexes = new ArrayMap<String,Indexe>(Indexe.COMP_ID,keywords.size());
		for(int i = 0,size = keywords.size();i < size;i++) {
			IndexKeyword k = keywords.get(i);
			String id = k.getId();
			if(indexes.get(id) != null) continue;

			Indexe ie = getIndexeById(id);
			if(ie == null) {
				_Logger.warn("没找到反向索引项："+id);
				continue;
			}
			if(ie.getCount() > 0) indexes.put(id,ie);
		}
		if(indexes.size() == 0) return ArrayUtils.emptyBigListable();
		return indexes;
	}

	public List<IndexKeyword> getElementKeywords(String elementKey) {
		Document doc = getDocument(elementKey);
		return doc == null ? null : doc.listKeywords();
	}

	/**
	 * Makes all given keywords share one index entry: existing entries are merged into the first
	 * one found, and when none exists an entry is opened for the first keyword.
	 */
	@Override
	public void groupKeywords(List<? extends IndexKeyword> keywords) {
		Indexe m = null;
		SimpleArray<Indexe> indexes = new SimpleArray<Indexe>(keywords.size());
		// Lookup, merge and the dictionary rewrite run under the dictionary lock so no other
		// grouping can redirect these keywords midway.
		synchronized(m_Dict) {
			for(int i = 0;i < keywords.size();i++) {
				IndexKeyword ik = keywords.get(i);
				Indexe ie = getIndexeByKeyword(ik.getKeyword());
				if(ie == null) continue;
				indexes.add(ie);
				if(m == null) m = ie;
			}

			if(m == null) m = openIndexe(keywords.get(0));
			else m = m.merge(indexes.getList());

			// Every keyword, including ones that had no entry, is written back pointing at the
			// merged entry m with its own rate.
			for(int i = keywords.size()-1;i >= 0;i--) {
				IndexKeyword ik = keywords.get(i);
				Keyword entry = new Keyword(ik.getKeyword(),ik.getRate(),m);
				m_Dict.put(entry);
			}
		}
		// 清空已被合并的索引项
		for(int i = indexes.size()-1;i >= 0;i--) {
			Indexe ie = indexes.get(i);
			if(ie != m) ie.clear();
		}
	}

	public List<IndexKeyword> matchKeyword(String prefix) {
		List<? extends IndexKeyword> ks = ArrayUtils.toList(m_Dict.searchRange(prefix,prefix+'\ufffd'));
		return (List<IndexKeyword>)ks;
	}

	public boolean removeElement(String elementKey) {
		Document doc = getDocument(elementKey);
		if(doc == null) return false;

		BigArrayMap<String,PkRelation> primaryKeys = getPrimaryKeys();
		// Locks the document so a concurrent updateElement cannot change its keyword list while
		// relations are being removed.
		synchronized(doc) {
			List<IndexKeyword> ks = doc.listKeywords();
			for(IndexKeyword k : ks) {
				Indexe indexe = getIndexeByKeyword(k.getKeyword());
				if(indexe != null) indexe = indexe.remove(elementKey);
				// Keywords with rate 28672 are also dropped from the primary-key map, keyed by the
				// keyword text.
				if(primaryKeys != null && 28672 == k.getRate()) {
					primaryKeys.remove(k.getKeyword());
				}
			}
		}
		removeDocument(elementKey);
		return true;
	}

	/**
	 * Returns an empty result for a null or empty list; a single keyword with all bits of mask
	 * 0x27000 set in options is answered from the primary-key map alone, when that map exists.
	 */
	public IndexResults search(List<? extends IndexKeyword> keywords,int options) {
		if(keywords == null || keywords.size() == 0) {
			return Result.empty();
		}
		if(1 == keywords.size() && 159744 == (0x27000 & options)) {
			BigArrayMap<String,PkRelation> primaryKeys = getPrimaryKeys();
			if(primaryKeys != null) {
				Relation r = primaryKeys.get(keywords.get(0).getKeyword());
				if(r == null) return Result.empty();
				return Result.singleton(r);
			}
		}
		return innerSearch(keywords,options).newResultPage();
	}

	/**
	 * Keywords are merged and, when more than one remains, frozen in IndexKeyword.COMPARATOR_RATE
	 * order before being classified by rate.
	 */
	protected Result innerSearch(List<? extends IndexKeyword> keywords,int options) {
		if(keywords == null || keywords.size() == 0) return Result._nil;

		if(keywords.size() > 1) {
			// Copied first so merging does not alter the caller's list.
			keywords = new ArrayList<IndexKeyword>(keywords);
			keywords = IndexKeywords.merge(keywords);
			if(keywords.size() > 1) keywords = FreezedList.freezed(keywords,IndexKeyword.COMPARATOR_RATE);
		}
		IndexKeyword prefixKeyword = null;
		Indexe priorKeyword = null;
		// Starts at 1, so markCount-1 equals the number of rate-65536 keywords seen; each of those
		// must have a non-empty entry or the whole search is empty.
		int markCount = 1;
		Result result = Result._nil;
		List<Indexe> indexes = new ArrayList<Indexe>(keywords.size());
		for(int i = 0;i < keywords.size();i++) {
			IndexKeyword k = keywords.get(i);
			// A rate of -1 marks the prefix keyword; it is not looked up, and its text is later
			// passed to Result as a filter.
			if(-1 == k.getRate()) {
				prefixKeyword = k;
				continue;
			}
			Indexe e = getIndexeByKeyword(k.getKeyword());
			if(65536 == k.getRate()) {
				if(e == null || e.getCount() <= 0) return Result._nil;
				markCount++;
				indexes.add(e);
			}else {
				// The first rate-61440 keyword with a non-empty entry becomes the prior keyword; a
				// second one is logged and then handled like an ordinary keyword.
				if(61440 == k.getRate()) {
					if(priorKeyword == null) {
						if(e != null && e.getCount() > 0) priorKeyword = e;
						continue;
					}else {
						_Logger.warn("不应该有两个优先关键词啊："+priorKeyword+","+k);
					}
				}
				// A missing or empty ordinary keyword ends the search unless a prior keyword was
				// already found or option bit 0x10000 is set, in which case it is skipped.
				if(e == null || e.getCount() <= 0) {
					if(priorKeyword == null) {
						if(0 == (0x10000 & options)) {
							return Result._nil;
						}
					}
				}else indexes.add(e);
			}
		}

		List<Indexe> priorIndexes = null;
		if(priorKeyword != null) {
			// The prior set is the first markCount-1 collected entries plus the prior entry; with
			// no rate-65536 keywords it is the prior entry alone.
			if(markCount-1 > 0) {
				priorIndexes = new ArrayList<Indexe>(markCount);
				priorIndexes.addAll(indexes.subList(0,markCount-1));
				priorIndexes.add(priorKeyword);
			}else {
				priorIndexes = Collections.singletonList(priorKeyword);
			}
		}else {
			if(indexes.size() == 0) return Result._nil;
		}
		if(indexes.size() < markCount && priorIndexes == null) return Result._nil;
	
		if(priorIndexes != null) {
			result = joinIndexes(priorIndexes,prefixKeyword,options,markCount);
		}
		// The full index list is joined only when the prior join found nothing and enough entries
		// exist to cover every required keyword.
		if(result.size() == 0 && indexes.size() >= markCount) {
			result = joinIndexes(indexes,prefixKeyword,options,markCount);
		}
		return result;
	}

	/**
	 * Option bit 0x80000 sorts by "__id", otherwise by "__rate".
	 */
	private String getSorts(int options) {
		return 524288 == (0x80000 & options) ? "__id" : "__rate";
	}

	/**
	 * With option bit 0x20000 the low 16 bits of options go to Result as a rate threshold;
	 * otherwise the threshold is 0.
	 */
	private Result joinIndexes(List<Indexe> indexes,IndexKeyword prefixKeyword,int options,int markCount) {
		Result result;
		if(0 != (0x20000 & options)) {
			result = new Result(indexes,options & 0xffff,prefixKeyword == null ? null : prefixKeyword.getKeyword(),getSorts(options));
		}else {
			result = new Result(indexes,0,prefixKeyword == null ? null : prefixKeyword.getKeyword(),getSorts(options));
		}
		// With option bit 0x10000 an empty join is retried after dropping the last entry, and so
		// on, but never below markCount entries; for example markCount 2 with 4 entries allows at
		// most two drops.
		if(0 != (0x10000 & options)) { 
			if(result.size() == 0) {
				while(result.size() == 0 && indexes.size() > markCount) {
					indexes.remove(indexes.size()-1);
					if(0 != (0x20000 & options)) {
						result = new Result(indexes,options & 0xffff,prefixKeyword == null ? null : prefixKeyword.getKeyword(),getSorts(options));
					}else {
						result = new Result(indexes,0,prefixKeyword == null ? null : prefixKeyword.getKeyword(),getSorts(options));
					}
				}
			}
		}
		return result;
	}

	public IndexResults search(int options,String... keyword) {
		return search(IndexKeywords.toKeywords(keyword),options);
	}

	/**
	 * Expands a word range from the dictionary into index entries and returns their union, or
	 * their intersection when bits 0x200000 and 0x80000 are both set.
	 */
	public IndexResults searchRange(String begin,String to,int options) {
		Listable<IndexKeyword> range = m_Dict.searchRange(begin,to);
		if(range.size() == 0) return Result.empty();
		// With bit 0x100000 and a limit in the low 16 bits, only the highest-rated keywords are
		// kept; for example options 0x100000|50 over 200 keywords keeps 50, sorted by
		// CMP_KEYWORD_RATE_DESC. A limit of 0 keeps all.
		if(1048576 == (0x100000 & options)
				&& range.size() > (options & 0xffff)) {
			int limit = (options & 0xffff);
			if(limit > 0) {
				Array<IndexKeyword> array = new SimpleArray<IndexKeyword>(range.size());
				array.addAll(range);
				array.sort(CMP_KEYWORD_RATE_DESC);
				range = array.subArray(0,limit);
			}
		}

		Listable<Indexe> unions = fetchIndexes(range);
		// Dropped once the entries are fetched, so the range can be collected before the union is
		// built.
		range = null;
		Listable<Relation> elements;
		String key;
		// With bit 0x20000 the low 16 bits act as the union's rate threshold and are part of the
		// result key.
		if(131072 == (0x20000 & options)) {
			elements = Indexe.union(unions,options & 0xffff,null);
			key = Result.unionKey(unions,null,options & 0xffff,null);
		}else if(2621440 == (0x280000 & options)) {
			Listable<Relation> elements1 = Indexe.and(unions,null);
			String key1 = Result.unionKey(unions,null,0,null);
			Result result = new Result(key1,elements1,null);
			return result.newResultPage();
		}else {
			elements = Indexe.union(unions,0,null);
			key = Result.unionKey(unions,null,0,null);
		}
		Result result = new Result(key,elements,getSorts(options));
		return result.newResultPage();
	}

	/**
	 * Joins the words of a dictionary range (treated as alternatives) with the given keywords;
	 * without keywords this is plain searchRange.
	 */
	public IndexResults searchRange(String begin,String to,List<? extends IndexKeyword> keywords,int options) {
		if(keywords == null || keywords.size() == 0)
				return searchRange(begin,to,options);
		
		BigListable<IndexKeyword> range = m_Dict.searchRange(begin,to);
		if(0 == range.bigSize()) return Result.empty();
		// A single-word range needs no union, so the word is appended to the keyword list and run
		// as a normal innerSearch.
		if(1 == range.bigSize()) {
			keywords = FreezedList.addToFreezed(keywords,keywords.size(),range.get(0));
			return innerSearch(keywords,options).newResultPage();
		}
		return unionAndJoin(range,keywords,options);
	}

	/**
	 * Returns floor(log2(num))+1 for num of 1 or more, and 1 for 0 or below; for 8 the loop halves
	 * 8→4→2→1, giving 4.
	 */
	private int pow2(long num) {
		int e = 1;
		while(num >= 2L) {
			num>>=1;
			e++;
		}
		return e;
	}

	/**
	 * Builds a Unions over the distinct non-empty entries, with count as the total of their sizes
	 * and pow as the sum of pow2 of each size; for example two entries of 50 give count 100 and
	 * pow 6+6 = 12. Returns null when the total is 0.
	 */
	protected Unions toUnions(Listable<? extends IndexKeyword> keywords) {
		ArrayMap<String,Indexe> indexes = new ArrayMap<String,Indexe>(Indexe.COMP_ID,keywords.size());
		long count = 0,pow = 0;
		for(int i = 0,size = keywords.size();i < size;i++) {
			IndexKeyword k = keywords.get(i);
			String id = k.getId();
			if(indexes.get(id) != null) continue;

			Indexe ie = getIndexeById(id);
			if(ie == null) {
				_Logger.warn("没找到反向索引项："+id);
				continue;
			}
			long c = ie.getCount();
			// Totals are added only when put returns something other than this entry, so an entry
			// already stored is not counted twice.
			if(c > 0 && indexes.put(id,ie) != ie) {
				count += c;
				pow += pow2(c);
			}
		}
		if(0 == count) return null;
		Unions unions = new Unions(indexes.getArray(),count,pow); 
		return unions;
	}

	/**
	 * Holds the alternative index entries of a union-and-join query, together with the cached
	 * union list and the prefix it was built for.
	 */
	protected class Unions {
		Listable<Indexe> unions;
		long count;

		long pow;
		Listable<Relation> unionItems;
		String unionPrefix;
		boolean ordered;

		Unions(Listable<Indexe> unions,long count,long pow) {
			this.unions = unions;
			this.count = count;
			this.pow = pow;
		}

		/**
		 * Adds each union hit's rate to the running total and returns the first hit whose total
		 * reaches rate; with base 2, hits of 3 and 5 and rate 6, the first hit gives 5 and is
		 * skipped, and the second returns with 10.
		 */
		Relation find(String key,int rate,int totalRate) {
			for(int i = 0;i < unions.size();i++) {
				Indexe indexe = unions.get(i);
				Relation rel = indexe.get(key);
				if(rel == null) continue;

				totalRate += rel.getRate();
				if(totalRate < rate) continue;
				return rel.result(totalRate);
			}
			return null;
		}

		/**
		 * Unlike find, sums every union hit before testing, and returns the last hit carrying the
		 * full total; with the same numbers it also returns the second hit with 10, but a third
		 * hit would be included too.
		 */
		Relation findAndTotal(String key,int rate,int totalRate) {
			Relation rel = null;
			for(int i = 0;i < unions.size();i++) {
				Indexe indexe = unions.get(i);
				Relation last = indexe.get(key);
				if(last == null) continue;

				totalRate += last.getRate();
				rel = last;
			}
			if(rel == null) return null;

			if(totalRate < rate) return null;
			return rel.result(totalRate);
		}

		public Listable<Indexe> getList() {
			return unions;
		}

		/**
		 * Compares the cost of building the whole union and probing it (count*pow2(count)*2 +
		 * min*pow2(count)) against probing each union entry per item of the smaller list
		 * (min*pow). For count 100, pow 12 and min 10, merge costs 1400+70 = 1470 and step costs
		 * 120, so step is chosen.
		 */
		public boolean evaluateMergeOptimal(BigListable<Relation> lessList,int options) {
			// A single union entry always uses merge.
			if(unions.size() == 1) return true;

			long min = lessList.bigSize();
			long costMerge = count*pow2(count)*2+min*pow2(count);
			long costStep;
			if(524288 == (0x80000 & options)) {
				costStep = min*pow;
			}else {
				costStep = min*pow;
			}
			if(_Logger.isTraceEnabled()) _Logger.trace("{cost-merge:"+costMerge+",cost-step:"+costStep+"}");
			if(costMerge < costStep) return true;
			return false;
		}

		/**
		 * The union list is cached and rebuilt only when the prefix changes, so repeated joins
		 * with the same prefix reuse it.
		 */
		public Listable<Relation> joinByMerge(List<Indexe> joins,String prefix,int rate) {
			 if(unionItems == null
					|| !Misc.eq(unionPrefix,prefix)) {
				unionItems = Indexe.union(unions,0,prefix);
				unionPrefix = prefix;
			}

			Listable<Relation> items = unionItems;
			Array<Relation> result = Indexe.newRelations(items.size()); 
			for(int k = 0;k < items.size();k++) {
				Relation ii = items.get(k);
				int totalRate = ii.getRate();
				// An item survives only if every join entry contains its key; its rate becomes the
				// sum of the item's rate and all join rates, and it is kept when that sum reaches
				// rate.
				for(int i = joins.size()-1;i >= 0;i--) {
					Indexe entry = joins.get(i);
					Relation check = entry.get(ii.getKey());
					if(check == null) {
						ii = null;
						break;
					}
					totalRate += check.getRate();
				}
				if(ii != null && totalRate >= rate) result.add(ii.result(totalRate));
			}
			return result;
		}

		/**
		 * Returns the summed rate of rel and its matches in every join entry, or -1 as soon as one
		 * entry lacks the key; with no joins it is rel's own rate.
		 */
		private int intersect(Relation rel,List<Indexe> joins) {
			if(joins.size() == 0) return rel.getRate();

			String key = rel.getKey();
			int totalRate = rel.getRate();
			for(int i = joins.size()-1;i >= 0;i--) {
				Indexe entry = joins.get(i);
				Relation check = entry.get(key);
				if(check == null) return -1;
				totalRate += check.getRate();
			}
			return totalRate;
		}

		/**
		 * Walks the smallest join list and, for each item, checks the other joins and then the
		 * union entries, so the cost follows the size of that list rather than of the union.
		 */
		public Listable<Relation> joinByStep(List<Indexe> joins,Indexe lessEntry,BigListable<Relation> lessList,
				int rate,int options)
		{
			// lessEntry is removed from the joins because its items are the ones being walked;
			// checking them against it again would add its rate twice.
			if(joins.size() == 1 && joins.get(0) == lessEntry) {
				joins = Collections.emptyList();
			}else if(joins.size() > 0) {
				List<Indexe> ls = new ArrayList<Indexe>(joins.size()-1);
				for(int i = 0;i < joins.size();i++) {
					Indexe indexe = joins.get(i);
					if(indexe == lessEntry) continue;
					ls.add(indexe);
				}
				joins = ls;
			}

			// Initial capacity is one sixteenth of the walked list, capped at 3145727; a list of
			// 1,000,000 starts at 62500.
			Array<Relation> result = Indexe.newRelations((int)Math.min(lessList.bigSize()>>4,3145727L));
			for(long k = 0;k < lessList.bigSize();k++) {
				Relation rel = lessList.get(k);
				int totalRate = intersect(rel,joins);
				if(totalRate < 0) continue;

				// Option bit 0x80000 takes the first union hit that reaches the threshold;
				// otherwise the rates of all union hits are summed.
				if(524288 == (0x80000 & options)) {
					Relation check = find(rel.getKey(),rate,totalRate);
					if(check != null) result.add(check);
				}else {
					Relation check = findAndTotal(rel.getKey(),rate,totalRate);
					if(check != null) result.add(check);
				}
			}
			return result;
		}

		/**
		 * Returns the entry with the smallest count, keeping the earlier one on ties, or null for
		 * an empty list.
		 */
		public Indexe less(List<Indexe> indexes) {
			if(indexes == null || indexes.size() == 0) return null;
			int i = 0;
			Indexe le = indexes.get(i++);
			long min = le.getCount();
			for(;i < indexes.size();i++) {
				Indexe ie = indexes.get(i);
				if(ie.getCount() < min) {
					le = ie;
					min = le.getCount();
				}
			}
			return le;
		}
	}

	/**
	 * Keyword rates follow the same rules as innerSearch: -1 gives the prefix, 61440 a prior
	 * entry, and other keywords become join entries, with the smallest one tracked as lessEntry.
	 */
	protected IndexResults unionAndJoin(Listable<? extends IndexKeyword> unionKeywords,List<? extends IndexKeyword> joinKeywords,
			int options)
	{
		if(unionKeywords.size() == 0 || joinKeywords.size() == 0) return Result.empty();

		if(joinKeywords.size() > 1) {
			joinKeywords = IndexKeywords.merge(joinKeywords);
			if(joinKeywords.size() > 1) joinKeywords = FreezedList.freezed(joinKeywords,IndexKeyword.COMPARATOR_RATE);
		}
		List<Indexe> joins = new ArrayList<Indexe>(joinKeywords.size());
		IndexKeyword prefixKeyword = null;
		Indexe priorKeyword = null;
		Indexe lessEntry = null;
		long minSize = Long.MAX_VALUE;
		for(IndexKeyword k : joinKeywords) {
			if(-1 == k.getRate()) {
				prefixKeyword = k;
				continue;
			}

			if(61440 == k.getRate()) {
				priorKeyword = getIndexeByKeyword(k.getKeyword());
				// A prior keyword whose entry is empty is ignored rather than ending the search.
				if(priorKeyword != null && 0 == priorKeyword.getCount()) {
					priorKeyword = null;
				}
				continue;
			}

			Indexe e = getIndexeByKeyword(k.getKeyword());
			// With option bit 0x40000, a keyword whose entry looked up by text is empty is looked
			// up again by its own id.
			if(262144 == (0x40000 & options)) {
				if(e != null && k.getId() != null
						&& 0 == e.getCount())
				{
					e = getIndexeById(k.getId());
				}
			}
			// A missing or empty join keyword ends the search unless bit 0x10000 is set.
			if(e == null || 0 == e.getCount()) {
				if(65536 != (0x10000 & options))
				{
					return Result.empty();
				}
			}else {
				joins.add(e);
				long c = e.getCount();
				if(c < minSize) {
					minSize = c;
					lessEntry = e;
				}
			}
		}

		String prefix = prefixKeyword == null ? null : prefixKeyword.getKeyword();
		int rate = 0;
		if(131072 == (0x20000 & options)) {
			rate = (options & 0xffff);
		}

		// With no join and no prior entry, only a prefix can narrow the union; without one the
		// result is empty rather than the whole union.
		if(priorKeyword == null && joins.size() == 0) {
			if(prefix != null) {
				Listable<Indexe> unions = fetchIndexes(unionKeywords);
				Listable<Relation> elements;
				String key;
				// Both bits 0x200000 and 0x80000 with no rate threshold switch from union to
				// intersection of the union entries.
				if(2621440 == (0x280000 & options)
						&& rate == 0)
				{
					elements = Indexe.and(unions,prefix);
					key = Result.unionKey(unions,joins,rate,prefix);
					Result result = new Result(key,elements,null);
					return result.newResultPage();
				}
				elements = Indexe.union(unions,rate,prefix);
				key = Result.unionKey(unions,joins,rate,prefix);
				Result result = new Result(key,elements,getSorts(options));
				return result.newResultPage();
			}
			return Result.empty();
		}

		Unions unions = toUnions(unionKeywords);
		// Released once converted, so the caller's keyword listable can be collected.
		unionKeywords = null;
		if(unions == null) return Result.empty();

		Listable<Relation> elements = null;
		// The prior entry alone is tried first; if it yields items, joins is replaced by it so the
		// result key matches the join actually used.
		if(priorKeyword != null) {
			BigListable<Relation> lessList = priorKeyword.getItems(prefix);
			if(lessList.bigSize() > 0) {
				List<Indexe> js = Collections.singletonList(priorKeyword);
				if(unions.evaluateMergeOptimal(lessList,options)) {
					elements = unions.joinByMerge(js,prefix,rate);
				}else {
					elements = unions.joinByStep(js,priorKeyword,lessList,rate,options);
				}
				if(elements.size() == 0) {
					elements = null;
				}else {
					joins = js;
				}
			}
		}
		if(elements == null && joins.size() > 0) {
			BigListable<Relation> lessList = null;
			Indexe le = lessEntry;
			// Retries with one fewer join each time when bit 0x10000 is set and more than one join
			// is left; dropping the entry being walked picks the next smallest and reloads its
			// items.
			while(joins.size() > 0) {
				if(lessList == null) lessList = le.getItems(prefix);

				if(unions.evaluateMergeOptimal(lessList,options)) {
					elements = unions.joinByMerge(joins,prefix,rate);
				}else {
					elements = unions.joinByStep(joins,le,lessList,rate,options);
				}
				if(elements != null && elements.size() != 0) break;
				if(65536 != (0x10000 & options)
						|| joins.size() <= 1)
				{
					break;
				}

				Indexe r = joins.remove(joins.size()-1);
				if(r == le) {
					le = unions.less(joins);
					lessList = null;
				}
			}
		}

		// The key is built from the joins that produced the result, after any were dropped.
		String key = Result.unionKey(unions.getList(),joins,rate,prefix);
		Result result = new Result(key,elements,getSorts(options));
		return result.newResultPage();
	}

	@Override
	public List<IndexKeyword> splitWords(String text) {
		return m_KeywordAnalyzer.splitWords(text);
	}

//============== 实现重建索引有关的接口 =============
	protected void emptyIndexes() {
		if(m_Dict instanceof LightDict) {
			m_Relations.removeAll();
			return;
		}

		for(IndexKeyword k : m_Dict) {
			// Checked per word so a long clear can be stopped by interrupting the thread.
			if(Thread.currentThread().isInterrupted()) {
				throw new AbortException("线程中断[dict]："+Thread.currentThread());
			}
			if(k == null) continue;

			removeIndexe(k.getId());
		}
		m_Dict.removeAll();
	}

	protected void reindex(ResultPage<Document> rp) {
		// Pages are fetched by moving to the page after the current one until gotoPage returns
		// false.
		for(int count = 0;rp.gotoPage(rp.getPage()+1);) {
			if(Thread.currentThread().isInterrupted()) {
				throw new AbortException("重索引被中断："+Thread.currentThread());
			}

			for(Document c;rp.hasNext();) {
				c = rp.next();
				if(c != null) {
					try{
						updateElement(c);
					// 防止OOM
					}catch(OverloadException e) {
						cleanup();
						_Logger.warn("["+this+"]内存爆掉",e);
						GcCleaner.waitFor(5000L);

						updateElement(c);
					}catch(CacheOverflow e) {
						cleanup();
						_Logger.warn("["+this+"]缓存满出",e);
						updateElement(c);
					}
				}
				// Logs progress each time the count reaches a multiple of 10000, for example at
				// 10000 and 20000.
				if(count++ > 0 && 0 == count%10000) _Logger.info("已索引["+this+"] "+count);
			}
		}
	}

	/**
	 * Mode 1 drops dictionary words whose entry is missing or empty, mode 16 purges everything,
	 * mode 0 empties indexes and dictionary, mode 4 keeps existing entries, and any other mode
	 * removes entries but keeps the dictionary; all but modes 1 and 16 then re-index every
	 * document.
	 */
	public void reindex(int mode) {
		// Throws BusyException when a rebuild is already running; the finally block clears the
		// flag on every exit path, including the early returns.
		if(!markReindexing(true)) throw new BusyException("已在重索引中");

		try{
		if(1 == mode) {
			long total = 0;
			for(IndexKeyword k : m_Dict) {
				if(Thread.currentThread().isInterrupted()) {
					throw new AbortException("线程中断[trim]："+Thread.currentThread());
				}
				if(k == null) continue;

				Indexe ie = getIndexeById(k.getId());
				if(ie != null && 0 != ie.getCount()) continue;

				m_Dict.remove(k.getKeyword());
				total++;
				if(ie != null) removeIndexe(ie.getId());
			}
			_Logger.info("清掉无关联的关键词项："+total);
			return;
		}

		if(16 == mode) {
			purge();
			return;
		}

		if(mode == 0) emptyIndexes();
		else if(4 != mode){
			for(IndexKeyword k : m_Dict) {
				if(Thread.currentThread().isInterrupted()) {
					throw new AbortException("线程中断[dict]："+Thread.currentThread());
				}
				if(k == null) continue;

				removeIndexe(k.getId());
			}
		}

		reindex(getDocuments());
		}finally {
			markReindexing(false);
		}
	}

	/**
	 * Check and set happen under the instance lock, so only one caller can start reindexing;
	 * returns false when the flag was already set.
	 */
	protected synchronized boolean markReindexing(boolean reindexing) {
		if(reindexing) {
			if(isReindexing()) return false;
			m_State |= STATE_REINDEXING;
		}else {
			m_State &= ~STATE_REINDEXING;
		}
		return true;
	}

	/**
	 * Removes an old primary-key entry only when the new keyword list no longer carries that word
	 * with rate 28672 and the stored relation belongs to this element; an entry owned by another
	 * element is logged and left in place.
	 */
	private boolean primaryKeyRemoveExist(BigArrayMap<String,PkRelation> primaryKeys,IndexElement element,IndexKeyword old,
			List<? extends IndexKeyword> keywords) {
		if(keywords.size() > 0) {
			int idx = IndexKeywords.binarySearch(keywords,old.getKeyword());
			if(idx >= 0) {
				IndexKeyword newer = keywords.get(idx);
				if(28672 == newer.getRate()) return false;
			}
		}
		Relation rel = primaryKeys.get(old.getKeyword());
		if(rel == null) return false;
		if(!Misc.eq(rel.getKey(),element.getKey())) {
			_Logger.warn("有被覆盖的主键{k:"+old.getKeyword()+",r:"+rel.getKey()+",e:"+element.getKey()+"}");
			return false;
		}
		primaryKeys.remove(old.getKeyword());
		return true;
	}

	/**
	 * An empty keyword list after merging removes the element instead of indexing it.
	 */
	public void updateElement(IndexElement element,List<? extends IndexKeyword> keywords) {
		BigArrayMap<String,PkRelation> primaryKeys = getPrimaryKeys();
		keywords = IndexKeywords.mergeAndSort(keywords);
		if(keywords.size() == 0) {
			removeElement(element.key);
			return;
		}
		// The formatted keyword string is stored on the document and compared on later updates to
		// detect that nothing changed.
		String kstring = IndexKeywords.format(keywords);
		Relation item = null;
		Document doc = openDocument(element.getKey());
		// The document lock keeps two updates of the same element from interleaving their old and
		// new keyword diffs.
		synchronized(doc) {
			// When not reindexing and the keyword string is unchanged, only the document fields
			// are refreshed; during a rebuild the relations are always written.
			if(!isReindexing() && Misc.eq(doc.getKeywords(),kstring)) {
				if(!element.equals(doc)) updateDocument(doc,element,kstring);
				return;
			}
			List<IndexKeyword> oldKeywords = doc.listKeywords();
			// Walks old keywords backwards; words still present in the new list are removed from
			// it after their relation is refreshed, so afterwards the list holds only new words,
			// and words no longer present lose this element's relation.
			for(int i = oldKeywords.size()-1;i >= 0;i--) {
				IndexKeyword k = oldKeywords.get(i);
				if(primaryKeys != null && 28672 == k.getRate()) {
					primaryKeyRemoveExist(primaryKeys,element,k,keywords);
					continue;
				}

				Indexe indexe = getIndexeByKeyword(k.getKeyword());
				if(indexe == null) continue;

				if(keywords.size() > 0) {
					int idx = IndexKeywords.binarySearch(keywords,k.getKeyword());
					if(idx >= 0) {
						k = keywords.get(idx);
						item = indexe.get(element.getKey());
						// The relation is replaced only when missing or when its rate changed.
						if(item == null || item.getRate() != k.getRate()) {
							item = new Relation(this,element.getKey(),k.getRate());
							indexe = indexe.replace(item);
						}
						// When the last new keyword is matched, the list is swapped for an empty
						// one instead of removing from it.
						if(keywords.size() == 1) {
							keywords = Collections.emptyList();
							continue;
						}
						keywords.remove(idx);
						continue;
					}
				}
				indexe = indexe.remove(doc.key);
			}

			if(keywords.size() > 0) {
				for(IndexKeyword ik : keywords) {
					if(primaryKeys != null
							&& 28672 == ik.getRate())
					{
						// Rate-28672 keywords go to the primary-key map, keyed by the word,
						// instead of the dictionary and index.
						PkRelation pkRel = new PkRelation(this,doc.getKey(),ik.getRate(),ik.getKeyword());
						primaryKeys.update(ik.getKeyword(),pkRel);
						continue;
					}

					String word = ik.getKeyword();
					IndexKeyword keyword = m_Dict.get(word);
					if(keyword == null) {
						keyword = new Keyword(word,ik.getRate(),ik.getId());
						// putIfAbsent returns the entry that won when another thread added the
						// word first, and that entry is used so both threads share one index id.
						IndexKeyword ret = m_Dict.putIfAbsent(keyword);
						if(ret != null) {
							// double-checked
							keyword = ret;
						}
					}
					Indexe index = openIndexe(keyword);

					// The Relation object is reused across consecutive keywords with the same
					// rate, since it carries only the element key and rate.
					if(item == null || item.getRate() != ik.getRate()) {
						item = new Relation(this,doc.getKey(),ik.getRate());
					}
					index = index.replace(item);
				}
			}
			updateDocument(doc,element,kstring);
		}
	}

	public void updateElement(IndexElement element,String...keyword) {
		updateElement(element,IndexKeywords.toKeywords(keyword));
	}

	/**
	 * Does nothing when the word is unknown or already has this rate; the replacement keeps the
	 * word's index id, and with a LightDict a changed rate throws because put is unsupported.
	 */
	public void setKeywordRate(String word,int rate) {
		IndexKeyword keyword = m_Dict.get(word);
		if(keyword == null) return;
		if(keyword.getRate() != rate) {
			keyword = new Keyword(word,rate,keyword.getId());
			m_Dict.put(keyword);
		}
	}

	public void onGcCleanup(int policy) {
		m_Relations.onGcCleanup(policy);
		m_Dict.onGcCleanup(policy);
	}

	public void cleanup() {
		m_Relations.cleanup();
		m_Dict.cleanup();
	}

	public boolean isReindexing() {
		if(STATE_REINDEXING == (STATE_REINDEXING & m_State)) return true;
		return false;
	}

	/**
	 * A single keyword returns its entry's results directly, even when the entry is empty; with
	 * several, empty entries are skipped and the union is sorted by "__id".
	 */
	public IndexResults union(List<? extends IndexKeyword> keywords) {
		if(keywords == null || keywords.size() == 0) return Result.empty();
		if(1 == keywords.size()) {
			IndexKeyword ik = keywords.get(0);
			Indexe indexe = getIndexeByKeyword(ik.getKeyword());
			if(indexe == null) return Result.empty();
			return Result.toIndexResults(indexe);
		}

		Array<Indexe> indexes = new SimpleArray<Indexe>(keywords.size());
		for(IndexKeyword ik : keywords) {
			Indexe indexe = getIndexeByKeyword(ik.getKeyword());
			if(indexe == null || indexe.getCount() <= 0) continue;
			indexes.add(indexe);
		}
		if(indexes.size() == 0) return Result.empty();

		Listable<Relation> elements = Indexe.union(indexes,0,null);
		String key = Result.unionKey(indexes,null,0,null);

		Result result = new Result(key,elements,"__id");
		return result.newResultPage();
	}

	/**
	 * With one union keyword there is nothing to unite, so it is appended to the join list and run
	 * through innerSearch.
	 */
	public IndexResults searchUnion(List<? extends IndexKeyword> union,List<? extends IndexKeyword> join,int options) {
		if(union == null || union.size() == 0
				|| join == null || join.size() == 0) return Result.empty();

		if(1 == union.size()) {
			join = FreezedList.addToFreezed(join,join.size(),union.get(0));
			return innerSearch(join,options).newResultPage();
		}
		return unionAndJoin(ArrayUtils.toListable(union),join,options);
	}

	/**
	 * Returns true only when the stored document has at least one keyword to re-add.
	 */
	public boolean reindexElement(String elementKey) {
		Document doc = getDocument(elementKey);
		if(doc == null) return false;
		if(updateElement(doc) > 0) return true;
		return false;
	}

	/**
	 * Re-adds every keyword stored on the document to the dictionary and index without removing
	 * stale relations, and returns how many keywords were processed, 0 when there are none.
	 */
	protected int updateElement(Document doc) {
		Relation item = null;
		synchronized(doc) {
			List<IndexKeyword> keywords = doc.listKeywords();
			if(keywords.size() == 0) return 0;

			for(IndexKeyword ik : keywords) {
				String word = ik.getKeyword();
				IndexKeyword keyword = m_Dict.get(word);
				if(keyword == null) {
					keyword = new Keyword(word,ik.getRate(),ik.getId());
					IndexKeyword ret = m_Dict.putIfAbsent(keyword);
					if(ret != null) {
						// double-checked
						keyword = ret;
					}
				}
				Indexe index = openIndexe(keyword);

				if(item == null || item.getRate() != ik.getRate()) {
					item = new Relation(this,doc.getKey(),ik.getRate());
				}
				index = index.replace(item);
			}
			return keywords.size();
		}
	}

	@Override
	public String toString() {
		return "{name:"+m_Name+",dict:"+m_Dict+",rels:"+m_Relations+"}";
	}

	public String getName() {return m_Name;}

//=============== 词典实现 ===============

	public Dict getDict() {return m_Dict;}

	/**
	 * Dictionary with no storage of its own: the keyword text is the label id, get returns the
	 * label's Indexe, and putIfAbsent creates the label, so it never returns null and callers
	 * always take the returned entry.
	 */
	protected class LightDict implements Dict {
		public void cleanup() {}
		public void onGcCleanup(int policy) {}
		public void remove(String keyword) {
			m_Relations.remove(keyword);
		}
		public void removeAll() {m_Relations.removeAll();}
		public IndexKeyword get(String keyword) {
			return getIndexeById(keyword);
		}
		public void put(IndexKeyword keyword) {
			throw new UnsupportedException("不支持更新词典"+keyword);
		}
		public IndexKeyword putIfAbsent(IndexKeyword keyword) {
			return openIndexe(keyword);
		}
		/**
		 * Zero and one labels are answered directly; larger ranges are wrapped so each Indexe is
		 * resolved only when its position is read.
		 */
		public BigListable<IndexKeyword> searchRange(String first,String last) {
			final BigListable<Label<Relation>> ls = m_Relations.searchRange(first,last);
			if(0 == ls.bigSize()) return ArrayUtils.emptyBigListable();
			if(1 == ls.bigSize()) {
				IndexKeyword ik = getIndexe(ls.get(0));
				return ArrayUtils.singleton(ik);
			}

			return new BigListable<IndexKeyword>() {
				public int size() {return ls.size();}
				public IndexKeyword get(int index) {
					return getIndexe(ls.get(index));
				}
				public long bigSize() {return ls.bigSize();}
				public IndexKeyword get(long index) {
					return getIndexe(ls.get(index));
				}
			};
		}
		/**
		 * next returns null for a null label, which is why callers iterating the dictionary skip
		 * null keywords.
		 */
		public Iterator<IndexKeyword> iterator() {
			ResultPage<Label<Relation>> rp = m_Relations.getLabels();
			if(rp.getCount() == 0) return ResultPages.empty();

			final Iterator<Label<Relation>> it = ResultPages.toForeach(rp).iterator();
			return new Iterator<IndexKeyword>() {
				public boolean hasNext() {return it.hasNext();}
				public IndexKeyword next() {
					Label<Relation> label = it.next();
					if(label == null) return null;
					return getIndexe(label);
				}
				public void remove() {it.remove();}
			};
		}
		public String toString() {return "light-dict:"+m_Relations.size();}
	}

//================ 相关类定义 ===================

	protected class IndexPkRelationMapper extends AbstractMapper<PkRelation> {
		public IndexPkRelationMapper() {
			super(Metadata.valueOf(PkRelation.class,
					new Metaitem[] {
						Metaitem.ID_STRING,
						Metaitem.valueOf(Metatype.INT32,"r"),
						Metaitem.valueOf(Metatype.STRING,"k")}));
		}

		@Override
		public PkRelation fromMapped(Mapped mapped) {
			return new PkRelation(ArraySearcher.this,
					mapped.get(Metaitem.ID_STRING.name).getString(),
					mapped.get("r").getInt(),
					mapped.get("k").getString());
		}

		@Override
		public void toMapped(PkRelation object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name,Variant.valueOf(object.getKey()));
			mapped.put("r",Variant.valueOf(object.getRate()));
			mapped.put("k",Variant.valueOf(object.getKeyword()));
		}
	}

	/**
	 * Stores a relation as its element key in the id column and its rate as "r".
	 */
	protected class IndexRelationMapper extends AbstractMapper<Relation> {
		public IndexRelationMapper() {
			super(Metadata.valueOf(Relation.class,
					new Metaitem[] {
						Metaitem.ID_STRING,
						Metaitem.valueOf(Metatype.INT32,"r")}));
		}

		@Override
		public Relation fromMapped(Mapped mapped) {
			return new Relation(ArraySearcher.this,
					mapped.get(Metaitem.ID_STRING.name).getString(),
					mapped.get("r").getInt());
		}

		@Override
		public void toMapped(Relation object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name,Variant.valueOf(object.getKey()));
			mapped.put("r",Variant.valueOf(object.getRate()));
		}
	}

	/**
	 * Orders dictionary entries by keyword text; compareTo lets the map be searched with a plain
	 * string key.
	 */
	protected static final ComparatorExt<Keyword,String> COMP_DICT
			= new ComparatorExt<Keyword,String>()
	{
		public int compareTo(Keyword element,String key) {
			return element.getKeyword().compareTo(key);
		}
		public int compare(Keyword o1,Keyword o2) {
			return o1.getKeyword().compareTo(o2.getKeyword());
		}
	};

	/**
	 * The id is written as nil when empty or equal to the keyword, and an empty id read back
	 * becomes the keyword; a keyword "cat" with id "cat" is stored without an id and restored with
	 * id "cat".
	 */
	protected static final Mapper<Keyword> _KeywordMapper =
			new AbstractMapper<Keyword>(
					Metadata.valueOf(Keyword.class,
						new Metaitem[] {
							Metaitem.valueOf(Metatype.STRING,"k"),
							Metaitem.valueOf(Metatype.INT32,"r"),
							Metaitem.ID_STRING,

							Metaitem.valueOf(Metatype.STRING,"rd"),
							Metaitem.valueOf(Metatype.INT32,"rr")
						}))
	{
		public Keyword fromMapped(Mapped mapped) {
			String k = mapped.get("k").getString();
			String id = mapped.get(Metaitem.ID_STRING.name).getString();
			if(Misc.isEmpty(id)) id = k;
			Keyword keyword = new Keyword(k,mapped.get("r").getInt(),id);
			return keyword;
		}

		public void toMapped(Keyword object, Mapped mapped) {
			Variant k = Variant.valueOf(object.getKeyword());
			Variant id;
			if(Misc.isEmpty(object.getId())
					|| k.getString().equals(object.getId()))
			{
				id = Variant._nil;
			}else {
				id = Variant.valueOf(object.getId());
			}

			mapped.put("k",k);
			mapped.put("r",Variant.valueOf(object.getRate()));
			mapped.put(Metaitem.ID_STRING.name,id);
		}
	};

	/**
	 * Higher rates sort first, for example rates 7 and 3 give 3-7 = -4, so 7 comes before 3.
	 */
	protected static final Comparator<IndexKeyword> CMP_KEYWORD_RATE_DESC =
			new Comparator<IndexKeyword>()
	{
		public int compare(IndexKeyword o1, IndexKeyword o2) {
			int ret = o2.getRate()-o1.getRate();
			return ret;
		}
	};

//============== 词法分析器 ===================

	protected KeywordAnalyzer m_KeywordAnalyzer;

}
