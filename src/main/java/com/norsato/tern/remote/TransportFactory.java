/*
 * Turns a service URL or a socket address into a Transport by delegating to one HTTP factory and
 * one TCP factory chosen once. The choice is made by reflection: a class at the fixed impl name is
 * used when it loads and instantiates, and otherwise a warning is logged and the built-in factory
 * is used.
 */
package com.norsato.tern.remote;

import com.norsato.tern.remote.ext.SimpleHttpTransport;
import com.norsato.tern.remote.ext.TcpTransport;
import com.norsato.tern.remote.spi.HttpTransportFactory;
import com.norsato.tern.remote.spi.TcpTransportFactory;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 静态工厂方法,但是可以通过HttpTransportFactory指定传输协议
 * 
 *
 */
public class TransportFactory {
	static final Logger _Logger = LoggerFactory.getLogger(TransportFactory.class);
	
	/**
	 * account and passcode pass through unchanged; SimpleInvoker passes null for both.
	 */
	public static Transport getTransport(String serviceUrl,String account,String passcode) {
		return Instances._HttpFactory.getTransport(serviceUrl, account, passcode);
	}
	
	/**
	 * Uses the external TCP factory if it loaded, otherwise the built-in SimpleTcpFactory.
	 */
	public static Transport getTransport(InetSocketAddress address,String account,String passcode) {
		return Instances._TcpFactory.getTransport(address, account, passcode);
	}
	
	/**
	 * Holder class: its static block runs once, thread-safely by JVM class initialisation, on the
	 * first call to either getTransport.
	 */
	private static class Instances{
		static HttpTransportFactory _HttpFactory;
		static TcpTransportFactory _TcpFactory;
		
		static {
			HttpTransportFactory http=null;
			try {
				// Any Exception, such as the class being absent, not instantiable or not of the
				// expected type, falls through to the built-in factory.
				@SuppressWarnings("unchecked")
				Class<HttpTransportFactory> clazz = (Class<HttpTransportFactory>) Class.forName("com.norsato.tern.remote.impl.HttpTransportFactory");
				http = clazz.newInstance();
			}catch (Exception e) {
				_Logger.warn("未能加载外部的HttpTransportFactory，使用内置类工厂");
			}
			if(http==null) {
				http=new SimpleHttpFactory();
			}
			_HttpFactory=http;
			
			TcpTransportFactory tcp=null;
			try {
				@SuppressWarnings("unchecked")
				Class<TcpTransportFactory> clazz = (Class<TcpTransportFactory>) Class.forName("com.norsato.tern.remote.impl.TcpTransportFactory");
				tcp = clazz.newInstance();
			}catch (Exception e) {
				_Logger.warn("未能加载外部的TcpTransportFactory，使用内置类工厂");
			}
			if(tcp==null) {
				tcp=new SimpleTcpFactory();
			}
			_TcpFactory=tcp;
		} 
		
	}
	
	static class SimpleHttpFactory implements HttpTransportFactory{
		public Transport getTransport(String serviceUrl, String account, String passcode) {
			return new SimpleHttpTransport(serviceUrl,account,passcode);
		}
	} 

	static class SimpleTcpFactory implements TcpTransportFactory{
		public Transport getTransport(InetSocketAddress address, String account, String passcode) {
			// getHostString avoids a reverse DNS lookup; the address becomes a "host:port" string.
			return new TcpTransport(address.getHostString()+":"+address.getPort(),account,passcode,8);
		}
	}

}
