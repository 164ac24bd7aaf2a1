/*
 * Connects an array-based searcher to storage. Each generated document is written through a
 * persister and is later read or removed by a composite id. Each keyword's relations sit in a
 * BigArrayMap over one shared relation array, wrapped in an ArrayIndexe that is cached by key.
 * Expanding or deflating an indexe returns it unchanged.
 */
package com.norsato.tern.storage;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.index.array.BigArrayMap;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.array.ArrayIndexe;
import com.norsato.tern.search.array.ArraySearcher;
import com.norsato.tern.search.array.Document;
import com.norsato.tern.search.array.Indexe;
import com.norsato.tern.search.array.Relation;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

public class StorageSearcher extends ArraySearcher {
	private StoragePersister<Document> documentPersister;
	
	private StorageBigArray<Relation> relationArray;
	
	private Cache<String, ArrayIndexe> indexeCache;
	
	private Flusher flusher;
	
	public StorageSearcher(Flusher flusher, String name, Storage indexStorage, Storage documentStorage) {
		// The dictionary and the relation array both sit on indexStorage, so index items and
		// relations share that storage.
		super(createDict(flusher,new StorageBigArray<IndexItem>(indexStorage,MAPPER),name));
		this.flusher=flusher;
		
		documentPersister=new StoragePersister<Document>(documentStorage,Document.MAPPER,Document.class);
		// Documents are flushed by the same flusher that the relation maps use.
		documentPersister.setFlusher(this.flusher);
		
		relationArray=new StorageBigArray<Relation>(indexStorage,new IndexItemMapper());
		
		indexeCache=new Cache<String,ArrayIndexe>(1073774592);
	}
	
	@Override protected Document genDocument(IndexElement el, String id) {
		Document doc=new Document(el,id);
		
		// 存储文档数据
		documentPersister.update(doc);
		return doc;
	}

	@Override
	protected ArrayIndexe genIndexe(IndexKeyword word) {
		String key;
		// When Misc.isEmpty reports the word's id empty, the keyword text becomes the key: with id
		// "" and keyword "tern", the key is "tern".
		if( Misc.isEmpty(key=word.getId()) ) {
			key=word.getKeyword();
		}
		return genIndexe(key);
	}
	
	protected ArrayIndexe genIndexe(String key) {
		ArrayIndexe indexe;
		// While an entry stays cached, repeated lookups of the same key return the same
		// ArrayIndexe instance.
		if( (indexe=indexeCache.get(key))!=null ) {
			return indexe;
		}
		indexe=new ArrayIndexe(this,new BigArrayMap<Relation>(relationArray,flusher,Relation.COMP_ID,key),key);
		indexeCache.put(key,indexe);
		return indexe;
	}

	@Override
	public Indexe expandIndexe(Indexe indexe) {
		return indexe;
	}

	@Override
	public Indexe deflateIndexe(Indexe arrayIndexe) {
		return arrayIndexe;
	}
	
	@Override
	public Document getDocument(String id) {
		// The bare id is paired with the persister's name to form the stored UniteId.
		return documentPersister.get(UniteId.valueOf(id,documentPersister.getName(),null));
	}
	
	@Override protected ArrayIndexe getIndexeById(String id) {
		return genIndexe(id);
	}
	
	@Override protected void removeDocument(String id) {
		documentPersister.remove(UniteId.valueOf(id,documentPersister.getName(),null));
	}
	
	@Override protected void removeIndexe(String id) {
		ArrayIndexe indexe;
		// An indexe already evicted from the cache is reopened from storage so it is cleared too.
		indexe=genIndexe(id);
		// The entry is dropped before clearing, so a later genIndexe for this id builds a new
		// indexe instead of returning the cleared one.
		indexeCache.remove(id);
		indexe.clear();
	}
	
	@Override protected ResultPage<Document> getDocuments() {
		return documentPersister.startsWith(null);
	}
	
	@Override
	public void onGcCleanup(int flag) {
		super.onGcCleanup(flag);
		// The cache receives the caller's flag with bit 0x1000 also set.
		indexeCache.onGcCleanup(flag|0x1000);
	}
}
