/*
 * Turns each convenience writeLog overload into one Log write. Every overload formats a target
 * from the id, using version 0 when none is given, and a system description from action and what.
 * It then asks the subclass's createLog for a Log and passes that to writeLog(Log). The getLogs
 * overloads format a target the same way and delegate to getLogs(String).
 */
package com.norsato.tern.log.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;

public abstract class AbstractLogger implements Logger {

	/**
	 * Factory that subclasses supply; every writeLog overload below builds its Log only through
	 * this method.
	 */
	protected abstract Log createLog(String target, String author,
			String sysdes, String note);

	/**
	 * 完整的写日志
	 */
	/**
	 * A log owned by another logger, or one already stamped, is copied without its server id and
	 * ordinal, so that it binds to this logger before this server's id is stamped.
	 */
	protected static Log ownLog(LogDi di, Log log) {
		// The copy keeps target, author, sysdes, note, logtime and marked bits but is bound to di.
		if (di != log.getLogger() || 0 != log.getServerId()) {
			return new Log(di, log.target, log.author, log.sysdes, log.note, log.logtime, log.getMarked());
		}
		return log;
	}

	public void writeLog(String id, String author, String action, String what,
			String note) {
		writeLog(createLog(Log.foramtTarget(id, 0), author, Log
				.formatSysdes(action, what), note));
	}

	/**
	 * 简化的写日志：第4个参数为用户说明（note），见Logger
	 */
	public void writeLog(String id, String author, String action, String note) {
		writeLog(createLog(Log.foramtTarget(id, 0), author, Log
				.formatSysdes(action, null), note));
	}

	public void writeLog(int id, String author, String action, String what,
			String note) {
		writeLog(createLog(Log.foramtTarget(id, 0), author, Log
				.formatSysdes(action, what), note));
	}

	public void writeLog(int id, String author, String action, String what) {
		writeLog(createLog(Log.foramtTarget(id, 0), author, Log
				.formatSysdes(action, what), null));
	}

	public void writeLog(int id, int version, String author, String action,
			String what, String note) {
		writeLog(createLog(Log.foramtTarget(id, version), author, Log
				.formatSysdes(action, what), note));
	}

	public void writeLog(int id, int version, String author, String action,
			String what) {
		writeLog(createLog(Log.foramtTarget(id, version), author, Log
				.formatSysdes(action, what), null));
	}

	/**
	 * Uses the one-argument foramtTarget, not the (id, 0) form that the writeLog overloads use.
	 */
	public ResultPage<Log> getLogs(int id) {
		return getLogs(Log.foramtTarget(id));
	}

	public ResultPage<Log> getLogs(int id, int version) {
		String target = Log.foramtTarget(id, version);
		return getLogs(target);
	}

}
