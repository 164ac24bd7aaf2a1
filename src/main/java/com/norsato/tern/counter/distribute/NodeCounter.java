/*
 * Keeps a named counter's entries in the hash table inherited from DistributeCounter and stores
 * them in an SQL table built from the counter name, which the constructor creates if it is absent.
 * Rows are read into the in-memory table only when needed: one item at a time through loadEntry,
 * the highest values through getTops, and id scans through paged JdbcResultPage queries. Dirty
 * entries are written back only while the hub has a flush task. Peer synchronization sends rows
 * changed since a bookmark, merges the totals that come back and then moves the bookmark forward.
 * flush, getTops, getLately and both synch methods run under m_Lock.
 */
package com.norsato.tern.counter.distribute;

import com.norsato.tern.ResultPage;
import com.norsato.tern.counter.ext.CounterItem;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.jdbc.JdbcResultPage;
import com.norsato.tern.jdbc.SqlString;
import com.norsato.tern.jdbc.TemplateJdbc;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class  NodeCounter extends DistributeCounter implements GcCleanable , Destroyable{


	final DataProvider m_DataProvider;
	final String m_Name ;
	final String m_TableName ;
	volatile boolean m_TopLoaded = false;
	final CounterHub m_Hub ; 
	

	public NodeCounter(String dbfile,String name,CounterHub hub) {
		// Builds an SQLite DataProvider whose JDBC URL is the given file path.
		this(new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + dbfile,1),name ,hub);
	}

	/**
	 * @param dp 提供存储
	 * @param name 计数器名称
	 * @param hub 管理器
	 */
	public NodeCounter(DataProvider dp,String name ,CounterHub hub) {
		m_DataProvider = dp ;
		m_Name = name ;
		// getTableName wraps this name in backticks for every statement.
		m_TableName = new StringBuilder("counter_").append(name).toString()  ;

		// If table creation fails, the constructor throws before it registers with GcCleaner or
		// joins the hub.
		TemplateJdbc tx = m_DataProvider.beginTranstacion() ;
		try {
			tx.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS " + getTableName() + " " +
				"(`id` varchar(255),`value` int,`hold` int" +
				",`lastupdate` varchar(28),PRIMARY KEY (`id`))") ;
			tx.commit(); 
		}catch (SQLException e){
			tx.notifyException(e) ;
			throw new DataAccessException(e) ;
		}
		GcCleaner.register(this);
		m_Hub = hub ;
		hub.join(this);
	}


	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public void flushEntry(com.norsato.tern.counter.distribute.DistributeCounter.DistributeItem entry) {
		if(!entry.isDirty()) return ; 
		
		// Without a hub flush task nothing is written, so the entry stays dirty and a later flush
		// can save it.
		if( m_Hub == null || m_Hub.m_FlushTask == null) 
			return ;// 不在缓存刷新的线程
		
		final TemplateJdbc tx = m_DataProvider.beginTranstacion() ;
		try {
			saveEntry(tx,entry,new Date());
			tx.commit();
		}catch (SQLException e){
			// The SQL error is only passed to the transaction and is not rethrown, unlike in
			// flush.
			tx.notifyException(e) ;
		}
	}

	@Override
	protected boolean loadEntry(CounterItem item) {
		// The stored value and hold are copied into the item whenever a row exists. true is
		// returned only when a row exists and the hub has a flush task. flushed marks the loaded
		// value as already persisted.
		final TemplateJdbc tx = m_DataProvider.beginTranstacion() ;
		try {
			final SqlString sql = new SqlString("SELECT `value`,hold FROM "+ getTableName() + " WHERE id='").appendEscape(item.id).append('\'') ;
			final ResultSet rs = tx.sqlExecuteQuery(sql.toString());
			if(rs.next()){
				item.value = rs.getInt(1) ;
				item.hold = rs.getInt(2);
				((DistributeItem)item).flushed(item.getIntValue());
				tx.commit();
				if( m_Hub == null || m_Hub.m_FlushTask == null) 
					return false ;
				return true ;
			}
			tx.commit();
		}catch (SQLException e){
			tx.notifyException(e) ;
		}
		return false;
	}

	@Override
	public void flush() {
		if( m_Hub == null || m_Hub.m_FlushTask == null) 
			return ;// 不在缓存刷新的线程

		// The lock is held for the whole table walk. Setting tx to null after commit or after
		// notifyException keeps the finally block from rolling back a transaction that has already
		// been handled.
		m_Lock.lock();
		TemplateJdbc tx = null ;
		try {
			tx = m_DataProvider.beginTranstacion() ;
			flushOnTable(tx);
			tx.commit();
			tx = null ;
		}catch (SQLException e) {
			if(tx != null ){
				tx.notifyException(e);
				tx = null ;
			}else _Logger.error(Misc.printStackTrace(e));
			throw new DataAccessException(e);
		}finally{
			if(tx != null && !tx.isCompleted()) tx.rollback();
			m_Lock.unlock();
		}
	}
	
	private void flushOnTable(final TemplateJdbc tx) throws SQLException{
		// Takes one reference to the bucket array, then walks every bucket and every chain in it.
		final DistributeItem[] tab = m_Table;
		final Date now = new Date();
		for (int i = 0; i < tab.length; i++) {
			for (DistributeItem e = tab[i]; e != null; e = e.next) {
				if(e.isDirty()) saveEntry(tx, e, now);
			}
		}
	}

	@Override
	public void destroy() {
		removeAllEntry();
		// Resetting m_TopLoaded makes the next getTops reload from the database.
		m_TopLoaded = false ;
		m_Hub.unjoin(this);
	}


	@Override
	public void onGcCleanup(int policy) {
		// Only the critical policy drops the cached entries. Other policies leave them in memory.
		if(POLICY_CRITICAL == policy){
			removeAllEntry();
			m_TopLoaded = false ;
		}
	}

	public void cleanupAtGC() {
	}

	protected void saveEntry(final TemplateJdbc tx, final DistributeCounter.DistributeItem entry,final Date lastupdate) throws SQLException{
		final int value = entry.getIntValue() ;
		
		// Tries an UPDATE first and falls back to an INSERT when the UPDATE does not change
		// exactly one row. For example, an id that is not yet stored updates 0 rows and is then
		// inserted. lastupdate is written as formatted UTC text, which getLately compares as a
		// string.
		SqlString sql = new SqlString("UPDATE ")
			.append(getTableName()).append(" SET `value`=").append(value)
			.append(",hold=").append(entry.hold)
			.append(",lastupdate='").append(Misc.formatUTC(lastupdate))
			.append("' WHERE `id`='").appendEscape(entry.id)
			.append('\'');
		if(1 != tx.sqlExecuteUpdate(sql.toString())){
			sql.clear() ;
			sql.append("INSERT INTO ").append(getTableName()).append(" (`value`,hold,lastupdate,id) VALUES (")
			.append(value).append(',').append(entry.hold).append(",'").append(Misc.formatUTC(lastupdate))
			.append("','").appendEscape(entry.id).append("')");
			
			// When the insert also fails, flushed is skipped, so the entry stays dirty and the
			// next flush tries it again.
			if(1 != tx.sqlExecuteUpdate(sql.toString())){
				_Logger.error("Flush counter entry '" + entry.id + "' failed!") ;
				return ;
			}
		}
		entry.flushed(value);
	}

	protected String getTableName() {
		return "`" + m_TableName + "`";
	}
	
	@Override
	public ResultPage<String> getTops(int options ) {
		if (m_TopLoaded)
			return super.getTops(options);

		// The flag is checked again before loading. The 500 highest stored rows are then pulled
		// into the cache.
		if (!m_TopLoaded) {
			m_Lock.lock();
			final TemplateJdbc tx = m_DataProvider.beginTranstacion() ;
			try {
				final ResultSet rs = tx.sqlExecuteQuery(new StringBuilder("SELECT id,`value`,hold FROM ")
					.append( getTableName()).append(" ORDER BY `value` DESC LIMIT 500").toString());
				while (rs.next()) {
					final String id = rs.getString(1);
					final DistributeItem e = getEntry(id, 17) ; // 尚未初始化
					// Only entries whose value is still 0 take the stored numbers, so counts
					// already held in memory are not overwritten.
					if( 0 == e.value ){
						e.value = rs.getInt(2);
						e.hold = rs.getInt(3);
						e.flushed(e.getIntValue());
						onLoad(e);
					}
				}
				// If the query fails the flag stays false, and the next call tries to load again.
				m_TopLoaded = true;
				tx.commit() ;
			}catch (SQLException e){
				tx.notifyException(e);
			}finally {
				m_Lock.unlock();
			}
		}
		return super.getTops(options);
	}

	@Override
	public ResultPage<String> startsWith(String prefix) {
		return startsWith(prefix, 0);
	}


	@Override
	public ResultPage<String> searchRange(String first, String last) {
		// Returns ids only and puts nothing in the cache. An empty last gives a range with no
		// upper bound.
		JdbcResultPage<String> rp = new JdbcResultPage<String>(m_DataProvider.getTranstacion()) {
			@Override
			protected String load(ResultSet rs) throws SQLException {
				final String id = rs.getString(1);
				return id ;
			}
		};
		first = SqlString.escape(first);
		if(Misc.isEmpty(last))
			rp.execute("SELECT id,`value`,hold FROM " + getTableName() + " WHERE id>='"+first+"' ORDER BY id");
		else{
			last = SqlString.escape(last);
			rp.execute("SELECT id,`value`,hold FROM " + getTableName() + " WHERE id>='"+first+"' AND id<='" +last+"' ORDER BY id");
		}
		return rp ;
	}

	@Override
	public String toString() {
		if(m_Name != null ) return m_Name ;
		return super.toString();
	}

	@Override
	public ResultPage<String> startsWith(String prefix, int options) {
		// Paging runs under m_Lock because load fills shared cache entries.
		JdbcResultPage<String> rp = new JdbcResultPage<String>(m_DataProvider.getTranstacion()) {
			@Override
			public boolean gotoPage(int page) {
				m_Lock.lock();
				try {
					return super.gotoPage(page);
				}finally {
					m_Lock.unlock();
				}
			}
			@Override
			protected String load(ResultSet rs) throws SQLException {
				final String id = rs.getString(1);
				final DistributeItem e = getEntry(id,17) ; // 尚未初始化
				if( 0 == e.value ){
					e.value = rs.getInt(2);
					e.hold = rs.getInt(3);
					e.flushed(e.getIntValue());
					onLoad(e);
				}
				return id ;
			}
		};
		prefix = SqlString.escape(prefix);
		// Option bit 2 drops the upper bound. Otherwise ids must sort below prefix followed by
		// U+FFFD, so prefix "ab" matches "ab" and "abc".
		if(2 == (2 & options))
			rp.execute("SELECT id,`value`,hold FROM " + getTableName() + " WHERE id>='"+prefix+"' ORDER BY id");
		else rp.execute(new StringBuilder("SELECT id,`value`,hold FROM ")
		.append(getTableName()).append(" WHERE id>='").append(prefix).append("' AND id<'")
		.append(prefix).append('\uFFFD').append("' ORDER BY id").toString());

		return rp ;
	}

	/**
	 * 检索改动
	 * @see com.norsato.tern.counter.distribute.DistributeCounter#getLately(java.util.Date)
	 */
	@Override
	public List<DistributeItem> getLately(Date lately) {
		List<DistributeItem> result = new ArrayList<>() ;
		// ls is the cut-off second: the bookmark's second plus 5, and later the newest second
		// taken. Example: bookmark 100 gives ls 105. Rows at 103 are always added. A row at 106
		// raises ls to 106 while fewer than 500 items are held. Once 500 items are held, the first
		// row later than ls, say at 107, ends the loop. In this way rows that share the last
		// included second stay together, up to the 5000-row query limit.
		int ls = Misc.getSecondsFromTime(lately) + 5;
		m_Lock.lock();
		final TemplateJdbc tx = m_DataProvider.beginTranstacion() ;
		try {
			final ResultSet rs = tx.sqlExecuteQuery(new StringBuilder("SELECT id,lastupdate FROM ")
					.append( getTableName()).append(" WHERE `lastupdate`>'").append(Misc.formatUTC(lately))
					.append("' ORDER BY `lastupdate` ASC LIMIT 0,5000").toString());
			while (rs.next()) {
				final Date lu = Misc.parseDate(rs.getString(2)) ;
				// Rows whose lastupdate cannot be parsed are added without any cut-off check.
				if(lu != null){
					int t = Misc.getSecondsFromTime(lu) ;
					if(t > ls){
						if(result.size() >= 500) break ;
						ls = t ;
					}
				} 
				final DistributeItem item = getEntry(rs.getString(1),1) ;
				result.add(item) ;
			}
			tx.commit() ;
		}catch (SQLException e){
			tx.notifyException(e);
		}finally {
			m_Lock.unlock();
		}
		return result ;
	}

	@Override
	protected CounterItem synch(SyncItem item) {
		// A peer's sync bookmark is not a count: it is neither kept nor answered.
		if (item.getId().startsWith("__synch_")) return null ;
		m_Lock.lock();
		try {
			// Merges the peer's value. A lower total moves the entry down the order, and any other
			// changed total moves it up.
			DistributeItem ci = getEntry(item.getId(),1) ;
			final long old = ci.getTotal();
			if(ci.sync(item.getSyncValue())){
				if(old > ci.getTotal()) ci.orderDown() ;
				else orderUp(ci);
			}
			return ci;
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public void synch(CounterSynchro synchor) throws IOException {
		// The bookmark is itself a counter row, holding the last synchronized time in seconds. At
		// most 10 rounds run, and the loop stops early when nothing has changed.
		final String key = new StringBuilder("__synch_").append(m_Hub.getNodeId()).toString()  ;
		int t = get(key) ;
		for (int i = 0 ; i < 10 ; i++) {
			final Date lately = Misc.getTimeFromSeconds(t) ;// 上次同步时刻
			List<? extends SyncItem> snapshot = getLately(lately) ;
			if(snapshot.size() == 0) break ;
			List<SyncItem>  result = synchor.synch(m_Hub.getNodeId(),getName(), snapshot);
			m_Lock.lock();
			try {
				for(SyncItem si : result ){
					DistributeItem ci = getEntry(si.getId(),1);
					final long old = ci.getTotal();
					// Totals returned by the peer are merged with syncTotal and the entry is
					// reordered the same way as in synch(SyncItem).
					if(ci.syncTotal(si.getSyncValue())){
						if(old > ci.getTotal()) ci.orderDown();
						else orderUp(ci);
					}
				}
			}finally{
				m_Lock.unlock();
			}
			TemplateJdbc tx = m_DataProvider.beginTranstacion();
			try {
				// The bookmark moves to the lastupdate of the snapshot's last row. If that lookup
				// fails, t stays the same and the next round sends the same rows again.
				SqlString sql = new SqlString("SELECT lastupdate FROM ").append(getTableName()).append(" WHERE id='").appendEscape(snapshot.get(snapshot.size() - 1).getId()).append('\'');
				ResultSet rs = tx.sqlExecuteQuery(sql.toString());
				if(rs.next()){
					final Date lu = Misc.parseDate(rs.getString(1)) ;
					if(lu != null){
						t = Misc.getSecondsFromTime(lu) ;
					}
				}
				tx.commit();
			}catch (SQLException e){
				tx.notifyException(e) ;
			}
			set(key, t);
		}
	}
	
	@Override
	public void removeAll() {
		// The cache is cleared first. If the DELETE then fails, the error is not rethrown and the
		// stored rows remain.
		removeAllEntry() ;
		final TemplateJdbc tx = m_DataProvider.beginTranstacion();
		try {
			String sql = new StringBuilder("DELETE FROM ").append(getTableName()).toString();
			tx.sqlExecuteUpdate(sql);
			tx.commit();
		}catch (SQLException e){
			tx.notifyException(e) ;
		}
	}

}
