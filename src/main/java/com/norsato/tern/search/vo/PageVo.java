/*
 * Transfer form of one page of results: the total count, the index of the page's first element,
 * and that page's ResultVo entries.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.ResultPage;
import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.search.IndexResult;

import javax.annotation.Resource;

/**
 * 结果集的分页的远程交互数据对象.
 * 
 */
public class PageVo {
	@Resource			public final int count;
	@Resource			public final int position;
	@ResourceExt(component=ResultVo.class) public final ResultVo[] elements;
	public static final ResultVo[] _nil = new ResultVo[0];
	
	protected PageVo() {
		count = 0;
		position = 0;
		elements = _nil;
	}
	public PageVo(int count,int position,ResultVo[] elements) {
		this.count = count;
		this.position = position;
		this.elements = elements;
	}
	public PageVo(ResultPage<IndexResult> rp,boolean elementDetail) {
		this.count = rp.getCount();
		if(count==0) {
			this.elements = _nil;
			this.position = 0;
			return;
		}
		int page = rp.getPage();
		// Page 0 sends the count with no elements, at position 0.
		if(page==0) {
			this.elements = _nil;			
			this.position = 0;
			return;
		}
		int size = rp.getPageSize();
		// Position derives from the page and the size is clipped at the total: count 95, page 3,
		// size 40 give position 80 and 15 elements.
		this.position = (page-1)*size;
		if(size+position>count) {
			size = Math.max(count-position, 0);
		}
		this.elements = new ResultVo[size];
		for(int i=0;i<size;i++) {
			IndexResult p = rp.next();
			// Elements are taken from rp.next in order; a null result leaves that slot null.
			if(p!=null) elements[i] = new ResultVo(p,elementDetail);
		}
	}
	@Override
	public String toString() {
		return new StringBuilder("{count:").append(count).
			append(",pos:").append(position).append("}").toString();
	}
}
