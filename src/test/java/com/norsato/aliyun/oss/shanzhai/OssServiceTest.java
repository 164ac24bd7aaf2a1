/*
 * Drives one OSS service over raw HTTP through the JDK HttpClient, with a fresh server in a
 * temporary directory for each test and requests built by call. One long test checks versioned
 * writes, reads, copies, paged listings, event long-polls, the account page and deletion. Each
 * step relies on the objects the earlier steps left behind, so the order of the calls matters.
 */
package com.norsato.aliyun.oss.shanzhai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.OssServer;
import com.norsato.tern.util.Misc;

public class OssServiceTest {
	@TempDir
	Path dir;
	OssServer server;
	String base;
	final HttpClient http = HttpClient.newHttpClient();

	@BeforeEach
	void start() throws Exception {
		server = new OssServer(dir);
		base = server.url();
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * Builds a request on the server's base URL with a 30 s timeout. A null body sends no body,
	 * and headers are name and value pairs flattened in order. The length check keeps an empty
	 * array away from headers, which takes pairs.
	 */
	HttpResponse<String> call(String verb, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30))
				.method(verb, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (headers.length > 0) {
			b.headers(headers);
		}
		return http.send(b.build(), BodyHandlers.ofString());
	}

	/**
	 * URL-decodes the version the service reported in x-oss-meta-ver so it can be sent back as a
	 * header or a ver query value; a missing header passes null to decodeUrl.
	 */
	String ver(HttpResponse<?> r) {
		return Misc.decodeUrl(r.headers().firstValue("x-oss-meta-ver").orElse(null));
	}

	@Test
	void objectsVersionsListingsEventsAccount() throws Exception {
		HttpResponse<String> r = call("PUT", "v1/ns/a", "hello");
		assertEquals(200, r.statusCode());
		String v1 = ver(r);
		// Sending the current version makes the write conditional: it succeeds once, and the same
		// now-old version is then expected to be refused with 409.
		r = call("PUT", "v1/ns/a", "hello2", "x-oss-meta-ver", v1);
		assertEquals(200, r.statusCode());
		assertEquals(409, call("PUT", "v1/ns/a", "stale", "x-oss-meta-ver", v1).statusCode());
		assertEquals("hello2", call("GET", "v1/ns/a", null).body());
		// The ver query reads the older version, which still holds the first body.
		assertEquals("hello", call("GET", "v1/ns/a?ver=" + v1, null).body());
		r = call("HEAD", "v1/ns/a", null);
		assertEquals(200, r.statusCode());
		// hello2 is 6 bytes, so the length header reports 6.
		assertEquals("6", r.headers().firstValue("x-oss-meta-len").get());
		// copy onto itself only renames
		r = call("PUT", "v1/ns/a", null, "x-oss-copy-source", "/oss/v1/ns/a", "x-oss-meta-name", "nm");
		assertEquals(200, r.statusCode());
		r = call("GET", "v1/ns/a", null);
		assertEquals("hello2", r.body());
		assertEquals("nm", r.headers().firstValue("x-oss-meta-name").get());
		// an empty body stores an empty object
		assertEquals(200, call("PUT", "v1/ns/b", null).statusCode());
		assertEquals(200, call("PUT", "v1/ns/c", "c").statusCode());

		// the second page of every listing, marked as truncated on the first
		r = call("GET", "v1/ns/?MaxKeys=2", null);
		// With keys a, b and c and MaxKeys=2, the first page holds a and b, so the next marker is
		// ns/b.
		assertTrue(r.body().contains("<IsTruncated>True</IsTruncated>"), r.body());
		assertTrue(r.body().contains("<NextMarker>ns/b</NextMarker>"), r.body());
		r = call("GET", "v1/ns/?MaxKeys=2&Page=2", null);
		assertTrue(r.body().contains("<Key>ns/c</Key>") && !r.body().contains("ns/a"), r.body());
		// The search starts at b with one key per page, so page 2 holds c at position 1, with b at
		// position 0.
		r = call("GET", "v1/ns/?op=searchRange&first=b&MaxKeys=1&Page=2&format=application/json", null);
		assertTrue(r.body().contains("\"key\":\"c\"") && r.body().contains("\"position\":1"), r.body());
		// A begin time far in the past counts all three keys; page 2 with two per page starts at
		// position 2.
		r = call("GET", "v1/ns/?op=searchLately&begin=20000101000000000&MaxKeys=2&Page=2", null);
		assertTrue(r.body().contains("<Count>3</Count>") && r.body().contains("<Position>2</Position>"), r.body());
		r = call("GET", "v1/ns/?op=synclately&lately=20000101000000000", null);
		assertTrue(r.body().contains("<Key>a</Key>") && r.body().contains("<Key>c</Key>"), r.body());
		r = call("GET", "v1/ns/a?op=versions&format=application/json", null);
		assertTrue(r.body().contains("\"count\":3"), r.body()); // the rename made a version too

		// a long-poll answers once another thread writes, and answers 204 at its timeout
		long now = System.currentTimeMillis();
		// Sent asynchronously so this thread can write while the request waits; the timestamp is
		// the current time and storages narrows the poll to ns.
		CompletableFuture<HttpResponse<String>> poll = http.sendAsync(HttpRequest
				.newBuilder(URI.create(base + "~events?timeout=20&storages=ns&format=application/json&timestamp=" + now))
				.build(), BodyHandlers.ofString());
		// The pause gives the poll time to reach the server before the write that should end it.
		Thread.sleep(200);
		assertEquals(200, call("PUT", "v1/ns/d", "d").statusCode());
		r = poll.get();
		assertEquals(200, r.statusCode());
		// The event key joins catalog and id with a dot, giving ns.d.
		assertTrue(r.body().contains("\"key\":\"ns.d\""), r.body());
		long t = System.currentTimeMillis();
		// No write follows, so this poll is expected to end with 204 when its timeout passes, well
		// inside the 10 s bound checked below.
		r = call("GET", "~events?timeout=2&timestamp=" + System.currentTimeMillis(), null);
		assertEquals(204, r.statusCode());
		assertTrue(System.currentTimeMillis() - t < 10000);

		r = call("GET", "~account", null);
		assertTrue(r.body().startsWith("<AccountResult><Account><NodeId>"), r.body());
		// After the delete, a plain read of a is expected to give 404.
		assertEquals(200, call("DELETE", "v1/ns/a", null).statusCode());
		r = call("GET", "v1/ns/a", null);
		assertEquals(404, r.statusCode(), r.headers() + r.body());
	}
}
