/*
 * Callbacks given the persister before and after persisting, and after reflecting an identifier at
 * a storage version.
 */
package com.norsato.tern;

public interface PersistentListener {
  public void onBeforePersistence(Persister<? extends Persistent> persister);

  public void onAfterPersistence(Persister<? extends Persistent> persister, String eventType);

  /**
   * @param version 持久化存储版本号. 
   */
  public void onAfterReflect(Persister<? extends Persistent> persister, UniteId at, String version);

}
