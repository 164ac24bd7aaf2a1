/*
 * Holds an entity's version list in a size-limited rolling array and persists it as one
 * hex-serialized record in the storage's version volume. The writable constructor loads the list
 * from the entity's versRecordId and falls back to an empty list if the record is missing or
 * unreadable. add and trim change the list and mark this object on the storage flusher. flush
 * later writes a new record and passes its id, or null when the list is empty, to the entity
 * through updateVersions. A read-only instance wraps a single version built from the entity and
 * keeps no entity reference, so add rejects it.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.elfin.RecordOutputStream;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.io.ReadOnlyException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Misc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 滚动的版本表，限制尺寸
 *
 */

public class RollingVersions implements Flushable {

	final EntityKey m_Key;
	final ElfinEntity m_Entity; // 如果null表示为一个只读的Versions，那么强制要求readonly
	/**
	 * Kept in append order, so the newest version is at the end; it is marked clean after loading
	 * or flushing, so only later changes make flush write.
	 */
	RollingArray m_Versions;

	/**
	 * 专用，生成一个最新版本的 ElfinEntityVersion
	 */
	public RollingVersions(ElfinEntity entity, boolean readonly) {
		// Only read-only use is accepted here; leaving m_Entity null is what makes add throw
		// ReadOnlyException.
		if (!readonly)
			throw new IllegalArgumentException("readonly必须为true");
		ElfinVersion ev = new ElfinVersion(entity);
		m_Versions = new RollingArray(1);
		m_Versions.add(ev);
		// Marks the one-entry array clean so that flush sees nothing pending.
		m_Versions.clean(m_Versions);
		m_Key = entity.getKey();
		m_Entity = null;
	}

	public RollingVersions(ElfinEntity entity) {
		m_Entity = entity;
		EntityVo vo = entity.getVo();
		this.m_Key = vo.key;

		// With no record id the table starts empty; a missing record or a read error is logged and
		// also yields an empty table rather than an exception.
		if (!Misc.isEmpty(vo.versRecordId)) {
			InputStream in = null;
			try {
				in = m_Entity.getStorage().getVersionElfin()
						.getRecord(vo.versRecordId);
				Unserializer unserializer = new HexUnserializer(in);
				SimpleArray<ElfinVersion> array = load(unserializer);
				m_Versions = new RollingArray();
				m_Versions.attach(array);
				m_Versions.clean(m_Versions);
				return;
			} catch (FileNotFoundException e) {
				ElfinStorage._Logger.warn("加载版本表但（存储）丢失只好略过 ["
						+ e + "] " + vo);
			} catch (IOException e) {
				// 当做没有
				ElfinStorage._Logger.warn("加载版本表失败且略过 "
								+ vo, e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					ElfinStorage._Logger.warn(
									"加载版本表关闭流异常[" + vo.key + "]" + in,
									e);
				}
			}
		}
		m_Versions = new RollingArray();// empty
	}

	private static SimpleArray<ElfinVersion> load(Unserializer unserializer)
			throws IOException {
		// The record starts with the top-level metadata, followed by further metadata entries
		// until readMetadata returns null; the set is built only when such extras exist, and then
		// it also receives the top one.
		Metadata metadata = unserializer.readMetadata();
		final Metadata nf = unserializer.readMetadata();
		MetadataSet metadatas = null;
		if (nf != null) {
			metadatas = new MetadataSet();
			Metadata lf = nf;
			do {
				metadatas.put(lf);
				lf = unserializer.readMetadata();
			} while (lf != null);
		}
		if (metadatas != null)
			metadatas.put(metadata);
		int size = unserializer.readInt32();
		// Rejects counts above 32768 before allocating, so a corrupt count cannot size a huge
		// array.
		if (size > 32 * 1024) {
			throw new IOException("数据太多了：" + size);
		}
		// 先转成一个字典
		SerializeMapped mapped = SerializeMapped.prepareMapped(metadata,
				metadatas);

		SimpleArray<ElfinVersion> ls = new SimpleArray<ElfinVersion>(size);

		for (int i = 0; i < size; i++) {
			unserializer.seekBor();
			// Each record begins with a BOR marker and its fields are read by position; reading
			// stops early at an end-of-record marker after the first field, so records with fewer
			// fields than the metadata still load.
			for (int j = 0; j < metadata.size(); j++) {
				if (j > 0 && unserializer.isEor())
					break;
				mapped.readElement(unserializer, j);
			}
			ElfinVersion ev = (ElfinVersion) ElfinVersion.getMapper().fromMapped(mapped);
			// Resets the reused dictionary so values from this record do not carry over into the
			// next.
			mapped.init();
			ls.add(ev);
		}
		return ls;
	}

	/**
	 * 根据version获取一个实体版本；有可能为null；
	 */
	public Entity getEntity(String version) {
		// Searches from the newest end, so if a version string repeats, the latest entry wins.
		for (int i = m_Versions.size() - 1; i >= 0; i--) {
			ElfinVersion ev = m_Versions.get(i);
			if (ev == null)
				continue;
			if (Misc.eq(ev.version, version)) {
				// The entity view is built lazily from the stored version fields and cached on the
				// version object for later calls.
				if (ev.entity == null) {
					EntityVo vo = new EntityVo(m_Key, ev.version);
					vo.comment = ev.comment;
					vo.lastupdate = ev.lastupdate;
					vo.length = ev.length;
					vo.name = ev.name;
					vo.token = ev.token;
					vo.type = ev.type;
					ev.entity = new ElfinEntityOfVersion(m_Entity.getStorage(), vo);
				}
				return ev.entity;
			}
		}
		return null;
	}

	public ResultPage<EntityVersion> resultPage() {
		List<EntityVersion> ls = m_Versions.getList(EntityVersion.class);
		ResultPage<EntityVersion> rp = ResultPages.toResultPage(ls);
		return rp;
	}

	// ----------------修改-----------
	/**
	 * 总是放在最后
	 */
	public void add(EntityVo vo) throws IOException {
		if (m_Entity == null) {
			throw new ReadOnlyException("只读的版本表" + this);
		}
		ElfinVersion ev = new ElfinVersion(vo);
		m_Versions.add(ev);
		m_Entity.getStorage().getFlusher().mark(this);
	}

	// -------------实现Flushable-------------
	public void flush() throws IOException {
		// Returns at once if nothing changed since the last load or flush.
		if (!m_Versions.isDirty())
			return;
		// 如果没有版本了
		if (m_Versions.size() == 0) {
			// An emptied table is stored as no record at all, and the entity receives null as its
			// version record id.
			m_Versions.clean(m_Versions);
			m_Entity.updateVersions(this, null);
			return;
		}

		RecordOutputStream out = null;
		final Volume volume = m_Entity.getStorage().getVersionElfin();
		String recordId = null;
		try {
			MetadataSet metadatas = new MetadataSet();
			List<SerializeMapped> mappeds = new ArrayList<SerializeMapped>(
					m_Versions.size());
			for (int i = 0; i < m_Versions.size(); i++) {
				ElfinVersion p = m_Versions.get(i);
				SerializeMapped mapped = SerializeMapped.toMapped(p,
						ElfinVersion.getMapper(), metadatas);
				mappeds.add(mapped);
			}

			Metadata top = ElfinVersion.getMapper().getMetadata();

			out = volume.openRecord("vers",
					ElfinStorage.ELFIN_OPEN_TIMEOUT);
			HexSerializer serializer = new HexSerializer(out);
			// Written in the order load reads it: top metadata first, then every other collected
			// metadata, then the record count, then each record behind a BOR marker.
			serializer.write(top);
			for (Metadata md : metadatas.values()) {
				if (md.equals(top))
					continue;
				serializer.write(md);
			}
			top = null;
			metadatas = null;// 清理

			serializer.write(mappeds.size());
			for (int i = 0; i < mappeds.size(); i++) {
				serializer.writeBor();
				SerializeMapped mapped = mappeds.get(i);
				mapped.writeTo(serializer);
			}
			// out is cleared only after a successful close, so a failure before this point leaves
			// it set and the finally block cancels the partial record.
			out.close();
			recordId = out.getId();
			out = null;
		} finally {
			if (out != null)
				out.cancel();
		}
		// Cleaning and reporting the new id happen only after the write has succeeded.
		m_Versions.clean(m_Versions);
		m_Entity.updateVersions(this, recordId);
	}

	public boolean isEmpty() {
		return (m_Versions == null || m_Versions.size() == 0);
	}

	/**
	 * 按时间从头部裁剪版本，last为null时全部删除。返回删除的数量
	 */
	public int trim(Date last) {
		RollingArray array = m_Versions;
		if (array == null)
			return 0;
		int size = array.size();
		if (size == 0)
			return 0;
		// 没有早期，全删除
		if (last == null) {
			// A null date removes every version, and the earlier size is the count returned.
			array.removeAll();
			m_Entity.getStorage().getFlusher().mark(this);
			return size;
		}

		// Scans from newest to oldest for the first entry updated before last, and removes it and
		// every older entry from the head. For example, with a match at index 1, two entries go.
		for (int i = array.size() - 1; i >= 0; i--) {
			ElfinVersion ev = array.get(i);
			// The comparison is strict, so an entry whose lastupdate equals last does not match
			// here.
			if (last.after(ev.lastupdate)) {
				int count = i + 1;
				array.remove(0, count);
				m_Entity.getStorage().getFlusher().mark(this);
				return count;
			}
		}
		return 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("key:").append(m_Key);
		sb.append(",versions:").append(m_Versions.size());
		sb.append("}");
		return sb.toString();
	}

	// ------------静态方法
	public static Array<ElfinVersion> load(Volume vol, String versRecordId)
			throws IOException {
		// Unlike the constructor, this method tolerates only a missing record, returning null;
		// other read errors propagate, while errors on close are ignored.
		if (Misc.isEmpty(versRecordId))
			return null;
		InputStream in = null;
		try {
			in = vol.getRecord(versRecordId);
			Unserializer unserializer = new HexUnserializer(in);
			return load(unserializer);
		} catch (FileNotFoundException e) {
			ElfinStorage._Logger.warn("加载版本表但（存储）丢失只好略过 ["
					+ versRecordId + "] ", e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	static class RollingArray extends
			com.norsato.tern.array.ext.RollingArray<ElfinVersion> {

		public RollingArray() {
			super();
		}

		public RollingArray(int initialCapacity) {
			super(initialCapacity);
		}

		/**
		 * Reports 500 as the size limit to the rolling array base class.
		 */
		public int maxSize() {
			return 500;
		}
	}
}
