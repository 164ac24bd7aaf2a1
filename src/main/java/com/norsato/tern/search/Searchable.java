/*
 * Marks an indexable type that supplies its own index keywords.
 */
package com.norsato.tern.search;

import java.util.List;

/**
 * 可被索引对象元类型。
 */
public interface Searchable extends com.norsato.tern.Searchable {

    List<IndexKeyword> getIndexKeywords();

}
