/*
 * Writes text records into a Volume under named parts and reads them back by the ids that writing
 * returns, both before and after the volume is reopened from the same directory. write closes the
 * record before taking its id. read closes its input in a finally block. The second test checks
 * that each part's flushed last id survives a reopen when parts are flushed in the reverse of
 * their write order.
 */
package com.norsato.tern.elfin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeTest {

	static String write(Volume v, String part, String text) throws IOException {
		RecordOutputStream out = v.openRecord(part, 1000);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.close();
			return out.getId();
		} finally {
			// cancel runs on every path, also after a successful close, so a record whose write
			// threw is cancelled.
			out.cancel();
		}
	}

	static String read(Volume v, String id) throws IOException {
		RecordInputStream in = v.getRecord(id);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@Test
	void recordsReadBackByIdAcrossBucketsAndReopen(@TempDir Path tmp) throws IOException {
		String dir = tmp.toString() + "/";
		Volume v = new Volume(dir);
		// With 1 MB buckets, 40 records of about 64 KB total about 2.6 MB, which spans several
		// buckets.
		v.setBucketMaxSize(1 << 20);
		// 40 records of 64 KB roll the append bucket over at least once
		char[] fill = new char[65536];
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			java.util.Arrays.fill(fill, (char) ('a' + i % 26));
			ids.add(write(v, "p", i + new String(fill)));
		}
		String small = write(v, "p", "hello");
		ids.add(small);
		// Flushing part p up to its last id is what lets the reopened volume report it from
		// getLastRecordId.
		v.flush("p", small);
		assertEquals("hello", read(v, small));
		// More than two .e files that are not index files shows the records spread over several
		// buckets.
		assertEquals(true, new java.io.File(dir).list((d, n) -> n.endsWith(".e") && !n.startsWith("index")).length > 2);
		v.destroy();

		Volume again = new Volume(dir);
		assertEquals(small, again.getLastRecordId("p"));
		for (int i = 0; i < 40; i++) {
			String s = read(again, ids.get(i));
			// A record is its index digits followed by 65536 fill letters. For example, record 12
			// is 65538 characters long and starts with 12m.
			assertEquals(65536 + String.valueOf(i).length(), s.length());
			assertEquals(i + "" + (char) ('a' + i % 26), s.substring(0, String.valueOf(i).length() + 1));
		}
		assertEquals("hello", read(again, small));
		again.destroy();
	}

	@Test
	void lastIdFlushedWithoutPendingAppendSurvivesReopen(@TempDir Path tmp) throws IOException {
		String dir = tmp.toString() + "/";
		Volume v = new Volume(dir);
		String p1 = write(v, "p", "p1");
		String q1 = write(v, "q", "q1");
		// q is written last but flushed first. p, flushed next, has no newer append of its own
		// pending.
		v.flush("q", q1);
		v.flush("p", p1);
		v.destroy();

		Volume again = new Volume(dir);
		assertEquals(p1, again.getLastRecordId("p"));
		assertEquals(q1, again.getLastRecordId("q"));
		again.destroy();
	}
}
