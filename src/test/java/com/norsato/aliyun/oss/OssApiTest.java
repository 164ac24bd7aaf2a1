package com.norsato.aliyun.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.shanzhai.LeastOssAuthorizer;
import com.norsato.aliyun.oss.shanzhai.OssService;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.restful.RestfulSupport;
import com.norsato.tern.storage.fs.FsStorageVolume;

import host.RemoteHost;

/**
 * Plain OssApi addresses http://bucket.host/object on port 80, and java.net.URL cannot carry a port
 * in that host. The JDK reads jdk.net.hosts.file once, when InetAddress is first used, so this test
 * sends requests for *.oss.test through a ProxySelector to the stand-in host instead; the request
 * line then holds the whole URL and the host serves its path.
 */
public class OssApiTest {
	@TempDir
	Path dir;

	@Test
	void signedPutGetHeadCopyDelete() throws Exception {
		DelayFlusher flusher = new DelayFlusher(1, 1);
		FsStorageVolume volume = new FsStorageVolume(dir.toString(), "", flusher);
		OssService service = new OssService(volume, null, new LeastOssAuthorizer());
		List<String> auth = new ArrayList<>();
		RemoteHost host = new RemoteHost(0);
		// Every request's Authorization header is recorded in order, so index 0 belongs to the
		// first put.
		host.mount("/", (RestfulSupport) (req, rep) -> {
			auth.add(req.getHeaders().getHeader("Authorization"));
			return service.handle(req, rep);
		});
		// The default selector is JVM-wide; it is kept here and restored in finally so other tests
		// are unaffected.
		ProxySelector old = ProxySelector.getDefault();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", host.getPort()));
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only *.oss.test hosts go to the local host; everything else uses the previous
				// selector.
				return uri.getHost().endsWith(".oss.test") ? List.of(proxy) : old.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			OssApi api = new OssApi();
			api.setHost("oss.test");
			api.setBucket("bkt");
			api.setAccessKeyId("id");
			api.setAccessKeySecret("secret");
			byte[] b = "hello".getBytes(StandardCharsets.UTF_8);
			String v = api.putObject("v1/ns/a", b, 0, b.length).getVersion();
			// The put must carry a signed header that names access key id "id".
			assertTrue(auth.get(0).startsWith("OSS id:"), auth.toString());
			try (InputStream in = api.getObject("v1/ns/a").getContent()) {
				assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			OssObject head = api.headObject("bkt", "v1/ns/a");
			assertEquals(v, head.getVersion());
			// "5" is the byte length of "hello".
			assertEquals("5", head.getHeader("x-oss-meta-len"));
			api.copyObject(head, new OssObject("bkt", "v1/ns/a", StringPair.valueOf("x-oss-meta-name", "greeting")));
			assertEquals("greeting", api.headObject("bkt", "v1/ns/a").getHeader("x-oss-meta-name"));
			assertTrue(api.deleteObject("bkt", "v1/ns/a"));
			// The object is already gone, so a second delete reports false.
			assertFalse(api.deleteObject("bkt", "v1/ns/a"));
			assertNull(api.getObject("v1/ns/a"));
		} finally {
			// The selector is restored before the host stops, so no later lookup targets a stopped
			// port.
			ProxySelector.setDefault(old);
			host.stop();
			volume.destroy();
			flusher.destroy();
		}
	}

	/** A 5 MB upload at the default rate gets a timeout in proportion to its size. */
	@Test
	void putTimeoutOfSeveralMegabytes() {
		// 10000 + 5 000 000 000 / 49152 = 10000 + 101725 = 111725.
		assertEquals(10000 + 5_000_000_000L / (48 * 1024), new OssApi().calcPutTimeout(5_000_000));
	}
}
