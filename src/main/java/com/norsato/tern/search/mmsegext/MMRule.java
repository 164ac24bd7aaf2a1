/*
 * Keeps only the chunks tied for the greatest getLength; MMSegExt applies it first to every
 * candidate set.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

import java.util.Comparator;

/**
 * Rule 1: Maximum matching (keeps the chunks with the greatest total length)
 */
public class MMRule implements IRule {

	static final Comparator<IChunk> COMPARATOR = new Comparator<IChunk>() {
		public int compare(IChunk o1, IChunk o2) {
			// The integer difference orders chunks longest first.
			return o2.getLength() - o1.getLength();
		}
	};

	public final Array<IChunk> invoke(Array<IChunk> chunks) {
		// Null or single-entry lists come back as received.
		if (chunks == null || chunks.size() < 2)
			return chunks;
		chunks = new Array<IChunk>(chunks);
		chunks.sort(COMPARATOR);
		int maxLength = chunks.get(0).getLength();
		int i = 1;
		// Lengths 6, 6, 5 stop i at 2, leaving the two length-6 chunks.
		for (; i < chunks.size() && chunks.get(i).getLength() == maxLength; i++) {
		}
		chunks.remove(i, chunks.size() - i);
		return chunks;
	}

}
