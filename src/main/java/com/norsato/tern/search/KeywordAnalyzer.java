/*
 * Splits a text into a list of IndexKeyword values.
 */
package com.norsato.tern.search;

import java.util.List;

/**
 * 分词器.
 * 
 */
public interface KeywordAnalyzer {
	List<IndexKeyword> splitWords(String text);
}
