/*
 * Keeps a keyword search index in a JDBC database (SQLite when built from a file name), using
 * three tables whose names start with an optional searcher-name prefix: keyword maps a word to an
 * entry id and, when the column exists, a rate; entry stores each entry's element list as one
 * encoded string; element holds each element's key, caption, summary and keywords. Reads go
 * through loadEntrys, loadEntry, loadElement and the entry cache, whose EntryExt objects read
 * their element list lazily on first access. Writes arrive through the updating callbacks and are
 * flushed row by row, as an UPDATE followed by an INSERT when no row matched. Each database step
 * opens its own transaction from the data provider and either commits it or reports the
 * SQLException to it, usually rethrowing it wrapped in DataAccessException.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.jdbc.SqlString;
import com.norsato.tern.jdbc.TemplateJdbc;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeyword;
import com.norsato.tern.search.KeywordAnalyzer;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * {@link Searcher} 的快速轻量级实现，数据采用 Sqlite 数据库存储。
 *
 */
public class QuickSearcher extends SearcherAbstract implements Destroyable {

	/**
	 * Source of every transaction this searcher opens; destroy() passes destruction on to it.
	 */
	protected DataProvider m_DataProvider;

	/**
	 * Highest entry id handed out so far; -1 means not yet read from the table, and genEntryId
	 * fills it on first use.
	 */
	protected int m_EntryIdMax = -1;
	/**
	 * Highest element id handed out so far; -1 means genElementId has not yet read it from the
	 * table.
	 */
	protected int m_ElementIdMax = -1;

	/**
	 * Whether the keyword table has a rate column, probed once in the constructor; when false,
	 * rates are neither read nor written and loaded entries get rate 0.
	 */
	private boolean m_RateSupported;

	/**
	 * @param filename 数据库文件名
	 * @param analyzer 关键词分析器
	 */
	public QuickSearcher(String filename, KeywordAnalyzer analyzer) {
		this(filename);
		setKeywordAnalyzer(analyzer);
	}

	/**
	 * @param filename 数据库文件名
	 */
	public QuickSearcher(String filename) {
		// The String cast selects the (filename, name) constructor with a null name, which gives
		// an empty table prefix.
		this(filename, (String) null);
	}

	/**
	 * @param filename 数据库文件名
	 * @param name     搜索器名字（区分在相同的数据库中创建多个搜索器）
	 */
	public QuickSearcher(String filename, String name) {
		// Builds a provider for the SQLite JDBC driver with a jdbc:sqlite: URL on the given file,
		// and passes no analyzer.
		this(new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + filename, 1), name, null);
	}

	/**
	 * @param dp       数据提供器
	 * @param name     搜索器名字（区分在相同的数据库中创建多个搜索器）
	 * @param analyzer 关键词分析器
	 */
	public QuickSearcher(DataProvider dp, String name, KeywordAnalyzer analyzer) {
		// A name such as "docs" gives the prefix "docs_", while null gives "", so several
		// searchers can share one database under distinct table names.
		super(name == null ? "" : (name + '_'));

		setKeywordAnalyzer(analyzer);
		m_DataProvider = dp;

		// Tables and the index are created with IF NOT EXISTS, so opening an existing database
		// keeps its rows.
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS " + m_Name
					+ "entry(id INTEGER PRIMARY KEY,elements TEXT,lastupdate varchar(20))");
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS " + m_Name
					+ "keyword(word varchar(50) PRIMARY KEY,id INTEGER,rate INTEGER,lastupdate varchar(20))");
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS " + m_Name
					+ "element(id INTEGER PRIMARY KEY,keyext varchar(50),caption TEXT,summary TEXT,keywords TEXT,version INTEGER,lastupdate varchar(20))");
			tx.sqlExecuteUpdate("CREATE INDEX IF NOT EXISTS " + m_Name + "element_idx ON " + m_Name
					+ "element(keyext ASC)");

			// Probes for the rate column: a keyword table created without it makes this query
			// throw, which sets m_RateSupported to false. LIMIT 1,1 skips one row and returns at
			// most one, so the query also succeeds on an empty table.
			try {
				tx.sqlExecuteQuery("SELECT rate FROM " + m_Name + "keyword LIMIT 1,1");
				m_RateSupported = true;
			} catch (SQLException sqle) {
				m_RateSupported = false;
			}

			tx.commit();
		} catch (SQLException sqle) {
			// A schema failure is only reported to the transaction; the constructor goes on
			// without throwing.
			tx.notifyException(sqle);
		}

		GcCleaner.register(this);
		GcCleaner.unregister(m_CacheElement);
		GcCleaner.unregister(m_CacheEntrys);
	}

	@Override
	public void groupKeywords(List<? extends IndexKeyword> keywords) {
		// The dictionary call runs between begin and commit; if it throws, commit is skipped.
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		m_Dict.groupKeywords(keywords);
		tx.commit();
	}

	@Override
	public boolean removeElement(String key) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		boolean ret = m_Dict.removeElement(key);
		tx.commit();
		return ret;
	}

	@Override
	public void updateElement(IndexElement element, List<? extends IndexKeyword> keywords) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		m_Dict.updateElement(element, keywords);
		tx.commit();
	}

	@Override
	public void reindex(int mode) {
		// 1 is the trim mode
		if (1 != mode) {
			throw new UnsupportedException("只支持 REINDEX_TRIM 方式");
		}

		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// With no element left, all entries and keywords are deleted and both caches are
			// emptied.
			ResultSet rs = tx.sqlExecuteQuery("SELECT * FROM " + m_Name + "element limit 0,1");
			// The probe reads at most one element row, so no row means the element table is empty.
			if (!rs.next()) {
				tx.sqlExecuteUpdate("DELETE FROM " + m_Name + "entry");
				tx.sqlExecuteUpdate("DELETE FROM " + m_Name + "keyword");
				// The deletes are committed before the in-memory dictionary and caches are
				// cleared.
				tx.commit();

				m_Dict.removeAll();

				m_CacheEntrys.cleanup();
				m_CacheElement.cleanup();
			} else {
				tx.commit();

				// With elements left, no table is changed and only the dictionary's clearEmpty
				// runs.
				m_Dict.clearEmpty();
			}
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	/**
	 * Entry held by the entry cache whose element list is read from the entry table only when
	 * first asked for.
	 */
	private class EntryExt extends IndexEntry.ThinEntry {

		public EntryExt(String id) {
			super(id);
		}

		@Override
		public Array<IndexEntry.Element> getElements() {
			// Double-checked lock: the second null test inside the lock stops two threads from
			// both loading, and later calls return the stored array without a query.
			if (null == m_Elements) {
				synchronized (this) {
					if (null == m_Elements) {
						m_Elements = loadElements(this);
					}
				}
			}
			return m_Elements;
		}

	}

	/**
	 * Cache of entries by id string; a miss creates a new EntryExt for the key without any query,
	 * and its elements are only read later by getElements.
	 */
	protected Cache<String, EntryExt> m_CacheEntrys = new Cache<String, EntryExt>(String.class, Cache.DEFAULT_CAPACITY,
			"entrys") {

		@Override
		protected Cache.Charger<EntryExt> loadEntry(String key) {
			return new Charger<EntryExt>(new EntryExt(key));
		}

		// Empty override, so GC cleanup does nothing for this cache.
		@Override
		public void onGcCleanup(int policy) {
		}

	};

	/**
	 * Parses the entry row's elements column into Element objects; a missing row or a NULL column
	 * gives an empty array.
	 */
	public Array<IndexEntry.Element> loadElements(EntryExt entry) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = tx.sqlExecuteQuery("SELECT elements FROM " + m_Name + "entry WHERE id=" + entry.id);
			String elements = null;
			if (rs.next()) {
				elements = rs.getString(1);
			}
			rs.close();
			tx.commit();

			if (null != elements) {
				Array<IndexEntry.Element> result = new Array<>();

				// format: hexId[,hexRate];hexId[,hexRate];...
				for (int begin = 0; begin < elements.length();) {
					// Trace for "1a;2f,3;": the first piece "1a" gives id 26 with rate 0, the
					// second "2f,3" gives id 47 with rate 3, and begin then reaches the length 8
					// and the loop ends.
					int idx = elements.indexOf(';', begin);
					if (-1 == idx) {
						idx = elements.length();
					}
					// Empty pieces, as between the separators of ";;", are skipped by moving begin
					// past the separator.
					if (begin < idx) {
						String str = elements.substring(begin, idx);
						begin = idx + 1;
						idx = str.indexOf(',');
						Integer id;
						int rate;
						if (-1 == idx) {
							id = Integer.valueOf(str, 16);
							rate = 0;
						} else {
							id = Integer.valueOf(str.substring(0, idx), 16);
							rate = Integer.parseInt(str.substring(idx + 1), 16);
						}

						// Ids that no longer resolve to an element are logged and left out instead
						// of failing the whole list.
						IndexElement element = getElement(id.intValue());
						if (null == element) {
							_Logger.warn("怎会没有索引项：" + id);
							continue;
						}

						IndexEntry.Element e = new IndexEntry.Element(element, rate);
						result.add(e);
					} else {
						begin = idx + 1;
					}
				}

				result.trimToSize();
				return result;
			}
			return new Array<>(0);
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	/**
	 * Entry ids start above 1<<18 = 262144: on first use the largest stored id is read and raised
	 * to at least 262144, so the first id for an empty table is 262145; later calls only increment
	 * under this object's lock.
	 */
	protected synchronized int genEntryId() {
		if (-1 == m_EntryIdMax) {
			TemplateJdbc tx = m_DataProvider.beginTranstacion();
			try {
				ResultSet rs = tx.sqlExecuteQuery("SELECT MAX(id) FROM " + m_Name + "entry");
				if (rs.next()) {
					m_EntryIdMax = rs.getInt(1);
					// MAX(id) on an empty table yields one NULL row, which getInt reads as 0, so
					// this branch covers empty tables too.
					if (m_EntryIdMax < (1 << 18)) {
						m_EntryIdMax = (1 << 18);
					}
				} else {
					m_EntryIdMax = (1 << 18);
				}
				rs.close();
				tx.commit();
			} catch (SQLException sqle) {
				tx.notifyException(sqle);
				throw new DataAccessException(sqle);
			}
		}
		return ++m_EntryIdMax;
	}

	@Override
	public void updating(IndexEntry entry, int action) {
		flushEntry(entry, action);
	}

	@Override
	public void updating(IndexElement element, int action) {
		// The cast requires an IndexElementExt; any other element type throws ClassCastException.
		flushElement((IndexElementExt) element, action);
	}

	@Override
	public IndexEntry.Entry newEntry(String id, String word) {
		// A null id asks for a freshly generated one; the word argument is not used here.
		if (null == id) {
			id = String.valueOf(genEntryId());
		}
		return m_CacheEntrys.getAndLoad(id);
	}

	@Override
	public void updating(IndexEntry.Entry entry, int action) {
		// The cast requires an entry created by this searcher's cache; other Entry types throw
		// ClassCastException.
		flushEntry((EntryExt) entry, action);
	}

	protected IndexEntry.Entry getEntry(String id) {
		return m_CacheEntrys.getAndLoad(id);
	}

	/**
	 * Shared zero-length array, so getEntryById allocates no array per call.
	 */
	static final char[] _nilChars = new char[0];

	@Override
	protected IndexEntry getEntryById(String id) {
		IndexEntry.Entry e = getEntry(id);
		if (null == e) {
			return null;
		}
		return new IndexEntry(_nilChars, 0, e, 0);
	}

	@Override
	protected IndexElementExt loadElement(String key) {
		IndexElementExt element = null;
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = tx
					.sqlExecuteQuery("SELECT * FROM " + m_Name + "element WHERE keyext='" + SqlString.escape(key) + "'");
			if (rs.next()) {
				int id = rs.getInt("id");
				element = new IndexElementExt(key, rs.getString("caption"), rs.getString("summary"), id);
			}
			rs.close();
			tx.commit();
			return element;
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	@Override
	protected IndexElementExt loadElement(int id) {
		IndexElementExt element = null;
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = tx.sqlExecuteQuery("SELECT * FROM " + m_Name + "element WHERE id=" + id);
			if (rs.next()) {
				element = new IndexElementExt(rs.getString("keyext"), rs.getString("caption"), rs.getString("summary"),
						id);
			}
			rs.close();
			tx.commit();
			return element;
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	@Override
	protected String getElementKeywords(int id) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = tx.sqlExecuteQuery("SELECT keywords FROM " + m_Name + "element WHERE id=" + id);
			String keyword;
			if (rs.next()) {
				keyword = rs.getString(1);
			} else {
				keyword = "";
			}
			rs.close();
			tx.commit();
			return keyword;
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	@Override
	protected synchronized int genElementId() {
		if (-1 == m_ElementIdMax) {
			TemplateJdbc tx = m_DataProvider.beginTranstacion();
			try {
				ResultSet rs = tx.sqlExecuteQuery("SELECT MAX(id) FROM " + m_Name + "element");
				if (rs.next()) {
					m_ElementIdMax = rs.getInt(1);
				} else {
					m_ElementIdMax = 0;
				}

				rs.close();
				tx.commit();
			} catch (SQLException sqle) {
				tx.notifyException(sqle);
				throw new DataAccessException(sqle);
			}
		}
		return ++m_ElementIdMax;
	}

	@Override
	public void loadEntrys(QuickDict.Bucket<IndexEntry> bucket) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();

		long now = System.currentTimeMillis();

		try {
			if (m_RateSupported) {
				SqlString sql = new SqlString("SELECT id,word,rate FROM ").append(m_Name)
						.append("keyword WHERE word>='");
				// The range word >= prefix AND word < prefix + U+FFFD selects words beginning with
				// the prefix: for "ab" it takes "ab" and "abz" but not "ac". Rows arrive in
				// descending word order.
				sql.appendEscape(bucket.word).append("' AND word<'").appendEscape(bucket.word).append('\ufffd')
						.append("' ORDER BY word DESC");

				// pos is the offset of the next page and i the rows read from the current one;
				// another page is fetched only when a page came back full. With 5000 matches,
				// pages start at 0, 2048 and 4096, the last returns 904 rows, and the loop stops.
				int pos = 0, i = 0, step = 2048;
				ResultSet rs;
				do {
					rs = tx.sqlExecuteQuery(sql.toString() + " LIMIT " + pos + "," + step);
					if (rs.next()) {
						// Asks the bucket for room for the whole page before its rows are put.
						bucket.expand(pos + step);

						i = 0;
						do {
							++pos;
							++i;

							// Rows whose entry id does not resolve are skipped, but they still
							// advance pos, so the next page offset stays correct.
							IndexEntry.Entry e = getEntry(String.valueOf(rs.getInt(1)));
							if (null != e) {
								bucket.putFast(new IndexEntry(rs.getString(2), e, rs.getInt(3)));
							}
						} while (rs.next());
					} else {
						i = 0;
						rs.close();
						break;
					}
					rs.close();
				} while (i >= step);
			} else {
				// Same paging without the rate column, so every entry gets rate 0.
				SqlString sql = new SqlString("SELECT id,word FROM ").append(m_Name).append("keyword WHERE word>='");
				sql.appendEscape(bucket.word).append("' AND word<'").appendEscape(bucket.word).append('\ufffd')
						.append("' ORDER BY word DESC");

				int pos = 0, i = 0, step = 2048;
				ResultSet rs;
				do {
					rs = tx.sqlExecuteQuery(sql.toString() + " LIMIT " + pos + "," + step);
					if (rs.next()) {
						bucket.expand(pos + step);

						i = 0;
						do {
							++pos;
							++i;

							IndexEntry.Entry e = getEntry(String.valueOf(rs.getInt(1)));
							if (null != e) {
								bucket.putFast(new IndexEntry(rs.getString(2), e, 0));
							}
						} while (rs.next());
					} else {
						i = 0;
						rs.close();
						break;
					}
					rs.close();
				} while (i >= step);
			}

			tx.commit();

			// Capacity more than 16 slots above the size is trimmed; 2048 slots holding 100
			// entries are trimmed, while 110 slots holding 100 are kept.
			if (bucket.allocatedSize() > bucket.size() + 16) {
				bucket.trimToSize();
			}

			// Debug logs every load with its timing; trace logs only loads that took over 1000 ms.
			if (Searcher._DebugEnabled) {
				_Logger.debug(Misc.printStackTrace(new Throwable(),
						"#" + hashCode() + ' ' + getName() + " loadEntrys '" + bucket.word + "' total(" + bucket.size()
								+ ") use up " + (System.currentTimeMillis() - now) + "(ms)"));
			} else if (Searcher._TraceEnabled) {
				long v = System.currentTimeMillis() - now;
				if (v > 1000) {
					_Logger.trace(Misc.printStackTrace(new Throwable(),
							"#" + hashCode() + ' ' + getName() + " loadEntrys '" + bucket.word + "' total("
									+ bucket.size() + ") use up " + v + "(ms)"));
				}
			}
		} catch (SQLException sqle) {
			tx.notifyException(sqle);

			_Logger.error(sqle.getMessage(), sqle);

			throw new DataAccessException(sqle);
		}
	}

	@Override
	public IndexEntry loadEntry(QuickDict.Bucket<IndexEntry> bucket, String words) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		IndexEntry entry = null;
		try {
			SqlString sql;
			if (m_RateSupported) {
				sql = new SqlString("SELECT id,word,rate FROM ");
			} else {
				sql = new SqlString("SELECT id,word FROM ");
			}
			sql.append(m_Name).append("keyword WHERE word='");

			sql.appendEscape(words).append("'");

			ResultSet rs = tx.sqlExecuteQuery(sql.toString());

			if (rs.next()) {
				IndexEntry.Entry e = getEntry(String.valueOf(rs.getInt(1)));
				if (null != e) {
					int rate = 0;
					if (m_RateSupported) {
						rate = rs.getInt(3);
					}
					entry = new IndexEntry(rs.getString(2), e, rate);
				}
			}
			rs.close();
			tx.commit();
			return entry;
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	// action: 1 deletes, 2 (low four bits) updates or inserts
	protected void flushEntry(IndexEntry entry, int action) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// On delete the keyword row goes first, and the entry row is then removed only if no
			// keyword row still refers to its id, since several words can point at one entry.
			if (1 == action) {
				tx.sqlExecuteUpdate(
						"DELETE FROM " + m_Name + "keyword WHERE word='" + SqlString.escape(entry.getKeyword()) + "'");
				tx.sqlExecuteUpdate("DELETE FROM " + m_Name + "entry WHERE id=" + entry.getId() + " AND "
						+ entry.getId() + " NOT IN(SELECT id FROM " + m_Name + "keyword)");
			} else if (2 == (0xf & action)) {
				String now = Misc.formatCompactGMT(new Date());

				int ret;
				if (m_RateSupported) {
					// The update runs first; when no row has this word, ret is 0 and the row is
					// inserted instead.
					ret = tx.sqlExecuteUpdate("UPDATE " + m_Name + "keyword SET id='" + entry.getId() + "',lastupdate='"
							+ now + "',rate=" + entry.getRate() + " WHERE word='" + SqlString.escape(entry.getKeyword())
							+ "'");
				} else {
					ret = tx.sqlExecuteUpdate("UPDATE " + m_Name + "keyword SET id='" + entry.getId() + "',lastupdate='"
							+ now + "' WHERE word='" + SqlString.escape(entry.getKeyword()) + "'");
				}

				if (ret == 0) {
					if (m_RateSupported) {
						ret = tx.sqlExecuteUpdate("INSERT INTO " + m_Name
								+ "keyword(id,word,rate,lastupdate) VALUES(" + entry.getId() + ",'"
								+ SqlString.escape(entry.getKeyword()) + "'," + entry.getRate() + ",'" + now + "')");
					} else {
						ret = tx.sqlExecuteUpdate("INSERT INTO " + m_Name + "keyword(id,word,lastupdate) VALUES("
								+ entry.getId() + ",'" + SqlString.escape(entry.getKeyword()) + "','" + now + "')");
					}
				}
			} else {
				// An unknown action commits the still-empty transaction and then throws.
				tx.commit();

				throw new DataAccessException("未知操作(IndexEntry)：" + action + " => " + entry.getKeyword());
			}

			tx.commit();
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	protected void flushEntry(EntryExt entry, int action) {
		// Writes the entry's element list back in the format that loadElements parses.
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			if (1 == action) {
				// Delete removes only the entry row; keyword rows that point at it are left
				// untouched.
				tx.sqlExecuteUpdate("DELETE FROM " + m_Name + "entry WHERE id=" + entry.id);

			} else if (2 == (0xf & action)) {
				// Each element is written as its hex id, then a comma and hex rate when the rate
				// is above 0, then ';': id 26 with rate 0 and id 47 with rate 3 give "1a;2f,3;".
				StringBuilder sb = new StringBuilder();

				Array<IndexEntry.Element> elements = entry.getElements();
				int size = elements.size();
				for (int i = 0; i < size; i++) {
					IndexEntry.Element e = elements.get(i);

					IndexElementExt iee = (IndexElementExt) e.getElement();
					sb.append(Integer.toHexString(iee.id));
					if (e.getRate() > 0) {
						sb.append(',');
						sb.append(Integer.toHexString(e.getRate()));
					}
					sb.append(';');
				}

				String now = Misc.formatCompactGMT(new Date());
				// Updates by id, then inserts with the same id when no row matched; anything other
				// than exactly one changed row rolls back and throws.
				PreparedStatement psta = tx.sqlPrepareStatement("UPDATE " + m_Name
						+ "entry SET elements=?,lastupdate=? WHERE id=" + entry.id);
				psta.setString(1, sb.toString());
				psta.setString(2, now);
				int ret = psta.executeUpdate();
				psta.close();

				if (ret == 0) {
					psta = tx.sqlPrepareStatement(
							"INSERT INTO " + m_Name + "entry(id,elements,lastupdate) VALUES(?,?,?)");
					// entry.id must be a decimal integer string, as genEntryId produces; a
					// non-numeric id throws NumberFormatException.
					psta.setInt(1, Integer.parseInt(entry.id));
					psta.setString(2, sb.toString());
					psta.setString(3, now);
					ret = psta.executeUpdate();
					psta.close();
				}

				if (1 != ret) {
					tx.rollback();
					throw new DataAccessException("未找更新指定的关键词索引项" + entry.id + " 返回值：" + ret);
				}
			} else {
				tx.commit();

				throw new DataAccessException("未知操作(EntryExt)：" + action + " => " + entry.id);
			}

			tx.commit();
		} catch (SQLException sqle) {
			tx.notifyException(sqle);
			throw new DataAccessException(sqle);
		}
	}

	protected void flushElement(IndexElementExt element, int action) {
		TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			// The delete is committed before the element is dropped from the cache under both its
			// formatted id and its key.
			if (1 == action) {
				tx.sqlExecuteUpdate("DELETE FROM " + m_Name + "element WHERE id=" + element.id);
				tx.commit();
				m_CacheElement.remove(formatId(element.id));
				m_CacheElement.remove(element.key);
			} else if (2 == action) {
				PreparedStatement psta = tx.sqlPrepareStatement("UPDATE " + m_Name
						+ "element SET caption=?,summary=?,keywords=?,version=version+1,lastupdate=? WHERE id="
						+ element.id);
				psta.setString(1, element.getCaption());
				psta.setString(2, element.getSummary());
				psta.setString(3, element.getKeywords());
				psta.setString(4, Misc.formatCompactGMT(new Date()));
				int ret = psta.executeUpdate();
				psta.close();

				if (ret == 0) {
					psta = tx.sqlPrepareStatement("INSERT INTO " + m_Name
							+ "element(id,keyext,caption,summary,keywords,lastupdate,version) VALUES(?,?,?,?,?,?,1)");
					psta.setInt(1, element.id);
					psta.setString(2, element.key);
					psta.setString(3, element.getCaption());
					psta.setString(4, element.getSummary());
					psta.setString(5, element.getKeywords());
					psta.setString(6, Misc.formatCompactGMT(new Date()));
					ret = psta.executeUpdate();
					psta.close();
				}

				if (1 != ret) {
					tx.rollback();
					throw new DataAccessException("未找更新索引项" + element.getKey() + "(" + element.id + ")，返回值：" + ret);
				}
				// After commit, the element is stored in the cache under both its formatted id and
				// its key, matching the two removals in the delete branch.
				tx.commit();
				m_CacheElement.put(formatId(element.id), element);
				m_CacheElement.put(element.key, element);

			} else {
				tx.commit();

				throw new UnsupportedException("未知的操作(IndexElementExt):" + action + " => " + element.getKey());
			}

		} catch (SQLException sqle) {

			tx.notifyException(sqle);

			throw new DataAccessException(sqle);
		}
	}

	/**
	 * Drops the dictionary and both caches only when the dictionary holds more than 1024 entries;
	 * smaller dictionaries are kept.
	 */
	public void cleanupAtGC() {
		if (m_Dict.size() > 1024) {
			int oldSize = m_Dict.size();
			m_Dict.removeAll();
			m_CacheElement.removeAll();
			m_CacheEntrys.removeAll();
			_Logger.trace("cleanup all entry (" + m_Name + "): " + oldSize);
		}
	}

	@Override
	public void destroy() {
		// Destroying the searcher also destroys the provider it was given or built.
		m_DataProvider.destroy();
	}

	@Override
	public IndexEntry getKeyword(String keyword) {
		// Served from the in-memory dictionary rather than queried here.
		return m_Dict.get(keyword);
	}

}
