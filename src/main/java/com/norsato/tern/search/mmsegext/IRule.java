/*
 * One filtering step that narrows a list of candidate chunks.
 */
package com.norsato.tern.search.mmsegext;

import com.norsato.tern.util.Array;

public interface IRule {
	public Array<IChunk> invoke(Array<IChunk> chunks);
}
