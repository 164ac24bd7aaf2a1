/*
 * Keeps a fixed number of resources in a bounded blocking queue, lending them out through poll and
 * taking them back through offer. Each lent element is recorded in the m_InProcess array until it
 * returns, so offer can find it by identity and the timer tasks can inspect it. Slots may start
 * empty, and the first poll of an empty slot fills it lazily through onCreateElement. poll caps
 * the number of threads waiting at once and waits at most m_QueueTimeout seconds. create must run
 * before poll or offer, while setUseupTimeout and setIdle start periodic checks that report
 * through overridable hooks.
 */
package com.norsato.tern.util;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 固定大小的对象池，支持使用超时及空闲检查。
 */

public class ArrayPool<E> {
    /**
     * Values stored in Element.state. The timeout check compares with < STATE_DELAY and <
     * STATE_TIMEOUT, so this order makes an element report a delay once and a timeout once, until
     * inUse or idle resets its state.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INUSE = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_OLD = 3;
    public static final int STATE_DELAY = 10;
    public static final int STATE_TIMEOUT = 20;

    protected static final Logger _Logger = LoggerFactory.getLogger(ArrayPool.class);
    /**
     * Read once at class load, so a later change to the logger level does not switch poll's trace
     * messages on or off.
     */
    protected static final boolean _TraceEnabled = _Logger.isTraceEnabled();
    protected static final boolean _DebugEnabled = _Logger.isDebugEnabled();
    /**
     * One daemon timer runs the checks of every pool, and it does not keep the JVM alive.
     */
    protected static final Timer _Timer = new Timer("ArrayPool-Timer", true);
    int m_QueueTimeout; //默认BlockingQueue的poll超时设置
    int m_QueueLengthMax; //等待进入的最大数
    BlockingQueue<Element<E>> m_Queue; //缓存队列
    /**
     * A null entry is a free slot. Access is guarded by synchronizing on the array itself.
     */
    Element<E>[] m_InProcess; //使用中的项
    TimeoutChecker m_TimeoutChecker;
    IdleChecker m_IdleChecker;
    /**
     * Counts the threads currently inside poll, including the caller that just incremented it.
     */
    final AtomicInteger m_InQueue = new AtomicInteger();
    final String m_Name;

    public ArrayPool(String name) {
        m_Name = name;
        m_QueueTimeout = 10; //默认10s
    }

    protected ArrayPool(int size, String name) {
        m_Name = name;
        m_QueueTimeout = 10; //默认10s
        create(size);
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Queue capacity equals the number of resources. The wait limit becomes three times that count
     * only when the current limit is lower: 4 resources with a limit of 0 give 12, while a limit
     * of 5 stays 5. Calling this again replaces both the queue and the in-use array.
     */
    public synchronized void create(Collection<E> resources) {
        if (resources == null || resources.size() == 0)
            throw new IllegalArgumentException("项数不能小于1");

        int queueMax = resources.size();
        if (m_QueueLengthMax < queueMax)
            m_QueueLengthMax = queueMax * 3;
        m_Queue = new ArrayBlockingQueue<Element<E>>(queueMax);
        m_InProcess = new Element[queueMax];
        for (E tr : resources) {
            // By this point the queue and array have already been replaced. Earlier entries stay
            // queued, and the reported index is the number queued so far.
            if (tr == null)
                throw new IllegalArgumentException("置入池的列表有null项，于" + m_Queue.size());
            m_Queue.offer(new Element<E>(tr));
        }
    }

    /**
     * Every slot starts with a null resource, which poll fills on first use.
     */
    protected synchronized void create(int size) {
        if (size < 1)
            throw new IllegalArgumentException("项数不能小于1");
        if (m_QueueLengthMax < size)
            m_QueueLengthMax = size * 3;
        m_Queue = new ArrayBlockingQueue<Element<E>>(size);
        m_InProcess = new Element[size];
        for (int i = 0; i < size; i++) {
            m_Queue.offer(new Element<E>(null));
        }
    }

    /**
     * The base version returns null, so each poll of an empty slot returns null and puts the slot
     * back empty.
     */
    protected E onCreateElement() {
        return null;
    }

    /**
     * Runs on the timer thread. The borrowing thread is read once into a local because a
     * concurrent offer sets it to null through idle().
     */
    protected void onTimeout(Element<E> element, int useup) {
        if (_Logger.isWarnEnabled()) {
            Thread thread = element.thread;
            StringBuilder sb = new StringBuilder(128);
            sb.append(m_Name).append('/').append(thread)
                    .append(" 使用时间超时(")
                    .append(useup).append("ms)--->\n");
            if (thread != null) {
                sb.append("\ttrace stack--->\n");
                Misc.printStackTrace(thread, sb);
            }
            _Logger.warn(sb.toString());
        }
    }

    /**
     * Setting STATE_OLD makes isIdle false, so IdleChecker does not report this element again
     * until it is lent and returned.
     */
    protected void onIdle(Element<E> element, int idle) {
        if (_Logger.isWarnEnabled()) {
            StringBuilder sb = new StringBuilder(128);
            sb.append(m_Name).append(" 空闲(").append(idle).append("ms)");
            _Logger.warn(sb.toString());
        }
        element.state = STATE_OLD;
    }

    protected void onDelay(Element<E> element, int useup) {
        if (_Logger.isWarnEnabled()) {
            Thread thread = element.thread;
            StringBuilder sb = new StringBuilder(128);
            sb.append(m_Name).append('/').append(thread)
                    .append(" 使用时间过长(")
                    .append(useup).append("ms)---->\n");
            if (thread != null) {
                sb.append("\ttrace stack--->\n");
                Misc.printStackTrace(thread, sb);
            }
            _Logger.warn(sb.toString());
        }
    }

    /**
     * Capacity of the pool, which is 0 before create.
     */
    public int getQueueMax() {
        return m_InProcess == null ? 0 : m_InProcess.length;
    }

    /**
     * The wait limit may not fall below capacity; for example, with capacity 4 a size of 3 throws.
     */
    public synchronized void setQueueLengthMax(int size) {
        if (size < getQueueMax())
            throw new IllegalArgumentException("size必须不小于QueueMax(" + getQueueMax() + "), 但它=" + size);
        m_QueueLengthMax = size;
    }

    public int getQueueLengthMax() {
        return m_QueueLengthMax;
    }

    public synchronized void setQueueTimeout(int seconds) {
        if (seconds < 1)
            throw new IllegalArgumentException("参数必须大于0");
        m_QueueTimeout = seconds;
    }

    public int getQueueTimeout() {
        return m_QueueTimeout;
    }

    /**
     * Cancelling the previous task keeps at most one timeout checker per pool.
     */
    public synchronized void setUseupTimeout(int seconds) {
        if (seconds < 1)
            throw new IllegalArgumentException("参数必须大于0");
        if (m_TimeoutChecker != null)
            m_TimeoutChecker.cancel();
        m_TimeoutChecker = new TimeoutChecker(seconds);
    }

    public synchronized void setIdle(int seconds) {
        if (seconds < 1)
            throw new IllegalArgumentException("参数必须大于0");
        if (m_IdleChecker != null)
            m_IdleChecker.cancel();
        m_IdleChecker = new IdleChecker(seconds);
    }

    public int getUseupTimeout() {
        return m_TimeoutChecker == null ? 0 : m_TimeoutChecker.m_UseupTimeout;
    }

    /**
     * Counts the caller as waiting, rejects it if the limit is exceeded, and otherwise takes an
     * element within the timeout. The element is recorded as in use and its resource is created if
     * it is empty. The counter is decremented on every exit path.
     */
    public E poll() {
        Element<E> element = null;
        int count = m_InQueue.incrementAndGet();
        try {
            // With a limit of 12, the 13th concurrent caller is turned away at once with a warning
            // and gets null.
            if (count <= m_QueueLengthMax) {
                element = m_Queue.poll(m_QueueTimeout, TimeUnit.SECONDS);
                if (element != null) {
                    // Recording the element before handing it out lets offer match the returned
                    // resource and lets TimeoutChecker see it.
                    inProcess(element);
                    element.inUse();
                    E handler = element.resource;
                    if (handler == null) {
                        try {
                            // The resource is re-read under the element's lock, the same lock
                            // offer and offerEmpty hold while clearing it.
                            synchronized (element) {
                                handler = element.resource;
                                if (handler == null) {
                                    handler = onCreateElement();
                                    element.resource = handler;
                                }
                            }
                        } finally {
                            // If creation returned null or threw, the slot leaves m_InProcess and
                            // goes back to the queue empty, so capacity is not lost. Any exception
                            // still propagates.
                            if (handler == null)
                                offerEmpty(element);
                        }
                        if (_TraceEnabled)
                            _Logger.trace(m_Name + " 创建项：" + element.resource);
                    }
                    return handler;
                } else
                    _Logger.warn(m_Name + " 等待进入超时：" + Thread.currentThread());
            } else
                _Logger.warn(m_Name + " 等待进入数过多(" + count + '/' + getQueueLengthMax() + ")：" + Thread.currentThread());
        } catch (InterruptedException e) {
            _Logger.error(Misc.printStackTrace(e, new StringBuilder(m_Name).append(" 进入失败：").append(Thread.currentThread())).toString());
            // Restores the interrupt flag that the wait cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } finally {
            m_InQueue.decrementAndGet();
        }
        return null;
    }

    public void offer(E resource) {
        offer(resource, false);
    }

    /**
     * Matches by identity (==) against lent elements. A resource this pool did not lend, or one
     * returned twice, is ignored. Passing empty=true drops the resource, so a later poll creates a
     * new one.
     */
    public void offer(E resource, boolean empty) {
        if (resource == null)
            return;
        Element<E> processer = null;
        synchronized (m_InProcess) {
            for (int i = m_InProcess.length - 1; i >= 0; i--) {
                if (m_InProcess[i] == null)
                    continue;
                if (resource == m_InProcess[i].resource) {
                    processer = m_InProcess[i];
                    m_InProcess[i] = null;
                    break;
                }
            }
        }
        if (processer != null) {
            synchronized (processer) {
                processer.idle();
                if (empty)
                    processer.clear();
            }
            // The state and idle start time are reset before the element becomes visible in the
            // queue, so IdleChecker measures idleness from this return.
            m_Queue.offer(processer);
        }
    }

    /**
     * Used by poll when no resource could be created: the element is matched by reference, cleared
     * and queued again.
     */
    protected void offerEmpty(Element<E> resource) {
        Element<E> processer = null;
        synchronized (m_InProcess) {
            for (int i = m_InProcess.length - 1; i >= 0; i--) {
                if (resource != m_InProcess[i])
                    continue;
                synchronized (resource) {
                    resource.clear();
                }
                processer = resource;
                m_InProcess[i] = null;
                break;
            }
        }
        if (processer != null) {
            m_Queue.offer(processer);
        }
    }

    /**
     * Takes the highest free slot, scanning from the end like offer does.
     */
    void inProcess(Element<E> element) {
        synchronized (m_InProcess) {
            for (int i = m_InProcess.length - 1; i >= 0; i--) {
                if (m_InProcess[i] == null) {
                    m_InProcess[i] = element;
                    break;
                }
            }
        }
    }
    
	/**
	 * Renders name, waiting threads and capacity, for example "db:2/4".
	 */
	public String toString() {
		return new StringBuilder(String.valueOf(getName())).append(":").append(m_InQueue.get())
				.append("/").append(getQueueMax()).toString();
	}

    /**
     * Fields are volatile because timer threads read them without holding the element's lock.
     */
    protected static class Element<E> {

        volatile E resource;
        volatile long startTime;
        volatile int state;
        volatile Thread thread;
        volatile int times;

        Element(E resource) {
            this.resource = resource;
        }

        void inUse() {
            startTime = System.currentTimeMillis();
            state = STATE_INUSE;
            this.thread = Thread.currentThread();
        }

        void idle() {
            thread = null;
            startTime = System.currentTimeMillis();
            state = STATE_IDLE;
        }

        public void clear() {
            resource = null;
            state = STATE_EMPTY;
        }

        public boolean isIdle() {
            if (state == 0)
                return true;
            else
                return false;
        }
        
        public int getTimes() {
			return times;
		}

		/**
		 * Milliseconds since the last lend or return; an element never lent has startTime 0 and
		 * reports 0.
		 */
		public int getUseup(){         
			if(0 == startTime) return 0;
			return (int) (System.currentTimeMillis() - startTime);
		}

		public Thread getThread() {
			return thread;
		}

		public E getResource() {
			return resource;
		}

		public int getState() {
			return state;
		}    
    }

    /**
     * Runs every fifth of the limit but never more often than once a second: 10s checks every
     * 2000ms, and 3s gives 600ms, raised to 1000ms.
     */
    class TimeoutChecker extends TimerTask {

        int m_UseupTimeout;

        TimeoutChecker(int seconds) {
            m_UseupTimeout = seconds;
            long t = seconds * 1000L / 5L; //五分之一时间检查一次是否超时
            if (t < 1000L)
                t = 1000L;
            _Timer.schedule(this, t, t);
        }

        public void run() {
            long now = System.currentTimeMillis();
            Element<E>[] elements;
            // The array is copied under the lock and inspected outside it, so hooks that build
            // stack traces do not block poll and offer.
            synchronized (m_InProcess) {
                if (m_InProcess.length == 0)
                    return;
                elements = new Element[m_InProcess.length];
                System.arraycopy(m_InProcess, 0, elements, 0, m_InProcess.length);
            }
            int timeout = m_UseupTimeout * 1000;
            // A delay is reported at half the limit: with 10s, onDelay fires at 5000ms or more and
            // onTimeout above 10000ms.
            int delayTime = timeout / 2;
            for (Element<?> element : elements) {
                if (element == null)
                    continue;
                if (0L == element.startTime)
                    continue;
                int interval = (int) (now - element.startTime);
                if (interval >= delayTime) {
                    try {
                        if (interval > timeout && element.state < STATE_TIMEOUT) {
                            element.state = STATE_TIMEOUT;
                            onTimeout((Element<E>) element, interval);
                        } else if (element.state < STATE_DELAY) {
                            element.state = STATE_DELAY;
                            onDelay((Element<E>) element, interval);
                        }
                    } catch (Throwable e) {
                        _Logger.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Scans only elements waiting in the queue, not lent ones, and reports those idle for at least
     * m_Idle seconds.
     */
    class IdleChecker extends TimerTask {

        int m_Idle;

        IdleChecker(int seconds) {
            m_Idle = seconds;
            long t = seconds * 1000L / 5L; //五分之一时间检查一次是否空闲
            if (t < 1000L)
                t = 1000L;
            _Timer.schedule(this, t, t);
        }

        public void run() {
            long now = System.currentTimeMillis();
            Object objs[] = m_Queue.toArray();
            if (objs == null || objs.length == 0)
                return;
            int idel = m_Idle * 1000;
            // onIdle runs while this lock is held, so poll's recording and offer's lookup wait for
            // the scan to finish.
            synchronized (m_InProcess) {
                for (int i = 0; i < objs.length; i++) {
                    Element<E> element = (Element<E>) objs[i];
                    if (element == null)
                        continue;
                    // A fresh element still has startTime 0, so it is never reported until it has
                    // been lent and returned.
                    if (0L == element.startTime)
                        continue;
                    if (!element.isIdle())
                        continue;
                    int interval = (int) (now - element.startTime);
                    if (interval >= idel) {
                        try {
                            onIdle(element, interval);
                        } catch (Throwable e) {
                            _Logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

}
