/*
 * Builds page entities from JDBC rows by treating each row's first column as an ID and loading it
 * through the persister.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 用主键作为ID的页构造将对象列表。
 */
@SuppressWarnings("unchecked")
public class IdResultPage<E extends Persistent> extends JdbcResultPage<E> {

	Persister<E> m_Persister;
	
	public IdResultPage(TemplateJdbc tx, Persister<E> persister) {
		super(tx);
		m_Persister = persister;
	}
	
	/**
	 * 装载实体对象。默认取第一个字段的为实体ID。
	 */
	@Override
	protected E load(ResultSet rs) throws SQLException {
		// A numeric key column is still read as text by getString.
		E item = m_Persister.get(rs.getString(1));
		return item;
	}

}
