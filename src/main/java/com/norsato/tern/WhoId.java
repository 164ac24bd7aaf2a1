/*
 * Wraps a string ID and hands back shared instances for the empty and zero IDs, so those are not
 * allocated again.
 */
package com.norsato.tern;

/**
 * ID
 */
public final class WhoId<E> {

    public final String id;

    public static final WhoId<?> _empty = new WhoId("", Object.class);

    public static final WhoId<?> _zero = new WhoId("0", Object.class);

    public static final WhoId<?> _zero8 = new WhoId("00000000", Object.class);

    /**
     * Null gives null. "", "0" and "00000000" return the shared constants, so these compare equal
     * by identity; any other text gets a new instance.
     */
    public static <E> WhoId<E> valueOf(final Class<E> clazz, final String id) {
        if (id == null) {
            return null;
        } else if (id.length() == 0) {
            return (WhoId<E>) _empty;
        } else if (1 == id.length() && _zero.id.equals(id)) {
            return (WhoId<E>) _zero;
        } else if (8 == id.length() && _zero8.id.equals(id)) { return (WhoId<E>) _zero8; }
        return new WhoId(id, clazz);
    }

    private WhoId(String id, Class<E> clazz) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns the raw ID with no type information.
        return id;
    }
}
