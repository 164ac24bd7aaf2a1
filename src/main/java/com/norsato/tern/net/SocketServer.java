/*
 * Runs a non-blocking TCP server: initialize binds a ServerSocketChannel and starts a
 * ConnectorPin, then listening runs an accept loop on its own Selector in the calling thread. Each
 * accepted socket is wrapped by newConnector and handed to the pin, which reads from it. stop,
 * called from another thread, closes the channel, selector and pin, and that ends the loop.
 * listening captures m_ServerChannel at its start and closes resources afterwards only if that
 * field is unchanged, so a loop that ends after a re-initialize leaves the new channel alone.
 */
package com.norsato.tern.net;

import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * 以NIO方式实现的Socket服务器。
 * <p>
 * 合理使用 {@link #newConnector(java.net.Socket)} 和{@link #onClose}。
 * 根据需要，在{@link #initialize(int, String)} 之前，决定'm_ConnectorPin'是否换为Custom的实例。<br>
 * 可使用{@link ConnectorPin#getName()}跟踪m_ConnectorPin。<br>
 *
 */
public class SocketServer implements Destroyable {
	protected int m_Port;
	protected volatile Selector m_Selector;			// 注册读取连接机会的处所
	protected ServerSocketChannel m_ServerChannel;	// 服务器端的Channel
	protected ConnectorPin m_ConnectorPin;			// 已经建立的Connector的托管处
	
	/**
	 * 初始化。<br>
	 * 初始化目标信息：<br> 
	 * 其一是所监听的端口；<br>
	 * 其二是所监听的IP地址字符串，也称"绑定地址"。
	 * @param port
	 * @param bindAddress
	 * @throws IOException 如网络中的地址是不可用的。
	 */
	public synchronized void initialize( int port, String bindAddress ) throws IOException {
		// Re-initializing first closes the old channel, selector and pin, and sets the pin to
		// null, so a new pin named after the bind address is created. A pin assigned while no
		// channel is open is kept.
		ConnectorPin pin = null;
		if(m_ServerChannel == null){
			pin = m_ConnectorPin;
			m_ConnectorPin = null;
		}
		close();
		m_ConnectorPin = pin;
		m_Port = port;
		ServerSocketChannel ss = ServerSocketChannel.open();
        InetSocketAddress isa;
		try{
	        ss.configureBlocking( false );
	        if(bindAddress == null){
	        	// A null address binds to the wildcard address on the given port.
	        	isa = new InetSocketAddress((InetAddress)null, m_Port);
	        }else{
	        	isa = new InetSocketAddress(InetAddress.getByName(bindAddress), m_Port);	        	
	        }
	        ss.socket().bind(isa);
	        m_ServerChannel = ss;
	        // Clearing ss keeps finally from closing the bound channel; it only closes a channel
	        // whose setup failed.
	        ss = null;
		}finally{
			if(ss != null){
				ss.close();
			}
		}
        if(m_ConnectorPin == null){
        	m_ConnectorPin = new ConnectorPin(isa.toString());
        }
		// Starting the pin blocks until its thread has a selector (up to 10 seconds), so accepted
		// connections can be held.
		m_ConnectorPin.start();
	}
	
	/**
	 * 服务的主体，新连接在此"插入"。<br>
	 * 除非有意终止，新连接"接入"的操作一直进行。
	 */	
	public void listening() {
		ServerSocketChannel channel = null;
		try{
			Selector selector; 
			synchronized (this) {
				// A set m_Selector means a loop is already running; only one listening loop runs
				// per server.
				if(m_Selector != null){
					Connector._Logger.warn(new StringBuilder("已是listening: ").append(this).toString());
					return;
				}
				channel = m_ServerChannel;
				m_Selector = Selector.open();
				selector = m_Selector;
			}
			Connector._Logger.info(new StringBuilder("SocketServerNio listening: ").append(this).toString());
        	// The channel was made non-blocking in initialize, which registration with a Selector
        	// requires.
        	m_ServerChannel.register(selector, SelectionKey.OP_ACCEPT);
			// The accept loop ends once stop() has closed the selector; a select() that returns 0
			// on a wakeup goes on.
			while(selector.select() >= 0 && m_Selector == selector){ 
				Set<SelectionKey> readyKeys = selector.selectedKeys();
				Iterator<SelectionKey> keys = readyKeys.iterator();
				while(keys.hasNext()){
					SelectionKey key = keys.next();
					keys.remove();
					if(key.isAcceptable()){
						ServerSocketChannel serverChannel = (ServerSocketChannel)key.channel();
						// In non-blocking mode accept returns null when no connection is pending.
						SocketChannel sc = serverChannel.accept();
						if(sc == null){
							continue;
						}
						Socket s = sc.socket();
						Connector conn = newConnector(s);
						// A null connector means the connection is refused, so its socket is shut
						// down and closed.
						if(conn == null){
							try {
								if(Connector._TraceEnabled){
									Connector._Logger.trace(new StringBuilder("The access is refused: ").append(s.toString()).toString());							
								}
								s.shutdownInput();
								s.shutdownOutput();
								s.close();
							} catch (IOException ee) {
								Connector._Logger.warn(String.valueOf(s), ee);
							}
							continue;
						}
				        // The result is ignored; on failure, hold has already logged and closed
				        // the socket.
				        m_ConnectorPin.hold(conn);
					}
				}
			}
		} catch(ClosedChannelException | ClosedSelectorException e){
			Connector._Logger.info(e.getMessage(), e);			
		} catch (Exception e) {
			Connector._Logger.error(Misc.printStackTrace(e, null).toString());
		}
		Connector._Logger.info(new StringBuilder("SocketServerNio end: ").append(this).toString());
		try {
			synchronized (this) {
				// Frees the selector only if no re-initialize replaced the channel while this loop
				// ran.
				if(m_Selector != null && m_ServerChannel == channel){
					m_Selector.close();
					m_Selector = null;
				}
			}
		} catch (IOException e) {
			Connector._Logger.error(Misc.printStackTrace(e, null).toString());
		}
		// onClose runs after the selector is released but before the channel and pin are closed.
		onClose();
		synchronized (this) {
			if(m_ServerChannel == channel){
				close();
			}
		}
	}
	
	/**
	 * 在listening结束、关闭资源之前被调用
	 */
	protected void onClose(){
		
	}
	
	/**
	 * 可在另外的线程来关闭服务器端的Server对象。
	 */
	public synchronized void stop() {
		close();
	}
	
	/**
	 * Server处于监听状态。
	 * @return true：监听中。
	 */
	public boolean isListening(){
		// True from listening's setup until the loop ends or close runs.
		if(m_Selector != null){
			return true;
		}
		return false;
	}
	
	/**
	 * 关闭对应的资源。 
	 */
	protected synchronized void close() {
		try {
			if(m_ServerChannel != null){
				m_ServerChannel.close();
				m_ServerChannel = null;  			                     
			}
	        if(m_Selector != null){
				// Closing the selector wakes a blocked select; listening then sees m_Selector no
				// longer matches and leaves its loop.
				m_Selector.close();
				m_Selector = null;
	        }
	        if(m_ConnectorPin != null){
	        	// Closing the pin undocks all of its connectors and ends the pin's thread.
	        	m_ConnectorPin.close();
	        	m_ConnectorPin = null;
	        }
		} catch (IOException e) {
			Connector._Logger.error(Misc.printStackTrace(e, null).toString());
		}			
	}
	
	/**
	 * 接入一个连接，产生Connector的实例。根据参数socket，
	 * 找寻一个恰当的Connector接入其中。<br>
	 * 可根据逻辑来决定是否变换策略，以产生不同的对象类型。<br>
	 * 可在此重写对应的判断流程。<br>
	 * 
	 * @param s 'socket' is not null.
	 * @return 'null' 表示拒绝访问。如ip被拒绝、并发数限制等。
	 */
	protected Connector newConnector(Socket s) {
		// By default every socket is accepted.
		return new Connector(s);
	}
	
	/**
	 * 取Socket的托管处<br>
	 * 在与托管处进行相关处理，请在{@link #initialize(int, String)}之后进行。<br>
	 * 可在{@link #initialize(int, String)}之前换一个新托管处。
	 * @return 该事件行为的托管处。
	 */
	public ConnectorPin getConnectorPin() {
		return m_ConnectorPin;
	}
	
	@Override
	public String toString() {
		if(m_ServerChannel != null){
			// While bound, the server is described by its server socket; otherwise by the default
			// Object text.
			return m_ServerChannel.socket().toString();
		}
		return super.toString();	
	}
	
	@Override
	public void destroy() {
		close();
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
