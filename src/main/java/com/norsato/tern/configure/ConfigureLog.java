/*
 * Builds and parses the change-log comment kept with each stored configuration version. format
 * joins operator, bid and comment with tabs; the constructor splits that text back into fields.
 * valueOf wraps a time and comment, and toString renders a record as one tab-separated line.
 */
package com.norsato.tern.configure;

import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;

public class ConfigureLog {
	Date m_Time;
	String m_Operator;
	String m_Note;
	String m_Bid;

	/**
	 * Shared record returned by valueOf when there is neither a time nor a comment.
	 */
	final static ConfigureLog _nil = new ConfigureLog(null, "");

	/**
	 * Null parts become empty fields, so the result always has two tabs: "sys", "~s1", "fix" gives
	 * "sys\t~s1\tfix". The comment first goes through Misc.limit with 500.
	 */
	public static String format(String bid, String operator, String comment) {
		comment = Misc.limit(comment, 500);
		StringBuilder sb = new StringBuilder(Misc.length(bid)
				+ Misc.length(operator) + Misc.length(comment) + 3);
		if (operator != null) {
			sb.append(operator);
		}
		sb.append('\t');
		if (bid != null) {
			sb.append(bid);
		}
		sb.append('\t');
		if (comment != null) {
			sb.append(comment);
		}
		return sb.toString();
	}

	/**
	 * The constructor calls indexOf on the comment, so the comment is passed through Misc.toString
	 * first.
	 */
	public static ConfigureLog valueOf(Date time, String comment) {
		if (time == null && Misc.isEmpty(comment)) {
			return _nil;
		}
		return new ConfigureLog(time, Misc.toString(comment));
	}

	/**
	 * Parses the text written by format; with no tab the whole text becomes the note.
	 * For example "sys\t~s1\tfix" gives operator "sys", bid "~s1", note "fix".
	 */
	public ConfigureLog(Date time, String comment) {
		m_Time = time;
		int sep, next;
		// A leading tab (index 0) is an empty operator, read back as null.
		if ((sep = comment.indexOf('\t')) >= 0) {
			m_Operator = (sep > 0) ? comment.substring(0, sep) : null;
			// When there is no second tab, the rest after the first tab is the note and the bid
			// stays null.
			if ((next = comment.indexOf('\t', sep + 1)) > sep) {
				m_Bid = comment.substring(sep + 1, next);
				m_Note = comment.substring(next + 1);
			} else {
				m_Note = comment.substring(sep + 1);
			}
		} else {
			m_Note = comment;
		}
	}

	public Date getTime() {
		return m_Time;
	}

	public String getOperator() {
		return m_Operator;
	}

	public String getNote() {
		return m_Note;
	}

	public String getBid() {
		return m_Bid;
	}

	/**
	 * Bid is wrapped in brackets; for example "sys\t[~s1]\tfix", prefixed with the formatted time
	 * and a tab when a time is present.
	 */
	public String toString() {
		if (m_Time == null) {
			return new StringBuilder(Misc.toString(m_Operator)).append("\t[")
					.append(Misc.toString(m_Bid)).append("]\t")
					.append(Misc.toString(m_Note)).toString();
		}
		StringBuilder sb = new StringBuilder(TimeUtil.formatDateTime(m_Time))
				.append("\t").append(Misc.toString(m_Operator)).append("\t[")
				.append(Misc.toString(m_Bid)).append("]\t")
				.append(Misc.toString(m_Note));

		return sb.toString();
	}
}
