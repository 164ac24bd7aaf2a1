/*
 * A candidate run of words, exposing the measures the segmentation rules rank by.
 */
package com.norsato.tern.search.mmsegext;

public interface IChunk {

	public String[] getWords();

	public double getVariance();

	public double getAverageLength();

	public int getLength();

	public double getDegreeOfMorphemicFreedom();

}
