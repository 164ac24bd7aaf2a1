/*
 * Records a recent document as a key, a version and an int timepoint, which _Timepoint converts
 * from and back to milliseconds. The comparator orders entries by timepoint and then key. The
 * mapper stores them as id, v and t fields, and fromMapped rebuilds all three from the same
 * fields.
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

/** 最近文档 **/
public class Lately implements Timing {

	public final int time;
	public final String key;
	public final String version;

	public Lately(String id, String version) {
		// Stamped with the current timepoint.
		this(_Timepoint.getTimepoint(), id, version);
	}

	public Lately(int time, String id, String version) {
		this.key = id;
		this.version = version;
		this.time = time;
	}

	public static Lately valueOf(Date date) {
		// Returns an entry carrying only a time, with null key and version; a null date gives
		// null.
		if (date == null)
			return null;
		return new Lately(_Timepoint.getTimepoint(date.getTime()), null, null);
	}

	public static int getTimepoint(Date time) {
		// A null date maps to timepoint 0.
		if (time == null)
			return 0;
		return _Timepoint.getTimepoint(time.getTime());
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{t:").append(time)
				.append(",k:").append(key)
				.append(",v:").append(version)
				.append("}").toString();
	}

	@Override
	public int getTimepoint() {
		return this.time;
	}

	public Date getTime() {
		return new Date(_Timepoint.getTime(this.time));
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public <E> E getData() {
		// Carries no payload; always returns null.
		return null;
	}

	public static Mapper<Lately> getMapper() {
		return _Mapper;
	}

	public static ComparatorExt<Lately, Lately> getComparator() {
		return _Comparator;
	}

	static final ComparatorExt<Lately, Lately> _Comparator = new ComparatorExt<Lately, Lately>() {
		@Override
		public int compare(Lately o1, Lately o2) {
			return compareTo(o1, o2);
		}

		@Override
		public int compareTo(Lately element, Lately key) {
			// Orders by timepoint, then by key through Misc.compareTo. Version is not compared, so
			// two entries with the same time and key compare as 0 even when their versions differ.
			int v = element.time - key.time;
			if (v == 0) {
				v = Misc.compareTo(element.key, key.key);
			}
			return v;
		}
	};

	static final Mapper<Lately> _Mapper = new AbstractMapper<Lately>(Metadata.valueOf(Lately.class,
			new Metaitem[] { Metaitem.ID_STRING, Metaitem.valueOf(Metatype.STRING, "v"), Metaitem.valueOf(Metatype.INT32, "t") })) {

		@Override
		public Lately fromMapped(Mapped mapped) {
			// Field names match those toMapped writes, so an entry keeps its time, key and version
			// through a round trip.
			Lately object = new Lately(mapped.get("t").getInt(),
					mapped.get("id").getString(),
					mapped.get("v").getString());
			return object;
		}

		@Override
		public void toMapped(Lately object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.key));
			mapped.put("v", Variant.valueOf(object.version));
			mapped.put("t", Variant.valueOf(object.time));
		}
	};

}
