/*
 * Keeps an indexe's relations in a BigArrayMap keyed by each relation's key. Changes happen in
 * place and return this, except that remove below 1024 entries and clear hand the indexe to the
 * IndexeDi to deflate. Callers must go on with whichever indexe is returned. Merging copies
 * entries from other indexes: it takes the map directly from another ArrayIndexe and reads
 * elements by position from any other kind.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.index.array.BigArrayMap;
import com.norsato.tern.index.array.ElementMap;
import com.norsato.tern.index.array.ElementSet;

import java.util.Collection;
import java.util.Collections;

/**
 * 基于普通Indexe（即BigArrayMap实现的m_Items）实现的Indexe
 */
public class ArrayIndexe extends Indexe {

  protected final IndexeDi m_Di;
  protected final BigArrayMap<String, Relation> m_Items;
  protected final String m_Id;

  public ArrayIndexe(IndexeDi di,
      BigArrayMap<String, Relation> items, String id) {
    m_Di = di;
    m_Items = items;
    m_Id = id;
  }

  @Override
  public ElementMap<String, Relation> getItems() {
    return m_Items;
  }

  @Override
  public long getCount() {
    return m_Items.size();
  }

  @Override
  public String getId() {
    return m_Id;
  }

  @Override
  public Relation get(String docId) {
    return m_Items.get(docId);
  }

  @Override
  public Indexe remove(String value) {
    m_Items.remove(value);
    // For example, removing one of 1024 entries leaves 1023, which is below the limit, so
    // deflateIndexe decides the replacement. At 1024 or more entries this indexe is kept.
    if (m_Items.size() < 1024L) {
      return m_Di.deflateIndexe(this);
    } else {
      return this;
    }
  }

  @Override
  public Indexe replace(Relation entity) {
    m_Items.put(entity.getKey(), entity);
    return this;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Indexe merge(Collection<Indexe> indexes) {
    for (Indexe indexe : indexes) {
      // Skipping itself avoids copying its own map into itself.
      if (indexe == this) {
        continue;
      }
      if (indexe instanceof ArrayIndexe) {
        final BigArrayMap<String, Relation> items = ((ArrayIndexe) indexe).m_Items;
        m_Items.putAll(items);
      } else {
        final ElementSet items = indexe.getItems();
        for (long i = 0; i < items.size(); i++) {
          Relation e = (Relation) items.get(i);
          // An entry whose key is already present overwrites the earlier one, so later indexes in
          // the collection win.
          m_Items.put(e.getKey(), e);
        }
      }
    }
    return this;
  }

  @Override
  public Indexe clear() {
    m_Items.removeAll();
    return m_Di.deflateIndexe(this);
  }

  @Override
  public void onGcCleanup(int st) {
    m_Items.onGcCleanup(st);
  }

  @Override
  public void cleanup() {
    m_Items.cleanup();
  }

  public void addAll(Indexe indexes) {
    // A SingleIndexe contributes its one relation directly by key; every other kind of indexe goes
    // through merge.
    if (indexes instanceof SingleIndexe) {
      final Relation relation = ((SingleIndexe) indexes).m_Item;
      m_Items.put(relation.getKey(), relation);
    } else {
      merge(Collections.singleton(indexes));
    }
  }
}
