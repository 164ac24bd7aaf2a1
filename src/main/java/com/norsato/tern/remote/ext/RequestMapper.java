/*
 * Converts a Request to and from a Mapped record. The id, method and namespace use the reserved
 * names _id, _method and _ns, and each parameter is a field under its own name. Nested values are
 * resolved through the MapperSet given at construction.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Request;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求映像器。
 */
public class RequestMapper extends AbstractMapper<Request> {

	public RequestMapper(MapperSet mappers) {
		// No fixed metadata is given; fromMapped takes the field list from each Mapped instead.
		super(null);
		m_Mappers = mappers;
	}

	@Override
	protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
		// Looks the mapper up by class alone, ignoring the Metatype; with no MapperSet there is no
		// mapper.
		MapperSet mappers = this.getMappers();
		return (null == mappers) ? null : mappers.getMapper(clazz);
	}

	@Override
	public Request fromMapped(Mapped mapped) {
		Metadata md = mapped.getMetadata();
		List<Parameter> parameters = new ArrayList<Parameter>(md.size());
		// Parameters keep the metadata order and reserved names are skipped; a missing or null
		// value becomes a parameter with a null value.
		for (int i = 0; i < md.size(); i++) {
			Metaitem mi = md.get(i);
			if ("_id".equals(mi.name) || "_method".equals(mi.name)
					|| "_ns".equals(mi.name)) {
				continue;
			}
			Variant value = mapped.get(mi.name);
			if ((null == value) || value.isNull()) {
				parameters.add(Parameter.valueOf(mi.name, null));
			} else {
				Object obj = fromVariant(value, mi.getType());
				parameters.add(Parameter.valueOf(mi.name, obj));
			}
		}
		// _id and _method must be present, while _ns may be absent, which leaves the namespace
		// null.
		int id = mapped.get("_id").getInt();
		String method = mapped.get("_method").getString();
		String ns = null;
		Variant v = mapped.get("_ns");
		if (null != v) {
			ns = v.getString();
		}
		return new Request(ns, id, method, parameters
				.toArray(new Parameter[parameters.size()]));
	}

	@Override
	public void toMapped(Request object, Mapped mapped) {
		mapped.put("_id", Variant.valueOf(object.id));
		mapped.put("_method", Variant.valueOf(object.method));
		// _ns is written only when non-empty, so an empty namespace reads back as null.
		if (!Misc.isEmpty(object.ns)) {
			mapped.put("_ns", Variant.valueOf(object.ns));
		}
		for (int i = 0; i < object.parameters.length; i++) {
			Parameter p = object.parameters[i];
			// Null parameter slots are dropped, so decoding can yield fewer parameters than the
			// array held.
			if (null == p) {
				continue;
			}
			mapped.put(p.name, toVariant(mapped, p.value, null));
		}
	}
}
