/*
 * Stores log entries grouped by target name and answers queries per target and by recent write
 * time. Each target has a Logs holder, kept in m_Targets sorted by name. A holder either views its
 * slice of the shared m_ComboArray (mode 2, ordered by target, time, ordinal) or owns a per-target
 * sorted array (mode 1, ordered by time, ordinal). writeLog and sync find or create the holder
 * under the m_Targets lock, store the log, then record a Lately entry; getLately and syncUp walk
 * those entries in order. m_LogsDi lets holders move their logs between the two storage modes,
 * registering the replacement in m_Targets each time.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleBigArraySort;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;
import com.norsato.tern.log.ext.AbstractLogger;
import com.norsato.tern.log.ext.LogDi;
import com.norsato.tern.log.ext.LogSynchro;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageBigArray;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ArrayLogger extends AbstractLogger implements Cleanable, LogDi {
	/**
	 * Null when built through the Flusher-only constructor, in which case getServerId returns 0.
	 */
	LoggerHub m_LoggerHub;
	String m_Name;

	/**
	 * 日志对象目录
	 */
	BigArrayMap<String, Logs> m_Targets;

	/**
	 * 日志文件持久
	 */
	ArrayPersister<Log> m_LogPersister;
	/**
	 * 最近编辑日志，仅用于同步。尽管其占用空间很有限，也可以启用过期移除功能
	 */
	BigArraySort<Lately, Lately> m_Lately;
	/**
	 * 基于组合对象的数据序列
	 */
	BigArraySort<Log, Log> m_ComboArray;
	Flusher m_Flusher;

	/**
	 * The hub must be non-null because its flusher is read before it is stored.
	 */
	public ArrayLogger(String name, String path, LoggerHub hub) {
		this(name, path, hub.getFlusher());
		m_LoggerHub = hub;
	}

	/**
	 * All three persisters share one path; init gives each array its own name ("__lately",
	 * "__logs", "__index").
	 */
	public ArrayLogger(String name, String path, Flusher flusher) {
		m_Name = name;
		m_LogPersister = new SimpleFsPersister<Log>(path, new LogMapper());
		ArrayPersister<Logs> targetPersister;

		targetPersister = new SimpleFsPersister<Logs>(path, new TargetMapper());
		init(flusher, targetPersister, new SimpleFsPersister<Lately>(path,
				Lately._Mapper));
	}

	/**
	 * Callers must assign m_LogPersister before calling init, because m_ComboArray is built on it;
	 * both constructors do this first.
	 */
	protected void init(Flusher flusher,
			ArrayPersister<Logs> targetPersister,
			ArrayPersister<Lately> lately) {
		m_Flusher = flusher;
		m_Lately = new SimpleBigArraySort<Lately, Lately>(lately, flusher,
				Lately._Comparator, "__lately");
		m_ComboArray = new SimpleBigArraySort<Log, Log>(m_LogPersister, flusher,
				_ComboLogComparator, "__logs");

		m_Targets = new SimpleBigArrayMap<String, Logs>(targetPersister,
				flusher, _TargetComparator, "__index");
		m_Targets.enableCleanable(Logs.class);
	}

	/**
	 * Same layout as the path constructor, but every array is persisted through the given Storage
	 * and the hub supplies the flusher.
	 */
	public ArrayLogger(String name, Storage storage, LoggerHub hub) {
		m_LoggerHub = hub;
		m_Name = name;

		m_LogPersister = new StorageBigArray<Log>(storage, new LogMapper());
		StorageBigArray<Logs> targetPersister = new StorageBigArray<Logs>(storage, new TargetMapper());
		init(hub.getFlusher(), targetPersister, new StorageBigArray<Lately>(storage, Lately._Mapper));
	}

	public String getName() {
		return m_Name;
	}
	
	@Override
	public String toString() {
		return m_Name == null ? super.toString(): m_Name;
	}

	public int getServerId() {
		return m_LoggerHub == null ? 0 : m_LoggerHub.getServerId();
	}

	@Override
	protected Log createLog(String target, String author, String sysdes,
			String note) {
		// Ordinal 0 marks the log as unnumbered, so the holder's add assigns the next ordinal.
		return new Log(this, target, author, sysdes, note, new Date(), 0);
	}

	@Override
	public ResultPage<Log> getLogs(String id) {
		// Reads without the lock and never creates a holder, so an unknown target yields an empty
		// page.
		Logs array = m_Targets.get(id);
		if (array == null)
			return ResultPages.empty();
		return array.resultPage();
	}

	@Override
	public void onMark(Log log) {
		// Marks on logs whose target has no holder are ignored.
		Logs array = m_Targets.get(log.target);
		if (array == null)
			return;
		array.markChanged(log);
	}

	/**
	 * Finds or creates the holder under the m_Targets lock; new targets always start in combined
	 * mode with ordinal 0. writeLog and sync already hold this lock when they call here, so the
	 * same thread acquires it again.
	 */
	Logs openLogs(String id) {
		m_Targets.getLock().lock();
		try {
			Logs array = m_Targets.get(id);
			if (array == null) {
				array = openLogs(id, 2, 0);
				m_Targets.put(id, array);
			}
			return array;
		} finally {
			m_Targets.getLock().unlock();
		}
	}

	/**
	 * Also used by TargetMapper when holders are reloaded with their stored mode and ordinal, and
	 * by m_LogsDi when switching modes; this overload does not register the holder.
	 */
	Logs openLogs(String id, int mode, int ordinal) {
		Logs array;
		// 2：组合存储；其他：独立存储
		if (2 == mode) {
			array = new ComboLogs(m_LogsDi, id, ordinal);
		} else {
			array = new ArrayLogs(m_LogsDi, id, ordinal);
		}
		
		return array;
	}

	@Override
	public void writeLog(Log log) {
		log = ownLog(this, log);
		// The server id is set before storing so it is persisted in the "si" column.
		log.setServerId(getServerId());

		m_Targets.getLock().lock();
		// Holding the lock across lookup and add keeps holder creation, and any mode switch that
		// add triggers, from interleaving with other writers.
		try {
			Logs array = openLogs(log.target);
			array.add(log);
		} finally {
			m_Targets.getLock().unlock();
		}
		// Added after the log is stored, so getLately can always resolve this entry through
		// getLog.
		m_Lately.add(new Lately(log));
	}

	public ResultPage<String> getTargets() {
		// Names come out in m_Targets order, which _TargetComparator sorts by name.
		return new TransResultPage<String, Logs>(ArrayUtils.toResultPage(m_Targets)) {
			@Override
			protected String trans(Logs src) {
				return src.getName();
			}
		};
	}

	public ResultPage<String> startsWithTargets(String prefix) {
		ResultPage<Logs> rp;
		if (Misc.isEmpty(prefix)) {
			rp = ArrayUtils.toResultPage(m_Targets);
		} else {
			rp = ArrayUtils.toResultPage(m_Targets.searchRange(prefix,
					prefix + (char) 0xFFFD));
		}
		return new TransResultPage<String, Logs>(rp) {
			@Override
			protected String trans(Logs src) {
				return src.getName();
			}
		};
	}

	@Override
	public ResultPage<Log> searchLogs(String id, Date begin, Date end) {
		Logs array = m_Targets.get(id);
		// An unknown target or one with no logs returns an empty page without searching.
		if (array == null || 0 == array.size()) {
			return ResultPages.empty();
		}
		return array.search(begin, end);
	}

	/**
	 * Resolves a Lately entry to its stored Log through the target's holder; returns null if that
	 * holder is missing or empty.
	 */
	Log getLog(Lately value) {
		Logs array = m_Targets.get(value.getTarget());
		if (array == null || 0 == array.size()) {
			return null;
		}
		return array.get(value);
	}

	/**
	 * Starts just past the Lately entries that sort below a probe at the given time, or at index 0
	 * when it is null. Once more than 100 logs are collected, it stops at the first entry more
	 * than 5000 ms after the last accepted log. For example, with 101 results and the last at
	 * 10000 ms, an entry at 14000 ms is still added but one at 15001 ms ends the scan. Entries
	 * whose log cannot be found are skipped and do not move last.
	 */
	public List<Log> getLately(Date lately) {
		if (0 == m_Lately.bigSize())
			return Collections.emptyList();
		long i, last;

		if (lately == null) {
			i = 0;
			last = 0;
		} else {
			Lately f = new Lately(lately.getTime(), null, 0);
			i = m_Lately.lessOf(f) + 1;
			last = lately.getTime(); // 起始值并不被包含在查询结果中
		}

		List<Log> result = new ArrayList<Log>(100);
		while (i < m_Lately.bigSize()) {
			Lately l = m_Lately.get(i);
			// With lately null, last starts at 0, so after 100 results any entry later than 5000
			// ms ends the scan unless an accepted log has raised last.
			if (result.size() > 100 && l.getLogtime() > last + 5000)
				break; // 超大结果,截断

			Log log = getLog(l);
			if (log != null) {
				last = l.getLogtime();
				result.add(log);
			}

			++i;
		}
		return result;
	}

	@Override
	public void onGcCleanup(int policy) {
		m_ComboArray.onGcCleanup(policy);
		m_Lately.onGcCleanup(policy);
		m_Targets.onGcCleanup(policy);
	}

	@Override
	public void cleanup() {
		m_ComboArray.cleanup();
		m_Lately.cleanup();
		m_Targets.cleanup();
	}

	/**
	 * 将本地的批注同步给服务器
	 */
	public Date syncUp(LogSynchro synchor, Date lately) throws IOException {
		// Returns the time of the last log sent, which the caller passes back to continue. With
		// nothing new, the input time is returned unchanged.
		List<Log> logs = getLately(lately);
		if (logs.size() > 0) {
			synchor.synch(getName(), logs);
			lately = logs.get(logs.size() - 1).getLogtime();
		}
		return lately;
	}

	/**
	 * 从服务器同步批注
	 */
	public Date syncDown(LogSynchro synchor, Date lately) throws IOException {
		// 同步本地没有的批注
		List<Log> logs = synchor.lately(getName(), lately);
		// A null or empty reply from the synchronizer leaves the position unchanged.
		if (logs != null && logs.size() > 0) {
			for (Log log : logs) {
				sync(log);
			}
			// The next position is the time of the last received log, in the order the
			// synchronizer returned them.
			lately = logs.get(logs.size() - 1).getLogtime();
		}
		return lately;
	}

	/**
	 * 将远端的批注添加到本地。忽略已经存在的批注
	 * 
	 * @param log
	 * @return 是否对本地数据造成了改变
	 */
	public boolean sync(Log log) {
		// 缺失时间字段的日志数据无效
		if (log.getLogtime() == null)
			return false;

		// Binds the stored Log to this logger.
		log = new Log(this, log);

		boolean changed;
		m_Targets.getLock().lock();
		try {
			Logs array = openLogs(log.target);
			// The holder inserts through addIfAbsent and reports true only for a newly added log;
			// duplicates leave both the holder and the Lately index untouched.
			changed = array.sync(log);
		} finally {
			m_Targets.getLock().unlock();
		}
		if (!changed)
			return false;
		// addIfAbsent keeps a repeated sync from adding a second Lately entry.
		m_Lately.addIfAbsent(new Lately(log));
		return true;
	}

	/**
	 * 清理指定时间之前的最近日志索引
	 */
	public long trimLately(Date time) {
		// Removes Lately entries from the start up to a probe at the given time; the logs
		// themselves stay in their holders.
		Lately last = new Lately(time.getTime(), null, 0);
		return m_Lately.removeRange(null, last);
	}

	/**
	 * 重建索引。忽略已经添加到索引中的历史日志。该类日志可以通过特别的方式被被添加
	 * 
	 * @param time
	 *            重建的起始时间，为null时重建全部
	 */
	public void rebuildLately(Date time) {
		// Walks every holder from the last index down to 0 and adds a Lately entry for each log
		// strictly after time. A holder is scanned again if its size changed during the scan, and
		// the whole pass repeats if the number of targets changed. total sums the holder sizes
		// seen in the final pass.
		if (time == null) {
			LoggerHub._Logger.info(this + " 开始重建索引");
		} else {
			LoggerHub._Logger.info(this + " 开始重建索引自"
					+ TimeUtil.formatDateTime(time));
		}

		long now = System.currentTimeMillis();
		long total;
		long size;
		do {
			total = 0;
			size = m_Targets.bigSize();
			for (long i = size - 1; i >= 0; --i) {
				Logs logs;
				long lsize = 0;
				do {
					logs = m_Targets.get(i);
					if (logs == null)
						break;
					lsize = logs.size();
					// Per-target holders under 500 logs are folded back into combined storage
					// first; ArrayLogs.deflate alone would accept anything under 1000.
					if (lsize < 500 && logs instanceof ArrayLogs) {
						ArrayLogs array = (ArrayLogs) logs;
						logs = array.deflate();
					}
					ResultPage<Log> rp = logs.resultPage();
					// Advances from the page the result starts on until gotoPage reports no
					// further page.
					while (rp.gotoPage(rp.getPage() + 1)) {
						for (Log log : rp) {
							// Logs at or before time are skipped; for example, with time 10:00 a
							// log stamped exactly 10:00 is not re-indexed.
							if (time != null && !time.before(log.getLogtime()))
								continue;
							m_Lately.addIfAbsent(new Lately(log));
						}
					}
				} while (logs.size() != lsize); // 仍然存在数据正在被添加的进程，重复迭代刚处理的内容
				total += lsize;
			}
		} while (m_Targets.bigSize() != size); // 仍然有数据被添加？重新迭代所有日志数据
		LoggerHub._Logger.info(this + " 重建完成(" + (System.currentTimeMillis() - now)
				+ "ms)：" + m_Lately.bigSize() + "/" + total);
	}

	/**
	 * Maps a Log to columns t (time in ms), a, s, n, m (mark), si (server id) and ord (ordinal),
	 * plus KEY for the target.
	 */
	class LogMapper extends AbstractMapper<Log> {
		protected LogMapper() {
			super(Metadata.valueOf(
					Log.class,
					new Metaitem[] { Metaitem.KEY,
							Metaitem.valueOf(Metatype.INT64, "t"),
							Metaitem.valueOf(Metatype.STRING, "a"),
							Metaitem.valueOf(Metatype.STRING, "s"),
							Metaitem.valueOf(Metatype.STRING, "n"),
							Metaitem.valueOf(Metatype.INT32, "m"),
							Metaitem.valueOf(Metatype.INT32, "si"),
							Metaitem.valueOf(Metatype.INT32, "ord") }));
		}

		@Override
		public Log fromMapped(Mapped mapped) {
			String target = null;
			// KEY is only written when the target differs from the record name, so its absence
			// usually means the target is the record name.
			Variant v = mapped.get(Metaitem.KEY.name);
			if (v != null) {
				target = v.getString();
			} else {
				/*
				 * 为了兼容已经存续的日志数据(1层映射)，需要对Log的名字进行处理，以便按照提前分配好的相对2
				 * 层映射的索引
				 */
				v = mapped.get("key");
				if (v != null) {
					target = v.getString();
					if (!Misc.isEmpty(target)) {
						target = "__logs-" + target;
					}
				}
			}

			// An empty target, or one equal to the record name, falls back to the record name.
			if (Misc.isEmpty(target) || target.equals(mapped.getName())) {
				target = mapped.getName();
			}

			// Columns a, s, n, t and m are read without null checks and must be present.
			Log log = new Log(ArrayLogger.this, target, mapped.get("a")
					.getString(), mapped.get("s").getString(), mapped.get("n")
					.getString(), new Date(mapped.get("t").getLong()),
					mapped.get("m").getInt());
			// si and ord are optional; when absent the values set by the constructor remain.
			v = mapped.get("si");
			if (v != null)
				log.setServerId(v.getInt());
			v = mapped.get("ord");
			if (v != null)
				log.setOrdinal(v.getInt());
			return log;
		}

		@Override
		public void toMapped(Log log, Mapped mapped) {
			// Skipping KEY when it equals the record name keeps those records smaller; fromMapped
			// restores the target from the name.
			if (!Misc.eq(mapped.getName(), log.getTarget())) {
				mapped.put(Metaitem.KEY.name, Variant.valueOf(log.target));
			}
			mapped.put("t", Variant.valueOf(log.logtime.getTime()));
			mapped.put("a", Variant.valueOf(log.author));
			mapped.put("s", Variant.valueOf(log.sysdes));
			mapped.put("n", Variant.valueOf(log.note));
			mapped.put("m", Variant.valueOf(log.getMarked()));
			mapped.put("si", Variant.valueOf(log.getServerId()));
			mapped.put("ord", Variant.valueOf(log.getOrdinal()));
		}
	}

	/**
	 * Persists each holder as d (target name), m (mode) and i (last assigned ordinal).
	 */
	class TargetMapper extends AbstractMapper<Logs> {
		protected TargetMapper() {
			super(Metadata.valueOf(
					Logs.class,
					new Metaitem[] {
							Metaitem.valueOf(Metatype.STRING, "d"),
							Metaitem.valueOf(Metatype.INT32, "m"),
							Metaitem.valueOf(Metatype.INT32, "i") }));
		}

		@Override
		public Logs fromMapped(Mapped mapped) {
			// A missing mode defaults to 0, which openLogs treats as a per-target holder; a
			// missing ordinal defaults to 0.
			int mode = 0;
			Variant v = mapped.get("m");
			if (v != null) {
				mode = v.getInt();
			}

			v = mapped.get("i");
			int ordinal = 0;
			if (v != null) {
				ordinal = v.getInt();
			}

			// Goes through openLogs so reloaded holders get this logger's m_LogsDi; nothing is
			// registered here.
			Logs logs = openLogs(mapped.get("d").getString(), mode, ordinal);
			return logs;
		}

		@Override
		public void toMapped(Logs logs, Mapped mapped) {
			mapped.put("d", Variant.valueOf(logs.getName()));
			mapped.put("m", Variant.valueOf(logs.getMode()));
			// Saving the last ordinal lets a reloaded holder continue numbering from it.
			mapped.put("i", Variant.valueOf(logs.getOrdinal()));
		}
	}

	/**
	 * Mode switches for holders: expand copies a combined holder into a per-target one, deflate
	 * does the reverse. Each one registers the new holder under the same name and leaves the old
	 * storage for the caller to clear.
	 */
	final LogsDi m_LogsDi = new LogsDi() {

		@Override
		public Logs expand(Logs origin) {
			if (origin instanceof ArrayLogs)
				return origin;
			// The new holder keeps the old ordinal counter so numbering continues without reuse.
			Logs logs = openLogs(origin.getName(), 1, origin.getOrdinal());
			ResultPage<Log> rp = origin.resultPage();
			// Copies every page in order; copied logs keep their ordinals because add only numbers
			// logs whose ordinal is 0.
			for (int i = 1; i <= rp.getPageCount() && rp.gotoPage(i); ++i) {
				for (Log log : rp) {
					logs.add(log);
				}
			}
			m_Targets.getLock().lock();
			try {
				// Replaces the registry entry for this name, so later lookups reach the new
				// holder.
				m_Targets.put(logs.getName(), logs);
			} finally {
				m_Targets.getLock().unlock();
			}

			return logs;
		}

		@Override
		public Logs deflate(Logs origin) {
			if (origin instanceof ComboLogs)
				return origin;
			// Mirrors expand, moving a per-target holder into combined storage with its ordinal
			// counter.
			Logs logs = openLogs(origin.getName(), 2,
					origin.getOrdinal());
			ResultPage<Log> rp = origin.resultPage();
			for (int i = 1; i <= rp.getPageCount() && rp.gotoPage(i); ++i) {
				for (Log log : rp) {
					logs.add(log);
				}
			}
			m_Targets.getLock().lock();
			try {
				m_Targets.put(logs.getName(), logs);
			} finally {
				m_Targets.getLock().unlock();
			}

			return logs;
		}

		@Override
		public BigArraySort<Log, Log> getComboArray() {
			// One array shared by every combined-mode holder.
			return m_ComboArray;
		}

		@Override
		public
		BigArraySort<Log, Log> getArray(String target) {
			// Builds a new array named after the target on the shared log persister, ordered by
			// time then ordinal; ArrayLogs caches the result so this runs once per holder.
			return new SimpleBigArraySort<Log, Log>(m_LogPersister,
					m_Flusher, _LogComparator, target);
		}

	};

	static final ComparatorExt<Logs, String> _TargetComparator = new ComparatorExt<Logs, String>() {
		@Override
		public int compareTo(Logs element, String key) {
			// compareTo takes a bare name, so m_Targets can be searched by String key.
			return Misc.compareTo(element.getName(), key);
		}

		@Override
		public int compare(Logs o1, Logs o2) {
			return Misc.compareTo(o1.getName(), o2.getName());
		}
	};

	static final ComparatorExt<Log, Log> _LogComparator = new ComparatorExt<Log, Log>() {

		@Override
		public int compareTo(Log element, Log key) {
			// Orders by time, then by ordinal for logs with the same time; the target is ignored
			// because each per-target array holds one target.
			int ret = Misc.compareTo(element.logtime, key.logtime);
			if (ret == 0)
				ret = element.getOrdinal() - key.getOrdinal(); // 记录时间可以相同
			return ret;
		}

		@Override
		public int compare(Log o1, Log o2) {
			return compareTo(o1, o2);
		}
	};
	static final ComparatorExt<Log, Log> _ComboLogComparator = new ComparatorExt<Log, Log>() {

		@Override
		public int compareTo(Log element, Log key) {
			// Target is compared first, so each target's logs form one contiguous run from
			// (target, GMT1970) to (target, FAR_FUTURE), which ComboLogs uses as its slice.
			int ret = Misc.compareTo(element.getTarget(), key.getTarget());
			if (ret == 0) {
				ret = Misc.compareTo(element.logtime, key.logtime);
				if (ret == 0)
					ret = element.getOrdinal() - key.getOrdinal(); // 记录时间可以相同
			}
			return ret;
		}

		@Override
		public int compare(Log o1, Log o2) {
			return compareTo(o1, o2);
		}
	};

	@Override
	public Logger getLogger() {
		return this;
	}

}
