/*
 * A shared atomic counter that caps the total number of entries across caches. inc reserves one
 * slot or throws CacheOverflow, and dec releases a given count.
 */
package com.norsato.tern.util;

import com.norsato.tern.exception.CacheOverflow;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 加载控制器，用于控制总数量
 */
public class CacheLimit {
	int m_MaxCapacity;
	final AtomicInteger m_Total=new AtomicInteger();
	public CacheLimit(){
		m_MaxCapacity=1000000;
	}
	public CacheLimit(int maxCapacity){
		m_MaxCapacity=maxCapacity;
	}
	/**
	 * 设置新的制定容量
	 * @param maxCapacity
	 */
	public void setMaxCapacity(int maxCapacity){
		m_MaxCapacity=maxCapacity;
	}
	/**
	 * @return 制定的最大容量
	 */
	public int getMaxCapacity(){
		return m_MaxCapacity;
	}
	/**
	 * @return 当前的容量
	 */
	public int getTotal(){
		return m_Total.get();
	}
	
	protected int inc(Cache<?,?> cache)throws CacheOverflow {
		int c=m_Total.incrementAndGet();
		// A maximum of zero or less turns the check off; an increment over the limit is undone
		// before the throw.
		if(m_MaxCapacity>0 && c>m_MaxCapacity){
			m_Total.decrementAndGet();
			throw new CacheOverflow("总缓存满出("+getMaxCapacity()+")："+cache);
		}
		return c;
	}
	
	protected int dec(Cache<?,?> cache,int count){
		// There is no lower bound, so releasing more than was reserved makes the total negative.
		return m_Total.addAndGet(-count);
	}
	@Override
	public String toString(){
		return "{max:"+m_MaxCapacity+",total:"+m_Total+"}";
	}
	/**
	 * Has a limit of zero, so inc never throws, and its limit cannot be changed.
	 */
	public final static CacheLimit _NoLimit=new CacheLimit(0){
		@Override
		public void setMaxCapacity(int maxCapacity) {
			throw new IllegalStateException("不能设置限制");
		}};
	
	}
