/*
 * Describes one stored version of an entity (version string, comment, last-update time and other
 * EntityInfo fields) through the EntityVersion interface. A static mapper converts it to and from
 * a Mapped record with seven named fields, and the same names appear in the metadata, toMapped and
 * fromMapped.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.util.Misc;

import java.util.Date;

public class ElfinVersion extends EntityInfo implements EntityVersion {
	/**
	 * Set only by the constructor taking an ElfinEntity; the other constructors leave it null, so
	 * getEntity returns null for them.
	 */
	public Entity entity;

	public ElfinVersion(ElfinEntity entity) {
		// Fields are copied from the entity's vo first, then the entity reference is kept.
		this(entity.getVo());
		this.entity = entity;
	}

	public ElfinVersion(EntityVo vo) {
		super(vo.version);

		copyFrom(vo);
	}

	protected ElfinVersion(final String version) {
		super(version);
	}

	public ElfinVersion(final String version, final Date lastupdate) {
		super(version);
		this.lastupdate = lastupdate;
	}

	@Override
	public String toString() {
		// Formats as the version in brackets, followed by the comment when it is non-empty:
		// version "3" with comment "fix" gives "[3]fix", and with no comment gives "[3]".
		if (Misc.isEmpty(comment)) {
			return new StringBuilder("[").append(version).append("]").toString();
		}
		return new StringBuilder("[").append(version).append("]").append(comment).toString();
	}

	@Override
	public Entity getEntity() {
		return entity;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public Date getTime() {
		return lastupdate;
	}

	public static Mapper<ElfinVersion> getMapper() {
		return _Mapper;
	}

	private static final Mapper<ElfinVersion> _Mapper = new AbstractMapper<ElfinVersion>(Metadata.valueOf(
			ElfinVersion.class,
			new Metaitem[] { Metaitem.valueOf(Metatype.STRING, "name"), Metaitem.valueOf(Metatype.INT64, "length"),
					Metaitem.valueOf(Metatype.STRING, "token"), Metaitem.valueOf(Metatype.STRING, "lastupdate"),
					Metaitem.valueOf(Metatype.STRING, "type"), Metaitem.valueOf(Metatype.STRING, "version"),
					Metaitem.valueOf(Metatype.STRING, "comment"), })) {

		@Override
		public void toMapped(ElfinVersion object, Mapped mapped) {
			mapped.put("name", Variant.valueOf(object.name));
			mapped.put("lastupdate", Variant.valueOf(object.lastupdate));
			mapped.put("length", Variant.valueOf(object.length));
			mapped.put("token", Variant.valueOf(object.token));
			mapped.put("type", Variant.valueOf(object.type));
			mapped.put("version", Variant.valueOf(object.version));
			mapped.put("comment", Variant.valueOf(object.comment));
		}

		@Override
		public ElfinVersion fromMapped(Mapped mapped) {
			// The version goes through the constructor; length and lastupdate call getLong and
			// getDate on the fetched entries directly, unlike the string fields, which go through
			// Variant.getString.
			ElfinVersion vo = new ElfinVersion(Variant.getString(mapped.get("version")));
			vo.name = Variant.getString(mapped.get("name"));
			vo.length = mapped.get("length").getLong();
			vo.type = Variant.getString(mapped.get("type"));
			vo.token = Variant.getString(mapped.get("token"));
			vo.lastupdate = mapped.get("lastupdate").getDate();
			vo.comment = Variant.getString(mapped.get("comment"));
			return vo;
		}
	};
}
