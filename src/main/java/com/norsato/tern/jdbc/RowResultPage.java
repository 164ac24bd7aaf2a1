/*
 * Turns each result row into an element by passing a RowMapped view of that row to the mapper.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.Mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RowResultPage<E> extends JdbcResultPage<E> {
    protected Mapper<? extends E> m_Mapper;
    protected RowMapped m_Mapped;

    public RowResultPage(TemplateJdbc tx, Mapper<? extends E> mapper) {
        super(tx);
        this.m_Mapper = mapper;
    }

    protected E load(ResultSet rs) throws SQLException {
        // One RowMapped is created lazily and re-pointed for later rows, so the mapper must copy
        // values out rather than keep the Mapped itself.
        if (this.m_Mapped == null)
            this.m_Mapped = new RowMapped(rs);
        else {
            this.m_Mapped.reinit(rs);
        }
        E item = this.m_Mapper.fromMapped(this.m_Mapped);
        return item;
    }
}
