/*
 * Keeps a fixed-size pool of client connections to the address from getAddress: m_Connects holds
 * every live slot up to the maximum, and m_Frees holds connectors handed back for reuse.
 * getConnection takes a free, open connector or falls back to connect, which dials, wraps the
 * socket with newConnector and hands it to the pin for reading. freeConnection puts a connector
 * back, and close swaps both arrays for the shared empty _nil, after which isClosed reports true.
 * Subclasses supply newConnector and getAddress.
 */
package com.norsato.tern.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Socket客户端。
 *
 * @param <E> 连接的类型。
 */
public abstract class SocketClient<E extends Connector> {
	/**
	 * '_nil'表示这个SocketClient已经不能使用了。见{@link SocketClient#close()}。
	 */
	protected static Connector[] _nil = new Connector[0];
	/**
	 * 销子。
	 */
	protected final ConnectorPin m_ConnectorPin;
	/**
	 * 连接态的数组。
	 */
	protected E[] m_Connects;
	/**
	 * 空闲态的连接。
	 */
	protected E[] m_Frees;
	
	/**
	 * 为已连接的socket创建Connector。
	 * @param socket 'socket' is not null.
	 * @return 新的连接。
	 */
	protected abstract E newConnector(Socket socket);		
	
	/**
	 * 取要连接的目标地址。
	 * @return Socket服务器端的地址。
	 */
	protected abstract SocketAddress getAddress();
	
	/**
	 * 当连接成到服务时，被调用。
	 * @param conn 已经连接上的连接。
	 * @throws IOException
	 */
	protected void onConnected(E conn) throws IOException {		
	}
	
	/**
	 * 当 超过最大并发时，被调用。
	 * @return 'null' 表示真没有多余的连接；否则，表示的是“超过并发”处理的结果连接。
	 * @throws IOException
	 */
	protected E onOverfull() throws IOException {
		throw new IOException("超出最大并发数：" + m_Connects.length);
	}
	
	/**
	 * 在close时，被调用。
	 */
	protected void onClose() {
	}
	
	/**
	 * 构造一个默认销子的实例。
	 * @param maxConnector 允许的最大连接数。
	 */
	public SocketClient(int maxConnector) {
		this(maxConnector, null);
	}

	/**
	 * 构造一个实例。
	 * @param maxConnect 允许的最大连接数。
	 * @param connectorPin 如有必要销子。
	 */
	public SocketClient(int maxConnect, ConnectorPin connectorPin) {
		// Both arrays are created as Connector[] and cast, so they stay sound only while the
		// elements are of type E.
		m_Connects = (E[]) new Connector[maxConnect];
		m_Frees = (E[]) new Connector[maxConnect];
		if(connectorPin == null){
			// A default pin is started here so that hold can register connections right away.
			m_ConnectorPin = new ConnectorPin();
			m_ConnectorPin.start();
		}else{
			m_ConnectorPin = connectorPin;
		}
	}
	
	/**
	 * 取最大并发数。
	 * @return 注册的最大连接数。
	 */
	public int getMax() {
		return m_Connects.length;
	}
	
	/**
	 * 取托管这个Client的ConnectorPin。
	 * @return 托管者。
	 */
	public ConnectorPin getConnectorPin() {
		return m_ConnectorPin;
	}
	
	/**
	 * 与服务端进行连接。
	 * @return 建立的连接。
	 * @throws IOException
	 */
	protected E connect() throws IOException {
		int available = -1;
		// Takes the first empty slot; if every slot is used, available stays -1 and onOverfull
		// decides, which by default throws.
		for(int i=0;i<m_Connects.length;i++){
			E e = m_Connects[i];
			if(e == null){
				m_Connects[i] = null;
				available = i;
				break;
			}
		}
		if(-1 == available) {
			return onOverfull();
		}
		SocketChannel channel = SocketChannel.open();
		E conn;
		// If connect or newConnector throws, opened stays false and the channel is closed in
		// finally.
		boolean opened = false;
		try {
			// The channel is still in blocking mode here, so connect waits for the connection;
			// docking switches it to non-blocking later.
			channel.connect(getAddress());
			conn = newConnector(channel.socket());
			opened = true;
		} finally {
			if(!opened){
				channel.close();
			}
		}
		// On failure, hold has already closed the socket.
		if(m_ConnectorPin.hold(conn) == null){
			throw new IOException("未能托管连接！" + conn.toString());
		}
		onConnected(conn);
		// The slot is filled only after every step has succeeded, so a failed connect leaves it
		// free.
		m_Connects[available] = conn;
		return conn;	
	}	
		
	/**
	 * 取一个连接。
	 * @return 准备就绪的Connector。
	 * @throws IOException
	 */
	public synchronized E getConnection() throws IOException {
		for(int i=m_Frees.length-1;i >= 0;i--){
			E e = m_Frees[i];
			if(e != null){
				m_Frees[i] = null;
				// Closed connectors are dropped from both arrays, which frees their slots for
				// connect.
				if(e.isClosed()){
					for(int j=0;j < m_Connects.length;j++){
						if(e == m_Connects[j]){
							m_Connects[j] = null;
							break;
						}
					}					
				}else{
					return e;
				}
			}
		}
		return connect();
	}
	
	/**
	 * 回放一个连接。
	 * @param conn 'conn' is not null.
	 */
	public synchronized void freeConnection(E conn){
		for(int i=m_Frees.length-1;i >= 0;i--){
			// Scanning from the end, it stops at the first empty slot or at this same connector,
			// so returning a connector twice takes only one slot.
			if(m_Frees[i] == null || conn == m_Frees[i]){
				m_Frees[i] = conn;
				return;
			}
		}
		throw new IllegalStateException("不会吧，m_Frees没有空间回放连接！" + conn.toString());
	}			
	
	/**
	 * 断开所有连接。
	 */
	public synchronized void disconnect(){
		Connector[] conns = m_Connects;
		for(int i=conns.length-1;i >= 0;i--){
			E e = (E)conns[i];
			if(e != null && !e.isClosed()){
				e.close();
				// Closed connectors are put on the free list, and getConnection later clears them
				// from m_Connects.
				freeConnection(e);
			}
		}
	}
	
	/**
	 * 关闭客户端。所有连接就不能用了。
	 */
	public synchronized void close() {
		if(_nil == m_Connects){
			return;
		}
		onClose();
		Connector[] conns = m_Connects;
		// m_Connects is switched to _nil before the loop, so a second close returns at once.
		m_Connects = (E[])_nil;
		for(int i=conns.length-1;i >= 0;i--){
			E e = (E)conns[i];
			if(e != null && !e.isClosed()){
				e.close();
			}
		}
		m_Frees = m_Connects;
	}
	
	/**
	 * 判断这个客户端是否已经关闭。
	 * @return 'true' 表示已关闭。
	 */
	public boolean isClosed(){
		// Also true for a client built with a maximum of 0.
		if(m_Connects.length == 0){
			return true;
		}
		return false;
	}
	
	@Override	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
