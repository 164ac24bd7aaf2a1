/*
 * Entity version used while syncing content in; its onContentChanged does nothing, so writes
 * through it raise no change event.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.ext.EntityInfo;

/**
 * 同步时写入内容用的存储项版本，内容变更时不发出事件
 *
 */
public class FsEntityOfSync extends FsEntityOfVersion {

  public FsEntityOfSync(FsStorage service, EntityKey key, String file,
      EntityInfo ei) {
    super(service, key, file, ei);
  }

  /**
   * 不发出事件
   */
  @Override
  protected void onContentChanged() {
  }
  
}
