/*
 * Tests SimpleDataHub as the factory of persisters, searchers, counters, loggers, label sets and
 * properties. It writes through each of them, shuts the hub down, reopens it on the same directory
 * and checks that the data is still there. open() configures the hub in the same way each time,
 * and shutdown() destroys the hub, then its storage volume, then its flusher. The User and Mark
 * types and shutdown() are reused by the other tests in this package.
 */
package com.norsato.tern.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.Persistent;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.log.Logger;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.storage.StoragePersister;
import com.norsato.tern.util.Destroyable;

public class DataHubTest {

	/**
	 * A persistent object without a version. Its id field is the persistence id, with the type
	 * "User".
	 */
	public static class User implements Persistent {
		@Resource(type = PersistenceId.class) String id;
		@Resource String name;

		public User() {
		}

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public UniteId getPersistenceId() {
			return UniteId.valueOf(id, "User", null);
		}
	}

	/**
	 * A label element that is found inside a label by its id.
	 */
	public static class Mark implements LabelElement {
		@Resource String id;
		@Resource int n;

		public Mark() {
		}

		Mark(String id, int n) {
			this.id = id;
			this.n = n;
		}

		public String getIdForLabel() {
			return id;
		}
	}

	@TempDir
	Path tmp;

	SimpleDataHub open() {
		// The storage list passed here includes "props", the storage named for properties just
		// below.
		SimpleDataHub hub = new SimpleDataHub(tmp.resolve("hub").toString(), "user;props;doc_doc");
		hub.setServerId(1);
		hub.setPropertyStorage("props");
		hub.setCounterPath("counters");
		hub.setLoggerPath("logs");
		// Label sets live under their own directory, given with a trailing slash.
		hub.setLabelSetHub(new LabelSetHub(tmp.resolve("labels").toString() + "/"));
		return hub;
	}

	/** What the JVM's shutdown hook does for a hub, in the reverse order of registration. */
	public static void shutdown(SimpleDataHub hub) {
		hub.destroy();
		((Destroyable) hub.getStorageVolume()).destroy();
		((Destroyable) hub.getFlusher()).destroy();
	}

	@Test
	void hubKeepsPersistersCountersLogsLabelsAndPropertiesAcrossReopen() {
		SimpleDataHub hub = open();
		// The null is cast to BusinessDi so that the call resolves to that createPersister
		// overload.
		StoragePersister<User> p = hub.createPersister(User.class, (BusinessDi) null);
		User u = new User("u1", "a");
		p.update(u);
		// The flush after the update writes "u1", so the reopened hub's persister can read it.
		p.flush(u);
		assertEquals("a", p.get("u1").name);
		Searcher s = hub.createSearcher("doc");
		// Indexes "d1" under "red" and "blue", so a search for "red" finds exactly one element.
		s.updateElement(new IndexElement("d1", "title", "summary"), "red", "blue");
		assertEquals(1, s.search(0, "red").getCount());
		Counter c = hub.createCounter("hits");
		c.inc("x");
		// Two increments of "x", which the reopened counter must report as 2.
		c.inc("x");
		hub.createLogger("audit").writeLog("u1", "me", "edit", "note");
		LabelSet<Mark> marks = hub.createLabelSet("marks", AnnotationMapper.getInstance(Mark.class));
		// Label "k" holds the Mark "m1" with n = 7, which is read back after the reopen.
		marks.add("k", new Mark("m1", 7));
		hub.setProperty("k", 5);
		assertEquals(5, hub.getProperty("k", Integer.class));
		shutdown(hub);

		// Reopens on the same directory with the same configuration.
		hub = open();
		assertEquals("a", hub.createPersister(User.class, (BusinessDi) null).get("u1").name);
		assertEquals(2, hub.createCounter("hits").get("x"));
		Logger log = hub.createLogger("audit");
		assertEquals(1, log.getLogs("u1").getCount());
		assertEquals(7, hub.createLabelSet("marks", AnnotationMapper.getInstance(Mark.class)).getLabel("k").get("m1").n);
		assertEquals(5, hub.getProperty("k", Integer.class));
		shutdown(hub);
	}

	/** Setting a property to null removes its cached value too. */
	@Test
	void nullPropertyIsGone() {
		SimpleDataHub hub = open();
		hub.setProperty("k", 5);
		hub.setProperty("k", null);
		assertNull(hub.getProperty("k", Integer.class));
		shutdown(hub);
	}
}
