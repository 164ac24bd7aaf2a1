/*
 * Tests a master together with its servers and endpoints over HTTP. A host is started on first use
 * and mounts a local master, and servers report to it through a URL with a read timeout. Endpoints
 * count calls through onBegin and onFinish, and their heartbeats carry the load and the server to
 * the master, which lists, queries, charts and drops them. Conditions that become true in the
 * background are polled for up to 15 seconds, and the host and master are stopped after each test
 * if they were started.
 */
package com.norsato.tern.manage;

import com.norsato.tern.Poll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.manage.endpoint.SimpleEndpoint;
import com.norsato.tern.manage.endpoint.SimpleServer;
import com.norsato.tern.manage.master.impl.MasterLocal;
import com.norsato.tern.manage.master.impl.ServerShadow;
import com.norsato.tern.support.DataHubTest;
import com.norsato.tern.support.SimpleDataHub;
import com.norsato.tern.util.BackgroundExecutor;

import host.RemoteHost;

public class ClusterTest {

	@TempDir
	Path tmp;
	RemoteHost host;
	MasterLocal master;

	@AfterEach
	void stop() {
		if (host != null)
			host.stop();
		if (master != null)
			master.destroy();
	}

	/**
	 * Polls the condition for up to 15000 ms and uses the text as the failure message.
	 */
	static void await(BooleanSupplier cond, String what) throws InterruptedException {
		Poll.until(15000, cond, () -> what);
	}

	/**
	 * The first call starts master 1 and the host it is mounted on; every server built afterwards
	 * points at that same master.
	 */
	SimpleServer server(int id) throws Exception {
		if (host == null) {
			master = new MasterLocal(1);
			host = new RemoteHost(0);
			host.mount("/m", master);
		}
		SimpleServer s = new SimpleServer(id);
		s.setServiceUrls(List.of("http://127.0.0.1:" + host.getPort() + "/m;read_timeout=5"));
		return s;
	}

	@Test
	void masterListsQueriesChartsAndDropsAnEndpoint() throws Exception {
		SimpleServer s = server(1);
		SimpleDataHub hub = new SimpleDataHub(tmp.resolve("hub").toString(), "");
		hub.setLabelSetHub(new LabelSetHub(tmp.resolve("ls").toString() + "/"));
		master.setDataHub(hub);
		SimpleEndpoint ep = new SimpleEndpoint("biz", "g", s);
		ep.setDocking(true);
		// One begin and finish pair is the single call that the query later finds in the load.
		ep.onFinish(ep.onBegin(), 5);
		assertNotNull(ep.heartbeat());

		assertEquals(1, master.getEndpoints(null, null, 0).size());
		assertNotNull(master.getServer(ServerShadow.getId(1)));
		List<Endpoint> found = s.query("biz", "g", 0);
		assertEquals(1, found.size());
		// The endpoint id is expected as biz, group and a server part joined by tildes.
		assertEquals("biz~g~01", found.get(0).getId());
		assertEquals(1, found.get(0).getLoad().ok.tpdc);
		assertEquals(0, s.query("other", null, 0).size());
		assertEquals(1, master.getEndpointChart("biz~g~01", null, null, 1).getCount());
		assertEquals(1, master.getServerChart(1, null, null, 1).getCount());

		// Once undocked the endpoint no longer reports, so the poll rescans for offline endpoints
		// until this one is dropped.
		ep.setDocking(false);
		await(() -> {
			master.scanOffline(1);
			return master.getEndpoint("biz~g~01") == null;
		}, "endpoint dropped");
		DataHubTest.shutdown(hub);
	}

	/** A replaced executor keeps the heartbeat interval; the server heartbeat reaches the master in ms. */
	@Test
	void heartbeatTaskKeepsItsIntervalAndSendsMillis() throws Exception {
		SimpleServer s = server(2);
		// Setting the interval between two executor replacements checks that the second
		// replacement keeps the interval of 1.
		s.setTaskExecutor(new BackgroundExecutor(1, 2));
		s.setInterval(1);
		s.setTaskExecutor(new BackgroundExecutor(1, 2));
		SimpleEndpoint ep = new SimpleEndpoint("biz", "t", s);
		ep.setDocking(true);
		await(() -> {
			ep.onFinish(ep.onBegin(), 1);
			ServerShadow svr = master.getServer(ServerShadow.getId(2));
			// The loop keeps making calls until the master holds the server with a nonzero
			// heartbeat.
			return svr != null && svr.getVo().heartbeat != 0;
		}, "server heartbeat from the task");
		long hb = master.getServer(ServerShadow.getId(2)).getVo().heartbeat;
		s.setInterval(0);
		// A heartbeat in seconds would be about a thousandth of the current time in milliseconds,
		// so being within a minute of now shows it is in milliseconds.
		assertTrue(Math.abs(System.currentTimeMillis() - hb) < 60000, "heartbeat " + hb);
	}

	/** Ids of 256 and more keep the server info and version of their endpoints. */
	@Test
	void serverIdAboveOneByte() throws Exception {
		SimpleServer s = server(300);
		s.setVersion("v9");
		SimpleEndpoint ep = new SimpleEndpoint("biz", "w", s);
		ep.setDocking(true);
		ep.heartbeat();
		assertNotNull(master.getServer(ServerShadow.getId(300)));
		assertEquals(1, s.query("biz", "w", 300).size());
		// This endpoint is built with a number, then given the server, and takes its version from
		// that server.
		SimpleEndpoint other = new SimpleEndpoint("biz", "v", 0x2c);
		other.setServer(s);
		assertEquals("v9", other.getVersion());
	}

	/** getServers keeps only the servers of endpoints in the given biz and group. */
	@Test
	void getServersFiltersByBizAndGroup() throws Exception {
		new SimpleEndpoint("a", "g", server(1)).heartbeat();
		new SimpleEndpoint("b", "g", server(2)).heartbeat();
		// With no filter both servers are listed; biz "b" keeps only server 2, and a group that no
		// endpoint has keeps none.
		assertEquals(2, master.getServers(null, null).size());
		List<Server> ls = master.getServers("b", "g");
		assertEquals(1, ls.size());
		assertEquals(2, ls.get(0).getId());
		assertEquals(0, master.getServers("a", "x").size());
	}

	/** Concurrent calls are all counted. */
	@Test
	void concurrentCallsAreAllCounted() throws Exception {
		// Four threads make 50000 calls each; every call must be counted, 200000 in all, and art
		// must come out as 2, the value every finish passes.
		SimpleEndpoint ep = new SimpleEndpoint("biz", "c", 1);
		Thread[] ts = new Thread[4];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = new Thread(() -> {
				for (int n = 0; n < 50000; n++)
					ep.onFinish(ep.onBegin(), 2);
			});
			ts[i].start();
		}
		for (Thread t : ts)
			t.join();
		assertEquals(200000, ep.getLoad().ok.tpdc);
		assertEquals(2, ep.getLoad().art);
	}

	/**
	 * Looks for a live thread with exactly this name among all threads of the JVM.
	 */
	static boolean running(String name) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> name.equals(t.getName()));
	}

	/** An interval of 0 ends the master's background task; a later interval starts it again. */
	@Test
	void zeroIntervalEndsTheMasterTask() throws Exception {
		master = new MasterLocal(9);
		// The master's background task runs in a thread named "master-" plus the master's id,
		// which lets the test watch it start and end.
		String name = "master-" + master.getId();
		master.setInterval(1);
		await(() -> running(name), "task started");
		master.setInterval(0);
		await(() -> !running(name), "task ended");
		master.setInterval(1);
		await(() -> running(name), "task started again");
	}
}
