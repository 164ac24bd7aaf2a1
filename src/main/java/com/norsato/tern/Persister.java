/*
 * Defines the storage contract for one element type: lookup and removal by UniteId or string,
 * update, dirty checks, flushing, id allocation, and searches by date window or key range that
 * return a ResultPage or an Iterator. Shared logging flags and time bounds are kept here as
 * constants.
 */
package com.norsato.tern;

import com.norsato.tern.exception.IdDuplicateException;
import com.norsato.tern.exception.UnsupportedException;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有持久化支持实例均使用此接口.
 */
public interface Persister<E extends Persistent> {
  /**
   * The level flags below are read once, when the interface is initialized, so later changes to
   * the logger level do not update them.
   */
  static final Logger _Logger = LoggerFactory.getLogger(Persister.class);
  static final boolean _DebugEnabled = _Logger.isDebugEnabled();
  static final boolean _TraceEnabled = _Logger.isTraceEnabled();
  static final boolean _InfoEnabled = _Logger.isInfoEnabled();
  static final boolean _WarnEnabled = _Logger.isWarnEnabled();

  final static int MAX_TIME_UNIT = 4000;
  final static long MAX_TIME = 10413828843147L;
  final static long MIN_TIME = 946721219851L;

  /**
   * compare always throws UnsupportedException, so sorting two or more elements with this
   * comparator fails on the first comparison.
   */
  final static Comparator<Object>  COMPARATOR_TIME = new Comparator<Object>() {
	@Override
	public int compare(Object o1, Object o2) {
		throw new UnsupportedException("此功能不支持");
	}};
  
  public E get(UniteId persistenceId);

  public E get(String persistenceId);

  public boolean remove(UniteId persistenceId);

  public boolean remove(String persistenceId);

  public void update(E e);

  public boolean isUpdating(E e);

  public boolean isDirty(E e);

  public void flush(E e);

  public void cleanup();

  public String getName();

  /**
   * 获取新的存储ID.
   */
  public UniteId getNewId() throws IdDuplicateException;

  /**
   * 获取新ID, 如果已存在则抛出异常.
   */
  public UniteId getNewId(String idString) throws IdDuplicateException;

  /**
   * A date-window search returning a page; the overload taking an int length returns an Iterator
   * instead.
   */
  public ResultPage<E> search(Date startDate, Date endDate);

  public ResultPage<E> startsWith(String key);

  public String getVersion(UniteId persistenceId);

  public ResultPage<E> searchRange(String startKey, String endKey);

  public int getPersisterId();
  
  public boolean isOwner(E e);
  
  public boolean isReloadEnabled();

  public boolean setReloadEnabled(boolean isReloadEnabled);
  
  public Iterator<E> search(int length, Date startDate, Date endDate);

  public Iterator<E> searchRange(int length, String startKey, String endKey);

  /**
   * just get ids. 
   */
  public ResultPage<String> searchOfId(Date startDate, Date endDate);
  
  /**
   * just get ids in range. 
   */
  public ResultPage<String> searchRangeOfId(String startId, String endId);

}
