/*
 * Contract for an id-keyed offline cache: load, store with version, remove, clear, clean up and
 * range search.
 */
package com.norsato.tern.support;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ResultVersion;

public interface OfflineSupplier<E> {

	ResultVersion<E> get(final String id);

	String update(final String id, E object);

	boolean remove(final String id);

	void removeAll();

	void cleanup();

	ResultPage<E> searchRange(final String first, final String last);
}
