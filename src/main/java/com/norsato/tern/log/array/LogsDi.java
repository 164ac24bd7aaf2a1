package com.norsato.tern.log.array;

import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.log.Log;

/**
 * {@link Logs}的依赖对象
 */
public interface LogsDi {
  /**
   * 如果logs是按时间分批次的模式，如何转换为合并模式
   */
  public Logs deflate(final Logs logs);

  /**
   * 如果logs是合并模式，如何转换为批次模式
   */
  public Logs expand(final Logs logs);

  /**
   * 获取合并排序日志
   */
  public BigArraySort<Log, Log> getComboArray();

  /**
   * @return 基于路径的文件日志
   */
  public BigArraySort<Log, Log> getArray(String path);
}
