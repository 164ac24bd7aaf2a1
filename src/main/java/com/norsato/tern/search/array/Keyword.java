/*
 * Carries a keyword text with a rate and an id, fixed at construction. Equality and hash use only
 * the text, so two keywords differing just in rate or id are equal. The three-argument constructor
 * rejects an empty keyword and falls back to the keyword as id when id is empty, while the copy
 * constructor takes the source's values unchecked. changeRate and valueOf reuse the existing
 * instance where they can.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.util.Misc;

public class Keyword implements IndexKeyword {

	protected final String m_Keyword;
	protected final int m_Rate;
	protected final String m_Id;

	public int getRate() {
		return m_Rate;
	}

	public String getKeyword() {
		return m_Keyword;
	}

	public String getId() {
		return m_Id;
	}

	/**
	 * Copies the source's values without the empty-keyword check.
	 */
	public Keyword(IndexKeyword src) {
		m_Keyword=src.getKeyword();
		m_Rate=src.getRate();
		m_Id=src.getId();
	}

	public Keyword(String key,int rate,Indexe entry) {
		this(key,rate,entry.getId());
	}
	/**
	 * 说明: 构造关键字，关键字不能为空，id为空时以关键字作为id
	 * @param key
	 * @param rate
	 * @param id
	 */
	public Keyword(String key,int rate,String id) {
		if(Misc.isEmpty(key)) throw new IllegalArgumentException("关键词不能为空");
		m_Keyword=key;
		m_Rate=rate;
		m_Id=Misc.isEmpty(id)?key:id;
	}

	public final char getFisrtChar() {
		// Relies on a non-empty keyword, which only the three-argument constructor enforces.
		return m_Keyword.charAt(0);
	}

	public final int length() {
		return m_Keyword.length();
	}

	public boolean startsWith(String key) {
		return m_Keyword.startsWith(key);
	}

	public int compare(String key) {
		return m_Keyword.compareTo(key);
	}

	public boolean equals(Keyword other) {
		if(other==this) return true;
		// Compares keyword text alone; rate and id are ignored.
		return m_Keyword.equals(other.m_Keyword);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Keyword) return equals((Keyword)obj);
		return false;
	}

	@Override
	public int hashCode() {
		return m_Keyword.hashCode();
	}

	public boolean equals(String key) {
		return m_Keyword.equals(key);
	}

	/**
	 * 说明: 打印对象信息
	 */
	public String toString() {
		return getKeyword()+"/"+getId();
	}

	/**
	 * 说明: 返回指定权重的关键字，权重不变时返回自身
	 * @param rate
	 */
	public Keyword changeRate(int rate) {
		// An unchanged rate returns this instance; otherwise a new keyword keeps the same text and
		// id.
		if(m_Rate==rate) return this;
		Keyword kw=new Keyword(m_Keyword,rate,m_Id);
		return kw;
	}

	/**
	 * 说明: 对keyword强转
	 * @param an
	 */
	public static Keyword valueOf(IndexKeyword an) {
		// An existing Keyword is returned as is; any other IndexKeyword is copied through the copy
		// constructor.
		if(an instanceof Keyword) return (Keyword)an;
		return new Keyword(an);
	}
}
