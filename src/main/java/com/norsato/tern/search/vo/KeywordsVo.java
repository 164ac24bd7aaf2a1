/*
 * Wrapper that carries a list of keywords as one value object, its list annotated with
 * IndexKeyword as the component type.
 */
package com.norsato.tern.search.vo;

import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.search.IndexKeyword;

import java.util.List;

public class KeywordsVo {
	@ResourceExt(component=IndexKeyword.class)
	public List<IndexKeyword> list;

	protected KeywordsVo() {
	}
	public KeywordsVo(List<IndexKeyword> list) {
		this.list = list;
	}
}
