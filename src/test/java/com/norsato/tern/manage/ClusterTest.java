package com.norsato.tern.manage;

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

	static void await(BooleanSupplier cond, String what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, what);
			Thread.sleep(20);
		}
	}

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
		ep.onFinish(ep.onBegin(), 5);
		assertNotNull(ep.heartbeat());

		assertEquals(1, master.getEndpoints(null, null, 0).size());
		assertNotNull(master.getServer(ServerShadow.getId(1)));
		List<Endpoint> found = s.query("biz", "g", 0);
		assertEquals(1, found.size());
		assertEquals("biz~g~01", found.get(0).getId());
		assertEquals(1, found.get(0).getLoad().ok.tpdc);
		assertEquals(0, s.query("other", null, 0).size());
		assertEquals(1, master.getEndpointChart("biz~g~01", null, null, 1).getCount());
		assertEquals(1, master.getServerChart(1, null, null, 1).getCount());

		ep.setDocking(false);
		await(() -> {
			master.scanOffline(1);
			return master.getEndpoint("biz~g~01") == null;
		}, "endpoint dropped");
	}
}
