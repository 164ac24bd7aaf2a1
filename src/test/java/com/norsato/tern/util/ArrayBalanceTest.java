/*
 * Tests ArrayBalance: a weighted choice among elements, the OK, BUSY and FAIL states passed back
 * through free(), backups that serve only when the others have failed, and per-element quotas.
 * picks() gets n elements, hands each back as OK and joins them into one string, so the rotation
 * can be read as a sequence of letters.
 */
package com.norsato.tern.util;

import static com.norsato.tern.util.ArrayBalance.*;
import static org.junit.jupiter.api.Assertions.*;

import com.norsato.tern.exception.FailException;
import com.norsato.tern.exception.OverloadException;

import org.junit.jupiter.api.Test;

/** J13: weighted balancing with fail, busy and quota rotation. */
class ArrayBalanceTest {
	static String picks(ArrayBalance<String> ab, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			String r = ab.get();
			sb.append(r);
			ab.free(r, STATE_OK);
		}
		return sb.toString();
	}

	@Test
	void weightedRotationWithFailAndBusy() {
		ArrayBalance<String> ab = new ArrayBalance<>(element("A", 1), element("B", 2));
		// With weights 1 and 2, six picks give "B" twice for each "A".
		assertEquals("BABBAB", picks(ab, 6));

		String b = ab.get();
		assertEquals("B", b);
		// After "B" is handed back busy, the next pick is "A".
		ab.free(b, STATE_BUSY);
		assertEquals("A", picks(ab, 1));

		ab.free(ab.get(), STATE_FAIL);
		ab.free(ab.get(), STATE_FAIL);
		// With the two picks handed back as failed, get() throws FailException. A later pick is
		// only checked to be non-null.
		assertThrows(FailException.class, ab::get);
		assertNotNull(picks(ab, 1));
	}

	/** A backup takes no share of the weights, serves only when all others fail, and counts once. Quotas. */
	@Test
	void backupAndQuotas() {
		ArrayBalance<String> ab = new ArrayBalance<>(element("A", 1), element("B", 2), element("K", WEIGHT_BACKUP));
		// The backup "K" does not change the weighted sequence of "A" and "B".
		assertEquals("BABBAB", picks(ab, 6));
		ab.free(ab.get(), STATE_FAIL);
		ab.free(ab.get(), STATE_FAIL);
		String k = ab.get();
		assertEquals("K", k);
		ab.free(k, STATE_FAIL);
		assertThrows(FailException.class, ab::get);

		ArrayBalance<String> q = new ArrayBalance<>(element("A", 1), element("B", 1));
		// With a quota of 1 each, two gets return different elements and a third throws
		// OverloadException until one element is freed.
		q.setQuotas(new Quotas.SimpleQuotas(1));
		String x = q.get();
		assertNotEquals(x, q.get());
		assertThrows(OverloadException.class, q::get);
		q.free(x, STATE_OK);
		assertEquals(x, q.get());
	}

	/** With the others failed, two backups returned OK take turns. */
	@Test
	void backupsShareRequests() {
		ArrayBalance<String> ab = new ArrayBalance<>(element("A", 1), element("K1", WEIGHT_BACKUP), element("K2", WEIGHT_BACKUP));
		ab.free(ab.get(), STATE_FAIL);
		// Once "A" has failed, the two backups alternate, starting with "K2".
		assertEquals("K2K1K2K1", picks(ab, 4));
	}
}
