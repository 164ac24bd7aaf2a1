/*
 * Tests the OSS client against live servers. One test covers conditional puts, versioned reads,
 * copies, paged searches, event polls and deletion through OssApiExt. The other checks that
 * HaOssApiExt, given several prefix URLs split by semicolons, reads from the first node and moves
 * to the next when a node is stopped or never answers.
 */
package com.norsato.aliyun.oss.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.aliyun.oss.OssServer;
import com.norsato.aliyun.oss.OssVersionConflictException;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.restful.RestfulSupport;
import com.norsato.tern.storage.ext.SimpleSyncEntity;

import host.RemoteHost;

public class OssApiExtTest {
	@TempDir
	Path dir;

	/**
	 * Puts the text as UTF-8 into the client's bucket with any extra headers on the object, and
	 * returns the object the client hands back, whose version later calls use.
	 */
	static OssObject put(OssApiExt api, String id, String text, StringPair... headers) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return api.putObject(new OssObject(api.getBucket(), id, headers), b, 0, b.length, 0);
	}

	static String read(OssObject o) throws Exception {
		try (InputStream in = o.getContent()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void objectsListingsVersionsEvents() throws Exception {
		try (OssServer s = new OssServer(dir)) {
			OssApiExt api = s.api();
			String v1 = put(api, "v1/ns/a", "hello").getVersion();
			put(api, "v1/ns/a", "hello2", StringPair.valueOf("x-oss-meta-ver", v1));
			// A write carrying a version that is no longer current surfaces as
			// OssVersionConflictException.
			assertThrows(OssVersionConflictException.class,
					() -> put(api, "v1/ns/a", "stale", StringPair.valueOf("x-oss-meta-ver", v1)));
			assertEquals("hello2", read(api.getObject(api.getBucket(), "v1/ns/a")));
			assertEquals("hello", read(api.getObject(api.getBucket(), "v1/ns/a", v1)));
			OssObject head = api.headObject(api.getBucket(), "v1/ns/a");
			assertEquals("6", head.getHeader("x-oss-meta-len"));
			assertEquals(head.getVersion(), api.copyObject(head, head).getVersion()); // a response's headers reused
			api.copyObject(head, new OssObject(api.getBucket(), "v1/ns/a", StringPair.valueOf("x-oss-meta-name", "名 1")));
			// The non-ASCII name comes back through the headers unchanged.
			assertEquals("名 1", api.headObject(api.getBucket(), "v1/ns/a").getHeader("x-oss-meta-name"));
			put(api, "v1/ns/b", "b");
			put(api, "v1/ns/c", "c");

			// A page size of 2 spreads the three keys over two pages, so the loop must walk every
			// page to collect all of them.
			api.setDefaultPageSize(2);
			List<String> keys = new ArrayList<>();
			ResultPage<String> rp = api.searchRange("v1/ns/", null, null);
			rp.setPageSize(2);
			// The loop runs while gotoPage accepts the next page number.
			for (int p = 1; rp.gotoPage(p); p++) {
				rp.forEach(keys::add);
			}
			assertEquals(List.of("ns/a", "ns/b", "ns/c"), keys);
			assertEquals(3, api.searchLately("v1/ns/", new Date(0), null).getCount());
			assertEquals(3, api.syncLately("v1/ns/", new Date(0)).size());
			// Three versions: the two puts and the copy that set a name.
			assertEquals(3, api.getVersions("v1/ns/a").getCount());

			long now = System.currentTimeMillis();
			// getEvents blocks, so it runs on another thread while this one writes d.
			CompletableFuture<List<SimpleSyncEntity>> poll = CompletableFuture
					.supplyAsync(() -> {
						try {
							return api.getEvents("ns", now, 20000);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
			Thread.sleep(200);
			put(api, "v1/ns/d", "d");
			// Only the first event is checked; its id is d.
			assertEquals("d", poll.get().get(0).getKey().getId());

			assertTrue(api.deleteObject(api.getBucket(), "v1/ns/a"));
			assertNull(api.getObject(api.getBucket(), "v1/ns/a"));
		}
	}

	@Test
	void haReadsFromAnotherNode() throws Exception {
		try (OssServer s1 = new OssServer(dir.resolve("1")); OssServer s2 = new OssServer(dir.resolve("2"))) {
			put(s1.api(), "v1/ns/a", "one");
			put(s2.api(), "v1/ns/a", "two");
			HaOssApiExt ha = new HaOssApiExt();
			ha.setPrefixUrl(s1.url() + ";" + s2.url());
			// The two nodes hold different bodies for the same key, so the body shows which node
			// answered: one means s1.
			assertEquals("one", read(ha.getObject(null, "v1/ns/a")));
			// calls not passed to a node go to the first one
			assertEquals(1, ha.syncLately("v1/ns/", null).size());
			// With s1 stopped, the same read is expected to come from s2.
			s1.host.stop();
			assertEquals("two", read(ha.getObject(null, "v1/ns/a")));

			RemoteHost silent = new RemoteHost(0); // accepts and never answers
			// Returning STATUS_ASYNC with no reply leaves each request waiting, so only the 2 s
			// read timeout set below ends it.
			silent.mount("/oss", (RestfulSupport) (req, rep) -> RestfulSupport.STATUS_ASYNC);
			try {
				HaOssApiExt slow = new HaOssApiExt();
				slow.setPrefixUrl("http://127.0.0.1:" + silent.getPort() + "/oss/;" + s2.url());
				slow.setReadTimeout(2000);
				// a read timeout fails over too
				assertEquals("two", read(slow.getObject(null, "v1/ns/a")));
			} finally {
				silent.stop();
			}
		}
	}
}
