/*
 * Registry of RemoteSupport instances stored and looked up by name.
 */
package com.norsato.tern.remote;

public interface RemoteSupportSet {

    RemoteSupport put(String name, RemoteSupport o);

    RemoteSupport get(String name);
}
