/*
 * Serves a LightSearcher over HTTP and drives a RemoteSearcher against it. The host mounts a
 * SearcherEndpoint whose only searcher is the local one; the client is pointed at that URL and
 * indexes 45 documents through it. The test then checks counts, paging, sorting, lookup and
 * removal from the client side, and stops the host and cleans up the local searcher in a finally
 * block.
 */
package com.norsato.tern.search;

import static com.norsato.tern.search.ArraySearcherTest.doc;
import static com.norsato.tern.search.ArraySearcherTest.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.array.big.factory.ElfinArrayFactory;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.search.array.LightSearcher;
import com.norsato.tern.search.endpoint.SearcherEndpoint;
import com.norsato.tern.search.remote.RemoteSearcher;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.RemoteHost;

class RemoteSearcherTest {

	/** Job 5: a RemoteSearcher calls the SearcherEndpoint over HTTP and pages through the results. */
	@Test
	void searchesOverHttp(@TempDir Path tmp) throws Exception {
		DelayFlusher flusher = new DelayFlusher(60);
		final LightSearcher local = new LightSearcher("news", new ElfinArrayFactory(flusher, tmp.toString()), 1);
		SearcherEndpoint endpoint = new SearcherEndpoint();
		endpoint.setSearchers(() -> Collections.<Searcher> singletonList(local).iterator());
		// Port 0 leaves the choice of port to the host, and getPort reads it back for the client
		// URL.
		RemoteHost host = new RemoteHost(0);
		host.mount("/search", endpoint);
		try {
			RemoteSearcher s = new RemoteSearcher("news");
			s.setServiceUrls(Arrays.asList("http://127.0.0.1:" + host.getPort() + "/search"));
			for (int i = 0; i < 45; i++)
				s.updateElement(doc(String.format("d%02d", i), String.format("%02d", 44 - i)), "all", i % 2 == 0 ? "even" : "odd");

			IndexResults rs = s.search(0x80000, "all");
			assertEquals(45, rs.getCount());
			assertEquals(2, rs.getPageCount());
			List<String> all = keys(rs);
			assertEquals(45, all.size());
			// In the unsorted order d44 comes last.
			assertEquals("d44", all.get(44));
			rs.sort("rank", 0);
			// Sorting on rank with 0 gives ascending order, so d44, with rank "00", comes first.
			assertEquals("d44", keys(rs).get(0));
			// Only odd-numbered documents carry "odd", so d01 and d03 lead.
			assertEquals(Arrays.asList("d01", "d03"), keys(s.search(0x80000, "odd")).subList(0, 2));

			assertEquals("Sd07", s.getElement("d07").getSummary());
			s.removeElement("d07");
			assertNull(s.getElement("d07"));
			assertEquals(44, s.search(0, "all").getCount());
		} finally {
			host.stop();
			local.cleanup();
			flusher.destroy();
		}
	}
}
