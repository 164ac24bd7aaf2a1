/*
 * Caps how many callers hold a use at once. use() admits a caller while the in-use count stays
 * within m_UseMax, otherwise makes it wait on the m_InUse monitor, retrying with the time left.
 * unuse(token) gives the slot back and wakes waiters. A use maximum of 0 admits everyone. A
 * positive queue maximum caps waiters, 0 rejects at once, and a negative one allows any number.
 * Atomic counters record totals for toString.
 */
package com.norsato.tern.util;

import com.norsato.tern.exception.FailException;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.TimeoutException;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/** 过载限制器。 */
public class OverloadLimit {
	
	final String m_Name;
	int m_Timeout;
	int m_QueueMax;
	int m_UseMax;

	//===================================================== 计数属性
	
	final AtomicInteger m_InQueue = new AtomicInteger();
	final AtomicInteger m_InUse = new AtomicInteger();
	final AtomicInteger m_UseCount = new AtomicInteger();
	final AtomicInteger m_OverloadCount = new AtomicInteger();
	final AtomicInteger m_TimeoutCount = new AtomicInteger();
	
	public OverloadLimit(int useMax){
		// The default name is the current time in compact GMT form.
		this( TimeUtil.formatCompactGMT(new Date()), useMax );
	}
	
	public OverloadLimit(String name, int useMax){
		m_Name = name;
		m_UseMax = useMax;
		// The queue cap starts equal to the use cap.
		m_QueueMax = useMax;
	}
	
	/** @return 阻塞超时时间，单位：毫秒。 */
	public int getTimeout(){
		return m_Timeout;
	}

	/** 设置阻塞超时时间，单位：毫秒。 */
	public void setTimeout( int mills ){
		if( mills<0 ) throw new IllegalArgumentException("不能小于0");
		m_Timeout = mills;
	}
	
	/** @return 队列大小，如果为负数表示无限大。*/
	public int getQueueMax(){
		return m_QueueMax;
	}
	
	/** @param max 队列大小，如果为负数表示无限大。 */
	public void setQueueMax( int max ){
		m_QueueMax = max;
	}
	
	/** @return 同时使用上限。 */
	public int getUseMax(){
		return m_UseMax;
	}

	/** @param max 同时使用上限。 */
	public void setUseMax( int max ){
		if(max<-1) throw new IllegalArgumentException("不能小于0");
		// Holding the monitor makes the change and the wake-up atomic for waiters, which recheck
		// the new cap on their retry.
		synchronized(m_InUse){
			if(max==m_UseMax) return;
			m_UseMax = max;
			m_InUse.notifyAll();
		}
	}
	
	/** @return 排队数。 */
	public int getInQueue(){
		return m_InQueue.get();
	}
	
	/** @return 正在被使用数。 */
	public int getInUse(){
		return m_InUse.get();
	}

	/** @return 被使用总数。 */
	public int getUseCount(){
		return m_UseCount.get();
	}

	/** @return 过载计数。 */
	public int getOverloadCount(){
		return m_OverloadCount.get();
	}

	/** @return 超时计数。 */
	public int getTimeoutCount(){
		return m_TimeoutCount.get();
	}
	
	/**
	 * A timeout of 0 means wait without limit; a positive value is the milliseconds still left.
	 */
	private void use(long timeout){
		if( m_UseMax==0 ){
			m_InUse.incrementAndGet();
			m_UseCount.incrementAndGet();
			return;
		}
		// The queue count includes this caller for the whole attempt and is released in the
		// finally below.
		final int inQueue = m_InQueue.incrementAndGet();
		try{
			// 查看是否排队等待
			if( m_QueueMax>0 && inQueue>m_QueueMax ){
				m_OverloadCount.incrementAndGet();
				throw new OverloadException("等待过多("+inQueue+'/'+m_QueueMax+")");
			}
			// 查看使用量是否超载
			if(m_InUse.incrementAndGet()<=m_UseMax){
				m_UseCount.incrementAndGet();
				return;
			}
			m_InUse.decrementAndGet();
			if(m_QueueMax==0){
				m_OverloadCount.incrementAndGet();
				throw new OverloadException("超载("+m_InUse+'/'+m_UseMax+")");
			}
			// 进入队列等待
			synchronized(m_InUse){
				// 此时无限期等待，等待唤醒;
				if( 0L==timeout ){
					// The count is rechecked under the lock; if a slot freed meanwhile, no wait
					// happens and the retry runs at once.
					if(m_InUse.get()>=m_UseMax) m_InUse.wait(); // 唤醒后在 finally 之后重试
				}else{
					// 此时是超时等待。
					final long begin = System.currentTimeMillis();
					m_InUse.wait(timeout);
					final long end = System.currentTimeMillis();
					// Example: timeout 1000 and 300 ms waited leave 700 for the retry.
					timeout += (begin - end); // 等待剩余的等待时间
					if(timeout<=0){
						m_TimeoutCount.incrementAndGet();
						throw new TimeoutException("等待超时("+m_Timeout+")");
					}
				}
			}
		}catch(InterruptedException ex){
			m_OverloadCount.incrementAndGet();
			Thread.currentThread().interrupt(); // 重置线程中断标志
			throw new FailException("等待失败",ex); // 再抛出异常
		}finally{
			// Runs on success, rejection, timeout and interrupt alike, so waiters never leak into
			// the queue count.
			m_InQueue.decrementAndGet();
		}
		// Reached after a wake (untimed, or timed with time left over); the queue count was
		// already released so the retry counts itself again.
		use(timeout); // 没有超时，唤醒后以剩余时间继续
	}
	
	/** 拥有使用权。
	 * @return 释放使用权时所需的凭证。
	 * @throws FailException 等待中断。
	 * @throws TimeoutException 等待超时;
	 * @throws OverloadException 超载或等待超限;
	 * */
	public Object use() throws TimeoutException, OverloadException,
			FailException {
		use(m_Timeout);
		// The limiter itself is the token, so unuse accepts only this instance.
		return this;
	}

	/** 释放使用权。*/
	public void unuse(Object token) {
		if(this!=token) return;
		final int newValue = m_InUse.decrementAndGet();
		// Waiters are woken only when the count drops from exactly m_UseMax to one below it; with
		// m_UseMax 3, going from 3 to 2 notifies, while going from 2 to 1 does not.
		if(newValue+1==m_UseMax){
			synchronized(m_InUse){
				m_InUse.notifyAll();
			}
		}
	}
	
	@Override
	public String toString(){
		// Format: name(timeout);use:max/inUse;queue:max/inQueue;count:uses,overloads,timeouts.
		final StringBuilder buf = new StringBuilder();
		buf.append(m_Name).append("(")
		.append(getTimeout()).append(");")
		.append("use:").append( getUseMax() ).append("/").append( getInUse() )
		.append(";queue:")
		.append(getQueueMax()).append("/").append(getInQueue())
		.append(";count:")
		.append(getUseCount()).append(",")
		.append(getOverloadCount()).append(",")
		.append(getTimeoutCount());
		return buf.toString();
	}

}
