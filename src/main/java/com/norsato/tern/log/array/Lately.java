/*
 * Holds a sync position: a log's time in milliseconds, its target, and its order within that
 * millisecond. The comparator orders positions by time, then target, then ordinal. The mapper
 * stores the three values under the keys "l", "t" and "i" so that positions can be persisted or
 * sent and read back.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.log.Log;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

/**
 * 最后同步标记
 */
public class Lately {
  long m_Logtime; // 逻辑时间戳（毫秒）
  String m_Target; // 目标标签
  int m_Ordinal; // 在同一毫秒内的顺序号

  public Lately(long logtime, String target, int ordinal) {
    m_Logtime = logtime;
    m_Target = target;
    m_Ordinal = ordinal;
  }

  /**
   * Copies the position from an existing log, so log.getLogtime() must not be null.
   */
  public Lately(Log log) {
    m_Logtime = log.getLogtime().getTime();
    m_Target = log.getTarget();
    m_Ordinal = log.getOrdinal();
  }

  /**
   * 逻辑时间戳（毫秒）
   */
  public long getLogtime() {
    return m_Logtime;
  }

  /**
   * 目标标签
   */
  public String getTarget() {
    return m_Target;
  }

  /**
   * 在同一毫秒内的顺序号
   */
  public int getOrdinal() {
    return m_Ordinal;
  }

  public static final ComparatorExt<Lately, Lately> _Comparator = new ComparatorExt<Lately, Lately>() {
    @Override
    public int compareTo(Lately element, Lately key) {
      return compare(element, key);
    }

    @Override
    public int compare(Lately o1, Lately o2) {
      // Time decides first. For example, 1000 against 999 gives v = 1, returned as 1, so the later
      // log sorts after. Equal times fall through to the target, then to the ordinal.
      long v = o1.m_Logtime - o2.m_Logtime;
      if (0 == v) {
        int ret = Misc.compareTo(o1.m_Target, o2.m_Target);
        if (ret == 0) {
          ret = o1.m_Ordinal - o2.m_Ordinal;
        }
        return ret;
      }
      return (v > 0) ? 1 : -1;
    }
  };

  public static final Mapper<Lately> _Mapper = new AbstractMapper<Lately>(
      Metadata.valueOf(Lately.class, //
          Metaitem.valueOf(Metatype.INT64, "l"), //
          Metaitem.valueOf(Metatype.STRING, "t"), //
          Metaitem.valueOf(Metatype.INT32, "i"))) {

    @Override
    public Lately fromMapped(final Mapped mapped) {
      // Reads the same three keys that toMapped writes, so a renamed key on one side breaks the
      // round trip.
      return new Lately(mapped.get("l").getLong(), mapped.get("t").getString(), mapped.get("i").getInt());
    }

    @Override
    public void toMapped(final Lately object, final Mapped mapped) {
      mapped.put("l", Variant.valueOf(object.m_Logtime));
      mapped.put("t", Variant.valueOf(object.m_Target));
      mapped.put("i", Variant.valueOf(object.m_Ordinal));
    }
  };
}
