/*
 * Checks that the factory stores small arrays as numbered records under one name. saveArray
 * returns a record id, loading with that id gives that record, and loading with a null id gives
 * the last one saved. A big map opened through the factory must keep its entry after destroy and a
 * fresh factory on the same folder. An empty save returns null, after which a fresh factory's
 * null-id load finds nothing.
 */
package com.norsato.tern.array.big.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.ThreadFlusher;
import com.norsato.tern.Mapper;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElfinArrayFactoryTest {

	static final Mapper<String> STR = PrimitiveTypeMappers.getMapper(String.class);

	@Test
	void smallArraysAsRecordsAndBigMapsByUri(@TempDir Path tmp) throws Exception {
		ThreadFlusher flusher = new ThreadFlusher(0);
		ElfinArrayFactory f = new ElfinArrayFactory(flusher, tmp + "/");
		// Before any save, a null id loads nothing.
		assertNull(f.loadArray(STR, "__small", null, "n"));
		// The returned ids are passed back to loadArray further down to pick a record.
		String first = f.saveArray(STR, "__small", new SimpleArray<String>(List.of("x", "y")), "n");
		String second = f.saveArray(STR, "__small", new SimpleArray<String>(List.of("z")), "n");
		assertEquals(List.of("x", "y"), ArrayUtils.toList(f.loadArray(STR, "__small", first, "n")));
		// With a null id the latest record, the one holding "z", comes back.
		assertEquals(List.of("z"), ArrayUtils.toList(f.loadArray(STR, "__small", null, "n")));
		CowBigMap<String, String> m = f.openBigArrayMap(STR, PrimitiveTypeMappers._StringComparator, "big", "m");
		m.put("k", "k");
		m.cleanup();
		// destroy runs before a new factory is built on the same folder, so the loads below go
		// through a fresh factory.
		f.destroy();

		ElfinArrayFactory again = new ElfinArrayFactory(flusher, tmp + "/");
		assertEquals(List.of("z"), ArrayUtils.toList(again.loadArray(STR, "__small", null, "n")));
		assertEquals(List.of("z"), ArrayUtils.toList(again.loadArray(STR, "__small", second, "n")));
		assertEquals("k", again.openBigArrayMap(STR, PrimitiveTypeMappers._StringComparator, "big", "m").get("k"));
		// in fast mode an empty list writes no record, only clears the last id
		assertNull(again.saveArray(STR, "__small", new SimpleArray<String>(), "n"));
		again.destroy();
		// Once the empty save has cleared the last id, a null-id load on a new factory returns
		// null.
		assertNull(new ElfinArrayFactory(flusher, tmp + "/").loadArray(STR, "__small", null, "n"));
	}
}
