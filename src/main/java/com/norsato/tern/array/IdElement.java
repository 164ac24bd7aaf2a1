/*
 * Wraps a string id as a label element whose label id is that same string, and supplies a Mapper
 * that persists it as a single string field.
 */
package com.norsato.tern.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

public class IdElement implements LabelElement {
    final String m_Id;

    IdElement(String id) {
        m_Id = id;
    }

    @Override
    public String getIdForLabel() {
        return m_Id;
    }

    public String getId() {
        return m_Id;
    }

    public static final IdElement valueOf(String id) {
        return new IdElement(id);
    }

    /**
     * The mapped form has one KEY item named v; fromMapped and toMapped both use that name, so the
     * two must change together.
     */
    public static final Mapper<IdElement> _Mapper = new AbstractMapper<IdElement>(Metadata.valueOf(
            Metatype.STRING.getName(),
            Metaitem.valueOf(Metatype.KEY, "v"))) {
        @Override
        public IdElement fromMapped(final Mapped mapped) {
            return IdElement.valueOf(mapped.get("v").getString());
        }

        @Override
        public void toMapped(final IdElement object, final Mapped mapped) {
            mapped.put("v", Variant.valueOf(object.getIdForLabel()));
        }
    };
}
