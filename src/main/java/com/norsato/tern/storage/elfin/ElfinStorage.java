/*
 * Keeps one namespace of entities in three Elfin volumes under the given name: an idx volume
 * holding three persisted copy-on-write maps, plus data and vers volumes for record contents and
 * version tables. The three maps are the entity index by id, removed-entity records by id, and a
 * "lately" time table ordered by update time point. The entity index and the removed map are kept
 * in step on removal, local or synced. updateEntity, updateVo and removeEntity keep the time table
 * in step and raise events through the volume. resync persists its progress through the resync
 * record, and time-table queries read a snapshot while rebuildLately runs. Maintenance passes
 * (rebuildLately, trimVersion, trimData, defrag) walk the index from its end and wait on the
 * m_Entitys monitor until the writer count kept by lockWrite/unlockWrite falls to zero.
 */
package com.norsato.tern.storage.elfin;

import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.SnapshottingBigArray;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.big.factory.ElfinPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.elfin.Bucket;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.serialize.InvalidEncodingException;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.EntityExistException;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.NamespaceWithoutMatch;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageSynchro;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.sys.VmStat;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 使用Elfin数据库创建的数据仓库
 */
public class ElfinStorage implements StorageExt, Nameable, GcCleanable,Destroyable {
	/*
	 * idx-存储项索引 data-数据 vers-版本记录
	 */
	// 打开数据文件的超时时间
	public static int ELFIN_OPEN_TIMEOUT = Misc.toInt(
							System.getProperty("com.norsato.tern.storage.elfin.ELFIN_OPEN_TIMEOUT"),30000);
	
	// 系统允许管理的最大存储项数量
	public static int MAX_MAINTAINABLE =  Misc.toInt(
							System.getProperty("com.norsato.tern.storage.elfin.MAX_MAINTAINABLE"),10000000);
	
	/**
	 * 优化选项
	 * 
	 * 	0x00000001 时间表树不平衡时清空重建 
	 */
	public static int OPTIMIZE_OPTIONS = Misc.toInt(
			System.getProperty("com.norsato.tern.storage.elfin.OPTIMIZE_OPTIONS"),0);
	/**
	 * Bit value tested against OPTIMIZE_OPTIONS in onGcCleanup, which checks it as the literal 1 &
	 * OPTIMIZE_OPTIONS.
	 */
	public static final int OPTIMIZE_OPTION_REBUILD_LATELY=1;
	
	/**
	 * Lower-cased copy of the name, also returned as the namespace; callers' key namespaces are
	 * compared with it ignoring case.
	 */
	protected final String m_Name;

	// 数据巷
	protected final ElfinVolume m_Volume;

	// 存放数据的小巷
	protected final Volume m_DataElfin;

	// 索引专用的小巷
	protected final Volume m_IdxElfin;

	// 存放版本的小巷
	protected final Volume m_VerElfin;

	// 存储项索引
	protected final BigArrayMap<String, EntityVo> m_Entitys;
	
	// 已删除的存储项
	protected final BigArrayMap<String, Removed> m_Removes;
	
	// 最近更新表
	protected final CowBigMap<Lately, Lately> m_Lately;
	// 快照，重建时间表期间供查询使用
	protected BigArrayMap<Lately, Lately> m_LatelySnapshot;

	// 监听事件
	protected final SinglyLinkedLifo<Listener> m_Listeners;

	// 锁
	protected int m_LockState;
	
	// 等待独占
	protected final static int LOCK_STATE_WAITFOR_EXCLUSIVE = 0x40000000;
		
	/**
	 * Builds the idx volume under volume.getIdxPaht()/name/idx and the data and vers volumes under
	 * volume.getDataPaht()/name. Each map gets its own ElfinPersister on the idx volume under a
	 * distinct part name, all sharing the volume's flusher.
	 */
	public ElfinStorage(String name, ElfinVolume volume)
			throws IOException {
		super();
		m_Name = name.toLowerCase();
		m_Volume = volume;

		String path = Misc.touchDirs(name, volume.getIdxPaht());		
		m_IdxElfin = new Volume(Misc.touchDirs(ELFIN_PART_IDX, path));
		
		path =  Misc.touchDirs(name, volume.getDataPaht());
		m_DataElfin = new Volume(Misc.touchDirs(ELFIN_PART_DATA, path));
		m_VerElfin = new Volume(Misc.touchDirs(ELFIN_PART_VERS, path));
	
		ElfinPersister<EntityVo> epEntitys = new ElfinPersister<EntityVo>(
				new EntityVo.VoMapper(m_Name),m_IdxElfin,
				m_Volume.getFlusher(),ELFIN_PART_ENTITYS);
		// The array name joins the persister name, '!' and the lower-cased storage name, so equal
		// part names in different storages stay distinct.
		CowBigArray<EntityVo> arrayEntitys = new CowBigArray<EntityVo>(epEntitys,	epEntitys.getName()+'!'+m_Name);		
		
		m_Entitys = new CowBigMap<String, EntityVo>(arrayEntitys, 
				EntityVo.getComparator());
		
		ElfinPersister<Removed> epRemove = new ElfinPersister<Removed>(
				Removed.getMapper(),m_IdxElfin,	m_Volume.getFlusher(),
				ELFIN_PART_REMOVES);
		CowBigArray<Removed> arrayRemove = new CowBigArray<Removed>(epRemove,	epRemove.getName()+'!'+m_Name);		
		
		m_Removes = new CowBigMap<String, Removed>(arrayRemove, 
				Removed.getComparator());
		
		ElfinPersister<Lately> epLately = new ElfinPersister<Lately>(
				Lately.getMapper(),m_IdxElfin,m_Volume.getFlusher(),
				ELFIN_PART_LATELYS);
		CowBigArray<Lately> arrayLately = new CowBigArray<Lately>(epLately,	epLately.getName()+'!'+m_Name);		
		
		m_Lately = new CowBigMap<Lately, Lately>(arrayLately, 
				Lately.getComparator());
		
		
		m_Listeners = new SinglyLinkedLifo<Listener>();
	}

	public String getName() {
		return m_Name;
	}

	public String getNamespace() {
		return m_Name;
	}
	
	/**
	 * Shorthand for a lookup in this namespace with option 0, going through m_Volume.get.
	 */
	public ElfinEntity getEntity(String id) {
		return getEntity(EntityKey.valueOf(getNamespace(), id), 0);
	}

	/**
	 * A key from another namespace yields null. Option 2 goes through m_Volume.open; any other
	 * value goes through m_Volume.get.
	 */
	public ElfinEntity getEntity(EntityKey key, int option) {
		if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
			return null;
		}
		if (2 == option) {
			return m_Volume.open(this, key);
		}
		return m_Volume.get(this, key);
	}

	public Entity getEntity(EntityKey key, String version) {
		ElfinEntity e = getEntity(key, 0);
		if (e==null){
			return null;
		}
		return e.getByVersion(version);
	}
	
	/**
	 * Option 2 returns whatever m_Volume.open gives, with no existence check. Option 1 clears an
	 * entity that is not new and reuses it. Any other option throws EntityExistException for such
	 * an entity. A foreign namespace throws NamespaceWithoutMatch, and an empty id throws
	 * IllegalArgumentException.
	 */
	public ElfinEntity newEntity(EntityKey key, int option) {
		if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
			throw new NamespaceWithoutMatch(getNamespace() + "!="
					+ key.getNamespace());
		}
		if(Misc.isEmpty(key.getId())){
			throw new IllegalArgumentException("ID无效["+key+"]");
		}
		
		ElfinEntity e = m_Volume.open(this, key);
		if (2 == option){
			return e;
		}
		if (!e.isNewer()) {			
			if (1 != option) {				
				throw new EntityExistException("已有存储项["+key+"]");
			}
			e.clear();
		}
		return e;
	}

	public ElfinEntity newEntity(String id) {
		return newEntity(EntityKey.valueOf(getName(), id), 0);
	}
		
	/**
	 * Under this object's lock, the entity is dropped from the volume and its index entry is
	 * removed. A Removed record with the removal version is stored, and the time-table entry is
	 * moved to now. Returns false only when neither the volume nor the index knew the id. Event 8
	 * is raised after the lock is released.
	 */
	public boolean removeEntity(EntityKey key) {
		if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
			return false;
		}
		String id = key.getId();
		EntityVo vo = null;
		
		synchronized (this) {
			String version = null;
			ElfinEntity e = m_Volume.discard(this, key);
			if (e!=null){
				try {
					// A cached entity produces its own removal version; otherwise the version is
					// derived from the index entry below.
					version = e.markRemoved();
				} catch (IOException ex) {
					throw new WrapToDataAccessException(ex);
				}
			}
			vo = m_Entitys.remove(id);
			if (vo == null) {
				if (e==null){
					return false;
				}
				// Only the cached entity knew the id, so its current vo stands in for the missing
				// index entry.
				vo = e.getVo();
			}
			if (e == null) {
				version = vo.version;				
				// With an empty stored version the index entry is already gone, but no Removed
				// record or time-table change is made.
				if (Misc.isEmpty(version)) {
					_Logger.error("不应该版本号是空的！" + vo);
					return true;
				}
				VersionTags vts = new VersionTags(version);
				VersionTag last = vts.last();
				if (last.isRemoved()) {
					_Logger.warn("已删除的存储项？" + vo);
				} else {
					// The next tag after the last one, built from this node's id, is appended
					// after ';'. For example, a stored version "X" becomes "X;" followed by the
					// new tag.
					last = last.next(getNodeId(), true);
					StringBuilder sb = new StringBuilder(version.length() + 11);
					sb.append(version).append(';');
					last.toString(sb);
					version = sb.toString();
				}
			}
			m_Removes.put(id, new Removed(vo, version));
			// before keeps the old lastupdate so updateLately can find and replace the old
			// time-table entry.
			EntityVo before = vo;
			vo = before.changeVersion(version);
			vo.lastupdate = new Date();
			updateLately(vo,before.lastupdate,false);			
		}
		m_Volume.event(vo, 8);
		return true;
	}

	public boolean removeEntity(String id) {
		return removeEntity(EntityKey.valueOf(getName(), id));
	}

	/**
	 * 给出前缀列表
	 */
	public ResultPage<EntityKey> startsWith(String prefix) {
		if (0 == m_Entitys.bigSize()) {
			return ResultPages.empty();
		}
		if (Misc.isEmpty(prefix)) {
			return wrap(m_Entitys.getListIsolated());
		} else {
			return wrap(m_Entitys.searchRange(prefix, prefix+'\ufffd'));
		}
	}

	/**
	 * Zero and one entries get the shared empty and singleton pages. Larger lists are read lazily
	 * by index, and a null element maps to a null key.
	 */
	private ResultPage<EntityKey> wrap(final BigListable<EntityVo> list) {
		if (list.size() == 0) {
			return ResultPages.empty();
		}
		if (1 == list.size()) {
			return ResultPages.singleton(list.get(0).key);
		}
		ResultPage<EntityKey> rp = new AbstractResultPage<EntityKey>() {
			@Override
			public int getCount() {
				return list.size();
			}
			@Override
			protected EntityKey get(int idx) {
				EntityVo e = list.get(idx);
				if (e == null) {
					return null;
				}
				return e.key;
			}
		};
		return rp;
	}

	public ResultPage<EntityKey> searchRange(String first, String last) {
		return wrap(m_Entitys.searchRange(first, last));
	}

	/**
	 * While a rebuild is running, the snapshot is read instead of the live table. Two null bounds
	 * return the whole table; otherwise each bound is turned into a Lately probe. Results come out
	 * newest first.
	 */
	public ResultPage<EntityKey> searchLately(Date begin, Date end) {
		BigArrayMap<Lately, Lately> latelys = m_LatelySnapshot;
		if(latelys==null){
			latelys = m_Lately;
		}
		if(latelys==null||0==latelys.bigSize()){
			return ResultPages.empty();
		}		
		if(begin==null&&end==null){
			return wrapLatelys(latelys.getListIsolated());
		}		
		Lately first = Lately.valueOf(begin);
		Lately last = Lately.valueOf(end);
		return wrapLatelys(latelys.searchRange(first, last));
	}

	private ResultPage<EntityKey> wrapLatelys(final BigListable<Lately> list) {
		if (list.size() == 0) {
			return ResultPages.empty();
		}
		if (1 == list.size()) {
			return ResultPages.singleton(EntityKey.valueOf(getNamespace(),
					list.get(0).key));
		}
		ResultPage<EntityKey> rp = new AbstractResultPage<EntityKey>() {
			@Override
			public int getCount() {
				return list.size();
			}
			@Override
			protected EntityKey get(int idx) {
				// Page index 0 maps to the last element, so with 5 entries idx 0 reads element 4
				// and idx 4 reads element 0.
				Lately e = list.get(list.bigSize() - (1 + idx));  // 倒序
				if (e == null) {
					return null;
				}
				return EntityKey.valueOf(ElfinStorage.this.getNamespace(), e.key);
			}
		};
		return rp;
	}

	public String getSign(String key, String salt) {
		return m_Volume.getSign(key, salt);
	}

	public boolean setParameter(String name, String value) {
		return false;
	}

	public String getNodeId() {
		return m_Volume.getNodeId();
	}

	public void cleanup() {
		// The version tables wait on the flusher; they are written first, as they update the index.
		getFlusher().flush();
		m_Entitys.cleanup();
		m_Lately.cleanup();
		m_Removes.cleanup();
		m_DataElfin.cleanup();
		m_IdxElfin.cleanup();
	}

	/**
	 * A live entity answers with its own versions. For a removed id with a version-table record,
	 * the stored versions are loaded and the removal version is appended unless the last one is
	 * already a removal. A failed load, or a record without a table, falls back to the removal
	 * version alone. An unknown id yields an empty page.
	 */
	public ResultPage<EntityVersion> getVersions(EntityKey key) {
		ElfinEntity e = getEntity(key, 0);
		if (e == null) {
			Removed rm = m_Removes.get(key.getId());
			if (rm != null) {
				if (!Misc.isEmpty(rm.vers)) {
					try {
						Listable<? extends EntityVersion> vers = RollingVersions.load(
								getVersionElfin(), rm.vers);
						// The table holds the versions before the removal; the removal version ends it.
						List<EntityVersion> ls = new ArrayList<EntityVersion>(ArrayUtils.toList((Listable<EntityVersion>) vers));
						if (ls.isEmpty() || !VersionTags.isRemoved(ls.get(ls.size() - 1).getVersion())) {
							ls.add(new ElfinVersion(rm.getVersion(), rm.getTime()));
						}
						return ResultPages.toResultPage(ls);
					} catch (IOException ex) {
						_Logger.warn("加载版本表失败[" + rm + "]", ex);
					}
				}
				// 至少含有删除版本

				EntityVersion ev = new ElfinVersion(rm.getVersion(), rm
						.getTime());
				return ResultPages.singleton(ev);
			}
			return ResultPages.empty();
		}
		return e.getVersions();
	}

	/**
	 * Listener changes lock the list itself; dispatchEvent walks it without that lock.
	 */
	public void addListener(Listener listener) {
		synchronized (m_Listeners) {
			m_Listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (m_Listeners) {
			m_Listeners.remove(listener);
		}
	}

	/**
	 * Returns -3 for a foreign namespace. Event 8 is applied here as a deletion under this
	 * object's lock, and event 8 is then raised. Any other event opens the entity with option 2
	 * and delegates to its sync, throwing ConflictException if nothing could be opened.
	 */
	public int sync(SyncEntity syncEntity) throws IOException {
		EntityKey key = syncEntity.getKey();
		if (!getNamespace().equalsIgnoreCase(key.getNamespace())) {
			return -3;
		}
		if (syncEntity.isEvent(8)) {
			// 同步删除
			ElfinEntity entity = m_Volume.get(this, key);
			int ret;
			EntityVo vo=null;
			synchronized (this) {
				Removed er = null;
				if (entity != null) {
					EntityVo before = entity.getVo();
					ret = entity.syncRemoved(syncEntity.getVersion(),
							syncEntity.getTimestamp());
					// A result of -1 from syncRemoved means the entity is now in the removed
					// state, so it leaves the index and the volume. Its time-table entry moves,
					// and a Removed record is built from its new vo.
					if (-1 == ret) {
						// 已变为删除态
						m_Entitys.remove(key.getId());						
						m_Volume.discard(this, key);
						vo = entity.getVo();
						updateLately(vo,before.lastupdate,false);
						
						if(SyncEntity._Logger.isTraceEnabled()){
							SyncEntity._Logger.trace("已删除{key:"+syncEntity.getKey()+",syncVer:"+syncEntity.getVersion()+"}");
						}												
						er = new Removed(vo, vo.version);
					}
				} else {
					// With no entity, a missing Removed record is created from the incoming
					// version and timestamp with ret -1. An existing record is replaced only when
					// compareVersion returns -1, and keeps its version-table record id. Otherwise
					// er stays non-null, so the record is put again and event 8 still fires.
					er = m_Removes.get(key.getId());
					if (er == null) {
						er = new Removed(Removed.getTimepoint(syncEntity
								.getTimestamp()), key.getId(), syncEntity
								.getVersion(), null);
						ret = -1;
						if (SyncEntity._Logger.isDebugEnabled()) {
							SyncEntity._Logger.debug("无删除的存储项{key:"+syncEntity.getKey()+",syncVer:"+syncEntity.getVersion()+"}");
						}
					} else {
						// 修改版本
						ret = VersionTag.compareVersion(er.version, syncEntity
								.getVersion());
						if (-1 == ret) {
							SyncEntity._Logger.info("更新删除表{key:"
									+syncEntity.getKey()+",syncVer:"+syncEntity.getVersion()
									+",curVer:"+er.version+"}");
							er = new Removed(Removed
									.getTimepoint(syncEntity.getTimestamp()),
									key.getId(),
									syncEntity.getVersion(), er.vers);
						}
					}
				}
				if (er != null) {
					m_Removes.put(er.id, er);
					// With no vo from a live entity, a minimal vo carrying the record's version
					// and time is built for the event.
					if(vo==null){						
						vo = new EntityVo(key, er.version);
						vo.lastupdate = er.getTime();
					}
				}
			}
			if(vo!=null){
				m_Volume.event(vo, 8);
			}
			return ret;
		}
		ElfinEntity entity = getEntity(key, 2);
		if (entity == null) {
			throw new ConflictException("打开存储项失败[" + key + "]");
		}
		return entity.sync(syncEntity);
	}

	/**
	 * Walks the time table upward from the time point of lately; removed versions are reported as
	 * event 8 and others as 4. ls starts at t+3 and tracks the highest time seen. Once 1000
	 * results are held, the first entry beyond ls is added and the walk stops. Example: with t=100
	 * and the 1000th entry at time 103, entries at 103 keep coming, and the first entry at 104 is
	 * added last.
	 */
	public List<SyncEntity> syncLately(Date lately) {
		BigArrayMap<Lately, Lately> latelys = m_LatelySnapshot;
		if(latelys==null){
			latelys = m_Lately;
		}
		if(latelys==null||0==latelys.bigSize()){
			return Collections.emptyList();
		}
		int t = Lately.getTimepoint(lately);
		Lately li = new Lately(t, null, null);		
		BigListable<Lately> range = latelys.searchRange(li, null);
		if(range==null||0==range.bigSize()){
			return Collections.emptyList();
		}
		List<SyncEntity> result = new ArrayList<SyncEntity>(50);
		int ls = t+3; // 起始时间点+3
		for(long i=0;i<range.bigSize();i++){
			Lately last = range.get(i);
			SimpleSyncEntity se = new SimpleSyncEntity(EntityKey.valueOf(getNamespace(), 
					last.key), last.version,last.getTime(), 
					VersionTags.isRemoved(last.version)?8:4);
			result.add(se);
			if(result.size()>=1000){
				if(last.time>ls){
					break;
				}
			}
			if(last.time>ls){
				ls=last.time;
			}
		}
		return result;
	}

	public boolean isSystemStorage() {
		return "__system".equals(getNamespace());
	}

	/**
	 * The resync record key is the namespace, or namespace~nodeId when a node id is given. Its
	 * name holds "-" for ignored, or the compact GMT time of the last success.
	 */
	private Entity openResyncPersist(String nodeId){
		if(Misc.isEmpty(nodeId)){
			nodeId = getNamespace();
		}else{
			nodeId = getNamespace() +"~"+nodeId;
		}
		return m_Volume.getResyncPersist(nodeId);
	}
	
	/**
	 * Returns null when the record is ignored or empty; otherwise it parses the stored time.
	 */
	public Date getResyncTime(String nodeId) {
		Entity entity = openResyncPersist(nodeId);
		String value = entity.getName();
		if(!Misc.isEmpty(value)&&'-'==value.charAt(0)){			
			// 已忽略同步
			return null;
		}
		if(value!=null&&value.length()>0){
			return TimeUtil.parseDate(value);
		}
		return null;
	}
	
	// "-"表示忽略，后面的时间表示上次成功
	@SuppressWarnings("resource")
	public Date setResyncTime(String nodeId,Date time) throws IOException {
		Entity entity = openResyncPersist(nodeId);
		
		String old = entity.getName();
		String lu = "-";
		if(time!=null){
			lu = TimeUtil.formatCompactGMT(time);
		}
		if(Misc.eq(old, lu)){
			return time;
		}
		entity.setType(getNodeId());
		entity.setName(lu);
		entity.flush();
		_Logger.trace("setResyncTime{key:{}~{},time:{}}",getNamespace(),nodeId,lu);
		if(!Misc.isEmpty(old)&&'-'!=old.charAt(0)){
			return TimeUtil.parseDate(old);
		}
		return null;
	}
	
	@SuppressWarnings("resource")
	public int resync(StorageSynchro synchro) throws IOException {
		Date lastsync = StorageSynchro.LONG_AGO;
		String nodeId = synchro.getNodeId();
		Entity entity = openResyncPersist(synchro.getNodeId());
		String value = entity.getName();
		if(!Misc.isEmpty(value)&&'-'==value.charAt(0)){			
			// 已忽略同步
			_Logger.warn("已忽略resync["+getNamespace()+'~'+nodeId+"]");
			return 0;
		}
		if(value!=null&&value.length()>0){
			lastsync = TimeUtil.parseDate(value);
			// Starts 300000 ms before the stored time, so a stored time T fetches from T-300000 ms
			// and overlaps the previous run.
			lastsync = new Date(lastsync.getTime()-300000L); // 5分钟
		}
		
		if(_Logger.isInfoEnabled()){
			_Logger.info("resync ["+getNamespace()+'~'+nodeId + "] at "+TimeUtil.formatDateTime(lastsync)+" from "+synchro);
		}
		
		int total = 0;
		int repeat = synchro.getSyncRepeat();
		for(int loop=0;(repeat==0||loop<repeat)&&!Thread.currentThread().isInterrupted();loop++){
			List<SyncEntity> ls = synchro.syncLately(getNamespace(), lastsync);
			if(ls==null){
				return total==0?Integer.MIN_VALUE:-total;
			}
			// Stops on an empty batch, or when adding this batch's size to total could pass
			// Integer.MAX_VALUE.
			if(ls.size()==0||total>=Integer.MAX_VALUE-ls.size()){
				break;
			}
			SyncEntity last=null;
			for(int i=0;i<ls.size();i++){
				last = ls.get(i);
				// t starts at 1 and a retry follows while t<=3, so one item gets four attempts in
				// all. After that a ConnectException aborts with -total, and any other IOException
				// skips the item. An interrupt aborts at once.
				for(int t=1;;){
					try{
						sync(last);
						total++;
						break;
					}catch(IOException e){						
						if(Thread.currentThread().isInterrupted()){
							_Logger.warn("resync线程中止["+getNamespace()+'~'+nodeId
									+"] "+last);
							synchro.onSyncEvent(lastsync, -i, total);
							return -total;
						}						
						if(t<=3){
							_Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]重试："
									+last+"，因错误："+e.getMessage(),e);
							t++;
							continue;
						}						
						if(e instanceof ConnectException){
							_Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]中止："
									+last+"，因错误："+e.getMessage(),e);
							synchro.onSyncEvent(lastsync, -i, total);
							return -total;								
						}
						_Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]略过："
								+last+"，因错误："+e.getMessage(),e);
						break;						
					}
				}				
			}
			if(last==null||last.getTimestamp()==null){
				_Logger.info("resync ["+getNamespace()+'~'+nodeId+"] (last is null)"+
						",size="+ls.size()+",lastsync="+TimeUtil.formatDateTime(lastsync));
				break;
			}
			// A batch whose last timestamp is not after lastsync would be fetched again unchanged,
			// so the loop ends.
			if(last.getTimestamp().getTime()<=lastsync.getTime()){
				// 同步时间点没有前进
				break;
			}
			// The last item's own timestamp is stored, not the 5-minute-earlier start; the next
			// run subtracts the margin again.
			lastsync = last.getTimestamp();
			String lu = TimeUtil.formatCompactGMT(lastsync);
			entity.setType(getNodeId());
			entity.setName(lu);
			entity.flush();
			if(_Logger.isInfoEnabled()){
				_Logger.info("resync("+loop+") ["+getNamespace()+'~'+nodeId+"]"
						+"size/total="+ls.size()+"/"+total+",last="+
						TimeUtil.formatDateTime(lastsync));
			}
			synchro.onSyncEvent(lastsync, ls.size(), total);
		}
		if(_Logger.isInfoEnabled()){
			_Logger.info("resync ["+getNamespace()+'~'+nodeId+"] done,total="
					+total+",last="+TimeUtil.formatDateTime(lastsync));
		}
		synchro.onSyncEvent(lastsync,0, total);
		return total;
	}

	public String toString() {
		return new StringBuilder().append("{name:").append(getName())
				.append(",entitys:").append(m_Entitys.size()).append(
						",latelys:").append(m_Lately.size()).append(
						",removes:").append(m_Removes.size()).append(",vol:")
				.append(m_Volume).append(",elfin:").append(m_DataElfin)
				.append("}").toString();
	}

	/**
	 * Passes the policy on to the three maps and to any snapshot. Under policy 4, with option bit
	 * 1 set, a time table whose CowBigArray reports imbalance is cleared and rebuilt, and an
	 * interrupted rebuild becomes an AbortException.
	 */
	public void onGcCleanup(int policy) {
		
		
		m_Removes.onGcCleanup(policy);
		m_Entitys.onGcCleanup(policy);
		m_Lately.onGcCleanup(policy);
		// Read once into a local because rebuildLately sets the field back to null when it
		// finishes.
		BigArrayMap<Lately, Lately> latelySnapshot =  m_LatelySnapshot;
		if(latelySnapshot!=null){
			latelySnapshot.onGcCleanup(policy);
		}
		
		if(4==policy){
			if(1==(1&OPTIMIZE_OPTIONS)){
				SnapshottingBigArray<Lately> array = m_Lately.getArray();
				if(array instanceof CowBigArray<?>){
					if(((CowBigArray<?>)array).isUnbalance()){
						// 时间表树不平衡，需要重建
						_Logger.info("[{}]时间表树不平衡，需要重建 {}",this.getNamespace(),array);
						try {
							rebuildLately(true);
						} catch (InterruptedIOException e) {
							_Logger.error("重建时间表中断 "+this,e);
							throw new AbortException(e);
						}						
					}
				}				
			}
		}
	}

	public void destroy() {
		m_DataElfin.destroy();
		m_VerElfin.destroy();
		m_IdxElfin.destroy();
	}
	
	/**
	 * Builds an entity only from an existing index entry; an unknown id yields null.
	 */
	protected ElfinEntity load(EntityKey key) {
		EntityVo e = m_Entitys.get(key.getId());
		if (e == null) {
			return null;
		}
		return new ElfinEntity(this, e);
	}

	/**
	 * Never returns null. An id absent from the index gets a fresh vo, carrying the removal
	 * version when a Removed record exists and a null version otherwise.
	 */
	protected ElfinEntity open(EntityKey key) {
		String id = key.getId();
		EntityVo e = m_Entitys.get(id);
		if (e == null) {
			Removed r = m_Removes.get(id);
			if (r == null) {
				e = new EntityVo(key, null);
			} else {
				e = new EntityVo(key, r.getVersion());
			}
		}
		return new ElfinEntity(this, e);
	}

	/**
	 * Calls listeners from head to tail. One listener's exception is logged and the rest still
	 * run, unless the thread is interrupted, which ends the dispatch.
	 */
	public void dispatchEvent(SyncEntity event) {
		if (m_Listeners == null) {
			return;
		}
		Listener listener;
		for (SinglyLinked.SinglyLinkedNode<Listener> node = m_Listeners
				.getHead(); node != null; node = node
				.getNext()) {
			listener = node.value;
			try {
				listener.onStorageEvent(event, this);
			}catch(Exception e){
				if(Thread.currentThread().isInterrupted()){
					_Logger.error("执行被中断 "+event,e);
					break;
				}
				_Logger.warn(String.valueOf(event), e);
			}
		}
	}

	public int getInBufferMaxLength() {
		return m_Volume.getInBufferMaxLength();
	}

	public Volume getDataElfin() {
		return m_DataElfin;
	}

	public Volume getIdxElfin() {
		return m_IdxElfin;
	}

	public Volume getVersionElfin() {
		return m_VerElfin;
	}

	public Flusher getFlusher() {
		return m_Volume.getFlusher();
	}
	
	/**
	 * Writes the vo to the index, then moves its time-table entry from before.lastupdate, then
	 * raises event 4.
	 */
	protected void updateEntity(EntityVo vo,EntityVo before) {
		m_Entitys.update(vo.key.getId(), vo);
		updateLately(vo,before.lastupdate,false);
		m_Volume.event(vo, 4);
	}

	protected void updateVo(EntityVo vo){
		// A removed entity has left the index; its written version table goes to its removed record.
		if(!VersionTags.isRemoved(vo.version)){
			m_Entitys.update(vo.key.getId(), vo);
		}else{
			// With no Removed record for the id, the version-table record id is not stored
			// anywhere.
			Removed rm = m_Removes.get(vo.key.getId());
			if(rm!=null){
				m_Removes.put(rm.id, new Removed(rm.time, rm.id, rm.version, vo.versRecordId));
			}
		}
	}
	
	/**
	 * l and ll are the new and old time points. Unless forced, an update not later than the old
	 * point is skipped. With ll of 0 a new entry is put; an equal point re-puts the old key, and a
	 * later one replaces the old entry. Example: old 500 and new 520 replace the 500 entry, new
	 * 500 re-puts it, and new 490 is skipped. Locking is on the key object.
	 */
	private void updateLately(EntityVo vo,Date before,boolean force) {
		int l = Lately.getTimepoint(vo.lastupdate);
		int ll = Lately.getTimepoint(before);
		synchronized(vo.key){
			if(l <= ll&&!force){
				if (_DebugEnabled) _Logger.debug("略过项："+vo);
			}else if(ll==0){
				Lately log = new Lately(l,vo.key.getId(),vo.version);
				m_Lately.put(log, log);
			}else{
				Lately old = new Lately(ll,vo.key.getId(),vo.version);
				Lately log;
				if(l == ll){
					m_Lately.put(old, old); // 简单更新
					log = old;
				}else{				
					log = new Lately(l,vo.key.getId(),vo.version);
					m_Lately.replace(old, log, log);
				}			
			}
		}		
	}

	/**
	 * In the volume's fast mode nothing is flushed; otherwise the record in the data part is
	 * flushed.
	 */
	public void flushData(ElfinEntity entity, String recordId) throws IOException {
		if(m_Volume.isFastMode()){
			return;
		}
		getDataElfin().flush(ELFIN_PART_DATA, recordId);		
	}

	///////////////////////////////// OPTIMIZE

	@SuppressWarnings("unchecked")
	public void rebuildLately(boolean clear) throws InterruptedIOException {
		/*
		 * 不加锁重建，重建期间查询使用快照
		 */
		{
			// When clearing is asked for or the tree reports imbalance, a snapshot is taken if
			// none exists, for searchLately and syncLately to read, and the live table is emptied.
			// The removed records and then the index are then replayed with forced updates. No
			// lock is held.
			SnapshottingBigArray<Lately> array = m_Lately.getArray();
			// 未要求清空时，只在树不平衡时清空重建
			if(clear||(array instanceof CowBigArray<?>)&&((CowBigArray<Lately>)array).isUnbalance()){
				if(m_LatelySnapshot==null){
					m_LatelySnapshot = new CowBigMap<Lately, Lately>(array.snapshot(),Lately.getComparator()); 				
				}
				m_Lately.removeAll();
				_Logger.info("[{}]已清空时间表准备重建",getNamespace());
			}
			array = null;
		}
		long ts = TimeUtil.currentTimeMillis();
		// 重建删除表
		BigListable<Removed> removes = m_Removes.getListable();
		if(removes.bigSize()>0){
			_Logger.info("[{}]开始重建已删除存储项时间表",getNamespace());
			Removed r;
			for(long i=0;i<removes.bigSize();i++){
				// When waitForIo returns false this index gets no time-table entry. With over
				// 100000 records the list is asked to release memory under the current policy.
				if(VmStat.waitForIo(3,60000)){
					r = null;
					for(;;){
						try{
							// An element already read is kept across OverloadException retries, so
							// only the time-table write is repeated.
							if(r==null){
								r = removes.get(i);
							}
							EntityVo vo = new EntityVo(
										EntityKey.valueOf(getNamespace(), r.id), r.getVersion());
							vo.lastupdate = r.getTime();
							updateLately(vo,null,true);
							break;
						}catch(OverloadException e){
							_Logger.warn("删除表重建存储项时间表时内存爆掉了 "+this,e);							
						}
					}
					if(0==i%10000){
						_Logger.info("删除表还有["+i+"]项要重建 "+this);
					}					
				}else {
					if(removes.bigSize()>100000 &&(removes instanceof  GcCleanable)){
						((GcCleanable)removes).onGcCleanup(GcCleaner.getPolicy());
					}
				}				
			}
		}
		removes = null;
		// 重建存储项表
		BigListable<EntityVo> entitys = m_Entitys.getListIsolated();
		if(entitys.bigSize()>0){
			_Logger.info("[{}]开始重建存储项时间表",getNamespace());
			EntityVo vo;
			// Index entries are replayed from the end, with a short wait every 100 items and a
			// wait after each OverloadException before retrying.
			for(long i=entitys.bigSize()-1;i>=0;i--){
				if(0==i%100){
					VmStat.waitForIo(3,0); // 一小会
				}
				vo=null;
				for(;;){
					try{						
						if(vo==null){
							vo = entitys.get(i);
						}
						updateLately(vo,null,true);
						break;
					}catch(OverloadException e){
						_Logger.warn("重建存储项时间表时内存爆掉了 "+this,e);
						VmStat.waitForIo(3,0); // 一小会
					}
				}			
				if(0==i%10000){
					_Logger.info("还有["+i+"]项要重建 "+this);
				}					
			}
		}
		entitys = null;
		// Dropping the snapshot sends time-table queries back to the live table.
		m_LatelySnapshot = null;
		_Logger.info("[{}]重建存储项时间表完成({}ms) {}",this.getNamespace(),TimeUtil.currentTimeMillis() - ts,m_Lately.getArray());						
	}
	
	/**
	 * 清除小于指定时间的历史版本
	 * @param last 指定时间
	 * @throws IOException
	 */
	public long trimVersion(Date last) throws IOException, InterruptedIOException{
		BigListable<EntityVo> entitys = m_Entitys;
		if(entitys.bigSize()<1){
			return 0;
		}
		long count = 0;
		
		if ( last == null || TimeUtil.GMT1970==last ){
			m_VerElfin.truncatePart(ELFIN_PART_VERS);
		}
		
		long ts = TimeUtil.currentTimeMillis();
		_Logger.info("[{}]开始清除存储项历史版本{}项",this.getNamespace(),entitys.bigSize());
		EntityVo vo;
		for(long i=entitys.bigSize()-1;i>=0;i--){
			vo=null;
			if(0==i%100){
				VmStat.waitForIo(3,0); // 一小会
			}
			for(;;){
				try{					
					if(vo==null){
						vo = entitys.get(i);
					}
					if(vo==null||Misc.isEmpty(vo.versRecordId)){
						break;
					}
					// check if the entity is open or access
					ElfinEntity e = m_Volume.getCache(this, vo.key);
					// An entity out of the cache is loaded, so only its versions older than last go.
					// Only a null or epoch cutoff has truncated the whole version part above.
					if(e==null&&last!=null&&TimeUtil.GMT1970!=last){
						e = m_Volume.get(this, vo.key);
					}
					if(e!=null){
						e.trimVersion(last);
						vo = e.getVo();
					}else{
						// m_LockState counts writers from lockWrite/unlockWrite. This waiter sets
						// the flag bit and waits in 1000 ms steps until the count bits are zero.
						// Example: with two writers the state 2 becomes 0x40000002, and two
						// unlocks bring it to 0x40000000, which wakes the waiter. An interrupt
						// clears the flag and throws InterruptedIOException.
						synchronized(m_Entitys){
							try{
								if(m_LockState!=0){
									m_LockState |= LOCK_STATE_WAITFOR_EXCLUSIVE;
									do{ 
										m_Entitys.wait(1000);
									}while((m_LockState &  (~LOCK_STATE_WAITFOR_EXCLUSIVE))!=0);						
								}
							}catch(InterruptedException ie){
								m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
								throw new InterruptedIOException("等待排它时中断");
							}
							m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
							
							// 有可能被修改
							EntityVo rvo = m_Entitys.get(i);
							if(rvo!=vo){
								// 位置上的项已变，按ID重新取
								rvo = m_Entitys.get(vo.key.getId());
							}
							if(rvo==null){
								break;
							}
							rvo.versRecordId=null; // 强制为空
							m_Entitys.update(i, rvo.key.getId(), rvo);
							vo = rvo;
						}						
					}
					count++;
					break;
				}catch(OverloadException e){
					_Logger.warn("清除版本时内存爆掉了 "+this,e);
					VmStat.waitForIo(3,0); // 一小会
				}
			}			
			if(0==i%10000){
				_Logger.info("已清除版本("+count+")，还有["+i+"]项"+this);
			}					
		}
		// The version volume is truncated after the pass.
		m_VerElfin.truncate();
	
		_Logger.info("[{}]清除存储项历史版本完成[{}]({}ms)",this.getNamespace(),count,TimeUtil.currentTimeMillis()-ts);		
		return count;
	}
	
	/**
	 * 压缩存储项数据
	 * @throws IOException
	 */
	public long trimData() throws IOException{
		BigListable<EntityVo> entitys = m_Entitys.getListIsolated();
		if(entitys.bigSize()<1){
			return 0;
		}
		
		Bucket.RecordStat stat = null;
		stat = new Bucket.RecordStat();		
		long count = 0;
		long ts = TimeUtil.currentTimeMillis();
		
		Volume.VolumeInfo vi = m_DataElfin.getVolumeInfo();
		long migratePos = vi.getMigratePos();	
		if (migratePos<=0){// 尚未标记迁移点
			_Logger.info("[{}]开始分析存储项空间分布（{}项）",this.getNamespace(),entitys.bigSize());
			EntityVo vo;
			for(long i=entitys.bigSize()-1;i>=0;i--){
				vo=null;
				if(0==i%100){
					VmStat.waitForIo(3,0); // 一小会
				}
				for(;;){
					try{					
						if(vo==null){
							vo = entitys.get(i);
						}											
						break;
					}catch(OverloadException e){
						_Logger.warn("分析存储空间时内存爆掉了 "+this,e);
						VmStat.waitForIo(3,0); // 一小会
					}
				}
				if(vo!=null){
					stat.stat(vo.token);
				}
				if(0==i%10000){
					_Logger.info("还有["+i+"]项要统计"+this);
				}
			}
			_Logger.info("[{}]存储项空间分析完成[{}]({}ms)，存储情况{}",this.getNamespace(),count,TimeUtil.currentTimeMillis()-ts,stat);
			m_DataElfin.markPart(ELFIN_PART_DATA, stat.min, stat.max, stat.real);
		}else{
			_Logger.info("[{}]已经有迁移点{}",this.getNamespace(),vi);
		}
		m_DataElfin.analyse(); // 再次分析获取迁移点

		vi = m_DataElfin.getVolumeInfo();
		migratePos = vi.getMigratePos();
		if(migratePos<=0){
			_Logger.info("[{}]不需要收缩{}",this.getNamespace(),vi);			
			return 0;
		}
		_Logger.info("[{}]开始迁移存储数据{}项",this.getNamespace(),entitys.bigSize());
		stat = new Bucket.RecordStat();
		count=0;
		for(long i=entitys.bigSize()-1;i>=0;i--){
			EntityVo vo = null;
			if(0==i%100){
				VmStat.waitForIo(3,0); // 一小会
			}
			for(;;){
				try{					
					if(vo==null){
						vo = entitys.get(i);
						if(vo==null||Misc.isEmpty(vo.token)){
							break;
						}
						String recordId = vo.token;
						long record = Bucket.getPostion(recordId);
						// Records positioned beyond migratePos stay where they are.
						if (record>migratePos){
							break;
						}
					}
					// A cached entity migrates its own record; otherwise the record is copied with
					// a 60000 timeout, then the index entry is switched under the exclusive wait.
					ElfinEntity e = m_Volume.getCache(this, vo.key);
					if(e!=null){
						e.migrate(migratePos);
						vo = e.getVo();
					}else{
						String recordId = vo.token;
						String newRecordId = m_DataElfin.copyRecord(ELFIN_PART_DATA, recordId, 60000);
						synchronized(m_Entitys){
							try{
								if(m_LockState!=0){
									m_LockState |= LOCK_STATE_WAITFOR_EXCLUSIVE;
									do{ 
										m_Entitys.wait(1000);
									}while((m_LockState &  (~LOCK_STATE_WAITFOR_EXCLUSIVE))!=0);						
								}
							}catch(InterruptedException ie){
								m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
								throw new InterruptedIOException("等待排它时中断");
							}
							m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
							// 有可能被修改
							EntityVo rvo = m_Entitys.get(i);
							if(rvo!=vo){
								// 位置上的项已变，按ID重新取
								rvo = m_Entitys.get(vo.key.getId());
								// When the id's entry now points at another record, the copy is
								// not adopted and the entry is left as it is.
								if(rvo==null||!Misc.eq(rvo.token,recordId)){
									_Logger.warn("略过在迁移时变化的存储项"+vo);
									vo = null;
								}
							}
							if(vo!=null){
								// The version-table record id is cleared together with the move to
								// the new data record.
								rvo.versRecordId = null;
								rvo.token = newRecordId;
								// The same object is still at position i, so it is updated in
								// place; otherwise it is updated by id.
								if(rvo==vo){
									m_Entitys.update(i, rvo.key.getId(),rvo);
								}else{
									m_Entitys.update(rvo.key.getId(),rvo);
								}
							}
							vo = rvo;
						}
					}
					count++;
					break;
				}catch(FileNotFoundException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("略过数据丢失的存储项迁移[").append(this.getName()).append("]");
					sb.append(vo);
					Misc.printStackTrace(e, sb);
					_Logger.error(sb.toString());
					vo = null;
					break;
				}catch(InvalidEncodingException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("略过数据异常的存储项迁移[").append(this.getName()).append("]");
					sb.append(vo);
					Misc.printStackTrace(e, sb);
					_Logger.error(sb.toString());
					vo = null;
					break;
				}catch(OverloadException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("迁移存储项时内存爆掉了 ").append(this);										 					
					Misc.printStackTrace(e, sb);
					_Logger.warn(sb.toString());
					VmStat.waitForIo(3,0); // 一小会
				}				
			}
			// The stat is rebuilt from the tokens after migration and feeds the final markPart.
			if(vo!=null){
				stat.stat(vo.token);
			}
			if(0==i%10000){
				_Logger.info("已迁移存储项("+count+")，还有["+i+"]项"+this);
			}					
		}
		entitys = null;
		m_DataElfin.markPart(ELFIN_PART_DATA, stat.min, stat.max, stat.real);
		m_DataElfin.analyse();
		m_DataElfin.truncate();
		
		_Logger.info("[{}]存储项空间整理完成[{}]({}ms)，存储情况{}",this.getNamespace(),count,TimeUtil.currentTimeMillis()-ts,stat);		
		return count;
	}

	/**
	 * After analyse and truncate, an already optimized data volume returns 0. Otherwise a
	 * TrimmingTable maps every data token to its key; its stat marks the part and analyse gives
	 * the migrate point. Items are migrated in table order until the first record beyond that
	 * point.
	 */
	public long defrag() throws IOException {
		BigListable<EntityVo> entitys = m_Entitys.getListIsolated();
		if(entitys.bigSize()<1){
			return 0;
		}
		m_DataElfin.analyse(); // 分析获取迁移点
		m_DataElfin.truncate(); // 清除空闲
		if(m_DataElfin.isOptimized()){ // 已被优化
			return 0;
		}
		long ts = TimeUtil.currentTimeMillis();
		TrimmingTable table = new TrimmingTable(getNamespace());
		
		_Logger.info("[{}]开始分析存储项空间分布（{}项）",this.getNamespace(),entitys.bigSize());
		EntityVo vo;
		for(long i=entitys.bigSize()-1;i>=0;i--){
			vo=null;
			if(0==i%100){
				VmStat.waitForIo(3,0); // 一小会
			}
			for(;;){
				try{					
					if(vo==null){
						vo = entitys.get(i);
					}											
					break;
				}catch(OverloadException e){
					_Logger.warn("分析存储空间时内存爆掉了 "+this,e);
					VmStat.waitForIo(3,0); // 一小会
				}
			}
			if(vo!=null && !Misc.isEmpty(vo.token)){ // 无内容的项没有记录
				table.mark(vo.token, vo.key);
			}
			if(0==i%10000){
				_Logger.info("还有["+i+"]项要统计"+this);
			}
		}
		_Logger.info("[{}]存储项空间分析完成({}ms)，存储情况{}",this.getNamespace(),TimeUtil.currentTimeMillis()-ts,table);
		Bucket.RecordStat stat = table.getStat();
		m_DataElfin.markPart(ELFIN_PART_DATA, stat.min, stat.max, stat.real);
		m_DataElfin.analyse(); // 再次分析获取迁移点
		m_DataElfin.truncate();
		
		Volume.VolumeInfo vi = m_DataElfin.getVolumeInfo();
		long migratePos = vi.getMigratePos();
		if(migratePos<=0){
			_Logger.info("[{}]不需要收缩{}",this.getNamespace(),vi);			
			return 0;
		}		
		
		_Logger.info("[{}]开始迁移存储数据{}项",this.getNamespace(),table.size());
		stat = new Bucket.RecordStat();
		long count = 0;
		
		count=0;
		Iterator<TrimmingTable.Item> it = table.iterator();
		for(long i =0;it.hasNext();){
			TrimmingTable.Item item = it.next();
			if(item.getRecord()>migratePos){
				break;
			}			
			// i advances only here, pacing a short wait every 100 migrated items.
			if(0==i++%100){
				VmStat.waitForIo(3,0); // 一小会
			}
			String newRecordId = null;
			for(;;){
				try{
					ElfinEntity e = m_Volume.getCache(this, item.getKey());
					if(e!=null){
						e.migrate(migratePos);
						newRecordId = e.getToken();
					}else{
						synchronized(m_Entitys){
							try{
								if(m_LockState!=0){
									m_LockState |= LOCK_STATE_WAITFOR_EXCLUSIVE;
									do{ 
										m_Entitys.wait(1000);
									}while((m_LockState &  (~LOCK_STATE_WAITFOR_EXCLUSIVE))!=0);						
								}
							}catch(InterruptedException ie){
								m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
								throw new InterruptedIOException("等待排它时中断");
							}
							m_LockState &= (~LOCK_STATE_WAITFOR_EXCLUSIVE);
							// 有可能被修改
							EntityVo rvo = m_Entitys.get(item.getKey().getId());		
							
							if(rvo==null){
								_Logger.warn("略过在迁移时变化的存储项"+item);
								break;
							}
							// The copy uses the token currently in the index, not the one recorded
							// during analysis, and is made while holding the monitor.
							newRecordId = m_DataElfin.copyRecord(ELFIN_PART_DATA, rvo.token, 60000);
							rvo.versRecordId = null; // 同时失效版本号
							rvo.token = newRecordId;							
							m_Entitys.update(rvo.key.getId(), rvo);
						}
					}
					count++;
					break;
				}catch(FileNotFoundException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("略过数据丢失的存储项迁移[").append(this.getName()).append("]");
					sb.append(item);
					Misc.printStackTrace(e, sb);
					_Logger.error(sb.toString());
					break;
				}catch(InvalidEncodingException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("略过数据异常的存储项迁移[").append(this.getName()).append("]");
					sb.append(item);
					Misc.printStackTrace(e, sb);
					_Logger.error(sb.toString());
					break;
				}catch(OverloadException e){
					StringBuilder sb = new StringBuilder(1024);
					sb.append("迁移存储项时内存爆掉了[").append(this.getName()).append("]");
					sb.append(item);
					Misc.printStackTrace(e, sb);
					_Logger.warn(sb.toString());
					VmStat.waitForIo(3,0); // 一小会
				}				
			}
			// Only items that got a new record contribute to the final stat.
			if(newRecordId!=null){
				stat.stat(newRecordId);
			}
			if(0==i%10000){
				_Logger.info("已迁移存储项("+count+")，还有["+i+"]项"+this);
			}						
		}
		
		m_DataElfin.markPart(ELFIN_PART_DATA, stat.min, stat.max, stat.real);
		m_DataElfin.analyse();
		m_DataElfin.truncate();		
		_Logger.info("[{}]存储项空间整理完成[{}]({}ms)，存储情况{}",this.getNamespace(),count,TimeUtil.currentTimeMillis()-ts,stat);	
		return count;
	}

	/**
	 * Part names inside the idx volume for the three maps; the next three name the volume
	 * directories and the data and vers parts.
	 */
	protected final static String ELFIN_PART_ENTITYS = "entitys";
	protected final static String ELFIN_PART_LATELYS = "latelys";
	protected final static String ELFIN_PART_REMOVES = "removes";
	
	protected final static String ELFIN_PART_DATA = "data";
	protected final static String ELFIN_PART_IDX = "idx";
	protected final static String ELFIN_PART_VERS = "vers";

	/**
	 * Raises the writer count under the m_Entitys monitor; it does not wait for a flagged
	 * exclusive waiter.
	 */
	void lockWrite(){
		synchronized(m_Entitys){
			m_LockState++;
		}
	}
	
	/**
	 * Lowers the writer count and wakes waiters only when exactly the flag bit remains, that is,
	 * the last writer left while an exclusive waiter was pending.
	 */
	void unlockWrite(){
		synchronized(m_Entitys){
			int state = --m_LockState;
			if(LOCK_STATE_WAITFOR_EXCLUSIVE==state){
				m_Entitys.notifyAll();
			}
		}
	}
}
