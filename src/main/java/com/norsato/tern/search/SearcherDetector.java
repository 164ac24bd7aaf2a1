/*
 * Lets implementations report available Searcher instances through an iterator.
 */
package com.norsato.tern.search;

import java.util.Iterator;

/**
 * 检测可用的索引查找器。
 */
public interface SearcherDetector {

    Iterator<Searcher> detectSearchers();

}
