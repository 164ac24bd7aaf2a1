/*
 * Wraps HTTP access to an OSS object store: it builds signed requests for upload, download,
 * metadata, delete, server-side copy and listing, then turns each status code into a result or a
 * typed exception. Every operation goes through openRequest, which builds the URL, the standard
 * headers and an HMAC-SHA1 Authorization header. It then sends the request, maps the response and
 * updates the shared failure counters. Successful calls clear the streak counters through
 * resetStat, while ioError and exception raise them, and available() reads them to decide whether
 * this endpoint should still be used. Bits in m_Options switch on gzip download, keep-alive, gzip
 * upload and Blowfish-encrypted upload.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.Dictionary;
import com.norsato.tern.array.ext.StringPair;
import com.norsato.tern.crypto.Base64;
import com.norsato.tern.crypto.BlowfishStream;
import com.norsato.tern.crypto.DecryptionException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.http.GzipInputWrap;
import com.norsato.tern.http.HttpRequest;
import com.norsato.tern.http.SimpleHttp;
import com.norsato.tern.io.ServiceUnavailableException;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.util.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 阿里云OSS对象存取的接口。
 * 使用此接口只需提供相应HTTP请求的参数，OSS文件的创建、读取、删除无需细节。
 */
public class OssApi {
	
	/**
	 * Iterates over the object keys of a listing one page at a time, fetching a further page
	 * through listObject when the current one runs out. It returns itself from iterator(), so each
	 * instance can be traversed only once.
	 */
	class Result implements Iterator<String>,Iterable<String>{

		/**
		 * Removed from the front of every key, and sent again as the prefix when the next page is
		 * requested.
		 */
		final String  m_Prefix;
		final String  m_Bucket;
		/**
		 * Object path used for follow-up listing requests, the same one the first page used.
		 */
		final String  m_Catalog;
		/**
		 * Index of the next key to hand out within m_Data; load resets it to 0 for each page.
		 */
		int           m_Position;
		List<String>  m_Data;
		/**
		 * Null means there is no further page; load also sets it to null when the server returns
		 * an empty marker.
		 */
		String        m_NextMarker;

		public Result(Element doc,String bucket,String prefix,String catalog){
			m_Prefix = prefix;
			m_Bucket = bucket;
			m_Catalog = catalog;
			load(doc);
		}

		/**
		 * Reads NextMarker and the Key of every Contents child, then strips the prefix. For
		 * example, prefix "img/" and key "img/a.png" give "a.png". A key equal to the prefix
		 * becomes empty and is skipped.
		 */
		void load(Element doc){
			m_NextMarker = XmlHelper.getChildElementText(doc, "NextMarker");
			NodeList children = doc.getChildNodes();
			List<String> ls = new ArrayList<>();
			for(int i = 0; i < children.getLength(); i++){
				Node child = children.item(i);
				if(child != null && "Contents".equals(child.getNodeName())){
					String key = XmlHelper.getChildElementText(child, "Key");
					if (!Misc.isEmpty(m_Prefix)) {
						key = key.substring(m_Prefix.length());
					}
					if(!Misc.isEmpty(key)){
						ls.add(key);
					}
				}
			}
			m_Position = 0;
			// An empty page ends paging even if the server sent a marker, so the iterator cannot
			// keep requesting empty pages.
			if(ls.size() == 0){
				m_Data = Collections.emptyList();
				m_NextMarker = null;
			}else{
				m_Data = ls;
				if(Misc.isEmpty(m_NextMarker)){
					m_NextMarker = null;
				}
			}
		}

		/**
		 * Requests the page after m_NextMarker and replaces the current page with it. The
		 * IOException is wrapped in an unchecked InvokeException because Iterator methods cannot
		 * throw checked exceptions.
		 */
		private boolean nextPage(){
			if(m_NextMarker == null) return false;
			Element doc;
			try {
				doc = listObject(m_Bucket, m_Prefix, m_NextMarker, 0, m_Catalog);
				load(doc);
			} catch (IOException e) {
				throw new InvokeException(toString(), e);
			}
			if(m_Data.size() > 0){
				return true;
			}
			return false;
		}

		@Override
		public boolean hasNext() {
			// When the current page is used up, this performs a network call, so hasNext can block
			// or throw InvokeException.
			if(m_Position >= m_Data.size()){
				return nextPage();
			}
			return true;
		}

		@Override
		public String next() {
			// Fetches the next page in the same way as hasNext, so calling next without hasNext
			// still works across page boundaries.
			if(m_Position >= m_Data.size()){
				if(!nextPage()){
					throw new NoSuchElementException(toString());
				}
			}
			return m_Data.get(m_Position++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			// Used as the message of the InvokeException and NoSuchElementException thrown by this
			// iterator.
			return new StringBuilder("{prefix:").append(m_Prefix)
					.append(",bucket:").append(m_Bucket)
					.append(",position:").append(m_Position)
					.append(",size:").append(m_Data.size())
					.append(",marker:").append(m_NextMarker)
					.append("}")
					.toString();
		}

		@Override
		public Iterator<String> iterator() {
			return this;
		}

	}

	/**
	 * A read-only view of the response headers. Names are lowercased and only the first value of
	 * each header is kept, URL-decoded by decodeHead. The view is built lazily on first access.
	 */
	static class Headers implements Dictionary<String, KvPair<String, String>>{

		Map<String, List<String>> m_ResponseHeads;

		Headers(Map<String, List<String>> responseHeads){
			m_ResponseHeads = responseHeads;
		}

		/**
		 * Null until getArray first runs; afterwards it caches the converted headers.
		 */
		ArrayMap<String,ArrayMap.KeyAndValue<String>> m_Array;

		/**
		 * Builds the lowercase map once and stores it. Two threads racing on the first call may
		 * each build an equal map, and the last assignment wins.
		 */
		private ArrayMap<String,ArrayMap.KeyAndValue<String>> getArray(){
			ArrayMap<String,ArrayMap.KeyAndValue<String>> array = m_Array;
			if(array == null){
				array = ArrayMap.stringMap(String.class, m_ResponseHeads.size());
				Iterator<Map.Entry<String,List<String>>> it = m_ResponseHeads.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String,List<String>> entry = it.next();
					String k = entry.getKey();
					if(Misc.isEmpty(k)) continue;	//HttpURLConnection以null为key存放响应首行，跳过
					List<String> v = entry.getValue();
					if(v != null && v.size() > 0){
						ArrayMap.KeyAndValue<String> kv = new ArrayMap.KeyAndValue<>(k.toLowerCase(),decodeHead(v.get(0))); // 服务器可能改变名称的大小写
						array.put(kv.getKey(), kv);
					}
				}
				m_Array = array;
				return array;
			}
			return array;
		}

		@Override
		public int size() {
			return getArray().size();
		}

		@Override
		public KvPair<String, String> get(int index) {
			return getArray().get(index);
		}

		@Override
		public KvPair<String, String> get(String key) {
			// Lowercasing the lookup key to match the stored names makes lookups case-insensitive.
			return getArray().get(key.toLowerCase());
		}

	}

	public static Logger _Logger = LoggerFactory.getLogger(OssApi.class);

	/**
	 * Shared clock used for failure timestamps in m_LastFail and for the interval checks in
	 * available().
	 */
	protected static ClockTick _Tick = ClockTick.getInstance(1);

	/**
	 * These bits are combined into m_Options. putObject also sends its options argument as an
	 * "ops=" query parameter whenever it is nonzero.
	 */
	public static final int OPTION_NONE           = 0x00000000;

	public static final int OPTION_GZIP_POST      = 0x00010000;	//上传对象时请求内容GZIP压缩
	public static final int OPTION_ENCRYPTED_POST = 0x00020000; //上传对象时请求内容加密
	public static final int OPTION_GZIP           = 0x00100000;	//下载对象时接受GZIP
	public static final int OPTION_KEEPALIVE      = 0x00200000;	//HTTP连接持久（未设则请求头带Connection: close）
	public static final int OPTION_SYNCH    	  = 0x01000000;


	/**
	 * Separates the bucket from the object in signed resources and splits common prefixes in
	 * listDir.
	 */
	public static final char   DELIMITER    = '/';
	public static final String HMAC_SHA1    = "HmacSHA1";
	/**
	 * Content-Encoding token that marks Blowfish-encrypted bodies. putObject writes it and
	 * getObject checks for it before decrypting.
	 */
	public static final String CODING_ENCRYPTED = "tern-bf";

	/**
	 * Formats the Date header. The English locale keeps day and month names unlocalized, as the
	 * header format expects.
	 */
	static final DateFormat DTF_GMT = new TimeUtil.DateFormatPool("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	static{
		// The zone is set once at class load, so the date sent and signed carries GMT time to
		// match the trailing "z".
		DTF_GMT.setTimeZone(TimeUtil.TZ_GMT);
	}

	public static final String OSS_CN_HANGZHOU_INTERNAL = "oss-cn-hangzhou-internal.aliyuncs.com";
	public static final String OSS_CN_HANGZHOU = "oss-cn-hangzhou.aliyuncs.com";

	/**
	 * Short host label used in error messages. It stays null until setHost is called, so errorMsg
	 * omits the host for the default endpoint.
	 */
	protected String m_ShortHost;
	protected String m_Host = OSS_CN_HANGZHOU_INTERNAL;
	protected String m_AccessKeyId;
	protected String m_AccessKeySecret;
	/**
	 * Cached HMAC key built from m_AccessKeySecret; null means genAuthorization rebuilds it on the
	 * next call.
	 */
	protected SecretKeySpec m_SigningKey;
	protected String m_Bucket;
	protected int    m_ConnectTimeout = 3000;	// 连接超时
	protected int    m_ReadTimeout    = 5000;	// 读取超时
	protected int    m_Options;

	/**
	 * Uploads longer than this many bytes (strictly greater) are gzipped when OPTION_GZIP_POST is
	 * set.
	 */
	protected int           m_GzipPostMinLength = 512;//大于此长度且开启OPTION_GZIP_POST时，上传内容GZIP压缩

	/**
	 * 预估上传字节速度。方法calcPutTimeout() 据此计算上传超时时间。
	 */
	protected int    m_Byteps = 48*1024;

	/**
	 * Tick of the latest failure, where 0 means no failure since the last reset. available()
	 * measures its retry interval from this value.
	 */
	protected volatile int  m_LastFail;
	/**
	 * m_TotalFail and m_TotalRegain are cumulative; resetStat never clears them.
	 */
	protected volatile int  m_TotalFail;
	protected volatile int  m_TotalRegain;

	/**
	 * Counters for the current failure streak; resetStat sets all three back to 0.
	 */
	protected volatile int m_Unreachables;
	protected volatile int m_Timeouts;
	protected volatile int m_Errors;
	/**
	 * Cumulative success counters, where DELETE counts as a put. getObject and headObject also
	 * count a 404 as a get.
	 */
	protected volatile int m_Gets;
	protected volatile int m_Puts;

	/**
	 * Limits checked by available(). A 0 for timeouts or errors disables that check. With the
	 * unreachable limit at 1, a single unreachable failure makes the endpoint unavailable until
	 * the interval passes.
	 */
	protected int m_MaxUnreachable = 1; //最大不可达次数
	protected int m_MaxTimeout     = 10; //最大超时次数
	protected int m_MaxError       = 10; //最大操作失败次数

	/**
	 * Null means encrypted upload is skipped and encrypted downloads fail with
	 * DecryptionException.
	 */
	protected BlowfishStream m_Blowfish;

	/**
	 * Gzip download and keep-alive are on by default; gzip upload and encryption must be enabled
	 * explicitly.
	 */
	public OssApi(){
		setGzipEnabled(true);
		setKeepAlive(true);
	}

	public String getHost(){
		return m_Host;
	}

	public void setHost(String host){
		if(Misc.isEmpty(host)) return;
		m_Host = host;
		m_ShortHost = "";
		if(!Misc.isEmpty(host)){
			int idx = host.indexOf('.');
			if(idx > 0){
				String sn = host.substring(0, idx);
				if(sn.length() <= 3 && Misc.isNumber(sn)){
					m_ShortHost = host;
				}else{
					m_ShortHost = sn;
				}
			}else{
				m_ShortHost = host;
			}
		}
	}

	public String getAccessKeyId(){
		return m_AccessKeyId;
	}

	public void setAccessKeyId(String accessKeyId){
		m_AccessKeyId = accessKeyId;
	}

	public String getAccessKeySecret(){
		return m_AccessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret){
		m_AccessKeySecret = accessKeySecret;
		// Clearing the cached key makes the next signature use the new secret.
		m_SigningKey = null;
	}

	public String getBucket(){
		return m_Bucket;
	}

	public void setBucket(String bucket){
		m_Bucket = bucket;
	}

	public int getConnectTimeout(){
		return m_ConnectTimeout;
	}

	public void setConnectTimeout(int mills){
		m_ConnectTimeout = mills;
	}

	public int getReadTimeout(){
		return m_ReadTimeout;
	}

	public void setReadTimeout(int mills){
		m_ReadTimeout = mills;
	}

	public void setMaxUnreachable(int max) {
		m_MaxUnreachable = max;
	}

	public void setMaxTimeout(int max) {
		m_MaxTimeout = max;
	}

	public void setMaxError(int max) {
		m_MaxError = max;
	}

	public int getByteps() {
		return m_Byteps;
	}

	public void setByteps(int byteps) {
		m_Byteps = byteps;
	}

	protected String formatDateGmt(Date date){
		return DTF_GMT.format(date);
	}

	/**
	 * Signs the UTF-8 bytes of the string-to-sign with HMAC-SHA1, encodes the digest in Base64 and
	 * returns "OSS <id>:<signature>". A fresh Mac per call avoids sharing a stateful Mac between
	 * threads.
	 */
	protected String genAuthorization(String params) throws IOException{
		// 未加同步，并发时签名密钥可能被重复创建，结果相同
		SecretKeySpec signingKey = m_SigningKey;	
    	if (signingKey == null) {
    		byte[] key = m_AccessKeySecret.getBytes("UTF-8");
    		signingKey = new SecretKeySpec(key, HMAC_SHA1);
    		m_SigningKey = signingKey;
    	}
        Mac mac;
        try
        {
            mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
        }
        catch (GeneralSecurityException gse)
        {
            throw new OssApiException("签名操作失败", gse);
        }
        byte[] rawHmac = mac.doFinal(params.getBytes("UTF-8"));
    	String signature = Base64.encode(rawHmac);
		String authorization = new StringBuilder("OSS ").append(m_AccessKeyId).append(":").append(signature).toString();
		return authorization;
	}

	/**
	 * Builds "/" plus the URI-encoded object name, then "?" and the params. The params are
	 * appended as given, so callers must encode them first.
	 */
	private String escapePath(String object,String params){
		StringBuilder uri = new StringBuilder(object.length()*2);
		uri.append(DELIMITER);
		if(object.length() > 0){
			Misc.encodeUri(object, uri);
		}
		if(!Misc.isEmpty(params)){
			uri.append('?').append(params);
		}
		return uri.toString();
	}

	/**
	 * URL-encodes header values but leaves the listed punctuation as is, so non-ASCII metadata can
	 * travel in HTTP headers. decodeHead reverses this when Headers reads a response. Null or
	 * empty input gives "".
	 */
	public static String encodeHead(String head){
		if(Misc.isEmpty(head)) return "";
		return Misc.encodeUrl(head, ".-_*~!#$^()={}[]|;,", null).toString();
	}

	public static String decodeHead(String head){
		return Misc.decodeUrl(head);
	}

	protected URL getRequestUrl(String bucket,String object,String params) throws IOException{
		// Virtual-host style over plain http: the bucket becomes the first host label, for example
		// "b.oss-cn-hangzhou-internal.aliyuncs.com".
		URL url = new URL("http", new StringBuilder(String.valueOf(bucket)).append('.').append(m_Host).toString(), escapePath(object,params));
		return url;
	}

	protected String getCopySourceUri(OssObject source){
		// Produces "/bucket/object" without encoding; isPlainHeader keeps this value unencoded in
		// the request.
		String sourceUri = new StringBuilder("/").append(source.getBucket()).append("/").append(source.getObject()).toString();
		return sourceUri;
	}

	/**
	 * Computes the date once so the Date header and the signed string match. The string to sign is
	 * verb, MD5, content type and date, each followed by a newline, then "name:value\n" for each
	 * non-empty extra header in dictionary order, then "/bucket/object". A GET of "a.txt" in
	 * bucket "b" signs "GET\n\n\n<date>\n/b/a.txt". No Authorization header is added when the
	 * access key id is empty.
	 */
	protected HttpRequest openRequest(
			String verb,String bucket,String object,String params,
			String md5,String contentType,
			Dictionary<String, KvPair<String, String>> headers) throws IOException{
		URL url = getRequestUrl(bucket,object,params);
		HttpRequest request = SimpleHttp.getInstance(url, m_ConnectTimeout);
		request.setRequestMethod(verb);
		if(isGzipEnabled()){
			request.setRequestHead("Accept-Encoding","gzip,t-gzip");
		}
		request.setRequestHead("Accept", "text/xml,application/json");
		if(!isKeepAlive()){
			request.setRequestHead("Connection", "close");
		}
		// Null MD5 or content type becomes "", so each still adds an empty line to the signed
		// string.
		if(md5 == null) md5 = "";
		if(contentType == null) contentType = "";
		String date = formatDateGmt(new Date());
		if(md5.length() > 0){
			request.setRequestHead("Content-MD5", md5);
		}
		if(contentType.length() > 0){
			request.setRequestHead("Content-Type", contentType);
		}
		request.setRequestHead("Date", date);

		// Uses the raw object name rather than the escaped path, and leaves the query out, so
		// parameters such as ver, limit, ops or listing options are not signed.
		String resource = new StringBuilder(String.valueOf(DELIMITER)).append(bucket).append(DELIMITER).append(object).toString();

		// 设置了AccessKeyId才签名
		StringBuilder signatureValue = null;
		if(!Misc.isEmpty(getAccessKeyId())){
			signatureValue = new StringBuilder(128);
			signatureValue.append(verb).append('\n').append(md5).append('\n').append(contentType).append('\n').append(date).append('\n');
		}
		if(headers != null){
			for(int i = 0; i < headers.size(); i++){
				KvPair<String, String> header = headers.get(i);
				String v = header.getValue();
				if(!Misc.isEmpty(v)){
					// Values are encoded before they are appended to the signature, so the signed
					// value equals the value sent.
					if(!isPlainHeader(header.getKey())){
						v = encodeHead(v);
					}
					if(signatureValue != null){
						signatureValue.append(header.getKey()).append(':').append(v).append('\n');
					}
					request.setRequestHead(header.getKey(), v);
				}
			}
		}
		if(signatureValue != null){
			signatureValue.append(resource);
			String authorization = genAuthorization(signatureValue.toString());
			request.setRequestHead("Authorization", authorization);
		}
		// openRequest sets the default read timeout last; putObject replaces it afterwards with a
		// size-based timeout.
		request.setTimeout(m_ReadTimeout);
		return request;
	}

	/**
	 * Only the copy-source header skips encodeHead, because its value is a resource path.
	 */
	protected boolean isPlainHeader(String name){
		if("x-oss-copy-source".equals(name)){
			return true;
		}
		return false;
	}

	/**
	 * 更新或创建一个对象
	 * @param object : 对象名称
	 * @param data : 内容
	 * @param offset : 内容起始位置
	 * @param len : 内容长度
	 * @return 若正常更新或创建，则返回此对象
	 * @throws IOException
	 */
	public OssObject putObject(String object,byte[] data,int offset,int len) throws IOException{
		// Uses the default bucket and no options, so the query string carries no "ops" parameter.
		return putObject(new OssObject(getBucket(), object),data,offset,len,OPTION_NONE);
	}

	/**
	 * Base of 10 s plus len/m_Byteps seconds, capped at 5 minutes, including when overflow makes
	 * the result negative, and never below the read timeout. With 1 MiB at 49152 B/s: 10000 +
	 * 1048576000/49152 = 10000 + 21333 = 31333 ms.
	 */
	public int calcPutTimeout(int len){
		int ts = 10000+(int)((len*1000L)/m_Byteps);
		if(ts < 0 || ts > 5*60*1000){
			ts = 5*60*1000;
		}
		return (ts > m_ReadTimeout) ? ts : m_ReadTimeout;
	}

	/**
	 * 更新或创建一个对象
	 * @param object : 对象元数据
	 * @param data : 内容
	 * @param offset : 内容起始位置
	 * @param len : 内容长度
	 * @param options : OPTION_GZIP_POST等
	 * @throws IOException
	 */
	public OssObject putObject(OssObject object,byte[] data,int offset,int len,int options) throws IOException{
		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tPUT(").append(len).append(") ").append(object).toString());
		}
		HttpRequest request;
		int ret;
		OssVersionConflictException conflict = null;
		try {
			OutputStream out;
			long ts = TimeUtil.currentTimeMillis();
			String params = null;
			// A nonzero options value goes into the query as "ops=<decimal>". Encryption and gzip
			// below follow m_Options and the data length, not this argument.
			if( options != 0){
				params = new StringBuilder("ops=").append(options).toString();
			}
			request = openRequest("PUT",object.getBucket(), object.getObject(), params, null, object.getContentType(), object.getHeaders());
			// Replaces the "text/xml,application/json" Accept header that openRequest set.
			request.setRequestHead("Accept", "*");
			int cts = m_ConnectTimeout + calcPutTimeout(len);
			request.setTimeout(cts);
			request.setRequestHead("Content-Length", String.valueOf(len));
			request.setRequestHead("Cache-Control", "");

			int ops = OPTION_NONE;
			// May already hold an encoding taken from the object's own headers, which the steps
			// below extend rather than replace.
			String ce = request.getRequestHead("Content-Encoding");

			// Encryption needs at least 64 bytes, the option set and a key configured.
			if(len >= 64 && isEncryptedPost() && m_Blowfish != null){
				ops = OPTION_ENCRYPTED_POST;
				if(Misc.isEmpty(ce)){
					ce = CODING_ENCRYPTED;
				}else{
					ce = new StringBuilder(CODING_ENCRYPTED).append(", ").append(ce).toString();
				}
			}
			// With both steps, the header becomes the encrypted token followed by "; c=gzip". Gzip
			// alone gives "gzip".
			if(isGzipPostEnabled() && len > getGzipPostMinLength()){
				ops |= OPTION_GZIP_POST;

				if(Misc.isEmpty(ce)){
					ce = "gzip";
				}else{
					ce = new StringBuilder(ce).append("; c=").append("gzip").toString();
				}
			}
			request.setRequestHead("Content-Encoding", ce);
			out = request.getOutputStream();
			// Stream order matters: writes pass through gzip first and then the cipher, so data is
			// compressed before it is encrypted. getObject undoes this by decrypting first and
			// then unzipping.
			if(OPTION_ENCRYPTED_POST == (ops&OPTION_ENCRYPTED_POST)){
				out = m_Blowfish.getOutput(out);
			}
			if(OPTION_GZIP_POST == (ops&OPTION_GZIP_POST)){
				// The gzip buffer is min(len, 8192) bytes, so small bodies do not get a larger
				// buffer.
				out = new GZIPOutputStream(out
						,(len > 1024*8) ? 1024*8 : len
						);
			}
			if(len > 0){
				out.write(data, offset, len);
			}
			// Closing writes the gzip trailer and finishes any cipher stream before the response
			// code is read.
			out.close();
			ret = request.getResponseCode();
			if(_Logger.isTraceEnabled()){
				_Logger.trace(new StringBuilder("耗时(ms)：").append(TimeUtil.currentTimeMillis()-ts).toString());
			}
			// 200, 304 and 409 all mean the server processed the request, so the counters reset.
			// For 409 the result is kept inside the conflict exception.
			if(HttpURLConnection.HTTP_OK == ret
					|| HttpURLConnection.HTTP_CONFLICT == ret
					|| HttpURLConnection.HTTP_NOT_MODIFIED == ret
					){
				// The result has no content stream; its metadata comes from the response headers.
				OssObject result = new OssObject(object.getBucket(),object.getObject(),null, new Headers(request.getResponseHeads()));
				resetStat();
				m_Puts++;
				if(HttpURLConnection.HTTP_CONFLICT != ret){
					return result;
				}else{
					conflict = new OssVersionConflictException(result,new StringBuilder("PUT(").append(ret).append(")")
							.append("[").append(object.getBucket()).append('/').append(object.getObject()).append("]").toString());
				}
			}
		} catch (IOException e) {
			throw ioError(e);
		}
		// The conflict is thrown after the try block, so the IOException handler does not count it
		// as a network failure.
		if(conflict != null){
			throw conflict;
		}
		String errXml = request.getResponseError();
		// exception() throws on every path; writing "throw" here only lets the compiler see that
		// this method does not return.
		throw exception(ret, errorMsg(ret,"PUT",object.getBucket(),object.getObject(),null), errXml);
	}

	public String errorMsg(int status,String method,String bucket,String object,String params){
		StringBuilder sb = new StringBuilder();
		sb.append(method).append('(').append(status).append(")\t");
		String host = getShortHost();
		if(!Misc.isEmpty(host)){
			sb.append(host);
		}
		if(!Misc.isEmpty(bucket)){
			sb.append('/').append(bucket).append('/');
		}else{
			sb.append("/*/");
		}
		if(!Misc.isEmpty(object)){
			sb.append(object);
		}
		if(!Misc.isEmpty(params)){
			sb.append('?').append(params);
		}
		return sb.toString();
	}

	public String getShortHost() {
		return m_ShortHost;
	}

	/**
	 * 在服务端复制对象
	 * @param source : 源
	 * @param dest : 目标
	 * @return 源不存在时返回null
	 * @throws IOException
	 */
	public OssObject copyObject(OssObject source,OssObject dest) throws IOException{
		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tPUT[copy]").append(source).append("=>").append(dest).toString());
		}
		String sourceUri = getCopySourceUri(source);
		Dictionary<String,KvPair<String,String>> headers = OssObject.headers(dest.getHeaders(),StringPair.valueOf("x-oss-copy-source", sourceUri) );
		HttpRequest request;
		int ret;
		OssVersionConflictException conflict = null;
		try {
			long ts = TimeUtil.currentTimeMillis();
			request = openRequest("PUT",dest.getBucket(), dest.getObject(), null, null, dest.getContentType(), headers);
			request.setRequestHead("Accept", "text/xml");
			request.setRequestHead("Cache-Control", "");

			// Opening and closing the output stream sends the empty body that the copy request
			// needs.
			OutputStream out = request.getOutputStream();
			out.close();
			ret = request.getResponseCode();
			if(_Logger.isTraceEnabled()){
				_Logger.trace(new StringBuilder("耗时(ms)：").append(TimeUtil.currentTimeMillis()-ts).toString());
			}
			if(HttpURLConnection.HTTP_NOT_FOUND == ret){
				return null;
			}
			// Unlike putObject, a copy also accepts 204 as success.
			if(HttpURLConnection.HTTP_OK == ret 
					  || HttpURLConnection.HTTP_CONFLICT == ret
					  || HttpURLConnection.HTTP_NO_CONTENT == ret
					  || HttpURLConnection.HTTP_NOT_MODIFIED == ret
					){
				String version = request.getResponseHead("x-oss-meta-ver");
				OssObject result = null;
				// Builds a fresh result from the response only when it carries x-oss-meta-ver;
				// otherwise the caller's dest object is returned unchanged.
				if(!Misc.isEmpty(version)){
					result = new OssObject(dest.getBucket(), dest.getObject(),null, new Headers(request.getResponseHeads()));
				}else{
					result = dest;
				}
				resetStat();
				m_Puts++;
				if(HttpURLConnection.HTTP_CONFLICT != ret){
					return result;
				}else{
					conflict = new OssVersionConflictException(result,new StringBuilder("PUT(").append(ret).append(")")
							.append("[copy]").append("[").append(sourceUri).append("=>").append(dest.getObject()).append("]").toString());
				}
			}
		} catch (IOException e) {
			throw ioError(e);
		}
		if(conflict != null){
			throw conflict;
		}
		String errXml = request.getResponseError();
		throw exception(ret,errorMsg(ret,"PUT[copy]",null,new StringBuilder(String.valueOf(sourceUri)).append("=>").append(dest.getObject()).toString(),null), errXml);
	}

	public OssObject getObject(String object) throws IOException{
		return getObject(getBucket(), object, null, -1);
	}

	public OssObject getObject(String bucket,String object) throws IOException{
		return getObject(bucket, object, null, -1);
	}

	/**
	 * Hook for download decompression; GzipInputWrap chooses the wrapping from the encoding
	 * string.
	 */
	protected InputStream wrapGzipInputStream(InputStream in,String encoding) throws IOException{
		return GzipInputWrap.wrap(in, encoding);
	}

	public OssObject getObject(String bucket,String object,String version) throws IOException{
		return getObject(bucket, object, version, -1);
	}

	/**
	 * Builds the query from an optional URL-encoded version and an optional limit. Version "3"
	 * with limit 100 gives "ver=3&limit=100". A limit of -1 adds nothing.
	 */
	public OssObject getObject(String bucket,String object,String version,int limit) throws IOException{

		// 解密、解压缩在应用层按Content-Encoding处理

		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tGET ").append(object).toString());
		}
		InputStream in = null;
		HttpRequest request;
		int ret;
		String params;
		if(Misc.isEmpty(version)){
			params = null;
		}else{
			params =  new StringBuilder("ver=").append(Misc.encodeUrl(version)).toString();
		}
		if(limit >= 0){
			if(params == null){
				params = new StringBuilder("limit=").append(limit).toString();
			}else{
				params = new StringBuilder(params).append("&limit=").append(limit).toString();
			}
		}
		try {
			request = openRequest("GET", bucket, object, params, null, null, null);
			request.setRequestHead("Accept", "*");
			long ts = TimeUtil.currentTimeMillis();
			ret = request.getResponseCode();
			if(_Logger.isTraceEnabled()){
				_Logger.trace(new StringBuilder("耗时(ms)：").append(TimeUtil.currentTimeMillis()-ts).toString());
			}
			// A 404 still proves the server is reachable, so it resets the failure streak and
			// returns null.
			if(HttpURLConnection.HTTP_NOT_FOUND == ret){
				resetStat();
				m_Gets++;
				return null;
			}
			if(!SimpleHttp.isHttpError(ret)){
				OssObject result;
				// 304 has no body, so the result carries headers only.
				if(HttpURLConnection.HTTP_NOT_MODIFIED == ret){
					result = new OssObject(bucket,object,null, new Headers(request.getResponseHeads()));
				}else{
					in = request.getInputStream();
					String ce = request.getResponseHead("Content-Encoding");
					if(!Misc.isEmpty(ce)){
						// Lowercased before matching. Decryption wraps the raw stream before gzip
						// unwrapping, mirroring putObject's compress-then-encrypt order.
						ce = ce.toLowerCase();
						if(SimpleHttp.isMatchWhole(ce, CODING_ENCRYPTED)){
							if(m_Blowfish == null){
								throw new DecryptionException(new StringBuilder("未设置Blowfish密钥，无法处理[").append(ce).append("][").append(object).append("]").toString());
							}
							in = m_Blowfish.getInput(in);
						}
						in = wrapGzipInputStream(in, ce);
					}
					// The open stream is handed to the returned object; on success it is not
					// closed here, so the caller must consume and close it.
					result = new OssObject(bucket, object, in, new Headers(request.getResponseHeads()));
				}
				resetStat();
				m_Gets++;
				return result;
			}
		}catch (IOException e) {
			// On failure the stream is closed so the connection is not left open.
			if(in != null){
				in.close();
				in = null;
			}
			throw ioError(e);
		}
		String errXml = request.getResponseError();
		throw exception(ret,errorMsg(ret,"GET",bucket,object,null), errXml);
	}

	public OssObject headObject(String bucket,String object) throws IOException{
		return headObject(bucket,object,null);
	}
	
	/**
	 * Same flow as getObject but returns only the headers. A 404 gives null and counts as a
	 * successful get.
	 */
	public OssObject headObject(String bucket,String object,String version) throws IOException{
		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tHEAD ").append(object).toString());
		}
		HttpRequest request;
		int ret;
		String params;
		if(Misc.isEmpty(version)){
			params = null;
		}else{
			params =  new StringBuilder("ver=").append(Misc.encodeUrl(version)).toString();
		}
		try {
			request = openRequest("HEAD", bucket, object, params, null, null, null);
			request.setRequestHead("Accept", "*");

			long ts = TimeUtil.currentTimeMillis();
			ret = request.getResponseCode();
			if(_Logger.isTraceEnabled()){
				_Logger.trace(new StringBuilder("耗时(ms)：").append(TimeUtil.currentTimeMillis()-ts).toString());
			}
			if(HttpURLConnection.HTTP_NOT_FOUND == ret){
				resetStat();
				m_Gets++;
				return null;
			}
			if(!SimpleHttp.isHttpError(ret)){
				OssObject result ;
				result = new OssObject(bucket,object,null, new Headers(request.getResponseHeads()));
				resetStat();
				m_Gets++;
				return result;
			}
		}catch (IOException e) {
			throw ioError(e);
		}
		String errXml = request.getResponseError();
		throw exception(ret,errorMsg(ret,"HEAD",bucket,object,null), errXml);
	}

	/**
	 * Read timeouts (any SocketTimeoutException except a connect timeout) count as timeouts and
	 * are rethrown unchanged. Every other error, connect timeouts included, counts as unreachable
	 * and is wrapped in UnreachableException. Only the first failure of a streak logs the full
	 * state and stack trace.
	 */
	protected IOException ioError(IOException exception){
		if(exception instanceof SocketTimeoutException && !"connect timed out".equals(exception.getMessage())){
			statTimeout();
		}else{
			statUnreachable();
			if(m_Unreachables <= 1){
				StringBuilder sb = new StringBuilder(256);
				toString(sb);
				Misc.printStackTrace(exception, sb);
				_Logger.error(sb.toString());
			}
			return new UnreachableException(toString(),exception);
		}
		return exception;
	}

	/**
	 * 删除一个对象
	 * @param bucket : 所在bucket
	 * @param object : 要删除的对象名称
	 * @return 若真的删除了则返回true，否则返回false
	 * @throws IOException
	 */
	public boolean deleteObject(String bucket,String object) throws IOException{
		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tDELETE ").append(object).toString());
		}
		HttpRequest request;
		int ret;
		try {
			request = openRequest("DELETE", bucket, object, null, null, null, null);
			request.setRequestHead("Accept", "text/xml");
			long ts = TimeUtil.currentTimeMillis();
			ret = request.getResponseCode();
			if(_Logger.isTraceEnabled()){
				_Logger.trace(new StringBuilder("耗时(ms)：").append(TimeUtil.currentTimeMillis()-ts).toString());
			}
			// Both codes reset the failure streak and count as a put, like a real deletion.
			if(HttpURLConnection.HTTP_NOT_FOUND == ret
					|| HttpURLConnection.HTTP_NO_CONTENT == ret    //404、204都按未删除对象返回false
				){
				resetStat();
				m_Puts++;
				return false;
			}else if(!SimpleHttp.isHttpError(ret)){
				resetStat();
				m_Puts++;
				return true;
			}
		}catch (IOException e) {
			throw ioError(e);
		}
		String errXml = request.getResponseError();
		throw exception(ret,errorMsg(ret,"DELETE",bucket,object,null), errXml);
	}

	/**
	 * Each stat method raises its streak counter and the total, and stamps the failure tick that
	 * available() measures from.
	 */
	protected void statTimeout(){
		m_Timeouts ++;
		m_TotalFail++;
		m_LastFail = _Tick.getTicker();
	}

	protected void statUnreachable(){
		m_Unreachables++;
		m_TotalFail++;
		m_LastFail = _Tick.getTicker();
	}

	protected void statError(){
		m_Errors++;
		m_TotalFail++;
		m_LastFail = _Tick.getTicker();
	}

	/**
	 * A regain is counted only when a failure was pending; the cumulative totals are kept.
	 */
	public void resetStat(){
		if(m_LastFail > 0){
			m_TotalRegain ++;
		}
		m_LastFail = 0;
		m_Timeouts = 0;
		m_Unreachables = 0;
		m_Errors = 0;
	}

	/**
	 * With no failure recorded, this returns true. Once more than interval ticks have passed since
	 * the last failure, it resets the streak and returns true so the endpoint is tried again.
	 * Otherwise it returns true only while every counter is below its limit. With the defaults,
	 * one unreachable failure blocks the endpoint, while up to 9 timeouts are tolerated.
	 */
	public boolean available(int interval){
		if(m_LastFail == 0){
			return true;
		}
		if(_Tick.getTicker() > (m_LastFail+interval)){
			resetStat();
			return true;
		}
		if(m_Unreachables < m_MaxUnreachable
				&& (m_MaxTimeout == 0 || m_Timeouts < m_MaxTimeout)
				&& (m_MaxError == 0 || m_Errors < m_MaxError)
				){
			return true;
		}
		return false;
	}

	public int getTotalFail(){
		return m_TotalFail;
	}

	public int getUnreachables(){
		return m_Unreachables;
	}

	public int getTimeouts(){
		return m_Timeouts;
	}

	public int getErrors(){
		return m_Errors;
	}

	/**
	 * Fetches the first page from the bucket root with up to 1000 keys. It returns an empty
	 * iterable on a 404 or when that page has no Contents; otherwise it returns a lazy Result that
	 * fetches later pages on demand.
	 */
	public Iterable<String> listObject(String bucket,String prefix) throws IOException{
		Element doc = listObject(bucket, prefix, null, 0, "");
		if(doc == null) return ResultPages.empty();
		NodeList children = doc.getChildNodes();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child != null && "Contents".equals(child.getNodeName())){
				return new Result(doc,bucket,prefix,"");
			}
		}
		return ResultPages.empty();
	}

	/**
	 * Builds the listing query. "%2f" is the already-encoded '/' delimiter, so deeper keys come
	 * back grouped as CommonPrefixes. A max_keys of 0 or less means 1000. A 404 returns null,
	 * error statuses go through exception(), and the body is unzipped according to
	 * Content-Encoding and parsed into a DOM.
	 */
	Element listObject(String bucket,String prefix,String marker,int max_keys,String catalog) throws IOException{
		StringBuilder params = new StringBuilder();
		params.append("delimiter=%2f&max-keys=").append((max_keys > 0) ? max_keys : 1000);
		if(!Misc.isEmpty(prefix)){
			params.append("&prefix=");
			Misc.encodeUrl(prefix, params);
		}
		if(!Misc.isEmpty(marker)){
			params.append("&marker=");
			Misc.encodeUrl(marker, params);
		}

		if(_Logger.isTraceEnabled()){
			_Logger.trace(new StringBuilder(String.valueOf(getAccessKeyId())).append("\tGET[listObject](").append(bucket).append(") ").append(params.toString()).toString());
		}

		HttpRequest request;
		int ret;
		// The catalog is used as the object path; "" requests "/" on the bucket.
		request = openRequest("GET", bucket, catalog, params.toString(), null, null, null);
		request.setRequestHead("Accept", "text/xml");
		ret = request.getResponseCode();

		if(HttpURLConnection.HTTP_NOT_FOUND == ret){
			m_Gets++;
			return null;
		}
		if(SimpleHttp.isHttpError(ret)){
			String errXml = request.getResponseError();
			throw exception(ret, errorMsg(ret,"GET[list]",bucket,null,null), errXml);
		}
		InputStream in = request.getInputStream();
		in = wrapGzipInputStream(in, request.getResponseHead("Content-Encoding"));
		Document doc = XmlHelper.valueOf(in).getDocument();
		m_Gets++;
		return doc.getDocumentElement();
	}

	public List<String> listDir(String bucket,String prefix) throws IOException{
		return listDir(bucket,prefix,"");
	}

	/**
	 * Reads only the first listing page and turns each CommonPrefixes entry into a directory name.
	 * The prefix and the trailing delimiter are removed: with prefix "img/", "img/2020/" has its
	 * last '/' at 8, so substring(4, 8) gives "2020".
	 */
	public List<String> listDir(String bucket,String prefix,String catalog) throws IOException{
		Element doc = listObject(bucket, prefix, null, 0, catalog);
		if(doc == null) return Collections.emptyList();
		NodeList children = doc.getChildNodes();
		List<String> ls = new ArrayList<>();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(child != null && "CommonPrefixes".equals(child.getNodeName())){
				String key = XmlHelper.getChildElementText(child, "Prefix");
				int idxLast = key.lastIndexOf(DELIMITER);
				if(idxLast < 0) idxLast = key.length();
				if(!Misc.isEmpty(prefix)){
					key = key.substring(prefix.length(),idxLast);
				}else{
					key = key.substring(0,idxLast);
				}
				if(!Misc.isEmpty(key)){
					ls.add(key);
				}
			}
		}
		return ls;
	}

	/**
	 * The secret is shown as "******" when set, or as null, so it never appears in logs.
	 */
	public StringBuilder toString(StringBuilder sb){
		sb.append("{host:").append(getHost())
		  .append(",bucket:").append(getBucket())
		  .append(",ki:").append(getAccessKeyId())
		  .append(",ks:").append(getAccessKeySecret() != null ? "******" : null);
		sb.append(',');
		dumpApiInfo(sb);
		sb.append("}");
		return sb;
	}

	/**
	 * "f-ts" is the number of ticks since the last failure. The Blowfish key is never printed,
	 * only a marker that one is set.
	 */
	public StringBuilder dumpApiInfo(StringBuilder sb){
		sb.append("ct:").append(getConnectTimeout())
		  .append(",rt:").append(getReadTimeout())
		  .append(",gets:").append(m_Gets)
		  .append(",puts:").append(m_Puts)
		  .append(",fails:").append(m_TotalFail)
		  .append(",regains:").append(m_TotalRegain)
		  .append(",unreachs:").append(m_Unreachables)
		  .append(",timeouts:").append(m_Timeouts)
		  .append(",errors:").append(m_Errors);
		if(m_LastFail > 0){
			sb.append(",f-ts:").append(_Tick.getTicker()-m_LastFail);
		};
		if(m_Blowfish != null){
			sb.append(",bfkey:secret^_^");
		}
		return sb;
	}

	@Override
	public String toString() {
		return toString(new StringBuilder(64)).toString();
	}

	/**
	 * Maps an error status to an exception and throws on every path; the return type only lets
	 * callers write "throw exception(...)". 502, 503 and 504 count as unreachable. For 503 with
	 * body "<Error><Message>x</Message></Error>", it throws UnreachableException("verb \nx"). A
	 * 409 or 410 is not counted in any statistic.
	 */
	protected OssApiException exception(int status,String verb,String errXml) throws IOException{
		boolean unreachable = false;
		if(HttpURLConnection.HTTP_UNAVAILABLE == status
				|| HttpURLConnection.HTTP_BAD_GATEWAY == status
				|| 504 == status
				){
			// 502、503、504均按不可达处理
			unreachable = true;
			statUnreachable();
		}
		// Checked after the 502–504 test; a -1 is counted as a timeout and thrown before any body
		// is parsed.
		if(-1 == status){ // 读超时（SimpleHttp返回-1）：服务不可用，可换节点
			statTimeout();
			throw new ServiceUnavailableException(verb);
		}
		_Logger.warn(new StringBuilder(String.valueOf(verb)).append(" \t").append(errXml).toString());
		if(errXml != null){
			errXml = errXml.trim();
			// A body of only whitespace is treated like no body, so the simpler messages below are
			// used.
			if(errXml.length() == 0){
				errXml = null;
			}
		}
		if(errXml == null){
			if(unreachable){
				throw new UnreachableException(verb);
			}
			if(HttpURLConnection.HTTP_CONFLICT == status){
				throw new OssVersionConflictException(null,verb);
			}
			if(HttpURLConnection.HTTP_GONE == status){
				throw new GoneException(verb);
			}
			statError();
			throw new OssApiException(verb);
		}
		String msg = "";
		XmlHelper xh = XmlHelper.valueOf(errXml);
		// Only the Message child of the error document's root is used in the exception text.
		msg = XmlHelper.getChildElementText(xh.getDocument().getDocumentElement(), "Message");


		if(unreachable){
			throw new UnreachableException(new StringBuilder(String.valueOf(verb)).append(" \n").append(msg).toString());
		}
		if(HttpURLConnection.HTTP_CONFLICT == status){
			throw new OssVersionConflictException(null,new StringBuilder(String.valueOf(verb)).append(" \n").append(msg).toString());
		}
		if(HttpURLConnection.HTTP_GONE == status){
			throw new GoneException(verb);
		}
		statError();
		throw new OssApiException(new StringBuilder(String.valueOf(verb)).append(" \n").append(msg).toString());
	}

	public boolean isGzipEnabled() {
		// Each is* method tests a single bit of m_Options, so options can be combined freely.
		if(OPTION_GZIP == (OPTION_GZIP&m_Options)){
			return true;
		}
		return false;
	}

	public boolean isKeepAlive() {
		if(OPTION_KEEPALIVE == (OPTION_KEEPALIVE&m_Options)){
			return true;
		}
		return false;
	}

	public boolean isGzipPostEnabled() {
		if(OPTION_GZIP_POST == (OPTION_GZIP_POST&m_Options)){
			return true;
		}
		return false;
	}

	public boolean isEncryptedPost() {
		if(OPTION_ENCRYPTED_POST == (OPTION_ENCRYPTED_POST&m_Options)){
			return true;
		}
		return false;
	}

	public int getGzipPostMinLength() {
		return m_GzipPostMinLength;
	}

	public void setGzipPostMinLength(int length) {
		m_GzipPostMinLength = length;
	}

	/**
	 * Each setter sets or clears one bit and leaves the other options unchanged.
	 */
	public void setGzipPostEnabled(boolean bool) {
		if(bool){
			m_Options |= OPTION_GZIP_POST;
		}else{
			m_Options &= ~OPTION_GZIP_POST;
		}
	}

	public void setGzipEnabled(boolean bool) {
		if(bool){
			m_Options |= OPTION_GZIP;
		}else{
			m_Options &= ~OPTION_GZIP;
		}
	}

	public void setEncryptedPost(boolean bool) {
		if(bool){
			m_Options |= OPTION_ENCRYPTED_POST;
		}else{
			m_Options &= ~OPTION_ENCRYPTED_POST;
		}
	}

	public void setKeepAlive(boolean enabled) {
		if(enabled){
			m_Options |= OPTION_KEEPALIVE;
		}else{
			m_Options &= ~OPTION_KEEPALIVE;
		}
	}

	/**
	 * An empty password turns off encrypted upload and makes encrypted downloads fail. Otherwise
	 * the existing BlowfishStream is reused and given the new key.
	 */
	public void setEncryptedPassword(String password){
		if(Misc.isEmpty(password)){
			m_Blowfish = null;
			return;
		}
		if(m_Blowfish == null){
			m_Blowfish = new BlowfishStream();
		}
		m_Blowfish.setKey(password);
	}

	public BlowfishStream getBlowfish() {
		return m_Blowfish;
	}
	
	/**
	 * Returns the current key text, or null when no Blowfish stream is configured.
	 */
	public String getEncryptedPassword() {
		if(m_Blowfish != null){
			return m_Blowfish.getKey();
		}
		return null;
	}

}
