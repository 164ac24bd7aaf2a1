/*
 * Stores logs in an SQLite file through a DataProvider. The logs table holds one row per entry,
 * and logs_marked holds mark bits per log id, which are joined in on every read. Targets that
 * getTargetDivided reports as undivided are written with a trailing '#', and toLog strips it
 * again, so reads can range over 'target#'. Reads return pages that map rows through toLog; each
 * write or mark update runs in its own transaction. getLately returns a bounded batch from a date,
 * and transUniteId rewrites stored targets in place.
 */
package com.norsato.tern.log.jdbc;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.jdbc.JdbcResultPage;
import com.norsato.tern.jdbc.SqlString;
import com.norsato.tern.jdbc.TemplateJdbc;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;
import com.norsato.tern.log.ext.AbstractLogger;
import com.norsato.tern.log.ext.LogDi;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimpleLogger extends AbstractLogger implements Logger, LogDi,
		Destroyable {

	/**
	 * Owned by this logger and released in destroy.
	 */
	final DataProvider m_DataProvider;

	/**
	 * Inner class so rows are turned into logs by toLog and bound to this logger.
	 */
	class LogResultPage extends JdbcResultPage<Log> {

		public LogResultPage(TemplateJdbc tx) {
			super(tx);
		}

		protected Log load(ResultSet rs) throws SQLException {
			return toLog(rs);
		}
	}

	public SimpleLogger(String filename) {
		m_DataProvider = new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + filename, 5);
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// Every statement uses IF NOT EXISTS, so reopening an existing file keeps its data.
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS logs(target TEXT,"
					+ "logtime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,sysdes TEXT,"
					+ "note TEXT,author TEXT,id TEXT)");
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS logs_marked(id TEXT PRIMARY KEY,marked INTEGER)");
			// Index on target then newest time serves the target range queries ordered by logtime.
			tx
					.sqlExecuteUpdate("CREATE INDEX IF NOT EXISTS idx_logs ON logs(target ASC,logtime DESC)");
			tx.commit();
		} catch (SQLException e) {
			// The error is reported to the transaction and rethrown, so construction fails.
			tx.notifyException(e);
			throw new DataAccessException(e);
		}
	}

	@Override
	protected Log createLog(String target, String author, String sysdes,
			String note) {
		// A new log is owned by this logger, stamped with the current time and carries no mark
		// bits.
		return new Log(this, target, author, sysdes, note, new Date(), 0);
	}

	@Override
	public ResultPage<Log> getLogs(String target) {
		// With '#' added, the range is [target#, target#A), so target "12" matches "12#" and
		// "12#3" but not "120", since '0' sorts after '#'.
		if (-1 == target.indexOf('#')) {
			target = new StringBuilder(target).append('#').toString();
		}

		JdbcResultPage<Log> logs = new LogResultPage(m_DataProvider
				.getTranstacion());
		// Escaped once, then used for both bounds of the range.
		target = SqlString.escape(target);
		logs
				.execute(new StringBuilder(
						"SELECT logs.*,logs_marked.marked FROM logs LEFT JOIN logs_marked ON logs.id=logs_marked.id WHERE target>='")
						.append(target).append("' AND target<'").append(target)
						.append("A' ORDER BY logs.logtime DESC").toString());
		return logs;
	}

	@Override
	public ResultPage<Log> getLogs(int id, int version) {
		// An exact match, unlike the prefix range in getLogs(String).
		String target = Log.foramtTarget(id, version);
		// Undivided targets are stored with a trailing '#', as writeLog does.
		if (-1 == target.indexOf('#')) {
			target += '#';
		}
		LogResultPage logs = new LogResultPage(m_DataProvider.getTranstacion());
		logs
				.execute(new StringBuilder(
						"SELECT logs.*,logs_marked.marked FROM logs LEFT JOIN logs_marked ON logs.id=logs_marked.id WHERE target='")
						.append(SqlString.escape(target)).append(
								"' ORDER BY logs.logtime DESC").toString());
		return logs;
	}

	public void onMark(Log log) {
		String logId = log.getId();
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// The log carries all its bits, so they replace the stored ones. If no row was
			// updated, a fresh row is inserted.
			int ret = tx.sqlExecuteUpdate(new StringBuilder(
					"UPDATE logs_marked SET marked=").append(log.getMarked())
					.append(" WHERE id='").append(
							SqlString.escape(logId)).append("'").toString());
			if (ret < 1) {
				tx.sqlExecuteUpdate(new StringBuilder(
						"INSERT INTO logs_marked(marked,id) VALUES(").append(
						log.getMarked()).append(",'").append(
						SqlString.escape(logId)).append("')").toString());
			}
			tx.commit();
		} catch (SQLException ex) {
			// SQL errors are reported to the transaction but not thrown to the caller.
			tx.notifyException(ex);
		}
	}

	public void writeLog(Log log) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			PreparedStatement pstm = tx
					.sqlPrepareStatement("INSERT INTO logs(target,sysdes,note,id,logtime,author) VALUES(?,?,?,?,?,?)");
			// For example, an undivided target "12" is stored as "12#".
			String target = -1 == log.getTargetDivided() ? new StringBuilder()
					.append(log.target).append('#').toString() : log.target;
			pstm.setString(1, target);
			pstm.setString(2, log.getSysdes());
			pstm.setString(3, log.getNote());
			pstm.setString(4, log.getId());
			// Stored as a compact GMT string, which toLog parses back and getLately compares
			// against in the same format.
			pstm.setString(5, Misc.formatCompactGMT(log.getLogtime()));
			pstm.setString(6, log.getAuthor());
			pstm.executeUpdate();
			tx.commit();
		} catch (SQLException ex) {
			// A failed insert is only reported to the transaction; the caller sees no exception.
			tx.notifyException(ex);
		}
	}

	/**
	 * Matches targets that start with the prefix followed by any character below char 65533; no
	 * '#' is added here.
	 */
	public ResultPage<Log> startsWith(String prefix) {
		LogResultPage logs = new LogResultPage(m_DataProvider.getTranstacion());
		prefix = SqlString.escape(prefix);
		logs
				.execute(new StringBuilder(
						"SELECT logs.*,logs_marked.marked FROM logs LEFT JOIN logs_marked ON logs.id=logs_marked.id WHERE target>='")
						.append(prefix).append("' AND target<'").append(prefix)
						.append((char) 65533).append("' ORDER BY logs.logtime DESC")
						.toString());
		return logs;
	}

	/**
	 * marked comes from a LEFT JOIN, so a log with no logs_marked row reads as 0, because JDBC
	 * getInt returns 0 for SQL NULL.
	 */
	private Log toLog(ResultSet rs) throws SQLException {
		// The '#' that writeLog adds to an undivided target is dropped again, so the log's id is
		// the one it was stored (and marked) under.
		String target = rs.getString("target");
		if (target.endsWith("#")) {
			target = target.substring(0, target.length() - 1);
		}
		return new Log(this, target,
				rs.getString("author"), rs.getString("sysdes"),
				rs.getString("note"), Misc.parseDate(rs.getString("logtime")),
				rs.getInt("marked"));
	}

	@Override
	public void destroy() {
		m_DataProvider.destroy();
	}

	public List<Log> getLately(Date lately) {
		List<Log> result = new ArrayList<Log>();
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// Rows come oldest first from the given time onward, at most 2000 per call.
			ResultSet rs = tx
					.sqlExecuteQuery(new StringBuilder(
							"SELECT logs.*,logs_marked.marked FROM logs LEFT JOIN logs_marked ON logs.id=logs_marked.id WHERE logtime>='")
							.append(Misc.formatCompactGMT(lately)).append(
									"' ORDER BY logs.logtime ASC LIMIT 2000")
							.toString());
			Date last = lately;
			while (rs.next()) {
				Date d = Misc.parseDate(rs.getString("logtime"));
				// Rows stamped at exactly the given time are always kept, because the query used
				// >=.
				if (d.getTime() <= lately.getTime()) {
					result.add(toLog(rs));
					continue;
				}
				// Once 200 rows are held, no more are added, and the scan stops at the first row
				// more than 5000 ms after the last one added. For example, if the last row added
				// is at 10:05:00, a row at 10:05:03 is skipped and a row at 10:05:06 ends the
				// scan.
				if (result.size() < 200) {
					Log log = toLog(rs);
					result.add(log);
					last = log.getLogtime();
				} else if (d.getTime() > last.getTime() + 5000) {
					break;
				}
			}
			return result;
		} catch (SQLException ex) {
			tx.notifyException(ex);
			return result;
		} finally {
			// The query transaction is never committed, so it is rolled back here on every path.
			if (!tx.isCompleted()) {
				tx.rollback();
			}
		}
	}

	/**
	 * 数据库转化时将含有#/日志ID转化正规
	 * 
	 * @return 转化的条数
	 */
	public int transUniteId() {
		// Runs in rounds, each its own transaction, that re-read all targets and update at most
		// 1000 before committing. Rounds repeat until one changes nothing. Each target is
		// normalised through UniteId.getId, keeping any '#' suffix, so "X#2" becomes the
		// normalised X followed by "#2". The return value counts the UPDATE statements executed.
		int total = 0;
		TemplateJdbc tx = m_DataProvider.getTranstacion();
		try {
			int count = 0;
			do {
				tx.begin();
				ResultSet rs = tx.sqlExecuteQuery("SELECT target FROM logs");
				count = 0;
				while (rs.next()) {
					// count reaching 1000 ends this round; the next round starts the scan over.
					if (count > 999) {
						break;
					}
					String id = rs.getString("target");
					if (Misc.isEmpty(id)) {
						continue;
					}
					String nid;
					int idx = id.lastIndexOf('#');
					if (-1 == idx) {
						UniteId uuid = UniteId.valueOf(id);
						nid = uuid.getId();
					} else {
						UniteId uuid = UniteId.valueOf(id.substring(0, idx));
						nid = new StringBuilder().append(uuid.getId()).append(
								id.substring(idx)).toString();
					}
					// Targets already in normal form are skipped, which lets a round end with
					// count 0.
					if (nid.equals(id)) {
						continue;
					}
					tx.sqlExecuteUpdate(new StringBuilder(
							"UPDATE logs SET target='").append(
							SqlString.escape(nid)).append("' WHERE target='")
							.append(SqlString.escape(id)).append("'")
							.toString());
					total++;
					count++;
				}
				tx.commit();
			} while (count != 0);
		} catch (SQLException ex) {
			tx.notifyException(ex);
			// Unlike the write methods, a failure here is rethrown after being reported.
			throw new DataAccessException(ex);
		}
		return total;
	}

	@Override
	public ResultPage<Log> searchLogs(String target, Date begin, Date end) {
		// Always throws; target searches by date range are not offered by this logger.
		throw new UnsupportedException("暂不支持");
	}

	@Override
	public Logger getLogger() {
		// This logger is its own LogDi, so the logs created here point back to it.
		return this;
	}
}
