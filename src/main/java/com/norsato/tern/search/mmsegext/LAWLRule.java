/*
 * Keeps only the chunks tied for the largest average word length; MMSegExt applies it second,
 * after MMRule.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

import java.util.Comparator;

/**
 * Rule 2: Largest average word length
 */
public class LAWLRule implements IRule {

	/**
	 * Sorts by descending average length and returns only the sign of the difference, so gaps
	 * smaller than 1 still order chunks correctly.
	 */
	static final Comparator<IChunk> COMPARATOR = new Comparator<IChunk>() {
		public int compare(IChunk o1, IChunk o2) {
			double temp = o2.getAverageLength() - o1.getAverageLength();
			if (temp > 0) {
				return 1;
			} else if (temp < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	public final Array<IChunk> invoke(Array<IChunk> chunks) {
		if (chunks == null || chunks.size() < 2)
			return chunks;
		chunks = new Array<IChunk>(chunks);
		chunks.sort(COMPARATOR);
		double largestAverageLength = chunks.get(0).getAverageLength();
		int i = 1;
		// Ties need exact double equality: averages 2.0, 2.0, 1.5 stop i at 2, so two chunks
		// remain.
		for (; i < chunks.size() && chunks.get(i).getAverageLength() == largestAverageLength; i++) {
		}
		chunks.remove(i, chunks.size() - i);
		return chunks;
	}

}
