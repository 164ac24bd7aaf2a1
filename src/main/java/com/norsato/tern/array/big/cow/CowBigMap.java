/*
 * Keeps values sorted by key in a SnapshottingBigArray, giving a map whose keys are found by
 * binary search against the stored values. Every write first takes the array's own lock through
 * lock(), finds the slot with binarySearch, then inserts at the decoded insertion point,
 * overwrites or removes. Reads such as get, searchRange, getInRange and getRangeCount instead work
 * on a snapshot of the array and take no lock. A negative search result -(p+1) means the key is
 * absent with insertion point p, which each insert turns back into p. The range methods share one
 * bound rule: start is one past lessOf(first), end is lessOf(last), and a null bound is open.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.Holdable;
import com.norsato.tern.array.BigArray;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.SnapshottingBigArray;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.util.ComparatorExt;

import java.io.PrintStream;
import java.util.concurrent.locks.Lock;

public class CowBigMap<K,V> implements BigArrayMap<K,V> {
	
	protected final SnapshottingBigArray<V> m_Array;
	protected final ComparatorExt<V, K> m_Comparator;
	/**
	 * Adapts the key comparator to compare two values, so add, addIfAbsent and markElementChanged
	 * can search by a whole element rather than by a key; both methods delegate to compare(V,V) of
	 * getComparator().
	 */
	protected final ComparatorExt<V, V> m_ElementComparator=new ComparatorExt<V,V>(){
		@Override
		public int compareTo(V element, V key) {
			return getComparator().compare(element,key);
		}
		@Override
		public int compare(V o1, V o2) {
			return getComparator().compare(o1, o2);
		}
	};

	public CowBigMap(SnapshottingBigArray<V> array, ComparatorExt<V, K> comparator) {
		m_Array = array;
		m_Comparator = comparator;
	}

	public ComparatorExt<V, K> getComparator() {
		return m_Comparator;
	}

	@Override
	public void add(V value) {
		Lock lock = lock();
		try{
			// A hit means an element equal to value is already stored, so the duplicate is
			// rejected rather than stored twice; a miss such as -4 inserts at index 3.
			long idx = m_Array.binarySearch(m_ElementComparator, value);
			if (idx < 0) {
				m_Array.add(-(1+idx), value);
			} else {
				throw new DataAccessException(this + " 已有重复的项：" + value);
			}
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * 以写锁->锁定整个管理器
	 */
	@Override
	public V put(K key, V value) {
		V old = null;
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(getComparator(), key);
			if (idx >= 0) {
				old= m_Array.get(idx);
				// Only a different reference is written back; passing the object already stored
				// leaves the array untouched but still returns it as old.
				if(old!=value){
					m_Array.set(idx, value);
				}
			} else {
				m_Array.add(-(1 + idx), value);
			}
		} finally {
			lock.unlock();
		}
		return old;
	}
	
	/**
	 * Tries a non-blocking acquire first and only then waits; the wait can be interrupted, and the
	 * interruption is rethrown as AbortException, so a caller never goes on without holding the
	 * lock.
	 */
	private Lock lock(){
		Lock lock=m_Array.getLock();
		if(lock.tryLock()){
			return lock;
		}
		try {
			lock.lockInterruptibly();
		} catch (InterruptedException e) {
			throw new AbortException("等锁中断"+this,e);
		}
		return lock;
	}

	@Override
	public void update(K key, V value) {
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(getComparator(), key);
			// An existing entry goes through the array's update rather than set, and a missing key
			// is inserted, so update never fails when the key is absent.
			if (idx >= 0) {
				m_Array.update(idx, value);
			} else {
				m_Array.add(-(1 + idx), value);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void update(long guess, K key, V value){
		ComparatorExt<V, K> cmp=getComparator();
		Lock lock = lock();
		try {
			// Long.MIN_VALUE marks the index as not yet located; it is negative, so the binary
			// search below runs unless the guess is confirmed.
			long idx=Long.MIN_VALUE;
			// A guess is used only if it is in range and its element compares equal to key; e.g.
			// guess 5 whose element matches updates index 5 without searching, while an
			// out-of-range or mismatched guess falls back to binarySearch.
			if (guess>=0 && guess<m_Array.bigSize()){
				V old = m_Array.get(guess);
				if(cmp.compareTo(old, key)==0){
					idx=guess;
				}
			}
			if(idx<0){
				idx = m_Array.binarySearch(cmp, key);
			}
			if (idx >= 0) {
				m_Array.update(idx, value);
			} else {
				m_Array.add(-(1 + idx), value);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public V replace(K oldKey, K newKey, V newValue) {
		V old = null;
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(getComparator(), oldKey);
			if (idx >= 0) {
				// The old entry is removed before newKey is searched, so the insertion point found
				// below already reflects the shifted indexes.
				old = m_Array.remove(idx);
			}
			// An existing newKey is overwritten by set; the method returns the element removed for
			// oldKey, or null if oldKey was absent.
			idx = m_Array.binarySearch(getComparator(), newKey);
			if (idx >= 0) {
				m_Array.set(idx, newValue);
			} else {
				m_Array.add(-(1 + idx), newValue);
			}
		} finally {
			lock.unlock();
		}
		return old;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		V old = null;
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(getComparator(), key);
			// Returns null when value was inserted; otherwise it returns the stored element and
			// leaves it unchanged.
			if (idx < 0) {
				m_Array.add(-(1 + idx), value);
			} else {
				old = m_Array.get(idx);
			}
		} finally {
			lock.unlock();
		}
		return old;
	}

	@Override
	public V get(K key) {
		// Searches and reads a snapshot without the lock, so a concurrent writer cannot move
		// elements between the search and the get.
		BigArray<V> array=m_Array.snapshot();
		long idx = array.binarySearch(getComparator(), key);
		if (idx >= 0) {
			return array.get(idx);
		}
		return null;
	}
	
	@Override
	public V addIfAbsent(V value) {
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(m_ElementComparator, value);
			// Null means value was inserted; otherwise the stored element that compares equal is
			// returned and value is not stored.
			if (idx < 0) {
				m_Array.add(-(1 + idx), value);
			} else {
				return m_Array.get(idx);
			}
		} finally {
			lock.unlock();
		}
		return null;
	}
	
	@Override
	public boolean markElementChanged(V element) {
		Lock lock = lock();
		try {
			long idx = m_Array.binarySearch(m_ElementComparator, element);
			// Returns false without marking anything when no equal element is stored.
			if (idx < 0) {
				return false;
			} else {
				m_Array.markChanged(idx);
			}
		} finally {
			lock.unlock();
		}
		return true;
	}
	

	@Override
	public V replace(K key, V value) {
		V old=null;
		Lock lock=lock();
		try {
			long idx=m_Array.binarySearch(getComparator(),key);
			// Unlike put, a missing key stays absent and null is returned; a hit returns whatever
			// set reports as the previous element.
			if(idx>=0){
				old=m_Array.set(idx, value);
			}
		}finally{
			lock.unlock();
		}
		return old;
	}

	@Override
	public V find(K key) {
		return get(key);
	}

	@Override
	public V remove(K key) {
		V old=null;
		Lock lock=lock();
		try {
			long idx=m_Array.binarySearch(getComparator(), key);
			if(idx>=0){
				old=m_Array.remove(idx);
			}
		}finally{
			lock.unlock();
		}
		return old;
	}

	@Override
	public V remove(long index) throws IndexOutOfBoundsException {
		return m_Array.remove(index);
	}

	@Override
	public BigListable<V> searchRange(K first, K last){
		// This emptiness check reads the live array before the snapshot is taken; every bound
		// below is computed on the snapshot.
		if( 0 == bigSize()){
			return ArrayUtils.emptyBigListable();
		}
		BigArray<V> array=m_Array.snapshot();//强制隔离
		final long start;
		if(first==null){
			start=0;
		}else{
			// start is one past the index lessOf gives for first; a start at or past the snapshot
			// size means an empty range.
			start=array.lessOf(getComparator(), first)+1;
		}
		if(start>=array.bigSize()){
			return ArrayUtils.emptyBigListable();
		}
		final long end;
		if(last==null){
			end=array.bigSize()-1;
			if(first==null){
				return array;//全部
			}
		}else{
			// end is inclusive, so e.g. start=3 and end=7 yield subArray(3, 8) with five elements.
			end=array.lessOf(getComparator(),last);
		}
		if(end<start){
			return ArrayUtils.emptyBigListable();
		}
		// A range covering the whole snapshot returns the snapshot itself instead of a subarray.
		if(0==start && array.size()==end+1){
			return array;
		}
		return array.subArray(start, end+1);
	}
	
	@Override
	public long removeRange(K first,K last){
		long count;
		Lock lock=lock();
		try {
			final long start;
			if(first==null){
				start=0;
			}else{
				start=m_Array.lessOf(getComparator(), first)+1;
			}
			if(start>=m_Array.bigSize()){
				return 0;
			}
			final long end;
			if(last==null){
				end=m_Array.bigSize()-1;
			}else{
				end=m_Array.lessOf(getComparator(), last);
			}
			if(end<start){
				return 0;
			}
			// Bounds are inclusive, so start=2 and end=6 remove 5 elements in one remove call, and
			// 5 is returned.
			count=end-start+1;
			m_Array.remove(start,count);
		}finally{
			lock.unlock();
		}
		return count;
	}
	
	/**
	 * offset 可为负，也可为正
	 */
	@Override
	public int removeRange(K first,K last,int offset,int count){
		long cc;
		Lock lock=lock();
		try {
			final long start0;
			if(first==null){
				start0=0;
			}else{
				start0=m_Array.lessOf(getComparator(), first)+1;
			}
			if(start0>=m_Array.bigSize()){
				return 0;
			}
			long end;
			if(last==null){
				end=m_Array.bigSize()-1;
			}else{
				end=m_Array.lessOf(getComparator(), last);
			}
			if(end<start0){
				return 0;
			}
			// The offset shifts the start within the located range; a start beyond end removes
			// nothing.
			long start=start0+offset;
			if(start>end){
				return 0;
			}
			// At most count items from start, stopping at the range end; e.g. start=2, count=3,
			// end=10 removes indexes 2..4.
			long x=start+count-1;
			if(x<end){
				end=x;
			}
			cc=end-start+1;
			m_Array.remove(start,cc);
		}finally{
			lock.unlock();
		}
		// The clip above keeps cc no larger than count, so it fits in the int return.
		return (int)cc;
	}

	
	@Override
	public V getInRange(K first,K last,int offset){
		BigArray<V> array = m_Array.snapshot();
		final long start0;
		if (first == null) {
			start0 = 0;
		} else {
			start0 = array.lessOf(getComparator(), first) + 1;
		}
		if (start0 >= array.bigSize()) {
			// Integer.MIN_VALUE asks for the range's last element; when the range starts past the
			// end it yields null instead of throwing, but an empty range caught by the end<start0
			// check below still throws.
			if(Integer.MIN_VALUE==offset){
				return null;
			}
			throw new IndexOutOfBoundsException("未有区间：" + first + "~" + last);
		}
		
		final long end;
		if (last == null) {
			end = array.bigSize() - 1;
		} else {
			end = array.lessOf(getComparator(), last);
		}
		if (end < start0) {
			throw new IndexOutOfBoundsException("未有区间：" + first + "~" + last);
		}
		
		long x;
		if(Integer.MIN_VALUE==offset){
			x=end;
		}else{
			// Otherwise offset counts from the range start: start0=4 and offset=2 read index 6,
			// which must not exceed end.
			x = start0 + offset;
			if (x > end || x > array.bigSize()) {
				throw new IndexOutOfBoundsException(offset + " 越界，在区间：" + first + "~" + last);
			}
		}
		return array.get(x);
	}

	@Override
	public long getRangeCount(K first, K last) {
		BigArray<V> array = m_Array.snapshot();
		long start;
		if (first == null) {
			start = 0;
		} else {
			// start is compared with the snapshot size, not the live bigSize.
			start = array.lessOf(m_Comparator, first) + 1;
		}
		if (start >= array.bigSize()) {
			return 0;
		}
		long end;
		if (last == null) {
			end = array.bigSize() - 1;
		} else {
			end = array.lessOf(m_Comparator, last);
		}
		if (end < start) {
			return 0;
		}
		return end - start + 1;
	}
	
	/**
	 * 不需强制隔离
	 */
	@Override
	public long lessOf(K key){
		// Queries the live array rather than a snapshot.
		return m_Array.lessOf(getComparator(), key);
	}

	/**
	 * 不需强制隔离
	 */
	@Override
	public long greaterOf(K val){
		return m_Array.greaterOf(getComparator(), val);
	}

	@Override
	public void removeAll() {
		m_Array.removeAll();
	}

	@Override
	public Lock getLock(){
		return m_Array.getLock();
	}
	
	@Override
	public void enableCleanable(Class<? super V> clazz){
		m_Array.enableCleanable(clazz);
	}

	@Override
	public void dump(PrintStream printer) {
		m_Array.dump(printer);
	}

	@Override
	public long bigSize() {
		return m_Array.bigSize();
	}

	@Override
	public V get(long index) {
		return m_Array.get(index);
	}

	@Override
	public int size() {
		return m_Array.size();
	}

	@Override
	public V get(int index) {
		return m_Array.get(index);
	}

	@Override
	public void cleanup() {
		m_Array.cleanup();
	}

	@Override
	public void onGcCleanup(int policy) {
		m_Array.onGcCleanup(policy);
	}

	@Override
	public boolean markChanged(K key) {
		Lock lock = lock();
		try {
			// Same as markElementChanged, but locates the entry by key; returns false when the key
			// is absent.
			long idx = m_Array.binarySearch(getComparator(), key);
			if (idx < 0) {
				return false;
			} else {
				m_Array.markChanged(idx);
			}
		} finally {
			lock.unlock();
		}
		return true;
	}
	
	@Override
	public BigListable<V> getListable(){
		// Returns the same kind of snapshot the read methods use, whereas getListIsolated uses the
		// array's separate isolated() view.
		return m_Array.snapshot();
	}
	
	@Override
	public BigListable<V> getListIsolated(){
		return m_Array.isolated();
	}
	
	@Override
	public String toString(){
		return String.valueOf(m_Array);
	}

	@Override
	public void setHolder(Holdable holder) {
		m_Array.setHolder(holder);
	}

	@Override
	public Holdable getHolder() {
		return m_Array.getHolder();
	}
	
	public SnapshottingBigArray<V> getArray(){
		return m_Array;
	}
}
