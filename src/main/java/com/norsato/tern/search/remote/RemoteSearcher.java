/*
 * Implements Searcher by forwarding each call through an Invoker, with the call's name as the
 * remote method and this searcher's name as the namespace. Most replies follow one pattern: a null
 * response maps to an empty list, false or null, an unsuccessful one raises ResponseException, and
 * a successful one is cast to the expected type. Search-like calls pass the reply and their
 * parameter array to RemoteResults.result, which reuses them for later page fetches. The invoker
 * must be supplied by the two-argument constructor or setServiceUrls before any call.
 */
package com.norsato.tern.search.remote;

import com.norsato.tern.remote.BalanceInvoker;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.search.array.Result;
import com.norsato.tern.search.vo.KeywordsVo;
import com.norsato.tern.search.vo.Mappers;

import java.util.Collections;
import java.util.List;

/**
 * 远程查询服务封装.
 * 注意每个RemoteSearcher实例只对应一个搜索索引名字(namespace).
 * 
 */
public class RemoteSearcher implements Searcher {

	/**
	 * Shared by every call and by each RemoteResults this searcher creates; it stays null when
	 * only the name constructor is used.
	 */
	protected Invoker m_Invoker;
	protected final String m_Name;

	public RemoteSearcher(String name) {
		this.m_Name = name;
	}
	public RemoteSearcher(String name,Invoker invoker) {
		this.m_Name = name;
		this.m_Invoker = invoker;
	}
	@Override
	public String getName() {
		return m_Name;
	}
	/**
	 * Replaces the invoker with a balancing one over the given URLs, using the mapper set from
	 * Mappers, which covers the keyword, page and result value objects.
	 */
	public void setServiceUrls(List<String> urls) {
		m_Invoker = BalanceInvoker.create(urls, Mappers.getMappers());
	}
	@Override
	public IndexResults search(List<? extends IndexKeyword> keywords, int options) {
		// A null or empty keyword list returns an empty result without contacting the server.
		if((keywords==null)||(keywords.size()==0)) return Result.empty();
		Parameter[] params = new Parameter[] {
				Parameter.valueOf("keywords",keywords),
				Parameter.valueOf("options",options)
		};
		String method = "search";
		Response ret = m_Invoker.invoke(method,getName(),params);
		// A paged result keeps this same params array, so its later page requests repeat this
		// keyword query with page and pageSize appended.
		return RemoteResults.result(ret,m_Invoker,method,getName(), params);
	}
	@Override
	public IndexResults search(int options, String... keyword) {
		return search(IndexKeywords.toKeywords(keyword), options);
	}
	@Override
	public IndexResults searchRange(String begin, String to, int options) {
		// Range searches send begin and to as given, with no empty check; the other overload adds
		// the keyword list.
		Parameter[] params = new Parameter[] {
				Parameter.valueOf("begin",begin),
				Parameter.valueOf("to",to),
				Parameter.valueOf("options",options)
		};
		String method = "searchRange";
		Response ret = m_Invoker.invoke(method,getName(),params);
		return RemoteResults.result(ret,m_Invoker,method,getName(),params);
	}
	@Override
	public IndexResults searchRange(String begin, String to, List<? extends IndexKeyword> keywords, int options) {
		Parameter[] params = new Parameter[] {
				Parameter.valueOf("begin",begin),
				Parameter.valueOf("to",to),
 				Parameter.valueOf("keywords",keywords),
 				Parameter.valueOf("options",options)
		};
		String method = "searchRange";
		Response ret = m_Invoker.invoke(method,getName(),params);
		return RemoteResults.result(ret,m_Invoker,method,getName(),params);
	}
	@Override
	public void updateElement(IndexElement element, List<? extends IndexKeyword> keywords) {
		// With no keywords the element is removed instead, through removeElement on the same
		// remote index; its boolean result is ignored.
		if((keywords==null)||(keywords.size()==0)) {
			this.removeElement(element.key);
			return;
		}
		Response ret = m_Invoker.invoke("updateElement",getName(), 
				Parameter.valueOf("element", element),
				Parameter.valueOf("keywords", keywords));
		if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		}
	}
	@Override
	public void updateElement(IndexElement element, String... keyword) {
		updateElement(element, IndexKeywords.toKeywords(keyword));
	}
	@Override
	public boolean removeElement(String key) {
		Response ret = m_Invoker.invoke("removeElement",getName(), 
				Parameter.valueOf("key", key));
		// A null response is read as nothing removed; any successful response counts as removed.
		if(ret.isNull()) {
			return false;
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			return true;
		}
	}
	@Override
	public void groupKeywords(List<? extends IndexKeyword> keywords) {
		Response ret = m_Invoker.invoke("groupKeywords",getName(), 
				Parameter.valueOf("keywords", keywords));
		if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		}
	}
	@Override
	public List<IndexKeyword> matchKeyword(String prefix) {
		Response ret = m_Invoker.invoke("matchKeyword",getName(), 
				Parameter.valueOf("prefix", prefix));
		if(ret.isNull()) {
			return Collections.emptyList();
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			// A successful reply carries the keywords wrapped in a KeywordsVo, whose list is
			// returned as is.
			KeywordsVo vo = (KeywordsVo)ret.getResult();
			return vo.list;
		}
	}
	@Override
	public List<IndexKeyword> splitWords(String text) {
		Response ret = m_Invoker.invoke("splitWords",getName(), 
				Parameter.valueOf("text", text));
		if(ret.isNull()) {
			return Collections.emptyList();
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			KeywordsVo vo = (KeywordsVo)ret.getResult();
			return vo.list;
		}
	}
	@Override
	public List<IndexKeyword> getElementKeywords(String key) {
		Response ret = m_Invoker.invoke("getElementKeywords",getName(), 
				Parameter.valueOf("key", key));
		if(ret.isNull()) {
			return Collections.emptyList();
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			KeywordsVo vo = (KeywordsVo)ret.getResult();
			return vo.list;
		}
	}
	@Override
	public IndexKeyword getKeyword(String keyword) {
		Response ret = m_Invoker.invoke("getKeyword",getName(),
				Parameter.valueOf("keyword", keyword));
		// A null response means no such keyword and yields null rather than an exception.
		if(ret.isNull()) {
			return null;
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			return (IndexKeyword)ret.getResult();
		}
	}
	@Override
	public void reindex(int mode) {
		Response ret = m_Invoker.invoke("reindex",getName(), 
				Parameter.valueOf("mode", Integer.valueOf(mode)));
		if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		}
	}
	@Override
	public IndexResults union(List<? extends IndexKeyword> keywords) {
		Parameter[] params = new Parameter[] {
				Parameter.valueOf("keywords",keywords)
		};
		String method = "union";
		Response ret = m_Invoker.invoke(method,getName(),params);
		// Union sends no options; like the searches it may come back empty, single or paged.
		return RemoteResults.result(ret,m_Invoker,method,getName(),params);
	}
	@Override
	public IndexResults searchUnion(List<? extends IndexKeyword> union,
			List<? extends IndexKeyword> join, int options) {
		Parameter[] params = new Parameter[] {
				Parameter.valueOf("union",union),
				Parameter.valueOf("join",join),
				Parameter.valueOf("options",options)
		};
		String method = "searchUnion";
		Response ret = m_Invoker.invoke(method,getName(),params);
		return RemoteResults.result(ret,m_Invoker,method,getName(),params);
	}
	@Override
	public void setKeywordRate(String word, int rate) {
		Response ret = m_Invoker.invoke("setKeywordRate",getName(), 
				Parameter.valueOf("word", word),
				Parameter.valueOf("rate", Integer.valueOf(rate)));
		if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		}		
	}
	@Override
	public boolean reindexElement(String key) {
		Response ret = m_Invoker.invoke("reindexElement",getName(), 
				Parameter.valueOf("key", key));
		// Same reading as removeElement: null response gives false, success gives true.
		if(ret.isNull()) {
			return false;
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			return true;
		}
	}
	@Override
	public IndexElement getElement(String key) {
		Response ret = m_Invoker.invoke("getElement",getName(), 
				Parameter.valueOf("key", key));
		if(ret.isNull()) {
			return null;
		} else if(!ret.isSuccess()) {
			throw new ResponseException(ret);
		} else {
			return (IndexElement)ret.getResult();
		}		
	}
	@Override
	public String toString() {
		// Renders as {name:...,invoker:...} using the invoker's own toString.
		return new StringBuilder("{name:").append(getName()).append(",invoker:").append(m_Invoker).append("}").toString();
	}
}
