/*
 * Defines how a Request is carried to a remote endpoint and answered, independent of protocol,
 * along with header names, timeouts and biz/device identity settings.
 */
package com.norsato.tern.remote;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理远程请求和应答,它不关心请求和应答的协议
 * 
 *
 */
public interface Transport {
	/**
	 * Interface constants are implicitly static and public, so implementations share this logger.
	 */
	static final Logger _Logger = LoggerFactory.getLogger(Transport.class);
	public static final String HEAD_SERVER = "Z-SVR";

	public static final String HEAD_VERSION = "Z-VER";

	public static final String HEAD_WEIGHT = "Z-WEIGHT";
	
	/** 负载率 */
	public static final String HEAD_LOAD_RATE = "Z-LR";
	/** 平均响应时间,ms表示 */
	public static final String HEAD_AVERAGE_RESPONSE_TIME = "Z-ART";
	/** 近期TPS */
	public static final String HEAD_TPS = "Z-TPS";
	
	/** 品牌属性 */
	public void setBiz(String biz);
	public String getBiz();
	public void setDeviceId(String deviceId);
	public String getDeviceId();
	
	/** 获取或设置网络连接超时时间(ms) */
	public void setConnectTimeout(int timeout);
	public int getConnectTimeout();
	
	public void setReadTimeout(int timeout);
	public int getReadTimeout();

	/**
	 * SimpleInvoker treats an IOException from here as a transport failure handed to
	 * Filter.onError.
	 */
	public Response post(Request request, Producer producer) throws IOException;
}
