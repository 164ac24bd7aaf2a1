package com.norsato.tern.search.array;

/**
 * 基础的索引系统的依赖
 */
public interface IndexeDi extends RelationDi {

  /** 拆散组合属性到各个各自索引中 */
  public Indexe deflateIndexe(Indexe indexe);
  
  /** 合并单个索引到组合索引中 */
  public Indexe expandIndexe(Indexe indexe);
  
  /** 在IndexeDi中维护SingleIndexe  */
  public void setSingleRelation(String keyword, Relation relation);

}
