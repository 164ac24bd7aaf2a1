/*
 * Maps a Request to and from a flat Mapped record. The id and method go into the reserved fields
 * _id and _method, and each parameter becomes a field of its own name. Mapper lookups for
 * parameter values go to the MapperSet given at construction, and all three lookups return null
 * when it is null.
 */
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

import java.util.ArrayList;
import java.util.List;

public class RequestMapper extends AbstractMapper<Request> {

	/**
	 * The superclass gets null, and the inherited m_Mappers field is set afterwards.
	 */
	public RequestMapper(MapperSet m_Mappers) {
		super(null);
		this.m_Mappers = m_Mappers;
	}

	@Override
	public Mapper<?> getMapper(String typeKey) {
		if (m_Mappers == null)
			return null;
		return m_Mappers.getMapper(typeKey);
	}

	@Override
	protected Mapper<?> getMapper(Metatype type, Class<?> valClz) {
		if (m_Mappers == null)
			return null;
		return m_Mappers.getMapper(valClz);
	}

	@Override
	protected Mapper<?> getMapper(Class<?> p_ValueClass) {
		if (m_Mappers == null)
			return null;
		return m_Mappers.getMapper(p_ValueClass);
	}

	@Override
	public Request fromMapped(Mapped p_Mapped) {
		Metadata m = p_Mapped.getMetadata();
		List<Parameter> ps = new ArrayList<Parameter>(m.size());
		// Walks the record's metadata in order, so parameters keep the field order. The two
		// reserved names are skipped, and an absent or null field still yields a parameter with a
		// null value.
		for (int i = 0; i < m.size(); i++) {
			Metaitem item = m.get(i);
			if ("_id".equals(item.name))
				continue;
			if ("_method".equals(item.name))
				continue;
			Variant v;
			if ((v = p_Mapped.get(item.name)) == null || v.isNull()) {
				ps.add(Parameter.valueOf(item.name, null));
				continue;
			}
			Object val = fromVariant(v, item.getType());
			ps.add(Parameter.valueOf(item.name, val));
		}
		// The record must carry both _id and _method, since their values are read without a null
		// check.
		int id = p_Mapped.get("_id").getInt();
		String method = p_Mapped.get("_method").getString();
		return new Request(id, method, ps.toArray(new Parameter[ps.size()]));
	}

	@Override
	public void toMapped(Request p_Instance, Mapped p_Output) {
		p_Output.put("_id", Variant.valueOf(p_Instance.id));
		p_Output.put("_method", Variant.valueOf(p_Instance.method));
		for (int i = 0; i < p_Instance.parameters.length; i++) {
			Parameter p = p_Instance.parameters[i];
			p_Output.put(p.name, toVariant(p_Output, p.value, null));
		}
	}
}
