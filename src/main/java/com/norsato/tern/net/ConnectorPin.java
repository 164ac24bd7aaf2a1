/*
 * Runs one background thread that owns an NIO Selector and, whenever a registered socket becomes
 * readable, looks up that socket's Connector and calls receive on it. docking and hold register
 * connections, remove and replace edit the Socket-to-Connector map, and close empties the map and
 * nulls the selector, which ends the run loop. The m_Connectors map is the lock for both the map
 * and m_Selector, and it is also the monitor start waits on until run has opened the selector.
 * docking throws until start has let run set m_Selector, so start must come first.
 */
package com.norsato.tern.net;

import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Socket链接的"销子"。
 * 托管连接，并在读源就绪时驱动连接接收数据。
 */
public class ConnectorPin implements Runnable, Destroyable {
	/**
	 * ConnectorPin的名字
	 */
	protected final String m_Name;
	/**
	 * 连接档
	 */
	protected final HashMap<Socket, Connector> m_Connectors;
	/**
	 * 读源集合
	 */	
	protected Selector m_Selector;
	
	/**
	 * 构造一个没有名字的pin
	 */
	 public ConnectorPin() {
		this(null);
	 }
	 
	 /**
	  * 构造一个带名字的pin
	  * @param name pin的名字
	  */
	 public ConnectorPin(String name) {
		// With no name given, the name is "Conn-Pin-" followed by the decimal hashCode().
		m_Name = name == null ? new StringBuilder("Conn-Pin-").append(hashCode()).toString() : name;
		m_Connectors = new HashMap<Socket, Connector>();
		// Registers the pin with Shutdown; as a Destroyable, its destroy simply calls close.
		Shutdown.register(this);
	}
	
	/**
	 * 取得Pin的名字
	 * @return pin的名字。
	 */
	public String getName() {
		return m_Name;
	}
	
	/**
	 * 取得Pin当前托管的连接数。
	 * @return 连接数。
	 */
	public int size() {
		return m_Connectors.size();
	}
	
	/**
	 * 将conn的socket对应的SocketChannel注册到读源中。
	 * @param conn 'conn' is not null.
	 * @return 统一返回conn。
	 * @throws IOException
	 */
	public Connector docking(Connector conn) throws IOException {
		// A null selector means run has not finished its setup yet, or close has already run;
		// either way there is nothing to register with.
		if(m_Selector == null){
			throw new IOException("已停止或未启动 " + this);
		}
		Socket s = conn.getSocket();
		synchronized (m_Connectors) {
			Connector check = m_Connectors.get(s);
			if(check != null){
				throw new IOException("有相同的托管项：" + s + "=>" + check + "/" + conn);
			}
			conn.onDocking(this);
			SocketChannel sc = s.getChannel();
			// A Selector only accepts non-blocking channels; register would throw
			// IllegalBlockingModeException on a blocking one.
			sc.configureBlocking(false);
			// Waking the selector lets register proceed instead of waiting behind the run thread,
			// which is blocked in select() on the same selector.
			m_Selector.wakeup();
			// The Socket is attached to the key so that run can find the Connector through the
			// map.
			sc.register(m_Selector, SelectionKey.OP_READ, s);
			m_Connectors.put(s,conn);
			if(Connector._TraceEnabled){
				Connector._Logger.trace(new StringBuilder("add: ").append(s).toString());				
			}
		}
		return conn;
	}
	
	/**
	 * 添加、建立连接与读源关联。
	 * @param conn 'conn' is not null.
	 * @return 返回该流连接。失败，返回null。
	 */
	public Connector hold(Connector conn) {
		Socket s = conn.getSocket();
		try {
			return docking(conn);
		} catch (IOException e) {
			// Any docking failure (not started, duplicate socket, channel error) is logged, the
			// socket is shut down and closed, and null is returned instead of an exception.
			Connector._Logger.error(Misc.printStackTrace(e, new StringBuilder("add failed: ").append(s)).toString());
			try {
				s.shutdownInput();
				s.shutdownOutput();
				s.close();
			} catch (IOException ee) {
				Connector._Logger.error(Misc.printStackTrace(ee, null).toString());
			}
			return null;
		}
	}
	
	/**
	 * 根据Socket来移走Connector。
	 * @param s 'socket' is not null.
	 * @return 成功返回被移走的连接。失败，返回null。
	 */
	public Connector remove(Socket s) {
		Connector conn;
		synchronized (m_Connectors) {
			// The selection key is not cancelled here; on the socket's next readable event, run
			// finds no mapping, cancels the key and closes the socket.
			conn = m_Connectors.remove(s);
			if(conn == null){
				return null;
			}
			if(Connector._TraceEnabled){
				Connector._Logger.trace(new StringBuilder("remove: ").append(s).toString());				
			}
		}
		// onUndocking is called outside the lock, so the callback can call back into the pin.
		conn.onUndocking(this);
		return conn;
	}
	
	/**
	 * 用c取代s所对应的Connector。
	 * @param s
	 * @param c 'c' is not null.
	 * @return 返回被取代的Connector。 无：null
	 */
	public Connector replace(Socket s, Connector c) {
		Connector old = null;
		synchronized (m_Connectors) {
			old = m_Connectors.get(s);
			if(old == null){
				return null;
			}
			m_Selector.wakeup();
			// onReplace on the current connector decides; if it refuses, the map is left unchanged
			// and null is returned, just as for an unknown socket.
			if(old.onReplace(c)){
				old = m_Connectors.put(s, c);
			}else{
				old = null;
			}
		}
		if(Connector._TraceEnabled){
			Connector._Logger.trace(new StringBuilder("replace Connector: ").append(s).toString());				
		}
		return old;
	}
	
	/**
	 * 关闭ConnectorPin的一切资源（包括原生的Selector、SocketChannel等）。
	 */
	public void close() {
		Connector[] connections;
		synchronized (m_Connectors) {
			// 进行两步清理工作：先在锁内取出，再在锁外通知
			connections = m_Connectors.values().toArray(new Connector[m_Connectors.size()]);
			m_Connectors.clear();			       
			if(m_Selector != null){
		        Selector selector = m_Selector;
		        // With the field set to null and the selector woken, run's select returns, the
		        // loop exits and run closes the selector itself.
		        m_Selector = null;
		        selector.wakeup();
			}	        
		}
		for(Connector c : connections){
			if(c != null){
				c.onUndocking(this);
			}
		}
	}
	
	public void run() {
		Connector._Logger.trace(new StringBuilder("ConnectorPin start: ").append(this).toString());
        Selector selector;
		try {
			synchronized (m_Connectors) {
				if(m_Selector != null){
					Connector._Logger.warn("ConnectorPin is already running.");
					return;
				}
				// 初始化读源
		        selector = Selector.open();
		        m_Selector = selector;
		        selector.selectNow();
		        // 唤醒在start方法中使用wait进行等待的线程。
		        m_Connectors.notifyAll();
			}
			// Loops until close sets m_Selector to null.
			while(m_Selector != null){
				int ret = selector.select();
				if(ret < 0){
					Connector._Logger.error(new StringBuilder("The 'selector.select()' return ").append(ret).append("(<0), break running.").toString()); 
					break;
				}
				if(ret != 0){
					Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
					while(keys.hasNext()){
						SelectionKey key = keys.next();
						// A processed key must be removed from the selected set, or it would still
						// be there after the next select even with no new data.
						keys.remove();							
						Connector conn = null;
						try{
							if(key.isReadable()){
								Socket socket = (Socket)key.attachment();
								synchronized (m_Connectors) {
									conn = m_Connectors.get(socket);
								}
								// Covers stale keys: the socket was removed from the pin or its
								// connector is closed, so the key is cancelled and the socket
								// closed.
								if(socket == null || conn == null || conn.isClosed()){
									try{
										key.cancel();
										if(socket != null){
											socket.close();
										}
									} catch (IOException e) {
										Connector._Logger.warn(Misc.printStackTrace(e, null).toString());
									}
									continue;
								}
								// receive runs on this one thread, so a slow receive delays every
								// other connection on this pin.
								conn.receive();
							}
						} catch (CancelledKeyException e){							
							Socket s = (Socket)key.attachment();
							if(s != null){
								synchronized (m_Connectors) {
									conn = m_Connectors.get(s);
								}
							}
							if(conn != null){
								Connector._Logger.error(Misc.printStackTrace(e, new StringBuilder("close connector of isReadable failed: ").append(conn)).toString());
								conn.close();
							}else{
								Connector._Logger.warn(e.getMessage(), e);
							}
						} catch (Throwable e) {
							// Any other failure is logged and closes the connector if it was
							// already looked up; the loop carries on with the next key.
							Connector._Logger.error(e.getMessage(), e);
							if(conn != null){
								conn.close();
							}
						}
					}
				}else{
					// A zero result comes from a wakeup; if the selector is still set (for
					// example, woken by docking or replace), keep selecting, otherwise close ran
					// and the loop stops.
					synchronized (m_Connectors) {
						if(m_Selector != null){
							continue;
						}
					}
					break;
				}
			}
	        // Closes the local reference, because the field may already be null after close.
	        selector.close();
	        m_Selector = null;
		} catch (IOException e) {
			Connector._Logger.error(e.getMessage(), e);
		} catch (ClosedSelectorException e){
			Connector._Logger.error(e.getMessage(), e);
		}
        Connector._Logger.trace(new StringBuilder("ConnectorPin end: ").append(this).toString());
	}
	
	/**
	 * 开始Pin的运转。
	 */
	public void start(){
		synchronized (m_Connectors) {
			if(m_Selector != null){// 已经启动了。
				Connector._Logger.warn("ConnectorPin is already running.");
				return;
			}
			// The thread is a daemon, so it does not keep the JVM alive.
			Thread thread = new Thread(this, getName());
			thread.setDaemon(true);
			thread.start();
			// 等待进入run并完成读源初始化再返回。
			try {
				// wait releases the lock so run can enter its synchronized block; if 10 seconds
				// pass first, start returns anyway and docking keeps throwing until run sets the
				// selector.
				m_Connectors.wait(10000L);// 10 seconds.
			} catch (InterruptedException e) {
				Connector._Logger.warn(e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
	}

	@Override
	public void destroy() {
		close();
	}
	
	@Override
	public String toString(){
		return m_Name;
	}	
}
