/*
 * Contract for a log collection archived either in per-batch arrays or in one merged array (see
 * the mode constants). It supports appending, syncing, searching by date range, and looking up a
 * log by its sync position.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.log.Log;
import com.norsato.tern.util.Cleanable;

import java.util.Date;

public interface Logs extends Label<Log>, Cleanable {
  public static final int MODE_UNKNOWN = 0; // 未知模式
  public static final int MODE_ARRAY = 1; // 按批次归档模式
  public static final int MODE_COMBO = 2; // 合并归档模式

  public static final int MAX_COMBO_SIZE = 1000;

  Logs add(final Log log);

  boolean sync(final Log log);

  void markChanged(final Log log);

  ResultPage<Log> search(final Date start, final Date end);

  public Log get(final Lately lately);

  public int getMode();

  public void cleanup();

  public int getOrdinal();
}
