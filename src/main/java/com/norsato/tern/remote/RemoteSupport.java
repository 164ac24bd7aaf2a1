/*
 * Bundles a mapper set with method tables for authenticated and unauthenticated callers.
 */
package com.norsato.tern.remote;

import com.norsato.tern.MapperSet;

public interface RemoteSupport {

    MapperSet getMappers();

    Methods<Caller> getAuthMethods();

    Methods<Caller> getNotAuthMethods();

}
