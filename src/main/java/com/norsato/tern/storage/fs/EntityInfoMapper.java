/*
 * Converts EntityInfo subclasses to and from Mapped records with seven named fields. A subclass
 * supplies createObject, which builds the concrete instance from the version string and the whole
 * record so it can read any extra fields. fromMapped then fills in the shared fields, and toMapped
 * writes all seven back.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.storage.ext.EntityInfo;

/**
 * EntityInfo 与 Mapped 之间的映射。
 */
public abstract class EntityInfoMapper<E extends EntityInfo> extends AbstractMapper<E> {
    /**
     * Lets subclasses pass their own Metadata, for example one that declares extra items beyond
     * the seven below.
     */
    EntityInfoMapper(Metadata m) {
        super(m);
    }

    public EntityInfoMapper() {
        super(Metadata.valueOf(EntityInfo.class, new Metaitem[]{
                Metaitem.valueOf(Metatype.STRING, "name"),
                Metaitem.valueOf(Metatype.INT64, "length"),
                Metaitem.valueOf(Metatype.STRING, "token"),
                Metaitem.valueOf(Metatype.STRING, "lastupdate"),
                Metaitem.valueOf(Metatype.STRING, "type"),
                Metaitem.valueOf(Metatype.STRING, "version"),
                Metaitem.valueOf(Metatype.STRING, "comment")
        }));
    }

    /**
     * Receives the full record as well as the version, so subclasses can read fields the base
     * mapper does not handle.
     */
    protected abstract E createObject(String version, Mapped mv);

    @Override
    public E fromMapped(Mapped mv) {
        E ei = createObject(mv.get("version").getString(), mv);
        ei.name = mv.get("name").getString();
        ei.length = mv.get("length").getLong();
        ei.type = mv.get("type").getString();
        ei.token = mv.get("token").getString();
        ei.lastupdate = mv.get("lastupdate").getDate();
        // Only comment is checked for null, so the other six keys must be present in the record.
        Variant var = mv.get("comment");
        if (var != null) ei.comment = var.getString();
        return ei;
    }

    @Override
    public void toMapped(E ei, Mapped mv) {
        // Writes all seven keys, including comment.
        mv.put("name", Variant.valueOf(ei.name));
        mv.put("lastupdate", Variant.valueOf(ei.lastupdate));
        mv.put("length", Variant.valueOf(ei.length));
        mv.put("token", Variant.valueOf(ei.token));
        mv.put("type", Variant.valueOf(ei.type));
        mv.put("version", Variant.valueOf(ei.version));
        mv.put("comment", Variant.valueOf(ei.comment));
    }
}
