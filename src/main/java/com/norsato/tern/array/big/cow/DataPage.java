/*
 * Holds one leaf page of elements in a fixed-capacity Slice and treats it as copy-on-write: add,
 * remove, set, split, sub and most updates build a new page with instance() and copyTo or
 * insertOnCopy, call barrier() on it and return it, leaving the receiver unchanged. m_Flushing
 * holds the persistence state that isDirty, save and clean share: "*" for a page awaiting a save,
 * the stored id once saved, and null once cleaned. Pages built by size start dirty, while pages
 * built from a list with an id start with null.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.array.slice.Slice;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.util.List;

public class DataPage<E> extends Slice<E> implements Page<E> {

	public DataPage(int size) {
		m_Size = size;
		m_Flushing = "*";
	}

	/**
	 * Builds a page from already-stored elements; m_Flushing stays null, so isDirty reports false.
	 */
	public DataPage(List<E> ls, String id) {
		m_Id = id;
		m_Size = ls.size();
		for (int i = 0; i < m_Size; i++) {
			sliceSet(i, ls.get(i));
		}
	}
	
	public int size(){
		return m_Size;
	}
	
	private final int checkIndex(long index)
			throws IndexOutOfBoundsException {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException(index
					+ " over [0..." + size() + "]");
		}
		return (int)index;
	}

	public Page<E> add(long index, E value) {
		// index may equal size(), which appends.
		if (index < 0 || index > size()) {
			throw new IndexOutOfBoundsException(index
					+ " over [0..." + size() + "]");
		}
		// A full page does not grow; the shared needExpand sentinel tells the caller to split or
		// expand instead.
		if (size() >= sliceMaxSize()) {
			return EmptyPage.needExpand();
		}
		int pos=(int)index;
		int size = size();
		DataPage<E> cow = instance(size + 1);
		insertOnCopy(cow, pos, value);
		cow.barrier();
		return cow;
	}

	public E get(int index) {
		return get((long)index);
	}

	// -------------------------------------
	public Page<E> remove(long index, long count){
		int idx=checkIndex(index);
		if (count+index > m_Size) {
			throw new IndexOutOfBoundsException(index+idx
					+ " over size[" + m_Size + "]");
		}
		// The bounds check above allows count equal to m_Size only from index 0, so this removes
		// every element.
		if(count==m_Size){
			return EmptyPage.empty();
		}
		DataPage<E> cow = instance(m_Size - (int)count);
		// Keeps the head [0, idx) and shifts the tail down: size 10, index 3, count 2 copies 0..2,
		// then 5..9 into 3..7, giving a page of 8.
		if(index>0){
			copyTo(cow, 0, 0, idx);
		}
		if(index+count<sliceSize()){
			copyTo(cow, idx + (int)count, idx, sliceSize() - (idx + (int)count));
		}
		cow.barrier();
		return cow;
	}

	@Override
	public Page<E> set(long index, E value){
		int idx=checkIndex(index);
		DataPage<E> cow=instance(m_Size);
		copyTo(cow, 0, 0, m_Size);
		cow.sliceSet(idx, value);
		cow.barrier();
		return cow;
	}
	
	@Override
	public Page<E> update(long index, E value){
		int idx=checkIndex(index);
		// Storing the object already held needs no copy; the page is only re-marked dirty so that
		// the change gets saved.
		E old=sliceGet(idx);
		if(old==value){//同引用直接修改
			m_Flushing="*";
			return this;
		}
		DataPage<E> cow=instance(m_Size);
		copyTo(cow, 0, 0, m_Size);
		cow.sliceSet(idx, value);
		cow.barrier();
		return cow;
	}

	@Override
	public SplitResult<E> split(long index){
		if(index>=size()){
			Page<E> page2=EmptyPage.empty();
			return new SplitResult<E>(this, page2); // 原Page为left，而right为空
		}
		// calcSplitPosition picks the cut from index and size; page1 gets [0, pos) and page2 gets
		// [pos, size).
		int pos=calcSplitPosition((int)index, size());
		DataPage<E> page1=instance(pos);
		copyTo(page1, 0, 0, pos);
		DataPage<E> page2=instance(size()-pos);
		copyTo(page2, pos, 0, size()-pos);
		page1.barrier();
		page2.barrier();
		return new SplitResult<E>(page1,page2);
	}
	
	public int getNodeHeight(int baseHeight) {
		return 1 + baseHeight;
	}
	
	public long getCached() {
		return sliceMaxSize();
	}
	
	@Override
	public String toString() {
		return "[" + size() + "]";
	}

	// -----------------------------------
	@Override
	protected int sliceSize() {
		return m_Size;
	}

	public static <E> DataPage<E> instance(int size) {
		return new DataPage<E>(size);
	}

	// -----------------------------------
	int m_Size;
	volatile String m_Flushing; // null表示不可flush;"*" 表示待flush;其它表示存储id
	String m_Id;

	@Override
	public long bigSize() {
		return size();
	}

	@Override
	public E get(long index) {
		int idx = checkIndex(index);
		return sliceGet(idx);
	}

	@Override
	public boolean isDirty() {
		// Compared by reference: the constructor and update both assign the same interned "*"
		// literal, so either one reads as dirty here.
		if ("*" == m_Flushing) {
			return true;
		}
		return false;
	}

	@Override
	public String getId() {
		return m_Id;
	}

	@Override
	public int save(PagePersister<E> di, boolean top) throws IOException {
		// Storing the returned id in both fields makes isDirty false and lets a later clean
		// succeed.
		String id = di.save(this, top);
		m_Flushing=id;
		m_Id = id;
		return 1;
	}

	@Override
	public boolean clean() {
		if (!Misc.isEmpty(m_Id)) {
			// Cleaning only proceeds if nothing re-dirtied the page after its save: m_Flushing
			// must still be the saved id (the same reference) or already null.
			if (m_Flushing == null || m_Flushing == m_Id) {
				m_Flushing = null;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Page<E> offlineOnIdle(PagePersister<E> di,int seconds,int depth,OfflineStat stat){
		if(stat!=null){
			stat.total++;
		}
		// Only a page that is not dirty, with seconds <= 0, is returned as is; every other case
		// yields null.
		if(!isDirty() && seconds<=0){
			return this;
		}
		return null;
	}

	@Override
	public void cleanup() {
		for (int i = 0; i < size(); i++) {
			E element = get(i);
			if (element instanceof Cleanable) {
				((Cleanable) element).cleanup();
			}
		}
	}

	@Override
	public Page<E> sub(long fromIndex, long toIndex) {
		if(0==fromIndex && toIndex==size()){//不需要copy
			return this;
		}
		// Both ends are checked, so toIndex may equal size() but fromIndex must be an existing
		// element.
		checkIndex(fromIndex);checkIndex(toIndex-1);
		int size = (int)(toIndex - fromIndex);
		DataPage<E> cow = instance(size);
		copyTo(cow, (int)fromIndex, 0, size);
		cow.barrier();
		return cow;
	}

	@Override
	public void stat(PagePersister<E> di,PageStat stat,int baseHeight)throws IOException{
		di.stat(getId(), stat);
		stat.dataPageUpdate(1 + baseHeight);
	}
}
