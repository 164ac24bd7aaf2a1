/*
 * Callback that decides whether a reload is accepted, given the persister and the previous object.
 */
package com.norsato.tern;

/**
 * 使用onReloadAccepted方法统一处理重新加载.
 */
public interface Reloadable<E extends Persistent> {

  public boolean onReloadAccepted(Persister<E> persister, E oldE);
  
}
