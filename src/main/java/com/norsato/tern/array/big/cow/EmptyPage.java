/*
 * Provides a zero-element page whose reads, removals, splits and sub-ranges all throw
 * IndexOutOfBoundsException, and whose only working mutation is add at index 0, which returns a
 * new one-element DataPage. Two shared instances exist and are told apart by identity: needExpand,
 * which DataPage.add returns when the page is full, and empty, which DataPage returns when a page
 * is emptied or split with nothing on the right. It is never dirty, cleans trivially and refuses
 * to be saved.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.io.ReadOnlyException;

import java.io.IOException;

public class EmptyPage<E> implements Page<E> {
	
	/**
	 * Private, so the two static instances are the only ones.
	 */
	private EmptyPage(){
		
	}
	
	@Override
	public int size(){
		return 0;
	}
	
	@Override
	public Page<E> add(long index, E value) {
		if(0!=index){
			throw new IndexOutOfBoundsException(index+" over {0}");
		}
		// The new page is dirty from its constructor, so it is saved like any other page.
		DataPage<E> cow=DataPage.instance(1);
		cow.sliceSet(0, value);
		cow.barrier();
		return cow;
	}

	@Override
	public E get(long index){
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public Page<E> remove(long index, long count) {
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public Page<E> set(long index, E value) {
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public Page<E> update(long index, E value){
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public SplitResult<E> split(long index) {
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public int getNodeHeight(int baseHeight) {
		return 1+baseHeight;
	}

	@Override
	public long getCached() {
		return 0;
	}
	
	@Override
	public String toString() {
		return "[empty]";
	}
	
	/**
	 * The same instances serve every element type; the unchecked cast holds because the page
	 * stores no elements.
	 */
	@SuppressWarnings("unchecked")
	public static <E> Page<E> needExpand(){
		return (Page<E>)_NeedExpand;
	}
	
	@SuppressWarnings("unchecked")
	public static <E> Page<E> empty(){
		return (Page<E>)_Empty;
	}
	
	public static final Page<?> _NeedExpand=new EmptyPage<>();
	public static final Page<?> _Empty=new EmptyPage<>();

	// -----------------------------------
	@Override
	public long bigSize() {
		return 0;
	}

	@Override
	public E get(int index){
		throw new IndexOutOfBoundsException(index+" over {0}");
	}

	@Override
	public boolean isDirty(){
		return false;
	}

	@Override
	public String getId(){
		return null;
	}

	@Override
	public int save(PagePersister<E> di, boolean top) throws IOException {
		throw new ReadOnlyException("不应该对EmptyPage执行持久化");
	}

	@Override
	public boolean clean(){
		return true;
	}

	@Override
	public Page<E> offlineOnIdle(PagePersister<E> di, int seconds, int depth,OfflineStat stat) {
		return this;
	}

	@Override
	public void cleanup() {}

	@Override
	public Page<E> sub(long fromIndex, long toIndex) {
		throw new IndexOutOfBoundsException(fromIndex+","+toIndex+" over {0}");
	}

	@Override
	public void stat(PagePersister<E> di,PageStat stat,int baseHeight){
		
	}
}
