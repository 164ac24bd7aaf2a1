package com.norsato.tern.storage.fs;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.big.simple.AbstractPageDi;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.OfflinePage;
import com.norsato.tern.array.big.simple.Page;
import com.norsato.tern.array.big.simple.PageDi;
import com.norsato.tern.array.big.simple.PageLoad;
import com.norsato.tern.array.big.simple.RotatePage;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SimpleBigArraySort;
import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.TransResultPage;
import com.norsato.tern.io.VersionConflictException;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.EntityExistException;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.NamespaceWithoutMatch;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageSynchro;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinkedLifo;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.VersionTag;
import com.norsato.tern.version.VersionTags;
import com.norsato.tern.zip.UnzipEntity;
import com.norsato.tern.zip.ZipStorage;
import com.norsato.tern.zip.ZipVolume;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * <P>基于文件的存储：
 * <li>[store path]/[name]/index 存实体索引表及已删除项索引表</li>
 * <li>[store path]/[name]/log 存按最后更新时间排序的索引</li>
 * <li>[store path]/[name]/vers 存历史版本索引</li>
 * <li>[store path]/[name]/data 存具体的数据文件，文件名为id.version；其下zip及vers目录为ZIP数据卷</li>
 * </P>
 */
public class FsStorage implements StorageExt,GcCleanable {

    protected static final String FILE_STORAGE="fsstorage";
   
    protected static final String DIR_INDEX="index";
    protected static final String DIR_DATA="data";
    protected static final String DIR_DATA_ZIP="zip";
    protected static final String DIR_LOG="log";
    protected static final String DIR_VERS="vers";
    protected static final String DIR_DATA_VERS="vers";

    protected final FsStorageVolume m_Volume;
    /**
     * 存储名称，以目录形式命名，已转为小写
     */
    protected final String m_Name;

    /** 存数据的目录 */
    protected String m_DataPath;
    //实体列表：存储 key＝>FsEntity
    protected final BigArrayMap<String,FsEntity> m_Entitys;
    //已删除的实体列表：存储 key＝>EntityRemoved
     protected final BigArrayMap<String,EntityRemoved> m_Removes;
    //实体的ZIP数据卷
    protected final ZipVolume m_EntityVolume;
    // 按时间排序，也可辅助定位以检查更新：主要是提供给sync时取得新的一段列表
    protected final BigArrayMap<Lately,Lately> m_Lately;
    // id => version
    protected final BigArraySort<EntityInfoHistory,EntityInfoHistory> m_Versions;
    protected final PageDi<EntityInfo> m_VersionsDi;
    protected final ArrayPersister<EntityInfo> m_VersionPersister;
    protected final ArrayPersister<EntityInfo> m_ZipVersionPersister;
    protected final ZipVolume m_VersionVolume;
    

   // 业务行为监听列表
   protected final SinglyLinkedLifo<Listener> m_Listeners;

    public FsStorage(String name,FsStorageVolume group){
        // The name is lowercased, so namespace checks elsewhere compare without regard to case.
        m_Name=name.toLowerCase();
        m_Volume=group;
        String path=initPath(group.getStoragePath().getPath());
        SimpleFsPersister<FsEntity>  persister=new SimpleFsPersister<FsEntity>(path+DIR_INDEX, m_EntityMapper);
        m_Entitys=new SimpleBigArrayMap<String,FsEntity>(persister,m_Volume.getFlusher(), COMP_KEY, "e");
        SimpleFsPersister<EntityRemoved>  persisterRemove = new SimpleFsPersister<EntityRemoved>(path+ DIR_INDEX, KeyAndFileMapper);
        m_Removes=new SimpleBigArrayMap<String,EntityRemoved>(persisterRemove, m_Volume.getFlusher(),COMP_FILE_BY_KEY, "r");

        
        m_EntityVolume=new ZipVolume(path+DIR_DATA+File.separatorChar+DIR_DATA_ZIP+File.separatorChar);

        
        
        SimpleFsPersister<Lately> persisterLog=new SimpleFsPersister<Lately>(path+DIR_LOG, m_SnapshotMapper);
        m_Lately=new SimpleBigArrayMap<Lately,Lately>(persisterLog, m_Volume.getFlusher(), COMP_LATELY, "t");
        SimpleFsPersister<EntityInfoHistory> persisterVers = new SimpleFsPersister<EntityInfoHistory>(path+DIR_VERS, _HistoryMapper);
        m_Versions=new SimpleBigArraySort<EntityInfoHistory,EntityInfoHistory>(persisterVers, m_Volume.getFlusher(), COMP_VERSION, "v");
        m_VersionVolume=new ZipVolume(path + DIR_DATA + File.separatorChar + DIR_DATA_VERS + File.separatorChar	);
        m_VersionPersister=new FileVersionsPersister();
        m_ZipVersionPersister=new ZipVersionsPersister();
        // This page handler only supports writing "vs" files. A page marked dirty is written at
        // once, and paging or loading through it throws an exception.
        m_VersionsDi=new PageDi<EntityInfo>(){

            @Override
            public void resized(Page<EntityInfo> page, long resized) {
            }

            @Override
            public void dirty(Page<EntityInfo> page) {
                // The page is written as soon as it becomes dirty, not on a later flush.
                page.flush(m_VersionPersister);
            }

            @Override
            public Page<EntityInfo> paging(Page<EntityInfo> page, int pos)  {
            	throw new UnsupportedException("此功能不支持");
            }

            @Override
            public Page<EntityInfo> loadPage(OfflinePage<EntityInfo> offlinePage) {
            	throw new UnsupportedException("此功能不支持");
            }

            @Override
            public boolean offlinePage(Page<EntityInfo> page) {
                return false; //恐怕不需要做：因为原主entity不允许执行操作
            }

            @Override
            public boolean toBeCleaned(Page<EntityInfo> page) {
                return false;
            }

            @Override
            public long getPosition() {
                return 0;
            }

            @Override
            public String getArrayName() {
                return "";
            }

            @Override
            public String genPageId(Page<EntityInfo> page) {
            	return page.getId();
            }

            @Override
            public Lock getLockedWrite() {
                return _fakeLock;
            }

            @Override
            public int getIdelTimeout() { return 60;}

            @Override
            public int getPageMaxSize() {
                // A rotating history page holds at most 10000 versions.
                return 10000;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public boolean isSuperPage(Page<EntityInfo> page) { return true;}

            @Override
            public Page<EntityInfo> locationPage(long index) {
                return null;
            }
            
            @Override
            public String toString(){
            	return "h:"+FsStorage.this;
            }
        } ;
        m_HistoryDi = new HistoryDi();
        m_Listeners=new SinglyLinkedLifo<Listener>();
        GcCleaner.register(this);
        // An existing store with entities but an empty time index is upgraded in the background.
        // Removed items are indexed first, then live entities unless there are 100000 or more.
        if(0==m_Lately.bigSize() && m_Entitys.bigSize()>0){ //兼容旧存储升级
        	Thread thread=new Thread("rebuild-lately"){
					@Override
        	public void run(){
        		rebuildLately(true);
        		if(m_Entitys.bigSize()<100000){ //超过10W则等待手动调用方式
        			rebuildLately(false);
        		}else{
        			_Logger.warn("存储器超过10W项需要手动调用rebuildLately(false)重建:"+FsStorage.this);
        		}
        	}};

        	thread.start();
        }
    }
   /** name是以目录形式命名的，需要小写开头 */
    private String initPath(String home)  {
        String path=home+File.separatorChar+m_Name;
        File dir=new File(path);
        if(!dir.exists()) {
            if(!dir.mkdir()){
                throw new DataAccessException("Invalid storage path:"+path);
            }else if(_InfoEnabled) _Logger.info("Make storage path:"+dir.getAbsolutePath());
        }else if(!dir.isDirectory()){
            throw new DataAccessException("Invalid storage path:"+path);
        }
        path+=File.separatorChar;
        //存储标识文件：
        File mark=new File(path+FILE_STORAGE);
        if(!mark.exists()){
            try{
                // The marker file just identifies the directory as a storage; its content is not
                // read here.
                FileOutputStream out=new FileOutputStream(mark);
                byte[] hex=new byte[]{'h','e','x'};
                out.write(hex);
                out.close();
            }catch(IOException e){
                throw new DataAccessException("创建存储标识文件失败："+e.getMessage(),e);
            }
        }

        m_DataPath=path+DIR_DATA+File.separatorChar;
        dir=new File(m_DataPath);
        if(!dir.exists() && !dir.mkdir()) throw new DataAccessException("创建存储项数据目录失败："+dir);
        
        
        dir=new File(path+DIR_DATA+File.separatorChar+DIR_DATA_ZIP+File.separatorChar);
        if(!dir.exists() && !dir.mkdir())throw new DataAccessException("创建存储项ZIP数据目录失败："+dir);

        dir=new File(path+DIR_DATA+File.separatorChar+DIR_DATA_VERS+File.separatorChar);
        if(!dir.exists() && !dir.mkdir())throw new DataAccessException("创建存储项历史版本ZIP数据目录失败："+dir);

        return path;
    }
    public String getNodeId(){
    	return m_Volume.getNodeId();
    }
    public ZipStorage getAppendZipStorage() throws IOException{
    	return m_EntityVolume.getAppend();
    }
    public InputStream getZipEntity(long position,String id) throws IOException
    {
        ZipStorage zip=m_EntityVolume.getStorage(position);
        if(zip==null)
        	throw new FileNotFoundException("没能找到存储项："+id+" pos "+position);
        return zip.getEntity(position, null);
    }
    public UnzipEntity getUnzipEntity(long position,String id) throws IOException
    {
        ZipStorage zip=m_EntityVolume.getStorage(position);
        if(zip==null)
        	throw new FileNotFoundException("没能找到存储项："+id+" pos "+position);
        return zip.getUnzipEntity(position, null);
    }
    public ZipVolume getZipVolume(){
    	return m_EntityVolume;
    }
    public File getFile(String id,String version,boolean autoCreatePath) throws IOException
    {
        version=Misc.toString(version);
        id=Misc.escapeFileName(id);
        // This is only a capacity estimate; the two id lengths cover growth from escaping.
        StringBuilder sb=new StringBuilder(m_DataPath.length()+4+id.length()+id.length()+version.length());
        sb.append(m_DataPath);
        // The first directory level is one byte of the id hash shown as hex, so files spread over
        // at most 256 directories. For example, a hash ending in 0x3c gives the directory "3c".
        byte hex=(byte)(0xff & Misc.hashInt32(id, 0));
        Misc.toHexFixed(hex, sb);
        sb.append(File.separatorChar).append(id).append('.').append(version);
        File file=new File(sb.toString());
        if(autoCreatePath){
            File dir=file.getParentFile();
            if(!dir.exists() && !dir.mkdirs())
            {
                throw new IOException("未能创建存储目录："+dir);
            }
        }else{
            //文件不存在时按另一种目录散列再查找一次:
            if(!file.exists()){
                sb.setLength(0);
                sb.append(m_DataPath);
                // This is the second lookup for an older layout. The mask is wider, but the cast
                // to byte still keeps only the low 8 bits.
                hex=(byte)(0xffff & Misc.hashInt32(id, 0));
                Misc.toHexFixed(hex, sb);
                sb.append(File.separatorChar).append(id).append('.').append(version);
                File f=new File(sb.toString());
                if(f.exists()) file=f;
           }
        }

        return file;
    }
	/**
     * @return name
     */
    public String getName(){
        return m_Name;
    }
    /**
     * @return the buffer max length 
     */
    public int getInBufferMaxLength(){
    	return m_Volume.getInBufferMaxLength();
    }
    private FsEntity get(String id){
        return m_Entitys.find(id);
    }

    static final int getTimeOfSeconds(Date time){
        return TimeUtil.getSecondsFromTime(time);
    }


    public FsEntity getEntity(String id){
        id=EntityKey.checkNamespace(id, getNamespace());
        if(id==null) return null;
        return get(id);
    }

    public FsEntity getEntity(EntityKey key,int option){
        if(!getNamespace().equalsIgnoreCase(key.getNamespace())) return null;
        FsEntity e;
        String id=key.getId();
        e = get(id);
        // Option 2 creates and registers a missing entity, reusing the file and history of any
        // removal record. Its version stays empty and the old version is kept in m_NewVersion.
        if(e==null && 2==option){
        	if(Misc.isEmpty(id)) throw new IllegalArgumentException("ID无效："+key);
            //需要放入Entitys中后续才能操作entity中其它变量及saveData()：为了考虑要不要公开或尽量保持对外接口简单，这里不走newEntity流程

            synchronized(this){
                EntityRemoved er=m_Removes.get(id);
                if(er==null){
                    e=new FsEntity(this, key);
                }else{
                    e=new FsEntity(this, key, er.file, "", er.historyId);
                    e.m_NewVersion=er.version;
                }
 
                m_Entitys.put(id, e);
            }
        }
        return e;
    }
    public FsEntityOfVersion getEntity(EntityKey key,String version){
        if(!getNamespace().equalsIgnoreCase(key.getNamespace())) return null;
        FsEntity e = get(key.getId());
        if(e!=null){
            // The current version is served by the entity itself, and only older versions go
            // through the history.
            if(Misc.eq(e.getVersion(), version)) return e;

            return e.getOfVersion(version);
        }
            synchronized(this){
                EntityRemoved er=m_Removes.get(key.getId());
                if(er==null) return null;

                VersionHistory versions=loadHistory(er.id,er.historyId);
                EntityInfo ei=versions.getVersion(version);
                if(ei!=null) return new FsEntityOfVersion(this,key,er.file,ei);
            }
        return null;
    }

    public ResultPage<EntityVersion> getEntityVersions(EntityKey key) {
    	FsEntity e=get(key.getId());
    	if(e==null) return ResultPages.empty();
    	return e.getVersions();
	}

	@Override
	public String getNamespace() {
		return m_Name;
	}

	@Override
	public FsEntity newEntity(EntityKey key,int option) {
		if(!getNamespace().equalsIgnoreCase(key.getNamespace())) throw new NamespaceWithoutMatch(getNamespace()+"!="+key.getNamespace());
		String id=key.getId();
		if(Misc.isEmpty(id)) throw new IllegalArgumentException("ID无效："+key);
		FsEntity newEntity=null;
		synchronized (this) {
			newEntity=get(id);
			if(newEntity!=null){
				// Options: 2 returns the existing entity, 1 clears and reuses it, and anything
				// else throws if the id is already present.
				if(2==option) return newEntity;
				if(1==option){
					newEntity.clear();
				}else{
					throw new EntityExistException("已有存储项："+key);
				}
			}else{
                EntityRemoved er=m_Removes.get(id);
                if(er==null){
                    newEntity=new FsEntity(this, key);
                    m_Entitys.put(id, newEntity);
                }else{
                    newEntity=new FsEntity(this, key, er.file, er.version, er.historyId);
                    m_Entitys.put(id, newEntity);
                }
 			}
		}
		return newEntity;
	}
	@Override
	public FsEntity newEntity(String id) {
		return newEntity(EntityKey.valueOf(getName(),id),0);
	}

	@Override
	public boolean removeEntity(EntityKey key) {
		if(!getNamespace().equalsIgnoreCase(key.getNamespace())) return false;
		String id=key.getId();
		FsEntity entity=null;
		synchronized (this) {
			entity=m_Entitys.remove(id);
			if(entity != null){
				String version=entity.getVersion();
				// An entity that never got a version leaves no removal record, so its id can later
				// be created as brand new.
				if(Misc.isEmpty(version) ){
					// 此类仅当接口没有处理好的时候产生： 记录以备查()
					_Logger.info("短命的存储项，刚创建未有内容就被删除："+key);
				}else{
					entity.markRemove();
					m_Removes.put(id, new EntityRemoved(id,entity.getVersion(),entity.getFile(),entity.m_HistoryId));
				}

			}
		}
		if(entity!=null){
            onChanged(entity,8);
            return true;
		}
		return false;
	}
    public boolean removeEntity(String id) {
        return removeEntity(EntityKey.valueOf(getName(),id));
    }

	/**
	 * 按最后更新时间记录的索引项
	 */
	public static final class Lately {
		public final String id; // 仅记录ID:
		public final String version;
		public final int time;

		public Lately(String id,String version,Date lastupdate){
			this(id, version, getTimeOfSeconds(lastupdate));
		}
		
		public Lately(String id,String version,int time){
			this.id = id;
			this.version = version;
			this.time=time;
		}
		public Date getTime(){
			return new Date(time*1000L);
		}
	}

	public static final class EntityRemoved {
		public final String id;
		public final String version;			//last version
		public final String file;				//delete/data file
		public final long historyId;
		public EntityRemoved(String id,String version,String file,long historyId){
			this.id=id;
			this.version=version;
			this.file=file;
			this.historyId=historyId;
		}
		@Override
		public String toString() {
			return id+"/"+version;
		}
	}
	final static Mapper<EntityRemoved> KeyAndFileMapper 
		 = new AbstractMapper<EntityRemoved>(Metadata.valueOf(EntityRemoved.class,
			new Metaitem[]{
				Metaitem.ID_STRING,
				Metaitem.valueOf(Metatype.STRING, "v"),
				Metaitem.valueOf(Metatype.STRING, "f"),
				Metaitem.valueOf(Metatype.STRING, "z"),
			}))
    {
    	
    	@Override
    	public EntityRemoved fromMapped(Mapped mapped){
    		String key=mapped.get(Metaitem.ID_STRING.name).getString();
    		String file=mapped.get("f").getString();
    		// Records written before "f" was stored, or with "f" left out, use the id as the file
    		// name.
    		if(Misc.isEmpty(file)) file=key;
			long historyId=-1L;
			Variant historyVariant=mapped.get("z");
			// Records without a "z" field get a historyId of -1, which means the per-entity "vs"
			// file.
			if(historyVariant!=null){
				historyId=historyVariant.getLong();
			}
    		return new EntityRemoved(
            		key, 
    				mapped.get("v").getString(),
    				file,
    				historyId
    		);
    	}
    	@Override
    	public void toMapped(EntityRemoved object,Mapped mapped){
            mapped.put(Metaitem.ID_STRING.name,Variant.valueOf(object.id));
            mapped.put("v", Variant.valueOf(object.version));
            // The file name is written only when it differs from the id; on load an empty "f"
            // falls back to the id.
            if(!object.id.equals(object.file)) mapped.put("f",Variant.valueOf(object.file));
			mapped.put("z",Variant.valueOf(object.historyId));
    	}
    };

    final Mapper<Lately> m_SnapshotMapper = new AbstractMapper<Lately>(Metadata.valueOf(FsEntity.class, new Metaitem[] {
			Metaitem.ID_STRING,
			Metaitem.valueOf(Metatype.STRING, "ver"),
	        Metaitem.valueOf(Metatype.INT32, "time"), }
	)){

		@Override
		public Lately fromMapped(Mapped mapped) {
			Lately object=new Lately(
				mapped.get("id").getString(),	//id,
				mapped.get("ver").getString(),	//version,
				mapped.get("time").getInt() //time
			);
			return object;
		}

		@Override
		public void toMapped(Lately object, Mapped mapped) {
			mapped.put("id",Variant.valueOf(object.id));
			mapped.put("ver",Variant.valueOf(object.version));
			mapped.put("time",Variant.valueOf(object.time));
		}
	};
	final Mapper<FsEntity> m_EntityMapper = new AbstractMapper<FsEntity>(Metadata.valueOf(FsEntity.class, new Metaitem[] {
		Metaitem.ID_STRING,
		Metaitem.valueOf(Metatype.STRING, "name"),
        Metaitem.valueOf(Metatype.INT64, "length"),
        Metaitem.valueOf(Metatype.STRING, "token"),
        Metaitem.valueOf(Metatype.STRING, "lastupdate"),
        Metaitem.valueOf(Metatype.STRING, "type"),
        Metaitem.valueOf(Metatype.STRING, "version"),
        Metaitem.valueOf(Metatype.STRING, "file"),
        Metaitem.valueOf(Metatype.INT64, "vv"),
        }
	)){
			@Override
			public FsEntity fromMapped(Mapped mapped){
				EntityKey key=EntityKey.valueOf(FsStorage.this.getName(),mapped.get("id").getString());
				String file=mapped.get("file").getString();
				if(Misc.isEmpty(file)||file.equals(key.getId())) file=key.getId();
				EntityInfo ei=new EntityInfo(mapped.get("version").getString());
				ei.name=mapped.get("name").getString();
				ei.length=mapped.get("length").getLong();
				ei.type =mapped.get("type").getString() ;
				ei.token=mapped.get("token").getString();
				ei.lastupdate=mapped.get("lastupdate").getDate();
				FsEntity object = new FsEntity(
					FsStorage.this,
					key,
					file,
					ei
				);
                Variant var = mapped.get("vv");
                if(var!=null) {
                    object.m_HistoryId = var.getLong();
                    // -2 is only passed around in memory and is read back as -1, so a stored -2
                    // never selects the combo table on load.
                    if(-2L == object.m_HistoryId) object.m_HistoryId=-1L; //-2只用于临时传递，读入时按-1处理
                }
				return object;
			}

			@Override
	    	public void toMapped(FsEntity object,Mapped mapped){
	    		EntityKey key=object.getKey();
	    		String id=key.getId();
				mapped.put("id", Variant.valueOf(id));
				// Like the removal record, the file name is stored as nil when it equals the id.
				if(id.equals(object.m_File)){
					mapped.put("file", Variant._nil);
				}else{
					mapped.put("file", Variant.valueOf(object.m_File));
				}
				mapped.put("name",Variant.valueOf(object.getName()));
				mapped.put("lastupdate", Variant.valueOf(object.getLastupdate()));
				mapped.put("length", Variant.valueOf(object.length()));
				mapped.put("token", Variant.valueOf(object.getToken()));
				mapped.put("type", Variant.valueOf(object.getType()));
				mapped.put("version", Variant.valueOf(object.getVersion()));
				mapped.put("vv", Variant.valueOf(object.m_HistoryId));
	    	}
	};

	
    static final Mapper<EntityInfo> _EntityInfoMapper=new EntityInfoMapper<EntityInfo>(){
			@Override
			protected EntityInfo createObject(String version,Mapped mapped) {
				return new EntityInfo(version);
			}};
    public static final Mapper<EntityInfoHistory> _HistoryMapper=new EntityInfoMapper<EntityInfoHistory>(Metadata.clone(
    		_EntityInfoMapper.getMetadata(), EntityInfoHistory.class, 
    		Metaitem.valueOf(Metatype.STRING, "id"))){
			@Override
			protected EntityInfoHistory createObject(String version,Mapped mapped) {
				return new EntityInfoHistory(mapped.get("id").getString(),version);
			}
			@Override
			public void toMapped(EntityInfoHistory object, Mapped mapped) {
				super.toMapped(object, mapped);
				mapped.put("id", Variant.valueOf(object.id));
			}
    };


	static final ComparatorExt<FsEntity,String> COMP_KEY = new ComparatorExt<FsEntity,String>(){
        public int compareTo(FsEntity element,String key){
            return element.getKey().getId().compareTo(key);
        }
        public int compare(FsEntity o1,FsEntity o2){
            return o1.getKey().getId().compareTo(o2.getKey().getId());
        }
    };

	/**
	 * 按时间排序，同一时间再按id排序
	 */
	static final ComparatorExt<Lately,Lately> COMP_LATELY = new ComparatorExt<Lately,Lately>(){

        public int compareTo(Lately element, Lately key) {
        	// Subtracting is fine here because times are in seconds and stay well inside the int
        	// range. Ties fall back to id, so two items in the same second remain distinct keys in
        	// the map.
        	int v = element.time - key.time;
        	if(v==0) v=Misc.compareTo(element.id, key.id); //保证一致性
        	return v;
        }
    	public int compare(Lately o1,Lately o2){
    		return compareTo(o1,o2);
    	}
    };
    
    /** 仅按记录的id检索 */
    static final ComparatorExt<EntityRemoved,String> COMP_FILE_BY_KEY = new ComparatorExt<EntityRemoved,String>(){
    	public int compareTo(EntityRemoved element,String key){
    		return element.id.compareTo(key);
    	}
        public int compare(EntityRemoved o1,EntityRemoved o2){
            return o1.id.compareTo(o2.id);
        }
    };

    static final Comparator<FsEntity> COMP_LASTUPDATE = new Comparator<FsEntity>(){
    	public int compare(FsEntity o1, FsEntity o2) {
    		if(o1==o2) return 0;
    		if(o1==null) return 1;
    		if(o2==null) return -1;
            long v=o2.getLastupdate().getTime()-o1.getLastupdate().getTime(); // desc
            // The difference of two longs is reduced to its sign, because casting it straight to
            // int could overflow and flip the order. Newest comes first.
            return (0L==v)?0:(v>0)?1:-1; //long直接转int可能溢出
    	}};

    public static final ComparatorExt<EntityInfoHistory,EntityInfoHistory> COMP_VERSION = new ComparatorExt<EntityInfoHistory,EntityInfoHistory>(){
        @Override
        public int compareTo(EntityInfoHistory element, EntityInfoHistory key) {
            int v=Misc.compareTo(element.id, key.id);
            if(v==0) v=Misc.compareTo(element.lastupdate, key.lastupdate);
            return v;
        }
        @Override
        public int compare(EntityInfoHistory o1, EntityInfoHistory o2) {
            return compareTo(o1,o2);
        }
    };


    class ZipVersionsPersister implements ArrayPersister<EntityInfo> {

		@Override
		public String savePage(Page<EntityInfo> page) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void loadPage(PageLoad<EntityInfo> page) {
			// The history position is taken from the live entity when one exists, and otherwise
			// from the removal record.
			FsEntity entity=	FsStorage.this.get(page.getId());
			long historyId ;
			if(entity==null){
                EntityRemoved er = FsStorage.this.m_Removes.get(page.getId()); 
                if(er==null){
                	_Logger.warn("要加载的历史页存储项丢失："+page.getId());
                	return ;
                }
				  historyId=er.historyId;
			}else{
                  historyId = entity.m_HistoryId;
			}
            try{
    			InputStream in =	FsStorage.this.m_VersionVolume.getEntity(historyId, page.getId());
    			// A null stream means there is no stored history yet, which is not treated as an
    			// error.
    			if(in==null) {
                    if(_Logger.isTraceEnabled()) _Logger.trace("可能是新的存储项，没有相关的版本列表："+page.getId());
    			}else
    				SimpleFsPersister.loadPageFromStream(page, in ,_EntityInfoMapper);
            }catch(IOException e){
                _Logger.error("装入历史版本页错误："+FsStorage.this.getNamespace()+"."+page.getId(),e);
            }catch(DataAccessException e){
                _Logger.error("装入历史版本页错误："+FsStorage.this.getNamespace()+"."+page.getId(),e);
            }
		}

		@Override
		public void savePageBegin() {
		}

		@Override
		public void savePageCommit() {			
		}
		@Override
		public String toString(){
			return "h:"+FsStorage.this;
		}
    }
	class FileVersionsPersister implements ArrayPersister<EntityInfo> {

		@Override
		public String savePage(Page<EntityInfo> page) {
            File file=null;
            try {
            	// An empty page replaces the file with nothing, so its "vs" file is removed rather
            	// than left holding stale versions.
            	if( 0L == page.size()){
            		File emptyFile=getFile(page.getId(),"vs",false);
            		SimpleFsPersister.replaceFile(null, emptyFile);
            		return page.getId();
            	}
                file = getFile(page.getId() ,"vs",true);
                // Data goes to a temporary file that then replaces the target, so a failed write
                // leaves the old list in place.
                File tmp=SimpleFsPersister.getTmpFile(file);
                BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(tmp));
                SimpleFsPersister.saveDataPage(page, out, _EntityInfoMapper);
                SimpleFsPersister.replaceFile(tmp, file);
            }catch(IOException e){
                throw new WrapToDataAccessException(e);
            }
			return  page.getId();
		}

		@Override
		public void loadPage(PageLoad<EntityInfo> page) {
            File file=null;
            BufferedInputStream in;
            try {
                file=getFile(page.getId(),"vs",false);
                if(!file.exists()) {
                    if(_Logger.isTraceEnabled()) _Logger.trace("可能是新的存储项，没有相关的版本列表："+file);
                    return ;
                }
                in=new BufferedInputStream(new FileInputStream(file));
            } catch (IOException e) {
                _Logger.error("装入历史版本页错误："+file,e);
                return;
            }
            try {
				SimpleFsPersister.loadPageFromStream(page, in,_EntityInfoMapper);
			} catch (DataAccessException e) {
                _Logger.error("装入历史版本页错误："+file,e);
			}
		}

		@Override
		public void savePageBegin() {
		}

		@Override
		public void savePageCommit() {			
		}
    }
	final HistoryDi m_HistoryDi;
	class HistoryDi implements ComboVersionHistory.ComboVersionHistoryDi,RotatePageVersionHistory.RotatePageVersionHistoryDi{

        @Override
        public BigArraySort<EntityInfoHistory, EntityInfoHistory> getComboTable() {
            return m_Versions;
        }
		@Override
		public VersionHistory deflate(VersionHistory origin) {
			ComboVersionHistory def=new ComboVersionHistory(this, origin.getEntityId());
			def.addAll(origin);
			return def;
		}
		@Override
		public VersionHistory expand(VersionHistory origin) {
			RotatePageVersionHistory ext=new RotatePageVersionHistory(this, new RotatePage<EntityInfo>(m_VersionsDi, origin.getEntityId()));
			ext.addAll(origin);
			return ext;
		}
	}

    protected VersionHistory loadHistory(FsEntity entity){
        return loadHistory(entity.getKey().getId(), entity.m_HistoryId);
    }

    protected VersionHistory loadHistory(String id,long historyId){
        // -3 and -2 mean the history lives in the shared combo table m_Versions. A value of 0 or
        // more is a position in the versions ZIP volume, and any other value falls back to the
        // per-entity "vs" file.
        if(-3L==historyId || -2L==historyId) return new ComboVersionHistory(m_HistoryDi, id);
        AbstractPageDi.PageLoadImpl<EntityInfo> pl=new AbstractPageDi.PageLoadImpl<EntityInfo>(id);
        if(historyId>=0L){
            //历史版本存于ZIP卷中
            m_ZipVersionPersister.loadPage(pl);
            RotatePageVersionHistory ls=new RotatePageVersionHistory(m_HistoryDi, new RotatePage<EntityInfo>(m_VersionsDi, id, 0L, pl.getElements()));
            ls.setHistoryId(historyId);
            return ls;
        }
        m_VersionPersister.loadPage(pl);
        // An empty or missing "vs" file gives a combo history instead of an empty rotating page.
        if(pl.getElements()!=null && pl.getElements().size()!=0){
            return new RotatePageVersionHistory(m_HistoryDi, new RotatePage<EntityInfo>(m_VersionsDi, id, 0L, pl.getElements()));
        }
        return new ComboVersionHistory(m_HistoryDi, id);
    }

    @Override
	public ResultPage<EntityKey> startsWith(String prefix) {
    	if(0L==m_Entitys.bigSize()) return ResultPages.empty();
    	if(Misc.isEmpty(prefix)) return new AllEntitysResultPage();
        return new ListToResultKey(m_Entitys.searchRange(prefix,prefix+'\uFFFD')); //因无法界定最大key，暂取一个极大的字符作为上界
    }

    @Override
    public ResultPage<EntityKey> searchRange(String one, String two) {
        return new ListToResultKey(m_Entitys.searchRange(one, two));
    }

    private static final class ListToResultKey extends AbstractResultPage<EntityKey>{
    	BigListable<FsEntity> m_List;
        ListToResultKey(BigListable<FsEntity> list){
        	m_List=list;
        }
		@Override
		protected EntityKey get(int idx) {
			return m_List.get(idx).getKey();
		}
		@Override
		public int getCount() {
			// The 64-bit size is masked to a non-negative int. Sizes above Integer.MAX_VALUE wrap
			// rather than saturate.
			return (int)(0x7FFFFFFF & m_List.bigSize());
		}
		@Override
		public void sort(Comparator<EntityKey> c, int limit) {
			if(c==Entity.COMPARATOR_TIME){
				m_List=ArrayUtils.sort(m_List, COMP_LASTUPDATE);
			}else{
				super.sort(c, limit);
			}
		}
    	
    }
	class AllEntitysResultPage extends AbstractResultPage<EntityKey>{
		@Override
		protected EntityKey get(int idx) {
			return m_Entitys.get(idx).getKey();
		}

		@Override
		public int getCount() {
			return (int)(0x7FFFFFFF & m_Entitys.bigSize());
		}
	};
	class LatelyToResultKey extends TransResultPage<EntityKey, Lately>{
		public LatelyToResultKey(ResultPage<Lately> rp){
			super(rp);
		}
		@Override
		protected EntityKey trans(Lately src) {
			return EntityKey.valueOf(getNamespace(), src.id);
		}
	};
	@Override
	public ResultPage<EntityKey> searchLately(Date begin, Date end) {
        if(0L==m_Lately.bigSize()) return ResultPages.empty();
        // With no bounds given, every entry is returned, newest first.
        if(begin==null && end==null) return new LatelyToResultKey(ArrayUtils.toReverseResultPage(m_Lately));
        // The probe keys use a null id, so the bounds fall on whole seconds of begin and end.
        Lately first=(begin==null)?null:new Lately(null,null,begin);
        Lately last=(end==null)?null:new Lately(null,null,end);
        return new LatelyToResultKey(ArrayUtils.toReverseResultPage(m_Lately.searchRange(first, last)));
	}
    @Override
	public String getSign(String key,String salt) {
        return m_Volume.getSign(key,salt);
    }
	@Override
	public List<SyncEntity> syncLately(Date lately) {
		if(0L==m_Lately.bigSize()) return Collections.emptyList();
		
		int t = TimeUtil.getSecondsFromTime(lately);
		Lately li=new Lately(null,null,t);
		long begin;
		// The lock on m_Lately is held for the whole scan, so the index cannot shift between
		// lessOf, bigSize and get; always release it in the finally below.
		m_Lately.getLock().lock();
		try{
			// lessOf gives the position of the last entry before the probe; an id of null only
			// matters for ties. Adding 1 gives the first entry at or after the requested second,
			// and a result of -1 gives position 0.
			begin=1+m_Lately.lessOf(li);
            li=null;
			if(begin>=m_Lately.bigSize()) return Collections.emptyList();
			List<SyncEntity> result=new ArrayList<SyncEntity>(50);
			// The cut-off starts 3 seconds after the requested time. For a request at second 1000
			// and entries at 1000..1003, nothing is cut before 1004, so entries sharing a second
			// are never split across two sync calls.
			int ls=t+3; //加3秒，要避免同3秒内出现相同时间的pair在两次sync中被丢失掉
			Lately last;
			for(;begin<m_Lately.bigSize();begin++){
				last=m_Lately.get(begin);
				SimpleSyncEntity se=new SimpleSyncEntity(EntityKey.valueOf(getNamespace(), last.id), last.version,
						last.getTime(),(VersionTags.isRemoved(last.version))?8:4);
				result.add(se);
				// A batch is returned only once it holds at least 1000 items and the current item
				// lies past the last seen second. For example, 1000 items at second 2000 followed
				// by one at 2001 end the batch after the 2001 item, not in the middle of second
				// 2000.
				if(result.size()>=1000 && last.time>ls) return result; //单次最多约1000项，但不拆开同一时间的项
				if(last.time>ls) ls=last.time;
			}
			return result;
		}finally{
			m_Lately.getLock().unlock();
		}
	}
	public ResultPage<EntityKey> getRemoves(){
		return new AllRemovesResultPage();
	}
    class AllRemovesResultPage extends AbstractResultPage<EntityKey> {
		@Override
		protected EntityKey get(int idx) {
			return EntityKey.valueOf(getName(), m_Removes.get(idx).id);
		}

		@Override
		public int getCount() {
			return (int)(0x7FFFFFFF & m_Removes.bigSize());
		}
	};
    @Override
	public boolean setParameter(String name,String value) {
        return false;
    }
	public Entity recover(EntityKey id, String version) {
		synchronized(this){
			FsEntity entity=getEntity(id, 0);
			if(entity!=null){
				// An entity that is still present cannot be recovered with an empty version, so
				// null is returned.
				if(Misc.isEmpty(version)) return null;
				if(entity.recover(version)) return entity;
			}else{
				EntityRemoved er=m_Removes.get(id.getId());
				if(er!=null){
					entity=new FsEntity(this,id,er.file,er.version, er.historyId);
					m_Entitys.put(id.getId(), entity);
					if(entity.recover(version)) return entity;
					// With a null version a removed entity is restored at its last version even if
					// recover fails; any other failure takes it out again.
					if(version==null) return entity;
					//失败需要移除：
					m_Entitys.remove(id.getId());
				}
			}
		}
		return null;
	}

    @Override
	public void addListener(Listener listener){
        synchronized(m_Listeners) {
            m_Listeners.addIfAbsent(listener);
        }
    }

    @Override
	public void removeListener(Listener listener) {
        synchronized(m_Listeners) {
            m_Listeners.remove(listener);
        }
	}


	protected void pushEvent(SyncEntity entity){
        m_Volume.pushEvent(entity,this);
	}


	protected void onChanged(Entity entity, int event) {
        String id=entity.getKey().getId();
		if(entity instanceof FsEntity){
            FsEntity fe=(FsEntity)entity;
            if(event!=8) m_Entitys.update(id, fe); // a removed entity is already out of the index
            updateLately(fe,false);
            // The entity index is updated even for an entity without a version, but no event is
            // sent for it.
            if(Misc.isEmpty(entity.getVersion())){
                _Logger.warn("没有版本号的存储项："+entity,new VersionConflictException("无版本号"));
                return;
            }
        }else if(FsEntityOfVersion.class==entity.getClass()) {
            _Logger.warn("历史版本被修改："+entity);
            return;
        }

        // Event 0 updates the indexes without notifying the volume.
        if(event!=0) pushEvent(new SimpleSyncEntity(entity,event));		
	}

	@Override
    @SuppressWarnings("ConstantConditions")
	public int sync(SyncEntity syncEntity) throws IOException {
		EntityKey key=syncEntity.getKey(); 
        // -3 signals that the entity belongs to another namespace or could not be created.
        if(!getNamespace().equalsIgnoreCase(key.getNamespace())) return -3;
        // Event 8 is a removal, the same value removeEntity passes to onChanged.
        if(syncEntity.isEvent(8)){
            FsEntity entity;
            int ret;
				synchronized(this){
					entity=get(key.getId());
					if(entity==null){ // 也有可能是普通对方删除自身未有的情形：
                        EntityRemoved er = m_Removes.get(key.getId());
                        if(er == null) {
                            if (_Logger.isDebugEnabled())
                                _Logger.debug(getNamespace() + " 未有要删除的存储项：" + key);
                            // The id was never known here, so a new history is started with
                            // historyId -2 and only the removed version is recorded, with no data
                            // file. A later sync carrying an older version is then treated as
                            // already deleted.
                            VersionHistory history = loadHistory(key.getId(),-2);
                            history=history.add(new EntityInfo(syncEntity.getVersion()));
                            if (_Logger.isTraceEnabled())
                                _Logger.trace(syncEntity.getKey() + " 添加删除的历史版本及删除项：" + syncEntity.getVersion());
                            er = new EntityRemoved(key.getId(), syncEntity.getVersion(), null,history.getHistoryId());
                            m_Removes.put(er.id, er);
                        }else{
                            VersionHistory history=loadHistory(er.id,er.historyId);
                            if(history.getVersion(syncEntity.getVersion())==null){
                                history=history.add(new EntityInfo(syncEntity.getVersion()));
                                if (_Logger.isTraceEnabled())
                                    _Logger.trace(syncEntity.getKey() + " 添加删除的历史版本：" + syncEntity.getVersion());
                                // Adding a version can move the history to a different store and
                                // change its id, and the removal record must follow that id or the
                                // history cannot be found again.
                                if(history.getHistoryId()!=er.historyId){
                                    er=new EntityRemoved(er.id,er.version,er.file,history.getHistoryId());
                                    m_Removes.put(er.id,er);
                                }
                            }
                        }
                        return 0;
					}
					String syncVersion=syncEntity.getVersion();
					ret=VersionTag.compareVersion(entity.getVersion(), syncVersion);
					//本地版本不比同步来的版本新时才执行删除
					if(-1==ret||ret==0){
						String id=key.getId();
						entity=m_Entitys.remove(id);
						if(entity!=null){
                            entity.syncRemove(syncVersion);
                            m_Removes.put(id, new EntityRemoved(id,syncVersion,entity.getFile(),entity.m_HistoryId));
                            if(_Logger.isTraceEnabled()) _Logger.trace(syncEntity.getKey()+" 删除项，版本："+syncEntity.getVersion());
                        }else{
							_Logger.error("晕，存储项转眼就没了？"+key);
						}
					}else{
						entity=null;
                        if(_Logger.isTraceEnabled()) _Logger.trace(syncEntity.getKey()+" 忽略删除的历史："+syncEntity.getVersion());
					}
				}
			// The event is passed on only when a local entity was actually removed. A delete that
			// was ignored, or a delete for an id unknown here, is not rebroadcast.
			if(entity!=null) pushEvent(syncEntity);
            return ret;
		}
		
		synchronized(this){
			FsEntity entity=getEntity(key, 0);
			if(entity==null) {
				EntityRemoved er=m_Removes.get(key.getId());
				if(er!=null){
					int ret=VersionTag.compareVersion(er.version, syncEntity.getVersion());
					// A removal at the same or a newer version wins over an incoming update, and
					// ret is returned so the caller sees it as not applied.
					if(1==ret||ret==0){	//已删除
                        if(_Logger.isTraceEnabled()) _Logger.trace(syncEntity.getKey()+" 已是删除的项："+er.version+"/"+syncEntity.getVersion());
						return ret;
					}
				}
			}
		}
		// Option 2 creates the entity when it is missing, reusing the file and history of a
		// removal record, so an update can bring back a deleted id.
		FsEntity entity=getEntity(key, 2);
        if(entity==null){
            _Logger.warn(getNamespace()+" 未有存储项："+key);
            return -3;
        }
		return entity.sync(syncEntity);
	}

    public long trimVersion(Date last){
        long count=0L;
        long size;
        // This uses the same repeat-until-size-is-stable pass as rebuildLately.
        do{
            size=m_Entitys.bigSize();
            for(long i=size-1;i>=0;i--) {
                FsEntity fe=m_Entitys.get(i);
                count+=fe.trimVersion(last);
            }
        }while(m_Entitys.bigSize()!=size);
        return count;
    }

    @Override
    public String toString(){
        return "{name:"+getName()+",entitys:"+m_Entitys+"}";
    }

    @Override
    public synchronized void cleanup(){
        m_Entitys.cleanup();
        m_Removes.cleanup();
        m_Lately.cleanup();
    }

    @Override
    public ResultPage<EntityVersion> getVersions(EntityKey key) {
        FsEntity entity=getEntity(key,0);
        if(entity!=null) return entity.getVersions();
        EntityRemoved er = m_Removes.get(key.getId());
        if(er!=null){
            final VersionHistory versions=loadHistory(er.id, er.historyId);
            ResultPage<EntityVersion> rp=new AbstractResultPage<EntityVersion>(){
                @Override
                protected EntityVersion get(int idx) {
                    EntityInfo ei = versions.get(idx);
                    return new FsEntityVersion(new FsEntityOfVersion(FsStorage.this, key, er.file, ei),ei.comment);
                }

                @Override
                public int getCount() {
                    return versions.size();
                }
            };
            return rp;
        }
        return ResultPages.empty();
    }

    
    @Override
    public void onGcCleanup(int policy)
    {
        m_Lately.onGcCleanup(policy);
        m_Entitys.onGcCleanup(policy);
        m_Removes.onGcCleanup(policy);
        m_Versions.onGcCleanup(policy);
    }

    /**
     * 从同步源补取数据，并记录最后同步时间
     */
    @Override
    public int resync(StorageSynchro synchro) throws IOException {
    	Date lastsync=StorageSynchro.LONG_AGO;
    	String nodeId=synchro.getNodeId();
    	Entity entity = openResyncPersist(synchro.getNodeId());
    	String value=entity.getName();
        // A stored value starting with '-' marks resync from this node as switched off;
        // setResyncTime(node, null) writes "-".
        if(!Misc.isEmpty(value) && '-'==value.charAt(0)){
            _Logger.warn("已忽略resync["+getNamespace()+'~'+nodeId+"]");
            return 0;
        }
        if(value!=null && value.length()>0){
            lastsync=TimeUtil.parseDate(value);
            // The restart point is moved back 300000 ms, which is 5 minutes, so items written near
            // the saved time are fetched again. Re-applying them is harmless because sync compares
            // versions.
            lastsync=new Date(lastsync.getTime()-300000L); //回退5分钟
        }
        if(_Logger.isInfoEnabled())_Logger.info("resync ["+getNamespace()+'~'+nodeId+"] at "+TimeUtil.formatDateTime(lastsync)+" from "+synchro);
    	int total=0;
        int repeat=synchro.getSyncRepeat();
        for(int loop=0;((repeat==0)||(loop<repeat))
                && !Thread.currentThread().isInterrupted();loop++){
            List<SyncEntity> ls=synchro.syncLately(getNamespace(),lastsync);
            // A null list from the source means failure. It returns Integer.MIN_VALUE when nothing
            // was applied, and otherwise the applied count negated, so callers can tell failure
            // from success.
            if(ls==null) return (total==0)?Integer.MIN_VALUE:-total;
        	// This stops before total could pass Integer.MAX_VALUE.
        	if(ls.size()==0||total>=Integer.MAX_VALUE-ls.size()) break;
            SyncEntity last=null;
            for(int i=0;i<ls.size();i++){
                last=ls.get(i);
                int t=1;
                do{
                    try{
                        sync(last);
                        total++;
                        break;
                    }catch(IOException e){
                        if(Thread.currentThread().isInterrupted()){
                            _Logger.warn("resync线程中止["+getNamespace()+'~'+nodeId+"] "+last);
                            // The negated index tells the listener how far into the current batch
                            // the run got before stopping.
                            synchro.onSyncEvent(lastsync, -i, total);
                            return -total;
                        }
                        // Each item is tried up to 4 times. After that a ConnectException aborts
                        // the whole resync, and any other IOException skips only this item.
                        if(t<=3){
                            _Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]重试："+last+"，因错误："+e.getMessage(),e);
                        }else{
                            if(e instanceof ConnectException){
                                _Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]中止："+last+"，因错误："+e.getMessage(),e);
                                synchro.onSyncEvent(lastsync, -i, total);
                                return -total;
                            }else{
                                _Logger.warn("resync ["+getNamespace()+'~'+nodeId+"]略过："+last+"，因错误："+e.getMessage(),e);
                            }
                            break;
                        }
                    }
                    t++;
                }while(true);
            }
            if(last==null || last.getTimestamp()==null){
                _Logger.info("resync ["+getNamespace()+'~'+nodeId+"] (last is null),size="+ls.size()+",lastsync="+TimeUtil.formatDateTime(lastsync));
                break;
            }
            // If the last item's timestamp did not move past lastsync, the next request would
            // return the same list, so the loop stops here to avoid spinning forever.
            if(last.getTimestamp().getTime()<=lastsync.getTime()){
        		break;
            }
        	lastsync=last.getTimestamp();
            String lu=TimeUtil.formatCompactGMT(lastsync);
            // The node id is set again on each save so that the record always names its owner.
            entity.setType(getNodeId()); //补个赋值，多余空间占用接受
			entity.setName(lu);
			entity.flush();
            if(_Logger.isInfoEnabled())_Logger.info("resync("+loop+") ["+getNamespace()+'~'+nodeId+"]"
                    +"size/total="+ls.size()+"/"+total+",last="+ TimeUtil.formatDateTime(lastsync));
            synchro.onSyncEvent(lastsync,ls.size(),total);
        }
        if(_Logger.isInfoEnabled())_Logger.info("resync ["+getNamespace()+'~'+nodeId+"] done,total="+total+",last="+TimeUtil.formatDateTime(lastsync));
        synchro.onSyncEvent(lastsync,0,total);
        return total;
    }

    /**
     * With no node id, the namespace alone is the record key; otherwise the key is
     * "namespace~node".
     */
    private Entity openResyncPersist(String nodeId) {
        if(Misc.isEmpty(nodeId)){
            nodeId=getNamespace();
        }else{
            nodeId=getNamespace()+"~"+nodeId;
        }
        Entity entity= m_Volume.getResyncPersist(nodeId);
        return entity;
    }

    @Override
    public Date getResyncTime(String nodeId) {
        Entity entity = openResyncPersist(nodeId);
        String value=entity.getName();
        if(!Misc.isEmpty(value) && '-'==value.charAt(0)) return null;
        if(value!=null && value.length()>0) return TimeUtil.parseDate(value);
        return null;
    }

    @Override
    public Date setResyncTime(String nodeId,Date time) throws IOException {
        Entity entity = openResyncPersist(nodeId);
        String old=entity.getName();
        String lu="-";
        if(time!=null){
            lu=TimeUtil.formatCompactGMT(time);
        }
        // Writing the same value again is skipped, so no flush happens.
        if(Misc.eq(old,lu)) return time;
        entity.setType(getNodeId());
        entity.setName(lu);
        entity.flush();
        if(_Logger.isInfoEnabled())_Logger.info("setResyncTime["+getNamespace()+'~'+nodeId+"] "+lu);
        // The previous time is returned only when resync was not switched off.
        if(!Misc.isEmpty(old) && '-'!=old.charAt(0))
            return TimeUtil.parseDate(old);
        return null;
    }

    @Override
    public boolean isSystemStorage() {
        // Only the namespace "__system" counts as the system store.
        return "__system".equals(getNamespace());
    }

    /**
     * 重建更新时间索引：onlyRemove时清空索引并只加入已删除的项，否则按现有实体重建
     */
    public void rebuildLately(boolean onlyRemove){

        if(onlyRemove){
            _Logger.info(getNamespace()+" 重建(清空索引)删除项的更新时间索引");
            m_Removes.getLock().lock();
            Lock lock=null;
            try{
            	m_Lately.getLock().lock();
            	lock=m_Lately.getLock();
                // The index is cleared completely, so running this with onlyRemove set drops every
                // live entity's rows until a run with onlyRemove false follows.
                m_Lately.removeAll();
                for(long i=0;i<m_Removes.bigSize();i++){
                    EntityRemoved er=m_Removes.get(i);
                    VersionHistory vs=loadHistory(er.id,er.historyId);
                    EntityInfo ei=vs.getLast();
                    // A removal with no versions recorded cannot be placed in time and is skipped.
                    if(ei==null) {
                    	_Logger.warn("删除的项丢失版本："+er);
                    	continue;
                    }
                    Lately log = new Lately(er.id,ei.version,ei.lastupdate);  
                    m_Lately.put(log, log);
                }
            }finally{
            	if(lock!=null)lock.unlock();
            	m_Removes.getLock().unlock();
            }
        }else{
            long size;
            // The loop runs backwards and repeats while the entity count keeps changing, so
            // entities added during a pass get covered on the next pass.
            do{
                size=m_Entitys.bigSize();
                _Logger.info(getNamespace()+" 重建更新时间索引："+size);
                for(long i=size-1;i>=0;i--) {
                    FsEntity fe=m_Entitys.get(i);
                    updateLately(fe,true);
                }
                _Logger.info(getNamespace()+" 已重建更新时间索引："+size);
            }while(m_Entitys.bigSize()!=size);
        }
    }

    private void updateLately(FsEntity fe,boolean force) {
        int l = getTimeOfSeconds(fe.getLastupdate());
        // This locks on the key object, so it only serializes callers that share the same
        // EntityKey instance.
        synchronized(fe.getKey()){ /* 暂用主键，最好用FsEntity统一管理[FsEntity需要synchronized的成员变量] */
            // If the update time has not moved past the one already indexed, nothing is written
            // unless force is set, as it is during a rebuild.
            if(l <= fe.m_Lately && !force) {
                if(_DebugEnabled) _Logger.debug("略过项："+fe);
                return ; //同一时间同样判断为不用更新
            }
            if(fe.m_Lately==0){//首次：进入
                fe.m_Lately=l;
                Lately log = new Lately(fe.getKey().getId(),fe.getVersion(),fe.m_Lately);
                m_Lately.put(log, log);
            }else{
                Lately old = new Lately(fe.getKey().getId(),fe.getVersion(),fe.m_Lately);
                Lately log;
                // The time is unchanged, which only happens under force, so the existing index row
                // is written again as it is.
                if(l==fe.m_Lately){
                	m_Lately.put(old, old);
                	log=old;
                }else{
	                log = new Lately(old.id,old.version,l);
	                // The old (time, id) row is replaced, so each entity keeps a single index row.
	                // The key is built with the current version, but the comparator ignores
	                // version and matches on time and id only.
	                m_Lately.replace(old, log, log); //自己写入了日志，有可能同步没有变更了
                }
    		    fe.m_Lately=l;
                if(_WarnEnabled && Misc.isEmpty(log.version))
                    _Logger.warn(Misc.printStackTrace(
                            Thread.currentThread(),new StringBuilder(128).append("没有版本号的项：").append(fe).append('\n')).toString());
            }
        }
    }
}
