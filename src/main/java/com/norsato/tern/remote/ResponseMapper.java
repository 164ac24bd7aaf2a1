/*
 * Converts between a Response and its mapped form. toMapped writes the id, status and result
 * entries, and fromMapped reads them back, turning a mapped result into an object through the
 * mapper registered under its metadata name. The three getMapper overrides all resolve through the
 * MapperSet given to the constructor and return null when none was given. getObject uses the name
 * lookup directly and handles a single mapped value, an array of variants, or a plain value.
 */
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.serialize.SerializeMapped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 应答消息的对象映射器，即把Result内所封装的对象映射为对应对象
 */
public class ResponseMapper extends AbstractMapper<Response> {

  private MapperSet mapperSet;

  public ResponseMapper(MapperSet mappers) {
    super(null);
    mapperSet = mappers;
  }

  @Override
  public Mapper<?> getMapper(String mapName) {
    return (mapperSet == null) ? null : mapperSet.getMapper(mapName);
  }

  @Override
  protected Mapper<?> getMapper(Metatype type, Class<?> objType) {
    return (mapperSet == null) ? null : mapperSet.getMapper(objType);
  }

  @Override
  protected Mapper<?> getMapper(Class<?> objType) {
    return (mapperSet == null) ? null : mapperSet.getMapper(objType);
  }

  @Override
  public Response fromMapped(Mapped mapped) {
    // The result is resolved before id and status are read, so a missing mapper throws before any
    // Response is built.
    final Object result = getObject(mapped.get("result"));
    final int id = mapped.get("id").getInt();
    final int status = mapped.get("status").getInt();
    return new Response(id, status, result);
  }

  /**
   * Returns a single SerializeMapped as its mapped object, and an array as a List of the same
   * length that has null for each null variant. Any other value is returned unchanged. For
   * example, an array holding [null, a MAPPED variant, a variant of 5] gives [null, the mapped
   * object, 5], and an empty array gives an empty list.
   */
  private Object getObject(Variant result) {
    Object obj = result.getObject();
    if (obj instanceof SerializeMapped) {
      final SerializeMapped sMapped = (SerializeMapped) obj;
      Mapper<?> mapper = mapperSet.getMapper(sMapped.getMetadata().getName());
      if (mapper == null) {
        throw new NoSuchElementException("没有合适的映射器：" + sMapped.getMetadata());
      }
      obj = mapper.fromMapped(sMapped);
    } else if (null != obj && obj.getClass().isArray()) {
      // Each array element is cast to Variant, so an element of any other type fails with
      // ClassCastException.
      Object[] aResults = (Object[]) obj;
      if (aResults.length > 0) {
        List<Object> results = new ArrayList<Object>(aResults.length);
        for (int i = 0; i < aResults.length; i++) {
          final Variant value = (Variant) aResults[i];
          if (null == value || value.isNull()) {
            results.add(null);
          } else if (value.getType() == Metatype.MAPPED) {
            final SerializeMapped sMapped = (SerializeMapped) value.getObject();
            Mapper<?> mapper = mapperSet.getMapper(sMapped.getMetadata().getName());
            if (mapper == null) {
              throw new NoSuchElementException("没有合适的映射器：" + sMapped.getMetadata());
            }
            results.add(mapper.fromMapped(sMapped));
          } else {
            results.add(value.getObject());
          }
        }
        obj = results;
      } else {
        // Collections.emptyList is immutable, so an empty result cannot be added to by callers.
        obj = Collections.emptyList();
      }
    }
    return obj;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void toMapped(Response obj, Mapped mapped) {
    mapped.put("id", Variant.valueOf(obj.id));
    mapped.put("status", Variant.valueOf(obj.status));
    mapped.put("result", toVariant(mapped, obj.result, null));
  }

}
