/*
 * Carries one labelled element revision between nodes: it extends a revision (time point, version,
 * label, id) with the element value itself. Its nested mapper writes the parent revision fields
 * followed by an optional object field "v", and reads them back the same way. On reading, the
 * element body is decoded by whichever registered mapper matches its metadata; when none matches,
 * the body is kept raw. A server-side instance can instead hold a label set and resolve the
 * element lazily on the first getElement call.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.array.IdElement;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.LabelSet;
import com.norsato.tern.array.elastic.ElasticLabel;
import com.norsato.tern.array.elastic.MappedOnLabel;
import com.norsato.tern.array.elastic.Revision;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

/** 分布式同步用版本 */
public class RevisionSync extends Revision {

    /**
     * Resolved element; it stays null when the revision carries only an id and no label set.
     */
    protected LabelElement m_Element; // 对象值
    /**
     * Source for the lazy element lookup; getElement clears it after the first lookup, whether or
     * not an element was found.
     */
    protected LabelSet<? extends LabelElement> m_LabelSet; // 服务端使用

    public static class RevisionSyncMapper extends AbstractMapper<RevisionSync> {

	/**
	 * The same field layout as the MapperSet form, with the one element mapper for "v".
	 */
	public RevisionSyncMapper(Mapper<? extends LabelElement> mapper) {
	    super(metadata());
	    setMappers(mapper);
	}

	public RevisionSyncMapper(MapperSet mappers) {
	    // /FIXME 必须严格按照父类顺序构造
	    super(metadata());
	    setMappers(mappers);
	}

	/**
	 * Copies the plain revision metadata and appends the object field "v", so the layout is the
	 * parent's fields plus the element body.
	 */
	static Metadata metadata() {
	    return Metadata.clone(Revision._Mapper.getMetadata(), RevisionSync.class,
		    Metaitem.valueOf(Metatype.OBJECT, "v"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public RevisionSync fromMapped(Mapped mapped) {
	    LabelElement element = null;
	    final String label = mapped.get("l").getString();
	    final int time = mapped.get("t").getInt();
	    final String ver = mapped.get("ver").getString();
	    // 版本体
	    Variant variant = mapped.get("v");
	    // With a body present, its metadata picks the mapper; a body type with no registered
	    // mapper is kept unchanged in an AnyElement under the id from "i", so toMapped can write
	    // it back exactly as received.
	    if (variant != null && variant.getObject() != null) {
		Mapped sub = (Mapped) variant.getObject();
		Mapper<LabelElement> em = (Mapper<LabelElement>) getMapper(sub.getMetadata());
		if (em == null) { // 无法识别扩展类型
		    final String id = mapped.get("i").getString();
		    element = new AnyElement(id, sub);
		} else {
		    // The nested record is wrapped with this revision's label before the element mapper
		    // reads it.
		    sub = MappedOnLabel.wrap(sub, label);
		    element = em.fromMapped(sub);
		}
		return new RevisionSync(time, ver, label, element);
	    } else {
		// Without a body only the id is kept, so getElement returns null for such a revision.
		final String id = mapped.get("i").getString();
		return new RevisionSync(time, ver, label, id);
	    }
	}

	protected LabelElement getElement(RevisionSync obj) {
	    return obj.getElement();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void toMapped(RevisionSync revision, Mapped mapped) {
	    // 没有父类
	    Revision._Mapper.toMapped(revision, mapped);
	    // Goes through getElement, so a server-side instance built with a label set loads its
	    // element here; a null element writes no "v" field.
	    final LabelElement e = getElement(revision);
	    if (e != null) {
		Mapped obj;
		if (e instanceof AnyElement) {
		    obj = ((AnyElement) e).getData();
		} else {
		    // Lookup is by the element's runtime class; an IdElement without its own mapper is
		    // written in the IdElement layout, and any other unmapped class fails with
		    // MappingException.
		    Mapper<LabelElement> em = (Mapper<LabelElement>) getMapper(e.getClass());
		    if (em == null) {
			if (e instanceof IdElement) {
			    em = (Mapper<LabelElement>) (Mapper) IdElement._Mapper;
			} else {
			    throw new MappingException("无合适映射器：" + e.getClass());
			}
		    }
		    obj = mapped.createChildMapped(em.getMetadata());
		    em.toMapped(e, obj);
		}
		mapped.put("v", Variant.valueOf(obj));
	    }
	}
    }

    /**
     * Copies the revision's fields and defers the element to the label set, looked up by label and
     * id on first request.
     */
    public RevisionSync(Revision revision, LabelSet<? extends LabelElement> ls) {
	super(revision.getTimePoint(), revision.getVersion(), revision.getLabel(), revision.getId());
	m_LabelSet = ls;
    }

    public RevisionSync(int time, String ver, String label, LabelElement e) {
	super(time, ver, label, e.getIdForLabel());
	m_Element = e;
	m_LabelSet = null;
    }

    public RevisionSync(int time, String ver, String label, String id) {
	super(time, ver, label, id);
	m_LabelSet = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends LabelElement> E getElement() {
	E e = (E) m_Element;
	if (e == null) {
	    LabelSet<? extends LabelElement> ls = m_LabelSet;
	    if (ls != null) {
		e = (E) ls.get(m_Label, m_Id);
		m_Element = e;
		m_LabelSet = null;
	    }
	}
	return e;
    }

    public void setElement(LabelElement element) {
	m_Element = element;
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder(calcLength() + 64);
	sb.append("{time:");
	TimeUtil.formatTimestamp(ElasticLabel._Timepoint.getTime(getTimePoint()), sb);
	sb.append(";ver:").append(Misc.toString(m_Version));
	sb.append(";label:").append(m_Label);
	sb.append(";id:").append(m_Id);
	sb.append(";v:").append(m_Element);
	sb.append("}");
	return sb.toString();
    }

}
