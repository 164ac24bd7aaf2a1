/*
 * Chainable builder for SQL text. The escape forms double single quotes but add no surrounding
 * quotes.
 */
package com.norsato.tern.jdbc;

/**
 * 拼接SQL语句；appendEscape/escape用于单引号内的文本。
 */
public class SqlString {
	final StringBuilder m_Buffer;

	public SqlString() {
		m_Buffer = new StringBuilder();
	}

	public SqlString(String s) {
		m_Buffer = new StringBuilder(s);
	}

	public SqlString append(String s) {
		m_Buffer.append(s);
		return this;
	}

	public SqlString append(char c) {
		m_Buffer.append(c);
		return this;
	}

	public SqlString append(long i) {
		m_Buffer.append(i);
		return this;
	}

	public SqlString appendEscape(String s) {
		m_Buffer.append(escape(s));
		return this;
	}

	public SqlString appendEscape(char c) {
		m_Buffer.append(c);
		// A quote character is appended twice, matching escape for strings.
		if ('\'' == c) {
			m_Buffer.append(c);
		}
		return this;
	}

	public SqlString clear() {
		m_Buffer.setLength(0);
		return this;
	}

	/**
	 * 单引号加倍；null返回空串。
	 */
	public static String escape(String s) {
		// Example: O'Neil becomes O''Neil, ready to place between single quotes.
		return s == null ? "" : s.replace("'", "''");
	}

	@Override
	public String toString() {
		return m_Buffer.toString();
	}
}
