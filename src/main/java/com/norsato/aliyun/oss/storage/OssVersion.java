/*
 * Holds one version record of an entity: the version tag, a comment, the time and optionally the
 * entity itself. It can be copied from another EntityVersion, or built from an explicit time,
 * version and comment, in which case it has no entity. It can also be captured from an entity,
 * taking that entity's version and last-update time at construction.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityVersion;

import java.util.Date;

public class OssVersion implements EntityVersion {

    public final String version;
    public final String comment;
    final Entity entity;
    final Date time;

    public OssVersion(EntityVersion e) {
        this.version = e.getVersion();
        this.comment = e.getComment();
        this.entity = e.getEntity();
        this.time = e.getTime();
    }

    public OssVersion(Date time, String version, String comment) {
        this.time = time;
        this.version = version;
        this.comment = comment;
        // Records built from bare values have no entity, so getEntity returns null for them.
        this.entity = null;
    }

    public OssVersion(Entity entity, String comment) {
        this.entity = entity;
        // Version and time are read once here, so later updates to the entity do not change this
        // record.
        this.version = entity.getVersion();
        this.comment = comment;
        this.time = entity.getLastupdate();
    }

    @Override
    public String toString() {
        return '[' + version + ']' + comment;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public Date getTime() {
        return time;
    }
}
