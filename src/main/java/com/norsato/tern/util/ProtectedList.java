/*
 * A copy-on-write list view. Reads go to the wrapped Array until the first set, add or remove.
 * That first write copies the array into m_Delegate and drops the original, so later changes never
 * reach the caller's data. AbstractList's other mutators route through these three.
 */
package com.norsato.tern.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * 这是一保护数组，可以在只读情况下，用来保护运算对象。
 * 如有写行为将复制出运算对象自有的本地副本，不再是原来的运算对象。
 */
public final class ProtectedList<E> extends AbstractList<E> implements RandomAccess, Serializable {

	private static final long serialVersionUID = 1L;

	volatile Array<E> m_Delegate;
	volatile Array<E> m_Array;

	public ProtectedList(E[] a){
		m_Array = new Array<E>(a, true);
	}
	
	public ProtectedList(Array<E> a){
		m_Array = a;
	}
	
	public ProtectedList(Collection<E> c){
		m_Array = new Array<E>(c);
	}
	
	@Override public final int size(){
		Array<E> a = m_Array;
		// A null m_Array means the list has been detached; the delegate then holds every element.
		if(a==null || m_Delegate!=null) return m_Delegate.size();
		return a.size();
	}
	
	@Override public final E get(int index){
		Array<E> a = m_Array;
		if(a==null || m_Delegate!=null) return m_Delegate.get(index);
		return a.get(index);
	}
	
	@Override
	public final E set(int index, E element) {
		doDetach();
		return m_Delegate.set(index, element);
	}

	@Override
	public final void add(int index, E element) {
		doDetach();
		m_Delegate.add(index, element);
	}

	@Override
	public final E remove(int index) {
		doDetach();
		return m_Delegate.remove(index);
	}
	
	/**
	 * Double-checked locking on volatile fields: only the first writer copies, and the fast path
	 * skips the lock after that.
	 */
	private final void doDetach(){
		if( m_Delegate!=null ) return;
		synchronized(this){
			if(m_Delegate==null){
				m_Delegate = new Array<E>(m_Array);
				// 释放原数组引用
				m_Array = null;
			}
		}
	}
	
}
