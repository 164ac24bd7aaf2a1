/*
 * Starts an OSS HTTP service over a file-system volume in the given directory, and exposes its
 * base URL and a client set to that URL so tests talk to it over real HTTP. close stops the host
 * before destroying the volume and then the flusher, so requests end before the volume they write
 * to goes away.
 */
package com.norsato.aliyun.oss;

import java.io.IOException;
import java.nio.file.Path;

import com.norsato.aliyun.oss.shanzhai.LeastOssAuthorizer;
import com.norsato.aliyun.oss.shanzhai.OssService;
import com.norsato.aliyun.oss.storage.OssApiExt;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.storage.fs.FsStorageVolume;

import host.RemoteHost;

/** An OssService (prefix /oss, volume v1, events on) over an FsStorageVolume on the stand-in host. */
public class OssServer implements AutoCloseable {
	final DelayFlusher flusher = new DelayFlusher(1, 1);
	public final FsStorageVolume volume;
	public final OssService service;
	public final RemoteHost host;

	public OssServer(Path dir) throws IOException {
		volume = new FsStorageVolume(dir.toString(), "", flusher);
		service = new OssService(volume, null, new LeastOssAuthorizer());
		service.setPrefix("/oss");
		service.setVolumeName("v1");
		service.setEnableEvent(true);
		// Port 0 lets the host take a free port, which url reads back through getPort.
		host = new RemoteHost(0);
		host.mount("/oss", service);
	}

	public String url() {
		return "http://127.0.0.1:" + host.getPort() + "/oss/";
	}

	public OssApiExt api() throws IOException {
		OssApiExt api = new OssApiExt();
		api.setPrefixUrl(url());
		return api;
	}

	public void close() {
		host.stop();
		volume.destroy();
		flusher.destroy();
	}
}
