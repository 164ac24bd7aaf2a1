/*
 * Registry of LabelSet instances held in a name-sorted ArrayMap, together with a storage path and
 * a server id that can be set only once.
 */
package com.norsato.tern.array;

import com.norsato.tern.Nameable;
import com.norsato.tern.util.Misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelSetHub {
    public static final Logger _Logger = LoggerFactory.getLogger(LabelSetHub.class);


    /**
     * Sorted by getName through _COMP_NAME, so lookups are binary searches, and registering a
     * second set with the same name replaces the first.
     */
    protected final ArrayMap<String, LabelSet<? extends LabelElement>> m_Items;
    protected int m_ServerId;
    protected String m_Path;

    public LabelSetHub(final String path) {
        m_Items = new ArrayMap<String, LabelSet<? extends LabelElement>>(ArrayMap._COMP_NAME, 0);
        m_Path = Misc.touchDirs(path, null);
    }

    public String getPath() {
        return m_Path;
    }

    public int getServerId() {
        return m_ServerId;
    }

    /**
     * Zero means unset. The first non-zero id sticks, repeating it is a no-op, and any other value
     * throws IllegalStateException; setting 0 while unset leaves it unset.
     */
    public void setServerId(final int serverId) {
        if (m_ServerId != 0) {
            if (serverId == m_ServerId) return;

            throw new IllegalStateException("不能修改服务器ID：" + m_ServerId + "=>" + serverId);
        }

        m_ServerId = serverId;
    }

    public synchronized void register(final LabelSet<? extends LabelElement> labelSet) {
        m_Items.put(labelSet.getName(), labelSet);
    }

    /**
     * Removes by the set's name, so a different instance with the same name is removed too;
     * returns false when no set had that name.
     */
    public synchronized boolean unregister(final LabelSet<? extends LabelElement> labelSet) {
        if (m_Items.remove(labelSet.getName()) != null) return true;

        return false;
    }

    /**
     * Iterates in name order, through the sorted map's getList over its whole range.
     */
    public Iterable<LabelSet<? extends LabelElement>> items() {
        return m_Items.getList();
    }

    public LabelSet<? extends LabelElement> getLabelSet(final String name) {
        return m_Items.get(name);
    }

    /**
     * Does nothing here; subclasses may override it to react to a revised set.
     */
    public void onRevised(final LabelSet<? extends LabelElement> labelSet) {
    }

    @Override
    public String toString() {
        return new StringBuilder().append("{")
                .append("items:").append(m_Items.size())
                .append(",path:").append(m_Path)
                .append("}")
                .toString();
    }
}
