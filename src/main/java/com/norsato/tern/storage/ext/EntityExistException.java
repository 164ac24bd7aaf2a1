/*
 * StorageException subtype with only message and optional cause constructors; it adds no state or
 * behavior.
 */
package com.norsato.tern.storage.ext;

public class EntityExistException extends StorageException {
    private static final long serialVersionUID = 5558694302561501682L;

    public EntityExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityExistException(String message) {
        super(message);
    }
}
