/*
 * Pools Recyclable objects in a linked free list whose head sits in a RecycleLink reached only
 * through a SoftReference, so the collector may drop the whole pool under memory pressure. recycle
 * pushes onto the head and reuse pops from it, both under one lock. When the pool is empty, reuse
 * counts a creation and calls onCreate, which returns null unless overridden.
 */
package com.norsato.tern.util;

import java.lang.ref.SoftReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 循环使用的回收站。
 * <p>
 * 回收的对象组成链表，通过软引用保持，内存不足时可被整体释放。
 */
public class RecycleBin<E extends Recyclable> {

	final String m_Name;
	final Lock m_Lock;
	SoftReference<RecycleLink<E>> m_Reference;
	int m_CreateTimes, m_RecycleTimes;
	volatile int m_ReuseTimes;

	public RecycleBin(Class<? super E> clazz) {
		m_Name = clazz.getName();
		m_Lock = new ReentrantLock(false);
	}

	static class RecycleLink<E extends Recyclable> {
		E head;
	}

	private RecycleLink<E> getRecycleLink() {
		// If the pool was cleared or never made, a fresh empty link is installed.
		RecycleLink<E> link = m_Reference == null ? null : m_Reference.get();
		if (link == null) {
			link = new RecycleLink<E>();
			m_Reference = new SoftReference<RecycleLink<E>>(link);
		}
		return link;
	}

	public void recycle(E object) {
		if (object == null) return;
		// An object that already has a next link is taken to be in the bin and is not pushed
		// twice.
		if(object.recycleNext()!=null) return; // 已回收的不再处理
		m_Lock.lock();
		try {
			final RecycleLink<E> link = getRecycleLink();
			object.recycle(link.head);
			link.head = object;
			m_RecycleTimes++;
		} finally {
			m_Lock.unlock();
		}
	}

	@SuppressWarnings("unchecked")
	public E reuse() {
		m_Lock.lock();
		try {
			final RecycleLink<E> link = m_Reference == null ? null : m_Reference.get();
			if (link != null) {
				final E object = link.head;
				if (object != null) {
					// The object supplies the next head itself through recycleUsing.
					link.head = (E) object.recycleUsing();
					m_ReuseTimes++;
					return object;
				}
			}
			m_CreateTimes++;
		} finally {
			m_Lock.unlock();
		}
		// Creation is counted inside the lock, but onCreate runs after the lock is released.
		return onCreate();
	}

	protected E onCreate() {
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("{name:").append(m_Name)
				.append(",创建:").append(m_CreateTimes).append(",回收:")
				.append(m_RecycleTimes).append(",重用:").append(m_ReuseTimes)
				.append(",空闲：").append(m_RecycleTimes - m_ReuseTimes)
				.append("}");
		return buf.toString();
	}

}
