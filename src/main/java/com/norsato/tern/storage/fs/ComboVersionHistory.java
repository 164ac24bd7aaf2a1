/*
 * Keeps one entity's version history as a key range inside a sorted table shared through the
 * ComboVersionHistoryDi. The range runs from m_RangeBegin (the entity id with an empty version) to
 * the key from EntityInfoHistory.last (same id, far-future lastupdate). Reads use a cached
 * snapshot of that range, and add, addAll and remove reset it so the next read queries the table
 * again. Once the range holds 500 records, add asks the Di to expand; if another history comes
 * back, this one clears its range and passes the record on.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.version.VersionTag;

/**
 * 多合一版本历史。
 */
public class ComboVersionHistory implements VersionHistory {

    public static interface ComboVersionHistoryDi extends VersionHistoryDi {
        BigArraySort<EntityInfoHistory, EntityInfoHistory> getComboTable();
    }

    ComboVersionHistoryDi m_Di;
    /**
     * Lower range bound; its id is the entity id reported by getEntityId and given to converted
     * records.
     */
    EntityInfoHistory m_RangeBegin;

    public ComboVersionHistory(ComboVersionHistoryDi di, String id) {
        m_Di = di;
        m_RangeBegin = new EntityInfoHistory(id, "");
    }

    /**
     * Builds a new upper-bound key on each call rather than storing one.
     */
    EntityInfoHistory getRangeEnd() {
        return EntityInfoHistory.last(m_RangeBegin.id);
    }

    /**
     * 当前版本历史的快照信息。
     */
    BigListable<EntityInfoHistory> m_Snapshot;

    /**
     * Queries the table at most once per change: the result is cached until a mutation sets
     * m_Snapshot back to null.
     */
    BigListable<EntityInfoHistory> getSnapshot() {
        BigListable<EntityInfoHistory> ls = m_Snapshot;
        if (ls == null) {
            ls = m_Di.getComboTable().searchRange(m_RangeBegin, getRangeEnd());
            m_Snapshot = ls;
        }
        return ls;
    }

    @Override
    public VersionHistory add(EntityInfo ei) {
        // 是否需要扩展版本历史？
        EntityInfoHistory end = getRangeEnd();
        // The count is taken before inserting, so with 500 stored records the 501st add triggers
        // expansion. If expand returns this same object, the record is still added here.
        if (m_Di.getComboTable().getRangeCount(m_RangeBegin, end) >= 500) {
            VersionHistory ext = m_Di.expand(this);
            if (this != ext) {
                // 已扩展，移除本表中的记录并转交给扩展后的版本历史。
                m_Di.getComboTable().removeRange(m_RangeBegin, end);
                // An empty, non-null snapshot lets get, getVersion and size answer from it without
                // querying the table.
                m_Snapshot = ArrayUtils.emptyBigListable();
                m_Di = null;
                return ext.add(ei);
            }
        }
        // Records that are already EntityInfoHistory are stored as they are, keeping their own id.
        // Other EntityInfo values are copied under this entity's id.
        if (ei instanceof EntityInfoHistory) {
            EntityInfoHistory eih = (EntityInfoHistory) ei;
            m_Di.getComboTable().add(eih);
        } else {
            EntityInfoHistory eih = new EntityInfoHistory(
                    m_RangeBegin.id, ei);
            m_Di.getComboTable().add(eih);
        }
        m_Snapshot = null;
        return this;
    }

    @Override
    public VersionHistory addAll(VersionHistory vh) {
        // Converts each record of vh by index in the same way as add.
        for (int i = 0; i < vh.size(); i++) {
            EntityInfo ei = vh.get(i);
            if (ei instanceof EntityInfoHistory) {
                EntityInfoHistory eih = (EntityInfoHistory) ei;
                m_Di.getComboTable().add(eih);
            } else {
                EntityInfoHistory eih = new EntityInfoHistory(
                        m_RangeBegin.id, ei);
                m_Di.getComboTable().add(eih);
            }
        }
        m_Snapshot = null;
        return this;
    }

    @Override
    public EntityInfo get(int index) {
        return getSnapshot().get(index);
    }

    @Override
    public EntityInfo getLast() {
        return m_Di.getComboTable().getInRange(m_RangeBegin, getRangeEnd(), Integer.MIN_VALUE);
    }

    @Override
    public EntityInfo getVersion(String version) {
        BigListable<EntityInfoHistory> snapshot = getSnapshot();
        for (int i = 0; i < snapshot.bigSize(); i++) {
            EntityInfo ei = snapshot.get(i);
            // Linear scan of the snapshot that returns the first record whose version compares
            // equal, or null if there is none.
            if (VersionTag.compareVersion(ei.version, version) == 0) return ei;
        }
        return null;
    }

    @Override
    public VersionHistory remove(int startIndex, int count) {
        // Removes count records, starting at startIndex, counted within this entity's range only.
        m_Di.getComboTable().removeRange(m_RangeBegin, getRangeEnd(),
                startIndex, count);
        m_Snapshot = null;
        return this;
    }

    @Override
    public int size() {
        // Keeps only the low 31 bits so the result is never negative. A size of 5 stays 5, while
        // 2^31 would read as 0.
        return (int) (getSnapshot().bigSize() & 0x7fffffffL);
    }

    @Override
    public long getHistoryId() {
        return -3L;
    }

    @Override
    public String getEntityId() {
        return m_RangeBegin.id;
    }
}
