/*
 * Describes one version of an entity by pairing the entity with a comment. The version string and
 * time are read from the entity on each call rather than stored, so they follow the entity's
 * current state.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityVersion;

import java.util.Date;

/**
 * 存储项版本。
 */
public class FsEntityVersion implements EntityVersion {

  final Entity m_Entity;
  final String m_Comment;

  public FsEntityVersion(Entity entity, String comment) {
    m_Entity = entity;
    m_Comment = comment;
  }

  @Override
  public String getComment() {
    return m_Comment;
  }

  @Override
  public Entity getEntity() {
    return m_Entity;
  }

  @Override
  public String getVersion() {
    return m_Entity.getVersion();
  }

  @Override
  public String toString() {
    return getVersion() + "/" + getComment();
  }

  @Override
  public Date getTime() {
    return getEntity().getLastupdate();
  }
}
