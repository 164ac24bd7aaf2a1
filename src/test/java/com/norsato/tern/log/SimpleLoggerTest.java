package com.norsato.tern.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.log.jdbc.SimpleLogger;

public class SimpleLoggerTest {
	@TempDir
	File tmp;

	static List<Log> logs(ResultPage<Log> rp) {
		return ResultPages.toList(rp, 0);
	}

	/** Written logs read back by target, by id and version, by prefix and by time; marks kept. */
	@Test
	public void logsOnSqlite() throws Exception {
		SimpleLogger lg = new SimpleLogger(new File(tmp, "l.db").getPath());
		try {
			lg.writeLog("42", "bob", "ADD", "x", "n");
			lg.writeLog(42, 3, "bob", "MOD", "y", "m");
			assertEquals(2, logs(lg.getLogs("42")).size());
			Log mod = logs(lg.getLogs(42, 3)).get(0);
			assertEquals("MOD", mod.getAction());
			assertEquals("y", mod.getWhat());
			assertEquals("m", mod.note);
			List<Log> plain = logs(lg.getLogs(42, 0));
			assertEquals(1, plain.size());
			lg.writeLog("43", "ann", Log.ACTION_ADD_NOTE, "hello"); // the 4th argument is the note
			assertEquals("hello", logs(lg.getLogs("43")).get(0).note);
			assertEquals(3, logs(lg.startsWith("4")).size());
			assertEquals(3, lg.getLately(new Date(0)).size());

			plain.get(0).mark(Log.MARKED_1 | Log.MARKED_2);
			plain.get(0).unmark(Log.MARKED_1);
			Log back = logs(lg.getLogs(42, 0)).get(0);
			assertEquals(Log.MARKED_2, back.getMarked());
			assertEquals(plain.get(0).getId(), back.getId());
			assertTrue(back.isMarked(Log.MARKED_2));

			Date t = new Date(); // rows stamped exactly at the given time are all kept
			for (int i = 0; i < 201; i++) {
				lg.writeLog(new Log("7", 0, "bob", "ADD", "x" + i, null, t));
			}
			assertEquals(201, lg.getLately(t).size());
		} finally {
			lg.destroy();
		}
	}

	/** A log with user mark 1 does not read as discarded, nor a discarded log as user mark 1, after a read back. */
	@Test
	public void discardApartFromUserMark() throws Exception {
		SimpleLogger lg = new SimpleLogger(new File(tmp, "d.db").getPath());
		try {
			lg.writeLog("5", "bob", "ADD", "x", "n");
			lg.writeLog("6", "bob", "ADD", "x", "n");
			logs(lg.getLogs("5")).get(0).mark(Log.MARKED_1);
			logs(lg.getLogs("6")).get(0).mark(Log.MARKED_DISCARD);
			assertFalse(logs(lg.getLogs("5")).get(0).isMarked(Log.MARKED_DISCARD));
			assertFalse(logs(lg.getLogs("6")).get(0).isMarked(Log.MARKED_1));
			assertTrue(logs(lg.getLogs("6")).get(0).isMarked(Log.MARKED_DISCARD));
		} finally {
			lg.destroy();
		}
	}
}
