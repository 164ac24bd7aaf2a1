/*
 * Stores one value of type E per string id in a Storage, packing it with the mapper into
 * hex-serialised entity content and unpacking it on load. load returns null for a missing or
 * zero-length entity. save with a null value clears the content of an existing entity instead of
 * writing one. The storage namespace serves as this object's name.
 */
package com.norsato.tern.storage;

import com.norsato.tern.Mapper;
import com.norsato.tern.Nameable;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.sys.VmStat;

import java.io.IOException;
import java.io.InputStream;

/**
 * 简化存储操作。
 */
public class VoStorage<E> implements Nameable {

    Storage m_Storage;

    Mapper<E> m_Mapper;

    public VoStorage(Storage storage, Mapper<E> mapper) {
        m_Storage = storage;
        m_Mapper = mapper;
    }

    public Storage getStorage() {
        return m_Storage;
    }

    public Mapper<E> getMapper() {
        return m_Mapper;
    }

    public E load(String id) throws IOException {
        Entity entity = getStorage().getEntity(id);
        // A zero-length entity is treated the same as a missing one.
        if (entity == null || 0L == entity.length()) {
            return null;
        }

        InputStream in = null;
        try {
            Unpacker unpacker = Unpacker.getInstance();

            in = entity.getContentAsStream();
            // When the unpacker refuses to begin, null is returned and the stream is still closed.
            if (!unpacker.begin(new HexUnserializer(in))) {
                return null;
            }

            E p = unpacker.get(getMapper());
            unpacker.commit();
            return p;
        } finally {
            // Errors on close are swallowed, while read errors propagate to the caller.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void save(String id, E vo) throws IOException {
        // A null value never creates an entity; when none exists, nothing happens.
        if (vo == null) {
            Entity e = getStorage().getEntity(id);
            if (e != null) {
                e.setContent(null);
            }
            return;
        }
        ContentOutputStream out = null;
        Packer packer = Packer.getInstance();
        try {
            Entity entity = getStorage().newEntity(
                    EntityKey.valueOf(getStorage().getNamespace(), id),
                    2);

            out = entity.openContentStream();
            // The content comment is set to VmStat.sysInfo() before any data is written.
            out.setComment(VmStat.sysInfo());
            packer.begin(new HexSerializer(out));
            packer.push(vo, getMapper());
            packer.commit();
            // Close and null out only after a successful commit; on any exception out stays
            // non-null, so the finally block cancels the write instead, ignoring errors from
            // cancel.
            out.close();
            out = null;
        } finally {
            if (out != null) {
                try {
                    out.cancel();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String getName() {
        return m_Storage.getNamespace();
    }

    @Override
    public String toString() {
        return "{mapper:" + getMapper() + ",storage:" + getStorage() + "}";
    }
}
