/*
 * Declares a cache of Persistent objects keyed by UniteId that tracks dirtiness and a version
 * string per id, and can flush one object or the whole cache.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.UniteId;

public interface PersisterCache<E extends Persistent> {
    
    /**
     * Marker version that ShareCacheFlusher sets on an entry while that entry's value is being
     * saved.
     */
    public static final String VERSION_UPDATING = "...";

    public void flush();

    public void cleanup();
    
    public boolean dirty(E e);

    public boolean isDirty(UniteId id);

    public E discard(UniteId id, String version);
    public E get(UniteId id);
    public E put(E e);
    public E discard(UniteId id);
    public E remove(UniteId id);

    public String getVersion(UniteId id);
    public void setVersion(UniteId id, String version);    

    public void flush(E e);

}
