package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

import java.util.Comparator;

/**
 * Rule 3: Smallest variance of word lengths
 */
public class SVWLRule implements IRule {

	/**
	 * Ascending variance, so the smallest comes first.
	 */
	static final Comparator<IChunk> COMPARATOR = new Comparator<IChunk>() {
		public int compare(IChunk o1, IChunk o2) {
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
	 * If no chunk tied for the largest variance has a one-character word, only those
	 * largest-variance chunks are kept; otherwise only those tied for the smallest variance are
	 * kept.
	 */
	public final Array<IChunk> invoke(Array<IChunk> chunks) {
		if (chunks == null || chunks.size() < 2)
			return chunks;
		chunks = new Array<IChunk>(chunks);
		chunks.sort(COMPARATOR);
		boolean bSingleWord = false;
		int index = chunks.size() - 1;
		double maxVariance = chunks.get(index).getVariance();
		// Scans from the end while the variance still equals the maximum, stopping at the first
		// one-character word.
		for (; index >= 0 && !bSingleWord && chunks.get(index).getVariance() == maxVariance; index--) {
			for (String word : chunks.get(index).getWords()) {
				if (1 == word.length()) {
					bSingleWord = true;
					break;
				}
			}
		}
		if (!bSingleWord) {
			// Drops everything up to index, leaving the largest-variance tail.
			chunks.remove(0, index + 1);
			return chunks;
		}
		double smallestVariance = chunks.get(0).getVariance();
		int i = 1;
		for (; i < chunks.size() && chunks.get(i).getVariance() == smallestVariance; i++) {
		}
		chunks.remove(i, chunks.size() - i);
		return chunks;
	}

}
