package com.norsato.tern.array.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.IdElement;
import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.array.big.factory.ElfinArrayFactory;
import com.norsato.tern.ext.ThreadFlusher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelSetTest {

	static final ThreadFlusher FLUSHER = new ThreadFlusher(0);

	static IdElement id(String id) {
		return IdElement.valueOf(id);
	}

	static List<String> names(BigListable<Label<IdElement>> ls) {
		List<String> out = new ArrayList<String>();
		for (long i = 0; i < ls.bigSize(); i++)
			out.add(ls.get(i).getName());
		return out;
	}

	static List<String> names(ResultPage<Label<IdElement>> rp) {
		List<String> out = new ArrayList<String>();
		rp.gotoPage(1);
		while (rp.hasNext())
			out.add(rp.next().getName());
		return out;
	}

	/** Labels of 11 or more elements leave the range form for an array of their own. */
	static void check(Supplier<ElasticLabelSet<IdElement>> open) {
		ElasticLabelSet<IdElement> ls = open.get();
		LabelSetHub hub = new LabelSetHub(System.getProperty("java.io.tmpdir"));
		hub.register(ls);
		ls.add("red", id("a"));
		ls.add("red", id("b"));
		ls.put("blue", id("c"));
		for (int i = 0; i < 30; i++)
			ls.add("many", id("m" + (char) ('a' + i)));
		ls.remove("many", "mb");
		LabelSet<?> set = hub.getLabelSet(ls.getName());
		assertNotNull(set.get("red", "b"));
		ls.cleanup();
		FLUSHER.flush();

		ElasticLabelSet<IdElement> again = open.get();
		assertEquals(2, again.getLabel("red").bigSize());
		assertEquals("c", again.get("blue", "c").getIdForLabel());
		assertEquals(29, again.getLabel("many").bigSize());
		assertNull(again.get("many", "mb"));
		assertEquals("mc", again.getLabel("many").get(1L).getIdForLabel());
		assertEquals(List.of("red"), names(again.startsWith("r")));
		// searchRange takes [first, last)
		assertEquals(List.of("blue", "many"), names(again.searchRange("blue", "red")));
		assertEquals("a", again.remove("red", "a").getIdForLabel());
		assertEquals(1, again.getLabel("red").bigSize());
	}

	@Test
	void simpleCowAndArrayLabelSetsPersistAndReopen(@TempDir Path tmp) {
		ThreadFlusher flusher = FLUSHER;
		check(() -> new SimpleLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/simple/", flusher) {
			public int getMaxRangeSize() {
				return 10;
			}
		});
		check(() -> new CowLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/cow/", flusher) {
			public int getMaxRangeSize() {
				return 10;
			}
		});
		check(() -> new ArrayLabelSet<IdElement>("tags", IdElement._Mapper, new ElfinArrayFactory(flusher, tmp + "/array/")) {
			public int getMaxRangeSize() {
				return 10;
			}
		});
		// labels under getMaxSmallSize() are small arrays whose tokens go into the label table
		check(() -> new ArrayLabelSet<IdElement>("tags", IdElement._Mapper, new ElfinArrayFactory(flusher, tmp + "/small/")) {
			public int getMaxRangeSize() {
				return 10;
			}

			public int getMaxSmallSize() {
				return 5;
			}
		});
	}

	/** README: a CowLabelSet persists on cleanup(), a label with an array of its own too. */
	@Test
	void cowLabelSetPersistsOnCleanupAlone(@TempDir Path tmp) {
		Supplier<CowLabelSet<IdElement>> open = () -> new CowLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/", new ThreadFlusher(0)) {
			public int getMaxRangeSize() {
				return 10;
			}
		};
		CowLabelSet<IdElement> ls = open.get();
		for (int i = 0; i < 30; i++)
			ls.add("many", id("m" + i));
		ls.cleanup();
		assertEquals(30, open.get().getLabel("many").bigSize());
	}

	/** A one-element label keeps its element when removeRange's [first, last) leaves the id out. */
	@Test
	void singleLabelRemoveRangeKeepsIdOutsideBounds(@TempDir Path tmp) {
		SimpleLabelSet<IdElement> ls = new SimpleLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/", FLUSHER);
		ls.put("blue", id("c"));
		assertEquals(0, ls.getLabel("blue").removeRange("a", "c"));
		assertNotNull(ls.get("blue", "c"));
		assertEquals(1, ls.getLabel("blue").removeRange("c", null));
		assertNull(ls.get("blue", "c"));
	}

	/** The size of a range label drops by what removeRange took out. */
	@Test
	void rangeLabelSizeDropsAfterRemoveRange(@TempDir Path tmp) {
		SimpleLabelSet<IdElement> ls = new SimpleLabelSet<IdElement>("tags", IdElement._Mapper, tmp + "/", FLUSHER);
		ls.add("red", id("a"));
		ls.add("red", id("b"));
		ls.add("red", id("c"));
		Label<IdElement> red = ls.getLabel("red");
		assertEquals(3, red.bigSize());
		assertEquals(2, red.removeRange("a", "c"));
		assertEquals(1, red.bigSize());
	}

	/** A set whose labels stay small up to five elements, with a and b in "red". */
	static ArrayLabelSet<IdElement> smallRedLabel(Path tmp) {
		ArrayLabelSet<IdElement> ls = new ArrayLabelSet<IdElement>("tags", IdElement._Mapper, new ElfinArrayFactory(FLUSHER, tmp + "/")) {
			public int getMaxSmallSize() {
				return 5;
			}
		};
		ls.add("red", id("a"));
		ls.add("red", id("b"));
		return ls;
	}

	/** removeAll on a small label whose array was written out and dropped from memory empties it. */
	@Test
	void smallLabelRemoveAllAfterCleanup(@TempDir Path tmp) {
		ArrayLabelSet<IdElement> ls = smallRedLabel(tmp);
		ElasticLabel<IdElement> red = ls.getLabel("red");
		red.cleanup();
		red.removeAll();
		assertNull(ls.get("red", "a"));
		assertEquals(0, red.bigSize());
	}

	/** A small label that has grown into a larger one still finds the revision of an element by id. */
	@Test
	void grownSmallLabelFindsRevisionElement(@TempDir Path tmp) {
		ArrayLabelSet<IdElement> ls = smallRedLabel(tmp);
		ElasticLabel<IdElement> red = ls.getLabel("red");
		assertEquals(4, red.getMode());
		for (int i = 0; i < 10; i++)
			ls.add("red", id("m" + i));
		assertNotNull(((AbstractElasticLabel<IdElement>) red).getRevisionElement("a"));
	}
}
