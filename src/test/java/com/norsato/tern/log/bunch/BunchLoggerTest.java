/*
 * Tests bunch loggers kept by hubs in the temporary folder, each hub with a label set hub in a
 * folder of its own, and logs synced between hubs over HTTP. The second test runs the logger
 * class's main method in a child JVM and drives it through its console input.
 */
package com.norsato.tern.log.bunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.distribute.DistributeLabelSetHub;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.log.Log;
import com.norsato.tern.log.ext.RemoteLogSynchro;
import com.norsato.tern.remote.TransportFactory;
import com.norsato.tern.util.Shutdown;

import host.RemoteHost;

public class BunchLoggerTest {
	@TempDir
	File tmp;
	final DelayFlusher f = new DelayFlusher(60);

	@AfterEach
	public void stopFlusher() {
		f.destroy();
		Shutdown.unregister(f);
	}

	/**
	 * Builds a hub in the named folder; its label sets live in a sibling folder ending in "-sets",
	 * whose path ends with a separator.
	 */
	LoggerHubImpl hub(String name) {
		LoggerHubImpl hub = new LoggerHubImpl(new File(tmp, name).getPath(), f);
		hub.setLabelSetHub(new DistributeLabelSetHub(new File(tmp, name + "-sets").getPath() + File.separator, f));
		return hub;
	}

	/** Logs written and read on one hub, pushed to it and pulled from it by another over HTTP. */
	@Test
	public void writeReadAndSync() throws Exception {
		LoggerHubImpl a = hub("a"), b = hub("b");
		// Hub a serves the others and creates loggers when sync asks for them, so both the direct
		// push and hub b's pull find "Audit".
		a.setCreateBySync(true);
		RemoteHost host = new RemoteHost(0);
		try {
			host.mount("/logs", a);
			String url = "http://127.0.0.1:" + host.getPort() + "/logs";
			BunchLogger la = a.createLogger("Audit");
			la.writeLog("42", "bob", "ADD", "x", "n1");
			la.writeLog("42", "bob", "MODIFY", "y", "n2");
			// A numeric target with version 1 is listed as "7#1", after "42", among the targets.
			la.writeLog(7, 1, "bob", "DELETE", "z", null);
			ResultPage<Log> rp = la.getLogs("42");
			assertEquals(2, rp.getCount());
			assertEquals(1, la.getLogs(7, 1).getCount());
			assertEquals(List.of("42", "7#1"), ResultPages.toList(la.getTargets(), 10));
			Date now = new Date(); // two logs of one target in the same millisecond, both marked
			la.writeLog(new Log("9", 0, "bob", "S1", null, null, now));
			la.writeLog(new Log("9", 0, "bob", "S2", null, null, now));
			// Each mark rereads the page, so the second mark acts on the second log; with equal
			// times the later write still comes first, so the marked logs read S2 then S1.
			ResultPages.toList(la.getLogs("9"), 10).get(0).mark(Log.MARKED_1);
			ResultPages.toList(la.getLogs("9"), 10).get(1).mark(Log.MARKED_1);
			assertEquals(List.of("S2", "S1"), ResultPages.toList(la.getLogs("9"), 10).stream()
					.filter(log -> log.isMarked(Log.MARKED_1)).map(Log::getAction).toList());

			// A direct push to hub a adds a log for target "43", which a's own logger then sees.
			new RemoteLogSynchro(TransportFactory.getTransport(url, null, null)).synch("Audit",
					List.of(new Log("43", 0, "ann", "ADD", "w", null, new Date())));
			assertEquals(1, la.getLogs("43").getCount());

			b.setSyncUrl(url);
			BunchLogger lb = b.createLogger("audit");
			// Hub b made its logger in lower case before pulling, and it receives everything on a:
			// two logs of "42", two of "9" and the pushed one.
			b.syncFrom();
			assertEquals(2, lb.getLogs("42").getCount());
			assertEquals(2, lb.getLogs("9").getCount());
			assertEquals("ann", ResultPages.toList(lb.getLogs("43"), 10).get(0).getAuthor());
		} finally {
			host.stop();
		}
	}

	/** The console in its own folder: st with an empty line adds nothing, with a line a copy. */
	@Test
	public void consoleSyncsCopyOfNewestLog() throws Exception {
		// Runs the main class in a child JVM with the same class path, working in the temporary
		// folder, and discards its error output.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				BunchLogger.class.getName()).directory(tmp).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		p.getOutputStream().write("w\n300\nst\n\nst\nx\nget\n0000\nq\n".getBytes());
		// Closing the input after the script tells the console that no more lines follow.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		// Exactly three output lines must contain a tab followed by "0000_"; the whole output
		// serves as the failure message.
		assertEquals(3, out.lines().filter(line -> line.contains("\t0000_")).count(), out);
	}
}
