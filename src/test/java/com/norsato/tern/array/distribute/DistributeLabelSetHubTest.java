package com.norsato.tern.array.distribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norsato.tern.Mapper;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.array.IdElement;
import com.norsato.tern.ext.ThreadFlusher;
import com.norsato.tern.manage.master.ServerValue;
import com.norsato.tern.remote.TransportFactory;

import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.RemoteHost;

class DistributeLabelSetHubTest {

	RemoteHost host;
	final ThreadFlusher flusher = new ThreadFlusher(0);

	@AfterEach
	void stop() {
		if (host != null)
			host.stop();
		// writes left on the server threads go out before the folder is removed
		flusher.destroy();
	}

	static IdElement id(String id) {
		return IdElement.valueOf(id);
	}

	/**
	 * Hub A keeps a DistributeLabelSet, hub B an EcLabelSet; each pulls from the other through
	 * SimpleSynchro over HTTP, and A also pushes to B. Pulls apply removals.
	 */
	@Test
	void hubsPushAndPullAdditionsAndRemovalsOverHttp(@TempDir Path tmp) throws Exception {
		DistributeLabelSetHub hubA = new DistributeLabelSetHub(tmp + "/a/", flusher);
		DistributeLabelSetHub hubB = new DistributeLabelSetHub(tmp + "/b/", flusher);
		hubA.setServerId(1);
		hubB.setServerId(2);
		DistributeLabelSet<IdElement> a = new DistributeLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/a/tags/", flusher);
		EcLabelSet<IdElement> b = new EcLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/b/tags/", flusher);
		hubA.register(a);
		hubB.register(b);
		host = new RemoteHost(0);
		host.mount("/a", hubA);
		host.mount("/b", hubB);
		String url = "http://127.0.0.1:" + host.getPort();
		hubA.setSyncUrl(url + "/b");
		hubB.setSyncUrl(url + "/a");

		// push
		a.add("red", id("x"));
		hubA.syncTo();
		assertNotNull(b.get("red", "x"));
		a.remove("red", "x");
		hubA.syncTo();
		assertNull(b.get("red", "x"));

		// B pulls from A
		a.add("blue", id("y"));
		hubB.syncFrom();
		assertNotNull(b.get("blue", "y"));
		a.remove("blue", "y");
		hubB.syncFrom();
		assertNull(b.get("blue", "y"));

		// A pulls from B
		b.add("green", id("z"));
		hubA.syncFrom();
		assertNotNull(a.get("green", "z"));
		b.remove("green", "z");
		hubA.syncFrom();
		assertNull(a.get("green", "z"));
	}

	/** A SimpleSynchro built from the element mapper alone carries revisions both ways. */
	@Test
	void synchroOfOneMapperCarriesRevisions(@TempDir Path tmp) throws Exception {
		DistributeLabelSetHub hubA = new DistributeLabelSetHub(tmp + "/a/", flusher);
		DistributeLabelSetHub hubB = new DistributeLabelSetHub(tmp + "/b/", flusher);
		hubA.setServerId(1);
		hubB.setServerId(2);
		DistributeLabelSet<IdElement> a = new DistributeLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/a/tags/", flusher);
		DistributeLabelSet<IdElement> b = new DistributeLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/b/tags/", flusher);
		hubA.register(a);
		hubB.register(b);
		host = new RemoteHost(0);
		host.mount("/b", hubB);
		hubA.setSynchro(new SimpleSynchro(TransportFactory.getTransport("http://127.0.0.1:" + host.getPort() + "/b", null, null),
				IdElement._Mapper));

		a.add("red", id("x"));
		hubA.syncTo();
		assertNotNull(b.get("red", "x"));
		b.add("green", id("z"));
		hubA.syncFrom();
		assertNotNull(a.get("green", "z"));
	}

	/** Fetching one element through the LabelSetSynchro interface takes set name, label and id in that order. */
	@Test
	void synchroGetsOneElementBySetLabelAndId(@TempDir Path tmp) throws Exception {
		Mapper<ServerValue> mapper = AnnotationMapper.getInstance(ServerValue.class);
		DistributeLabelSetHub hubB = new DistributeLabelSetHub(tmp + "/b/", flusher);
		DistributeLabelSet<ServerValue> b = new DistributeLabelSet<ServerValue>("tags", mapper, tmp + "/b/tags/", flusher);
		hubB.register(b);
		host = new RemoteHost(0);
		host.mount("/b", hubB);
		LabelSetSynchro synchro = new SimpleSynchro(TransportFactory.getTransport("http://127.0.0.1:" + host.getPort() + "/b", null, null), mapper);

		b.add("red", new ServerValue("x"));
		assertEquals("x", synchro.get("tags", "red", "x").getIdForLabel());
	}

	/** Two pushes that open the same missing set at once get one set, the one the hub keeps. */
	@Test
	void concurrentOpensOfOneMissingSetShareIt(@TempDir Path tmp) throws Exception {
		DistributeLabelSetHub hub = new DistributeLabelSetHub(tmp + "/h/", flusher);
		hub.setCreateBySync(true);
		for (int i = 0; i < 20; i++) {
			String name = "s" + i;
			CyclicBarrier start = new CyclicBarrier(2);
			FutureTask<Object> other = new FutureTask<Object>(() -> {
				start.await();
				return hub.openLabelSet(name);
			});
			new Thread(other).start();
			start.await();
			Object mine = hub.openLabelSet(name);
			assertSame(mine, other.get(), name);
			assertSame(mine, hub.getLabelSet(name), name);
		}
	}

	/** Every set keeps four marks (to, from, and their "again" passes) in the history page. */
	@Test
	void historyKeepsFourMarksForEachSet(@TempDir Path tmp) {
		DistributeLabelSetHub hub = new DistributeLabelSetHub(tmp + "/h/", flusher);
		for (int i = 0; i < 40; i++)
			hub.register(new DistributeLabelSet<IdElement>("s" + i, IdElement._Mapper, tmp + "/h/s" + i + "/", flusher));
		String[] prefixes = { DistributeLabelSetHub.PREFIX_TO, DistributeLabelSetHub.PREFIX_FROM,
				DistributeLabelSetHub.PREFIX_TO_AGAIN, DistributeLabelSetHub.PREFIX_FROM_AGAIN };
		for (int i = 0; i < 40; i++)
			for (String prefix : prefixes)
				hub.setLately(prefix + "s" + i, new Date(1000L * (i + 1)));
		for (int i = 0; i < 40; i++)
			for (String prefix : prefixes)
				assertEquals(1000L * (i + 1), hub.getLately(prefix + "s" + i).getTime(), prefix + "s" + i);
	}
}
