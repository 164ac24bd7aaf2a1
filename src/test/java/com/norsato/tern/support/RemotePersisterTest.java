/*
 * Serves a hub persister over HTTP with RemoteHost and PersisterEndpoint, and reads it through a
 * ProxyPersister. The tests cover caching until expiry, paging, search, removal, and an offline
 * copy that still answers after the server has stopped. serve() stores u1 to u3 with names a, b
 * and c and mounts the endpoint at "/p". client() builds a proxy aimed at that port. stop() then
 * shuts down whatever a test left running.
 */
package com.norsato.tern.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.Inherited;
import com.norsato.tern.storage.StoragePersister;

import host.RemoteHost;

public class RemotePersisterTest {


	/** The proxy takes its VO's simple name: the ids it asks for carry it as their type. */
	@Inherited
	public static class User extends AbstractProxy<ProxyDi<DataHubTest.User>, DataHubTest.User> {
		public User(ProxyDi<DataHubTest.User> di, UniteId id) {
			super(di, id);
		}

		/**
		 * Reads the name from the value object behind the proxy.
		 */
		String name() {
			return getVo().name;
		}
	}

	@TempDir
	Path tmp;
	RemoteHost host;
	SimpleDataHub hub;

	@AfterEach
	void stop() {
		// The offline test stops the host itself and sets it to null, so it is not stopped twice.
		if (host != null)
			host.stop();
		if (hub != null)
			DataHubTest.shutdown(hub);
	}

	StoragePersister<DataHubTest.User> serve() throws Exception {
		hub = new SimpleDataHub(tmp.resolve("hub").toString(), "user");
		StoragePersister<DataHubTest.User> p = hub.createPersister(DataHubTest.User.class, (BusinessDi) null);
		for (String[] u : new String[][] { { "u1", "a" }, { "u2", "b" }, { "u3", "c" } }) {
			DataHubTest.User v = new DataHubTest.User(u[0], u[1]);
			p.update(v);
			p.flush(v);
		}
		// The client reads the port back from getPort() rather than using a fixed one.
		host = new RemoteHost(0);
		host.mount("/p", new PersisterEndpoint<DataHubTest.User>(p));
		return p;
	}

	ProxyPersister<User, DataHubTest.User> client() {
		ProxyPersister<User, DataHubTest.User> pp = new ProxyPersister<User, DataHubTest.User>(User.class,
				AnnotationMapper.getInstance(DataHubTest.User.class));
		// The read timeout is passed as a ";read_timeout=5" option on the service URL.
		pp.setServiceUrls(List.of("http://127.0.0.1:" + host.getPort() + "/p;read_timeout=5"));
		return pp;
	}

	static List<String> names(ResultPage<User> rp, int page) {
		List<String> ls = new ArrayList<String>();
		// Moves to the page and collects every name on it.
		rp.gotoPage(page);
		while (rp.hasNext())
			ls.add(rp.next().name());
		return ls;
	}

	@Test
	void proxyReadsCachesRemovesAndSearchesOverHttp() throws Exception {
		StoragePersister<DataHubTest.User> p = serve();
		ProxyPersister<User, DataHubTest.User> pp = client();
		User u1 = pp.get("u1");
		assertEquals("a", u1.name());

		DataHubTest.User changed = new DataHubTest.User("u1", "z");
		p.update(changed);
		p.flush(changed);
		// The server already has "z", but the proxy still returns its cached "a".
		assertEquals("a", pp.get("u1").name(), "within the expiry");
		// Expiring the id makes the next get fetch "z" from the server.
		pp.expire(u1.getPersistenceId());
		assertEquals("z", pp.get("u1").name());

		ResultPage<User> rp = pp.searchRange(null, null);
		rp.setPageSize(2);
		// With a page size of 2, the three users in key order split into "z", "b" and then "c".
		assertEquals(List.of("z", "b"), names(rp, 1));
		assertEquals(List.of("c"), names(rp, 2));
		assertEquals(3, names(pp.search(null, null), 1).size());
		assertTrue(pp.remove("u3"));
		assertNull(pp.get("u3"));
		// Search by time leaves the removed one out, on the server and through the proxy.
		assertEquals(2, p.search(null, null).getCount());
		// Sorted, because this search is by time and the test does not rely on its order.
		assertEquals(List.of("b", "z"), names(pp.search(null, null), 1).stream().sorted().toList());
	}

	@Test
	void offlineCopyServesWhenTheServerIsGone() throws Exception {
		serve();
		ProxyPersister<User, DataHubTest.User> pp = client();
		// The offline copy uses the hub's flusher and its own directory.
		pp.enableOffline(hub.getFlusher(), tmp.resolve("offline").toString());
		assertEquals("a", pp.get("u1").name());
		// cleanup() runs while the server is still up, so the copy of "u1" is written before the
		// server goes.
		pp.cleanup();
		host.stop();
		host = null;

		ProxyPersister<User, DataHubTest.User> again = new ProxyPersister<User, DataHubTest.User>(User.class, AnnotationMapper.getInstance(DataHubTest.User.class));
		// Port 1 with a one-second connect timeout is not the served endpoint. The read of "u1"
		// must therefore come from the offline directory shared with the first proxy.
		again.setServiceUrls(List.of("http://127.0.0.1:1/p;connect_timeout=1"));
		again.enableOffline(hub.getFlusher(), tmp.resolve("offline").toString());
		assertEquals("a", again.get("u1").name());
	}
}
