/*
 * Manages a storage volume: a directory of bucket files named by their hex start offset, one
 * append bucket that takes new records, an index bucket holding serialized VolumeInfo, and
 * mapping-table buckets. load() lazily opens the index, restores VolumeInfo and picks the append
 * bucket; getRecord may redirect an old record id through the translation table before finding its
 * bucket. Writers go through BucketAppend, whose finishRecord widens part ranges and sets the
 * pending last id that flush and saveVolumeInfo later persist. Reclamation is staged from
 * onGcCleanup: maintain() starts a holding mapping table, analyse() picks a migration point,
 * optimize() copies live records below it, swaps tables, and truncate() renames bucket files lying
 * wholly before the used range. m_Buckets is both the main lock and a sorted array changed by
 * clone, edit and attach, so readers search it without locking.
 */
package com.norsato.tern.elfin;

import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Nameable;
import com.norsato.tern.annotation.AnnotationMapper;
import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.counter.ext.FakeCounter;
import com.norsato.tern.counter.ext.VolatileCounter;
import com.norsato.tern.elfin.mt.MappingTable;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.io.LowDiskSpaceException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.sys.Memory;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 卷
 */
public class Volume implements Cleanable, Destroyable, Nameable {
	final static Logger _Logger = LoggerFactory.getLogger(Volume.class);

	// ////////////////////////////////////////////////////////////////////////////
	// 宏定义
	// ////////////////////////////////////////////////////////////////////////////
	public static final byte[] VOLUME_HEAD_ID_1 = new byte[] { 'H', 'E', 'V', '.', '1' };
	/**
	 * Both head ids are accepted by readVolumeInfo, which sizes its probe buffer from the first,
	 * while flushVolumeInfo always writes this second one.
	 */
	public static final byte[] VOLUME_HEAD_ID_2 = new byte[] { 'H', 'E', 'V', '.', '2' };
	/**
	 * Reserved ids for which getBucket returns m_Index or m_MtBucket instead of searching
	 * m_Buckets.
	 */
	public static final String VOLUME_INDEX_BUCKET = "index";
	public static final String VOLUME_MT_BUCKET = "mt";

	// mt文件堆积限制
	public static int MT_MAX_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.elfin.MT_MAX_SIZE"), 0x40000000);
	// 最大桶限制，默认128M
	public static int BUCKET_MAX_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.elfin.BUCKET_MAX_SIZE"), 0x08000000);
	/**
	 * Free-space floor checked by BucketAppend.checkEnoughSpace; defaults to BUCKET_MAX_SIZE when
	 * the property is not set.
	 */
	public static long BUCKET_ENOUGH_SPACE = Misc.toLong(System.getProperty("com.norsato.tern.elfin.BUCKET_ENOUGH_SPACE"), BUCKET_MAX_SIZE);

	// ////////////////////////////////////////////////////////////////////////////
	// 成员变量定义
	// ////////////////////////////////////////////////////////////////////////////
	// 桶名称（用于显示或统计）
	protected final String m_Name;
	// 桶数组（按ID排序）
	protected final SimpleArray<Bucket> m_Buckets;
	// 路径
	protected final String m_Path;
	// 追加桶
	protected volatile BucketAppend m_Append;
	// 索引桶
	protected Bucket m_Index;
	/**
	 * Volume offset where the current append bucket starts: set from the parsed bucket id in
	 * load() and raised by the old bucket's size at each rollover; size() adds the append bucket's
	 * own size to it.
	 */
	protected volatile long m_ProbablySize;
	// 最后的段位置
	protected volatile String m_AppendRecordId;
	// 空闲时间
	protected int m_IdleTime = 10 * 60;
	// 最大桶限制
	protected int m_BucketMaxSize = BUCKET_MAX_SIZE;
	// 信息
	protected VolumeInfo m_Info;
	/**
	 * Table getRecord uses to redirect records below optimizePos; null until load() finds an mtId
	 * in the volume info or optimize() promotes m_MtHolds.
	 */
	protected MappingTable m_MtTrans;
	/**
	 * Table being filled during maintenance (created by maintain(), fed by hold(), its token
	 * stamped on parts by markPart); null otherwise.
	 */
	protected MappingTable m_MtHolds;
	/**
	 * Bucket holding mapping-table data; rollingMtBucket replaces it once it reaches MT_MAX_SIZE.
	 */
	protected Bucket m_MtBucket;

	/**
	 * The path also serves as the display name; m_Path is concatenated directly with bucket ids,
	 * so it must end with a separator.
	 */
	public Volume(String path) {
		this(path, path);
	}

	public Volume(String path, String name) {
		m_Path = path;
		m_Name = name;
		m_Buckets = new SimpleArray<Bucket>();
		// Registers this volume with GcCleaner; onGcCleanup below carries out the maintenance,
		// optimization and offlining steps.
		GcCleaner.register(this);
	}

	public int getBucketMaxSize() {
		return m_BucketMaxSize;
	}

	public void setBucketMaxSize(int max) {
		// The minimum is 1,048,576 bytes; this limit decides when BucketAppend rolls over and
		// feeds the recyclable() threshold.
		if (max < 1048576) {
			throw new IllegalArgumentException("不能小于1M[" + max + "]");
		}
		m_BucketMaxSize = max;
	}

	/**
	 * Loads the volume first, then maps a record id to its bucket: text from the first '~' onward
	 * (when not at index 0) is dropped, so "1a00~x" looks up bucket "1a00". A lock-free binary
	 * search serves most calls; on a miss the search is repeated under the m_Buckets lock so two
	 * threads cannot both open the same file.
	 */
	public Bucket getBucket(String id) throws IOException {
		load();

		// index？！
		if (VOLUME_INDEX_BUCKET == id) {
			return m_Index;
		}
		if (VOLUME_MT_BUCKET == id) {
			return m_MtBucket;
		}

		String recordId = id;
		int idx = id.indexOf('~');
		if (idx > 0) {
			id = id.substring(0, idx);
		}
		idx = m_Buckets.binarySearch(COMP_BY_ID, id);
		if (idx >= 0) {
			return m_Buckets.get(idx);
		}
		synchronized (m_Buckets) {
			if ((idx = m_Buckets.binarySearch(COMP_BY_ID, id)) >= 0) {
				return m_Buckets.get(idx);
			}
			// A bucket not yet listed is opened from disk on demand; the error message names the
			// full record id when one was passed.
			File file = new File(m_Path + id + ".e");
			if (!file.isFile()) {
				if (recordId != id) {
					throw new FileNotFoundException("记录[" + recordId + "]无桶文件[" + file + "]");
				}
				throw new FileNotFoundException("无桶文件[" + file + "]");
			}
			// The list is cloned, the bucket inserted where binarySearch reported it (-(1 + idx))
			// to keep id order, and the copy attached, so lock-free readers never see a
			// half-edited array.
			Bucket bucket = new Bucket(file, id, false);
			SimpleArray<Bucket> buckets = m_Buckets.clone();
			buckets.add(-(1 + idx), bucket);
			m_Buckets.attach(buckets);
			return bucket;
		}
	}

	/**
	 * Records below optimizePos may have been migrated by optimize(), so their ids are translated
	 * through m_MtTrans, keeping the original id when the table returns null; load() is only
	 * forced while no table is set.
	 */
	public RecordInputStream getRecord(final String id) throws IOException {
		MappingTable mt = m_MtTrans;
		if (mt == null) {
			load();
			mt = m_MtTrans;
		}
		String recordId = id;
		if (mt != null) {
			long record = Bucket.getPostion(id);
			if (record < getVolumeInfo().optimizePos) {
				String nid = mt.trans(record);
				if (nid != null) {
					recordId = nid;
				}
			}
		}
		Bucket bucket = getBucket(recordId);
		// Per-record counting happens only after _Stat has been replaced by a real counter.
		if (FakeCounter._Fake != _Stat) {
			_Stat.inc(m_Path + "/" + recordId);
		}
		return bucket.getRecord(recordId);
	}

	/**
	 * A null name gives the volume-wide last id; a known part gives its own; an unknown part falls
	 * back to the volume's last id only while no parts exist at all.
	 */
	public String getLastRecordId(final String name) throws IOException {
		if (name == null) {
			load();
			return m_Info.lastRecordId;
		}
		VolumePart part = getVolumePart(name);
		if (part != null) {
			return part.last;
		}
		if (m_Info.parts.size() == 0) {
			return m_Info.lastRecordId;
		}

		return null;
	}

	/**
	 * Does not force load(): before the first load it reports m_ProbablySize, which is 0 for a new
	 * instance.
	 */
	public long size() throws IOException {
		BucketAppend append = m_Append;
		return append == null ? m_ProbablySize : append.size() + m_ProbablySize;
	}

	protected String getBucketId(String id) {
		return Bucket.getBucketId(id);
	}

	/**
	 * Names a new bucket by the hex of the current volume size, so each bucket id is its start
	 * offset; e.g. bucket 0 filled to 0x8000000 bytes makes the next id the hex form of 0x8000000.
	 */
	protected String newBucketId() throws IOException {
		String newId = Misc.toHex(size());
		return newId;
	}

	public Bucket getAppend() throws IOException {
		return load();
	}

	/**
	 * Goes through BucketAppend.openRecord, which first rolls over to a new bucket when the
	 * current one is full.
	 */
	public RecordOutputStream openRecord(String part, final int timeout) throws IOException {
		return getAppend().openRecord(part, timeout);
	}

	/**
	 * Copies an existing record into the append bucket and returns its new id; optimize() migrates
	 * records this way. The input is closed even when the transfer fails.
	 */
	public String copyRecord(final String part, String id, int timeout) throws IOException, FileNotFoundException {
		RecordInputStream in = getRecord(id);
		try {
			return load().append().transfer(part, in, timeout);
		} finally {
			in.close();
			in = null;
		}
	}

	/**
	 * _Mapper converts VolumeInfo to and from mapped form; _Metadata_1_0 with _Metadatas is the
	 * fallback schema readVolumeInfo uses for records that carry no metadata.
	 */
	static final AnnotationMapper<VolumeInfo> _Mapper = AnnotationMapper.getInstance(VolumeInfo.class);
	static final Metadata _Metadata_1_0 = Metadata.valueOf(VolumeInfo.class, //
		new Metaitem[] { //
		Metaitem.valueOf(Metatype.STRING, "lastRecordId"), //
				Metaitem.valueOf(Metatype.INT64, "markTruncate"), //
				Metaitem.valueOf(Metatype.ARRAY, "parts"), //
		});
	static final MetadataSet _Metadatas = new MetadataSet();

	static {
		_Metadatas.put(_Mapper.getMetadata());
		_Metadatas.put(AnnotationMapper.getInstance(VolumePart.class).getMetadata());
	}

	/**
	 * Reads one index record. If it starts with either head id, the body holds a top metadata,
	 * more metadata until readMetadata returns null, then the mapped data; a body without metadata
	 * is read with the built-in schema. Any other record is read whole as a UTF-8 lastRecordId,
	 * keeping the bytes the header probe already consumed. The stream is closed on the normal
	 * path.
	 */
	public static VolumeInfo readVolumeInfo(RecordInputStream rs) throws IOException {
		VolumeInfo info;
		int len = rs.getDataLength();
		byte[] head_id = new byte[VOLUME_HEAD_ID_1.length];
		int ret = rs.read(head_id);
		if (ret == head_id.length //
			&& (Misc.compareTo(VOLUME_HEAD_ID_1, head_id) == 0 //
			|| Misc.compareTo(VOLUME_HEAD_ID_2, head_id) == 0)) {
			HexUnserializer unserializer = new HexUnserializer(rs.buffered());
			unserializer.setOption(1);

			Metadata metadata = unserializer.readMetadata();
			MetadataSet metadatas = null;
			// A set is built only when more metadata follows the top one; with the top metadata
			// alone, metadatas stays null for prepareMapped.
			if (metadata != null) {
				Metadata next = unserializer.readMetadata();
				if (next != null) {
					metadatas = new MetadataSet();
					do {
						metadatas.put(next);
						next = unserializer.readMetadata();
					} while (next != null);
				}
				if (metadatas != null) {
					metadatas.put(metadata);
				}
			} else {
				metadata = _Metadata_1_0;
				metadatas = _Metadatas;
			}

			SerializeMapped mapped = SerializeMapped.prepareMapped(metadata, metadatas);

			mapped.readFrom(unserializer);

			info = _Mapper.fromMapped(mapped);
		} else {
			// For a record without a head id, the up to 5 probe bytes are copied first and the
			// rest read after them; e.g. a 12-byte id gives ret 5 plus 7 more bytes.
			byte[] data = new byte[len];
			if (ret > 0) {
				System.arraycopy(head_id, 0, data, 0, ret);
				len = ret + rs.read(data, ret, len - ret);
			} else {
				len = rs.read(data);
			}

			String id = new String(data, "UTF-8");
			info = new VolumeInfo();
			info.lastRecordId = id;
		}
		if (_Logger.isTraceEnabled()) {
			_Logger.trace("加载卷信息失败 " + rs);
		}
		rs.close();

		return info;
	}

	/**
	 * Double-checked initialisation. The volatile m_Append serves as the published flag, so it is
	 * assigned last, after m_Buckets, m_Index, m_ProbablySize and m_Info, and callers that see it
	 * non-null can use those fields.
	 */
	BucketAppend load() throws IOException {
		BucketAppend append = m_Append;
		if (append != null) {
			return append;
		}
		synchronized (m_Buckets) {
			if ((append = m_Append) != null) {
				return append;
			}
			RecordInputStream rs = null;
			Bucket index = null;
			try {
				// The finally block closes the index bucket unless it has been handed over to
				// m_Index.
				index = new Bucket(new File(m_Path + VOLUME_INDEX_BUCKET + ".e"), VOLUME_INDEX_BUCKET, true);
				String bucketId = "0";
				long pos = 0;
				VolumeInfo info = null;
				if (index.size() > 0) {
					rs = index.getLastRecord();
					if (rs != null) {
						info = readVolumeInfo(rs);
						// The append bucket is the one holding the last recorded id; its hex id is
						// also its start offset and seeds m_ProbablySize. An id without a bucket
						// part is taken as a bucket id itself.
						String id = info.lastRecordId;
						if (!Misc.isEmpty(id)) {
							bucketId = Bucket.getBucketId(id);
							if (bucketId == null) {
								bucketId = id;
							}
							if ((pos = Misc.parseLongHex(bucketId, -1, -1)) < 0) {
								throw new IOException("卷索引数据异常[" + id + "] " + this);
							}
						}
					}
				}
				// With no usable index, the directory is scanned and the .e file with the highest
				// hex position becomes the append bucket; if none is found, bucket "0" at offset 0
				// is used.
				if ("0".equals(bucketId)) {
					File path = new File(m_Path);
					DetectAppend detect = new DetectAppend();
					path.listFiles(detect);
					if (detect.bucket != null) {
						bucketId = detect.bucket;
						_Logger.info("列表存储目录确定bucketId[" + bucketId + "]");
						if ((pos = Misc.parseLongHex(bucketId, -1, -1)) < 0) {
							throw new IOException("卷索引数据异常[" + bucketId + "] " + this);
						}
					}
				}
				if (info == null) {
					info = new VolumeInfo();
				}
				append = new BucketAppend(new File(m_Path + bucketId + ".e"), bucketId);
				SimpleArray<Bucket> buckets = new SimpleArray<Bucket>();
				buckets.add(append);
				// Without a stored mtId only the default mt bucket is opened and no translation
				// table is active; with one, the table is reopened from the bucket named in that
				// id.
				if (Misc.isEmpty(info.mtId)) {
					m_MtBucket = new Bucket(new File(m_Path + VOLUME_MT_BUCKET + ".e"), VOLUME_MT_BUCKET, true);
				} else {
					String mt = Bucket.getBucketId(info.mtId);
					m_MtBucket = new Bucket(new File(m_Path + mt + ".e"), mt, true);
					m_MtTrans = new MappingTable(m_MtBucket, info.mtId);
				}

				m_Buckets.attach(buckets);
				m_Index = index;
				index = null;
				m_ProbablySize = pos;
				m_Info = info;
				m_Append = append;
			} finally {
				if (index != null) {
					index.close();
				}
			}

			return append;
		}
	}

	public VolumeInfo getVolumeInfo() throws IOException {
		load();

		return m_Info;
	}

	/**
	 * parts stays sorted by name because openVolumePart inserts at the search point, so short
	 * lists can stop at the first larger name and longer ones use binary search.
	 */
	public VolumePart getVolumePart(String name) throws IOException {
		load();
		if (name == null) {
			return null;
		}

		List<VolumePart> parts = m_Info.parts;
		if (parts.size() < 8) {
			for (int i = 0; i < parts.size(); i++) {
				VolumePart part = parts.get(i);
				int c = name.compareTo(part.name);
				if (c == 0) {
					return part;
				} else if (c < 0) {
					break;
				}
			}
			return null;
		} else {
			int idx = ArrayUtils.binarySearch(parts, _CompPartName, name, 0, parts.size() - 1);
			if (idx >= 0) {
				return parts.get(idx);
			}
		}

		return null;
	}

	/**
	 * Returns the existing part or creates it; the second search under m_Buckets keeps two threads
	 * from adding the same name. An empty name is refused with NullPointerException.
	 */
	public VolumePart openVolumePart(String name) throws IOException {
		if (Misc.isEmpty(name)) {
			throw new NullPointerException("name is <null>");
		}

		VolumePart part = getVolumePart(name);

		if (part != null) {
			return part;
		}

		synchronized (m_Buckets) {
			List<VolumePart> parts = m_Info.parts;
			int idx = -1;
			if (parts.size() > 0) {
				idx = ArrayUtils.binarySearch(parts, _CompPartName, name, 0, parts.size() - 1);
				if (idx >= 0) {
					return parts.get(idx);
				}
			}

			part = new VolumePart(name);

			// The first part ever created inherits the volume's lastRecordId, so getLastRecordId
			// answers as it did before any parts existed.
			if (parts.size() == 0) {
				part.last = m_Info.lastRecordId;
			}
			parts = FreezedList.addToFreezed(parts, -(1 + idx), part);
			m_Info.parts = parts;
		}

		return part;
	}

	/**
	 * 更新最后一条记录位置
	 */
	public void flush(final String name, String recordId) throws IOException {
		// Flushes buffered appends before recording recordId as the part's last id; a null id does
		// only the flush. updateLast sets lastMoved, which makes saveVolumeInfo(0) write the
		// index.
		Bucket append = m_Append;
		if (append != null) {
			append.flush();
		}
		if (recordId == null) {
			return;
		}

		VolumePart part = openVolumePart(name);
		synchronized (m_Index.getWriteLock()) {
			part.updateLast(recordId);

			saveVolumeInfo(0);
		}
	}

	/**
	 * Acts only once the mt bucket reaches MT_MAX_SIZE and a translation table exists: the table
	 * is saved into a fresh bucket named "mt-" plus a timestamp, and the old bucket is closed.
	 * saveVolumeInfo then compares the table id and stores it if it changed.
	 */
	protected boolean rollingMtBucket() throws IOException {
		if (m_MtBucket.size() < MT_MAX_SIZE) {
			return false;
		}
		synchronized (m_Index.getWriteLock()) {
			MappingTable mt = m_MtTrans;
			if (mt == null) {
				return false;
			}
			m_MtBucket.flush();
			m_MtBucket.close();

			// 新映射表桶，以"mt-"加日期时间命名
			String mtName = TimeUtil.formatTimestampMdhm(TimeUtil.currentTimeMillis(), //
					new StringBuilder(16).append("mt-")).toString();
			Bucket bucket = new Bucket(new File(m_Path + mtName + ".e"), mtName, true);
			mt.saveAs(bucket);
			m_MtBucket = bucket;
			bucket.flush();

			return true;
		}
	}

	/**
	 * Bit flag for saveVolumeInfo: also save the translation table, roll its bucket when needed
	 * and record its id.
	 */
	public static final int OPTION_SAVE_MAPPINGTABLE = 0x02;
	public static final int OPTION_NONE = 0;

	/**
	 * The index write lock is held throughout, so the table save, the bucket roll and the index
	 * write happen as one step.
	 */
	private void saveVolumeInfo(int options) throws IOException {
		boolean changed = false;
		synchronized (m_Index.getWriteLock()) {
			if (OPTION_SAVE_MAPPINGTABLE == (OPTION_SAVE_MAPPINGTABLE & options)) {
				final MappingTable mt = m_MtTrans;
				if (mt != null) {
					mt.save();

					rollingMtBucket();

					String mtId = mt.getId();
					if (!Misc.eq(mtId, m_Info.mtId)) {
						m_Info.mtId = mtId;
						changed = true;
					}
				}
			}
			// Nothing is written unless the mapping-table id changed, an appended record is still
			// unrecorded in the index, or a part's last id moved since the last save.
			for (VolumePart vp : m_Info.parts) {
				changed |= vp.lastMoved;
			}
			if (!changed && m_AppendRecordId == null) {
				return;
			}
			flushVolumeInfo();
		}
	}

	/**
	 * Writes the current VolumeInfo as a new index record. The pending append id becomes
	 * lastRecordId and every lastMoved flag is cleared first. Callers hold the index write lock.
	 */
	public void flushVolumeInfo() throws IOException {
		String lastId = m_AppendRecordId;
		if (lastId != null) {
			m_Info.lastRecordId = lastId;
		}

		for (VolumePart vp : m_Info.parts) {
			vp.lastMoved = false;
		}
		// 索引不保存到追加桶中
		RecordOutputStream out = m_Index.openRecord(null);
		SerializeMapped mapped = SerializeMapped.prepareMapped(_Mapper.getMetadata(), null);

		// The layout must match readVolumeInfo: head id, top metadata, every other metadata, then
		// the data.
		out.write(VOLUME_HEAD_ID_2);

		_Mapper.toMapped(m_Info, mapped);

		Serializer serializer = new HexSerializer(out);

		Metadata top = mapped.getMetadata();
		serializer.write(top);// 打印元数据索引

		Iterator<Metadata> iter = mapped.getMetadatas().values().iterator();
		while (iter.hasNext()) {
			Metadata md = iter.next();
			if (md.equals(top)) {
				continue;
			}
			serializer.write(md);
		}

		mapped.writeTo(serializer);

		out.close();
		String id = out.getId();
		out = null;

		// 索引文件如果超过64M，就重新创建。（无需备份，根据最新索引就能创建最新的索引）
		if (m_Index.getRecordOffset() > 67108864) {
			RecordInputStream in = m_Index.getRecord(id);
			try {
				m_Index.rewrite(in);
				_Logger.info("已重建索引桶文件 " + m_Index);
			} finally {
				in.close();
				in = null;
			}
		}

		// The pending id is cleared only if no append replaced it meanwhile; a newer id stays
		// pending for the next save.
		if (lastId != null && lastId.equals(m_AppendRecordId)) {
			m_AppendRecordId = null;
		}
	}

	/**
	 * @return 存储段占用的空间大小。
	 */
	public long markPart(final String name, String startId, String endId, long realSize) throws IOException {
		// All-empty arguments (0 size, no ids) remove the named part and rewrite the index. With
		// both ids null, a part that was not yet empty is emptied and 0 is returned without
		// writing. Otherwise the range becomes [begin of startId, end of endId]; if nothing
		// changed, the index is not written and, for a part starting before optimizePos, the
		// result runs from optimizePos to the last record, e.g. 0x900 - 0x400 = 0x500.
		VolumePart part;

		synchronized (m_Buckets) {
			if (0 == realSize && Misc.isEmpty(startId) && Misc.isEmpty(endId)) {
				// 清空
				List<VolumePart> parts = m_Info.parts;
				int idx = -1;
				if (parts.size() > 0) {
					idx = ArrayUtils.binarySearch(parts, _CompPartName, name, 0, parts.size() - 1);
					if (idx >= 0) {
						m_Info.parts = FreezedList.removeToFreezed(parts, idx, 1);
						synchronized (m_Index.getWriteLock()) {
							flushVolumeInfo();
						}
					}
				}

				_Logger.info("清空存储段[" + name + "]" + this);
				return 0;
			}

			part = openVolumePart(name);
			final MappingTable mt = m_MtHolds;
			if (mt != null) {
				// Stamps the holding table's token on the part, since optimize() refuses to run
				// until every non-empty part carries it. Under memory pressure, a table of at
				// least 1,000,000 page bytes is saved and taken offline.
				part.mtToken = mt.getToken();
				if (!VmStat.getMemory().checkLevel(Memory.MEMORY_NORMAL) && mt.getPageCount() * mt.getMaxPageSize() >= 1000000) {
					mt.save();
					mt.offline();
				}
				_Logger.info("标记存储段(映射表更新中) " + part + " " + mt + " " + this);
			} else {
				_Logger.info("标记存储段 " + part + " " + this);
			}

			if (startId == null && endId == null) {
				if (!part.empty()) {
					return part.rangeSize();
				}
			} else {
				Bucket.RecordRange rangeStart = Bucket.RecordRange.valueOf(startId);
				Bucket.RecordRange rangeEnd = Bucket.RecordRange.valueOf(endId);
				// A start at or beyond the end is rejected and nothing changes.
				if (rangeStart.begin >= rangeEnd.end) {
					_Logger.warn("[" + startId + "," + endId + "]不对路 " + this);
					return 0;
				}

				if (!part.update(rangeStart.begin, rangeEnd.end, realSize)) {
					if (part.begin < m_Info.optimizePos) {
						// 段起点在截断点之前时，按截断点到最后记录位置统计
						long begin = m_Info.optimizePos;
						long end = part.end;
						if (!Misc.isEmpty(m_Info.lastRecordId)) {
							end = Bucket.getPostion(m_Info.lastRecordId);
						}
						return end - begin;
					} else {
						return part.rangeSize();
					}
				}
			}
		}

		synchronized (m_Index.getWriteLock()) {
			flushVolumeInfo();
		}

		return part.rangeSize();
	}

	/**
	 * Collapses the part to an empty range at its end with zero real size and writes the index; an
	 * unchanged part returns early, while an unknown name still writes it.
	 */
	public void truncatePart(String name) throws IOException {
		synchronized (m_Buckets) {
			load();
			VolumePart vp = getVolumePart(name);
			if (vp != null && vp.update(vp.end, vp.end, 0) == false) {
				return;
			}
		}

		synchronized (m_Index.getWriteLock()) {
			flushVolumeInfo();
		}
	}

	/**
	 * During maintenance, marks the record in the holding table (a null id only probes) and
	 * returns true; outside maintenance, returns false.
	 */
	public boolean hold(String recordId) {
		final MappingTable mt = m_MtHolds;
		if (mt != null) {
			if (recordId != null) {
				mt.mark(recordId, null);
			}
			return true;
		}
		return false;
	}

	/**
	 * True when the used range is worth reclaiming: range must reach twice the bucket limit, and
	 * it must not be the case that range is under twice real while the waste is under 0x40000000
	 * or under a fifth of range. With a 128 MiB limit, range 1000 MiB and real 600 MiB give false;
	 * real 400 MiB gives true.
	 */
	private boolean recyclable(long range, long real) {
		long space = range - real;
		if (range < getBucketMaxSize() * 2 || (range < real << 1 && (space < 0x40000000 || 5 * space < range))) {
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 分析卷碎片
	 * */
	public void analyse() {
		// Sets vi.migratePos, the offset up to which optimize() copies live records. It does
		// nothing while an earlier point still lies past the used range's begin, and resets a
		// point at or below that begin to 0 when the volume is no longer worth recycling.
		synchronized (m_Buckets) {
			VolumeInfo vi = m_Info;
			if (vi == null) {
				return;
			}
			Bucket.RecordRange rr = vi.getUsedRange();
			long range = rr.size();
			long size = vi.realSize;
			if (0 == range && 0 == size && vi.lastRecordId == null) {
				return;
			}
			if (size < 1 || range < size) {
				return;
			}
			_Logger.info("已分析卷 {}", this);

			long begin = rr.begin;
			long end = rr.end;
			if (vi.migratePos > 0 && vi.migratePos > begin) {
				_Logger.info("还有存储区没有迁移，不重设定迁移点 {}", this);
				return;
			}
			if (!recyclable(range, size)) {
				// 清空
				if (vi.migratePos > 0 && vi.migratePos <= begin) {
					_Logger.info("迁移点归零 {}", this);
					vi.migratePos = 0;
				}
				return;
			}

			List<VolumePart> parts;
			if (vi.parts.size() <= 1) {
				parts = vi.parts;
			} else {
				parts = FreezedList.freezed(vi.parts, _CompPartRemain);
			}
			// The target is 70% of the waste: e.g. range 1000 and real 400 leave 600, so the
			// target is 420. Parts are taken in order of most waste first, and migratePos becomes
			// the greatest end seen so far once the running waste reaches 420.
			long remain = range - size;
			remain = remain * 70 / 100;
			begin = end = size = 0;
			// 按可回收空间从大到小累计，达到70%时设定迁移点
			for (VolumePart vp : parts) {
				if (vp.end > end) {
					end = vp.end;
				}
				if (vp.realSize() <= 0) {
					continue;
				}
				size += vp.rangeSize() - vp.realSize();
				if (size >= remain) {
					vi.migratePos = end;
					_Logger.info("设定迁移点[x{}]，计划回收[{}] {}", new Object[] {
							Misc.toHex(vi.migratePos), Bytes.formatHumanReadable(size), this });
					break;
				}
			}
		}
	}

	/**
	 * Answers false when the used range is worth recycling, and true otherwise or when the volume
	 * info cannot be read.
	 */
	public boolean isOptimized() {
		VolumeInfo vi;
		try {
			vi = getVolumeInfo();
		} catch (IOException e) {
			return true;
		}
		Bucket.RecordRange rr = vi.getUsedRange();
		if (recyclable(rr.size(), vi.realSize)) {
			return false;
		}

		return true;
	}

	/**
	 * 进入维护状态，创建更新中的映射表
	 * */
	public boolean maintain() throws IOException {
		// Creates m_MtHolds only once, and only when recyclable() agrees; the table starts at the
		// position of the last appended id, preferring the pending one. An oversized mt bucket is
		// rolled first.
		synchronized (m_Buckets) {
			load();
			VolumeInfo vi = m_Info;
			if (vi == null) {
				return false;
			}
			MappingTable mt = m_MtHolds;
			if (mt != null) {
				return true;
			}
			Bucket.RecordRange rr = vi.getUsedRange();
			if (recyclable(rr.size(), vi.realSize)) {
				rollingMtBucket();
				String lastId = m_AppendRecordId;
				if (lastId == null) {
					lastId = m_Info.lastRecordId;
				}

				mt = new MappingTable(m_MtBucket, Bucket.getPostion(lastId));
				m_MtHolds = mt;

				return true;
			}
		}

		return false;
	}

	public MappingTable getMtTrans() {
		return m_MtTrans;
	}

	public MappingTable getMtHolds() {
		return m_MtHolds;
	}

	/**
	 * 部件整理、优化
	 * */
	public void optimize() throws IOException {
		// There are three preconditions: a non-empty holding table, a nonzero migratePos from
		// analyse(), and every non-empty part stamped with the table's token. Failing any returns
		// early; the holding table is dropped only when migratePos is 0.
		VolumeInfo vi = m_Info;
		MappingTable mt;
		long migratePos;
		synchronized (m_Buckets) {
			if (vi == null) {
				// 没有映射信息
				return;
			}
			mt = m_MtHolds;
			if (mt == null || mt.isEmpty()) {
				return;
			}
			migratePos = vi.getMigratePos();
			if (0 == migratePos) {
				if (vi.realSize > 0) {
					_Logger.info("无优化，清空更新中映射表 {}", mt);
				}
				m_MtHolds = null;
				return;
			}

			for (VolumePart vp : vi.parts) {
				if (mt.getToken() == vp.mtToken) {
					continue;
				}
				if (vp.realSize() <= 0 && vp.rangeSize() <= 0) {
					_Logger.warn("有空的存储段项 {}", vp);
					continue;
				}
				_Logger.warn("中止优化操作，有存储段未登记更新映射表 {} {}", vp, mt);
				return;
			}
		}

		_Logger.info("开始按映射表整理及迁移记录 {}", mt);

		long ts = TimeUtil.currentTimeMillis();
		MappingTable mtTrans = m_MtTrans;
		// Records that m_MtTrans already maps elsewhere are linked to that translated id instead
		// of being copied again.
		if (mtTrans != null) {
			// 只对尚无链接的记录进行标记
			for (MappingTable.MappingItem mi : mt) {
				if (mi.getRecord() > migratePos || mi.getLink() > 0) {
					continue;
				}
				String recordId = mi.getRecordId();
				String linkId = mtTrans.trans(recordId);
				if (!recordId.equals(linkId)) {
					mt.mark(recordId, linkId);
				}
			}
		}

		try {
			int count = 0;
			// Each record at or below migratePos whose link is not past migratePos is copied to
			// the append bucket, pausing via VmStat.waitForIo, and linked to its new id.
			for (MappingTable.MappingItem mi : mt) {
				VmStat.waitForIo(3, 0);
				if (mi.getRecord() > migratePos || mi.getLink() > migratePos) {
					continue;
				}
				String recordId = mi.getRecordId();
				String linkId = copyRecord(null, recordId, 60 * 1000);

				mt.mark(recordId, linkId);
				count++;
			}
			_Logger.info("已迁移记录({})[{}ms] {}", new Object[] {
					count, TimeUtil.currentTimeMillis() - ts, mt });

			long maxTruncate = 0;
			// 裁剪映射表
			maxTruncate = mt.trim(migratePos);

			// A positive trim result below migratePos replaces it as the truncation point.
			if (maxTruncate > 0 && maxTruncate < migratePos) {
				_Logger.info("优化后调整迁移位置：x{}=>x{} {}", new Object[] {
						Misc.toHex(migratePos), Misc.toHex(maxTruncate), this });
				migratePos = maxTruncate;
			}

			mt.__assert();

			// Commit step: optimizePos only moves forward, the holding table becomes the
			// translation table and is saved with the index, then files lying wholly before the
			// used range are renamed away.
			synchronized (m_Buckets) {
				if (migratePos > vi.optimizePos) {
					_Logger.info("调整截断位置：x{}=>x{} {}", new Object[] {
							Misc.toHex(vi.optimizePos), Misc.toHex(migratePos), this });
					vi.optimizePos = migratePos;
				} else if (migratePos < vi.optimizePos) {
					_Logger.error("不对路，截断位置回退了：x{}>x{} {}", new Object[] {
							Misc.toHex(vi.optimizePos), Misc.toHex(migratePos), this });
				}
				vi.migratePos = 0;
				m_MtTrans = m_MtHolds;
				saveVolumeInfo(OPTION_SAVE_MAPPINGTABLE);
				m_MtHolds = null;
				truncate();
			}
		} finally {
			// The interrupt flag is cleared while a holding table of more than 10 pages is saved
			// and taken offline, then set again.
			boolean interrupted = Thread.interrupted();

			mt = m_MtHolds;
			if (mt != null && mt.getPageCount() > 10) {
				mt.save();
				mt.offline();
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

	}

	/**
	 * Only the low byte of policy is used. Value 3 enters maintenance and value 4 runs analyse
	 * then optimize, rethrowing an interruption as AbortException; both need loaded volume info.
	 * Critical or low policies close every non-append bucket and free the append, index and mt
	 * buckets and tables; any other value only offlines buckets idle past getIdleTime().
	 */
	@Override
	public void onGcCleanup(int policy) {
		policy &= 0xff;
		VolumeInfo vi = m_Info;
		if (3 == policy && vi != null) {
			try {
				maintain();
			} catch (Exception e) {
				_Logger.error("进入维护状态失败 " + this, e);
			}
			return;
		}
		if (4 == policy && vi != null) {
			analyse();
			try {
				optimize();
			} catch (InterruptedIOException e) {
				// 优化会因为进程终止、关机、中断 而抛出
				_Logger.error("优化中断 " + this, e);
				throw new AbortException(e);
			} catch (Exception e) {
				_Logger.error("优化时异常 " + this, e);
			}
			return;
		}

		final List<Bucket> ls = m_Buckets.getList();

		if (GcCleanable.POLICY_CRITICAL == policy || GcCleanable.POLICY_LOW == policy) {
			MappingTable mt = m_MtTrans;
			if (mt != null) {
				mt.offline();
			}
			Iterator<Bucket> iter = ls.iterator();
			while (iter.hasNext()) {
				Bucket z = iter.next();
				if (z == m_Append) {
					continue;
				}
				try {
					z.close();
				} catch (IOException e) {
					_Logger.warn(z.toString(), e);
				}
			}
			Bucket b;
			if ((b = m_Append) != null) {
				b.freeUp();
			}
			if ((b = m_Index) != null) {
				b.freeUp();
			}
			if ((mt = m_MtHolds) != null) {
				mt.offline();
			}
			if (m_MtBucket != null) {
				m_MtBucket.freeUp();
			}
		} else {
			offlineIdel(getIdleTime());
		}
	}

	/**
	 * Puts buckets idle for idleTime into standby and counts them; idleTime 0 skips the index.
	 * When more than 16 and more than half are in standby, the list is rebuilt keeping only the
	 * append bucket and active ones, e.g. 20 of 30 in standby leaves 10.
	 */
	protected int offlineIdel(int idleTime) {
		int count = 0;
		List<Bucket> ls = m_Buckets.getList();
		for (Bucket z : ls) {
			if (z.standby(idleTime)) {
				count++;
			}
		}
		if (idleTime > 0) {
			Bucket index = m_Index;
			if (index != null) {
				index.standby(idleTime);
			}
		}
		if (count > 0) {
			// 待机超过16个且超过一半时，清理桶列表
			if (count > 16 && count << 1 > ls.size() && count <= m_Buckets.size()) {
				synchronized (m_Buckets) {
					SimpleArray<Bucket> buckets = new SimpleArray<Bucket>(m_Buckets.size() > count ? m_Buckets.size() - count : 0);
					for (int i = 0; i < m_Buckets.size(); i++) {
						Bucket b = m_Buckets.get(i);
						if (b == m_Append || (b != null && !b.isStandby())) {
							buckets.add(b);
						}
					}

					buckets.trimToSize();
					m_Buckets.attach(buckets);
				}
				_Logger.info("已待机[" + count + "]，且清理桶列表" + this);
				return count;
			}
			_Logger.trace("已待机[{}] {}", count, this);
		}

		return count;
	}

	protected int getTruncateDelay() {
		// Read from a system property on every call; the default is 24 * 60.
		return Misc.toInt(System.getProperty("com.norsato.tern.elfin.Volume.truncateDelay"), 24 * 60);
	}

	protected boolean isTruncateOnRestart() {
		String p = System.getProperty("com.norsato.tern.elfin.Volume.truncateOnRestart");
		// True only for the value "true", in any letter case.
		return "true".equalsIgnoreCase(p);
	}

	public void setIdleTime(int seconds) {
		m_IdleTime = seconds;
	}

	public int getIdleTime() {
		return m_IdleTime;
	}

	@Override
	public void cleanup() {
		// Closes every listed bucket, including the append bucket, then the index; each failure is
		// logged and the loop continues.
		List<Bucket> ls = m_Buckets.getList();

		for (Bucket bucket : ls) {
			try {
				bucket.close();
			} catch (IOException e) {
				_Logger.warn(bucket.toString(), e);
			}
		}
		try {
			Bucket b = m_Index;
			if (b != null) {
				b.close();
			}
		} catch (IOException e) {
			_Logger.error(this.toString(), e);
		}
	}

	/**
	 * Does nothing before load(); otherwise persists any pending info, then closes the buckets.
	 */
	@Override
	public void destroy() {
		if (m_Index == null) {
			return;
		}

		try {
			saveVolumeInfo(0);
		} catch (IOException e) {
			_Logger.error("刷写失败" + this, e);
		}
		cleanup();
	}

	/**
	 * Returns -1 for an invalid used range and 0 when neither optimizePos nor the range begin is
	 * positive; otherwise returns the number of files renamed, which is decided by the used
	 * range's begin.
	 */
	public int truncate() throws IOException {
		load();
		Bucket.RecordRange used = m_Info.getUsedRange();
		if (!used.isVaild()) {
			return -1;
		}
		long pos = m_Info.optimizePos;
		if(pos < used.begin) {
			pos = used.begin;
		}
		if (pos < 1) {
			return 0;
		}
		long ts = TimeUtil.currentTimeMillis();
		// 移除使用范围起点之前的桶文件
		File path = new File(m_Path);
		Truncate t = new Truncate(used);
		path.listFiles(t);
		if (t.count > 0) {
			_Logger.info("移除桶文件[{}]个({}ms) {}", //
					new Object[] { t.count, TimeUtil.currentTimeMillis() - ts, this });
			offlineIdel(0);
		}

		return t.count;
	}

	/**
	 * A filter used only for its side effect: each .e file whose hex position plus length lies
	 * before used.begin is renamed to .d, or to .d.1 through .d.9 if that fails; count includes
	 * only successful renames, and no file is accepted.
	 */
	class Truncate implements FileFilter {
		int count;
		Bucket.RecordRange used;

		public Truncate(Bucket.RecordRange used) {
			this.used = used;
			count = 0;
		}

		@Override
		public boolean accept(File file) {
			String name = file.getName();

			if (file.exists() && file.isFile() && name.endsWith(".e")) {
				long pos = Misc.parseLongHex(name, name.length() - ".e".length(), -1);
				if (pos >= 0 && pos + file.length() < used.begin) {
					// 改名为.d而不直接删除
					String ren = file.getAbsolutePath().substring(0,
							file.getAbsolutePath().length() - ".e".length())
							+ ".d";
					File del = new File(ren);
					if (!file.renameTo(del)) {
						for (int i = 1; i < 10; i++) {
							del = new File(ren + "." + i);
							if (file.renameTo(del)) {
								_Logger.info("移除桶文件[" + del + "]" + Volume.this);
								count++;
								return false;
							}
						}
					} else {
						count++;
					}
				}
			}
			return false;
		}

	}

	/**
	 * Finds the .e file with the highest positive hex position; bucket "0" never wins, leaving
	 * load() on its default.
	 */
	static class DetectAppend implements FileFilter {
		public long maxPos;
		public String bucket;

		@Override
		public boolean accept(File file) {
			if (!file.exists() || !file.isFile()) {
				return false;
			}
			String name = file.getName();
			if (name.endsWith(".e")) {
				long pos = Misc.parseLongHex(name, name.length() - ".e".length(), -1);
				if (pos > 0 && pos > maxPos) {
					maxPos = pos;
					bucket = name.substring(0, name.length() - ".e".length());
				}
			}
			return false;
		}

	}

	public String getPath() {
		return m_Path;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);

		sb.append("{buckets:" + m_Buckets.size());
		if (m_Info != null) {
			sb.append(",info:");
			m_Info.toString(sb);
		}
		sb.append(",bmax:");
		Bytes.formatHumanReadable(sb, getBucketMaxSize());
		sb.append(",path:").append(m_Path);
		sb.append("}");

		return sb.toString();
	}

	public void dump(PrintStream printer) {
		printer.append("{path:").append(m_Path);

		try {
			printer.append(",\nsize:").append(String.valueOf(size()));
		} catch (IOException e) {
		}

		printer.append(",\nbuckets:[");

		List<Bucket> list = m_Buckets.getList();
		int standbys = 0;
		for (Bucket z : list) {
			if (z.isStandby()) {
				standbys++;
				printer.append("(standby)");
			}
			printer.append(z.toString()).append(",\n");
		}
		printer.append("],\nstandbys:").append(String.valueOf(standbys));
		printer.append("}");
	}

	/** 卷的使用情况统计 **/
	public static final Counter _GlobalStat = new VolatileCounter("elfin.Volume", 0x100000);
	/**
	 * Defaults to the shared fake counter, which getRecord checks for and skips.
	 */
	public static Counter _Stat = FakeCounter._Fake;

	/**
	 * Orders buckets by id string; the binary searches in getBucket and append() depend on
	 * m_Buckets staying in this order.
	 */
	static final ComparatorExt<Bucket, String> COMP_BY_ID = new ComparatorExt<Bucket, String>() {

		@Override
		public int compareTo(Bucket element, String key) {
			return Misc.compareTo(element.getId(), key);
		}

		@Override
		public int compare(Bucket o1, Bucket o2) {
			return Misc.compareTo(o1.getId(), o2.getId());
		}

	};

	static final ComparatorExt<VolumePart, String> _CompPartName = new ComparatorExt<VolumePart, String>() {

		@Override
		public int compare(VolumePart o1, VolumePart o2) {
			return Misc.compareTo(o1.name, o2.name);
		}

		@Override
		public int compareTo(VolumePart element, String key) {
			return Misc.compareTo(element.name, key);
		}
	};

	/**
	 * Orders parts by waste (range minus real), largest first, for analyse().
	 */
	static final Comparator<VolumePart> _CompPartRemain = new Comparator<VolumePart>() {

		@Override
		public int compare(VolumePart o1, VolumePart o2) {
			long v = o2.rangeSize() - o2.realSize() - (o1.rangeSize() - o1.realSize());
			return v > 0 ? 1 : (v < 0 ? -1 : 0);
		}
	};

	public static class VolumePart {
		@Resource
		public final String name;
		/** 最后id **/
		@Resource
		String last;
		@Resource
		long begin;
		@Resource
		long end;
		/** 有效大小 **/
		long size;
		String mtToken;
		/** last已改，未写入索引 **/
		boolean lastMoved;

		protected VolumePart() {
			name = null;
		}

		public String getName() {
			return name;
		}

		public String getLast() {
			return last;
		}

		// 空间范围
		public long getBegin() {
			return begin;
		}

		public long getEnd() {
			return end;
		}

		/**
		 * Gives 0 when begin exceeds end, as after empty() sets begin to Long.MAX_VALUE and end to
		 * 0.
		 */
		public long rangeSize() {
			if (begin > end) {
				return 0;
			}
			return end - begin;
		}

		/** 有效空间范围 **/
		public long realSize() {
			return size;
		}

		/**
		 * end never shrinks (a smaller end is logged and ignored), realSize is always stored, and
		 * the result tells whether begin or end changed.
		 */
		public boolean update(long begin, long end, long realSize) {
			if (end < this.end) {
				_Logger.warn(String.valueOf(name), //
					new IllegalArgumentException("end不能缩减[" + this.end + "]->[" + end + "]"));
				end = this.end;
			}
			size = realSize;
			if (this.begin == begin && this.end == end) {
				return false;
			}
			this.begin = begin;
			this.end = end;

			return true;
		}

		/** 清空存储段，已为空时返回false **/
		public boolean empty() {
			if (last == null && Long.MAX_VALUE == begin //
				&& last == null) {
				return false;
			}
			begin = Long.MAX_VALUE;
			end = 0;
			last = null;
			size = 0;

			return true;
		}

		public VolumePart(String name) {
			this.name = name;
		}

		/**
		 * Also sets lastMoved, so the next saveVolumeInfo writes the index.
		 */
		public void updateLast(String recordId) {
			update(recordId);
			last = recordId;
			lastMoved = true;
		}

		/**
		 * Only widens the range; after empty() begin is Long.MAX_VALUE, so the first record sets
		 * it.
		 */
		public void update(String recordId) {
			Bucket.RecordRange range = Bucket.RecordRange.valueOf(recordId);
			if (range == null) {
				return;
			}
			if (range.end > end) {
				end = range.end;
			}
			// 可能第一次
			if (range.begin < begin) {
				begin = range.begin;
			}
		}

		@Override
		public String toString() {
			return toString(new StringBuilder(96)).toString();
		}

		public StringBuilder toString(final StringBuilder sb) {
			sb.append("{name:").append(name);
			sb.append(",range:");
			Bytes.formatHumanReadable(sb, rangeSize());
			sb.append(",real:");
			Bytes.formatHumanReadable(sb, realSize());
			sb.append(",last:").append(last).append(",begin:");
			Misc.toHex(begin, sb);
			sb.append(",end:");
			Misc.toHex(end, sb);
			sb.append("}");

			return sb;
		}

	}

	/**
	 * Index state persisted by flushVolumeInfo; realSize and migratePos carry no mapper
	 * annotation, and getUsedRange rewrites realSize on each call.
	 */
	public static class VolumeInfo {
		@ResourceExt(component = VolumePart.class)
		protected List<VolumePart> parts = Collections.emptyList();
		@Resource
		protected String mtId;
		// 最后一个记录
		@Resource
		protected String lastRecordId;
		// 截断点
		@Resource
		protected long optimizePos;
		// 有效大小
		public long realSize;
		// 迁移点
		public long migratePos;

		public List<VolumePart> getParts() {
			return parts;
		}

		public String getLastRecordId() {
			return lastRecordId;
		}

		/**
		 * begin is the smallest non-negative part begin; end is the largest of the last record's
		 * position (optimizePos when there is none) and the part ends. A begin before optimizePos
		 * is clamped to it with real capped at the range: parts from 0x100, optimizePos 0x400 and
		 * end 0x900 give [0x400, 0x900) with real at most 0x500.
		 */
		public Bucket.RecordRange getUsedRange() {
			long begin = Long.MAX_VALUE;
			long end = Misc.isEmpty(lastRecordId) ? optimizePos : Bucket.getPostion(lastRecordId);
			long range = 0;
			long real = 0;
			for (VolumePart vp : parts) {
				if (vp.begin >= 0 && vp.begin < begin) {
					begin = vp.begin;
				}
				if (vp.end > end) {
					end = vp.end;
				}
				if (vp.realSize() > 0) {
					real += vp.realSize();
				}
			}
			if (begin < optimizePos) {
				begin = optimizePos;
				if (end < begin) {
					end = begin;
				}
				range = end - begin;
				if (real > range) {
					real = range;
				}
			}
			if (Long.MAX_VALUE == begin) {
				begin = 0;
			}
			realSize = real;
			return new Bucket.RecordRange(begin, end);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			toString(sb);
			return sb.toString();
		}

		public StringBuilder toString(final StringBuilder sb) {
			// Calling getUsedRange here means formatting refreshes realSize; at most 10 parts are
			// printed.
			Bucket.RecordRange rr = getUsedRange();
			
			sb.append("{real:");
			Bytes.formatHumanReadable(sb, realSize);
			sb.append(",range:");
			Bytes.formatHumanReadable(sb, rr.size());
			sb.append(",begin:");
			Misc.toHex(rr.begin, sb);
			
			if(migratePos > 0) {
				sb.append(",migrate:");
				Bytes.formatHumanReadable(sb, migratePos);
			}
			sb.append(",last:").append(lastRecordId);
			if (!Misc.isEmpty(mtId)) {
				sb.append(",mt:").append(mtId);
			}
			sb.append(",parts:[");
			if (parts.size() > 0) {
				int i = 0;
				sb.append(parts.get(i++));
				for (; i < parts.size() && i < 10; i++) {
					VolumePart vp = parts.get(i);
					if (vp != null) {
						sb.append(',');
						vp.toString(sb);
					} else {
						sb.append(",null");
					}
				}
				if (i < parts.size()) {
					sb.append(",...");
				}
			}
			sb.append("]}");

			return sb;
		}

		public long getMigratePos() {
			return migratePos;
		}

		/** 截断点 **/
		public long getOptimizePos() {
			return optimizePos;
		}

	}

	/**
	 * The bucket that receives new records; it hands over to a new bucket when full and reports
	 * each finished record back to the volume.
	 */
	class BucketAppend extends Bucket {

		public BucketAppend(File file, String id) throws IOException {
			super(file, id, true);
		}

		@Override
		protected void checkEnoughSpace() throws LowDiskSpaceException {
			long us = m_File.getUsableSpace();

			if (us < BUCKET_ENOUGH_SPACE) {
				StringBuilder sb = new StringBuilder(32);
				sb.append("空间不足(");
				Bytes.formatHumanReadable(sb, us);
				sb.append('<');
				Bytes.formatHumanReadable(sb, BUCKET_ENOUGH_SPACE);
				sb.append(')');
				throw new LowDiskSpaceException(sb.toString());
			}
		}

		/**
		 * Full once the record offset reaches the volume's bucket limit.
		 */
		public boolean isOverSize() {
			if (getRecordOffset() >= Volume.this.getBucketMaxSize()) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the bucket to write into. When full, it rechecks m_Append under m_Buckets, then
		 * trims and flushes, creates the next bucket from newBucketId() (this bucket's start plus
		 * its size), replaces itself in the list with a plain Bucket for the same file, and adds
		 * its size to m_ProbablySize before closing.
		 */
		public BucketAppend append() throws IOException {
			BucketAppend append = this;
			if (isOverSize()) {
				synchronized (m_Buckets) {
					if (m_Append.isOverSize()) {
						// 裁剪
						trim();
						flush();

						String id = newBucketId();
						String path = Volume.this.m_Path + id + ".e";
						BucketAppend newAppend = new BucketAppend(new File(path), id);

						SimpleArray<Bucket> buckets = m_Buckets.clone();

						buckets.replace(this, new Bucket(this.getFile(), this.getId(), false));

						int idx = buckets.binarySearch(COMP_BY_ID, id);
						if (idx >= 0) {
							throw new IOException("不可能吧？已有相同的桶！" + newAppend + "=>"
									+ buckets.get(idx));
						}
						buckets.add(-(1 + idx), newAppend);

						buckets.trimToSize();

						m_Buckets.attach(buckets);

						m_Append = newAppend;
						// 友情统计
						m_ProbablySize += size();
						close();
					}
					append = m_Append;
				}
			}

			return append;
		}

		@Override
		public RecordOutputStream openRecord(final String part, final int timeout) throws IOException {
			BucketAppend append = append();
			if (this == append) {
				return super.openRecord(part, timeout);
			} else {
				return append.openRecord(part, timeout);
			}
		}

		/**
		 * Writes lock on m_Buckets, the same monitor that guards rollover and part changes.
		 */
		@Override
		public Object getWriteLock() {
			return m_Buckets;
		}

		/**
		 * After each record, widens the named part's range and sets m_AppendRecordId, which makes
		 * the next saveVolumeInfo write the index.
		 */
		@Override
		protected String finishRecord(RecordOutputStream out) throws IOException {
			String id = super.finishRecord(out);
			final String part = out.getPart();
			if (!Misc.isEmpty(part)) {
				openVolumePart(part).update(id);
			}
			m_AppendRecordId = id;

			return id;
		}

	}
}
