/*
 * Supplies ComboIndexe with the shared BigArrayMap in which combo indexes keep their relations.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.index.array.BigArrayMap;

public interface ComboIndexeDi extends IndexeDi {

  /** 链接Indexes */
  public BigArrayMap<ComboRelation, ComboRelation> getComboRelations();

}
