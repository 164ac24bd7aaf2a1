/*
 * Hands out JDBC connections for one URL and keeps a bounded stack of idle ones for reuse.
 * TemplateJdbc takes a connection at its outermost begin and gives it back through release at its
 * end. Each thread gets its own TemplateJdbc through a thread-local. After destroy, new
 * connections are refused and returned ones are closed.
 */
package com.norsato.tern.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC数据源：按URL打开连接，空闲连接最多保留max个；每线程一个事务（TemplateJdbc）。
 */
public class DataProvider {
	static final Logger _Logger = LoggerFactory.getLogger(DataProvider.class);

	final String m_Url;
	final int m_Max;
	final ArrayDeque<Connection> m_Idles = new ArrayDeque<Connection>();
	final ThreadLocal<TemplateJdbc> m_Transactions = new ThreadLocal<TemplateJdbc>();
	boolean m_Destroyed;

	/**
	 * @param driverClass JDBC驱动类，如org.sqlite.JDBC
	 * @param url JDBC连接串
	 * @param max 保留的空闲连接数（至少1）；忙时另开的连接用完即关闭
	 */
	public DataProvider(String driverClass, String url, int max) {
		try {
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("JDBC驱动不存在：" + driverClass, e);
		}
		m_Url = url;
		// A max of 0 or less becomes 1, so at least one idle connection is kept.
		m_Max = max < 1 ? 1 : max;
	}

	/**
	 * 当前线程的事务，未开始。
	 */
	public TemplateJdbc getTranstacion() {
		TemplateJdbc tx = m_Transactions.get();
		if (tx == null) {
			tx = new TemplateJdbc(this);
			m_Transactions.set(tx);
		}
		return tx;
	}

	/**
	 * 当前线程的事务，已开始；已开始的事务则加入其中。
	 */
	public TemplateJdbc beginTranstacion() {
		TemplateJdbc tx = getTranstacion();
		tx.begin();
		return tx;
	}

	synchronized Connection getConnection() throws SQLException {
		if (m_Destroyed) {
			throw new SQLException("DataProvider已销毁：" + m_Url);
		}
		Connection conn = m_Idles.poll();
		// push and poll both work at the head, so the most recently released connection is reused
		// first. When none is idle, a new one is opened.
		return conn != null ? conn : DriverManager.getConnection(m_Url);
	}

	synchronized void release(Connection conn) {
		if (!m_Destroyed && m_Idles.size() < m_Max) {
			m_Idles.push(conn);
			return;
		}
		close(conn);
	}

	static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			_Logger.warn("close connection failed", e);
		}
	}

	/**
	 * 关闭空闲连接；使用中的连接在其事务结束时关闭。
	 */
	public synchronized void destroy() {
		m_Destroyed = true;
		for (Connection conn; (conn = m_Idles.poll()) != null;) {
			close(conn);
		}
	}
}
