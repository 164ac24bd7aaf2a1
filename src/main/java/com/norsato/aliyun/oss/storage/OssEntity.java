/*
 * Wraps one object in an OSS bucket as a storage entry, caching its metadata in an EntityInfo and,
 * when small enough, its content. Reads go through getVo, which re-reads the metadata with a HEAD
 * request once the volume judges the stamped tick stale, and through loadContent or
 * getContentAsStream, which reuse cached bytes or GET the recorded version. Content is written
 * through an OssEntityOutputStream that buffers in memory and uploads with putObject on close.
 * Name and type edits only mark the entry dirty until flush pushes them by copying the object onto
 * itself. Shared state is changed under a lock on m_Key, and m_Timestamp holds either a tick or
 * one of the dirty and expired markers.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssApi;
import com.norsato.aliyun.oss.OssObject;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.exception.NotFindException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.io.ConflictException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.storage.ext.StorageContent;
import com.norsato.tern.storage.ext.StorageException;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.BytesOutputStream;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * 管理 OSS 存储的条目。
 */
public class OssEntity implements Entity{

	/**
	 * Ticks from this clock are stamped into m_Timestamp, and OssVolume.isExpiry compares them to
	 * decide whether cached metadata and content are stale.
	 */
	public static final ClockTick _Tick = ClockTick.getInstance(1);
	public static final char DELIMITER = '/';      //ossid分隔符
	/**
	 * These are marker values stored in m_Timestamp in place of a tick, and they are recognised by
	 * equality checks.
	 */
	static final int TIMESTAMP_DIRTY = 0x80000000; //脏状态，未flush前不会失效
	static final int TIMESTAMP_EXPIRED = TIMESTAMP_DIRTY+2;
	OssVolume m_OssVolume;
	protected final EntityKey m_Key;
	protected EntityInfo m_Vo;
	protected final String m_OssId;
	/**
	 * It is volatile because isDirty and the fast path of getVo read it without holding the lock.
	 */
	private volatile int m_Timestamp;
	/**
	 * This holds the buffer of the one open output stream; while it is non-null the entry counts
	 * as dirty and openContentStream refuses to open another.
	 */
	private Object m_WritePending;

	/**
	 * ossid 转为 key。
	 */
	public static EntityKey toEntityKey(String ossid){
		// The id is the text after the last '/', and the namespace is the text between it and the
		// previous '/'; for example "v/ns/x" gives namespace "ns" and id "x", and "ns/x" gives the
		// same key.
		int idxId = ossid.lastIndexOf(DELIMITER);
		int idxVolume = ossid.lastIndexOf(DELIMITER,idxId-1);
		if(idxVolume<0) idxVolume=0;else idxVolume=idxVolume+1;
		String id = ossid.substring(idxId+1);
		String namespace = ossid.substring(idxVolume,idxId);
		EntityKey key = EntityKey.valueOf(namespace,id);
		return key;
	}
	/**
	 * ossid = volume/namespace/id
	 */
	public static String toOssId(String volume,String namespace,String id){
		if(volume==null || namespace==null) throw new IllegalArgumentException("'volume','namespace' or 'id' is <null>!");
		return new StringBuilder(volume).append(DELIMITER).append(namespace).append(DELIMITER).append(Misc.toString(id)).toString();
	}
	/**
	 * 构造新实例。
	 */
	protected OssEntity(OssVolume ossVolume,String ossid){
		m_Key = OssEntity.toEntityKey(ossid);
		m_OssVolume = ossVolume;
		m_OssId = ossid; 
	}
	/**
	 * 构造新实例。
	 */
	public OssEntity(OssVolume ossVolume,String ossid,String version){
		this(ossVolume,ossid);
		m_Vo = new EntityInfo(version);
	}
	/**
	 * 构造新实例。
	 */
	public OssEntity(OssVolume ossVolume,OssObject obj){
		this(ossVolume,obj.getObject());
		updateVo(obj); 
		EntityInfo vo = m_Vo;
		InputStream in = obj.getContent();
		// When the fetched object carries content no longer than the prefetch size, that content
		// is kept as the cached content. A failure here is only logged, and the stream is closed
		// in every case.
		if(in!=null){try{ if(vo!=null && vo.length<=m_OssVolume.getPrefetchSize()){ synchronized(m_Key){ vo.content = new StorageContent(obj.getContent(),(int)(Integer.MAX_VALUE&vo.length)); } if(Storage._Logger.isTraceEnabled()) Storage._Logger.trace("预读内容["+vo.length+"]"+this); } }catch(Exception e){ Storage._Logger.warn("预读失败？"+this,e); }finally{try{in.close();}catch(IOException e){}}}
	}
	/** 更新VO */
	protected void updateVo(OssObject obj){
		// Stamping a fresh tick here also clears any dirty or expired marker.
		m_Vo = toVo(obj);
		m_Timestamp = _Tick.getTicker();
	}
	/** obj转为 EntityInfo */
	public static EntityInfo toVo(OssObject obj){
		// Each field prefers the custom x-oss-meta header and falls back to the standard one; for
		// example, with no x-oss-meta-len and a Content-Length of "42", the length is 42, and with
		// neither present it is 0. A version of "~" is treated as no version.
		String len=obj.getHeader("x-oss-meta-len");if(Misc.isEmpty(len)) len=obj.getHeader("Content-Length");
		String ver=obj.getVersion();if("~".equals(ver))ver=null;
		String lastupdate=obj.getHeader("x-oss-meta-lastupdate");if(Misc.isEmpty(lastupdate))lastupdate=obj.getHeader("Last-Modified");
		EntityInfo vo = new EntityInfo(TimeUtil.parseDate(lastupdate),obj.getHeader("x-oss-meta-token"),ver,obj.getHeader("x-oss-meta-name"),obj.getContentType(),Misc.isEmpty(len)?0:Long.parseLong(len));
		vo.comment = obj.getHeader("x-oss-meta-com");
		return vo;
	}
	/**
	 * 检查内容存储是否过期。 
	 */
	protected StorageContent checkContentExpiry(){
		synchronized(m_Key){
			EntityInfo vo = m_Vo;
			if(vo==null) return null;
			StorageContent content = vo.content;
			if(content==null){
				return null;
			}
			// Cached content is dropped, not returned, when the entry is dirty, marked expired or
			// stale by the volume's rule.
			if(TIMESTAMP_DIRTY==m_Timestamp|| TIMESTAMP_EXPIRED==m_Timestamp || m_OssVolume.isExpiry(this,m_Timestamp)){
				vo.content = null;
				return null;
			}
			if(Storage._Logger.isTraceEnabled()) Storage._Logger.trace("缓存有效 "+vo);
			return content;
		}
	}
	/**
	 * 清除查询结果缓存。
	 */
	public void expiry(){
		synchronized(m_Key){
			// While changes are uncommitted nothing is discarded; otherwise the expired marker
			// forces the next getVo to re-read the metadata.
			if(!isDirty()){
				EntityInfo vo = m_Vo;
				if(vo!=null) vo.content = null;
				m_Timestamp = TIMESTAMP_EXPIRED;
			}
		}
	}
	/** 版本不同时清理缓存，有未提交变更时不处理。 */
	public void expiry(String version){
		if(isDirty()) return;
		EntityInfo vo = m_Vo;
		if(vo!=null && Misc.eq(version, vo.version)) return;
		expiry();
	}
	/** 获取VO */  
	public EntityInfo getVo(){
		EntityInfo vo = m_Vo;
		// A dirty VO is returned as is, so that pending edits are never overwritten by a refresh.
		if(isDirty()) return vo;
		if(TIMESTAMP_EXPIRED!=m_Timestamp && vo!=null && !m_OssVolume.isExpiry(this,m_Timestamp)) return vo;
		synchronized(m_Key){
			try{
				OssApiExt api = m_OssVolume.getOssApi();
				OssObject obj = api.headObject(api.getBucket(),m_OssId);
				if(obj==null){
					// The volume is told the object is missing; an already cached VO is still
					// returned with a warning, and only an entry with no VO raises
					// NotFindException.
					m_OssVolume.notFind(this);
					vo = m_Vo;
					if(vo==null) throw new NotFindException("["+m_OssId+"]已找不到");
					Storage._Logger.warn("["+m_OssId+"]已删除或未能创建成功");
				}else{
					updateVo(obj);vo=m_Vo;
				}
			}catch(IOException e){
				// If the HEAD request fails, the old VO is reused and a fresh tick is stamped, so
				// retries wait for the next expiry; this happens only when a VO exists and was not
				// explicitly expired.
				if(vo==null || TIMESTAMP_EXPIRED==m_Timestamp) throw new WrapToDataAccessException(e);
				m_Timestamp= _Tick.getTicker();
				Storage._Logger.warn("["+m_OssId+"]刷新VO失败，重用旧值");
			}catch(Exception e){ throw new WrapToDataAccessException(e);}
		}
		return vo;
	}
	/** Key */
	@Override
	public EntityKey getKey(){ return m_Key;}
	/** Version */
	@Override
	public String getVersion(){return getVo().version;}
	/** Comment */
	@Override
	public String getComment(){return getVo().comment;}
	/** 令牌 */
	@Override
	public String getToken(){return getVo().token;}
	/** 最新更新时间 */
	@Override
	public Date getLastupdate(){return getVo().lastupdate;}
	/** 名称 */
	@Override
	public String getName(){return getVo().name;}
	/** 类型 */
	@Override
	public String getType(){return getVo().type;}
	/** 内容长度 */
	@Override
	public long length(){return getVo().length;}
	protected StorageContent loadContent(){
		synchronized(m_Key){
			StorageContent content = checkContentExpiry();
			if(content!=null) return content;
			EntityInfo vo = m_Vo;
			// The VO length, masked to a non-negative int, is passed as a size hint; the content
			// is kept only when it fits within the volume's in-buffer maximum.
			try{ content = new StorageContent(getContentAsStream(),vo==null?0:(int)(Integer.MAX_VALUE&vo.length)); }catch(IOException e){ throw new StorageException(toString(),e);}
			if(vo!=null && content.length()<=m_OssVolume.getInBufferMaxLength()){
				vo.content=content;
				if(Storage._Logger.isTraceEnabled()) Storage._Logger.trace("缓存内容["+vo.length+"]"+this);
			}
			return content;
		}
	}
	/** 内容 */
	@Override
	public byte[] getContent(){
		return loadContent().getBytes();
	}
	/** 内容的输入流 */
	@Override
	public InputStream getContentAsStream()throws IOException{
		synchronized(m_Key){
			StorageContent content = checkContentExpiry();
			if(content!=null) return content.getStream();
			EntityInfo vo = m_Vo; 
			// An entry with zero length and no version is treated as never uploaded, and an empty
			// stream is returned without a request.
			if(0==vo.length && Misc.isEmpty(vo.version)) return StorageContent._nilInputStream;
			OssApiExt api = m_OssVolume.getOssApi();
			OssObject obj = api.getObject(api.getBucket(),m_OssId, vo==null?null:vo.version);
			if(obj==null){
				expiry();
				m_OssVolume.notFind(this);
				throw new FileNotFoundException(m_OssId+"["+vo.version+","+vo.length+","+vo.token+"]");
			}
			// The VO is refreshed from the GET response only when it is clean, so that unsaved
			// name or type edits survive.
			if(!isDirty()) updateVo(obj);
			return obj.getContent();
		}
	}
	@Override
	public InputStream getCompressStream(int format)throws IOException{return null;}
	/** 内容的字符串表示 */
	@Override
	public String getContentAsString(){
		return loadContent().getString();
	}

	/** 写入名称 */
	@Override
	public void setName(String name) {
		synchronized(m_Key){
			EntityInfo vo = getVo();
			// Unchanged values are skipped; a change only marks the entry dirty and reaches OSS on
			// flush.
			if(Misc.eq(vo.name,name)) return;
			vo.name = name;
			markChanged();
		}
	}
	/** 写入类型 */
	@Override
	public void setType(String type) {
		synchronized(m_Key){
			EntityInfo vo = getVo();
			if(Misc.eq(vo.type,type)) return;
			vo.type = type;
			markChanged();
		}
	}
	/** 写入内容 */
	@Override
	public void setContent(byte[] data) {
		// Null or empty data opens a stream and closes it without writing, which uploads empty
		// content.
		setContent(data,0,data==null?0:data.length);
	}
	@Override
	public void setContent(byte[] data,int pos,int len){
		try{
			OutputStream out = openContentStream();
			if(len>0)try{
				out.write(data, pos, len);
			}catch (IOException e) {
				out.close();
				throw new StorageException(e);
			}
			out.close();
		}catch(IOException e){ throw new StorageException(e);}
	}
	/** 写入内容（从输入流复制数据）。 */
	@Override
	public void setContentAsStream(InputStream in)throws IOException{
		ContentOutputStream out = openContentStream(); 
		try{
			out.write(in);
			// The stream is set to null only on success, so that if a write or close fails, the
			// finally block cancels it and frees the write slot; the input is always closed.
			out.close(); out = null;
		}finally{
			in.close();
			if(out!=null) out.cancel();
		}
	}
	@Override
	public ContentOutputStream openContentStream()throws IOException{
		synchronized(m_Key){
			// Only one writer may be open at a time. The version read here, which may trigger a
			// HEAD request, is sent as x-oss-meta-ver on upload.
			if(m_WritePending!=null) throw new ConflictException("上个输出流未关闭，不允许并发写["+m_WritePending+"]");
			OssEntityOutputStream out = new OssEntityOutputStream(getVersion());
			m_WritePending = out.m_Out;
			return out;
		}
	}
	/** 写入内容 */
	@Override
	public void setContentAsString(String data) {
		try{ setContent(data==null?null:data.getBytes("utf-8")); }catch(UnsupportedEncodingException e){ throw new StorageException(e);}
	}
	@Override
	public void flush() throws IOException {
		// The dirty check is repeated inside the lock because another thread may have flushed in
		// between.
		if(!isDirty()) return;
		synchronized(m_Key){
			if(!isDirty()) return;
			// A zero-length entry is written with an empty put, not a metadata copy.
			if(0L==length()){ setContent(null); return;}
			OssApi api = m_OssVolume.getOssApi();
			OssObject oo = toOssObject(api.getBucket());
			// Copying the object onto itself replaces its metadata with the dirty VO's name, type
			// and headers without re-uploading the content; the object returned holds the new version.
			oo = api.copyObject(oo, oo);//复制到自身，以更新元信息
			if(oo!=null) updateVo(oo);
			onUpdated();
		}
	}
	@Override
	public void download(OutputStream out) throws IOException {
		InputStream in = getContentAsStream();
		byte[] buf = new byte[1024];int ret;
		// The content is copied in 1 KB chunks until read returns -1.
		try{ do{ ret = in.read(buf); if(ret>0) out.write(buf,0,ret); }while(ret>=0); }finally{ in.close(); }
	}
	/** 获取条目版本列表 */
	@Override
	public ResultPage<EntityVersion> getVersions(){
		return m_OssVolume.getVersions(getKey());
	}
	/** 不支持锁定 */
	@Override
	public boolean lock(int timeout) { return false;}
	/** 无锁，无需解锁 */
	@Override
	public void unlock() {}

	/**
	 * Each setter marks the entry dirty; setContent(null) also uploads empty content.
	 */
	public void clear(){
		setType(null);
		setName(null);
		setContent(null);
	}
	public boolean isDirty(){
		return TIMESTAMP_DIRTY==m_Timestamp ||m_WritePending!=null;
	}
	protected void markChanged(){
		m_Timestamp=TIMESTAMP_DIRTY;
		EntityInfo vo = m_Vo; 
		if(vo!=null) vo.content=null;
	}
	protected void onUpdated(){
		m_Timestamp=_Tick.getTicker();
		m_Vo.content=null; 
	}
	@Override
	public boolean equals(Object obj){
		if(this==obj) return true;
		// Equality uses only the key, so a pinned-version entry equals the current entry for the
		// same key.
		if(obj instanceof Entity) return getKey().equals(((Entity)obj).getKey());
		return false;
	}
	@Override
	public int hashCode(){
		return getKey().hashCode();
	}
	@Override
	public String toString(){
		EntityInfo vo = m_Vo;
		return new StringBuilder().append("{key:").append(getKey()).append(",vo:").append(vo).append("}").toString();
	}
	/**
	 * 获得 OSS 对象。
	 */
	public OssObject toOssObject(String bucket){
		EntityInfo vo = m_Vo;
		// Without a VO there is nothing to describe, so null is returned.
		if(vo==null) return null;
		OssObject obj = new OssObject(bucket,m_OssId,
				StringPair.valueOf("x-oss-meta-name",vo.name),//名称
				StringPair.valueOf("x-oss-meta-ver",vo.version),
				StringPair.valueOf("x-oss-meta-com",vo.comment),
				StringPair.valueOf("x-oss-meta-len",String.valueOf(vo.length)),//内容长度
				StringPair.valueOf("x-oss-meta-token",String.valueOf(vo.token))//令牌
		);
		obj.setContentType(vo.type);
		return obj;
	}
	/**
	 * 自动上传的输出流，关闭输出流执行上传。
	 */
	class OssEntityOutputStream extends ContentOutputStream{
		final String m_Version;
		/**
		 * This field is separate from the entry's tick field: it records the wall-clock time of
		 * the last write, in milliseconds.
		 */
		long m_Timestamp;
		BytesOutputStream m_Out;
		String m_Comment;
		public OssEntityOutputStream(String version) throws IOException{
			m_Version = version;m_Timestamp = System.currentTimeMillis();
			m_Out = new BytesOutputStream(128);
		}
		@Override
		public void close() throws IOException{
			synchronized(m_Key){
				// A second close, or a close after cancel, finds m_Out null and does nothing.
				if(m_Out==null) return;
				if(m_Out!=m_WritePending) throw new ConflictException("不对路啊["+m_Out+"/"+m_WritePending+"]");
				m_Out.close();
				// The entry is marked dirty first, so the getName and getType calls below take the
				// dirty fast path of getVo and use pending edits without a HEAD request.
				markChanged();
				Bytes bs = m_Out.getBytes();
				OssApi api = m_OssVolume.getOssApi();
				OssObject obj = new OssObject(api.getBucket(),m_OssId,
						StringPair.valueOf("x-oss-meta-name",OssEntity.this.getName()),//名称
						StringPair.valueOf("x-oss-meta-ver",m_Version),//版本
						StringPair.valueOf("x-oss-meta-com",m_Comment),//注释
						StringPair.valueOf("x-oss-meta-len",String.valueOf(bs.getSize()))//内容长度
				);
				obj.setContentType(OssEntity.this.getType());
				OssObject ret;
				try {
					ret = api.putObject(obj,bs.getBytes(),bs.getOffset(), bs.getSize(), 0);
				} catch (IOException e) {
					// A failed upload cancels the stream, which frees the write slot and marks the
					// entry expired, and then rethrows.
					Storage._Logger.error("putObject["+OssEntity.this+"]失败，取消输出",e); cancel(); throw e;
				}
				m_Out = null;m_WritePending = null;
				updateVo(ret);
				EntityInfo vo = m_Vo;
				// If the response gives zero length and no version, the entry is expired so that
				// the next read fetches fresh metadata.
				if(vo!=null && 0L==vo.length && Misc.isEmpty(vo.version)) OssEntity.this.expiry();
			}
		}
		@Override
		public void cancel() throws IOException {
			synchronized(m_Key){
				// Only the stream that still owns the write slot releases it and expires the
				// entry; a stale stream just detaches its buffer.
				if(m_Out==m_WritePending){
					m_WritePending = null;
					OssEntity.this.m_Timestamp = TIMESTAMP_EXPIRED;
				}
				m_Out = null;
			}
		}
		@Override public String getVersion() { return m_Version;}
		@Override public Entity getEntity() { return OssEntity.this;}
		@Override public void seek(long pos) throws IOException {
			if(m_Out==null) throw new IOException("存储项输出流已关闭");
			// The buffer is resized to pos, masked to a non-negative int, which truncates or
			// extends what will be uploaded.
			m_Out.setSize((int)(pos & Integer.MAX_VALUE));
		}
		@Override
		public void write(int b) throws IOException {
			m_Out.write(b);
			m_Timestamp=System.currentTimeMillis();
		}
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			m_Out.write(b, off, len);
			m_Timestamp=System.currentTimeMillis();
		}
		@Override
		public void flush() throws IOException {
			m_Out.flush();
		} 
		@Override public long getTimestamp() { return m_Timestamp;}
		@Override 
		protected void finalize()throws Throwable{
			// A stream that is garbage-collected without being closed releases the write slot, so
			// later writers are not blocked forever.
			if(m_Out==m_WritePending) m_WritePending=null;
		}
		@Override
		public void setComment(String comment)throws IOException{
			// The comment is only accepted before close, and it is sent as x-oss-meta-com when the
			// content is uploaded.
			if(m_Out==null) throw new EOFException("输出已关闭 "+OssEntity.this);
			m_Comment = comment;
		}
		
	}
}
