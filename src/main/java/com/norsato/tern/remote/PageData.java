/*
 * A page of string elements with a total count and a position, plus a Mapper that writes count as
 * "c", position as "p" and elements as "d", and rebuilds a PageData from those keys.
 */
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.Misc;

/**
 * 分页类
 *
 */
public class PageData extends com.norsato.tern.remote.ext.PageData {


    public PageData(int count, int position, String[] elements) {
        super(count, position, elements);
    }

    public PageData(ResultPage<? extends Persistent> rp) {
        super(rp);
    }




    public final static Mapper<PageData> _Mapper = new AbstractMapper<PageData>(Metadata.valueOf(PageData.class,
            new Metaitem[] { Metaitem.valueOf(Metatype.INT32, "c"), Metaitem.valueOf(Metatype.INT32, "p"),
                    Metaitem.valueOf(Metatype.ARRAY_STRING, "d"), })) {

        public PageData fromMapped(final Mapped m) {
            // A missing "d" entry comes back as an empty page.
            Variant d = m.get("d");
            // Both "c" and "p" must be present in the mapped data; only "d" is treated as
            // optional.
            return new PageData(m.get("c").getInt(), m.get("p").getInt(),
                    null == d ? Misc._nilStrings : d.getArray((String[]) null));
        }

        public void toMapped(final PageData o, final Mapped m) {
            m.put("c", Variant.valueOf(o.count));
            m.put("p", Variant.valueOf(o.position));
            // A null or empty element array writes no "d" entry at all, so reading it back through
            // fromMapped gives Misc._nilStrings rather than the original array.
            if (o.elements != null && o.elements.length > 0) {
                m.put("d", toVariant(m, o.elements, Metatype.ARRAY_STRING));
            }
        }


    };

}
