/*
 * Looks up the persister for a persistent value class.
 */
package com.norsato.tern.support;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

public interface BusinessDi {

    <E extends Persistent> Persister<E> getPersister(Class<E> voClzz);
}
