/*
 * Exposes the row a ResultSet currently points at as a Mapped, without copying it. get reads the
 * named column live, so results follow the cursor, and reinit swaps the ResultSet so one instance
 * can serve many rows. Writes, child creation and property listing throw UnsupportedException,
 * while key, name, version, metadata, references and upper all return null.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.UnsupportedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * 减少resultset整体缓存的结构.
 */
public class RowMapped implements Mapped {
    protected ResultSet m_ResultSet;

    public RowMapped(ResultSet rs) {
        m_ResultSet = rs;
    }

    public void reinit(ResultSet rs) {
        m_ResultSet = rs;
    }

    @Override
    public Mapped createChildMapped(Metadata md) {
        throw new UnsupportedException("此功能不支持");

    }

    @Override
    public Variant get(String name) {
        try {
            // An SQLException, such as one for an unknown column name, is rethrown unchecked
            // because get declares no checked exception.
            return new Variant(m_ResultSet.getObject(name), false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Metadata getMetadata() {
        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public Collection<Variant> properties() {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public Variant put(String name, Variant value) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Object getReference(String id) {
        return null;
    }

    @Override
    public String setReference(String name, Object obj) {
        return null;
    }

    @Override
    public Mapped getUpper() {
        return null;
    }
}
