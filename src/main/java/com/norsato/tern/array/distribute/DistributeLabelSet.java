/*
 * Extends SimpleLabelSet with a revision table so the set can exchange changes with a remote peer
 * in time-point batches. onRevised records local changes in m_Revisions, and getRevisions reads
 * the table from a start time point into a bounded list of RevisionSync items. syncTo sends that
 * list through a LabelSetSynchro, while syncFrom and sync(List) apply incoming items to labels and
 * move their table entries forward. rebuildLately refills the table from the elements already
 * stored. syncTo and syncFrom return a date taken from the last item's time point, and that date
 * can be passed to the next call.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapper;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.elastic.AbstractElasticLabel;
import com.norsato.tern.array.elastic.ElasticLabel;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.array.elastic.RevisionElement;
import com.norsato.tern.array.elastic.SimpleLabelSet;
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

public class DistributeLabelSet<E extends LabelElement> extends SimpleLabelSet<E> implements AccordableLabelSet<E> {

	// 修订记录表，每次修改都在这里登记。
	protected final BigArrayMap<Revision, Revision> m_Revisions;

	public DistributeLabelSet(String name, Mapper<E> mapper, String folder, Flusher flusher) {
		super(name, mapper, folder, flusher);

		// The revision table sits in the set's own folder under the name "__revision" and is
		// ordered by Revision._Comparator; getRevisions and trimRevision work on index ranges of
		// that order.
		SimpleFsPersister<Revision> persister = new SimpleFsPersister<>(folder, Revision._Mapper, true);
		m_Revisions = new SimpleBigArrayMap<>(persister, flusher, Revision._Comparator, "__revision");
	}

	@Override
	public void sync(List<RevisionSync> list) {
		// Items are applied in list order. A removal for a label that does not exist here is
		// dropped, so it never makes a new label; any other item gets its label through openLabel.
		for (RevisionSync revision : list) {
			ElasticLabel<E> el = getLabel(revision.getLabel());
			if (el == null) {
				if (revision.isRemoved()) {
					continue;
				}
				el = openLabel(revision.getLabel());
			}
			// The value from el.sync is used as the time point of the existing table entry for
			// this label and id; a negative value leaves the table alone.
			int latest = el.sync(revision);
			if (latest >= 0) {
				Revision old = new Revision(latest, null, revision.getLabel(), revision.getId());
				m_Revisions.replace(old, revision, revision);
			}
		}
	}

	public boolean sync(String label, E element) {
		ElasticLabel<E> el = openLabel(label);
		// Returns true when put hands back anything other than the same element reference, false
		// when it returns the very object passed in.
		if (el.put(element, 0) != element) {
			return true;
		}
		return false;
	}

	/**
	 * A null revision gives null; otherwise the element is looked up by the revision's label and
	 * id.
	 */
	public E get(Revision item) {
		if (item == null) {
			return null;
		}
		return get(item.getLabel(), item.getId());
	}

	@Override
	public List<RevisionSync> getRevisions(Date oldest) {
		return getRevisions(oldest, false);
	}

	@Override
	public List<RevisionSync> getRevisions(Date oldest, boolean fast) {
		// An empty table yields Collections.emptyList(), which is immutable, so callers must not
		// add to the result.
		if (0 == m_Revisions.bigSize()) {
			return Collections.emptyList();
		}

		List<RevisionSync> result = new ArrayList<>(512);

		// 在锁内一次性取到一组工作数据。
		Lock lock = m_Revisions.getLock();
		// The lock stays held for the whole walk below, including the RevisionSync construction
		// for each entry.
		lock.lock();
		try {
			long idx;
			int last, begin;
			// With no start date the walk begins at index 0 with begin 0. Otherwise it begins one
			// past the index that lessOf gives for a probe revision at oldest's time point, and
			// last starts at that time point.
			if (oldest == null) {
				idx = 0;
				last = begin = 0;
			} else {
				begin = ElasticLabel._Timepoint.getTimepoint(oldest.getTime());
				Revision less = new Revision(begin);
				idx = m_Revisions.lessOf(less) + 1;
				last = begin;
			}

			// least and the shifted begin drive the split test; with a start time point of 1000,
			// least is 1005 and begin becomes 1001.
			int least = begin + 5;
			begin += 1;
			int nc = 0; // 连续无内容的数据条目的计数器。
			// A batch ends early only when more than 200 items are already collected, the current
			// time point is past least, the last added one is past begin, and the current one
			// skips a time point or lies over 600 past begin. Continuing the example, after 201
			// items with last at 1003, an entry at 1006 stops the walk (1006 > 1005, 1003 > 1001,
			// 1006 > 1004), while an entry at 1004 is still added.
			for (; idx < m_Revisions.bigSize(); idx++) {
				Revision l = m_Revisions.get(idx);
				int lt = l.getTimePoint();
				// 已取够一批且时点出现间隔时在此分割。
				if (result.size() > 200 && lt > least && last > begin && (lt > (last + 1) || lt > begin + 600)) {
					break;
				}
				// Because the check runs before each add, a batch holds at most 100001 items.
				if (result.size() > 100000) {
					break; // 单批的上限。
				}
				RevisionSync rev;
				// In fast mode RevisionSync gets null instead of this set and no element check is
				// made. Otherwise non-removal items without an element are skipped, but after 9999
				// skips in a row the 10000th is added anyway and the count restarts.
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
				// last moves only with added items, so skipped entries do not affect the gap test.
				last = lt;
				result.add(rev);
			}
			return result;
		} finally {
			lock.unlock();
		}
	}

	public long trimRevision(Date time) {
		// Removes entries from the start of the table up to a probe revision at the time point of
		// time, with null label and id, and returns what removeRange reports; a null time throws
		// NullPointerException.
		Revision last = new Revision(ElasticLabel._Timepoint.getTimepoint(time.getTime()), null, null, null);
		return m_Revisions.removeRange(null, last);
	}

	@Override
	public void onGcCleanup(int policy) {
		// The revision table is cleaned before the inherited data, here and in cleanup.
		m_Revisions.onGcCleanup(policy);
		super.onGcCleanup(policy);
	}

	@Override
	public void cleanup() {
		m_Revisions.cleanup();
		super.cleanup();
	}

	public String toString() {
		// mass is the size of the inherited m_RangeArray, and latest is the number of revision
		// entries.
		return new StringBuilder().append("{node:").append(getNodeId()).append(";name:").append(getName())
				.append(";size:").append(size()).append(";mass:").append(m_RangeArray.bigSize()).append(";latest:")
				.append(m_Revisions.bigSize()).append("}").toString();
	}

	public Date syncTo(LabelSetSynchro synchor, Date lately) throws IOException {
		// Sends the batch that non-fast getRevisions builds from lately. It returns the date of
		// the last item's time point, or the given date unchanged when there is nothing to send.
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
			// Unlike sync(List), every item opens its label before the element check, removals
			// included.
			ElasticLabel<E> label = openLabel(revision.getLabel());
			E element = revision.getElement();
			// Removals come without their element; other items without it are logged and skipped.
			if (element == null && !revision.isRemoved()) {
				_Logger.warn("遗失同步项：" + revision);
				continue;
			}
			// This is the same table update as in sync(List): a non-negative result replaces the
			// entry at that time point.
			int latest = label.sync(revision);
			if (latest >= 0) {
				Revision old = new Revision(latest, null, revision.getLabel(), revision.getId());
				m_Revisions.replace(old, revision, revision);
			}
		}
		// The returned date comes from the last list item even when that item was skipped above.
		lately = new Date(ElasticLabel._Timepoint.getTime(list.get(list.size() - 1).getTimePoint()));
		if (_Logger.isInfoEnabled()) {
			_Logger.info(new StringBuilder().append("已经同步：").append(getName()).append("[").append(list.size()).append("]")
					.append(TimeUtil.formatCompactDateTime(lately)).toString());
		}
		return lately;
	}

	protected void onRevised(ElasticLabel<E> label, E element, int former, int now, String version) {
		// Moves that do not go back, with a version and an element, are recorded; a change within
		// the time point of the former one replaces it. former 0 means no earlier revision exists,
		// so a plain put is used.
		if (now < former) {
			return;
		}
		if (Misc.isEmpty(version)) {
			return;
		}
		if (element == null) {
			return;
		}
		// The replaced entry is addressed by the former time point with the same label name and
		// element id.
		Revision revision = new Revision(now, version, label.getName(), element.getIdForLabel());
		if (former == 0) {
			m_Revisions.put(revision, revision);
		} else {
			Revision old = new Revision(former, null, label.getName(), element.getIdForLabel());
			m_Revisions.replace(old, revision, revision);
		}
		// The hub is told only after an entry was put or replaced; each early return above skips
		// it.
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
	 * Slot offsets are spaced 10 time points apart from _ago_begin; offset 3 gives _ago_begin +
	 * 30.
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
		// Walks pages from 1 until gotoPage returns false, first over labels and then over each
		// label's elements.
		for (int i = 1; labels.gotoPage(i); i++) {
			for (Label<E> l : labels) {
				if (l == null) {
					continue;
				}
				// The cast requires every label of this set to be an AbstractElasticLabel; any
				// other type throws ClassCastException.
				AbstractElasticLabel<E> el = (AbstractElasticLabel<E>) l;
				ResultPage<E> rp = el.resultPage();
				for (int j = 1; rp.gotoPage(j); j++) {
					for (LabelElement element : rp) {
						RevisionElement<?> re = el.getRevisionElement(element.getIdForLabel());
						// An element counts as versioned when its revision element has a positive
						// time point or a non-empty version. An entry already in the table is left
						// as is, so a second rebuild adds nothing for these.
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
							// Unversioned elements get an old time point from slot agoIdx; an
							// existing entry there means the element was already handled.
							Revision revision = new Revision(getOldDateTimePoint(agoIdx), null, el.getName(),
									element.getIdForLabel());
							if (m_Revisions.get(revision) != null) {
								continue; // 已经处理过了。
							}
							// 没有版本记录，按一天前起的老时点补记。
							for (int n = 1; n < 100; n++) {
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
								// Each put raises step. A put made with step at 1000 or more moves
								// agoIdx to the next slot and resets step to 1, so starting from
								// step 1 a slot receives 1000 entries.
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

		// The log shows the table size after the rebuild against the entries this run added.
		_Logger.info(
				new StringBuilder().append(this).append(" 修订表重建完成(").append(System.currentTimeMillis() - now)
						.append("ms)：").append(m_Revisions.size()).append("/").append(total).toString());
	}

}
