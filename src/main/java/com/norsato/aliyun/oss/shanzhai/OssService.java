/*
 * Serves an object-store style REST interface over a local storage volume. It sends each request
 * by path and verb to listing, reading, writing, deleting or system handlers, and mirrors writes
 * and deletes to an optional origin store. handle splits the path after the optional prefix into
 * "/volume/catalog/object". Writes go to the origin before local storage, and OPTION_OSS_FAST lets
 * the client be answered before the local write. Every handler reads the bit flags in m_Options;
 * setSynchro, setPrimary and onUpdated set and clear the recovery flag that blocks most reads and
 * writes. A volume listener feeds storage events into an EventBuffer and answers the ~events
 * long-polls queued as RestfulListener objects. WrapSyncEntity lets a sync PUT be handed to
 * storage.sync.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.aliyun.oss.OssApi;
import com.norsato.aliyun.oss.OssAuthorizer;
import com.norsato.aliyun.oss.OssObject;
import com.norsato.aliyun.oss.storage.OssApiExt;
import com.norsato.tern.ResultPage;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.crypto.BlowfishStream;
import com.norsato.tern.exception.UnimplementedException;
import com.norsato.tern.ext.JsonMapped;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.ext.StringAppender;
import com.norsato.tern.http.GzipWrapHeader;
import com.norsato.tern.http.SimpleHttp;
import com.norsato.tern.io.CachedInputStream;
import com.norsato.tern.io.TernIoException;
import com.norsato.tern.io.VersionConflictException;
import com.norsato.tern.restful.RestfulHeaders;
import com.norsato.tern.restful.RestfulParams;
import com.norsato.tern.restful.RestfulRequest;
import com.norsato.tern.restful.RestfulResponse;
import com.norsato.tern.restful.RestfulSupport;
import com.norsato.tern.serialize.InvalidEncodingException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.ext.Listener;
import com.norsato.tern.storage.ext.StorageExt;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.storage.ext.VolumeSynchro;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinkedLifo;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.version.VersionTag;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssService implements RestfulSupport, VolumeSynchro.Node {
	static final Logger _Logger=LoggerFactory.getLogger(OssService.class);
	
	/** 快写 - 回源成功后立即响应 */
	public static final int OPTION_OSS_FAST =0x0001;
	/** OSS请求失败之后转换为Continue */
	public static final int OPTION_OSS_FAIL_CONTINUE =0x0002;
	/** 覆写空内容版本 - 版本不一致时允许覆写已经存在的无内容数据 */
	public static final int OPTION_OVERWRITE_NO_CONTENT=0x0010;
	/** 主模式：设置同步时不进入恢复状态 */
	public static final int OPTION_MODE_PRIMARY=0x0020;
	
	/** 恢复中 - 等待数据同步，此时阻止大部分读写操作 */
	public static final int OPTION_STATE_RECOVERY=0x10000;
	
	/** 直接支持GZIP编码，否则只接受t-gzip */
	public static final int OPTION_GZIP_SUPPORTED=0x0100;
	/** 未指定格式时根据Accept判断JSON，默认为XML */
	public static final int OPTION_JSON_ACCEPT=0x0200;
	
	/** 事件缓冲大小的系统属性名 */
	public static final String EVENT_BUFFER_SIZE="com.norsato.aliyun.oss.shanzhai.OssService.EventBufferSize";
	
	protected StorageVolumeExt m_Volume;
	protected OssAuthorizer m_Authorizer;
	protected OssApi m_Origin;
	protected String m_VolumeName;
	/**
	 * Bit set of the OPTION_ flags. Every handler reads it, and setOptions, setSynchro, setPrimary
	 * and onUpdated change it, so recovery state and primary mode are kept here next to
	 * configuration.
	 */
	protected int m_Options;
	/**
	 * Listener that was on the volume before event delivery was enabled; the installed listener
	 * passes every event on to it, and disabling puts it back.
	 */
	protected Listener m_NexListener;
	/**
	 * Pending ~events long-poll requests, newest at the head; access is guarded by synchronizing
	 * on the list itself.
	 */
	protected SinglyLinkedLifo<RestfulListener> m_Listeners;
	/**
	 * Recent storage events kept for long-polls; it is created once and kept even after events are
	 * disabled.
	 */
	protected EventBuffer m_EventBuffer;
	protected String m_Prefix;
	/**
	 * Passed to the origin's available() check, which is used only when OPTION_OSS_FAIL_CONTINUE
	 * is set.
	 */
	protected int m_FailInterval=30;

	protected VolumeSynchro m_Synchro; // 服务所在同步卷的引用
	
	/**
	 * A NopOssApi, or an OssApiExt with an empty prefix URL, counts as no origin. Without an
	 * origin only OPTION_OVERWRITE_NO_CONTENT is set; with one, OPTION_OSS_FAST is set as well.
	 */
	public OssService(StorageVolumeExt volume,OssApi origin,OssAuthorizer authorizer) {
		m_Volume=volume;
		m_Authorizer=authorizer;
		if(origin instanceof NopOssApi) {
			m_Origin=null;
			_Logger.warn("传入NopOssApi，则为没有源OSS "+this);
		} else if(origin instanceof OssApiExt && Misc.isEmpty(((OssApiExt)origin).getPrefixUrl())) {
			m_Origin=null;
			_Logger.warn("传入OssApiExt且前缀URL空，则为没有源OSS "+this);
		} else {
			m_Origin=origin;
			if(origin==null) {
				_Logger.warn("当前服务配置为不回写OSS "+this);
			}
		}
		if(m_Origin==null) m_Options=OPTION_OVERWRITE_NO_CONTENT;
		else m_Options=OPTION_OVERWRITE_NO_CONTENT|OPTION_OSS_FAST;
	}
	/**
	 * Disabling puts the earlier volume listener back and drops the pending long-poll list.
	 * Enabling creates the list and the buffer on first use, then wraps the volume's current
	 * listener; setListener returns that listener, which is kept for chaining.
	 */
	public synchronized void setEnableEvent(boolean enabled) {
		if(!enabled) {
			if(m_NexListener!=null) {
				m_Volume.setListener(m_NexListener);
				m_NexListener=null;
			}
			m_Listeners=null;
			return;
		}
		if(m_Listeners==null) {
			m_Listeners = new SinglyLinkedLifo<RestfulListener>();
		}
		if(m_EventBuffer==null) {
			// Buffer size comes from the EVENT_BUFFER_SIZE system property, default 10000; expiry
			// is 3600*1000 ms, one hour.
			m_EventBuffer=new EventBuffer(Misc.toInt(System.getProperty(EVENT_BUFFER_SIZE),10000));
			m_EventBuffer.setExpiry(3600*1000);
		}
		m_NexListener=m_Volume.setListener(new Listener() {
			@Override
			public void onStorageEvent(SyncEntity syncEntity, Storage storage) {
				// Fields are copied to locals so that a concurrent disable, which nulls
				// m_Listeners, cannot change them during delivery.
				EventBuffer eb=m_EventBuffer;
				SinglyLinkedLifo<RestfulListener> listeners=m_Listeners;
				if(eb!=null && listeners!=null) {
					eb.put(syncEntity);
					boolean retainIt=true;
					SinglyLinkedLifo.LinkedIterator<RestfulListener> it;
					// The whole chain is detached under the lock, so the response writes in
					// event() run without holding it; long-polls added in the meantime go onto the
					// emptied list.
					synchronized (listeners) {
						it=listeners.detachIt();
						retainIt=true;
					}
					try {
						while(it.hasNext()) {
							RestfulListener rl=it.next();
							try {
								// event() returns true once the listener has responded or timed
								// out, and the listener is then unlinked from the detached chain.
								if(rl.event(eb)) {
									it.remove();
								}
							} catch (NoSuchElementException e) {
								// A broken chain is not reattached, so its listeners are dropped.
								retainIt=false;
								_Logger.error("链表可能坏掉了:( "+rl,e);
							} catch (Exception e) {
								if(Thread.currentThread().isInterrupted()) {
									_Logger.error("执行被中断 "+syncEntity,e);
									// Clearing the iterator keeps the finally block from
									// reattaching the chain, which is abandoned; the earlier
									// volume listener is not called for this event.
									it=null;
									return;
								}
								_Logger.warn(String.valueOf(syncEntity),e);
							}
						}
					} finally {
						if(it!=null && retainIt) {
							synchronized (listeners) {
								// Listeners still waiting go back in front of any added while
								// delivery ran.
								listeners.insertHead(it);
							}
						}
					}
				}

				// Chaining keeps the volume's earlier listener receiving every event.
				if(m_NexListener!=null) {
					m_NexListener.onStorageEvent(syncEntity, storage);
				}
			}
		});
	}
	
	/**
	 * A positive argument sets those bits and a negative one clears the bits of its magnitude. For
	 * example, setOptions(-0x0100) turns GZIP support off. Zero changes nothing, because ~-0 has
	 * every bit set.
	 */
	public void setOptions(int option) {
		if(option>0) m_Options|=option;
		else m_Options&=~-option;
	}
	public int getOptions() {
		return m_Options;
	}
	public void setGzipSupported(boolean supported) {
		if(supported) setOptions(OPTION_GZIP_SUPPORTED);
		else setOptions(-OPTION_GZIP_SUPPORTED);
	}
	public boolean isGzipSupported() {
		return OPTION_GZIP_SUPPORTED==(OPTION_GZIP_SUPPORTED&m_Options);
	}
	public void setJsonAccept(boolean enabled) {
		if(enabled) setOptions(OPTION_JSON_ACCEPT);
		else setOptions(-OPTION_JSON_ACCEPT);
	}
	public boolean isJsonAccept() {
		return OPTION_JSON_ACCEPT==(OPTION_JSON_ACCEPT&m_Options);
	}
	/**
	 * Without OPTION_OSS_FAIL_CONTINUE, any present origin counts as usable, so origin errors
	 * propagate to callers. With that flag, the origin's own availability check over
	 * m_FailInterval decides.
	 */
	public boolean isOriginUsable() {
		if(m_Origin==null) return false;
		if(OPTION_OSS_FAIL_CONTINUE!=(OPTION_OSS_FAIL_CONTINUE&m_Options)
				|| m_Origin.available(m_FailInterval)) {
			return true;
		}
		return false;
	}
	public boolean isRecovery() {
		return OPTION_STATE_RECOVERY==(OPTION_STATE_RECOVERY&m_Options);
	}
	public void setVolumeName(String volumeName) {
		m_VolumeName=volumeName;
	}
	public String getVolumeName() {
		return m_VolumeName;
	}
	/**
	 * Null or empty clears the prefix; anything else must start with '/'.
	 */
	public void setPrefix(String prefix) {
		if(!Misc.isEmpty(prefix) && '/'!=prefix.charAt(0)) {
			throw new IllegalArgumentException("前缀["+prefix+"]不是类似“/aaa/bbb”之类的URI");
		}
		m_Prefix=prefix;
	}
	public String getPrefix() {
		return m_Prefix;
	}
	public StorageVolumeExt getVolume() {
		return m_Volume;
	}
	public OssApi getOrigin() {
		return m_Origin;
	}
	
	/**
	 * After the prefix, paths are read as /volume/catalog/object. A single segment goes to a
	 * system call, volume plus catalog goes to a listing, and a full path goes to the verb
	 * handler.
	 */
	@Override
	public int handle(RestfulRequest req,RestfulResponse rep) throws IOException {
		// Authorization is checked before the path, so a rejected request gets 403 even for a URI
		// this service would not map.
		if(!m_Authorizer.verify(req)) {
			return 403;
		}

		String uri=req.getUri();
		// Example: prefix "/oss" turns "/oss/vol/cat/obj" into "/vol/cat/obj". A URI outside the
		// prefix returns 0 instead of an HTTP status.
		if(m_Prefix!=null && m_Prefix.length()>0) {
			if(!uri.startsWith(m_Prefix)) return 0;
			uri=uri.substring(m_Prefix.length());
		}
		
		if(uri.length()<1 || '/'!=uri.charAt(0)) {
			return 0;
		} else if("/".equals(uri)) {
			return 501;
		}
		int idxVolume=uri.indexOf('/',1),idxCatalog;
		// Example: "/~events" has no second slash, so idxVolume is -1 and the decoded "~events"
		// goes to sys.
		if(idxVolume<1) {
			String key=uri.substring(1);
			key=Misc.decodeUrl(key);
			return sys(key,req,rep);
		}
		String volume=uri.substring(1,idxVolume);
		// The volume segment is decoded and lowercased before the comparison, so only a lower-case
		// m_VolumeName can match.
		if(m_VolumeName!=null) {
			volume=Misc.decodeUrl(volume);
			if(!m_VolumeName.equals(volume.toLowerCase())) {
				_Logger.warn("卷不匹配["+m_VolumeName+"] "+uri);
				return 415;
			}
		}
		String catalog,object;
		// Examples: "/vol/cat" and "/vol/cat/" give catalog "cat" with no object; "/vol/cat/a/b"
		// gives object "a/b". "/vol/" gives an empty catalog, which search answers with the list
		// of storages.
		idxCatalog=uri.indexOf('/',idxVolume+1);
		if(idxCatalog<1) {
			catalog=uri.substring(idxVolume+1);
			object=null;
		} else if(idxCatalog+1==uri.length()) {
			catalog=uri.substring(idxVolume+1,idxCatalog);
			object=null;
		} else {
			catalog=uri.substring(idxVolume+1,idxCatalog);
			object=Misc.decodeUrl(uri.substring(idxCatalog+1));
		}
		
		rep.setStatus(200);
		catalog=Misc.decodeUrl(catalog);
		if(object==null) {
			return search(catalog,req,rep);
		}
		if("GET".equals(req.getVerb())) {
			return get(uri,catalog,object,req,rep);
		}
		if("HEAD".equals(req.getVerb())) {
			return head(uri,catalog,object,req,rep);
		}
		// From here uri is the decoded path without its leading slash, e.g. "vol/cat/a%20b"
		// becomes "vol/cat/a b". PUT and DELETE use it as the origin object key; GET and HEAD
		// above received the raw form.
		uri=Misc.decodeUrl(uri.substring(1));
		if("PUT".equals(req.getVerb())) {
			StorageExt storage=m_Volume.openStorage(catalog);
			EntityKey key=EntityKey.valueOf(storage.getNamespace(), object);
			// When bit 0x1000000 of the ops parameter is set, the request is handed to
			// storage.sync. This is tested before the recovery check, so such requests are
			// accepted while normal writes get 503.
			int ops=Misc.toInt(req.getParams().getParam("ops"),0);
			if(0x1000000==(0x1000000&ops)) {
				SyncEntity syncEntity=new WrapSyncEntity(key,req);
				// Only a -1 result from sync answers 200; any other result answers 304.
				if(-1==storage.sync(syncEntity)) return 200;
				return 304;
			}
			if(isRecovery()) return 503;
			
			Entity entity=storage.getEntity(key,2);
			return put(uri,entity,req,rep);
		}
		if("DELETE".equals(req.getVerb())) {
			return delete(uri,catalog,object,req,rep);
		}
		return 405;
	}
	/**
	 * Handles single-segment paths. Only GET of ~events and GET of ~account are served; anything
	 * else is logged and returns 415.
	 */
	private int sys(String object,RestfulRequest req,RestfulResponse rep) throws IOException {
		if("GET".equals(req.getVerb())) {
			if("~events".equals(object)) {
				if(isRecovery()) return 503;
				SinglyLinkedLifo<RestfulListener> listeners=m_Listeners;
				EventBuffer eb=m_EventBuffer;
				if(listeners==null || eb==null) {
					rep.setHeader("x-oss-none","event");
					return 404;
				}
				// /~events?id=ID&storages=XXX&timeout=60&timestamp=
				List<String> ls=null;
				RestfulParams params=req.getParams();
				String storages=params.getParam("storages");
				// Storage names are lowercased and split on ';', e.g. "Docs;img" gives [docs,
				// img]. Event namespaces are then matched against these by exact string.
				if(!Misc.isEmpty(storages)) ls=Arrays.asList(storages.toLowerCase().split(";"));
				String timestamp=params.getParam("timestamp");
				String format=params.getParam("format");
				if(isJsonAccept() && Misc.isEmpty(format)) {
					format=req.getHeaders().getHeader("Accept");
				}
				boolean isJson=OssApiExt.isJson(format);
				// The timeout parameter defaults to 60 and is reduced by one, and the listener
				// raises anything below 1 to 1. With no timestamp, only events from the last
				// 3600000 ms (one hour) qualify.
				RestfulListener listener=new RestfulListener(ls,rep,
						Misc.toInt(params.getParam("timeout"),60)-1,
						Misc.isEmpty(timestamp)? (TimeUtil.currentTimeMillis()-3600000L):Long.parseLong(timestamp),
						isJson
						);
				// A MaxKeys of 0 or less leaves the listener's default of 100.
				listener.setMaxKeys(Misc.toInt(params.getParam("MaxKeys"),0));
				// If buffered events already match, or the listener has already timed out, the
				// reply is written now and the listener is never registered.
				if(listener.event(eb)) return 200;
				
				// Otherwise the response becomes asynchronous and is queued; the volume listener
				// answers it on a later storage event. The return value 1 stands for this pending
				// state.
				rep.setAsync(listener.timeout>0? listener.timeout:0);
				synchronized (listeners) {
					listeners.addHead(listener);
				}
				if(_Logger.isTraceEnabled()) {
					_Logger.trace("异步："+params.getParam("id")+"-"+storages);
				}
				return 1;
			} else if("~account".equals(object)) {
				StringAppender sb=new StringAppender(1024);
				sb.append("<AccountResult><Account>");
				sb.append("<NodeId>").append(m_Volume.getNodeId()).append("</NodeId>");
				OssApi origin=this.m_Origin;
				if(origin!=null) {
					if(!Misc.isEmpty(origin.getHost())) {
						sb.append("<Host>").append(origin.getHost()).append("</Host>");
					}
					if(!Misc.isEmpty(origin.getAccessKeyId())) {
						sb.append("<KeyId>").append(origin.getAccessKeyId()).append("</KeyId>");
					}
					if(!Misc.isEmpty(origin.getAccessKeySecret())) {
						sb.append("<KeySecret>").append(origin.getAccessKeySecret()).append("</KeySecret>");
					}
					if(!Misc.isEmpty(origin.getBucket())) {
						sb.append("<Bucket>").append(origin.getBucket()).append("</Bucket>");
					}
					sb.append("<ConnectTimeout>").append(origin.getConnectTimeout()).append("</ConnectTimeout>");
					sb.append("<ReadTimeout>").append(origin.getReadTimeout()).append("</ReadTimeout>");
					BlowfishStream bf=origin.getBlowfish();
					if(bf!=null) sb.append("<BfKey>").append(bf.getKey()).append("</BfKey>");
					if(origin instanceof OssApiExt) {
						String perfixUrl=((OssApiExt)origin).getPrefixUrl();
						if(!Misc.isEmpty(perfixUrl)) {
							sb.append("<PrefixUrl>");
							Misc.encodeXml(perfixUrl, sb);
							sb.append("</PrefixUrl>");
						}
					}
				}
				sb.append("</Account></AccountResult>");
				ByteBuffer content=sb.toByteBuffer("UTF-8");
				sb=null;
				sendXmlData(rep,content);
				return 200;
			}
		}
		_Logger.warn("不支持的系统调用["+object+"]("+req.getVerb()+")");
		return 415;
	}
	/**
	 * Pushes one entity to the origin under the key volumeName/namespace/id, e.g.
	 * "vol/docs/a.txt". Returns 0 when no origin is usable and -3 when the sync entry has no
	 * entity. If the origin already holds the object, any result other than 1 from comparing the
	 * local version with its x-oss-meta-ver is returned as is, and nothing is uploaded.
	 */
	public int sync(String volumeName,SyncEntity entity) throws IOException {
		if(!isOriginUsable()) return 0;
		
		Entity willBe=entity.getEntity();
		if(null==willBe) {
			_Logger.warn("同步源无存储项{key:{},ver:{}}",entity.getKey(),entity.getVersion());
			return -3;
		}
		String ossId=new StringBuilder(String.valueOf(volumeName)).append('/')
				.append(willBe.getKey().getNamespace()).append('/')
				.append(willBe.getKey().getId()).toString();
		OssObject oo=m_Origin.headObject(m_Origin.getBucket(),ossId);
		if(oo!=null) {
			int n=VersionTag.compareVersion(willBe.getVersion(),oo.getHeader("x-oss-meta-ver"));
			if(1!=n) return n;
		}
		// The metadata is sent as x-oss-meta headers, so a later headObject can compare versions
		// against it.
		oo=new OssObject(m_Origin.getBucket(),ossId,
				StringPair.valueOf("x-oss-meta-ver", willBe.getVersion()),
				StringPair.valueOf("x-oss-meta-name",willBe.getName()),
				StringPair.valueOf("x-oss-meta-com",willBe.getComment()),
				StringPair.valueOf("x-oss-meta-len", String.valueOf(willBe.length())),
				StringPair.valueOf("x-oss-meta-lastupdate",TimeUtil.formatGMT(willBe.getLastupdate()))
				);
		oo.setContentType(willBe.getType());
		Bytes data;
		// The whole content is buffered in memory before the upload; a null result uploads an
		// empty object.
		InputStream ins=willBe.getContentAsStream();
		try {
			data=CachedInputStream.toBytes(ins);
		} finally {
			ins.close();
		}
		try {
			OssObject ossRet;
			if(data==null) {
				ossRet=m_Origin.putObject(oo,null,0,0,0x1000000);
			} else {
				ossRet=m_Origin.putObject(oo,data.getBytes(),data.getOffset(),data.getSize(),0x1000000);
			}

			_Logger.trace("sync {}", ossRet);
		} catch (IOException e) {
			// With OPTION_OSS_FAIL_CONTINUE the upload error is only logged, and 1 is still
			// returned.
			if(OPTION_OSS_FAIL_CONTINUE!=(OPTION_OSS_FAIL_CONTINUE&m_Options)) throw e;
			_Logger.error("sync回源失败继续[{}]{}",oo);
		}
		
		return 1;
	}
	/**
	 * During recovery, only a request naming a version is served, and a miss there answers 503,
	 * not 404.
	 */
	private int head(String uri,String catalog,String object,RestfulRequest req,RestfulResponse rep) throws IOException {
		String ver=req.getParams().getParam("ver");
		Entity entity=null;
		if(isRecovery()) {
			if(!Misc.isEmpty(ver)) {
				entity=getEntity(catalog, object, ver);
			}
			if(entity==null) return 503;
		} else {
			entity=getEntity(catalog, object, ver);
		}
		if(entity==null) {
			rep.setHeader("x-oss-none","object");
			return 404;
		}
		sendHead(rep,entity,null);
		return 200;
	}
	/**
	 * With op=versions, lists the object's versions one page at a time. Otherwise, sends the
	 * entity's headers and content: the version named in ver, or a lookup by id alone.
	 */
	private int get(String uri,String catalog,String object,RestfulRequest req,RestfulResponse rep) throws IOException {
		// op=versions
		RestfulParams params=req.getParams();
		String op=params.getParam("op");
		if("versions".equalsIgnoreCase(op)) {
			if(isRecovery()) return 503;
			Storage storage=m_Volume.getStorage(catalog);
			if(storage==null) {
				rep.setHeader("x-oss-none","catalog");
				return 404;
			}
			ResultPage<EntityVersion> rp=storage.getVersions(EntityKey.valueOf(storage.getNamespace(),object));
			if(rp==null || rp.getCount()==0) {
				rep.setHeader("x-oss-none","object");
				return 404;
			}
			// MaxKeys sets the page size (default 100), and Page sets the 1-based page number
			// (default 1).
			rp.setPageSize(Misc.toInt(params.getParam("MaxKeys"),100));
			rp.gotoPage(Misc.toInt(params.getParam("Page"),1));
			String format=params.getParam("format");
			// An explicit format parameter wins. The Accept header is used only when
			// OPTION_JSON_ACCEPT is set, and XML is the fallback.
			if(isJsonAccept() && Misc.isEmpty(format)) {
				format=req.getHeaders().getHeader("Accept");
			}
			if(OssApiExt.isJson(format)) {
				sendVersionsJson(object, rp, rep);
			} else {
				sendVersionsXml(object, rp, rep);
			}
			return 200;
		}
		Entity entity=null;
		/** 如果有强制版本则走强制版本 */
		String ver=params.getParam("ver");
		if(isRecovery()) {
			// 恢复中只允许访问指定版本
			if(!Misc.isEmpty(ver)) {
				entity=getEntity(catalog, object, ver);
			}
			if(entity==null) return 503;
		} else {
			entity=getEntity(catalog, object, ver);
		}
		if(entity==null) {
			rep.setHeader("x-oss-none","object");
			return 404;
		}
		// limit defaults to -1, which turns the check off. With limit=1000, an entity of 5000
		// bytes gets headers only and status 304.
		int limit=Misc.toInt(params.getParam("limit"),-1);
		if(limit>=0 && entity.length()>limit) {
			sendHead(rep,entity,null);
			return 304;
		}
		
		// Only the token for the active mode counts: "gzip" when OPTION_GZIP_SUPPORTED is set,
		// otherwise "t-gzip".
		String acceptEncoding=Misc.toString(req.getHeaders().getHeader(
				"Accept-Encoding")).toLowerCase();
		try {
			if(isGzipSupported()) {
				sendEntity(entity,rep,SimpleHttp.isMatchWhole(acceptEncoding, "gzip"));
			} else {
				sendEntity(entity,rep,SimpleHttp.isMatchWhole(acceptEncoding, "t-gzip"));
			}
		} catch (FileNotFoundException e) {
			_Logger.warn("数据丢失["+uri+"]"+entity,e);
			return 410;
		} catch (InvalidEncodingException e) {
			_Logger.warn("数据异常["+uri+"]"+entity,e);
			return 410;
		} catch (ZipException e) {
			_Logger.warn("解压缩异常["+uri+"]"+entity,e);
			return 410;
		}
		
		return 200;
	}
	/**
	 * For a copy onto itself, only rewrites metadata. Otherwise writes new content under a version
	 * check, sending it to the origin before local storage.
	 */
	private int put(String uri,Entity entity,RestfulRequest req,RestfulResponse rep) throws IOException {
		RestfulHeaders headers=req.getHeaders();
		String name=headers.getHeader("x-oss-meta-name");
		String type=headers.getHeader("Content-Type");
		// fixUri brings the copy source into the same decoded, slash-less form as uri so the two
		// can be compared.
		String source=fixUri(headers.getHeader("x-oss-copy-source"));
		if(!Misc.isEmpty(source)) {
			// OssApiExt names the source after the prefix, OssApi after its bucket ("/bucket/vol/ns/id").
			if(!uri.equals(source) && !source.endsWith("/"+uri)) {
				_Logger.warn("不支持复制 "+source+" => "+uri);
				return 406;
			}
			// 只更新元数据（例如名称），不更新版本
			// A copy with neither name nor version (OssVolume opening it) only sends back its current state.
			if(!Misc.isEmpty(name)||(!Misc.isEmpty(headers.getHeader("x-oss-meta-ver"))&&!Misc.isEmpty(entity.getVersion()))) {
				entity.setName(name);
				entity.setType(type);
				entity.flush();
				if(isOriginUsable()) {
					String version=entity.getVersion();
					// An empty entity is put to the origin again without data and with flag 0, and
					// a version conflict there is only logged. Otherwise the origin object is
					// copied onto itself, which changes its metadata without resending the
					// content.
					if(0==entity.length()) {
						OssObject oo=new OssObject(m_Origin.getBucket(),uri,
								StringPair.valueOf("x-oss-meta-ver", version),
								StringPair.valueOf("x-oss-meta-name",name),
								StringPair.valueOf("x-oss-meta-len", "0")
								);
						oo.setContentType(type);
						try {
							m_Origin.putObject(oo,null,0,0,0);
						} catch (VersionConflictException e) {
							_Logger.warn("回源版本冲突{uri:"+uri+",ver:"+version+"}",e);
						}
					} else {
						OssObject oo=new OssObject(m_Origin.getBucket(),uri,
								StringPair.valueOf("x-oss-meta-ver", version),
								StringPair.valueOf("x-oss-meta-name",name),
								StringPair.valueOf("x-oss-meta-len", String.valueOf(entity.length()))
								);
						oo.setContentType(type);
						m_Origin.copyObject(oo,oo);
					}
				}
			}
			sendHead(rep,entity,null);
			return 200;
		}
		
		// 版本检查，版本不一致则冲突
		String ver=headers.getHeader("x-oss-meta-ver");// 验证版本
		// Any nonzero result from comparing the sent x-oss-meta-ver with the stored version is a
		// conflict (409 with the current headers). The exception is when
		// OPTION_OVERWRITE_NO_CONTENT is on and the stored entity has length 0.
		int n=VersionTag.compareVersion(ver,entity.getVersion());
		if(0!=n) {
			// 覆写空内容版本
			if(OPTION_OVERWRITE_NO_CONTENT!=(OPTION_OVERWRITE_NO_CONTENT&m_Options)
				|| 0!=entity.length()) {
				sendHead(rep,entity,null);
				_Logger.warn("版本冲突("+entity.length()+")["+entity.getKey()+"]"+entity.getVersion()+"/"+ver);
				return 409;
			}
			_Logger.error("覆写无内容的高版本["+entity.getKey()+"/"+entity.getVersion()+"]["+ver+"]");
		}
		String comment=headers.getHeader("x-oss-meta-com");

		entity.setName(name);
		entity.setType(type);
		// The content stream supplies the new version and the timestamp used in the origin
		// metadata and headers. It is closed on success or cancelled in the finally block.
		ContentOutputStream out=entity.openContentStream();
		String etag=null;
		boolean respond=false; // 是否已经响应
		Date lastupdate=new Date(out.getTimestamp());
		try {
			// The body is read fully into memory so that the same bytes go to the origin and to
			// local storage.
			Bytes data=CachedInputStream.toBytes(req.getContent());
			// The origin is written first. Without OPTION_OSS_FAIL_CONTINUE, an origin failure
			// escapes before any local write, and the open stream is cancelled.
			if(isOriginUsable()) {
				OssObject oo=new OssObject(m_Origin.getBucket(),uri,
					StringPair.valueOf("x-oss-meta-ver", out.getVersion()),
					StringPair.valueOf("x-oss-meta-name",name),
					StringPair.valueOf("x-oss-meta-len",data==null?"":String.valueOf(data.getSize())),
					StringPair.valueOf("x-oss-meta-com",comment),
					StringPair.valueOf("x-oss-meta-lastupdate",TimeUtil.formatGMT(lastupdate))
					);
				oo.setContentType(type);
				OssObject ossRet=null;
				try {
					if(data==null) {
						_Logger.trace("is <null>"+entity);
						ossRet=m_Origin.putObject(oo,null,0,0,0x1000000);
					} else {
						ossRet=m_Origin.putObject(oo,data.getBytes(),data.getOffset(),data.getSize(),0x1000000);
					}
				} catch (IOException e) {
					if(OPTION_OSS_FAIL_CONTINUE!=(OPTION_OSS_FAIL_CONTINUE&m_Options)) throw e;
					_Logger.error("PUT回源失败继续[{}]{}",out.getVersion(),uri);
				}
				// With OPTION_OSS_FAST the client is answered as soon as the origin accepts, using
				// the origin's ETag, and the local write continues afterwards. respond stops a
				// second header send at the end.
				if(ossRet!=null && OPTION_OSS_FAST==(OPTION_OSS_FAST&m_Options)) {
					etag=ossRet.getHeader("ETag");
					try {
						rep.setHeader("Last-Modified", TimeUtil.formatGMT(lastupdate));
						rep.setHeader("ETag",etag);
						rep.setHeader("x-oss-meta-len",data==null?"0":String.valueOf(data.getSize()));
						rep.setHeader("Content-Type", OssApi.encodeHead(oo.getContentType()));
						rep.setHeader("x-oss-meta-ver",OssApi.encodeHead(out.getVersion()));
						rep.setHeader("x-oss-meta-name",OssApi.encodeHead(name));
						rep.send((InputStream)null);
					} catch (IOException e) {
						_Logger.error("PUT返回出错["+uri+"]",e);
					}
					respond=true;
				}
			}
			if(!Misc.isEmpty(comment)) out.setComment(comment);
			if(data!=null) out.write(data.getBytes(),data.getOffset(),data.getSize());
			out.close();
			// Nulling out marks success, so the finally block does not cancel the stream.
			out=null;
		} catch (VersionConflictException e) {
			_Logger.warn("写入版本冲突{uri:"+uri+",ver:"+ver+"}",e);
			return 409;
		} catch (TernIoException e) {
			return 500;
		} finally {
			if(out!=null) {
				try {
					out.cancel();
				} catch (Exception e) {
					_Logger.error("取消出错 "+entity,e);
				}
			}
		}
		if(!respond) sendHead(rep,entity,etag);
		return 200;
	}
	/**
	 * A missing catalog answers 404 and a missing object 204, both marked with x-oss-none. After a
	 * local delete, the 200 reply is sent before the origin delete, so an origin error arises only
	 * after the client has its answer.
	 */
	private int delete(String uri,String catalog,String object,RestfulRequest req,RestfulResponse rep) throws IOException {
		Storage storage=m_Volume.getStorage(catalog);
		if(storage==null) {
			rep.setHeader("x-oss-none","catalog");
			return 404;
		}
		if(!storage.removeEntity(object)) {
			rep.setHeader("x-oss-none","object");
			return 204;
		}
		rep.setStatus(200);
		rep.send((InputStream)null);
		if(isOriginUsable()) {
			m_Origin.deleteObject(m_Origin.getBucket(),uri);
		}
		return 200;
	}
	/**
	 * Applies handle's prefix and slash rules and returns the decoded path without its leading
	 * slash, or null when the URI does not map. Examples: "/vol/cat/obj" gives "vol/cat/obj";
	 * "/vol" gives null because no second slash follows.
	 */
	public String fixUri(String uri) { // 校正URI为Entity名
		if(uri==null || uri.length()==0) return null;
		
		if(m_Prefix!=null && m_Prefix.length()>0) {
			if(!uri.startsWith(m_Prefix)) return null;
			uri=uri.substring(m_Prefix.length());
		}
		if(uri.length()<1 || '/'!=uri.charAt(0)) return null;
		
		int idxVolume=uri.indexOf('/',1);
		if(idxVolume<1) {
			return null;
		}
		uri=Misc.decodeUrl(uri.substring(1));
		return uri;
	}
	/**
	 * Writes the entity's metadata as response headers. The stored token becomes the ETag when
	 * none is passed, and an empty version is sent as "~".
	 */
	private void sendHead(RestfulResponse rep,Entity entity,String etag) throws IOException {
		Date d=entity.getLastupdate();
		if(d!=null) rep.setHeader("Last-Modified", TimeUtil.formatGMT(d));
		int headLen=0; // header的长度不超4K
		String token=entity.getToken();
		if(!Misc.isEmpty(token)) {
			if(Misc.isEmpty(etag)) etag=token;
			token=OssApi.encodeHead(token);
			rep.setHeader("x-oss-meta-token",token);
			headLen+=token.length();
		}
		if(!Misc.isEmpty(etag)) {
			rep.setHeader("ETag", etag);
			headLen+=etag.length();
		}
		String ver=entity.getVersion();
		if(Misc.isEmpty(ver)) ver="~";
		else {
			ver=OssApi.encodeHead(ver);
			headLen+=ver.length();
		}
		rep.setHeader("x-oss-meta-ver", ver);
		// x-oss-meta-len is left out for empty entities.
		if(entity.length()>0) rep.setHeader("x-oss-meta-len", String.valueOf(entity.length()));
		rep.setHeader("Content-Type",OssApi.encodeHead(entity.getType()));
		String name=entity.getName();
		if(!Misc.isEmpty(name)) {
			name=OssApi.encodeHead(name);
			rep.setHeader("x-oss-meta-name", name);
			headLen+=name.length();
		}
		String comment=entity.getComment();
		// headLen adds up the encoded token, ETag, version and name. The comment is added only
		// while that total is under 4096, and it goes through Misc.limit with 1000 before
		// encoding.
		if(!Misc.isEmpty(comment) && headLen<4096) {
			comment=OssApi.encodeHead(Misc.limit(comment,1000));
			rep.setHeader("x-oss-meta-com", comment);
		}
	}
	/**
	 * When gzip is accepted, the stream from getCompressStream(1) is wrapped with GzipWrapHeader.
	 * If the entity has no such stream, the raw content is sent with its length.
	 */
	private void sendEntity(Entity entity,RestfulResponse rep,boolean gzipEnabled) throws IOException {
		sendHead(rep,entity,null);
		InputStream in=null;
		if(gzipEnabled) { // GZIP压缩
			in=entity.getCompressStream(1);
			if(in!=null) {
				rep.setHeader("Vary", "Accept-Encoding");
				rep.setHeader("Content-Encoding", "gzip");
				GzipWrapHeader gzip=new GzipWrapHeader(in);
				in=gzip;
				long size=gzip.length();
				// Content-Length is set only when the wrapped size is positive.
				if(size>0) rep.setHeader("Content-Length",String.valueOf(size));
			}
		}
		if(in==null) {
			in=entity.getContentAsStream();
			rep.setHeader("Content-Length",String.valueOf(entity.length()));
		}
		rep.send(in);
	}
	/**
	 * Returns null when the catalog does not exist. An empty ver looks the entity up by id alone;
	 * otherwise by namespace key and that exact version.
	 */
	private Entity getEntity(String catalog,String object,String ver) {
		Storage storage=m_Volume.getStorage(catalog);
		if(storage==null) return null;
		
		if(Misc.isEmpty(ver)) {
			return storage.getEntity(object);
		} else {
			return storage.getEntity(EntityKey.valueOf(storage.getNamespace(), object),ver);
		}
	}
	
	/**
	 * GET lists a catalog page according to op: searchrange by first/last, searchlately by
	 * begin/end dates, synclately as sync entries since lately, and otherwise by key prefix. An
	 * empty catalog lists the volume's storages. PUT and DELETE answer 501; other verbs answer
	 * 405.
	 */
	protected int search(String catalog,RestfulRequest req,RestfulResponse rep) throws IOException
	{
		if("GET".equals(req.getVerb())) {
			if(Misc.isEmpty(catalog)) {
				sendDir(m_Volume.getNodeId(),m_Volume.getStorages(),rep);
				return 200;
			}
			StorageExt storage=m_Volume.getStorage(catalog);
			// During recovery only system storages can still be listed; any other catalog, even a
			// missing one, gets 503 instead of 404.
			if(isRecovery() 
					&& !(storage!=null && storage.isSystemStorage())// 系统库需要能访问
				) return 503;
			if(storage==null) {
				rep.setHeader("x-oss-none","catalog");
				return 404;
			}
			RestfulParams params=req.getParams();
			ResultPage<EntityKey> rp;
			
			// op is matched case-insensitively; any value not recognized falls through to the
			// prefix listing.
			final String op=Misc.toString(params.getParam("op")).toLowerCase();
			if("searchrange".equals(op)) {
				String first=params.getParam("first");
				String last=params.getParam("last");
				rp=storage.searchRange(first,last);
			} else if("searchlately".equals(op)) {
				Date begin=TimeUtil.parseDate(params.getParam("begin"));
				Date end=TimeUtil.parseDate(params.getParam("end"));
				rp=storage.searchLately(begin, end);
			} else if("synclately".equals(op)) {
				Date lately=TimeUtil.parseDate(params.getParam("lately"));
				List<SyncEntity> lst=storage.syncLately(lately);
				// A null sync list answers 204.
				if(lst==null) return 204;
				String format=params.getParam("format");
				if(isJsonAccept() && Misc.isEmpty(format)) {
					format=req.getHeaders().getHeader("Accept");
				}
				if(OssApiExt.isJson(format)) {
					sendSyncEntitysJson(storage,lst,rep);
				} else {
					sendSyncEntitysXml(storage,lst,rep);
				}
				return 200;
			} else {
				String prefix=params.getParam("prefix");
				rp=storage.startsWith(prefix);
			}
			rp.setPageSize(Misc.toInt(params.getParam("MaxKeys"),100));
			rp.gotoPage(Misc.toInt(params.getParam("Page"),1));
			// Only the value detail=detail turns on per-entry metadata, which loads every listed
			// entity.
			final boolean isDetail="detail".equals(params.getParam("detail"));
			
			String format=params.getParam("format");
			if(isJsonAccept() && Misc.isEmpty(format)) {
				format=req.getHeaders().getHeader("Accept");
			}
			if(OssApiExt.isJson(format)) {
				sendResultPageJson(storage,rp,rep,isDetail);
			} else {
				sendResultPageXml(storage,rp,rep,isDetail);
			}
			return 200;
		} else if("PUT".equals(req.getVerb())) {
			return 501;
		} else if("DELETE".equals(req.getVerb())) {
			return 501;
		}
		return 405;
	}
	/**
	 * Capacity estimate of 100 characters per entry: 5 entries reserve 500, and 0 or 1 entries
	 * reserve 128.
	 */
	protected void sendSyncEntitysJson(StorageExt storage,List<SyncEntity> entitys,RestfulResponse rep) throws IOException {
		int capacity=entitys.size(); // 平均每项100字节
		capacity=capacity>1? (capacity*100):128;
		StringAppender sb=new StringAppender(capacity);
		sb.append("{");
		sb.append("\"name\":\"");
		JsonMapped.escape(storage.getNamespace(), sb);
		// maxKeys reports how many entries are returned, not a requested limit.
		sb.append("\",\"maxKeys\":").append(entitys.size());
		sb.append(",\"contents\":[");
		String last=null;
		for(SyncEntity e:entitys) {
			// last only marks whether a comma is needed before the next entry.
			if(last!=null) sb.append(",");
			last=e.getKey().getId();
			sb.append("\n{\"key\":\"");
			JsonMapped.escape(last, sb);
			sb.append("\"");
			Date t=e.getTimestamp();
			if(t!=null) {
				sb.append(",\"timestamp\":\"");
				TimeUtil.formatTimestamp(t.getTime(),sb);
				sb.append("\"");
			}
			sb.append(",\"version\":\"");
			JsonMapped.escape(e.getVersion(), sb);
			sb.append("\",\"event\":").append(e.getEvent());
			sb.append("}");
		}
		sb.append("]}");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendJsonData(rep,content);
	}
	/**
	 * The list is not paged, so IsTruncated is always False and MaxKeys is the entry count.
	 */
	protected void sendSyncEntitysXml(StorageExt storage,List<SyncEntity> entitys,RestfulResponse rep) throws IOException {
		StringAppender sb=new StringAppender(1024);
		sb.append("<ListBucketResult>");
		sb.append("<Name>").append(storage.getNamespace()).append("</Name>"); // Catalog
		sb.append("<Prefix/>");
		sb.append("<Marker/>");
		sb.append("<MaxKeys>").append(entitys.size()).append("</MaxKeys>");
		sb.append("<Delimiter></Delimiter>");
		sb.append("<IsTruncated>False</IsTruncated>");
		for(SyncEntity e:entitys) {
			sb.append("<Contents>");
			sb.append("<Key>");
			Misc.encodeXml(e.getKey().getId(), sb);
			sb.append("</Key>");
			Date t=e.getTimestamp();
			if(t!=null) {
				sb.append("<Timestamp>");
				sb.append(TimeUtil.formatGMT(t));
				sb.append("</Timestamp>");
			}
			sb.append("<Version>").append(e.getVersion()).append("</Version>");
			sb.append("<Event>").append(e.getEvent()).append("</Event>");
			sb.append("</Contents>");
		}
		sb.append("</ListBucketResult>");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendXmlData(rep,content);
	}
	
	/**
	 * Content-Length is taken from the buffer's remaining bytes before the send.
	 */
	protected static void sendXmlData(RestfulResponse rep,ByteBuffer content) throws IOException {
		rep.setHeader("Content-Type", "text/xml;charset=UTF-8");
		rep.setHeader("Content-Length", String.valueOf(content.remaining()));
		rep.send(content);
	}
	protected static void sendJsonData(RestfulResponse rep,ByteBuffer content) throws IOException {
		rep.setHeader("Content-Type", "application/json;charset=UTF-8");
		rep.setHeader("Content-Length", String.valueOf(content.remaining()));
		rep.send(content);
	}
	/**
	 * Each storage's count comes from a full startsWith(null) query, so the work grows with the
	 * number of storages.
	 */
	protected void sendDir(String nodeId,List<Storage> storages,RestfulResponse rep) throws IOException {
		StringAppender sb=new StringAppender(1024);
		sb.append("<ListBucketResult>");
		sb.append("<Name>").append(Misc.toString(getVolumeName())).append("</Name>");
		sb.append("<Node>").append(nodeId).append("</Node>");
		sb.append("<Count>").append(storages.size()).append("</Count>");
		for(Storage s:storages) {
			sb.append("<CommonPrefixes>");
			sb.append("<Prefix>").append(s.getNamespace()).append("</Prefix>");
			sb.append("<Count>").append(s.startsWith(null).getCount()).append("</Count>");
			sb.append("</CommonPrefixes>");
		}
		sb.append("</ListBucketResult>");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendXmlData(rep,content);
	}
	/**
	 * Keys are written as namespace/id.
	 */
	private void sendResultPageXml(Storage storage,ResultPage<EntityKey> rp,
			RestfulResponse rep,boolean detail)	throws IOException {
		StringAppender sb=new StringAppender(1024);
		sb.append("<ListBucketResult>");
		sb.append("<Name>").append(storage.getNamespace()).append("</Name>"); // Catalog
		sb.append("<Prefix/>");
		sb.append("<Marker/>");
		sb.append("<MaxKeys>").append(rp.getPageSize()).append("</MaxKeys>");
		sb.append("<Delimiter></Delimiter>");
		// The page counts as truncated when it comes before the last page. Position is the 0-based
		// index of the page's first key, e.g. page 3 with size 100 starts at 200.
		boolean isTruncated=rp.getPage()<rp.getPageCount();
		sb.append("<IsTruncated>").append(isTruncated?"True":"False").append("</IsTruncated>");
		sb.append("<Count>").append(rp.getCount()).append("</Count>");
		sb.append("<Position>").append((rp.getPage()-1)*rp.getPageSize()).append("</Position>");
		String last="";
		for(EntityKey k:rp) {
			last=(storage.getNamespace()+"/"+k.getId());
			sb.append("<Contents>");
			sb.append("<Key>");
			Misc.encodeXml(last, sb);
			sb.append("</Key>");
			if(detail) {
				Entity e=storage.getEntity(k,0);
				if(e!=null) {
					sb.append("<Size>").append(e.length()).append("</Size>");
					if(!Misc.isEmpty(e.getVersion())) {
						sb.append("<Version>").append(e.getVersion()).append("</Version>");
					}
					Date lastupdate=e.getLastupdate();
					if(lastupdate!=null) {
						sb.append("<LastModified>");
						sb.append(TimeUtil.formatGMT(lastupdate));
						sb.append("</LastModified>");
					}
					if(!Misc.isEmpty(e.getName())) {
						sb.append("<Name>");
						Misc.encodeXml(e.getName(), sb);
						sb.append("</Name>");
					}
					if(!Misc.isEmpty(e.getComment())) {
						sb.append("<Comment>");
						Misc.encodeXml(e.getComment(), sb);
						sb.append("</Comment>");
					}
					if(!Misc.isEmpty(e.getToken())) {
						sb.append("<ETag>").append(e.getToken()).append("</ETag>");
					}
				}
			}
			sb.append("</Contents>");
		}
		// NextMarker holds the page's last key only when more pages follow; otherwise it stays
		// empty.
		sb.append("<NextMarker>");
		if(isTruncated) {
			Misc.encodeXml(last, sb);
		}
		sb.append("</NextMarker>");
		sb.append("</ListBucketResult>");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendXmlData(rep,content);
	}
	private void sendResultPageJson(Storage storage,ResultPage<EntityKey> rp,
			RestfulResponse rep,boolean detail) throws IOException {
		// Capacity is 60 characters for each of min(page size, total count) keys, e.g. size 100
		// with 30 keys reserves 1800; 0 or 1 keys reserve 128.
		int capacity=rp.getPageSize(); // 平均每项60字节
		if(capacity>rp.getCount()) capacity=rp.getCount();
		capacity=capacity>1? (capacity*60):128;
		StringAppender sb=new StringAppender(capacity);
		sb.append("{");
		sb.append("\"name\":\"");
		JsonMapped.escape(storage.getNamespace(), sb);
		sb.append("\",\"maxKeys\":").append(rp.getPageSize());
		sb.append(",\"count\":").append(rp.getCount());
		sb.append(",\"position\":").append((rp.getPage()-1)*rp.getPageSize());
		sb.append(",\"contents\":[");
		String last=null;
		for(EntityKey k:rp) {
			if(last!=null) sb.append(",");
			sb.append("\n{\"key\":\"");
			// Unlike the XML listing, keys here are bare ids without the namespace.
			last=k.getId();
			JsonMapped.escape(last, sb);
			sb.append("\"");
			if(detail) {
				Entity e=storage.getEntity(k,0);
				if(e!=null) {
					sb.append(",\"size\":").append(e.length());
					if(!Misc.isEmpty(e.getVersion())) {
						sb.append(",\"version\":\"").append(e.getVersion()).append("\"");
					}
					Date lastupdate=e.getLastupdate();
					if(lastupdate!=null) {
						sb.append(",\"lastModified\":\"");
						TimeUtil.formatTimestamp(lastupdate.getTime(),sb);
						sb.append("\"");
					}
					if(!Misc.isEmpty(e.getName())) {
						sb.append(",\"name\":\"");
						JsonMapped.escape(e.getName(), sb);
						sb.append("\"");
					}
					if(!Misc.isEmpty(e.getComment())) {
						sb.append(",\"comment\":\"");
						JsonMapped.escape(e.getComment(), sb);
						sb.append("\"");
					}
					if(!Misc.isEmpty(e.getToken())) {
						sb.append(",\"etag\":\"");
						JsonMapped.escape(e.getToken(), sb);
						sb.append("\"");
					}
				}
			}
			sb.append("}");
		}
		sb.append("]}");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendJsonData(rep,content);
	}
	/**
	 * Comments are wrapped in CDATA instead of being XML-escaped, and a missing version or time
	 * leaves out its element.
	 */
	private void sendVersionsXml(String object,ResultPage<EntityVersion> rp,
			RestfulResponse rep) throws IOException {
		StringAppender sb=new StringAppender(1024);
		sb.append("<ListVersionResult>");
		sb.append("<Key>");
		Misc.encodeXml(object, sb);
		sb.append("</Key>");
		sb.append("<Count>").append(rp.getCount()).append("</Count>");
		sb.append("<Position>").append((rp.getPage()-1)*rp.getPageSize()).append("</Position>");
		for(EntityVersion v:rp) {
			sb.append("<Versions>");
			Date t=v.getTime();
			if(t!=null) {
				sb.append("<Time>").append(TimeUtil.formatGMT(t)).append("</Time>");
			}
			if(v.getVersion()!=null) {
				sb.append("<Version>").append(v.getVersion()).append("</Version>");
			}
			sb.append("<Comment><![CDATA[").append(Misc.toString(v.getComment())).append("]]></Comment>");
			sb.append("</Versions>");
		}
		sb.append("</ListVersionResult>");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendXmlData(rep,content);
	}
	private void sendVersionsJson(String object,ResultPage<EntityVersion> rp,
			RestfulResponse rep) throws IOException {
		StringAppender sb=new StringAppender(1024);
		sb.append("{\"key\":\"");
		JsonMapped.escape(object, sb);
		sb.append("\",\"count\":").append(rp.getCount());
		sb.append(",\"position\":").append((rp.getPage()-1)*rp.getPageSize());
		sb.append(",\"versions\":[");
		// t stays false until the first entry is written, so commas go only between entries.
		boolean t=false;
		for(EntityVersion v:rp) {
			if(t) sb.append(',');
			else t=true;
			sb.append("{\"version\":\"").append(Misc.toString(v.getVersion())).append("\"");
			Date d=v.getTime();
			if(d!=null) {
				sb.append(",\"time\":\"");
				TimeUtil.formatTimestamp(d.getTime(), sb);
				sb.append("\"");
			}
			if(!Misc.isEmpty(v.getComment())) {
				sb.append(",\"comment\":\"");
				JsonMapped.escape(v.getComment(), sb);
				sb.append("\"");
			}
			sb.append("}");
		}
		sb.append("]}");
		ByteBuffer content=sb.toByteBuffer("UTF-8");
		sb=null;
		sendJsonData(rep,content);
	}
	/**
	 * 设置同步：非主模式时进入恢复状态，等待同步完成后恢复
	 */
	public synchronized void setSynchro(VolumeSynchro synchro) {
		// Setting the same synchro again does nothing, and clearing it ends recovery. A new
		// synchro on a service that is not primary turns recovery on and calls standby with this
		// node; onUpdated clears the flag later.
		if(synchro==m_Synchro) return;
		m_Synchro=synchro;
		if(synchro==null) setOptions(-OPTION_STATE_RECOVERY);// 清除恢复状态
		else {
			if(OPTION_MODE_PRIMARY!=(OPTION_MODE_PRIMARY&m_Options)) { // 不是主OSS
				setOptions(OPTION_STATE_RECOVERY);// 通知恢复中
				synchro.standby(this);// 同步恢复
				_Logger.info("OSS扩展服务待恢复（数据同步中）："+this);
			}
		}
	}
	public VolumeSynchro getSynchro() {
		return m_Synchro;
	}
	/** 设置是否为主模式 */
	public synchronized void setPrimary(boolean isPrimary) {
		// Becoming primary first clears any recovery. Leaving primary mode only clears the flag,
		// and recovery starts again only when setSynchro installs a different synchro.
		if(isPrimary) {
			if(isRecovery()) {
				setOptions(-OPTION_STATE_RECOVERY);// 退出恢复状态
				_Logger.info("OSS扩展服务切换为主模式："+this);
			}
			setOptions(OPTION_MODE_PRIMARY);
		} else {
			setOptions(-OPTION_MODE_PRIMARY);
		}
	}
	@Override
	public void onUpdated(VolumeSynchro synchro) {
		// Clears recovery if it is set, so blocked reads and writes are served again.
		if(isRecovery()) {
			setOptions(-OPTION_STATE_RECOVERY);// 同步恢复
			_Logger.info("OSS扩展服务恢复："+this);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder(128);
		// Prints the options in hex, followed by a marker for each mode flag that is set.
		sb.append("{name:").append(m_VolumeName).append(",ops:x");
		Misc.toHex(m_Options, sb);
		if(OPTION_MODE_PRIMARY==(OPTION_MODE_PRIMARY&m_Options)) sb.append("|主模式");
		if(isRecovery()) sb.append("|未就绪");
		if(OPTION_OSS_FAST==(OPTION_OSS_FAST&m_Options)) sb.append("|快写");
		if(OPTION_OSS_FAIL_CONTINUE==(OPTION_OSS_FAIL_CONTINUE&m_Options)) sb.append("|略过写源失败");
		sb.append(",eb:").append(m_EventBuffer)
			.append(",volume:").append(m_Volume)
			.append(",api:").append(m_Origin)
			.append("}");
		return sb.toString();
	}

	/**
	 * Shared clock for long-poll timeouts: each listener records its ticker at creation, and
	 * timeouts are counted in its ticks.
	 */
	static final ClockTick _Tick=ClockTick.getInstance(1);
	/**
	 * One pending ~events request. It holds the response until event() writes matching buffered
	 * events or finds it timed out, then returns true so the caller removes it.
	 */
	static class RestfulListener {
		final List<String> storages;
		final RestfulResponse response;
		final int tick;
		final int timeout;
		long timestamp;
		final boolean isJson;
		int maxKeys; // <=0 使用默认值
		
		public RestfulListener(List<String> storages,RestfulResponse response,int timeout,long timestamp,boolean isJson) {
			this.storages=storages;
			this.response=response;
			// Clamped to at least one tick.
			this.timeout=timeout<1?1:timeout;
			this.timestamp=timestamp;
			this.tick=_Tick.getTicker();
			this.isJson=isJson;
		}

		public void setMaxKeys(int maxKeys) {
			this.maxKeys = maxKeys;
		}
		/**
		 * Checks for timeout before looking at events; an empty buffer returns false and the
		 * listener keeps waiting.
		 */
		public synchronized boolean event(EventBuffer eventBuffer) {
			if(isTimeout()) {
				cancel();
				if(_Logger.isTraceEnabled()) {
					_Logger.trace("超时："+this);
				}
				return true;
			}
			Iterator<SyncEntity> it=eventBuffer.peek();
			if(!it.hasNext()) return false;
			// The JSON path also bounds the reply by the buffer's maximum size.
			if(isJson) return sendJson(it,eventBuffer.getMaxSize());
			else return sendXml(it);
		}
		private boolean sendJson(Iterator<SyncEntity> it,int max) {
			int limit=maxKeys>0?maxKeys:100; // 默认100，最大由eb决定
			int count=0;
			StringAppender sb=new StringAppender(1024);
			sb.append("{\"events\":[");
			// lastTimestamp holds the time of the previous event sent, so the default limit stops
			// only where the timestamp rises.
			long lastTimestamp=this.timestamp;
			while(it.hasNext()){
				SyncEntity e=it.next();
				// Entries without a timestamp, outside the requested storages or older than the
				// listener's timestamp are skipped.
				if(e==null) continue;
				Date time=e.getTimestamp();
				if(time==null) continue;
				if(storages!=null && !storages.contains(e.getKey().getNamespace())) continue;
				long ts=time.getTime(); 
				if(ts<timestamp) continue;
				if(count>0) sb.append(",");
				sb.append("{\"key\":\"").append(e.getKey().toString()).append("\"");
				sb.append(",\"version\":\"").append(e.getVersion()).append("\"");
				sb.append(",\"timestamp\":\"");
				TimeUtil.formatTimestamp(e.getTimestamp().getTime(), sb);
				sb.append("\",\"event\":").append(e.getEvent()).append("}");
				// With an explicit MaxKeys the reply stops at exactly that count. With the default
				// of 100 it stops at the first event at or past the limit whose time is later than
				// the previous one, or at the buffer's maximum. Example with limit 2 and times
				// 5,5,6: the second event does not stop it, the third does, and all three are
				// sent.
				if(++count>=limit && (maxKeys>0 || count>=max || ts>lastTimestamp)) {
					break;
				}
				lastTimestamp=ts;
			}
			if(count>0) {
				sb.append("]}");
				try {
					ByteBuffer content=sb.toByteBuffer("UTF-8");
					sb=null;
					sendJsonData(response,content);
				} catch (EOFException e) {
				} catch (IOException e) {
					// EOF errors, and IO errors whose message is "Closed", are ignored; others are
					// logged. true is returned either way, so the listener is dropped.
					if(!Misc.eq("Closed",e.getMessage())) _Logger.warn(String.valueOf(this),e);
				}
				return true;
			}
			// Nothing passed the filters, so the listener keeps waiting.
			return false;
		}
		/**
		 * Uses the same filters as sendJson, but stops at exactly the limit whatever the
		 * timestamps.
		 */
		private boolean sendXml(Iterator<SyncEntity> it) {
			int limit=maxKeys>0?maxKeys:100; // 默认100
			int count=0;
			StringAppender sb=new StringAppender(1024);
			sb.append("<EventsResult>");
			while(it.hasNext()){
				SyncEntity e=it.next();
				if(e==null) continue;
				Date time=e.getTimestamp();
				if(time==null || time.getTime()<timestamp 
						|| storages!=null && !storages.contains(e.getKey().getNamespace())) {
					continue;
				}
				sb.append("<Events><Key>").append(e.getKey().toString()).append("</Key>");
				sb.append("<Version>").append(e.getVersion()).append("</Version>");
				sb.append("<Timestamp>");
				TimeUtil.formatTimestamp(e.getTimestamp().getTime(), sb);
				sb.append("</Timestamp>");
				sb.append("<Event>").append(e.getEvent()).append("</Event></Events>");
				if(++count>=limit) break;
			}
			if(count>0) {
				sb.append("</EventsResult>");
				try {
					ByteBuffer content=sb.toByteBuffer("UTF-8");
					sb=null;
					sendXmlData(response,content);
				} catch (EOFException e) {
				} catch (IOException e) {
					if(!Misc.eq("Closed",e.getMessage())) _Logger.warn(String.valueOf(this),e);
				}
				return true;
			}
			return false;
		}
		public boolean isTimeout() {
			// Times out once the ticker passes tick plus timeout, e.g. created at tick 100 with
			// timeout 59, it expires at tick 160.
			if(_Tick.getTicker()>(tick+timeout)) return true;
			return false;
		}
		/**
		 * Answers 204 with no body; write errors are ignored.
		 */
		public synchronized void cancel() {
			try {
				response.setStatus(204);
				response.send((InputStream)null);
			} catch (IOException e) {
			}
		}
		public String toString() {
			return new StringBuilder().append("{storages:").append(storages)
					.append(",tick:").append(tick)
					.append(",clk:").append(_Tick.getTicker())
					.append(",timestamp:").append(timestamp)
					.append("}").toString();
		}
	};
	/**
	 * Presents a PUT request to storage.sync as both the sync entry and its entity. Metadata comes
	 * from the request headers and content from the request body; every setter and
	 * openContentStream throw UnimplementedException.
	 */
	class WrapSyncEntity implements SyncEntity,Entity {
		final EntityKey key;
		RestfulRequest request;
		RestfulHeaders headers;
		Date lastupdate;
		/**
		 * -1 until load() runs.
		 */
		int length=-1;
		String name;
		String type;
		String version;
		String comment;
		public WrapSyncEntity(EntityKey key,RestfulRequest request) {
			this.key=key;
			this.request=request;
			this.headers=request.getHeaders();
		}
		@Override
		public String getToken() {
			return null;
		}
		/**
		 * Reads all header fields once, then drops the headers so later calls return the cached
		 * values. Without x-oss-meta-lastupdate the time of loading is used, and without
		 * x-oss-meta-len the content-length header is used.
		 */
		private void load() {
			if(headers==null) return;
			name=headers.getHeader("x-oss-meta-name");
			type=headers.getHeader("Content-Type");
			lastupdate=TimeUtil.parseDate(headers.getHeader("x-oss-meta-lastupdate"));
			if(lastupdate==null) lastupdate=new Date();
			length=Misc.toInt(headers.getHeader("x-oss-meta-len"),-1);
			if(-1==length) {
				length=Misc.toInt(headers.getHeader("content-length"));
			}
			comment=headers.getHeader("x-oss-meta-com");
			// 版本也需在释放头之前读取
			getVersion();
			headers=null;
		}
		@Override
		public Date getLastupdate() {
			load();
			return lastupdate;
		}
		@Override
		public String getName() {
			load();
			return name;
		}
		@Override
		public String getType() {
			load();
			return type;
		}
		@Override
		public long length() {
			load();
			return length;
		}
		@Override
		public byte[] getContent() {
			throw new UnimplementedException("不实现");
		}
		@Override
		public InputStream getContentAsStream() throws IOException {
			return request.getContent();
		}
		@Override
		public String getContentAsString() {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setName(String name) {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setType(String type) {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setContent(byte[] content) {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setContent(byte[] content, int off, int len) {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setContentAsStream(InputStream in) throws IOException {
			throw new UnimplementedException("不实现");
		}
		@Override
		public ContentOutputStream openContentStream() throws IOException {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void setContentAsString(String content) {
			throw new UnimplementedException("不实现");
		}
		@Override
		public void flush() throws IOException {
		}
		@Override
		public void download(OutputStream out) throws IOException {
			InputStream in=getContentAsStream();
			byte[] buf=new byte[1024];
			try {
				int ret;
				do {
					ret=in.read(buf);
					if(ret>0) out.write(buf,0,ret);
				} while (ret>=0);
			} finally {
				in.close();
			}
			// The request is released after the copy, so the body serves one download.
			request=null;
		}
		@Override
		public ResultPage<EntityVersion> getVersions() {
			// No version history: an empty page.
			return ResultPages.empty();
		}
		@Override
		public String getComment() {
			load();
			return comment;
		}
		@Override
		public boolean lock(int msTimeout) {
			// Locking is not supported, so this always returns false.
			return false;
		}
		@Override
		public void unlock() {
		}
		@Override
		public EntityKey getKey() {
			return key;
		}
		@Override
		public String getVersion() {
			// Reads the header on first call and caches it, turning a missing header into "".
			// load() calls this before clearing headers because it reads them directly.
			if(version==null) {
				version=headers.getHeader("x-oss-meta-ver");
				if(version==null) version="";
			}
			return version;
		}
		@Override
		public Date getTimestamp() {
			// The event time is the last-update time, so this call also triggers load().
			return getLastupdate();
		}
		@Override
		public Entity getEntity() throws IOException {
			return this;
		}
		@Override
		public int getEvent() {
			// Reports the fixed event code 4, the only code isEvent accepts.
			return 4;
		}
		@Override
		public boolean isEvent(int event) {
			if(4==event) return true;
			return false;
		}
		@Override
		public InputStream getCompressStream(int format) throws IOException {
			return null;
		}
	};
}
