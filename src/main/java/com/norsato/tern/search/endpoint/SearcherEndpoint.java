/*
 * Exposes named Searcher instances as remote methods. Each request names a searcher through its
 * namespace, and the handler looks that searcher up in m_Searchers. The handler then calls the
 * matching Searcher operation with parameters read from the request and wraps the outcome in a
 * Response. The searcher map is filled by setSearchers from a SearcherDetector, so that call has
 * to happen before requests that name those searchers. The search-style handlers share toPageVo,
 * which sorts and pages the IndexResults, and isResultDetail, which reads a flag from the options
 * bitmask.
 */
package com.norsato.tern.search.endpoint;

import com.norsato.tern.MapperSet;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Method;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.search.SearcherDetector;
import com.norsato.tern.search.vo.KeywordsVo;
import com.norsato.tern.search.vo.Mappers;
import com.norsato.tern.search.vo.PageVo;
import com.norsato.tern.search.vo.ResultVo;
import com.norsato.tern.util.Misc;

import java.util.Iterator;
import java.util.List;

/**
 * 搜索终端,需要其它组件支持
 *
 */
public class SearcherEndpoint implements RemoteSupport {
	/**
	 * Searchers keyed by their own getName() and filled only by setSearchers; the namespace of
	 * each request is the lookup key.
	 */
	protected ArrayMap<String,Searcher> m_Searchers;
	
	public SearcherEndpoint() {
		// Field initializers run before this constructor body, so every handler field below is
		// already built when it is registered here.
		m_Searchers=ArrayMap.nameMap(Searcher.class,0);
		m_Methods=new Methods<Caller>();
		// Fifteen handlers are registered; a new handler field is not reachable until it is added
		// to this list.
		m_Methods.register(_getElement);
		m_Methods.register(_getElementKeywords);
		m_Methods.register(_getKeyword);
		m_Methods.register(_groupKeywords);
		m_Methods.register(_matchKeyword);
		m_Methods.register(_reindex);
		m_Methods.register(_removeElement);
		m_Methods.register(_search);
		m_Methods.register(_searchRange);
		m_Methods.register(_searchUnion);
		m_Methods.register(_setKeywordRate);
		m_Methods.register(_splitWords);
		m_Methods.register(_union);
		m_Methods.register(_updateElement);
		m_Methods.register(_reindexElement);
	}
	
	/**
	 * Adds every non-null searcher the detector yields under its own name; a null iterator leaves
	 * the map unchanged, and a searcher with a name already present is put under that same key.
	 */
	public void setSearchers(SearcherDetector detector) {
		Iterator<Searcher> it=detector.detectSearchers();
		if (it==null) return;
		while (it.hasNext()) {
			Searcher s=it.next();
			if (s==null) continue;
			m_Searchers.put(s.getName(), s);
		}
	}

	/**
	 * Returns the searcher registered under key, which every handler takes from req.ns.
	 */
	public Searcher getSearcher(String key) {
		return m_Searchers.get(key);
	}

	@Override
	public MapperSet getMappers() {
		return Mappers.getMappers();
	}

	@Override
	public Methods<Caller> getAuthMethods() {
		return m_Methods;
	}

	@Override
	public Methods<Caller> getNotAuthMethods() {
		// No handler is exposed without authentication; every method is reached through
		// getAuthMethods.
		return null;
	}

	Method<Caller> _getElementKeywords=new Method<Caller>("getElementKeywords") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			// Each handler begins with this lookup and answers with a failure naming the namespace
			// when no searcher is registered under it.
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			List<IndexKeyword> ls=searcher.getElementKeywords(req.getParameterString("key"));
			// A null or empty keyword list is answered with nil rather than an empty success.
			if (ls==null || ls.size()==0) return Response.nil(req.id);
			return Response.success(req.id,new KeywordsVo(ls));
		}
	};

	Method<Caller> _getKeyword=new Method<Caller>("getKeyword") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			IndexKeyword ik=searcher.getKeyword(req.getParameterString("keyword"));
			if (ik==null) return Response.nil(req.id);
			return Response.success(req.id, ik);
		}
	};

	Method<Caller> _groupKeywords=new Method<Caller>("groupKeywords") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> ks=(List<? extends IndexKeyword>)req.getParameter("keywords");
			searcher.groupKeywords(ks);
			return Response.success(req.id);
		}
	};

	Method<Caller> _matchKeyword=new Method<Caller>("matchKeyword") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			List<IndexKeyword> ls=searcher.matchKeyword(req.getParameterString("prefix"));	
			if (ls==null || ls.size()==0) return Response.nil(req.id);
			return Response.success(req.id,new KeywordsVo(ls));
		}
	};

	Method<Caller> _reindex=new Method<Caller>("reindex") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			// The mode value is passed to the searcher unchanged.
			searcher.reindex(req.getParameterInt("mode"));
			return Response.success(req.id);
		}
	};

	Method<Caller> _removeElement=new Method<Caller>("removeElement") {
		@Override
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			boolean ret=searcher.removeElement(req.getParameterString("key"));	
			// A false result becomes nil, not a failure, so the caller can tell this case apart
			// from a missing searcher.
			if (ret==true) return Response.success(req.id);
			return Response.nil(req.id);
		}
	};

	Method<Caller> _getElement=new Method<Caller>("getElement") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			final IndexElement ret=searcher.getElement(req.getParameterString("key"));	
			if (ret==null) return Response.nil(req.id);
			// Sent as a ResultVo, the wire type of elements: searchers return their own subclasses.
			return Response.success(req.id,new ResultVo(new IndexResult() {
				public String getKey() {return ret.getKey();}
				// No search was run for a direct lookup, so the rate is fixed at zero.
				public int getRate() {return 0;}
				public IndexElement getElement() {return ret;}
			},true));
		}
	};

	/**
	 * 处理搜索结果,包括排序和分页参数处理;
	 */
	private PageVo toPageVo(IndexResults ir, Request req, boolean elementDetail) {
		PageVo data=null;
		int page=req.getParameterInt("page");
		// Sorting happens only when there is more than one result, the page is zero or above, and
		// sortAttribut is non-empty; sortOption is passed through unchanged.
		if( ir.getCount()>1 && page>=0 ){
			String sortAttribut = req.getParameterString("sortAttribut");
			if(!Misc.isEmpty(sortAttribut)){
				ir.sort(sortAttribut, req.getParameterInt("sortOption"));
			}
		}
		int pageSize=req.getParameterInt("pageSize");
		// Page 0 means the first page with a default size: page=0 and pageSize=0 gives 40 items on
		// page 1, while page=0 and pageSize=25 keeps 25.
		if(page==0){
			if(pageSize==0){
				pageSize=40;
			}
			ir.setPageSize(pageSize);
			ir.gotoPage(1);
			data= new PageVo(ir,elementDetail);
		}else{
			// Any other page number and page size go to the results as given; for example, page=3
			// with pageSize=20 moves to page 3, and no default size is applied.
			ir.setPageSize(pageSize);
			ir.gotoPage(page);
			data= new PageVo(ir,elementDetail);
		}
		return data;
	}
	// 选项中含0x400000位时返回结果明细
	private boolean isResultDetail(int options) {
		// For example, options 0x400001 masks to 0x400000 and returns true, while 0x000001 masks
		// to 0 and returns false.
		if(0x400000==(options & 0x400000)){
			return true;
		}
		return false;
	}
	
	Method<Caller> _search=new Method<Caller>("search") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> keywords=(List<? extends IndexKeyword>)req.getParameter("keywords");
			int options=req.getParameterInt("options");
			// The same options value is read by the searcher and by isResultDetail, which decides
			// whether element detail goes into the page.
			IndexResults ir=searcher.search(keywords, options);
			return Response.success(req.id,toPageVo(ir,req,isResultDetail(options)));
		}
	};

	Method<Caller> _searchRange=new Method<Caller>("searchRange") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> keywords=(List<? extends IndexKeyword>)req.getParameter("keywords");
			int options=req.getParameterInt("options");
			// begin and to are passed as strings, and the searcher interprets them.
			IndexResults ir=searcher.searchRange(req.getParameterString("begin"),req.getParameterString("to"), keywords, options);
			return Response.success(req.id,toPageVo(ir,req,isResultDetail(options)));
		}
	};

	Method<Caller> _searchUnion=new Method<Caller>("searchUnion") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> union=(List<? extends IndexKeyword>)req.getParameter("union");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> join=(List<? extends IndexKeyword>)req.getParameter("join");
			int options=req.getParameterInt("options");
			// The union and join lists are read as separate parameters and passed to the searcher
			// in that order with the options.
			IndexResults ir=searcher.searchUnion(union,join,options);
			return Response.success(req.id,toPageVo(ir,req,isResultDetail(options)));
		}
	};

	Method<Caller> _setKeywordRate=new Method<Caller>("setKeywordRate") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			searcher.setKeywordRate(req.getParameterString("word"), req.getParameterInt("rate"));
			return Response.success(req.id);
		}
	};

	Method<Caller> _splitWords=new Method<Caller>("splitWords") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			List<IndexKeyword> ls=searcher.splitWords(req.getParameterString("text"));
			if (ls==null || ls.size()==0) return Response.nil(req.id);
			return Response.success(req.id,new KeywordsVo(ls));
		}
	};

	Method<Caller> _union=new Method<Caller>("union") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> keywords=(List<? extends IndexKeyword>)req.getParameter("keywords");
			IndexResults ir=searcher.union(keywords);
			// Union results are always paged without element detail, because no options are read
			// here.
			return Response.success(req.id,toPageVo(ir,req,false));
		}
	};

	Method<Caller> _updateElement=new Method<Caller>("updateElement") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			// The element and its keywords come straight from request parameters and are handed to
			// the searcher together.
			IndexElement element=(IndexElement)req.getParameter("element");	
			@SuppressWarnings("unchecked")
			List<? extends IndexKeyword> ks=(List<? extends IndexKeyword>)req.getParameter("keywords");
			searcher.updateElement(element, ks);
			return Response.success(req.id);
		}
	};
	
	Method<Caller> _reindexElement=new Method<Caller>("reindexElement") {
		public Response execute(Request req,Caller u) {
			Searcher searcher=getSearcher(req.ns);
			if (searcher==null) return Response.fail(req.id, "没有搜索器["+req.ns+"]");
			String key = (String) req.getParameter("key");
			// A false result becomes nil, matching removeElement.
			boolean b = searcher.reindexElement(key);
			if (b) {
				return Response.success(req.id);
			}else {
				return Response.nil(req.id);
			}
		}
	};
	
	/**
	 * Filled in the constructor and returned by getAuthMethods; it is the only handler list this
	 * endpoint offers.
	 */
	protected Methods<Caller> m_Methods;
}
