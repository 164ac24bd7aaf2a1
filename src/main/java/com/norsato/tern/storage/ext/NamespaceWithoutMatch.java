/*
 * Storage exception that carries only a message.
 */
package com.norsato.tern.storage.ext;

public class NamespaceWithoutMatch extends StorageException {
	private static final long serialVersionUID = -1L;

	public NamespaceWithoutMatch(String message) {
		super(message);
	}
}
