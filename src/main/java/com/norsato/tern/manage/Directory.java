/*
 * Holds a storage path with its total and usable byte counts, set by the public constructor or
 * filled by field injection after the protected no-argument one. toString renders both counts
 * through Bytes.formatHumanReadable, which is also exposed here as a static helper.
 */
package com.norsato.tern.manage;

import com.norsato.tern.util.Bytes;

import javax.annotation.Resource;

public class Directory {

    public Directory(String p, long t, long u) {
        m_Path = p;
        m_Total = t;
        m_Usable = u;
    }

    protected Directory() {
    }

    @Resource
    protected String m_Path;

    @Resource
    protected long m_Total;

    @Resource
    protected long m_Usable;

    public String getPath() {
        return m_Path;
    }

    public long getTotal() {
        return m_Total;
    }

    public long getUsable() {
        return m_Usable;
    }

    public static StringBuilder formatHumanReadable(StringBuilder sb, long b) {
        return Bytes.formatHumanReadable(sb, b);
    }

    @Override
    public String toString() {
        // The nested calls append to one builder in order: path, then total, then usable, because
        // each inner call returns the same builder.
        return formatHumanReadable(formatHumanReadable(new StringBuilder().
                append("{path:").append(m_Path).
                append(",total:"), m_Total).
                append(",usable:"), m_Usable).
                append('}').
                toString();
    }

}
