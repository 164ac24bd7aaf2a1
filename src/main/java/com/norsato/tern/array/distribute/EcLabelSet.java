/*
 * Pairs a CowLabelSet with a copy-on-write revision table so the set can exchange changes with a
 * remote peer through a LabelSetSynchro. Local changes reach the table via onRevised. getRevisions
 * turns a range of it into a bounded list of RevisionSync items, which syncTo sends, while
 * syncFrom and sync(List) apply remote items to labels and replace their table entries.
 * rebuildLately refills the table from stored elements. getRevisions holds the table lock only to
 * fix the start index and fetch the listable, then iterates without it.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapper;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.array.elastic.AbstractElasticLabel;
import com.norsato.tern.array.elastic.CowLabelSet;
import com.norsato.tern.array.elastic.ElasticLabel;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.array.elastic.RevisionElement;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * 用ElasticLabel元素集实现的Cow式可同步元素集。
 */
public class EcLabelSet<E extends LabelElement> extends CowLabelSet<E> implements AccordableLabelSet<E> {

	// 修订记录表，每次修改都在这里登记。
	protected final BigArrayMap<Revision, Revision> m_Revisions;

	public EcLabelSet(String name, Mapper<E> mapper, String folder, Flusher flusher) {
		super(name, mapper, folder, flusher);

		// 这里采用的是Cow式版本表。
		folder = Misc.touchDirs("__cow", folder);
		// The table path is built by two Misc.touchDirs calls, "__cow" and then "__revision",
		// starting from the set's folder; the folder parameter is reassigned along the way.
		String verPath = Misc.touchDirs("__revision", folder);
		CowBigArray<Revision> array;
		try {
			array = ElfinPersister.openArray(Revision._Mapper, verPath, flusher, "__revision");
		} catch (IOException ex) {
			// The constructor declares no checked exception, so an IOException from opening the
			// array is rethrown wrapped in WrapToDataAccessException.
			throw new WrapToDataAccessException(ex);
		}
		// Entries are kept in Revision._Comparator order; getRevisions and trimRevision address
		// index ranges of it.
		m_Revisions = new CowBigMap<>(array, Revision._Comparator);
	}

	@Override
	public void sync(List<RevisionSync> list) {
		// A removal for a label that does not exist here is dropped without opening a label; every
		// other item reaches its label through openLabel.
		for (RevisionSync revision : list) {
			ElasticLabel<E> el = getLabel(revision.getLabel());
			if (el == null) {
				if (revision.isRemoved()) {
					continue;
				}
				el = openLabel(revision.getLabel());
			}
			// el.sync's result is used as the time point of the existing table entry; a negative
			// result leaves the table untouched.
			int latest = el.sync(revision);
			if (latest >= 0) {
				Revision old = new Revision(latest, null, revision.getLabel(), revision.getId());
				m_Revisions.replace(old, revision, revision);
			}
		}
	}

	public boolean sync(String label, E element) {
		ElasticLabel<E> el = openLabel(label);
		// True means put returned something other than this exact element reference.
		if (el.put(element, 0) != element) {
			return true;
		}
		return false;
	}

	public E get(Revision item) {
		// A null revision returns null; otherwise lookup is by the revision's label and id.
		if (item == null) {
			return null;
		}
		return get(item.getLabel(), item.getId());
	}

	@Override
	public List<RevisionSync> getRevisions(Date oldest, boolean fast) {
		// The empty result is Collections.emptyList(), which is immutable.
		if (0 == m_Revisions.bigSize()) {
			return Collections.emptyList();
		}

		// 在锁内确定起点并取得列表。
		BigListable<Revision> revisions;
		int begin, least;
		long idx;
		int last;
		Lock lock = m_Revisions.getLock();
		// The lock covers only choosing the start index and fetching the listable; the walk below
		// runs after it is released, on the object getListable returned.
		lock.lock();
		try {
			// With oldest null the walk starts at index 0, and begin ends as 1 with least as 5.
			// Otherwise the start is one past lessOf's index for a probe revision at oldest's time
			// point.
			if (oldest == null) {
				idx = 0;
				last = begin = 0;
			} else {
				begin = ElasticLabel._Timepoint.getTimepoint(oldest.getTime());
				Revision less = new Revision(begin);
				idx = m_Revisions.lessOf(less) + 1;
				last = begin;
			}

			// For a start time point of 2000, least is 2005 and begin becomes 2001.
			least = begin + 5;
			begin += 1;
			revisions = m_Revisions.getListable();
		} finally {
			lock.unlock();
		}

		// 以下在锁外遍历。
		List<RevisionSync> result = new ArrayList<>(512);
		int nc = 0;
		// The walk stops once more than 200 items are collected, the current time point is past
		// least, last is past begin, and the current point skips one or exceeds begin + 600. With
		// last at 2003, an entry at 2006 ends the batch, while one at 2004 is added. The size
		// check allows at most 100001 items.
		for (; idx < revisions.bigSize(); idx++) {
			Revision l = revisions.get(idx);
			int lt = l.getTimePoint();
			// 已取够一批且时点出现间隔时在此分割。
			if (result.size() > 200 && lt > least && last > begin && (lt > (last + 1) || lt > begin + 600)) {
				break;
			}
			if (result.size() > 100000) {
				break; // 单批的上限。
			}
			RevisionSync rev;
			// Fast mode passes null instead of this set and skips the element check. Otherwise
			// non-removal items lacking an element are skipped up to 9999 in a row, and the
			// 10000th is added and resets the count.
			if (fast) {
				rev = new RevisionSync(l, null);
			} else {
				rev = new RevisionSync(l, this);
				if (!rev.isRemoved() && rev.getElement() == null) {
					if ((++nc) < 10000) {
						continue;
					}
				}
				nc = 0; // 清零，避免反复。
			}
			// Only added items move last, so skipped ones do not affect the gap test.
			last = lt;
			result.add(rev);
		}
		return result;
	}

	@Override
	public List<RevisionSync> getRevisions(Date oldest) {
		return getRevisions(oldest, false);
	}

	public long trimRevision(Date time) {
		// Removes entries from the table start up to a probe revision at the time point of time,
		// with null label and id; a null time throws NullPointerException.
		Revision last = new Revision(ElasticLabel._Timepoint.getTimepoint(time.getTime()), null, null, null);
		return m_Revisions.removeRange(null, last);
	}

	@Override
	public void onGcCleanup(int policy) {
		// The revision table is handled before the inherited data, as in cleanup.
		m_Revisions.onGcCleanup(policy);
		super.onGcCleanup(policy);
	}

	@Override
	public void cleanup() {
		m_Revisions.cleanup();
		super.cleanup();
	}

	public String toString() {
		// latest reports the revision entry count, mass the size of the inherited m_RangeArray.
		return new StringBuilder().append("{node:").append(getNodeId()).append(";name:").append(getName())
				.append(";size:").append(size()).append(";mass:").append(m_RangeArray.bigSize()).append(";latest:")
				.append(m_Revisions.bigSize()).append("}").toString();
	}

	public Date syncTo(LabelSetSynchro synchor, Date lately) throws IOException {
		// Returns the date of the last sent item's time point, or lately unchanged when the batch
		// is empty.
		List<RevisionSync> list = getRevisions(lately);
		if (list.size() > 0) {
			synchor.syncTo(list, getName());
			lately = new Date(ElasticLabel._Timepoint.getTime(list.get(list.size() - 1).getTimePoint()));
		}
		return lately;
	}

	public Date syncFrom(LabelSetSynchro synchor, Date lately) throws IOException {
		List<RevisionSync> list = synchor.getLately(lately, getName());
		if (list == null || list.size() <= 0) {
			return lately; // 远程没有更新的数据。
		}
		for (RevisionSync revision : list) {
			// Every item opens its label, removals included, before the element check.
			ElasticLabel<E> label = openLabel(revision.getLabel());
			E element = revision.getElement();
			// Removals come without their element; other items without it are logged and skipped.
			if (element == null && !revision.isRemoved()) {
				_Logger.warn("遗失同步项：" + revision);
				continue;
			}
			// A non-negative result replaces the table entry at that time point for the same label
			// and id.
			int latest = label.sync(revision);
			if (latest >= 0) {
				Revision old = new Revision(latest, null, revision.getLabel(), revision.getId());
				m_Revisions.replace(old, revision, revision);
			}
		}
		// The date comes from the last list item even if that item was skipped.
		lately = new Date(ElasticLabel._Timepoint.getTime(list.get(list.size() - 1).getTimePoint()));
		if (_Logger.isInfoEnabled()) {
			_Logger.info(new StringBuilder().append("已经同步：").append(getName()).append("[").append(list.size()).append("]")
					.append(TimeUtil.formatCompactDateTime(lately)).toString());
		}
		return lately;
	}

	protected void onRevised(ElasticLabel<E> label, E element, int former, int now, String version) {
		// Records revisions that do not go back, with a version and an element; a change within
		// the time point of the former one replaces it. former 0 means a fresh entry.
		if (now < former) {
			return;
		}
		if (Misc.isEmpty(version)) {
			return;
		}
		if (element == null) {
			return;
		}
		// The replaced entry is found by the former time point, label name and element id.
		Revision revision = new Revision(now, version, label.getName(), element.getIdForLabel());
		if (former == 0) {
			m_Revisions.put(revision, revision);
		} else {
			Revision old = new Revision(former, null, label.getName(), element.getIdForLabel());
			m_Revisions.replace(old, revision, revision);
		}
		// Only reached after a put or replace; the early returns skip the hub.
		LabelSetHub hub = getHub();
		if (hub != null) {
			hub.onRevised(this);
		}
	}

	public void dump(PrintStream printer) {
		super.dump(printer);
		printer.print("[版本信息表]");
		m_Revisions.dump(printer);
	}

	static final int _ago_begin = 86400 / ElasticLabel._Timepoint.getUnit(); // 1天对应的时点。

	/**
	 * Offset 3 gives _ago_begin + 30.
	 */
	private int getOldDateTimePoint(int offset) {
		return _ago_begin + offset * 10; // 每隔10个时点录一个。
	}

	/*
	 * 重建修订表：
	 * 
	 * 1、遍历所有元素，有版本记录的直接登记到修订表；缺失的按每隔10个时点设置，当作老版本。
	 * 2、如果相邻时点已有记录，则以它为起始推进。
	 */
	public void rebuildLately() {
		_Logger.info(this + " 开始重建修订表");
		long now = System.currentTimeMillis();

		ResultPage<Label<E>> labels = getLabels();
		long total = 0;

		int step = 1;
		int agoIdx = 0;
		for (int i = 1; labels.gotoPage(i); i++) {
			for (Label<E> l : labels) {
				if (l == null) {
					continue;
				}
				// Every label must be an AbstractElasticLabel, or the cast throws
				// ClassCastException.
				AbstractElasticLabel<E> el = (AbstractElasticLabel<E>) l;
				ResultPage<E> rp = el.resultPage();
				for (int j = 1; rp.gotoPage(j); j++) {
					for (LabelElement element : rp) {
						RevisionElement<?> re = el.getRevisionElement(element.getIdForLabel());
						// A positive time point or a non-empty version marks the element as
						// versioned; an entry already present is kept, so repeated rebuilds add
						// nothing here.
						if (re != null && (re.getTimePoint() > 0 || !Misc.isEmpty(re.getVersion()))) {
							// 如果是有版本记录，直接创建对应元素的修订记录。
							Revision revision = new Revision(re.getTimePoint(), re.getVersion(), el.getName(),
									element.getIdForLabel());
							if (m_Revisions.get(revision) != null) {
								continue;
							}
							m_Revisions.put(revision, revision);
							total += 1;
						} else {
							// Unversioned elements use slot agoIdx; an entry there means the
							// element was already handled.
							Revision revision = new Revision(getOldDateTimePoint(agoIdx), null, el.getName(),
									element.getIdForLabel());
							if (m_Revisions.get(revision) != null) {
								continue; // 已经处理过了。
							}
							// 没有版本记录，按一天前起的老时点补记。
							for (int n = 1; n < 100; n++) {
								// A match in any of the next 99 slots adds nothing, moves agoIdx
								// up by one and sets step to the distance; for example, agoIdx 0
								// with a match at slot 4 gives agoIdx 1 and step 4.
								Revision next = new Revision(getOldDateTimePoint(agoIdx + n), null, el.getName(),
										element.getIdForLabel());
								if (m_Revisions.get(next) != null) {
									agoIdx += 1;
									step = n;
									revision = null;
									break;
								}
							}
							if (revision != null) {
								m_Revisions.put(revision, revision);
								total += 1;
								// From step 1, a slot receives 1000 puts before agoIdx advances
								// and step resets.
								if (step >= 1000) {
									step = 1;
									agoIdx += 1;
								} else {
									step += 1;
								}
							}
						}
					}
				}
			}
		}

		// Logs the table size after the rebuild against the entries added by this run.
		_Logger.info(
				new StringBuilder().append(this).append(" 修订表重建完成(").append(System.currentTimeMillis() - now)
						.append("ms)：").append(m_Revisions.size()).append("/").append(total).toString());
	}

}
