package com.norsato.tern.search.mmsegext;

/**
 * 分词的候选组合.
 */
class Chunk implements IChunk {

	private final String[] m_Words;
	private final int m_Length;

	/**
	 * The array is kept, not copied. An empty array makes the average and the variance NaN.
	 */
	Chunk(String[] words) {
		m_Words = words;
		int len = 0;
		for (String w : words)
			len += w.length();
		m_Length = len;
	}

	public String[] getWords() {
		return m_Words;
	}

	public int getLength() {
		return m_Length;
	}

	/**
	 * For example, "ab" and "c" give length 3, average 1.5, variance 0.25 and one single-character
	 * word.
	 */
	public double getAverageLength() {
		return (double) m_Length / m_Words.length;
	}

	/**
	 * Mean squared deviation of the word lengths.
	 */
	public double getVariance() {
		double avg = getAverageLength(), sum = 0;
		for (String w : m_Words)
			sum += (w.length() - avg) * (w.length() - avg);
		return sum / m_Words.length;
	}

	/**
	 * No character frequencies are kept here, so every one-character word counts as 1.
	 */
	public double getDegreeOfMorphemicFreedom() {
		int n = 0;
		for (String w : m_Words)
			if (1 == w.length()) n++;
		return n;
	}

	@Override
	public String toString() {
		return String.join("_", m_Words);
	}
}
