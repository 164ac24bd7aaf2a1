/*
 * Tests a selector-based socket server using an echo subclass and pooled clients on the loopback
 * address. A listener thread runs listening. The tests check that a selector wakeup does not stop
 * it, that stop ends both the listener and the connector pin's thread, and that a second
 * initialize ends the first listener while the new channel serves. They also check that a pin set
 * beforehand is kept. Clients take a connection, send, return it to the pool and wait on a bounded
 * queue for the reply.
 */
package com.norsato.tern.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.norsato.tern.Poll;

public class SocketServerTest {

	/** Answers every message with what it received. */
	static class EchoServer extends SocketServer {
		int port() {
			// Reads the port that initialize bound, which is needed because the tests ask for port
			// 0.
			return m_ServerChannel.socket().getLocalPort();
		}

		void wakeup() {
			m_Selector.wakeup();
		}

		@Override
		protected Connector newConnector(Socket s) {
			return new Connector(s) {
				@Override
				protected boolean onReceive(ByteBuffer in) throws IOException {
					// Flip makes the received bytes readable before they are sent back unchanged.
					in.flip();
					send(in);
					return true;
				}
			};
		}
	}

	static class Client extends SocketClient<Connector> {
		final int port;
		/**
		 * Holds up to 10 replies; add throws if the queue is full, which the few pings here never
		 * reach.
		 */
		final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

		Client(int port) {
			super(2);
			this.port = port;
		}

		@Override
		protected Connector newConnector(Socket socket) {
			return new Connector(socket) {
				@Override
				protected boolean onReceive(ByteBuffer in) {
					in.flip();
					// Decodes the reply as UTF-8, the same charset ping uses to encode it.
					received.add(StandardCharsets.UTF_8.decode(in).toString());
					return true;
				}
			};
		}

		@Override
		protected SocketAddress getAddress() {
			return new InetSocketAddress("127.0.0.1", port);
		}
	}

	static Thread listen(SocketServer server) {
		// listening blocks, so it runs on its own thread, which the test joins after stop.
		Thread t = new Thread(server::listening);
		t.start();
		return t;
	}

	static String ping(Client client, String text) throws Exception {
		Connector c = client.getConnection();
		c.send(text.getBytes(StandardCharsets.UTF_8));
		// The connection goes back to the pool before the wait; the reply reaches the queue
		// through onReceive, and null is returned if none arrives within 2 seconds.
		client.freeConnection(c);
		return client.received.poll(2, TimeUnit.SECONDS);
	}

	@Test
	public void echoAndStop() throws Exception {
		EchoServer server = new EchoServer();
		server.initialize(0, "127.0.0.1");
		Thread t = listen(server);
		Client client = new Client(server.port()), other = new Client(server.port());
		try {
			assertEquals("ping", ping(client, "ping"));
			// A wakeup of the selector is not a stop: new connections are still accepted.
			server.wakeup();
			assertEquals("pong", ping(other, "pong"));
		} finally {
			client.close();
			other.close();
			server.stop();
		}
		t.join(2000);
		// The listener must have ended within the 2-second join that follows stop.
		assertFalse(t.isAlive());
	}

	@Test
	public void stopEndsAnIdlePin() throws Exception {
		EchoServer server = new EchoServer();
		server.initialize(0, "127.0.0.1");
		// The pin's thread name is read before listening, so after stop the test can check that no
		// thread of that name still runs.
		String pin = server.getConnectorPin().getName();
		Thread t = listen(server);
		Poll.until(2000, server::isListening, () -> "not listening");
		server.stop();
		t.join(2000);
		assertFalse(t.isAlive());
		BooleanSupplier pinRuns = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(th -> th.getName().equals(pin));
		Poll.until(2000, () -> !pinRuns.getAsBoolean(), () -> "pin thread still runs");
	}

	@Test
	public void initializeAgainWhileListening() throws Exception {
		EchoServer server = new EchoServer();
		server.initialize(0, "127.0.0.1");
		Thread t = listen(server);
		Poll.until(2000, server::isListening, () -> "not listening");
		// Initializing again while listening ends the first listener thread.
		server.initialize(0, "127.0.0.1");
		t.join(2000);
		assertFalse(t.isAlive());
		// The first listener has ended; the second channel still serves.
		Thread t2 = listen(server);
		Client client = new Client(server.port());
		try {
			assertEquals("ping", ping(client, "ping"));
		} finally {
			client.close();
			server.stop();
		}
		t2.join(2000);
		assertFalse(t2.isAlive());
	}

	@Test
	public void pinSetBeforeInitializeIsKept() throws Exception {
		ConnectorPin pin = new ConnectorPin("custom-pin");
		EchoServer server = new EchoServer();
		// The field is set directly before initialize, which must keep this pin instead of making
		// its own.
		server.m_ConnectorPin = pin;
		try {
			server.initialize(0, "127.0.0.1");
			assertSame(pin, server.getConnectorPin());
		} finally {
			server.stop();
		}
	}
}
