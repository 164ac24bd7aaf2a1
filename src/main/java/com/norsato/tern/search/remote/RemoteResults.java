/*
 * Wraps a paged search answer from a remote service as an IndexResults that keeps one page of
 * elements in memory and fetches another page when an index falls outside it. The static result
 * method turns a Response into an empty, single or paged result. The paged form keeps the invoker,
 * server, method, namespace and original parameters, so each later fetch repeats the same query.
 * sort stores the sort settings and drops the cached elements.
 */
package com.norsato.tern.search.remote;

import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.RemoteInfo;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.vo.PageVo;
import com.norsato.tern.util.Misc;

/**
 * 远程查询结果集的分页实现,不在本页范围内的结果会再次向远程服务请求.
 * 
 */
public class RemoteResults extends AbstractResultPage<IndexResult> implements IndexResults {
	public static IndexResults empty() {
		return IndexResults._empty;
	}
	public static IndexResults singleton(IndexResult result) {
		return new IndexResults.Singleton(result);
	}
	public static IndexResults result(Response ret,Invoker invoker,String method,String ns,Parameter[] params) throws ResponseException {
		if(ret.isNull()) {
			return empty();
		} else if(ret.isSuccess()) {
			PageVo vo = (PageVo)ret.getResult();
			if(vo.count==0) return empty();
			// One hit whose element was delivered needs no paging; a count of 1 without elements
			// still becomes a paged result.
			if((1==vo.count)&&((vo.elements!=null)&&(vo.elements.length>=1))) {
				return singleton(vo.elements[0]);
			} else {
				RemoteInfo ri = ret.getRemoteInfo();
				// When the response has no remote info, null is passed as the server.
				return new RemoteResults(invoker, vo, ri==null?null:ri.getServer(), method,ns,params);
			}
		} else {
			throw new ResponseException(ret);
		}
	}
	/* Data */
	final Invoker m_Invoker;
	final String m_Server;
	final String m_Method;
	final String m_Namespace;
	Parameter[] m_Params;
	PageVo m_Data;
	String sortAttribut;int sortOption;
	
	public RemoteResults(Invoker invoker,PageVo data,String server,String method,String ns,Parameter... params) {
		this.m_Invoker = invoker;
		this.m_Server = server;
		// The page size follows the length of the delivered page, e.g. 20 elements give 20; with
		// no elements it falls back to 40.
		if((data.elements!=null)&&(data.elements.length>0)) {
			this.m_PageSize = data.elements.length;
		} else {
			this.m_PageSize = 40;
		}
		this.m_Method = method;
		this.m_Data = data;
		this.m_Params = params;
		this.m_Namespace = ns;
	}
	protected Parameter[] getParams(int page,int pageSize) {
		// Room for the original parameters plus page and pageSize, and two more when sortAttribut
		// is set: 3 base parameters give 5 or 7 slots.
		Parameter[] params = new Parameter[m_Params.length+(Misc.isEmpty(sortAttribut)?2:4)];
		System.arraycopy(m_Params, 0, params, 0, m_Params.length);
		params[m_Params.length] = Parameter.valueOf("page",getPage());
		params[m_Params.length+1] = Parameter.valueOf("pageSize",getPageSize());
		if(!Misc.isEmpty(sortAttribut)) {
			params[m_Params.length+2] = Parameter.valueOf("sortAttribut", sortAttribut);		
			params[m_Params.length+3] = Parameter.valueOf("sortOption", sortOption);		
		}
		return params;
	}
	@Override
	public int getCount() {
		return m_Data==null?0:m_Data.count;
	}
	@Override
	protected IndexResult get(int idx) {
		// The cached page covers position to position+length-1; e.g. position 40 with 40 elements
		// serves 40..79 locally, and any other index refetches the current page.
		if((m_Data==null)||(m_Data.elements==null)||(idx<m_Data.position)||(idx>=m_Data.position+m_Data.elements.length)) {
			Request request = m_Invoker.createRequest(m_Method,m_Namespace,getParams(getPage(),getPageSize()));
			request.setServer(m_Server);
			Response ret = m_Invoker.invoke(request);
			if(ret.isSuccess()) {
				m_Data = (PageVo)ret.getResult();
			} else {
				throw new ResponseException(ret);
			}
		}
		return m_Data.elements[idx-m_Data.position];
	}
	@Override
	public void sort(String attribut, int option) {
		this.sortAttribut	= attribut;
		this.sortOption		= option;
		if(m_Data!=null) {
			// Keeps count and position but empties the elements, so the next get misses the cache
			// and refetches with the sort parameters.
			m_Data = new PageVo(m_Data.count, m_Data.position, PageVo._nil);
		}
	}
	
}
