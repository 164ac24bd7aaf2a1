/*
 * Copy-on-write SimpleArray whose writes and getList run under a caller-supplied Lock. That lock
 * can be shared with other arrays and is passed on to arrays made by subArray. Each write path
 * takes the lock and then runs the SimpleArray logic, and ensureCapacity always allocates a new
 * element array instead of reusing the current one. MAX_SIZE is the value maxSize reports.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.util.FreezedList;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 写时复制的数组，和 {@link java.util.concurrent.CopyOnWriteArrayList} 差别在于自行提供可控并行锁。
 */
public class CowArray<E> extends SimpleArray<E> {
	
	public final static int MAX_SIZE = 8192;

	/**
	 * The lock is supplied by the caller, so several arrays can share one lock. It guards writes
	 * and getList; other reads take no lock.
	 */
	protected final Lock m_LockedWrite;
	
	public CowArray(Lock lock) {
		super();
		m_LockedWrite = lock;
	}

	public CowArray(Collection<E> colls, Lock lock) {
		super(colls);
		m_LockedWrite = lock;
	}

	@Override
	public CowArray<E> subArray(int beginIndex, int endIndex) {
		// The new array shares this array's lock. The copy runs under that lock, so m_Elements and
		// m_Size are read together and not between a writer's steps.
		final CowArray<E> sub = new CowArray<E>(this.m_LockedWrite);
		this.m_LockedWrite.lock();
		try {
			// The range is not checked here; arraycopy throws IndexOutOfBoundsException if it
			// falls outside m_Elements.
			sub.m_Size = endIndex - beginIndex; // 可能是0
			sub.m_Elements = allocate(sub.m_Size);
			System.arraycopy(m_Elements, beginIndex, sub.m_Elements, 0, sub.m_Size);
		} finally {
			this.m_LockedWrite.unlock();
		}
		return sub;
	}

	/**
	 * 清空：
	 */
	public void removeAll() {
		this.m_LockedWrite.lock();
		try {
			super.removeAll();
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	@Override
	public int maxSize() {
		return MAX_SIZE;
	}

	@Override
	public void add(int index, final E value) {
		this.m_LockedWrite.lock();
		try {
			super.add(index, value);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	@Override
	public E set(int index, final E value) {
		this.m_LockedWrite.lock();
		try {
			return unsafeSet(index, value);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	@Override
	public E remove(int index) {
		this.m_LockedWrite.lock();
		try {
			return unsafeRemove(index);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	/**
	 * 删除指定范围的元素，范围覆盖全部时清空：
	 */
	public void remove(int index, int count) {
		this.m_LockedWrite.lock();
		try {
			// A range covering the whole array goes through removeAll, which takes the lock again
			// while it is already held, so the supplied lock has to allow re-entry, as
			// ReentrantLock does.
			if (index == 0 && size() == count) {
				removeAll();
				return;
			}
			unsafeRemove(index, count);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	/** 
	 * 返回当前元素的冻结列表。
	 */
	@Override
	public List<E> getList() {
		this.m_LockedWrite.lock();
		try {
			return new FreezedList<E>(m_Elements, m_Size, true);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	/**
	 * 拷贝必须作全拷贝：
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected E[] ensureCapacity(final int minCapacity, final int vacateBegin,
			final int vacateEnd) {
		// Always a new array, even when the current one is large enough. With vacate indexes,
		// elements before min(vacateBegin, vacateEnd) stay in place and the tail from vacateBegin
		// moves to vacateEnd, clipped to minCapacity. Example: size 5, vacateBegin 2, vacateEnd 3,
		// minCapacity 6 copies 0..1, then 2..4 to 3..5, leaving slot 2 empty.
		final E[] newElements = (E[]) allocate(minCapacity);
		if (m_Size > 0) {
			// A negative vacate index means no gap, and all m_Size elements are copied straight
			// across.
			if (vacateBegin < 0 || vacateEnd < 0) {
				// 无需预留空间，拷贝所有有效数据：
				System.arraycopy(m_Elements, 0, newElements, 0, m_Size);
			} else {
				System.arraycopy(m_Elements, 0, newElements, 0, Math.min(vacateBegin, vacateEnd));
				int size = m_Size - vacateBegin;
				if (size > 0) {
					if (size + vacateEnd > minCapacity) {
						size = minCapacity - vacateEnd;
					}
					System.arraycopy(m_Elements, vacateBegin, newElements,
							vacateEnd, size);
				}
			}
		}
		return newElements;
	}

	@Override
	public void replace(int idx, E n, E o) {
		this.m_LockedWrite.lock();
		try {
			super.replace(idx, n, o);
		} finally {
			this.m_LockedWrite.unlock();
		}
	}

	public static void main(String[] args) {
		// Single-threaded run of the write paths: fills 2048 strings, removes from the end, a tail
		// range, the middle and the head, then trims and calls safeOnCopy.
		final SimpleArray<String> array = new CowArray<String>(new ReentrantLock());
		for (int i = 0; i < 2048; i++) {
			array.add(String.valueOf(i));
		}
		array.remove(array.size() - 1);
		array.remove(array.size() - 3, 2);
		array.remove(12, 4);
		array.remove(0);
		array.trimToSize();
		array.remove(23);
		array.safeOnCopy();
		return;
	}
}
