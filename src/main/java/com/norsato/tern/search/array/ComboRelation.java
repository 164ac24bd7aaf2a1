/*
 * A Relation that also carries the id of the indexe it belongs to, so the relations of many
 * indexes can share one map. COMP_RELATION orders them by indexe id and then by key. The
 * two-argument constructor builds a key-only relation with no RelationDi and a rate of 0, which
 * ComboIndexe uses for lookups and range bounds.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

/**
 * 组合索引的的键值<br>
 * entity - doc
 */
public class ComboRelation extends Relation {

  private String indexeId;

  public ComboRelation(RelationDi di, String indexeId, String entityId,
      int rate) {
    super(di, entityId, rate);
    this.indexeId = indexeId;
  }

  public ComboRelation(String indexeId, String entityId) {
    super(null, entityId, 0);
    this.indexeId = indexeId;
  }

  public String getIndexeId() {
    return indexeId;
  }

  public static final ComparatorExt<ComboRelation, ComboRelation> COMP_RELATION = new ComparatorExt<ComboRelation, ComboRelation>() {

    private int compareRelations(ComboRelation e1, ComboRelation e2) {
      return compareTo(e1, e2);
    }

    @Override
    public final int compare(ComboRelation e1, ComboRelation e2) {
      return compareRelations(e1, e2);
    }

    @Override
    public final int compareTo(ComboRelation e1, ComboRelation e2) {
      // 先比较索引ID，再比较键值
      int ret = e1.getIndexeId().compareTo(e2.getIndexeId());
      if (ret == 0) {
        // The key is compared only when the indexe ids are equal, so any relation of indexe "a"
        // sorts before any relation of indexe "b", whatever their keys.
        ret = Misc.compareTo(e1.getKey(), e2.getKey());

      }
      return ret;
    }

  };
}
