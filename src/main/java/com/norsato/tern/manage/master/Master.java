/*
 * Central view over endpoints and their servers: lookups and filtered queries, removal, event
 * polling and informing, per-minute charts over a date range, and a single listener for server
 * alarms.
 */
package com.norsato.tern.manage.master;

import com.norsato.tern.ResultPage;
import com.norsato.tern.manage.Endpoint;
import com.norsato.tern.manage.Event;
import com.norsato.tern.manage.Server;

import java.util.Date;
import java.util.List;

/**
 * 主控：收集端点及其服务器的心跳，供查询、监控及图表
 */
public interface Master {

	/**
	 * 服务器异常的通知
	 */
	interface Listener {
		/**
		 * Callbacks for a server considered down, overloaded, or short of usable disk.
		 */
		void onDowntime(Server s);

		void onOverload(Server s);

		void onLowDiskUsable(Server s);
	}

	/**
	 * @return 原来的监听器
	 */
	Listener setListener(Listener listener);

	String getId();

	/**
	 * 移除端点
	 * 
	 * @return 被移除的端点，没有则为null
	 */
	Endpoint shutdown(String id);

	Event poll(String name, String group, int serverId, long timestamp, int timeout) throws InterruptedException;

	void inform(String id, long timestamp, String object);

	/**
	 * @param biz 为空则不限
	 * @param group 为空则不限
	 * @param serverId 为0则不限
	 */
	List<Endpoint> query(String biz, String group, int serverId);

	Endpoint getEndpoint(String id);

	Server getServer(String id);

	List<Server> getServers(String biz, String group);

	/**
	 * @param groupBy 组合方式，1--分钟级，2--天级，3--年级
	 */
	ResultPage<EndpointValue> getEndpointChart(String id, Date begin, Date end, int groupBy);

	/**
	 * @param groupBy 组合方式，1--分钟级，2--天级，3--年级
	 */
	ResultPage<ServerValue> getServerChart(int id, Date begin, Date end, int groupBy);

}
