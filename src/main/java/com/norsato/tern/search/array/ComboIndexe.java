/*
 * Keeps the relations of many small indexes in one shared BigArrayMap supplied by the
 * ComboIndexeDi. This indexe's entries are those between two bound keys that carry its id, and its
 * count and items come from that range. replace and remove change the shared map directly and drop
 * the cached view. The indexe is then handed to the Di to expand once it passes MAX_COMBO_SIZE
 * entries, or to deflate at one or fewer. When the Di returns a different indexe, this range is
 * removed, and callers must continue with the returned indexe.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.index.array.BigArrayMap;
import com.norsato.tern.index.array.ElementMap;
import com.norsato.tern.index.array.SimpleArray;

/**
 * 组合索引的Indexe，同类型的Indexe共享一个BigArrayMap
 */
public class ComboIndexe extends Indexe implements RelationDi {

  /**
   * 最大的组合索引的大小
   */
  public static final int MAX_COMBO_SIZE = 2048;

  protected final ComboIndexeDi m_Di;
  protected final String m_Id;

  /**
   * A view of this indexe's part of the shared map. Lookups by id go to the owner, and lookups by
   * position use the cached range array.
   */
  protected class ComboRelations implements ElementMap<String, Relation> {
    ComboRelation start;
    ComboRelation end;
    private SimpleArray<ComboRelation> cache;
    private ComboIndexe owner;

    protected ComboRelations() {
      owner = ComboIndexe.this;
      start = new ComboRelation(m_Id, null);
      end = new ComboRelation(m_Id, String.valueOf('\ufffd'));
    }

    @Override
    public Relation get(String id) {
      return owner.get(id);
    }

    @Override
    public Relation get(long index) {
      // The mask keeps only the low 31 bits, so the long index fits a non-negative int; for
      // example, 5 stays 5.
      return toArray().get((int) (0x7fffffffL & index));
    }

    @Override
    public long size() {
      return toArray().size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public SimpleArray<Relation> toArray() {
      // The range is fetched once and cached; remove, replace and clear drop the cache, and
      // getItems rebuilds the view when the size no longer matches getCount.
      SimpleArray<ComboRelation> view = cache;
      if (view == null) {
        view = (SimpleArray<ComboRelation>) owner.m_Di.getComboRelations().searchRangeOfArray(start, end);
        cache = view;
      }
      return (SimpleArray<Relation>) (Object) view;
    }
  }

  private ComboRelations relations;

  public ComboIndexe(ComboIndexeDi di, String id) {
    m_Di = di;
    m_Id = id;
  }

  @Override
  public ComboRelations getItems() {
    ComboRelations items = relations;
    // A view whose size no longer equals the live range count is replaced by a fresh view with no
    // cache.
    if (items == null || items.size() != getCount()) {
      items = new ComboRelations();
      relations = items;
    }
    return items;
  }

  @Override
  public long getCount() {
    // Uses relations() rather than getItems, because getItems calls getCount and would otherwise
    // recurse without end.
    final ComboRelations items = relations();
    return m_Di.getComboRelations().getRangeCount(items.start, items.end);
  }

  @Override
  public String getId() {
    return m_Id;
  }

  @Override
  public Relation get(String docId) {
    // A key-only ComboRelation carrying this indexe's id serves as the lookup key into the shared
    // map.
    return (Relation) m_Di.getComboRelations().get(new ComboRelation(m_Id, docId));
  }

  @Override
  public Indexe remove(String value) {
    final BigArrayMap<ComboRelation, ComboRelation> relations = m_Di.getComboRelations();
    // When the key was absent, nothing changes and this indexe is returned.
    if (null != relations.remove(new ComboRelation(m_Id, value))) {
      invalidate();
      // For example, removing one of two entries leaves a count of 1, so the Di is asked to
      // deflate. The entries are removed from the shared map only if a different indexe replaces
      // this one.
      if (getCount() <= 1) {
        final Indexe indexe = m_Di.deflateIndexe(this);
        // 容器已经发生了变化，原来的索引应该已经没用了
        if (this != indexe) {
          removeRange();
        }
        return indexe;
      } else {
        return this;
      }
    } else {
      return this;
    }
  }

  @Override
  public Indexe replace(Relation entity) {
    // Passing this as the RelationDi ties the stored relation to this indexe's getDocument.
    final ComboRelation relation = new ComboRelation(this, m_Id, entity.getKey(), entity.getRate());
    final BigArrayMap<ComboRelation, ComboRelation> relations = m_Di.getComboRelations();
    relations.put(relation, relation);
    invalidate();
    // For example, adding the 2049th entry exceeds MAX_COMBO_SIZE and triggers expandIndexe.
    if (getCount() > MAX_COMBO_SIZE) {
      final Indexe indexe = m_Di.expandIndexe(this);
      // 容器已经发生了变化，原来的索引应该已经没用了
      if (this != indexe) {
        removeRange();
      }
      return indexe;
    } else {
      return this;
    }
  }

  @Override
  public Indexe clear() {
    final ComboRelations items = relations();
    // Unlike remove, clear keeps this indexe and does not deflate it.
    m_Di.getComboRelations().removeRange(items.start, items.end);
    invalidate();
    return this;
  }

  private void invalidate() {
    if (relations != null) {
      relations.cache = null;
    }
  }

  private void removeRange() {
    final ComboRelations items = relations();
    m_Di.getComboRelations().removeRange(items.start, items.end);
  }

  private ComboRelations relations() {
    ComboRelations items = relations;
    if (items == null) {
      items = new ComboRelations();
      relations = items;
    }
    return items;
  }

  /**
   * 这里不进行任何操作
   */
  @Override
  public void onGcCleanup(int st) {
  }

  /**
   * 这里不进行任何操作
   */
  @Override
  public void cleanup() {
  }

  @Override
  public Document getDocument(String id) {
    // Relations created with this indexe as their RelationDi have their documents looked up
    // through the Di.
    return m_Di.getDocument(id);
  }

}
