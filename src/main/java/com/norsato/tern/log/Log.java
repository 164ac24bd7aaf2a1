/*
 * Holds one log record: a target naming an id and optional version, a system description naming an
 * action and its object, a time, an author, a note and a bit set of marks. Targets and system
 * descriptions are built by the static formatters with '#' between their parts, and read back by
 * the getters, which split at the first '#'. Mark changes are stored and then reported to the
 * LogDi given at construction. The time, ordinal and server id together form the string id and the
 * equality key. LogMapper moves every field to and from a Mapped under short keys.
 */
package com.norsato.tern.log;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.log.ext.LogDi;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * 日志
 */
public class Log implements Serializable, LabelElement {

    private static final long serialVersionUID = 1L;

    /**
     * Both formatters and every parser split or join target and sysdes on this one character.
     */
    public static final char SPEARATOR = '#';

    // ---- 用户标记 ---------------------------------------------

    public static final int MARKED_1 = 0x01;

    /**
     * User marks take bits 0 to 15. The system mark MARKED_DISCARD takes bit 16.
     */
    public static final int MARKED_2 = 0x01 << 1;

    public static final int MARKED_3 = 0x01 << 2;

    public static final int MARKED_4 = 0x01 << 3;

    public static final int MARKED_5 = 0x01 << 4;

    public static final int MARKED_6 = 0x01 << 5;

    public static final int MARKED_7 = 0x01 << 6;

    public static final int MARKED_8 = 0x01 << 7;

    public static final int MARKED_9 = 0x01 << 8;

    public static final int MARKED_10 = 0x01 << 9;

    public static final int MARKED_11 = 0x01 << 10;

    public static final int MARKED_12 = 0x01 << 11;

    public static final int MARKED_13 = 0x01 << 12;

    public static final int MARKED_14 = 0x01 << 13;

    public static final int MARKED_15 = 0x01 << 14;

    public static final int MARKED_16 = 0x01 << 15;

    // ---- 系统标记 ---------------------------------------------

    /**
     * 日志标记为“废弃”
     */
    public static final int MARKED_DISCARD = 0x01 << 16;

    // ---- action ---------------------------------------------

    public static final String ACTION_ADD_NOTE = "ADDNOTE";
    public static final String ACTION_UPLOAD_FILE = "UPFILE";
    public static final String ACTION_DELETE_FILE = "DELFILE";

    public static final String ACTION_ADD = "ADD";
    public static final String ACTION_DELETE = "DELETE";
    public static final String ACTION_MODIFY = "MODIFY";
    public static final String ACTION_CHANGE_STATUS = "CHSTATUS";

    /**
     * Because the field is transient, a deserialized log has a null m_Di. Its mark and unmark then
     * throw when the bits would change, and getLogger returns null.
     */
    final transient LogDi m_Di;

    /**
     * 日志时间
     */
    public final Date logtime;

    /**
     * 对象。用"#"来分隔id及version。
     */
    public final String target;

    /**
     * 作者
     */
    public final String author;

    /**
     * 记录系统信息
     */
    public final String sysdes;
    /**
     * 日志。用户描述
     */
    public final String note;

    /**
     * 标记
     */
    protected volatile int m_Marked;

    /**
     * Log服务器ID
     */
    protected int m_ServerId;

    /**
     * 同一时间的序号
     */
    protected int m_Ordinal;

    // ======================================

    // 用"#"来标记id，e.g. "123#89"
    int m_TargetDivided;

    // 用"#"来标记动作及处理的对象，e.g."设置版位价格#09"
    int m_SysdesDivided;

    // ======================================

    public Log(LogDi di, String target, String author, String sysdes,
            String note, Date logtime, int marked) {
        // Target is required because the id getters and getTargetDivided call methods on it. A
        // null logtime becomes the current time.
        if (target == null)
            throw new IllegalArgumentException("target is null!");

        this.logtime = logtime == null ? new Date() : logtime;

        this.target = target;
        this.sysdes = sysdes;
        this.note = note;
        this.author = author;

        m_Di = di;
        m_Marked = marked;
    }

    /**
     * Copies every stored field, including server id and ordinal, so the copy has the same getId
     * and is equal to the source. Only the LogDi differs.
     */
    public Log(LogDi di, Log o) {
        logtime = o.logtime;
        target = o.target;
        sysdes = o.sysdes;
        note = o.note;
        author = o.author;

        m_Di = di;
        m_Marked = o.m_Marked;
        m_ServerId = o.m_ServerId;
        m_Ordinal = o.m_Ordinal;
    }

    public Log(String id, String author, String sysdes, String note,
            Date logtime) {
        // These convenience constructors pass a null LogDi, so logs built this way throw on any
        // mark change.
        this(null, id, author, sysdes, note, logtime, 0);
    }

    public Log(String id, int version, String author, String action,
            String what, String note) {
        // For example, id "A12", version 3, action "ADD" and what "x" give target "A12#3" and
        // sysdes "ADD#x".
        this(foramtTarget(id, version), author, formatSysdes(action, what),
                note, null);
    }

    public Log(String id, int version, String author, String action,
            String what, String note, Date date) {
        this(foramtTarget(id, version), author, formatSysdes(action, what),
                note, date);
    }

    public Log(int id, String author, String action, String what, String note) {
        this(foramtTarget(id, 0), author, formatSysdes(action, what), note,
                null);
    }

    public Log(int id, String author, String action, String what, String note,
            Date date) {
        this(foramtTarget(id, 0), author, formatSysdes(action, what), note,
                date);
    }

    public Log(String id, String author, String action, String what,
            String note, Date date) {
        // The id becomes the target unchanged, with no version suffix.
        this(id, author, formatSysdes(action, what), note, date);
    }

    public Log(int id, int version, String author, String action, String what,
            String note) {
        this(foramtTarget(id, version), author, formatSysdes(action, what),
                note, null);
    }

    /**
     * Sets only target and time. It skips the null check and the default time of the main
     * constructor, so both stay exactly as passed.
     */
    public Log(String id, Date logtime) {
        this.logtime = logtime;
        this.target = id;

        this.sysdes = null;
        this.note = null;
        this.author = null;
        m_Di = null;
    }

    /**
     * @return 返回log的操作时间
     */
    public Date getLogtime() {
        return logtime;
    }

    /**
     * @return 包含id，version信息
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return the sysdes
     */
    public String getSysdes() {
        return sysdes;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * 返回标记
     */
    public int getMarked() {
        return m_Marked;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    public boolean isMarked(int bitMark) {
        // True only when every bit of bitMark is set. For example, a mask of 0x3 against m_Marked
        // 0x1 gives 0x1, so the result is false. A mask of 0 is always true.
        if (bitMark == (bitMark & m_Marked)) {
            return true;
        }
        return false;
    }

    public void mark(int bitMark) {
        int mark = m_Marked | bitMark;
        // If nothing would change, it returns before checking m_Di. So a redundant mark is
        // accepted even on a log without a LogDi.
        if (mark == m_Marked) {
            return;
        }
        if (m_Di == null) {
            throw new UnsupportedException("不支持标记操作");
        }
        m_Marked = mark;
        // The new value is stored before the callback, so onMark already sees the updated marks.
        m_Di.onMark(this);
    }

    public void unmark(int bitMark) {
        // Clears the bits. For example, m_Marked 0x5 with mask 0x4 becomes 0x1, and the same rules
        // as mark apply.
        int mark = m_Marked & (~bitMark);
        if (mark == m_Marked) {
            return;
        }
        if (m_Di == null) {
            throw new UnsupportedException("不支持标记操作");
        }
        m_Marked = mark;
        m_Di.onMark(this);
    }

    public int getTargetId() {
        // A result of -1 means there is no separator, and the whole target is the id. For "123#89"
        // the index is 3, giving id 123. A part that is not a number throws NumberFormatException.
        if (-1 == getTargetDivided()) {
            return Integer.parseInt(target);
        }

        return Integer.parseInt(target.substring(0, m_TargetDivided));
    }

    public int getTargetVersion() {
        if (-1 == getTargetDivided()) {
            // With no separator the version is 0. This matches foramtTarget, which leaves out
            // version 0.
            return 0;
        }

        return Integer.parseInt(target.substring(m_TargetDivided + 1));
    }

    public String getAction() {
        // The value 0 means "not computed yet", and getWhat shares this cache. If sysdes starts
        // with '#', the index stays 0 and is found again on each call with the same result. sysdes
        // must not be null here.
        if (m_SysdesDivided == 0) {
            m_SysdesDivided = sysdes.indexOf(SPEARATOR);
        }

        if (-1 == m_SysdesDivided) {
            // Without a separator, getAction and getWhat both return the whole sysdes.
            // "MODIFY#price" gives action "MODIFY" and what "price".
            return sysdes;
        }

        return sysdes.substring(0, m_SysdesDivided);
    }

    public String getWhat() {
        if (m_SysdesDivided == 0) {
            m_SysdesDivided = sysdes.indexOf(SPEARATOR);
        }

        if (-1 == m_SysdesDivided) {
            return sysdes;
        }

        return sysdes.substring(m_SysdesDivided + 1);
    }

    public String getId() {
        // 对象_时间戳_顺序_服务器
        return genId(this.target, logtime.getTime(), m_Ordinal, m_ServerId);
    }

    public static String genId(String target, long timestamp, int ordinal, int serverId) {
        StringBuilder sb;
        if (target == null) {
            sb = new StringBuilder(20);
        } else {
            sb = new StringBuilder(target.length() + 1 + 19);
            sb.append(target).append('_');
        }
        // The id is built as target_time_ordinal, then "_server" only when the server id is
        // nonzero, with numbers written by Misc.toHex. An ordinal of 0 or less leaves an empty
        // segment after the second underscore. A null target drops the leading target and
        // underscore.
        Misc.toHex(timestamp, sb);
        sb.append('_');
        if (ordinal > 0) {
            Misc.toHex(ordinal, sb);
        }

        if (serverId != 0) {
            sb.append('_');
            Misc.toHex(serverId, sb);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The output is tab-separated: UTC time, id, marks in hex, ordinal, sysdes and note. A
        // null sysdes or note becomes an empty field.
        sb.append(TimeUtil.formatUTC(logtime));

        sb.append('\t').append(getId());

        sb.append("\tMarked:").append(Integer.toHexString(m_Marked));

        sb.append("\tOrdinal:").append(m_Ordinal);

        sb.append('\t').append(sysdes == null ? "" : sysdes);

        sb.append('\t').append(note == null ? "" : note);

        return sb.toString();
    }

    @Override
    public String getIdForLabel() {
        // This is the same as getId without the target prefix, so it tells logs apart only by
        // time, ordinal and server.
        return genId(null, logtime.getTime(), m_Ordinal, m_ServerId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Log) {
            Log another = (Log) obj;

            // Identity is target, ordinal, server and millisecond time; author, sysdes, note and
            // marks are ignored. hashCode uses the same fields.
            if (Misc.eq(target, another.target) && m_Ordinal == another.m_Ordinal && m_ServerId == another.m_ServerId) {
                if (logtime.getTime() == another.logtime.getTime()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        int h = target == null ? 0 : target.hashCode();
        h = 31 * h + m_Ordinal;
        h = 31 * h + m_ServerId;
        return 31 * h + (logtime == null ? 0 : Long.hashCode(logtime.getTime()));
    }

    public int getTargetDivided() {
        // The index is computed lazily with the same 0 sentinel as the sysdes cache. The id and
        // version getters call this first, then read m_TargetDivided directly.
        if (m_TargetDivided == 0) {
            m_TargetDivided = target.indexOf(SPEARATOR);
        }

        return m_TargetDivided;
    }

    public void setServerId(int serverId) {
        // The guard only looks at the current value. Setting 0 leaves the field open to another
        // set, and fromMapped writes the field directly, bypassing this check.
        if (m_ServerId != 0) {
            throw new IllegalStateException("serverId只能设定一次");
        }

        m_ServerId = serverId;

    }

    /**
     * This has the same set-once rule as setServerId. Passing 0 keeps it settable.
     */
    public void setOrdinal(int ordinal) {
        if (m_Ordinal != 0) {
            throw new IllegalStateException("ordinal只能设定一次");
        }

        m_Ordinal = ordinal;
    }

    public int getServerId() {
        return m_ServerId;
    }

    public int getOrdinal() {
        return m_Ordinal;
    }

    public Logger getLogger() {
        // Logs with no LogDi return null here, such as those from the convenience constructors or
        // the default createLog.
        if (m_Di == null)
            return null;

        return m_Di.getLogger();
    }

    // ============= 工具类 =============

    public static String foramtTarget(int id) {
        return String.valueOf(id);
    }

    public static String foramtTarget(int id, int version) {
        // Version 0 is left out: (12, 0) gives "12" and (12, 3) gives "12#3".
        return version == 0 ? String.valueOf(id) : String.valueOf(id) + SPEARATOR + String.valueOf(version);
    }

    public static String foramtTarget(String id, int version) {
        // A null id with version 0 returns null. With another version, String.valueOf gives
        // "null#3".
        return version == 0 ? id : String.valueOf(id) + SPEARATOR + String.valueOf(version);
    }

    public static String formatSysdes(String action, String what) {
        // Traced cases: both null gives "". A null action with what "x" gives "x#x". Action "ADD"
        // with a null what gives "ADD#".
        if (action == null) {
            if (what == null) {
                return "";
            }

            action = what;
        }

        action += SPEARATOR;
        if (what != null) {
            action += what;
        }

        return action;
    }

    static public String getIdByTarget(String target) {
        // This parses without caching, so "123#89" gives "123" and a target with no '#' comes back
        // whole.
        int idx = target.indexOf(SPEARATOR);
        if (idx >= 0) {
            return target.substring(0, idx);
        }
        return target;
    }

    /**
     * Splits at the first '#'. The version stays a string and is null when there is no separator.
     */
    static public class Target {
        public final String id;
        public final String version;

        public Target(String target) {
            int idx = target.indexOf(SPEARATOR);
            if (idx >= 0) {
                this.id = target.substring(0, idx);
                this.version = target.substring(idx + 1);
            } else {
                this.id = target;
                this.version = null;
            }
        }

    }

    public static class LogMapper extends AbstractMapper<Log> {
        public LogMapper() {
            // Short stored field names; they must match fromMapped/toMapped below. The ordinal
            // keeps logs of one target and one millisecond apart.
            super(Metadata.valueOf(Log.class, //
                    Metaitem.valueOf(Metatype.DATE, "ti"),//
                    Metaitem.valueOf(Metatype.STRING, "t"),//
                    Metaitem.valueOf(Metatype.STRING, "a"),//
                    Metaitem.valueOf(Metatype.STRING, "s"),//
                    Metaitem.valueOf(Metatype.STRING, "n"),//
                    Metaitem.valueOf(Metatype.INT32, "m"),//
                    Metaitem.valueOf(Metatype.INT32, "si"),//
                    Metaitem.valueOf(Metatype.INT32, "ord")//
            ));
        }

        /**
         * 创建新的Log对象
         * @param id
         * @param auther
         * @param sysdes
         * @param note
         * @param date
         * @return
         */
        protected Log createLog(String id, String auther, String sysdes, String note, Date date) {
            // This is a hook for subclasses. By default it builds a log with no LogDi, so mapped
            // logs cannot change their marks.
            return new Log(id, auther, sysdes, note, date);
        }

        @Override
        public Log fromMapped(Mapped mapped) {
            Log r =
                    createLog(mapped.get("t").getString(),//
                            mapped.get("a").getString(),//
                            mapped.get("s").getString(),//
                            mapped.get("n").getString(),//
                            mapped.get("ti").getDate());
            // Marks and server id are written straight to the fields, past the set-once setters.
            // "m" and "si" are read without a null check, but a missing "ord" leaves the ordinal
            // at 0.
            r.m_Marked = mapped.get("m").getInt();
            r.m_ServerId = mapped.get("si").getInt();
            Variant ord = mapped.get("ord");
            if (ord != null) {
                r.m_Ordinal = ord.getInt();
            }
            return r;
        }

        @Override
        public void toMapped(Log object, Mapped mapped) {
            // All eight keys are written, including a zero ordinal, so fromMapped reads back every
            // field.
            mapped.put("ti", Variant.valueOf(object.logtime));
            mapped.put("t", Variant.valueOf(object.target));
            mapped.put("a", Variant.valueOf(object.author));
            mapped.put("s", Variant.valueOf(object.sysdes));
            mapped.put("n", Variant.valueOf(object.note));
            mapped.put("m", Variant.valueOf(object.m_Marked));
            mapped.put("si", Variant.valueOf(object.m_ServerId));
            mapped.put("ord", Variant.valueOf(object.m_Ordinal));
        }
    }

    /**
     * One shared mapper for Log. It keeps no state beyond its metadata.
     */
    public static final Mapper<Log> _Mapper = new LogMapper();

}
