/*
 * Creates a distributed label set whose elements carry arbitrary mapped records. AnyMapper builds
 * an AnyElement from a record with a non-empty key and copies its data back out. It also derives
 * metadata per element and caches the last result, so elements with equal metadata reuse it.
 */
package com.norsato.tern.array.distribute;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

public class AnyLabelSet extends DistributeLabelSet<AnyElement> {

	public static class AnyMapper extends AbstractMapper<AnyElement> {

		public AnyMapper() {
			super(Metadata.UNKNOWN);
		}

		public Metadata getMetadata(AnyElement object) {
			final RawMapped data = object.getData();
			Metadata md = data.getMetadata();
			// Reuses the cached metadata when it equals this element's metadata.
			if (null != m_Metadata && Metadata.eq(m_Metadata, md)) {
				return m_Metadata;
			}
			Metaitem key = md.key();
			// With no key item, a key is derived from the element's ID.
			if (null == key || Metaitem.NONE == key) {
				// 检查是否有值与ID相同的数据字段
				final String id = object.getIdForLabel();
				if (!Misc.isEmpty(id)) {
					key = null;
					// 从最后一个字段往前查找
					for (int i = md.size() - 1; i >= 0; i--) {
						final Variant var = data.get(i);
						if (var == null) {
							continue;
						}
						// Only a string field whose value equals the ID qualifies. That field's
						// item is replaced by a KEY item of the same name, and the metadata is
						// rebuilt.
						if (!Metatype.STRING.equals(var.getType())) {
							continue;
						}
						if (!id.equals(var.getString())) {
							continue;
						}
						Metaitem[] items = md.toArray();
						key = Metaitem.valueOf(Metatype.KEY, md.get(i).getName());
						items[i] = key;
						md = Metadata.valueOf(md.getName(), items);
						break;
					}
					// No field matched the ID, so the metadata is cloned with Metaitem.KEY.
					if (key == null) {
						md = Metadata.clone(md, md.getName(), Metaitem.KEY);
					}
				} else {
					_Logger.error(Misc.printStackTrace(Thread.currentThread(),
							new StringBuilder("杯具，没有标签项ID值：").append(object).append('\n')).toString());
				}
			}
			// The result is cached even when the ID was empty and only an error was logged.
			m_Metadata = md;
			return md;
		}

		@Override
		public AnyElement fromMapped(Mapped mapped) {
			final String id = mapped.getKey();
			if (Misc.isEmpty(id)) {
				// An element cannot be built without a key, so an empty key fails here rather than
				// later.
				throw new DataAccessException("标签项无主键或空：" + mapped.getMetadata());
			}
			final AnyElement element = new AnyElement(id, mapped);
			return element;
		}

		@Override
		public void toMapped(AnyElement object, Mapped mapped) {
			object.getData().copyTo(mapped);
		}

		@Override
		public int fetchMetadatas(MetadataSet collector, Object top) {
			// Refreshes the cached metadata first, then counts one for the element plus what its
			// record collects; any other object counts 0.
			if (top instanceof AnyElement) {
				getMetadata((AnyElement) top);
				final RawMapped raw = ((AnyElement) top).getData();
				return 1 + raw.fetchMetadatas(collector);
			}
			return 0;
		}

	}

	public AnyLabelSet(String name, String path, Flusher flusher) {
		super(name, new AnyMapper(), path, flusher);
	}

}
