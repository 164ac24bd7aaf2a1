/*
 * Checks a round trip of packed records: three UTF-8 lines, one of them non-ASCII, are written as
 * records of one OssAppend, zipped, stored through a local OssServer's api, fetched back, inflated
 * and read by the ids collected while writing. Two ids that were never returned must raise
 * NotFoundException.
 */
package com.norsato.aliyun.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsato.aliyun.oss.storage.OssApiExt;
import com.norsato.tern.remote.exception.NotFoundException;
import com.norsato.tern.util.Bytes;

public class OssAppendTest {
	@TempDir
	Path dir;

	@Test
	void recordsPackedIntoOneObjectAreReadBack() throws Exception {
		OssAppend append = new OssAppend("v1/ns/pack");
		List<String> ids = new ArrayList<>();
		for (String text : new String[] { "one", "二", "three" }) {
			OutputStream out = append.openRecord();
			out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			// Each id is taken right after its record is closed and kept in write order, so
			// ids.get(i) pairs with expected[i].
			ids.add(append.getRecordId());
		}
		Bytes zip = append.zip();
		try (OssServer s = new OssServer(dir)) {
			OssApiExt api = s.api();
			api.putObject(new OssObject(null, append.getId()), zip.getBytes(), zip.getOffset(), zip.getSize(), 0);
			OssObject o = api.getObject(null, append.getId());
			OssRead read;
			// Inflater(true) reads raw deflate data with no zlib header, and the stream is closed
			// before any getRecord call.
			try (InflaterInputStream in = new InflaterInputStream(o.getContent(), new Inflater(true))) {
				read = new OssRead(append.getId(), in);
			}
			String[] expected = { "one", "二", "three" };
			for (int i = 0; i < ids.size(); i++) {
				BufferedReader r = new BufferedReader(new InputStreamReader(read.getRecord(ids.get(i)), StandardCharsets.UTF_8));
				assertEquals(expected[i], r.readLine());
			}
			assertThrows(NotFoundException.class, () -> read.getRecord("v1/ns/other~0"));
			assertThrows(NotFoundException.class, () -> read.getRecord("v1/ns/pack~ff"));
		}
	}
}
