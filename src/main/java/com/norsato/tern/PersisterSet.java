/*
 * Declares a registry that finds persisters by name or by class, and fetches objects through the
 * type part of a unified id.
 */
package com.norsato.tern;

import java.util.Iterator;

/**
 * 持久器集，按名字（类型）查找持久器
 */
public interface PersisterSet {

	/**
	 * 按统一标识取得对象：标识的类型即持久器的名字
	 */
	public <E extends Persistent> E get(String id);

	public Iterator<String> getNames();

	public Persister<?> getPersister(String name);

	public <E extends Persistent> Persister<E> getPersister(Class<E> c);

	public void regsiter(Persister<?> p);

	/** 不会为null */
	public MapperSet getMappers();

	public <E> Mapper<E> getMapper(Class<E> c);
}
