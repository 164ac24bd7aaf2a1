/*
 * Copies the current ResultSet row into a read-only Mapped. The constructor reads every column
 * named by the metadata, and put and createChildMapped throw UnsupportedException.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.RawMapped;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RowCacheMapped extends RawMapped {

    public RowCacheMapped(Metadata md, ResultSet rs) throws SQLException {
        super(md);

        // Values are added in metadata order, so the inherited property at index i holds the
        // column named by item i. The ResultSet must already be on a row.
        for (int i = 0; i < md.size(); i++) {
            Metaitem mdd = md.get(i);
            Object obj = rs.getObject(mdd.getName());
            m_Properties.add(new Variant(obj, false));
        }
    }

    public void init() {
    }

    public Variant put(String name, Variant v) {
        throw new UnsupportedException("此功能不支持");
    }

    public Mapped createChildMapped(Metadata md) {
        throw new UnsupportedException("此功能不支持");
    }

}
