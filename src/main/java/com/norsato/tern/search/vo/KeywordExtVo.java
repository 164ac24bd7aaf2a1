/*
 * Keyword value object that also carries an id, which getId returns instead of null; toString
 * prints keyword(id), followed by !rate when the rate is non-zero, e.g. word(7)!3.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.annotation.Inherited;

import javax.annotation.Resource;

/**
 * 关键词的远程交互数据对象.
 * 
 */
@Inherited
public class KeywordExtVo extends KeywordVo {
	@Resource	final String id;
	protected KeywordExtVo() {
		this.id = null;
	}
	public KeywordExtVo(String id,String keyword,int rate) {
		super(keyword,rate);
		this.id = id;
	}
	@Override
	public String getId() {
		return id;
	}
	@Override
	public String toString() {
		return rate==0?new StringBuilder(String.valueOf(keyword)).append('(').append(id).append(')').toString()
					:new StringBuilder(String.valueOf(keyword)).append('(').append(id).append(')')
						.append('!').append(rate).toString();
	}
}
