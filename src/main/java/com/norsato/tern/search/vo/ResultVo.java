/*
 * Result value object that is also its own element: getElement returns this, and the rate travels
 * with the key. Built from another result, it copies key and rate, and with elementDetail also the
 * caption, summary, attributes and version, unless that result has no element.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.annotation.Inherited;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexResult;

import javax.annotation.Resource;

/**
 * 索引结果的远程交互数据对象.
 * 
 */
@Inherited
public class ResultVo extends IndexElement implements IndexResult {
	@Resource	public int rate;
	protected ResultVo() {}
	public ResultVo(String key) {
		super(key);
	}
	public ResultVo(IndexResult src,boolean elementDetail) {
		super(src.getKey());
		rate = src.getRate();
		if(elementDetail) {
			IndexElement e = src.getElement();
			if(e==null) return;
			this.caption		= e.getCaption();
			this.summary		= e.getSummary();
			this.attributes		= e.getAttributes();
			this.version		= e.getVersion();
		}
	}
	@Override
	public int getRate() {
		return rate;
	}
	@Override
	public IndexElement getElement() {
		return this;
	}
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(key)).append('!').append(rate).toString();
	}
}
