/*
 * Tests a balancing invoker over two local hosts whose "who" method returns the host's name and
 * counts its calls. Weights 1 and 2 split 30 calls into 10 and 20, and calls still succeed on the
 * other host after one stops. A list holding only a non-HTTP URL gives no invoker.
 */
package com.norsato.tern.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;

import host.RemoteHost;

public class BalanceInvokerTest {

	/** A host whose "who" method answers its name and counts the calls. */
	static RemoteHost host(String name, AtomicInteger hits) throws Exception {
		// One method table serves callers both with and without auth, so any caller reaches "who".
		final Methods<Caller> methods = new Methods<>();
		methods.register(new Method<Caller>("who") {
			public Response execute(Request r, Caller caller) {
				hits.incrementAndGet();
				return new Response(r.id, name);
			}
		});
		final MapperSet ms = new SimpleMapperSet();
		RemoteHost host = new RemoteHost(0);
		host.mount("/svc", new RemoteSupport() {
			public MapperSet getMappers() {
				return ms;
			}

			public Methods<Caller> getAuthMethods() {
				return methods;
			}

			public Methods<Caller> getNotAuthMethods() {
				return methods;
			}
		});
		return host;
	}

	@Test
	public void weightsAndFailover() throws Exception {
		AtomicInteger a = new AtomicInteger(), b = new AtomicInteger();
		RemoteHost ha = host("A", a), hb = host("B", b);
		try {
			Invoker inv = BalanceInvoker.create(Arrays.asList(
					"http://127.0.0.1:" + ha.getPort() + "/svc;weight=1;connect_timeout=1",
					"http://127.0.0.1:" + hb.getPort() + "/svc;weight=2;connect_timeout=1"), new SimpleMapperSet());
			for (int i = 0; i < 30; i++) {
				inv.invoke(new Request(i + 1, "who"));
			}
			assertEquals(10, a.get());
			assertEquals(20, b.get());

			ha.stop();
			// After host A stops, every one of six calls must still be answered by B.
			for (int i = 0; i < 6; i++) {
				assertEquals("B", inv.invoke(new Request(i + 1, "who")).getResult());
			}
			assertNull(BalanceInvoker.create(Collections.singletonList("ftp://127.0.0.1/x"), null));
		} finally {
			hb.stop();
		}
	}
}
