/*
 * Collects flushables per thread and flushes them later as a batch. mark adds a flushable to the
 * calling thread's chain; it creates and registers that chain on first use and stamps the time
 * when the chain goes from empty to non-empty. flush() drains the caller's own chain. With a
 * positive timeout, a daemon thread wakes periodically and flushes any chain whose first mark is
 * at least the timeout old, which covers threads that never call flush. destroy stops that thread
 * and flushes every registered chain.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Searchable;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.io.IOException;

/**
 * 每线程刷写器
 * 
 * @see SinglyLinkedLifo
 *
 */
public class ThreadFlusher implements Flusher, Destroyable
{
    /**
     * One thread's pending flushables. m_FirstMark is 0 when nothing is waiting; otherwise it
     * holds the time of the first mark since the last drain.
     */
    static class Element extends SinglyLinkedLifo<Flushable>
    {
        volatile long m_FirstMark;
        /**
         * Captured at construction, which mark performs on the thread that owns the chain, so logs
         * can name that thread.
         */
        final Thread m_Owner = Thread.currentThread();
    }
    protected final ThreadLocal<Element> m_Chains = new ThreadLocal<>();
    /**
     * Every chain ever created, including those of threads that have ended; the daemon and cleanup
     * walk this list.
     */
    protected final SinglyLinkedLifo<Element> m_Elements = new SinglyLinkedLifo<>();
    class DaemonFlush extends Thread {
        DaemonFlush() {
            super("DaemonFlush#"+ThreadFlusher.this.hashCode());
            setDaemon(true);
        }
        @Override
        public void run() {
			// The wait is a tenth of the timeout, capped at 20 s: a 30 s timeout checks every 3 s,
			// a 300 s timeout every 20 s.
			int interval = m_Timeout / 10;
			if(interval > 20000)
				interval = 20000;
            _Logger.info(ThreadFlusher.this+" start.");
            for(;m_Timeout>0;) {
                synchronized(m_Chains) {
                    try {
                        // Waits on the same monitor that destroy notifies, so stopping does not
                        // have to wait out the interval.
                        m_Chains.wait(interval);
                    } catch(InterruptedException e) {
                        _Logger.warn(Misc.printStackTrace(e));
                        Thread.currentThread().interrupt();
                    }
                }
                if(m_Timeout<=0) {
                    _Logger.info(ThreadFlusher.this+" signal stop!");
                    break;
                }
                SinglyLinked.SinglyLinkedNode<Element> first = m_Elements.getHead();//清理超时Element
                for(;first!=null && m_Timeout>0;first = first.getNext()) {
                    // Zero marks an empty or just-drained chain, which is skipped.
                    if(0L==first.value.m_FirstMark) continue;
					long v = System.currentTimeMillis()-first.value.m_FirstMark;
					if(v<m_Timeout) continue;
					if(_DebugEnabled) {
                        _Logger.debug("Daemon flush, transaction overtime "+v+"(ms) or miss flush:"+ first.value.m_Owner);
                    }
                    // This runs on the daemon thread, so another thread's flushables are flushed
                    // outside the thread that marked them.
                    flush(first.value);
                }
            }
        }
    }
    volatile int m_Timeout;//ms
    public ThreadFlusher(int timeout) {
        Shutdown.register(this);
        if(timeout>0) {
            // The timeout is given in seconds and stored in ms. Zero or a negative value leaves
            // m_Timeout at 0 and starts no daemon.
            m_Timeout = timeout*1000;
            DaemonFlush thread = new DaemonFlush();
            thread.start();
        }
    }
    protected void onBeginFlush() {
        
    }
    protected void onEndFlush() {
        
    }
    protected boolean onErrorFlush(Flushable flushable, Exception e) {
        // Returning true keeps the batch going after a failure.
        return true;//default continue
    }
    void cleanup() {
        for(SinglyLinked.SinglyLinkedNode<Element> first = m_Elements.getHead();first!=null;first = first.getNext()) {
            flush(first.value);
        }
    }
    @Override
    public void flush() {
        Element chain = m_Chains.get();
        if(chain==null || chain.isEmpty()) return; //未加入刷写。容器为空未加入，即直接返回
        flush(chain);
    }
    
    protected void flush(Element chain) {
        SinglyLinked.SinglyLinkedNode<Flushable> first;
        synchronized(chain) {
            // Detaching the nodes and clearing the mark under the chain's lock lets new marks
            // build a fresh chain while the detached nodes are flushed outside the lock.
            first = chain.detach();
            if(_TraceEnabled) {
                _Logger.trace(Thread.currentThread()+" threadFlush...");
            }
            if(first==null) {
                if(_TraceEnabled) {
                    _Logger.trace(Thread.currentThread()+" not flushables.");
                }
                return;
            }
            chain.m_FirstMark = 0L;
        }
        if(_DebugEnabled) {
            _Logger.debug("flush on: "+chain.m_Owner);
        }
        onBeginFlush();
        for(;first!=null;first = first.getNext()) {
            try {
                first.value.flush();
                if(_DebugEnabled) {
                    _Logger.debug("flushing:"+first.value);
                }
            } catch(Exception e) {
                // false aborts: the remaining flushables are not flushed and onEndFlush is
                // skipped. true re-marks the failed one on the chain it came from.
                if(!onErrorFlush(first.value, e)) {
                    _Logger.error(Misc.printStackTrace(e, new StringBuilder().append("flushing fail(abort)：").append(first)).toString());
                    return;
                } else {
                    _Logger.error(Misc.printStackTrace(e, new StringBuilder().append("flushing error(continue)：").append(first)).toString());
                    if(chain.isEmpty()) chain.m_FirstMark = System.currentTimeMillis();
                    chain.addIfAbsent(first.value);
                }
            }
        }
        onEndFlush();
        if(_DebugEnabled) {
            _Logger.debug("flush done: "+chain.m_Owner);
        }
    }

    @Override
    public void join(Flushable flushable) {
        _Logger.warn("ThreadFlusher不支持join忽略："+flushable);
    }
    @Override
    public void unjoin(Flushable flushable) {
        _Logger.warn("ThreadFlusher不支持unjoin忽略："+flushable);
    }

    @Override
    public void mark(Flushable flushable) {
        Element chain = m_Chains.get();
        if(chain==null) {
            chain = new Element();
            m_Elements.addIfAbsent(chain);
            m_Chains.set(chain);
        }
        // Only the change from empty to non-empty sets the mark, so the timeout is measured from
        // the oldest pending flushable.
        if(chain.isEmpty()) {
            chain.m_FirstMark = System.currentTimeMillis();//mark:<T>timestamp
        }
        // A flushable already on the chain is not added twice.
        chain.addIfAbsent(flushable);
    }
    @Override
    public void flush(Flushable flushable) {
        try {
            // Flushes this one flushable at once, bypassing the chains; an IOException becomes
            // WrapToDataAccessException.
            flushable.flush();
        } catch(IOException e) {
            throw new WrapToDataAccessException("刷写失败："+flushable, e);
        }
    }

    @Override
    public void destroy() {
        synchronized(m_Chains) {
            // Setting the timeout to 0 under the monitor and notifying ends the daemon loop;
            // cleanup then flushes each chain on the calling thread.
            m_Timeout = 0;
            m_Chains.notify();//stop thread
        }
        cleanup();
    }
    
    @Override
    public void mark(Searchable searchable) {
        throw new UnsupportedException("此功能不支持");
    }
}
