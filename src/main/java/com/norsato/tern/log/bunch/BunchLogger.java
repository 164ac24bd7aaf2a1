/*
 * Stores logs grouped by target in a distributed label set, one label per target, and converts
 * each Log to and from a keyed record through the inner mapper. Writes go through the synchronized
 * writeLog, which stamps the server id and a per-target ordinal before appending. Reads return
 * pages from one label: all of it reversed in getLogs, or a range bounded by generated ids in
 * searchLogs. Sync methods pass revisions to or from the label set, or pull batches of logs from a
 * LogSynchro and store each one with sync. main is an interactive console over standard input for
 * trying these operations.
 */
package com.norsato.tern.log.bunch;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.distribute.DistributeLabelSet;
import com.norsato.tern.array.distribute.LabelSetSynchro;
import com.norsato.tern.array.distribute.RevisionSync;
import com.norsato.tern.array.elastic.ElasticLabel;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;
import com.norsato.tern.log.ext.AbstractLogger;
import com.norsato.tern.log.ext.LogDi;
import com.norsato.tern.log.ext.LogSynchro;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

public class BunchLogger extends AbstractLogger implements Cleanable, LogDi,Nameable {
	/**
	 * One label per log target. Every read, write, sync and cleanup in this class goes through it.
	 */
	final DistributeLabelSet<Log> m_Logs;
	/**
	 * Set to the hub that built this logger, or null when only a flusher was given.
	 */
	final LoggerHubImpl m_LoggerHub;

	/**
	 * Maps a Log to a record with the key field plus seven fields: time as int64; author, sysdes
	 * and note as strings; and marked, server id and ordinal as int32.
	 */
	class LogMapper extends AbstractMapper<Log> {
		protected LogMapper() {
			super(com.norsato.tern.Metadata.valueOf(Log.class, new Metaitem[] { Metaitem.KEY,
					Metaitem.valueOf(Metatype.INT64, "t"), Metaitem.valueOf(Metatype.STRING, "a"),
					Metaitem.valueOf(Metatype.STRING, "s"), Metaitem.valueOf(Metatype.STRING, "n"),
					Metaitem.valueOf(Metatype.INT32, "m"), Metaitem.valueOf(Metatype.INT32, "si"),
					Metaitem.valueOf(Metatype.INT32, "ord") }));
		}

		@Override
		public Log fromMapped(Mapped mapped) {
			// The key field holds the target only when it differs from the record name (see
			// toMapped). A missing, empty or equal key falls back to the record name.
			Variant var = mapped.get(Metaitem.KEY.name);
			String target = var != null ? var.getString() : null;
			if (Misc.isEmpty(target) || target.equals(mapped.getName())) {
				target = mapped.getName();
			}

			// The t, a, s, n and m fields are read without null checks, so each must be present.
			// si and ord may be absent, and are then not set here.
			Log log = new Log(BunchLogger.this, target, mapped.get("a").getString(), mapped.get("s").getString(),
					mapped.get("n").getString(), new Date(mapped.get("t").getLong()), mapped.get("m").getInt());
			var = mapped.get("si");
			if (var != null) {
				log.setServerId(var.getInt());
			}
			var = mapped.get("ord");
			if (var != null) {
				log.setOrdinal(var.getInt());
			}
			return log;
		}

		@Override
		public void toMapped(Log object, Mapped mapped) {
			// The key is written only when the target differs from the record name. For example, a
			// record named 0001 for target 0001 stores no key, and fromMapped rebuilds the target
			// from the name.
			if (!Misc.eq(mapped.getName(), object.getTarget())) {
				mapped.put(Metaitem.KEY.name, Variant.valueOf(object.target));
			}
			mapped.put("t", Variant.valueOf(object.logtime.getTime()));
			mapped.put("a", Variant.valueOf(object.author));
			mapped.put("s", Variant.valueOf(object.sysdes));
			mapped.put("n", Variant.valueOf(object.note));
			mapped.put("m", Variant.valueOf(object.getMarked()));
			mapped.put("si", Variant.valueOf(object.getServerId()));
			mapped.put("ord", Variant.valueOf(object.getOrdinal()));
		}
	}

	/**
	 * Takes the flusher and the hub's current server id, so logs written here carry that id.
	 */
	public BunchLogger(String name, String path, LoggerHubImpl hub) {
		m_Logs = new DistributeLabelSet<Log>(name, new LogMapper(), path, hub.getFlusher());
		m_Logs.setServerId(hub.getServerId());
		m_LoggerHub = hub;
	}
	
	/**
	 * Without a hub, this constructor does not set the label set's server id.
	 */
	public BunchLogger(String name, String path, Flusher flusher) {
		m_Logs = new DistributeLabelSet<Log>(name, new LogMapper(), path, flusher);
		m_LoggerHub = null;
	}

	@Override
	public String getName() {
		return m_Logs.getName();
	}

	@Override
	public String toString() {
		return m_Logs.toString();
	}
	
	public int getServerId(){
		return m_Logs.getServerId();
	}

	@Override
	protected Log createLog(String target, String author, String sysdes, String note) {
		return new Log(this, target, author, sysdes, note, new Date(),0);
	}

	@Override
	public ResultPage<Log> getLogs(String id) {
		// An unknown target gives an empty page rather than null. A known one gives its label's
		// page reversed.
		Label<Log> label = m_Logs.getLabel(id);
		if (label == null) {
			return ResultPages.empty();
		}
		return ResultPages.reverseResultPage(label.resultPage());
	}

	@Override
	public void onMark(Log log) {
		// Only an existing label is used, so a target with no label is skipped. The log is put
		// back with the argument 16.
		ElasticLabel<Log> label = m_Logs.getLabel(log.getTarget());
		if (label == null) {
			return;
		}
		label.put(log, 16);
	}

	/**
	 * Synchronized so that reading bigSize and adding the log happen together, giving each
	 * concurrent write a distinct ordinal.
	 */
	@Override
	public synchronized void writeLog(Log log) {
		log = ownLog(this, log);
		log.setServerId(getServerId());
		// Each log of a target gets its own ordinal, as ArrayLogger gives, so logs written in the
		// same millisecond keep apart ids.
		ElasticLabel<Log> label = m_Logs.openLabel(log.getTarget());
		// A nonzero ordinal set before the call is kept. Otherwise a label holding 4 entries gives
		// the new log ordinal 5.
		if (log.getOrdinal() == 0) {
			log.setOrdinal((int) label.bigSize() + 1);
		}
		label.add(log);
	}

	/**
	 * Each label on the page is turned into its name as it is read.
	 */
	public ResultPage<String> getTargets() {
		ResultPage<Label<Log>> rp = m_Logs.getLabels();
		return new TransResultPage<String, Label<Log>>(rp) {
			@Override
			protected String trans(Label<Log> src) {
				return src.getName();
			};
		};
	}

	/**
	 * Same as getTargets, but only for labels whose names start with prefix.
	 */
	public ResultPage<String> startsWithTargets(String prefix) {
		ResultPage<Label<Log>> rp = m_Logs.startsWith(prefix);
		return new TransResultPage<String, Label<Log>>(rp) {
			@Override
			protected String trans(Label<Log> src) {
				return src.getName();
			};
		};
	}

	@Override
	public ResultPage<Log> searchLogs(String id, Date begin, Date end) {
		ElasticLabel<Log> label = m_Logs.getLabel(id);
		if (label == null) {
			return ResultPages.empty();
		}
		String first = null;
		String last = null;
		if (begin != null) {
			first = Log.genId(null, begin.getTime(), 0, 0);
		}
		if (end != null) {
			last = Log.genId(null, end.getTime(), 0, 0);
		}
		return label.searchRange(first, last);
	}

	public List<RevisionSync> getRevisions(Date lately) {
		return m_Logs.getRevisions(lately);
	}
	
	public long trimLately(Date time) {
		return m_Logs.trimRevision(time);
	}

	public Log getLog(String targetId, String id) {
		return m_Logs.get(targetId, id);
	}

	public Date syncTo(LabelSetSynchro synchor, Date lately) throws IOException {
		return m_Logs.syncTo(synchor, lately);
	}

	public Date syncFrom(LabelSetSynchro synchor, Date lately) throws IOException {
		return m_Logs.syncFrom(synchor, lately);
	}

	/**
	 * Pulls logs newer than lately for this logger's name and stores each with sync. It returns
	 * the time of the last log in the batch, which LoggerHubImpl.syncFrom saves as its next start.
	 * A null or empty batch returns lately unchanged.
	 */
	public Date syncFrom(LogSynchro synchor, Date lately) throws IOException {
		List<Log> logs = synchor.lately(getName(), lately);
		if (logs == null || logs.size() <= 0) {
			return lately;
		}
		for (Log log : logs) {
			sync(log);
		}
		// The batch's last entry is taken as its newest time.
		lately = logs.get(logs.size() - 1).getLogtime();
		return lately;
	}

	/**
	 * Stores a log received from a peer under its target without writeLog's stamping, so this
	 * method does not change its server id or ordinal.
	 */
	public void sync(Log log) {
		m_Logs.sync(log.getTarget(), log);
	}
	
	@Override
	public void onGcCleanup(int policy) {
		m_Logs.onGcCleanup(policy);
	}

	@Override
	public void cleanup() {
		m_Logs.cleanup();
	}
	
	@Override
	public Logger getLogger() {
		return this;
	}

	/**
	 * Console commands are sw, get, w, st, trim, l, stat, G for cleanup and q to quit. Any other
	 * line is ignored.
	 */
	public static void main(String[] args) throws IOException {
		BunchLogger logger = new BunchLogger("BunchLogger", "test-bls", new DelayFlusher(60));
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("*********BunchLogger测试*********");
		System.out.println("sw 前缀查询");
		System.out.println("get 获取日志");
		System.out.println("w 测试随机写入日志");
		System.out.println("st 同步数据测试");
		System.out.println("trim 去除（用于同步）按时间索引的修改记录");
		System.out.println("l 列表（用于同步）按时间索引的修改记录");
		System.out.println("stat 统计");
		System.out.println("********************************");
		String cmd;
		while (true) {
			cmd = reader.readLine();
			if ("sw".equals(cmd)) {
				System.out.println("输入要查询的日志目标前缀（如：000）");
				cmd = reader.readLine();
				ResultPage<String> targets = logger.startsWithTargets(cmd);
				targets.setPageSize(100);
				targets.gotoPage(1);
				while (targets.hasNext()) {
					System.out.println(targets.next());
				}
			} else if ("get".equals(cmd)) {
				System.out.println("输入要查询的日志目标（如：0001）");
				cmd = reader.readLine();
				ResultPage<Log> logs = logger.getLogs(cmd);
				logs.gotoPage(1);
				System.out.println("----“" + cmd + "”有" + logs.getCount() + "项----");
				while (logs.hasNext()) {
					System.out.println(logs.next());
				}
			} else if ("w".equals(cmd)) {
				System.out.println("输入要写入日志量");
				cmd = reader.readLine();
				// 1000 is the fallback passed to Misc.toInt for the count.
				int size = Misc.toInt(cmd, 1000);
				String name = Thread.currentThread().toString();
				long now = System.currentTimeMillis();
				for (int i = 0; i < size; i++) {
					// Targets come from the low 8 bits of i, so at most 256 distinct targets are
					// written, each log with i as its note.
					logger.writeLog(Misc.toHex16((short) (i & 0xff)), name, "test", String.valueOf(i));
				}
				System.out.println("写入" + size + "项，用时" + (System.currentTimeMillis() - now));
			} else if ("st".equals(cmd)) {
				cmd = reader.readLine();
				ResultPage<Log> logs = logger.getLogs("0000");
				logs.gotoPage(1);
				// Reads the first entry of target 0000's page, so that target needs at least one
				// log.
				Log log = logs.next();
				if (!Misc.isEmpty(cmd)) {
					// With a non-empty input, the first log of target 0000 is copied with ordinal
					// 65535 before it is synced; the copy keeps the server id but not the ordinal.
					Log first = log;
					log = new Log(logger, first.target, first.author, first.sysdes, first.note,
							first.logtime, first.getMarked());
					log.setServerId(first.getServerId());
					log.setOrdinal(65535);
				}
				logger.sync(log);
			} else if ("trim".equals(cmd)) {
				System.out.println("输入要清除的时间点");
				cmd = reader.readLine();
				java.util.Date time = TimeUtil.parseDate(cmd);
				logger.trimLately(time);
			} else if ("l".equals(cmd)) {
				System.out.println("输入要获取日志项的开始时间");
				cmd = reader.readLine();
				// An empty line passes null as the start time.
				Date lately = Misc.isEmpty(cmd) ? null : TimeUtil.parseDate(cmd);
				List<RevisionSync> ls = logger.getRevisions(lately);
				for (Revision l : ls) {
					System.out.println(l);
				}
				System.out.println("---" + ls.size() + "---");
			} else if ("stat".equals(cmd)) {
				System.out.println("---状态---：");
				System.out.println(logger.m_Logs);
			}else if("G".equals(cmd)){
				logger.cleanup();
			}
			// The end of standard input ends the console as q does.
			if(cmd == null || "q".equals(cmd)){
				break;
			}
		}
		System.out.println("done.");
	}
}
