package com.norsato.tern;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Waits for what another thread does: polls the condition every 20 ms, failing past the deadline. */
public final class Poll {

	public static void until(long millis, BooleanSupplier cond, Supplier<String> what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			// Checked only after the condition fails, so a condition already true returns at once,
			// even with millis 0.
			assertTrue(System.currentTimeMillis() < deadline, what);
			Thread.sleep(20);
		}
	}
}
