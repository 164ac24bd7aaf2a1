package com.norsato.tern.array.big.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.ThreadFlusher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatePageTest {

	/** A page of at most 4 items, built as DistributeLabelSetHub builds its history. */
	static RotatePage<String> load(Path dir, ThreadFlusher flusher) {
		// Each call builds a new di, so the page is read back from "__history" through the
		// persister.
		return RotatePage.load(di(new SimpleFsPersister<String>(dir.toString(), PrimitiveTypeMappers.getMapper(String.class)), flusher), "__history");
	}

	static AbstractPageDi<String> di(SimpleFsPersister<String> persister, ThreadFlusher flusher) {
		return new AbstractPageDi<String>(persister, flusher) {
			// The page's own id is used as its stored id.
			public String genPageId(Page<String> page) {
				return page.getId();
			}

			public int getPageMaxSize() {
				return 4;
			}

			public boolean isSuperPage(Page<String> page) {
				return true;
			}

			public Page<String> loadPage(OfflinePage<String> offline) {
				// Any test that reaches an offline page fails here instead of loading it.
				throw new UnsupportedOperationException();
			}

			public boolean toBeCleaned(Page<String> page) {
				return false;
			}
		};
	}

	static List<String> list(RotatePage<String> page) {
		List<String> out = new ArrayList<String>();
		for (long i = 0; i < page.size(); i++)
			out.add(page.get(i));
		return out;
	}

	/** An insert into a full sorted page drops slot 0 and keeps the order. */
	@Test
	void fullSortedPageRotatesAndReloads(@TempDir Path tmp) {
		ThreadFlusher flusher = new ThreadFlusher(0);
		RotatePage<String> page = load(tmp, flusher);
		for (String s : new String[] { "h", "b", "f", "d", "e", "a" }) {
			int at = page.binarySearch(PrimitiveTypeMappers._StringComparator, s);
			// binarySearch returns -(insertion point) - 1 for a missing key, so -(at + 1) recovers
			// the insertion point. This holds only because all the keys here are distinct.
			page.add(-(at + 1), s);
		}
		// "e" into [b,d,f,h] drops b; "a" goes to slot 0 and replaces d
		assertEquals(List.of("a", "e", "f", "h"), list(page));
		// The flush must write the page, so that a fresh load reads the same four items.
		flusher.flush();
		assertEquals(List.of("a", "e", "f", "h"), list(load(tmp, flusher)));
	}

	/** A page whose write fails once is written by the next flush, and the other pages of that flush are kept. */
	@Test
	void failedPageWriteKeepsTheOtherPagesOfTheFlush(@TempDir Path tmp) {
		ThreadFlusher flusher = new ThreadFlusher(0);
		SimpleFsPersister<String> persister = new SimpleFsPersister<String>(tmp.toString(), PrimitiveTypeMappers.getMapper(String.class)) {
			boolean m_Failed;

			public String savePage(Page<String> page) {
				// Only the first save of page "p2" fails; later saves and other pages go through.
				if (!m_Failed && "p2".equals(page.getId())) {
					m_Failed = true;
					throw new IllegalStateException("disk full");
				}
				return super.savePage(page);
			}
		};
		AbstractPageDi<String> di = di(persister, flusher);
		RotatePage.load(di, "p1").add(0, "a");
		RotatePage.load(di, "p2").add(0, "b");
		// The first flush meets the failure on "p2" without it escaping flush(). The second flush
		// must write "p2".
		flusher.flush();
		flusher.flush();
		// A new persister, so both pages are read from the files rather than from memory.
		AbstractPageDi<String> again = di(new SimpleFsPersister<String>(tmp.toString(), PrimitiveTypeMappers.getMapper(String.class)), flusher);
		assertEquals(List.of("a"), list(RotatePage.load(again, "p1")));
		assertEquals(List.of("b"), list(RotatePage.load(again, "p2")));
	}
}
