package com.norsato.tern.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsato.tern.util.Flushable;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DelayFlusherTest {

	@Test
	void destroyFlushesWhatItsFlushMarksAgain() {
		// as a copy-on-write array still merging writes: its first flush only marks it again
		DelayFlusher flusher = new DelayFlusher(60);
		AtomicInteger flushes = new AtomicInteger();
		AtomicInteger inFlush = new AtomicInteger();
		Flushable f = new Flushable() {
			public void flush() {
				// busy (called again from inside its flush), or the first flush: mark again
				try {
					if (inFlush.incrementAndGet() > 1 || flushes.incrementAndGet() == 1) {
						flusher.mark(this);
					}
				} finally {
					inFlush.decrementAndGet();
				}
			}
		};
		flusher.mark(f);
		// destroy keeps flushing while the flushable marks itself again. The first flush marks it
		// and the second does not, so 2 flushes.
		flusher.destroy();
		assertEquals(2, flushes.get());
	}
}
