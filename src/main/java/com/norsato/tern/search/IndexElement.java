/*
 * Holds a document as the search index stores it: key, caption, summary, version and an ordered
 * list of string attributes. The fields carry @Resource and @ResourceExt annotations for mapping.
 * Equality compares every field and each attribute pair by position. hashCode uses only the key,
 * which fits because equal elements always have equal keys.
 */
package com.norsato.tern.search;

import com.norsato.tern.KvPair;
import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.util.Misc;

import java.util.List;

import javax.annotation.Resource;

/**
 * 被索引的元素（文档）.
 * 
 */
public class IndexElement {
	@Resource	public final String key;
	@Resource	protected String caption;
	@Resource	protected String summary;
	@Resource	protected String version;
	/**
	 * 可排序的属性，数组项以StringPair的映射器（元数据名KvPair）读写。
	 */
	@ResourceExt(component=com.norsato.tern.array.ext.KvPair.class)
	protected List<KvPair<String, String>> attributes;

	protected IndexElement() {
		// The key stays null here, so hashCode returns 0 and toString returns "null".
		this.key = null;
	}
	public IndexElement(String key) {
		this.key = key;
	}
	public IndexElement(String key,String caption,String summary) {
		this.key = key;
		this.caption = caption;
		this.summary = summary;
	}
	public IndexElement(String key,String caption,String summary,List<KvPair<String, String>> attributes) {
		this(key,caption,summary);
		this.attributes = attributes;
	}
	public String getKey() {
		return key;
	}
	public String getCaption() {
		return caption;
	}
	public String getSummary() {
		return summary;
	}
	public List<KvPair<String, String>> getAttributes() {
		return attributes;
	}
	public String getVersion() {
		return version;
	}
	/**
	 * 第一个名为name的属性值，没有时为null。
	 */
	public String getAttribute(String name) {
		if(attributes==null) return null;
		for(KvPair<String, String> p : attributes) {
			// Null entries are skipped. When a name appears more than once, the earliest entry
			// wins.
			if(p!=null&&Misc.eq(name,p.getKey())) return p.getValue();
		}
		return null;
	}
	/**
	 * 内容相等：键、标题、摘要、版本及各属性的键值都相同。
	 */
	public boolean equals(IndexElement o) {
		if(this==o) return true;
		if(o==null) return false;
		if(!Misc.eq(key,o.key)||!Misc.eq(caption,o.caption)||!Misc.eq(summary,o.summary)
				||!Misc.eq(version,o.version)) return false;
		// A null attributes list and an empty one both count as size 0, so they compare equal.
		int n1 = attributes==null?0:attributes.size(), n2 = o.attributes==null?0:o.attributes.size();
		if(n1!=n2) return false;
		for(int i=0;i<n1;i++) {
			KvPair<String, String> p1 = attributes.get(i), p2 = o.attributes.get(i);
			// The same reference, including two nulls, passes without comparing contents.
			if(p1==p2) continue;
			if(p1==null||p2==null||!Misc.eq(p1.getKey(),p2.getKey())||!Misc.eq(p1.getValue(),p2.getValue())) return false;
		}
		return true;
	}
	@Override
	public boolean equals(Object obj) {
		// Routes to the typed overload; a non-IndexElement, or null, is never equal.
		return (obj instanceof IndexElement)&&equals((IndexElement)obj);
	}
	@Override
	public int hashCode() {
		// Only the key is hashed, so elements that differ in caption or attributes but share a key
		// fall into the same hash bucket.
		return key==null?0:key.hashCode();
	}
	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
