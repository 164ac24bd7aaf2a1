/*
 * Extends EntityInfo with the owning entity's id, so that the histories of many entities can share
 * one sorted table. last builds the matching upper range key by setting lastupdate to a far-future
 * date.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;

/**
 * 带实体标识的实体信息历史记录。
 */
public class EntityInfoHistory extends EntityInfo {
    static final Date _FAR_FUTURE = TimeUtil.FAR_FUTURE;

    public static EntityInfoHistory last(String id) {
        EntityInfoHistory last = new EntityInfoHistory(id, "");
        last.lastupdate = _FAR_FUTURE;
        return last;
    }

    public final String id;

    public EntityInfoHistory(String id, String version) {
        super(version);
        this.id = id;
    }

    /**
     * Copies every field of ei, taking comment separately because the super constructor does not
     * receive it.
     */
    public EntityInfoHistory(String id, EntityInfo ei) {
        super(ei.lastupdate, ei.token, ei.version, ei.name, ei.type, ei.length);
        this.id = id;
        this.comment = ei.comment;
    }
}
