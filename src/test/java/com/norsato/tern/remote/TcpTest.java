/*
 * Runs the TCP remote-call stack end to end on the loopback address. A helper builds a Server that
 * answers a single method, "len", and accepts only the passcode "pw", starts it on a daemon thread
 * and returns once it listens. Each call test then goes through a SimpleInvoker over a TCP
 * transport. Other tests cover an executor that refuses every task, a Connection subclass fed raw
 * bytes to check that a package split across reads is put back together, and a server whose first
 * run fails to bind and which is then run again. Every test that starts a server stops it in a
 * finally block.
 */
package com.norsato.tern.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

import com.norsato.tern.Poll;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.ext.TcpTransport;
import com.norsato.tern.remote.net.Connection;
import com.norsato.tern.remote.net.ConnectionOnServer;
import com.norsato.tern.remote.net.Server;

public class TcpTest {

	/**
	 * Binding port 0 lets the system pick an unused port; the socket is closed again, so the
	 * number is free only at the moment it is returned.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Serves "len", which answers the length of its text, to account "app" with passcode "pw". */
	static Server<Caller> server(int port, Executor executor) throws Exception {
		Methods<Caller> methods = new Methods<>();
		methods.register(new Method<Caller>("len") {
			public Response execute(Request r, Caller caller) {
				return new Response(r.id, r.getParameterString("text").length());
			}
		});
		Server<Caller> server = new Server<Caller>(methods, new SimpleMapperSet(), executor) {
			public boolean auth(ConnectionOnServer conn, String account, String salt, String sign) {
				// A login passes only when the client's sign equals the one computed from the
				// account, the fixed passcode "pw" and the salt; the account name itself is never
				// compared.
				return Connection.signAuth(account, "pw", salt).equals(sign);
			}
		};
		server.setAddress("127.0.0.1");
		server.setPort(port);
		listen(server);
		return server;
	}

	/** Runs the server in a daemon thread until it listens. */
	static Thread listen(Server<Caller> server) throws Exception {
		Thread t = new Thread(() -> {
			try {
				server.run();
			} catch (Exception e) {
				// Wrapping the exception unchecked lets it end the thread, since a Runnable cannot
				// throw a checked exception.
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread does not keep the JVM alive if a test leaves the server running.
		t.setDaemon(true);
		t.start();
		// Waiting for isListening means a caller can connect as soon as this returns.
		Poll.until(5000, server::isListening, () -> "not listening");
		return t;
	}

	@Test
	public void callOverTcp() throws Exception {
		int port = freePort();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Server<Caller> server = server(port, pool);
		try {
			Transport tp = TransportFactory.getTransport(new InetSocketAddress("127.0.0.1", port), "app", "pw");
			SimpleInvoker inv = new SimpleInvoker(tp, new SimpleMapperSet());
			assertEquals(5, inv.invoke("len", Parameter.valueOf("text", "hello")).getResultInt());
			// Over 16 KiB the request takes the deflate path.
			assertEquals(40000, inv.invoke("len", Parameter.valueOf("text", "x".repeat(40000))).getResultInt());

			// Uses the same account with the passcode "guess", so the server's sign comparison
			// fails and the call surfaces as InvokeException.
			SimpleInvoker wrong = new SimpleInvoker(new TcpTransport("127.0.0.1:" + port, "app", "guess", 1), new SimpleMapperSet());
			assertThrows(InvokeException.class, () -> wrong.invoke("len", Parameter.valueOf("text", "x")));
		} finally {
			server.stop();
			pool.shutdown();
		}
	}

	@Test
	public void rejectedRequestsAnswerBusy() throws Exception {
		int port = freePort();
		// The executor throws on every task, so "len" never runs. The second call checks that one
		// rejection still leaves the invoker able to call again.
		Server<Caller> server = server(port, r -> {
			throw new RejectedExecutionException("full");
		});
		try {
			SimpleInvoker inv = new SimpleInvoker(new TcpTransport("127.0.0.1:" + port, "app", "pw", 1), new SimpleMapperSet());
			assertThrows(BusyException.class, () -> inv.invoke("len", Parameter.valueOf("text", "a")));
			assertThrows(BusyException.class, () -> inv.invoke("len", Parameter.valueOf("text", "b")));
		} finally {
			server.stop();
		}
	}

	/** Takes packages from bytes handed in, as if read from a socket. */
	static class Reader extends Connection {
		String salt;

		Reader() {
			// No socket is given, so the only input is what feed puts in the 64-byte buffer; a
			// test's bytes must fit in it.
			super(null);
			m_ReadBuffer = ByteBuffer.allocate(64);
		}

		void feed(int... bytes) throws IOException {
			for (int b : bytes)
				m_ReadBuffer.put((byte) b);
			// The test relies on onReceive keeping an incomplete package in the buffer until the
			// next feed completes it.
			onReceive(m_ReadBuffer);
		}

		@Override
		public OutputStream openRequest(byte markType) {
			// The reader never writes, so it opens no request stream.
			return null;
		}

		@Override
		protected void onChallenge(String salt) {
			this.salt = salt;
		}
	}

	@Test
	public void emptyPackageWhoseChecksumArrivesLater() throws Exception {
		Reader r = new Reader();
		// An empty pass package: mark and length in one read, its checksum (0 for no bytes) in the next.
		r.feed('P', 0, 0, 0, 0);
		// The first four zeros finish the empty pass package. The next package, 'C' with length 2,
		// carries the salt "ab" and four checksum bytes.
		r.feed(0, 0, 0, 0, 'C', 0, 0, 0, 2, 'a', 'b', 0x9e, 0x83, 0x48, 0x6d);
		assertTrue(r.isLogined());
		assertEquals("ab", r.salt);
	}

	@Test
	public void runAgainAfterThePortWasBusy() throws Exception {
		int port = freePort();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Server<Caller> server;
		// Holding the port on the same address makes the server's first run fail with IOException.
		try (ServerSocket busy = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			server = new Server<Caller>(new Methods<>(), new SimpleMapperSet(), pool) {
				public boolean auth(ConnectionOnServer conn, String account, String salt, String sign) {
					return false;
				}
			};
			server.setAddress("127.0.0.1");
			server.setPort(port);
			assertThrows(IOException.class, server::run);
		}
		Thread t;
		try {
			// The same Server object is run again once the port is released, so it must stay
			// usable after a failed bind.
			t = listen(server);
		} finally {
			server.stop();
			pool.shutdown();
		}
		// After stop, run must return within 2000 ms and end the thread.
		t.join(2000);
		assertFalse(t.isAlive());
	}
}
