/*
 * Converts a remote-call Response to and from a Mapped record keyed "id", "status" and "result".
 * When reading, a result that is itself a serialized mapped object, or an array of variants, is
 * resolved through the shared MapperSet by each object's metadata name. Nested objects therefore
 * come back as typed instances, and arrays come back as Lists. When writing, the result goes
 * through the base class's toVariant. The same MapperSet also answers the name and class lookups
 * the base class asks for.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.remote.Response;
import com.norsato.tern.serialize.SerializeMapped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class ResponseMapper extends AbstractMapper<Response> {
    /**
     * Source of nested mappers. It may be null, and then the lookup overrides return null.
     */
    final MapperSet m_Mappers;

    public ResponseMapper(MapperSet mappers) {
        super(null);
        m_Mappers = mappers;
    }

    @Override
    public Mapper<?> getMapper(String name) {
        return m_Mappers == null ? null : m_Mappers.getMapper(name);
    }

    @Override
    protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
        // The metatype is ignored here, so the lookup is by class alone.
        return m_Mappers == null ? null : m_Mappers.getMapper(clazz);
    }

    @Override
    protected Mapper<?> getMapper(Class<?> clazz) {
        return m_Mappers == null ? null : m_Mappers.getMapper(clazz);
    }

    @Override
    public Response fromMapped(Mapped mapped) {
        Object result = mapped.get("result").getObject();
        if (result instanceof SerializeMapped) {
            SerializeMapped nextMapped = (SerializeMapped) result;
            // The mapper is picked by the metadata name carried in the serialized data, not by a
            // Java class. If no mapper has that name, a NoSuchElementException is thrown.
            Mapper<?> mapper = m_Mappers.getMapper(nextMapped.getMetadata().getName());
            if (mapper == null) {
                throw new NoSuchElementException("没有合适的映射器：" + nextMapped.getMetadata());
            }
            result = mapper.fromMapped(nextMapped);
        } else if (result != null && result.getClass().isArray()) {
            Object[] array = (Object[]) result;
            if (array.length > 0) {
                List<Object> ls = new ArrayList<>(array.length);
                for (int i = 0; i < array.length; i++) {
                    Variant variant = (Variant) array[i];
                    // A missing or null variant keeps its slot as null, so list index i still
                    // matches array index i.
                    if (variant == null || variant.isNull()) {
                        ls.add(null);
                        continue;
                    }
                    // A MAPPED element is resolved the same way as a single mapped result. Any
                    // other element is unwrapped with getObject.
                    if (variant.getType() == Metatype.MAPPED) {
                        SerializeMapped nextMapped = (SerializeMapped) variant.getObject();
                        Mapper<?> mapper = m_Mappers.getMapper(nextMapped.getMetadata().getName());
                        if (mapper == null) {
                            throw new NoSuchElementException("没有合适的映射器：" + nextMapped.getMetadata());
                        }
                        ls.add(mapper.fromMapped(nextMapped));
                    } else {
                        ls.add(variant.getObject());
                    }
                }
                result = ls;
            } else {
                // An empty array becomes the shared immutable empty list rather than a new
                // ArrayList.
                result = Collections.emptyList();
            }
        }

        Response response = new Response(mapped.get("id").getInt(),
                mapped.get("status").getInt(),
                result);

        return response;
    }

    @Override
    public void toMapped(Response object, Mapped mapped) {
        mapped.put("id", Variant.valueOf(object.id));
        mapped.put("status", Variant.valueOf(object.status));
        mapped.put("result", toVariant(mapped, object.result, null));
    }
}
