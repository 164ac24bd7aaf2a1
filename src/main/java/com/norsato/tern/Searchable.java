/*
 * Declares a single call that rebuilds the index of a searchable type.
 */
package com.norsato.tern;

/**
 * 支持索引及搜索功能. 
 */
public interface Searchable{

	public void reindex();
	
}
