/*
 * Describes a counter entry as it is exchanged during synchronisation: an id, a long sync value
 * and an int modification time. The static mapper converts between that entry and a Mapped record
 * with the fields id, v and t. Decoding always builds a CounterItem, whatever object was encoded.
 */
package com.norsato.tern.counter.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

/**
 * 计数项。
 */
public interface SyncItem {

    // 映射字段：id 标识，v 计数值，t 时间。
    static final Mapper<SyncItem> _Mapper = new AbstractMapper<SyncItem>(Metadata.valueOf(SyncItem.class,
            Metaitem.ID_STRING,
            Metaitem.valueOf(Metatype.INT64, "v"),
            Metaitem.valueOf(Metatype.INT64, "t")
    )) {
        @Override
        public SyncItem fromMapped(Mapped mapped) {
            // Reads v as long and t as int, matching getSyncValue and getTime.
            final SyncItem result = new CounterItem(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("v").getLong(), mapped.get("t").getInt());
            return result;
        }
        @Override
        public void toMapped(SyncItem object, Mapped mapped) {
            // Writes the same three field names that fromMapped reads back.
            mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.getId()));
            mapped.put("v", Variant.valueOf(object.getSyncValue()));
            mapped.put("t", Variant.valueOf(object.getTime()));
        }
    };

    /**
     * 标识。
     *
     * @return 标识。
     */
    String getId();

    /**
     * 用于同步的值。
     *
     * @return 值。
     */
    long getSyncValue();

    /**
     * 最后一次修改时间。
     *
     * @return 时间。
     */
    int getTime();
}
