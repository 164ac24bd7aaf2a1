/*
 * Holds at most one relation for a keyword and acts as its own item map, of size 0 or 1. Each
 * change to the held relation is reported to the IndexeDi through setSingleRelation, and clear
 * reports null. When replace brings a second key, or merge is called at all, the indexe asks the
 * Di to expand it. It clears itself if a different indexe comes back, then forwards the call, so
 * callers must continue with the returned indexe.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.index.array.ElementMap;
import com.norsato.tern.index.array.SimpleArray;
import com.norsato.tern.util.Misc;

import java.util.Collection;

/**
 * 一个关键词内只有一个Item的简单索引
 */
public class SingleIndexe extends Indexe implements
    ElementMap<String, Relation> {

  protected final IndexeDi m_Di;
  protected Relation m_Item;
  protected final String m_Keyword;

  public SingleIndexe(IndexeDi di, Keyword keyword) {
    // Only a keyword whose id is non-empty and equal to its keyword text is accepted here.
    if (Misc.isEmpty(keyword.getId()) || !keyword.getKeyword().equals(keyword.getId())) {
      throw new IllegalStateException("关键词必须与ID一致才能创建 " + keyword);
    }
    m_Di = di;
    m_Keyword = keyword.getKeyword();
    final String stationId = keyword.getRelation();
    // With no related id the indexe starts empty and reports a count of 0.
    if (!Misc.isEmpty(stationId)) {
      m_Item = new Relation(di, stationId, keyword.getRelationRate());
    }
  }

  @Override
  public ElementMap<String, Relation> getItems() {
    return this;
  }

  @Override
  public long getCount() {
    return (m_Item == null) ? 0 : 1;
  }

  @Override
  public String getId() {
    return m_Keyword;
  }

  @Override
  public Relation get(String docId) {
    if (m_Item != null && m_Item.getKey().equals(docId)) {
      return m_Item;
    } else {
      return null;
    }
  }

  @Override
  public synchronized Indexe remove(String value) {
    if (m_Item != null && m_Item.getKey().equals(value)) {
      // clear keeps this instance, so removing the only relation leaves an empty SingleIndexe
      // rather than a deflated one.
      return clear();
    } else {
      return this;
    }
  }

  @Override
  public synchronized Indexe replace(Relation entity) {
    // For example, while holding key d1, a replace with d1 overwrites in place, whereas a replace
    // with d2 goes to an expanded indexe.
    if (m_Item == null || m_Item.getKey().equals(entity.getKey())) {
      // 为空或主键相同时直接替换
      m_Item = entity;
      m_Di.setSingleRelation(m_Keyword, m_Item);
      return this;
    } else {
      final Indexe indexe = m_Di.expandIndexe(this);
      if (this != indexe) {
        // Clearing this also reports null to the Di before the entity is forwarded to the new
        // indexe.
        clear();
      }
      return indexe.replace(entity);
    }
  }

  @Override
  public synchronized Indexe merge(Collection<Indexe> indexes) {
    final Indexe indexe = m_Di.expandIndexe(this);
    if (this != indexe) {
      clear();
    }
    return indexe.merge(indexes);
  }

  @Override
  public synchronized Indexe clear() {
    m_Item = null;
    m_Di.setSingleRelation(m_Keyword, null);
    return this;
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

  /**
   * 实现ElementMap的get(long)
   */
  @Override
  public Relation get(long i) {
    // Only index 0 is valid while a relation is held; an empty indexe rejects every index.
    if (i < size() && i >= 0) {
      return m_Item;
    }
    throw new IndexOutOfBoundsException("下标越界（" + size() + "）" + i);
  }

  @Override
  public long size() {
    return (m_Item == null) ? 0 : 1;
  }

  @Override
  public SimpleArray<Relation> toArray() {
    // A fresh array is built on each call, so changes to it do not touch the held relation.
    final SimpleArray<Relation> array = new SimpleArray<Relation>(1);
    if (size() > 0) {
      array.add(m_Item);
    }
    return array;
  }

}
