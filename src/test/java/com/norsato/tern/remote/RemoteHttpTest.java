/*
 * Tests calls to a remote support mounted on a local HTTP host, made by a simple invoker both
 * synchronously and with a completion callback. The support has an "add" method open to every
 * caller and a "point" method for signed callers only, whose result is a mapped Point. The tests
 * cover gzip of posted bodies, async failure after the host stops, signing through a signer that
 * lists accounts, and the invoker's main method. Each test starts its host through url, and the
 * host is stopped after each test.
 */
package com.norsato.tern.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.norsato.tern.MapperSet;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.exception.UnavailableException;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.exception.ConnectException;
import com.norsato.tern.remote.ext.SimpleSigner;
import com.norsato.tern.util.Completion;

import host.RemoteHost;

public class RemoteHttpTest {

	/**
	 * Result type of "point"; mappers registers it so that a response can be turned back into a
	 * Point.
	 */
	public static class Point {
		@Resource
		int x;
		@Resource
		String label;
	}

	static MapperSet mappers() {
		SimpleMapperSet ms = new SimpleMapperSet();
		ms.regsiter(AnnotationMapper.getInstance(Point.class), Point.class);
		return ms;
	}

	/** A support with "add" (for everybody) and "point" (signed callers only). */
	static RemoteSupport support() {
		final MapperSet ms = mappers();
		final Methods<Caller> open = new Methods<>(), auth = new Methods<>();
		Method<Caller> add = new Method<Caller>("add") {
			public Response execute(Request r, Caller caller) {
				// Returns the parameter plus one, so 41 gives 42.
				return new Response(r.id, r.getParameterInt("a") + 1);
			}
		};
		open.register(add);
		auth.register(add);
		auth.register(new Method<Caller>("point") {
			public Response execute(Request r, Caller caller) {
				Point p = new Point();
				p.x = r.getParameterInt("x");
				// The label has a non-ASCII character, so the check on it needs the text to come
				// back unchanged.
				p.label = "点" + p.x;
				return new Response(r.id, p);
			}
		});
		return new RemoteSupport() {
			public MapperSet getMappers() {
				return ms;
			}

			public Methods<Caller> getAuthMethods() {
				return auth;
			}

			public Methods<Caller> getNotAuthMethods() {
				return open;
			}
		};
	}

	RemoteHost host;

	String url() throws Exception {
		// Binds a new host on a free port and mounts the support at /svc; the field keeps the host
		// so that it can be stopped after the test.
		host = new RemoteHost(0);
		host.mount("/svc", support());
		return "http://127.0.0.1:" + host.getPort() + "/svc";
	}

	@AfterEach
	public void stop() {
		host.stop();
	}

	/**
	 * Completes the future with the result on success and with the exception on failure, so the
	 * tests tell the two apart by type.
	 */
	static <R> Completion<R, Void> completion(CompletableFuture<Object> f) {
		return new Completion<R, Void>() {
			public boolean completed(R result) {
				return f.complete(result);
			}

			public boolean failed(Exception e) {
				return f.complete(e);
			}

			public Void getParameter() {
				return null;
			}
		};
	}

	@Test
	public void callOverHttp() throws Exception {
		SimpleInvoker inv = new SimpleInvoker(url() + ";gzip_post=true;gzip_post_min=10", mappers());
		assertEquals(42, inv.invoke("add", Parameter.valueOf("a", 41)).getResultInt());
		Point p = inv.invoke("point", Parameter.valueOf("x", 7)).getResult();
		assertEquals(7, p.x);
		assertEquals("点7", p.label);
		// An unknown method comes back as an error status, not as an exception.
		assertEquals(Response.ERROR_UNKNOWN_METHOD, inv.invoke("nothing").status);

		CompletableFuture<Object> done = new CompletableFuture<>();
		inv.invoke(inv.createRequest("add", Parameter.valueOf("a", 1)), completion(done));
		assertEquals(2, ((Response) done.get(2, TimeUnit.SECONDS)).getResultInt());
	}

	@Test
	public void asyncFailureReachesCompletion() throws Exception {
		url();
		// The host is stopped before the call, so its port refuses the connection, and the failure
		// must reach the completion as a ConnectException within 3 seconds.
		host.stop();
		SimpleInvoker inv = new SimpleInvoker("http://127.0.0.1:" + host.getPort() + "/svc;connect_timeout=1", mappers());
		CompletableFuture<Object> done = new CompletableFuture<>();
		inv.invoke(inv.createRequest("add", Parameter.valueOf("a", 1)), completion(done));
		assertTrue(done.get(3, TimeUnit.SECONDS) instanceof ConnectException);
	}

	@Test
	public void signedCalls() throws Exception {
		String url = url();
		// The signer gets one account per line, written as account, colon, passcode.
		host.setSigner(new SimpleSigner("alice:secret\nb:pw\n"));
		// Unsigned callers reach only the open methods.
		SimpleInvoker anonymous = new SimpleInvoker(url, mappers());
		assertEquals(2, anonymous.invoke("add", Parameter.valueOf("a", 1)).getResultInt());
		assertEquals(Response.ERROR_UNKNOWN_METHOD, anonymous.invoke("point", Parameter.valueOf("x", 1)).status);
		// A signed caller reaches the auth methods; one-letter accounts count too.
		SimpleInvoker alice = new SimpleInvoker(url + ";account=alice;passcode=secret", mappers());
		assertEquals(3, alice.invoke("point", Parameter.valueOf("x", 3)).<Point> getResult().x);
		SimpleInvoker b = new SimpleInvoker(url + ";account=b;passcode=pw", mappers());
		assertEquals(4, b.invoke("point", Parameter.valueOf("x", 4)).<Point> getResult().x);
		// A wrong passcode gets the unavailable answer.
		SimpleInvoker wrong = new SimpleInvoker(url + ";account=alice;passcode=guess", mappers());
		// A wrong passcode makes invoke throw instead of returning an error status.
		assertThrows(UnavailableException.class, () -> wrong.invoke("point", Parameter.valueOf("x", 1)));
	}

	@Test
	public void mainPostsToTheGivenUrl() throws Exception {
		String url = url();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured as UTF-8, and the original stream is restored in finally even if main
		// throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SimpleInvoker.main(new String[] { url });
		} finally {
			System.setOut(out);
		}
		// Main given only a URL is expected to print text containing "searchPlace"; the printed
		// output serves as the failure message.
		assertTrue(buf.toString("UTF-8").contains("searchPlace"), buf.toString("UTF-8"));
	}
}
