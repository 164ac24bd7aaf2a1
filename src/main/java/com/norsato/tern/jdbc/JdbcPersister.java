/*
 * Maps entities of type E to rows of one SQL table through a DataProvider, building SQL text by
 * hand for load, save, delete and key searches. The constructor fixes the table, the key column
 * and the Metadata. It takes the column list from the live table when a probe query works, and
 * from the Mapper otherwise. That Metadata then shapes each RawMapped built for saving and each
 * row read by innerLoad. Each read or write begins a transaction from the DataProvider and commits
 * it on success; on SQLException it reports through notifyException and rethrows unchecked, while
 * searches select only the key column and hand the query to an IdResultPage bound to this
 * persister.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractPersister;
import com.norsato.tern.ext.CacheFlusher;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * 基于TemplateJdbc的持久体管理器。
 *
 * @param <E>
 */
public class JdbcPersister<E extends Persistent> extends AbstractPersister<E> {
    /**
     * Source of transactions; each operation calls beginTranstacion and then commits or reports on
     * that same TemplateJdbc.
     */
    final DataProvider m_DataProvider;
    /**
     * Column used in every WHERE clause here, and matched case-insensitively against metadata
     * column names when building UPDATE and INSERT text.
     */
    final String m_KeyField;
    final String m_TableName;
    final Mapper<E> m_Mapper;
    /**
     * Column layout read from the table in the constructor, or the Mapper's metadata when that
     * read fails; used to build RawMapped and RowCacheMapped.
     */
    final Metadata m_Metadata;

    /**
     * Uses the name of the mapper metadata's key item as the key column, so the mapper must supply
     * metadata that has a key.
     */
    public JdbcPersister(DataProvider dp, Mapper<E> mapper) {
        this(dp, mapper, mapper.getMetadata().key().name, null);
    }

    public JdbcPersister(DataProvider dp, Mapper<E> mapper, String keyField) {
        this(dp, mapper, keyField, null);
    }

    /**
     * An empty tableName falls back to the mapper metadata's name, and both being empty is
     * rejected; the constructor then probes the table to learn its real columns.
     */
    public JdbcPersister(DataProvider dp, Mapper<E> mapper, String keyField,
            String tableName) {
        if (dp == null) {
            throw new IllegalArgumentException("dp参数不能为null");
        }
        if (Misc.isEmpty(keyField)) {
            throw new IllegalArgumentException("keyField参数不能为null");
        }
        if (Misc.isEmpty(tableName)) {
            Metadata md = mapper.getMetadata();
            if (md != null) {
                tableName = md.getName();
            }
        }
        if (Misc.isEmpty(tableName)) {
            throw new IllegalArgumentException(
                    "tableName参数为null时，mapper.getMetadata()必须有效");
        }
        m_DataProvider = dp;
        m_TableName = tableName;
        m_KeyField = keyField;
        m_Mapper = mapper;
        Metadata md = null;
        // The probe needs only the result set's column description, not its rows, so LIMIT 1,1
        // (skip one row, read at most one) keeps the read small.
        TemplateJdbc tx = m_DataProvider.beginTranstacion();
        try {
            ResultSet rs = tx.sqlExecuteQuery("SELECT * FROM " + m_TableName
                    + " LIMIT 1,1 ");
            md = genMetadata(rs);
            rs.close();
            tx.commit();
        } catch (SQLException ex) {
            tx.rollback();
        }
        if (md == null) {
            md = m_Mapper.getMetadata();
        }
        m_Metadata = md;
    }

    public DataProvider getDataProvider() {
        return m_DataProvider;
    }

    /**
     * 获得表对应的元信息对像。
     * 
     * @return
     */
    public Metadata getMetadata() {
        return m_Metadata;
    }

    /**
     * 查找对象集，条件为SqlWhere串。
     */
    public ResultPage<E> search(String sqlWhere) {
        // Selects only the key column; sqlWhere is appended verbatim after WHERE, and null or
        // empty means every row.
        SqlString sql = new SqlString("SELECT ").append(m_KeyField).append(
                " FROM ").append(m_TableName);
        if (sqlWhere != null && sqlWhere.length() > 0) {
            sql.append(" WHERE ").append(sqlWhere);
        }
        // The page gets the current transaction without beginning it, because
        // JdbcResultPage.execute calls begin itself.
        IdResultPage<E> rp = new IdResultPage<E>(m_DataProvider
                .getTranstacion(), this);
        rp.execute(sql.toString());
        return rp;
    }

    @Override
    public String getName() {
        return m_TableName;
    }

    @Override
    protected boolean innerDelete(UniteId id) {
        TemplateJdbc tx = m_DataProvider.beginTranstacion();
        try {
            // The ordinal is escaped and quoted, so the key is compared as a string literal.
            String sql = new SqlString("DELETE FROM ").append(m_TableName)
                    .append(" WHERE ").append(m_KeyField).append("='").appendEscape(
                            id.getOrdinal()).append("'").toString();
            int ret = tx.sqlExecuteUpdate(sql);
            tx.commit();
            // True only when exactly one row was deleted; zero rows, or several rows sharing the
            // key, give false after the commit.
            if (1 == ret) {
                return true;
            }
            return false;
        } catch (SQLException ex) {
            tx.notifyException(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected CacheFlusher.ChargerExt<E> innerLoad(UniteId id) {
        E obj = null;
        TemplateJdbc tx = m_DataProvider.beginTranstacion();
        try {
            // First attempt matches the key as a quoted string.
            String sql = new SqlString("SELECT * FROM ").append(m_TableName)
                    .append(" WHERE ").append(m_KeyField).append("='").appendEscape(
                            id.getOrdinal()).append('\'').toString();
            ResultSet rs = tx.sqlExecuteQuery(sql);
            RowCacheMapped mapped = null;
            if (rs.next()) {
                mapped = new RowCacheMapped(m_Metadata, rs);
            } else {
                // No row as a string: if getIntOrdinal is nonzero, retry with an unquoted numeric
                // comparison, e.g. ordinal "42" first gives key='42' and then key=42. An int
                // ordinal of 0 skips the retry.
                rs.close();
                int num = id.getIntOrdinal();
                if (num != 0) {
                    sql = new SqlString("SELECT * FROM ").append(m_TableName)
                            .append(" WHERE ").append(m_KeyField).append("=")
                            .append(num).toString();
                    rs = tx.sqlExecuteQuery(sql);
                    if (rs.next()) {
                        mapped = new RowCacheMapped(m_Metadata, rs);
                    }
                }
            }
            tx.commit();
            // Cleared after the commit so the finally block does not commit a second time; the
            // catch clears it too after reporting.
            tx = null;
            obj = (null == mapped) ? null : m_Mapper.fromMapped(mapped);
        } catch (SQLException sqlEx) {
            tx.notifyException(sqlEx);
            tx = null;
            throw new RuntimeException(sqlEx);
        } finally {
            // Reached with a live transaction only if an unchecked exception leaves the try before
            // the commit.
            if (tx != null) {
                tx.commit();
            }
        }
        // A missing row yields null rather than a ChargerExt; a found entity is wrapped with an
        // empty string as the second argument.
        return (null == obj) ? null : new CacheFlusher.ChargerExt<E>(obj, "");
    }

    @Override
    protected String innerSave(E object) {
        // Built on the table metadata, whose columns decide which values the UPDATE or INSERT
        // below binds.
        RawMapped mapped = new RawMapped(m_Metadata);
        m_Mapper.toMapped(object, mapped);
        String id = fixPersistenceId(object.getPersistenceId());
        TemplateJdbc tx = m_DataProvider.beginTranstacion();
        try {
            // An empty or "0" ordinal means no key yet, so the row is inserted without the key
            // column and the database generates it. Otherwise the row is updated by key, and
            // inserted with that key when the update did not change exactly one row.
            if (id.length() == 0 || "0".equals(id)) {
                id = addnewRecord(tx, mapped, m_TableName, m_KeyField, null);
            } else {
                if (!updateRecord(tx, mapped, m_TableName, m_KeyField, id)) {
                    addnewRecord(tx, mapped, m_TableName, m_KeyField, id);
                }
            }
            tx.commit();
            return "";
        } catch (SQLException e) {
            tx.notifyException(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String innerNew(E object) {
        return "";
    }

    /**
     * Returns the ordinal string that innerSave tests for empty or "0".
     */
    protected final String fixPersistenceId(UniteId id) {
        return id.getOrdinal();
    }

    @Override
    public ResultPage<E> search(Date begin, Date end) {
        throw new UnsupportedException("不支持时间段的查询");
    }

    @Override
    public ResultPage<E> searchRange(String begin, String end) {
        // Inclusive range on the key column, with both bounds escaped and compared as quoted
        // string literals.
        final SqlString sql = new SqlString("SELECT ");
        sql.append(m_KeyField).append(" FROM ").append(m_TableName).append(
                " WHERE ");
        sql.append(m_KeyField).append(">='").appendEscape(begin).append("' AND ");
        sql.append(m_KeyField).append("<='").appendEscape(end).append('\'');
        final IdResultPage<E> rp = new IdResultPage<E>(m_DataProvider
                .getTranstacion(), this);
        rp.execute(sql.toString());
        return rp;
    }

    @Override
    public ResultPage<E> startsWith(String prefix) {
        // A null or empty prefix lists every key in the table.
        if (prefix == null || prefix.length() == 0) {
            IdResultPage<E> rp = new IdResultPage<E>(m_DataProvider
                    .getTranstacion(), this);
            rp.execute(new SqlString().append("SELECT ").append(m_KeyField).append(" FROM ").append(m_TableName).toString());
            return rp;
        } else {
            final String end = prefix + '\ufffd';
            return searchRange(prefix, end);
        }
    }

    /**
     * Maps a java.sql.Types code to a Metatype; any code not listed, such as DECIMAL or BOOLEAN,
     * becomes OBJECT. NUMERIC is read as DOUBLE, and TINYINT widens to INT16.
     */
    Metatype getType(int type) {
        switch (type) {
        case Types.TINYINT:
        case Types.SMALLINT:
            return Metatype.INT16;
        case Types.INTEGER:
            return Metatype.INT32;
        case Types.BIGINT:
            return Metatype.INT64;
        case Types.NUMERIC:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return Metatype.DOUBLE;
        case Types.VARBINARY:
        case Types.ARRAY:
        case Types.BLOB:
            return Metatype.BYTES;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return Metatype.STRING;
        case Types.TIME:
        case Types.DATE:
        case Types.TIMESTAMP:
            return Metatype.DATE;
        }
        return Metatype.OBJECT;
    }

    /**
     * Builds a Metadata named after the table with one item per column, in result set order (JDBC
     * columns count from 1), each typed by getType.
     */
    Metadata genMetadata(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int size = md.getColumnCount();
        ArrayList<Metaitem> items = new ArrayList<Metaitem>(size);
        for (int i = 1; i <= size; i++) {
            String name = md.getColumnName(i);
            items.add(Metaitem.valueOf(getType(md.getColumnType(i)), name));
            name.equals(m_KeyField);
        }
        return Metadata.valueOf(getName(), items
                .toArray(new Metaitem[items.size()]));
    }

    /**
     * Creates the table from the mapper's metadata under this persister's table name; a
     * SQLException goes to notifyException and is not rethrown.
     */
    public void createTable() {
        TemplateJdbc tx = m_DataProvider.beginTranstacion();
        try {
            createTable(tx, m_Mapper.getMetadata(), m_TableName);
            tx.commit();
        } catch (SQLException e) {
            tx.notifyException(e);
        }
    }

    /**
     * 更新关于id值的数据行。<br>
     * 
     * @param tx
     *            当前事务。
     * @param mapped
     * @param table
     * @param keyField
     * @param id
     * @return 成功，返回true。
     * @throws SQLException
     */
    public static boolean updateRecord(TemplateJdbc tx, RawMapped mapped,
            String table, String keyField, String id) throws SQLException {
        // The first column matching keyField, ignoring case, is left out of SET and bound last in
        // WHERE. With columns [id, name, age] and keyField "ID" the text is UPDATE t SET
        // name=?,age=? WHERE ID=?, with name at index 1, age at 2 and id at 3.
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(table);
        sb.append(" SET ");
        int indexKeyField = -1;
        final Metadata md = mapped.getMetadata();
        boolean separator = false;
        for (int i = 0; i < md.size(); i++) {
            final String name = md.get(i).getName();
            if (-1 == indexKeyField && keyField != null
                    && keyField.equalsIgnoreCase(name)) {
                indexKeyField = i;
            } else {
                if (separator) {
                    sb.append(',');
                } else{
                    separator = true;
                }
                sb.append(name);
                sb.append("=?");
            }
        }
        sb.append(" WHERE ").append(keyField).append("=?");
        final String sql = sb.toString();
        sb = null; // for gc.
        final PreparedStatement pstmt = tx.sqlPrepareStatement(sql);
        // k counts JDBC parameters from 1 and advances only for non-key columns, keeping it in
        // step with the placeholders written above.
        int k = 1;
        for (int i = 0; i < md.size(); i++) {
            if (indexKeyField != i) {
                final Variant var = mapped.get(md.get(i).getName());
                // A null Variant is bound as SQL NULL.
                if (var == null) {
                    pstmt.setObject(k, null);
                } else {
                    Metatype type = var.getType();
                    if (type == Metatype.INT16) {
                        pstmt.setObject(k, Short.valueOf(var.getShort()));
                    } else if (type == Metatype.INT32) {
                        pstmt.setObject(k, Integer.valueOf(var.getInt()));
                    } else if (type == Metatype.DATE) {
                        // Dates become java.sql.Timestamp so the time of day is kept.
                        Date d = var.getDate();
                        pstmt.setObject(k, d == null ? null : new Timestamp(d
                                .getTime()));
                    } else if (type == Metatype.BYTES) {
                        pstmt.setObject(k, var.getBytes());
                    } else if (type == Metatype.INT64) {
                        pstmt.setObject(k, Long.valueOf(var.getLong()));
                    } else if (type == Metatype.DOUBLE) {
                        pstmt.setObject(k, Double.valueOf(var.getDouble()));
                    } else {
                        // Any other type, including STRING and OBJECT, is bound as its string
                        // form.
                        pstmt.setObject(k, var.getString());
                    }
                }
                k++;
            }
        }
        pstmt.setObject(k, id);
        final int ret = pstmt.executeUpdate();
        pstmt.close();
        // True only when exactly one row changed; innerSave then skips the insert.
        if (1 == ret) {
            return true;
        }
        return false;
    }

    /**
     * 新增记录数据，并返回记录ID。
     * 
     * @param tx
     * @param mapped
     * @param table
     *            记录表。
     * @param keyField
     *            keyField表示该字段将会返回新记录的ID，如果是自增，则<code>id</code>参数设置为null。
     * @param id
     *            如果设置该值，则作为<code>keyField</code>字段的值写入；为null时由数据库生成。
     * @return 返回新增记录ID。
     * @throws SQLException
     */
    public static String addnewRecord(TemplateJdbc tx, RawMapped mapped,
            String table, String keyField, String id) throws SQLException {
        // keyField must not be null here. When id is null the key column is left out of both the
        // column list and the placeholders, e.g. columns [id, name] give INSERT INTO t(name)
        // VALUES(?); with an id the key column is listed and bound to it.
        final Metadata md = mapped.getMetadata();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(table);
        sb.append("(");
        int indexKeyField = -1;
        boolean separator = false;
        for (int i = 0; i < md.size(); i++) {
            // 获得字段名。
            final String name = md.get(i).getName();
            if (-1 == indexKeyField && keyField.equalsIgnoreCase(name)) {
                indexKeyField = i;
                if (id == null) { // id为null，新增中不包括keyField字段。
                    continue;
                }
            }
            if (separator) {
                sb.append(',');
            } else{
                separator = true;
            }
            sb.append(name);
        }
        sb.append(") VALUES(");
        separator = false;
        // Relies on indexKeyField from the first loop, so the placeholder count matches the column
        // list.
        for (int i = 0; i < md.size(); i++) {
            if (indexKeyField != i || id != null) {
                if (separator) {
                    sb.append(',');
                } else{
                    separator = true;
                }
                sb.append('?');
            }
        }
        sb.append(")");
        final PreparedStatement pstmt = tx
                .sqlPrepareStatement(sb.toString());
        sb = null; // for gc.
        int k = 1;
        for (int i = 0; i < md.size(); i++) {
            // The id is bound at the key column's position only when given; if keyField matches no
            // column, the id is never written.
            if (indexKeyField == i) {
                if (id != null) {
                    pstmt.setObject(k++, id);
                }
            } else {
                final Variant var = mapped.get(md
                        .get(i).getName());
                if (var == null) {
                    pstmt.setObject(k, null);
                } else {
                    Metatype type = var.getType();
                    if (type == Metatype.INT16) {
                        pstmt.setObject(k, Short.valueOf(var.getShort()));
                    } else if (type == Metatype.INT32) {
                        pstmt.setObject(k, Integer.valueOf(var.getInt()));
                    } else if (type == Metatype.DATE) {
                        pstmt.setObject(k, var.getDate());
                    } else if (type == Metatype.BYTES) {
                        pstmt.setObject(k, var.getBytes());
                    } else if (type == Metatype.INT64) {
                        pstmt.setObject(k, Long.valueOf(var.getLong()));
                    } else if (type == Metatype.DOUBLE) {
                        pstmt.setObject(k, Double.valueOf(var.getDouble()));
                    } else {
                        pstmt.setObject(k, var.getString());
                    }
                }
                k++;
            }
        }
        pstmt.executeUpdate();
        // A generated key is read only for database-generated ids, and depends on the statement
        // from sqlPrepareStatement reporting generated keys.
        if (id == null) {
            final ResultSet rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getString(1);
                rs.close();
            } else {
                rs.close();
                pstmt.close();
                tx.rollback();
                throw new SQLException("未能取得新记录ID于表：" + table);
            }
        }
        pstmt.close();
        return id;
    }

    /**
     * Uses the metadata's own name as the table name.
     */
    public static void createTable(TemplateJdbc tx, Metadata metadata)
            throws SQLException {
        createTable(tx, metadata, metadata.getName());
    }

    private static void createTable(TemplateJdbc tx, Metadata metadata,
            String tableName) throws SQLException {
        // Every table gets a leading __vers int column ahead of the metadata columns.
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(__vers int");
        for (int i = 0; i < metadata.size(); i++) {
            sb.append(',');
            Metaitem item = metadata.get(i);
            sb.append(item.getName());
            Metatype type = item.getType();
            if (type == Metatype.INT16) {
                sb.append(" smallint");
            } else if (type == Metatype.INT32) {
                sb.append(" int");
            } else if (type == Metatype.DATE) {
                sb.append(" datetime");
            } else if (type == Metatype.BYTES) {
                sb.append(" blob");
            } else if (type == Metatype.INT64) {
                sb.append(" bigint");
            } else if (type == Metatype.DOUBLE) {
                sb.append(" double");
            } else if (metadata.key() == item) {
                sb.append(" varchar(128)");
            } else {
                sb.append(" text");
            }
        }
        Metaitem id = metadata.key();
        // A primary key is declared, with the name in backtick quotes, only when the metadata has
        // a key whose type is not null.
        if (id != null && !id.getType().isNull()) {
            sb.append(",PRIMARY KEY (`").append(id.getName()).append("`)");
        }
        sb.append(")");
        tx.sqlExecuteUpdate(sb.toString());
    }

    public Date getLastupdate(UniteId id) {
        // Returns the fixed epoch constant for any id.
        return TimeUtil.GMT1970;
    }

    @Override
    public boolean isReloadEnabled() {
        // Reloading is not supported; setReloadEnabled ignores its argument and reports false.
        return false;
    }

    @Override
    public boolean setReloadEnabled(boolean enabled) {
        return false;
    }

    @Override
    public Iterator<E> search(int serverId, Date begin, Date end) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public Iterator<E> searchRange(int serverId, String from, String to) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public ResultPage<String> searchOfId(Date begin, Date end) {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public ResultPage<String> searchRangeOfId(String from, String to) {
        throw new UnsupportedException("此功能不支持");
    }

}
