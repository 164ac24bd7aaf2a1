/*
 * Owns one connection while a transaction is open. The outermost begin takes it from the
 * DataProvider and turns off autocommit, inner levels only count depth, and the outermost commit
 * or rollback ends it. Query statements and prepared statements stay open until then. They are
 * closed in end, before the connection is committed or rolled back and released.
 */
package com.norsato.tern.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一个线程在一个DataProvider上的事务。begin/commit可嵌套：内层加入已开的事务，只有最外层的commit才提交；
 * 任何一层rollback都使整个事务在最外层结束时回滚。非线程安全。
 */
public class TemplateJdbc {
	static final Logger _Logger = LoggerFactory.getLogger(TemplateJdbc.class);

	final DataProvider m_DataProvider;
	final ArrayList<Statement> m_Statements = new ArrayList<Statement>();
	Connection m_Connection;
	int m_Depth;
	boolean m_RollbackOnly;

	TemplateJdbc(DataProvider dp) {
		m_DataProvider = dp;
	}

	public void begin() {
		if (0 == m_Depth) {
			try {
				m_Connection = m_DataProvider.getConnection();
				m_Connection.setAutoCommit(false);
			} catch (SQLException e) {
				// The depth is not raised on failure, so a later begin tries again with a fresh
				// connection.
				if (m_Connection != null) {
					DataProvider.close(m_Connection);
					m_Connection = null;
				}
				throw new RuntimeException(e);
			}
			// Cleared only at the outermost begin, so a rollback at an inner level stays in force
			// until the transaction ends.
			m_RollbackOnly = false;
		}
		m_Depth++;
	}

	public void commit() {
		if (0 == m_Depth) {
			return;
		}
		// Example: begin, begin, rollback, commit takes depth from 2 to 1 to 0, and the
		// transaction ends with a rollback because the flag was set.
		if (0 == --m_Depth) {
			end(!m_RollbackOnly);
		}
	}

	public void rollback() {
		if (0 == m_Depth) {
			return;
		}
		m_RollbackOnly = true;
		if (0 == --m_Depth) {
			end(false);
		}
	}

	/**
	 * 记录异常并回滚当前这一层；事务已结束时只记录。
	 */
	public void notifyException(Exception e) {
		_Logger.error("transaction failed", e);
		rollback();
	}

	public boolean isCompleted() {
		return 0 == m_Depth;
	}

	void end(boolean commit) {
		final Connection conn = m_Connection;
		// Cleared first, so connection() fails after end even if the commit throws.
		m_Connection = null;
		for (Statement stmt : m_Statements) {
			try {
				stmt.close();
			} catch (SQLException e) {
				_Logger.warn("close statement failed", e);
			}
		}
		m_Statements.clear();
		try {
			if (commit) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} catch (SQLException e) {
			// A failed commit or rollback is followed by another rollback attempt and then
			// rethrown. The connection is released in every case.
			try {
				conn.rollback();
			} catch (SQLException ee) {
				_Logger.warn("rollback failed", ee);
			}
			throw new RuntimeException(e);
		} finally {
			m_DataProvider.release(conn);
		}
	}

	Connection connection() throws SQLException {
		if (m_Connection == null) {
			throw new SQLException("transaction not begun");
		}
		return m_Connection;
	}

	/**
	 * 结果集在最外层事务结束时关闭。
	 */
	public ResultSet sqlExecuteQuery(String sql) throws SQLException {
		final Statement stmt = connection().createStatement();
		m_Statements.add(stmt);
		return stmt.executeQuery(sql);
	}

	public int sqlExecuteUpdate(String sql) throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}

	/**
	 * 带生成键的预备语句，在最外层事务结束时关闭。
	 */
	public PreparedStatement sqlPrepareStatement(String sql) throws SQLException {
		final PreparedStatement pstmt = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		m_Statements.add(pstmt);
		return pstmt;
	}
}
