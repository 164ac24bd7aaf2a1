/*
 * Extends SimpleArray so that every mutation, and getList, runs under one Lock supplied from
 * outside, which callers may share between arrays. Write methods take the lock and then delegate
 * to the superclass or its unsafe variants. ensureCapacity always returns a newly allocated array
 * and never writes into b. maxSize caps the array at MAX_SIZE, 8192 entries.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.FreezedList;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 主要用在并发环境里面。<br>
 * Copy On Write Array。<b>警告：</b><br>
 * 由于用在并发环境里面，操作起来很平凡。在其上，最大数量做了限制
 */
public class CowArray<E> extends SimpleArray<E> {

	/**
	 * Every write and getList go through this lock; other reads take no lock.
	 */
	protected final Lock m_LockedWrite;
	public final static int MAX_SIZE = 8 * 1024;

	public CowArray(Lock lockWrite) {
		m_LockedWrite = lockWrite;
	}

	public CowArray(Collection<E> l, Lock lockWrite) {
		super(l);
		m_LockedWrite = lockWrite;
	}

	@Override
	public CowArray<E> subArray(int fromIndex, int toIndex) {
		// The sub-array shares this array's lock; subArray(2, 5) sets its a to 3 and copies
		// b[2..4] into a new buffer.
		CowArray<E> subArray = new CowArray<E>(m_LockedWrite);
		m_LockedWrite.lock();
		try {
			subArray.a = toIndex - fromIndex;
			subArray.b = allocate(subArray.a);
			System.arraycopy(b, fromIndex, subArray.b, 0, subArray.a);
		} finally {
			m_LockedWrite.unlock();
		}
		return subArray;
	}

	@Override
	public void removeAll() {
		m_LockedWrite.lock();
		try {
			super.removeAll();
		} finally {
			m_LockedWrite.unlock();
		}
	}

	@Override
	public int maxSize() {
		return MAX_SIZE;
	}

	@Override
	public void add(int index, E element) {
		m_LockedWrite.lock();
		try {
			super.add(index, element);
		} finally {
			m_LockedWrite.unlock();
		}
	}

	@Override
	public E set(int index, E element) {
		m_LockedWrite.lock();
		try {
			return unsafeSet(index, element);
		} finally {
			m_LockedWrite.unlock();
		}
	}

	@Override
	public E remove(int index) {
		m_LockedWrite.lock();
		try {
			return unsafeRemove(index);
		} finally {
			m_LockedWrite.unlock();
		}
	}

	@Override
	public int remove(int from, int many) {
		m_LockedWrite.lock();
		try {
			// A range covering everything, from 0 with many equal to size(), goes through
			// removeAll, which takes m_LockedWrite again, so the lock must let its holder
			// re-acquire it, as ReentrantLock does.
			if (0 == from && size() == many) {
				removeAll();
				return many;
			} else {
				return unsafeRemove(from, many);
			}
		} finally {
			m_LockedWrite.unlock();
		}
	}

	/** 此List的元素不可以修改 */
	@Override
	public List<E> getList() {
		// Taking the lock makes b and a be read as a pair that no write has half-updated.
		m_LockedWrite.lock();
		try {
			return new FreezedList<E>(b, a, true);
		} finally {
			m_LockedWrite.unlock();
		}
	}

	@Override
	protected E[] ensureCapacity(int capacity, int invalidIndex,
			int invalidBuffer) {
		// Example: a 10, capacity 16, invalidIndex 4, invalidBuffer 6 copies b[0..3] to 0..3 and
		// b[4..9] to 6..11, leaving slots 4 and 5 empty.
		Object[] newArray = allocate(capacity);
		if (a > 0) {
			// A negative invalidIndex or invalidBuffer means no gap: all a entries are copied,
			// which needs capacity of at least a.
			if (invalidIndex < 0 || invalidBuffer < 0) {
				System.arraycopy(b, 0, newArray, 0, a);
				return (E[]) newArray;
			}
			// When invalidIndex lies past capacity, only the first capacity entries are kept and
			// no gap is opened.
			if (invalidIndex > capacity) {
				System.arraycopy(b, 0, newArray, 0, capacity);
			} else {
				// 先将无效部分之前的拷贝过来
				System.arraycopy(b, 0, newArray, 0, invalidIndex);
				// 剩余部分移到invalidBuffer处，超出容量的截断
				int avail = a - invalidIndex;
				if (avail > 0) {
					// The moved tail is cut off at capacity: with invalidBuffer 12 in the example
					// above, avail drops from 6 to 4 and only b[4..7] lands in 12..15.
					if (avail + invalidBuffer > capacity) {
						avail = capacity - invalidBuffer;
					}
					System.arraycopy(b, invalidIndex, newArray, invalidBuffer,
							avail);
				}
			}
		}
		return (E[]) newArray;
	}

	@Override
	public void replace(int replaced, E element, E replacedBy) {
		m_LockedWrite.lock();
		try {
			super.replace(replaced, element, replacedBy);
		} finally {
			m_LockedWrite.unlock();
		}
	}

	public static void main(String[] args) {
		// Fills entries "0" to "2047", then removes the last entry, two near the end, four from
		// index 12, index 0 and, after trimToSize, index 23.
		SimpleArray<String> array = new CowArray<String>(new ReentrantLock());
		for (int i = 0; i < MAX_SIZE / 4; i++) {
			array.add(String.valueOf(i));
		}

		array.remove(array.size() - 1);
		array.remove(array.size() - 3, 2);
		array.remove(12, 4);
		array.remove(0);
		array.trimToSize();
		array.remove(23);
		array.safeOnCopy();
	}

}
