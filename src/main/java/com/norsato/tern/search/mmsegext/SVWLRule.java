/*
 * Narrows candidate chunks to those whose words are most even in length; MMSegExt runs it third,
 * after MMRule and LAWLRule.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

import java.util.Comparator;

/**
 * Rule 3: Smallest variance of word lengths
 */
public class SVWLRule implements IRule {

	static final Comparator<IChunk> COMPARATOR = new Comparator<IChunk>() {
		public int compare(IChunk o1, IChunk o2) {
			// Unlike the other rules, o1 minus o2 sorts in ascending order, putting the smallest
			// variance first.
			double d = o1.getVariance() - o2.getVariance();
			if (d > 0) {
				return 1;
			} else if (d < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Keeps only the chunks tied for the smallest variance.
	 */
	public final Array<IChunk> invoke(Array<IChunk> chunks) {
		// Null or single-entry lists come back as received.
		if (chunks == null || chunks.size() < 2)
			return chunks;
		chunks = new Array<IChunk>(chunks);
		chunks.sort(COMPARATOR);
		double smallestVariance = chunks.get(0).getVariance();
		int i = 1;
		// Variances 0.0, 0.0, 0.25 stop i at 2; equality is exact, so near-equal doubles are not
		// tied.
		for (; i < chunks.size() && chunks.get(i).getVariance() == smallestVariance; i++) {
		}
		chunks.remove(i, chunks.size() - i);
		return chunks;
	}

}
