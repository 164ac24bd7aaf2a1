/*
 * Describes a deleted entity as a timing record holding a timepoint, the entity id, a version
 * string and a version-record reference, with no data payload. Instances are built directly or
 * from an EntityVo, read through the Timing getters, ordered by id through a shared comparator,
 * and converted to and from a Mapped dictionary by a shared mapper whose metadata lists the same
 * four fields.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.Timing;

import java.util.Date;

/**
 * 表示：已删除。
 */

public class Removed implements Timing {

	public final int time;
	public final String id;
	public final String version;
	public final String vers;

	public Removed(int timepoint, String id, String version, String vers) {
		this.id = id;
		this.version = version;
		this.time = timepoint;
		this.vers = vers;
	}

	/**
	 * Takes the timepoint from _Timepoint at construction; the vers argument is stored in version,
	 * while the vo's versRecordId goes into vers.
	 */
	public Removed(EntityVo vo, String vers) {
		time = _Timepoint.getTimepoint();
		id = vo.key.getId();
		this.version = vers;
		this.vers = vo.versRecordId;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("t:").append(time);
		sb.append(",k:").append(id);
		sb.append(",v:").append(version);
		sb.append(",vs:").append(vers);
		sb.append("}");
		return sb.toString();
	}

	// -------------------------Timing----------------
	public int getTimepoint() {
		return time;
	}

	public String getKey() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	@SuppressWarnings("unchecked")
	public <E> E getData() {
		// Always null, since a removal carries no entity data.
		return null;
	}

	// -----------相关Helper--------------------
	public Date getTime() {
		return new Date(_Timepoint.getTime(time));
	}

	/**
	 * A null date maps to timepoint 0 rather than failing.
	 */
	public static int getTimepoint(Date time) {
		if (time == null)
			return 0;
		return _Timepoint.getTimepoint(time.getTime());
	}

	// ---------------------------------------------
	public static Mapper<Removed> getMapper() {
		return _Mapper;
	}

	public static ComparatorExt<Removed, String> getComparator() {
		return _Comparator;
	}

	// ---------------------------------------------

	private static final ComparatorExt<Removed, String> _Comparator = new ComparatorExt<Removed, String>() {
		// Ordering and key lookup both use only id, so two removals with the same id compare as
		// equal whatever their time or version.
		public int compare(Removed o1, Removed o2) {
			return compareTo(o1, o2.id);
		}

		public int compareTo(Removed element, String key) {
			return Misc.compareTo(element.id, key);
		}
	};

	private static final Mapper<Removed> _Mapper = new AbstractMapper<Removed>(
			Metadata.valueOf(Removed.class, Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.INT32, "time"),
					Metaitem.valueOf(Metatype.STRING, "vers"),
					Metaitem.valueOf(Metatype.STRING, "version"))) {

		// Field names here must match the Metaitem names in the metadata above so that fromMapped
		// can read them back.
		public void toMapped(Removed object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.id));
			mapped.put("vers", Variant.valueOf(object.vers));
			mapped.put("version", Variant.valueOf(object.version));
			mapped.put("time", Variant.valueOf(object.time));
		}

		public Removed fromMapped(Mapped mapped) {
			Removed vo = new Removed(mapped.get("time").getInt(),
					Variant.getString(mapped.get("id")),
					Variant.getString(mapped.get("version")),
					Variant.getString(mapped.get("vers")));
			return vo;
		}
	};

}
