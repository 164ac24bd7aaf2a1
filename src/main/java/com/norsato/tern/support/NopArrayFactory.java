/*
 * Implements BigArrayFactory with no behaviour: each load, save and open method and getFlusher
 * return null, and onGcCleanup ignores its level.
 */
package com.norsato.tern.support;

import com.norsato.tern.Mapper;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArray;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.Listable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;

import java.io.IOException;

public class NopArrayFactory implements BigArrayFactory{

	@Override
	public <E> Array<E> loadArray(Mapper<E> mapper, String path, String subDir,
			String name) throws IOException {
		return null;
	}

	@Override
	public <E> String saveArray(Mapper<E> mapper, String path,
			Listable<E> listable, String name) throws IOException {
		return null;
	}

	@Override
	public <E> BigArray<E> openBigArray(Mapper<E> mapper, String path,
			String name) throws IOException {
		return null;
	}

	@Override
	public <K, E> BigArrayMap<K, E> openBigArrayMap(Mapper<E> mapper,
			ComparatorExt<E, K> comparator, String path, String name) throws IOException {
		// Passing this factory to MixSearcher's factory-based constructor hands null to openDict
		// as the map.
		return null;
	}

	@Override
	public Flusher getFlusher() {
		return null;
	}

	@Override
	public void onGcCleanup(int level) {
	}
}
