/*
 * Keeps only the chunks tied for the largest degree of morphemic freedom; MMSegExt applies it
 * last, after the other three rules.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

import java.util.Comparator;

/**
 * Rule 4: Largest sum of degree of morphemic freedom of one-character words
 */
public class LSDMFOCWRule implements IRule {

	static final Comparator<IChunk> COMPARATOR = new Comparator<IChunk>() {
		public int compare(IChunk o1, IChunk o2) {
			// Sorts by descending degree and returns only the sign of the difference.
			double d = o2.getDegreeOfMorphemicFreedom() - o1.getDegreeOfMorphemicFreedom();
			if (d > 0) {
				return 1;
			} else if (d < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	public final Array<IChunk> invoke(Array<IChunk> chunks) {
		// Null or single-entry lists come back as received.
		if (chunks == null || chunks.size() < 2)
			return chunks;
		chunks = new Array<IChunk>(chunks);
		chunks.sort(COMPARATOR);
		double degreeOfMorphemicFreedom = chunks.get(0).getDegreeOfMorphemicFreedom();
		int i = 1;
		// Degrees 3.5, 3.5, 1.0 stop i at 2, so two chunks remain and MMSegExt takes the first.
		for (; i < chunks.size() && chunks.get(i).getDegreeOfMorphemicFreedom() == degreeOfMorphemicFreedom; i++) {
		}
		chunks.remove(i, chunks.size() - i);
		return chunks;
	}

}
