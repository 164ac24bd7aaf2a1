/*
 * Describes one stored entity: the EntityInfo fields plus its EntityKey and the id of its version
 * record. VoMapper converts it to and from Mapped records. It writes the key id as "id" and
 * rebuilds the key from the mapper's own name, so the namespace itself is never written to the
 * record. The comparator orders by key id and can also compare an element against a bare id
 * string.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

public class EntityVo extends EntityInfo {

	public final EntityKey key;

	public String versRecordId;

	public static class VoMapper extends AbstractMapper<EntityVo> {

		final String m_Name;

		public VoMapper(String name) {
			super(Metadata.valueOf(EntityVo.class, new Metaitem[] { Metaitem.ID_STRING,
					Metaitem.valueOf(Metatype.STRING, "vers"),
					Metaitem.valueOf(Metatype.STRING, "name"),
					Metaitem.valueOf(Metatype.INT64, "length"),
					Metaitem.valueOf(Metatype.STRING, "token"),
					Metaitem.valueOf(Metatype.STRING, "lastupdate"),
					Metaitem.valueOf(Metatype.STRING, "type"),
					Metaitem.valueOf(Metatype.STRING, "version"),
					Metaitem.valueOf(Metatype.STRING, "comment"),
			}));
			// This name becomes the namespace of every key that fromMapped builds.
			m_Name = name;
		}

		@Override
		public void toMapped(EntityVo object, Mapped mapped) {
			mapped.put("id", Variant.valueOf(object.key.getId()));
			mapped.put("name", Variant.valueOf(object.name));
			mapped.put("lastupdate", Variant.valueOf(object.lastupdate));
			mapped.put("length", Variant.valueOf(object.length));
			mapped.put("token", Variant.valueOf(object.token));
			mapped.put("type", Variant.valueOf(object.type));
			mapped.put("version", Variant.valueOf(object.version));
			mapped.put("comment", Variant.valueOf(object.comment));

			mapped.put("vers", Variant.valueOf(object.versRecordId));
		}

		@Override
		public EntityVo fromMapped(Mapped mapped) {
			// id, length and lastupdate are read by calling methods on the fetched value directly,
			// while the other text fields go through Variant.getString.
			EntityKey key = EntityKey.valueOf(m_Name, mapped.get("id").getString());
			EntityVo vo = new EntityVo(key, Variant.getString(mapped.get("version")));
			vo.name = Variant.getString(mapped.get("name"));
			vo.length = mapped.get("length").getLong();
			vo.type = Variant.getString(mapped.get("type"));
			vo.token = Variant.getString(mapped.get("token"));
			vo.lastupdate = mapped.get("lastupdate").getDate();
			vo.comment = Variant.getString(mapped.get("comment"));

			vo.versRecordId = Variant.getString(mapped.get("vers"));
			return vo;
		}
	}

	public EntityVo(EntityKey key, String version) {
		super(version);
		this.key = key;
	}

	protected EntityVo() {
		super(null);
		// Leaves key null, so a vo built this way cannot go through the comparator, which reads
		// key.getId().
		key = null;
	}

	public void copyFrom(EntityVo src) {
		super.copyFrom(src);
		this.versRecordId = src.versRecordId;
	}

	/** 变更版本号（克隆） **/
	public EntityVo changeVersion(String version) {
		// Builds a new vo with the same key and the given version, then copies the remaining
		// fields, including versRecordId, from this one.
		EntityVo vo = new EntityVo(this.key, version);
		vo.copyFrom(this);
		return vo;
	}

	/** 克隆 **/
	@Override
	public EntityVo clone() {
		EntityVo vo = new EntityVo(this.key, this.version);
		vo.copyFrom(this);
		return vo;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{key:").append(key)
				.append(",record:").append(Misc.toString(versRecordId))
				.append(",version:").append(Misc.toString(version))
				.append(",name:").append(Misc.toString(name))
				.append(",type:").append(Misc.toString(type))
				.append(",length:").append(length)
				.append(",lastupdate:").append(lastupdate)
				.append(",token:").append(Misc.toString(token))
				.append("}").toString();
	}

	public static ComparatorExt<EntityVo, String> getComparator() {
		return _Comparator;
	}

	private static final ComparatorExt<EntityVo, String> _Comparator = new ComparatorExt<EntityVo, String>() {
		@Override
		public int compare(EntityVo o1, EntityVo o2) {
			// compare delegates to compareTo with the second vo's id, so sorting and searching by
			// a bare id share one order; ids "a" and "b" compare as Misc.compareTo("a", "b").
			return compareTo(o1, o2.key.getId());
		}

		@Override
		public int compareTo(EntityVo element, String key) {
			return Misc.compareTo(element.key.getId(), key);
		}
	};

}
