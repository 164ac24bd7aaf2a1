/*
 * Tests a JDBC persister of a small annotated User type against a SQLite file in a fresh temporary
 * folder for each test. Before each test a new data provider and persister are built and the table
 * is created; after it the provider is destroyed. Writes go through the persister, sometimes held
 * back by a flusher until it is flushed. They are checked by counting rows with a raw query in a
 * transaction of its own, or by reading them back through fresh persisters on the same file.
 * Result pages from prefix searches, SQL conditions and raw SQL are checked for counts, page
 * counts, sorting and rereads.
 */
package com.norsato.tern.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.util.Flushable;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11: the JDBC persister, its flusher and result pages over a SQLite file. */
class JdbcPersisterTest {

	public static class User implements Persistent {
		@Resource(type = PersistenceId.class) String id;
		@Resource String name;
		@Resource int age;
		@Resource Date born;

		public User() {
		}

		User(String id, String name, int age) {
			this.id = id;
			this.name = name;
			this.age = age;
			// The birth date is a fixed instant plus the age in milliseconds, so each user's date
			// is distinct and exact: age 3 gives 1000000000003.
			this.born = new Date(1000000000000L + age);
		}

		public UniteId getPersistenceId() {
			// The identity pairs the id with the type name "User", and the third part is left
			// null.
			return UniteId.valueOf(id, "User", null);
		}
	}

	@TempDir
	Path m_Dir;
	DataProvider m_DataProvider;
	JdbcPersister<User> m_Persister;

	@BeforeEach
	void open() {
		// The database file lives in the per-test temporary folder, so every test starts from an
		// empty database.
		m_DataProvider = new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + m_Dir.resolve("j.db"), 1);
		m_Persister = new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class));
		// The table must exist before any test writes rows or counts them.
		m_Persister.createTable();
	}

	@AfterEach
	void close() {
		m_DataProvider.destroy();
	}

	/**
	 * Counts rows with a raw query in a transaction from the provider; the commit in finally ends
	 * this call's use of it even when the query throws.
	 */
	int countRows() throws SQLException {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = tx.sqlExecuteQuery("SELECT count(*) FROM User");
			// A count query always returns exactly one row, so next is called once without
			// checking its result.
			rs.next();
			return rs.getInt(1);
		} finally {
			tx.commit();
		}
	}

	/**
	 * Drains what is left of the current page into a list of names; it reads from wherever the
	 * page cursor stands, so it is called right after gotoPage.
	 */
	static List<String> names(ResultPage<User> rp) {
		List<String> names = new ArrayList<String>();
		while (rp.hasNext()) {
			names.add(rp.next().name);
		}
		return names;
	}

	@Test
	void persistFlushSearchAndPage() throws SQLException {
		// With this flusher set, update only holds the users back: the count stays zero until
		// flush writes all 25.
		JdbcFlusher flusher = new JdbcFlusher(m_DataProvider, 0);
		m_Persister.setFlusher(flusher);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 25; i++) {
			// Each name is "u" plus a letter chosen by the index, so index 3 is "ud" and index 20
			// is "uu".
			String id = m_Persister.getNewId().getOrdinal();
			ids.add(id);
			m_Persister.update(new User(id, "u" + (char) ('a' + i), i));
		}
		assertEquals(0, countRows());
		flusher.flush();
		assertEquals(25, countRows());
		flusher.destroy();

		// A second persister on the same file reads the rows back from the database.
		JdbcPersister<User> p = new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class));
		// User 3 comes back with name "ud", age 3 and date 1000000000003, all read from the table.
		User u = p.get(ids.get(3));
		assertEquals("ud", u.name);
		assertEquals(3, u.age);
		assertEquals(new Date(1000000000003L), u.born);
		u.name = "changed";
		p.update(u);
		// A third fresh persister rereads the row, so update and flush must have written the new
		// name; the unchanged date shows that saving the name left that column alone.
		p.flush(u);
		p.cleanup();
		u = new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class)).get(ids.get(3));
		assertEquals("changed", u.name);
		assertEquals(new Date(1000000000003L), u.born);

		// An empty prefix matches all 25 rows; at 10 per page that is 3 pages, and the third holds
		// the remaining 5.
		ResultPage<User> rp = p.startsWith("");
		rp.setPageSize(10);
		assertEquals(25, rp.getCount());
		assertEquals(3, rp.getPageCount());
		assertTrue(rp.gotoPage(3));
		assertEquals(5, names(rp).size());

		// The condition is SQL text: ages 20 to 24 give 5 rows, and sorting by age gives the names
		// "uu" through "uy".
		rp = p.search("age>=20");
		assertEquals(5, rp.getCount());
		rp.sort(new JdbcResultPage.ComparatorExt<User>("ORDER BY age"), 0);
		rp.gotoPage(1);
		assertEquals(List.of("uu", "uv", "uw", "ux", "uy"), names(rp));

		// A full id used as a prefix matches only that user, index 7, named "uh".
		rp = p.startsWith(ids.get(7));
		assertEquals(1, rp.getCount());
		rp.gotoPage(1);
		assertEquals(List.of("uh"), names(rp));

		// A row page runs raw SQL in the provider's current transaction: ages 0 to 11 give 12
		// rows, which is 2 pages of 10, and after a descending sort the second page holds the two
		// youngest.
		RowResultPage<User> rows = new RowResultPage<User>(m_DataProvider.getTranstacion(),
				AnnotationMapper.getInstance(User.class));
		rows.setPageSize(10);
		rows.execute("SELECT * FROM User WHERE age<12", 1);
		assertEquals(12, rows.getCount());
		assertEquals(2, rows.getPageCount());
		rows.sort(new JdbcResultPage.ComparatorExt<User>("ORDER BY age DESC"), 0);
		rows.gotoPage(2);
		assertEquals(List.of("ub", "ua"), names(rows));

		// Remove returns true only while the row exists, so removing the same id again returns
		// false, and 24 of the 25 rows remain.
		assertTrue(p.remove(ids.get(0)));
		assertNull(p.get(ids.get(0)));
		assertFalse(p.remove(ids.get(0)));
		assertEquals(24, countRows());
	}

	@Test
	void flushIsOneTransaction() throws SQLException {
		JdbcFlusher flusher = new JdbcFlusher(m_DataProvider, 0);
		m_Persister.setFlusher(flusher);
		// The chain flushes last-marked first: the two users are saved, then the failing flushable
		// rolls the whole flush back.
		flusher.mark((Flushable) () -> {
			throw new IOException("disk full");
		});
		m_Persister.update(new User(m_Persister.getNewId().getOrdinal(), "a", 1));
		m_Persister.update(new User(m_Persister.getNewId().getOrdinal(), "b", 2));
		flusher.flush();
		// No rows after the flush means the two saved users were rolled back along with the
		// failure, and the provider's transaction is reported completed, so none is left open.
		assertEquals(0, countRows());
		assertTrue(m_DataProvider.getTranstacion().isCompleted());
		flusher.destroy();
	}

	@Test
	void nestedBeginJoinsTheOpenTransaction() throws SQLException {
		TemplateJdbc outer = m_DataProvider.beginTranstacion();
		m_Persister.flush(new User("n1", "x", 1));
		assertEquals(1, countRows());
		// The persister's flush and the count both ran while this transaction was open; rolling it
		// back removes the row, so those inner begins joined it instead of committing on their
		// own.
		outer.rollback();
		assertEquals(0, countRows());
	}

	@Test
	void currentPageCanBeReadAgain() {
		for (int i = 0; i < 3; i++) {
			m_Persister.flush(new User("r" + i, "n" + i, i));
		}
		ResultPage<User> rp = m_Persister.startsWith("r");
		assertTrue(rp.gotoPage(1));
		assertEquals(3, names(rp).size());
		// Going to the same page a second time must reset the cursor, so the second pass reads all
		// three names again, in order.
		assertTrue(rp.gotoPage(1));
		assertEquals(List.of("n0", "n1", "n2"), names(rp));
	}

	@Test
	void createTableMakesTheGivenTable() {
		// A persister with a table name of its own creates and uses that table.
		JdbcPersister<User> p = new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class), "id", "Member");
		p.createTable();
		p.flush(new User("t1", "x", 1));
		// A fresh persister with the same key column and table name finds the row, so both the
		// create and the write used "Member".
		assertEquals("x", new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class), "id", "Member").get("t1").name);
	}

	@Test
	void metadataComesFromTheTable() {
		m_Persister.flush(new User("m1", "x", 1));
		// The table has the column __vers that the mapper lacks; one row is enough for the probe.
		JdbcPersister<User> p = new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class));
		// Five columns: the four mapped fields plus __vers.
		assertEquals(5, p.getMetadata().size());
		assertEquals("__vers", p.getMetadata().get("__vers").getName());
		User u = p.get("m1");
		assertEquals("x", u.name);
		u.age = 7;
		// An update from a persister whose metadata includes the extra column must still save age
		// 7, which another fresh persister then reads back.
		p.update(u);
		p.cleanup();
		assertEquals(7, new JdbcPersister<User>(m_DataProvider, AnnotationMapper.getInstance(User.class)).get("m1").age);
	}
}
