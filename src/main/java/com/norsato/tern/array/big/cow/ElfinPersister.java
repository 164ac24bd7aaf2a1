/*
 * Exposes the factory package's ElfinPersister in this package, passing mapper, volume, flusher
 * and name straight to it.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.Mapper;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.util.Flusher;

public class ElfinPersister<E> extends com.norsato.tern.array.big.factory.ElfinPersister<E> {
	public ElfinPersister(Mapper<E> mapper, Volume volume, Flusher flusher, String name) {
		super(mapper, volume, flusher, name);
	}
}
