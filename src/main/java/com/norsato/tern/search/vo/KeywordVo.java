/*
 * Keyword value object holding the keyword text and its rate, with no id. Equality compares only
 * the keyword text against any IndexKeyword, so keywords with different rates are equal, and
 * hashCode uses the same text.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.search.IndexKeyword;

import javax.annotation.Resource;

/**
 * 关键词的远程交互数据对象.
 * 
 */
public class KeywordVo implements IndexKeyword {
	@Resource	public final String keyword;
	@Resource	public final int rate;
	protected KeywordVo() {
		this.keyword = null;
		this.rate = 0;
	}
	public KeywordVo(String keyword,int rate) {
		// A null keyword is stored as an empty string, so keywords built here never hold null.
		this.keyword = (keyword==null)?(keyword = ""):keyword;
		this.rate = rate;
	}
	@Override
	public String getId() {
		return null;
	}
	@Override
	public String getKeyword() {
		return keyword;
	}
	@Override
	public int getRate() {
		return rate;
	}
	@Override
	public String toString() {
		return rate==0?keyword:new StringBuilder(String.valueOf(keyword)).append('!').append(rate).toString();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if(obj instanceof IndexKeyword) {
			IndexKeyword f = (IndexKeyword)obj;
			//只判断KEYWORD
			if(this.keyword.equals(f.getKeyword())) return true;
		}
		return false;
	}
	@Override
	public int hashCode() {
		return keyword==null?0:keyword.hashCode();
	}
}
