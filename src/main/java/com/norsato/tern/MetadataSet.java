/*
 * Holds Metadata by name and resolves clashes when a different description arrives under a name
 * already in use. put either returns the stored or given instance, or registers a renamed sorted
 * copy, so callers must keep using the returned value. values() and size() report the current
 * contents.
 */
package com.norsato.tern;

import java.util.Collection;
import java.util.HashMap;

/**
 * {@link Metadata} 收集分类体
 * <p>
 * Metadata通常是业务对象JavaBean到列表结构对象的形式描述. MetadataSet则是此形式描述的逻辑集合的形式描述.
 * </p>
 */
public class MetadataSet {

    /**
     * Keyed by Metadata.getName(), so at most one description per name.
     */
    protected final HashMap<String, Metadata> m_Elements = new HashMap<String, Metadata>();

    public Metadata get(String name) {
        return m_Elements.get(name);
    }

    /**
     * 注册一个映射描述. 他可能被重命名以避免集合中同名的遗憾， 它将重新构造!
     */
    public Metadata put(Metadata metadata) {
        // The same instance returns the existing entry, the same items return the argument, and
        // differing items under a used name get renamed to "Name.1" to "Name.99".
        final Metadata old = m_Elements.get(metadata.getName());
        if (null == old) {
            m_Elements.put(metadata.getName(), metadata);
            return metadata;
        } else if (old == metadata) {
            return old;
        } else {
            if (old.size() == metadata.size()) {
                // Compares items by position from the last one; a full match returns the argument
                // while the map keeps the old instance.
                int i = old.size() - 1;
                while (i >= 0 && old.get(i).equals(metadata.get(i))) {
                    --i;
                }
                if (i < 0) return metadata;
            }
            // The builder is cut back to "Name." after each try: with "User" and "User.1" taken,
            // the loop registers "User.2".
            final StringBuilder sb = new StringBuilder(metadata.getName().length() + 4);
            sb.append(metadata.getName());
            sb.append('.');
            for (int i = 1; i < 100; ++i) {
                sb.append(i);
                final String name = sb.toString();
                if (null == m_Elements.get(name)) {
                    // toArray gives a fresh array, so the sorting done by valueOf leaves the
                    // argument untouched; the copy is a BySortArray under the new name.
                    final Metadata smd = Metadata.valueOf(name, metadata.toArray());
                    m_Elements.put(smd.getName(), smd);
                    return smd;
                }
                sb.setLength(metadata.getName().length() + 1);
            }
            throw new IllegalArgumentException("太多重名的项啦，最后试到此名称还是不可用：" + sb.toString());
        }
    }

    public Collection<Metadata> values() {
        // Returns the map's live view, so later puts show through it.
        return m_Elements.values();
    }

    public int size() {
        return m_Elements.size();
    }
}
