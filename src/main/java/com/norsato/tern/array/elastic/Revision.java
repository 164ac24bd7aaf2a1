/*
 * Records one revision of a label entry as a time point, version, label and id. It serves as the
 * revision passed to sync, and setVersion allows the version to be filled in once. _Comparator
 * orders revisions by time point, then label, then id. fixTimepoint converts second timestamps
 * into time points. _Mapper maps the four fields to the keys l, i, t and ver.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.VersionTags;

/**
 * 用于统计修订情况。
 */
public class Revision implements RevisionElement<LabelElement> {
    protected int m_TimePoint;
    protected String m_Label;
    protected String m_Id;
    protected String m_Version;

    public Revision(int timePoint, String version, String label, String id) {
	m_TimePoint = timePoint;
	m_Version = version;
	m_Label = label;
	m_Id = id;
    }

    /**
     * Label, id and version stay null, so setVersion can still assign the version once.
     */
    public Revision(int timePoint) {
	m_TimePoint = timePoint;
    }

    @Override
    public int getTimePoint() {
	return m_TimePoint;
    }

    public String getLabel() {
	return m_Label;
    }

    @Override
    public String getId() {
	return m_Id;
    }

    @Override
    public String getVersion() {
	return m_Version;
    }

    /**
     * 此方法仅应在调用标签sync时，对形参revision中的修订版本字段进行填充，否则不能改写。
     */
    public void setVersion(String version) {
	// Only a null version may be assigned. A second assignment throws IllegalStateException.
	if (null != m_Version) {
	    throw new IllegalStateException(new StringBuilder("版本号已指定：").append(this).append("/").append(version).toString());
	}
	m_Version = version;
    }

    public boolean isRemoved() {
	return VersionTags.isRemoved(getVersion());
    }

    @Override
    public <E extends LabelElement> E getElement() {
	return null;
    }

    protected int calcLength() {
	// This is only the StringBuilder's initial capacity: 19 plus the lengths of the non-null
	// fields. A low estimate just makes the builder grow.
	int len = 19;
	if (null != m_Label) {
	    len += m_Label.length();
	}
	if (null != m_Id) {
	    len += m_Id.length();
	}
	if (null != m_Version) {
	    len += m_Version.length();
	}
	return len;
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder(calcLength());

	sb.append("{time:");
	TimeUtil.formatTimestamp(ElasticLabel._Timepoint.getTime(getTimePoint()), sb);
	sb.append(";ver:").append(Misc.toString(m_Version)).append(";label:").append(m_Label).append(";id:").append(m_Id)
		.append("}");
	return sb.toString();
    }

    public static final ComparatorExt<Revision, Revision> _Comparator = new ComparatorExt<Revision, Revision>() {

	@Override
	public int compareTo(Revision element, Revision key) {
	    return compare(element, key);
	}

	@Override
	public int compare(Revision o1, Revision o2) {
	    // Ties on time point fall back to label, then id, compared with Misc.compareTo.
	    int v = o1.m_TimePoint - o2.m_TimePoint;
	    if (v == 0) {
		int ret = Misc.compareTo(o1.getLabel(), o2.getLabel());
		if (ret == 0) {
		    ret = Misc.compareTo(o1.getId(), o2.getId());
		}
		return ret;
	    }
	    return v;
	}

    };

    /**
     * 大于2014-01-01（秒级时间戳）的值视为秒数，转换为时间点。
     * 
     * @see {@link ElasticLabel#_Timepoint}
     */
    public static final int fixTimepoint(int timepoint) {
	// The multiplication is done in long because seconds such as 1500000000 times 1000 exceed the
	// int range. Values at or below the threshold are returned unchanged as time points.
	if (timepoint > 1388534400) {
	    int t = ElasticLabel._Timepoint.getTimepoint(1000L * timepoint);
	    return t;
	}
	return timepoint;
    }

    public static final Mapper<Revision> _Mapper = new AbstractMapper<Revision>(
	    Metadata.valueOf(Revision.class, new Metaitem[] { Metaitem.valueOf(Metatype.STRING, "l"),
		    Metaitem.valueOf(Metatype.STRING, "i"), Metaitem.valueOf(Metatype.INT32, "t"),
		    Metaitem.valueOf(Metatype.STRING, "ver") })) {

	@Override
	public Revision fromMapped(Mapped mapped) {
	    // Reads the same four keys that toMapped writes and that the metadata declares.
	    return new Revision(mapped.get("t").getInt(),
		    mapped.get("ver").getString(), mapped.get("l").getString(), mapped.get("i").getString());
	}

	@Override
	public void toMapped(Revision object, Mapped mapped) {
	    mapped.put("t", Variant.valueOf(object.m_TimePoint));
	    mapped.put("ver", Variant.valueOf(object.m_Version));
	    mapped.put("l", Variant.valueOf(object.m_Label));
	    mapped.put("i", Variant.valueOf(object.m_Id));
	}
    };
}
