/*
 * Implements an ArraySearcher whose keyword dictionary and index relations are stored in
 * file-backed arrays, either copy-on-write or simple, and whose documents are kept through a
 * StoragePersister. Each constructor builds the interim dictionary, sets the name and flusher,
 * then calls init. init chooses a plain or a versioned persister, and for a versioned one
 * registers a storage listener that re-indexes each changed document. It finally calls rebuild,
 * which starts a background reindex when the dictionary is empty but the storage is not. Both
 * reindex variants hold the markReindexing flag for their whole run, so a second concurrent run
 * fails with BusyException.
 */
package com.norsato.tern.support;

import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.elastic.CowLabelSet;
import com.norsato.tern.array.elastic.SimpleLabelSet;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.CacheOverflow;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.array.ArraySearcher;
import com.norsato.tern.search.array.Dict;
import com.norsato.tern.search.array.Document;
import com.norsato.tern.search.array.Keyword;
import com.norsato.tern.search.array.PkRelation;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StoragePersister;
import com.norsato.tern.storage.VersionPersister;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTag;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

/**
 * 支持内存和文件混合的检索版本。
 */
public class MixSearcher extends ArraySearcher{
	/**
	 * Flusher handed to the document persister; the copy-on-write and simple arrays get the
	 * constructor argument directly.
	 */
	protected Flusher m_Flusher;
	/**
	 * Assigned once in init: a VersionPersister when the storage is a StorageExt whose node id is
	 * not "~", otherwise a plain StoragePersister.
	 */
	protected StoragePersister<Document> m_DocPersister;

	/**
	 * 支持过渡词典。
	 */
	public MixSearcher(Flusher flusher, String name, String path, Storage doc, BigArrayFactory factory) throws IOException{
		// The superclass receives the name with a leading underscore; the real name is assigned
		// two statements later.
		super(factory, "_" +name);
		// The dictionary path and name here use m_Name as the superclass constructor left it,
		// since the next statement is the first to set it to name.
		m_InterimDict = openDict(factory.openBigArrayMap(_KeywordMapper, COMP_DICT,
				m_Name + "/__cow/dict", m_Name));
		m_Name = name;
		m_Flusher = flusher;
		init(doc, path);
	}
		/**
		 * Dictionary built by the constructor; it becomes active only through
		 * setInterimDict(true).
		 */
		protected Dict m_InterimDict;	

	/**
	 * <p>支持文件存储, CowBigArray。
	 * @param name - 知识库的检索表的名字
	 */
	public MixSearcher(Flusher flusher, String name, String path, Storage doc, boolean cow){

		m_Name = name;
		if (cow){
			// In copy-on-write mode the dictionary and relation files sit in "dict" and "iidx"
			// under a "__cow" directory, all obtained through Misc.touchDirs.
			String cowPath = Misc.touchDirs("__cow", path);
			String subPath = Misc.touchDirs("dict", cowPath);    
			CowBigArray<Keyword> cow2;
			try{
				cow2 = ElfinPersister.openArray(_KeywordMapper, subPath,flusher, name);
			}
			catch (IOException e){
				// Wrapped so this constructor need not declare IOException, unlike the
				// factory-based one.
				throw new WrapToDataAccessException(e);
			}
			m_InterimDict = openDict(new CowBigMap<>(cow2, COMP_DICT));
			subPath = Misc.touchDirs("iidx", cowPath);
			m_Relations = new CowLabelSet<>(name,
					new IndexRelationMapper(), subPath,flusher);
		}
		else{ 
			// The simple layout puts "dict" and "iidx" directly under path and does not go through
			// Misc.touchDirs.
			String dictPath = path + File.separatorChar + "dict";
			String indexePath = path + File.separatorChar + "iidx";
			SimpleFsPersister<Keyword> persister = new SimpleFsPersister<Keyword>(dictPath, _KeywordMapper);
			m_InterimDict = openDict(new SimpleBigArrayMap<>(persister,flusher, COMP_DICT, name));
			m_Relations = new SimpleLabelSet<>(name, new IndexRelationMapper(), indexePath, flusher);
		}
		// m_Flusher is still unset when onInit runs and is assigned only afterwards.
		onInit();
		m_Flusher = flusher;
		init(doc, path);
	}
	/**
	 * <p>支持文件存储。
	 * @param name - 知识库的检索表的名字
	 */
	public MixSearcher(Flusher flusher, String name, String path, Storage doc) {
		this(flusher, name,path, doc, false);
	}

	/**
	 * 开启过渡词典，开启后不能再关闭。
	 * @param enabled
	 */
	public void setInterimDict(boolean enabled){
		// Enabling can be repeated; disabling is a no-op unless the interim dictionary is the
		// active one, in which case it throws.
		if (enabled){
			setDict(m_InterimDict);
		}
		else if (m_Dict == m_InterimDict){
			throw new IllegalArgumentException("已开启过渡词典表就不能关闭啦");
		}
	}

	private void init(Storage doc, String path){

		// A "~" node id or a storage without listener support falls back to a plain persister with
		// no change listener.
		if ("~".equals(doc.getNodeId()) || !(doc instanceof StorageExt)){
			m_DocPersister = new StoragePersister<Document>(doc, Document.MAPPER, Document.class);
			m_DocPersister.setFlusher(m_Flusher);
			// The cache gets 256 × 1024 × 1024 = 268,435,456 as its option; the versioned branch
			// also caps capacity at 1,000,000.
			m_DocPersister.getCache().setOptions(256 * 1024 * 1024);
		} 
		else{
			String subPath = path + File.separatorChar + "snapshot";

			m_DocPersister = new VersionPersister<Document>(doc, Document.MAPPER,
					Metatype.getSimpleName(Document.class), subPath ,m_Flusher);
			m_DocPersister.setFlusher(m_Flusher);
			m_DocPersister.getCache().setOptions(256 * 1024 * 1024);
			m_DocPersister.getCache().setMaxCapacity(1000000);
			((StorageExt)doc).addListener(
					new Listener(){
						@Override
						public void onStorageEvent(final SyncEntity entity, Storage pw) {
							// The storage key's id is rewrapped as a Document UniteId so the
							// persister's stored version can be compared with the event's.
							final UniteId did = UniteId.valueOf(entity.getKey().getId(), Document.class);
							String ver = m_DocPersister.getVersion(did);
							// 版本可能相等。
							if (1 == VersionTag.compareVersion(entity.getVersion(), ver)){
								// 8：删除事件
								if (8 == entity.getEvent()){
									// Removal drops the element from the index; the persister's
									// copy is not touched here.
									removeElement(entity.getKey().getId());
									if ( _TraceEnabled ){
										_Logger.trace("删除索引文档：" + entity.getKey() + "/"
												+ entity.getVersion() +"=>"+ver);
									}
								} 
								else{
									// The document is reloaded at the event's version, and the
									// index is updated with that document's own keyword list.
									Document doc = ((VersionPersister<Document>)m_DocPersister).getLatestVersion(did, entity.getVersion());
									if (doc == null ){
										_Logger.warn("没找到doc：" +entity.getKey() + "/"
												+ entity.getVersion());
									}
									else{
										updateElement(doc, doc.listKeywords());
										if ( _TraceEnabled ){
											_Logger.trace("更新索引文档：" +entity.getKey() + "/"
													+ entity.getVersion() +"=>"+ver);
										}
									}
								}
							}
							else if ( _TraceEnabled ){
								_Logger.trace("版本不比当前的高："+entity.getKey() + "/"
										+ entity.getVersion() +"=>"+ver);
							}
						}
					});
		}
		// Runs for both persister kinds, so a missing index is detected at construction.
		rebuild(doc);

	}
	/**
	 * 检索数据版本可能对名称有要求。
	 * @param name
	 */
	public void setName(String name){
		// The name can be set once: from empty to anything, or again to the same value; any other
		// change throws.
		if (!Misc.isEmpty(m_Name) && 
				!Misc.eq(name, m_Name)){
			throw new UnsupportedException("不能重置名称["+m_Name+"]为["+name+"]");
		}
		m_Name = name;
	}

	private void rebuild(Storage doc){
		// Any entry in the active dictionary counts as an existing index, and nothing is rebuilt.
		if (m_Dict.iterator().hasNext())
			return;
		// 需要重建
		ResultPage<EntityKey> ids = doc.startsWith(null);
		int num;
		// The storage count is cast to int; a zero count means there is nothing to index and no
		// thread starts.
		if ((num = (int )ids.getCount()) != 0){
			_Logger.warn("["+this+"]索引丢失，自动重建："+ num);
			// The reindex runs on a daemon thread so the constructor returns at once and the
			// thread does not keep the JVM alive; failures are only logged.
			Thread t = new Thread("reindex:" + this){
				@Override
				public void run() {
					try{
						reindex(0);
					}
					catch (Exception ex){
						_Logger.error("["+MixSearcher.this+"]自动重建异常", ex);
						return; 
					}
					_Logger.info("["+MixSearcher.this+"]自动重建完成。");
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	@Override
	protected Document updateDocument(Document doc,
			final IndexElement element, String keywordId) {
		// The document is written back only when change reports a modification, so repeated
		// identical updates cause no storage writes.
		if (doc.change(element, keywordId)){
			m_DocPersister.update(doc);
		}
		return doc;
	}

	@Override
	public Document openDocument(String id) {
		Document doc;
		// Locking the persister makes the lookup and cache insertion one step, so two callers of
		// this method cannot both create a Document for the same missing id.
		synchronized (m_DocPersister) {
			UniteId uuid = UniteId.valueOf(id,m_DocPersister.getName(), null);
			if (null == (doc=m_DocPersister.get(uuid))){
				doc = new Document(id);
				// A new Document is only put into the cache here; it is written later through
				// updateDocument.
				m_DocPersister.putOfCache(doc);
			}
		}
		return doc;
	}

	@Override
	public Document getDocument(String id){
		// Unlike openDocument, this never creates a document.
		return m_DocPersister.get(UniteId.valueOf(id,m_DocPersister.getName(), null));
	}

	@Override
	protected void removeDocument(String id) {
		m_DocPersister.remove(UniteId.valueOf(id,m_DocPersister.getName(), null));
	}

	@Override
	protected ResultPage<Document> getDocuments(){
		return m_DocPersister.startsWith(null);
	}

	@Override
	protected void purgeDocuments(){
		if (m_DocPersister instanceof VersionPersister < ? > ){
			((VersionPersister<Document>) m_DocPersister).removeAll();
		} 
		else{
			// The initial count bounds the purge: the first page is fetched again after each
			// batch, and the loop stops when storage is empty or as many keys as were first
			// counted have been removed.
			Storage storage = m_DocPersister.getStorage();
			ResultPage<EntityKey> entities = storage.startsWith(null);
			final long count = entities.getCount();
			long pos = 0;
			while (entities.getCount() > 0 && pos < count){
				// Keys are taken in batches through ResultPages.toList with 1024 as its limit, and
				// null keys are skipped without counting.
				Iterator<EntityKey> iter = ResultPages.toList(entities, 1024).iterator();
				while (iter.hasNext()){
					EntityKey k = iter.next();
					if (null != k && pos++ < count){
						storage.removeEntity(k);
					}
				}
				entities = storage.startsWith(null);
			}
			m_DocPersister.cleanup();
		}
	}

	/**
	 * 文件检索不支持自然主键。
	 */
	@Override
	protected BigArrayMap<String, PkRelation> getPrimaryKeys() {
		return null;
	}
	/**
	 * 获取文件检索持久器。
	 */
	public StoragePersister<Document> getDocPersister() {
		return m_DocPersister;
	}
	/**
	 * <li>对于版本化存储的文件检索，重建索引，需要刷新Version。</li>
	 */
	@Override
	public void reindex(int op){
		// Only a full reindex (op 0) on a versioned persister takes this path; every other case
		// goes to the superclass.
		if (op==0 && m_DocPersister instanceof VersionPersister<?>){
			if ( !markReindexing(true) ){
				throw new BusyException("已在重索引中");
			}
			try{
				// Indexes and the versioned store are both cleared first, so documents are re-read
				// from the underlying storage rather than the old versions.
				emptyIndexes();
				final VersionPersister<Document> dp = (VersionPersister<Document>)m_DocPersister;
				dp.removeAll();
				ResultPage<EntityKey> eps = dp.getStorage().startsWith(null);
				reindex(
						new TransResultPage<Document,EntityKey>(eps){
							@Override
							protected Document trans(EntityKey src) {
								if (null!=src){
									// Each storage key is turned into a Document through
									// getByVersion with a null version; a null key yields null.
									Document d = dp.getByVersion(UniteId.valueOf(src.getId(), Document.class), null);
									return d;
								}
								return null;
							}
				}
				);
			}finally{
				// The flag is released even if reindexing throws, so later runs are not blocked.
				markReindexing(false);
			}    		  
		}
		else{
			super.reindex(op);
		}
	}

	public void reindex(Date begin, Date end){
		if (!markReindexing(true)){
			throw new BusyException("已在重索引中");
		}
		try{
			// Indexes only the documents the persister's search returns for the begin–end range.
			ResultPage<Document> cs = m_DocPersister.search(begin, end);
			int i = 0;
			// Pages are visited from getPage() + 1 onward until gotoPage fails; interruption is
			// checked once per page.
			while(cs.gotoPage(cs.getPage()+1)){
				if ( Thread.currentThread().isInterrupted() ){
					throw new AbortException("线程中断[element]：" + Thread.currentThread());
				}
				for (; cs.hasNext(); ) {
					Document c = cs.next();
					if (null!=c){
						try{
							updateElement(c);
						}
						catch (OverloadException e){
							cleanup();
							_Logger.warn("["+this+"]内存爆掉", e);
							GcCleaner.waitFor(5000);
							updateElement(c);
						}catch (CacheOverflow e){
							cleanup();
							_Logger.warn("["+this+"]缓存满出", e);
							updateElement(c);
						}
					}
					// Null entries are counted too, so the progress log every 100,000 entries
					// counts page entries, not indexed documents.
					i++;
					if (i > 0 && (i % 100000) == 0 ){
						_Logger.info("已索引["+this+"] " + i);
					}
				}
			}
		}
		finally{
			markReindexing(false);
		}
	}

}
