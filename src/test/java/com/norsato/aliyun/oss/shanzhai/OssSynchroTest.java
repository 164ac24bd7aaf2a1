/*
 * Checks synchronisation between two OSS servers. A cluster synchro copies what s1 holds into s2's
 * volume, first on demand and then through events. A volume synchro then applies s1's objects to a
 * local volume whose service forwards them to s2. Both servers close through try-with-resources,
 * while the local volume and its flusher are released in finally.
 */
package com.norsato.aliyun.oss.shanzhai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.OssObject;
import com.norsato.aliyun.oss.OssServer;
import com.norsato.aliyun.oss.storage.OssApiExt;
import com.norsato.aliyun.oss.storage.OssVolume;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.fs.FsStorageVolume;

public class OssSynchroTest {
	@TempDir
	Path dir;

	/**
	 * Writes the text as UTF-8 under id, with a null bucket, offset 0 and the full length.
	 */
	static void put(OssApiExt api, String id, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		api.putObject(new OssObject(null, id), b, 0, b.length, 0);
	}

	/**
	 * Returns null when the object is absent, otherwise its whole content decoded as UTF-8,
	 * closing the stream.
	 */
	static String get(OssApiExt api, String id) throws Exception {
		OssObject o = api.getObject(null, id);
		if (o == null) {
			return null;
		}
		try (InputStream in = o.getContent()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void clusterAndVolumeSynchro() throws Exception {
		DelayFlusher flusher = new DelayFlusher(1, 1);
		FsStorageVolume local = new FsStorageVolume(dir.resolve("3").toString(), "", flusher);
		try (OssServer s1 = new OssServer(dir.resolve("1")); OssServer s2 = new OssServer(dir.resolve("2"))) {
			OssVolume fromS1 = new OssVolume("v1", s1.api());
			put(s1.api(), "v1/ns/a", "A");
			fromS1.setDiscover(true); // lists the catalogs s1 has now
			OssClusterSynchro cs = new OssClusterSynchro(s2.volume, List.of(fromS1));
			cs.setSyncMaxCount(-1);
			cs.sync(fromS1);
			assertEquals("A", get(s2.api(), "v1/ns/a"));
			// with events on, a write into s1 reaches s2 by itself; turning them off must not fail
			cs.setEventEnabled(true);
			put(s1.api(), "v1/ns/e", "E");
			// Event delivery is asynchronous, so the check polls every 50 ms for up to 20 s before
			// the final assert.
			long deadline = System.currentTimeMillis() + 20000;
			while (!"E".equals(get(s2.api(), "v1/ns/e")) && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals("E", get(s2.api(), "v1/ns/e"));
			cs.setEventEnabled(false);

			// a service whose origin is s2: what its synchro applies from s1 is pushed to s2
			OssService pushing = new OssService(local, s2.api(), new LeastOssAuthorizer());
			put(s1.api(), "v1/ns/b", "B");
			OssVolumeSynchro vs = new OssVolumeSynchro("v1", pushing, fromS1);
			vs.setSyncMaxCount(-1);
			vs.sync(fromS1);
			// Checks both sides: the local volume got b, and s2 got it through the pushing
			// service.
			assertEquals("B", local.openStorage("ns").getEntity("b").getContentAsString());
			assertEquals("B", get(s2.api(), "v1/ns/b"));
			fromS1.destroy();
		} finally {
			local.destroy();
			flusher.destroy();
		}
	}
}
