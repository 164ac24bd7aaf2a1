/*
 * Routes object-storage calls either to an HTTP extension endpoint or to a wrapped direct OSS
 * client, and adds paged search, version history, sync feeds and event polling that only the
 * extension endpoint serves. A prefix URL fixes the extension's host, port and base path, and
 * isExtensible() combined with the option bits in m_Options decides per call which side handles a
 * read or a write. Extension responses arrive as JSON or XML, chosen from Content-Type, and are
 * parsed into ResultData or lists of sync entities. The paged results are inner classes that fetch
 * a new page through the enclosing instance when an index falls outside the loaded window.
 * loadOssApi() pulls account settings from the extension and builds a new direct client, which
 * setLoadAccount() and the getObject() decryption retry install as m_Origin.
 */
package com.norsato.aliyun.oss.storage;

import com.norsato.aliyun.oss.OssApi;
import com.norsato.aliyun.oss.OssObject;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.crypto.DecryptionException;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.JsonMapped;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.http.HttpRequest;
import com.norsato.tern.http.SimpleHttp;
import com.norsato.tern.io.CachedInputStream;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.SimpleSyncEntity;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;
import com.norsato.tern.util.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses OssApi so the inherited request, error and availability machinery is reused, with
 * only the URL building and the routing decisions overridden.
 */
public class OssApiExt extends OssApi {
    /**
     * When set, a null HEAD answer from the extension is checked again against the direct client
     * before null is returned.
     */
    public final static int OPTION_HEAD_SURE_OSS = 1 << 4; // 0x0010
    public final static int OPTION_GET_OSS = 1 << 0; // 0x0001
    public final static int OPTION_HEAD_OSS = 1 << 1; // 0x0002
    public final static int OPTION_OSS_WRITABLE = 1 << 5; // 0x0020
    /**
     * Set by setLoadAccount(true); getObject() re-reads the account after a decryption failure
     * only while this bit is set.
     */
    public final static int OPTION_LOAD_ACCOUNT = 1 << 12; // 0x1000
    /**
     * A mask, not a single bit: isExtensible() treats the extension as turned off only when all of
     * its bits are present in m_Options at once.
     */
    public final static int OPTION_EXT_DISABLED = 0x8023;

    /**
     * Direct client used when the extension cannot be used; it may be swapped at runtime by
     * setLoadAccount() and by the decryption retry in getObject().
     */
    protected OssApi m_Origin;
    /**
     * Base of every extension request; while it is null, available() and isExtensible() answer
     * false, so calls go to m_Origin.
     */
    protected URL m_PrefixUrl;
    /**
     * Page size used for the first request of searchRange(), searchLately() and
     * getVersions(String).
     */
    protected int m_DefaultPageSize = ResultPage.DEFAULT_PAGE_SIZE;
    protected String m_NodeId; // 对应管理台单位的ID号
    /**
     * Passed as the interval to available() on both this object and m_Origin.
     */
    protected int m_FailInterval = 30; // 扩展接口访问失败切换间隔，单位秒

    /**
     * Wraps an existing client: takes its bucket and enables reads and writes through it by
     * default; with a null origin only the blank setup of the no-argument constructor applies.
     */
    public OssApiExt(OssApi origin) {
        this();
        m_Origin = origin;
        if (null != origin) {
            super.setBucket(origin.getBucket());
            // setOptions ORs positive values in, so any bits already in m_Options are kept.
            setOptions(OPTION_GET_OSS | OPTION_HEAD_OSS
                    | OPTION_OSS_WRITABLE);
        }
    }

    /**
     * Starts with blank credentials and no host; the host is later taken from the prefix URL by
     * setPrefixUrl().
     */
    public OssApiExt() {
        setAccessKeyId("");
        setAccessKeySecret("");
        m_Host = null;
    }

    public OssApi getOrigin() {
        return m_Origin;
    }

    /**
     * Answers false for every namespace.
     */
    @Override
    protected boolean isPlainHeader(String namespace) {
        return false;
    }

    @Override // 未指定扩展接口地址时不可用
    public boolean available(int failInterval) {
        if (null == m_PrefixUrl) {
            return false;
        }
        return super.available(failInterval);
    }

    /**
     * 扩展接口地址。提供此地址后，调用中会优先使用扩展接口。
     */
    public void setPrefixUrl(String url) throws MalformedURLException {
        // An empty or null URL clears the prefix, which makes the extension unusable until a new
        // one is set.
        if (Misc.isEmpty(url)) {
            m_PrefixUrl = null;
            return;
        }
        m_PrefixUrl = new URL(url);
        // The base-class host follows the prefix so inherited code that reads getHost() sees the
        // extension's host.
        super.setHost(m_PrefixUrl.getHost());
    }

    public String getPrefixUrl() {
        return null == m_PrefixUrl ? null : m_PrefixUrl.toString();
    }

    public int getFailInterval() {
        return m_FailInterval;
    }

    /**
     * 设置扩展接口访问失败后重试的时间间隔。
     * 
     * @param seconds
     *            重试间隔，单位秒。默认为30秒
     */
    public void setFailInterval(int seconds) {
        m_FailInterval = seconds;
    }

    /**
     * 启用或禁用根据运行时参数自动加载OSS访问信息的功能。如启用了该功能，将通过“prefixUrl”参数自动加载更新OSS访问信息。
     * 
     * @param load
     *            是否启用
     * @throws IllegalStateException
     *             未指定prefixUrl参数
     * @throws IOException
     */
    public void setLoadAccount(boolean load) throws IOException,
            IllegalStateException { // 关闭该功能
        // Turning the feature off only clears the flag; the current m_Origin is kept.
        if (!load) {
            m_Options &= ~OPTION_LOAD_ACCOUNT;
            return;
        }
        if (null == m_PrefixUrl) {
            throw new IllegalStateException("在这之前需要先指定[prefixUrl]参数");
        }

        // Uses this object's current bucket to query the account, so the bucket must be set before
        // this call.
        m_Origin = loadOssApi();
        super.setBucket(m_Origin.getBucket());
        // Own credentials are blanked again after the account load; the loaded keys live only on
        // the new origin.
        setAccessKeyId("");
        setAccessKeySecret("");
        // A host already set here wins over the Host value from the account.
        if (!Misc.isEmpty(getHost())) {
            m_Origin.setHost(getHost());
        }

        setOptions(OPTION_LOAD_ACCOUNT);
    }

    /**
     * Positive values are ORed in; zero or negative values clear the bits of their magnitude, e.g.
     * setOptions(-OPTION_GET_OSS) computes ~1 and clears bit 0, while 0 gives ~0 and changes
     * nothing.
     */
    public void setOptions(int option) {
        if (option > 0) {
            m_Options |= option;
        } else {
            m_Options &= (~-option);
        }
    }

    public int getOptions() {
        return m_Options;
    }

    public void setDefaultPageSize(int defPageSize) {
        m_DefaultPageSize = defPageSize;
    }

    public int getDefaultPageSize() {
        return m_DefaultPageSize;
    }

    public String getNodeId() {
        return m_NodeId;
    }

    /**
     * Builds prefix path + URI-encoded object + optional "?param"; e.g. prefix path "/ext/",
     * object "a b" and param "op=x" yield "/ext/" followed by the encoded name and "?op=x".
     */
    private String escapePath(String object, String param) {
        // Capacity of twice the object length leaves room for encoding growth; an empty object
        // still yields just the prefix path.
        StringBuilder uri = new StringBuilder(object.length() * 2);
        uri.append(m_PrefixUrl.getPath());
        if (object.length() > 0) {
            Misc.encodeUri(object, uri);
        }
        if (!Misc.isEmpty(param))
            uri.append('?').append(param);
        return uri.toString();
    }

    /**
     * 获取扩展接口的请求网址。OSS桶（Bucket）不参与网址的生成。
     */
    @Override
    protected URL getRequestUrl(String bucket, String path, String param)
            throws IOException {
        // Protocol, host and port all come from the prefix URL, so the bucket argument never
        // changes the address.
        URL url = new URL(m_PrefixUrl.getProtocol(), m_PrefixUrl.getHost(),
                m_PrefixUrl.getPort(), escapePath(path, param));
        return url;
    }

    @Override
    protected String getCopySourceUri(OssObject source) {
        // getFile() is the prefix path plus any query; e.g. a prefix ending in "/oss/" with object
        // "a/b" gives "/oss/a/b", and one ending in "/oss" gets the slash inserted and gives the
        // same result.
        String prefixUrl = m_PrefixUrl.getFile();
        if (!Misc.isEmpty(prefixUrl)) {
            if ('/' == prefixUrl.charAt(prefixUrl.length() - 1)) {
                return prefixUrl + source.getObject();
            } else {
                return prefixUrl + "/" + source.getObject();
            }
        } else {
            // Without a prefix path the source falls back to the plain "/bucket/object" form.
            return "/" + source.getBucket() + "/" + source.getObject();
        }
    }

    @Override
    public int calcPutTimeout(int contentLength) {
        // Doubles the base timeout, then trims 10 above 20: base 15 gives 30 then 20, base 10
        // gives exactly 20 and is kept, base 8 gives 16.
        int ts = super.calcPutTimeout(contentLength);
        ts *= 2; // 双倍时间
        if (ts > 20)
            ts -= 10;
        return ts;
    }

    /**
     * True only when an origin exists and it is currently available within the fail interval.
     */
    protected boolean isOriginReadable() {
        if (m_Origin != null) {
            if (m_Origin.available(m_FailInterval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a prefix URL, the full disable mask not being set, and this endpoint being
     * available within the fail interval.
     */
    public boolean isExtensible() { // 只要在有效期内，一定优先走扩展接口
        if (null != m_PrefixUrl && OPTION_EXT_DISABLED != (OPTION_EXT_DISABLED & m_Options)
                && available(m_FailInterval)) {
            return true;
        }
        return false;
    }

    @Override
    public OssObject getObject(String bucket, String path, String version,
            int retry) throws IOException {
        // The extension serves the read when it is usable and either direct GET is not enabled or
        // a specific version is asked for; it also serves it whenever the origin is unreadable,
        // even if the extension itself is not usable.
        if (isExtensible() && (OPTION_GET_OSS != (m_Options & OPTION_GET_OSS)
                // 指定输出版本的走扩展接口
                || !Misc.isEmpty(version))
                || !isOriginReadable())
            return super.getObject(bucket, path, version, retry);
        // From here on the direct client handles the read, so m_Origin is non-null and available.
        OssObject ret = null;
        try {
            ret = m_Origin.getObject(bucket, path, version, retry);
        } catch (DecryptionException ex) {
            DecryptionException dee = ex;
            if (OPTION_LOAD_ACCOUNT == (OPTION_LOAD_ACCOUNT & m_Options)) { // 密码变了就试试
                if (m_Origin.getErrors() < 1) { // 只试一次
                    String ekey = m_Origin.getEncryptedPassword();
                    OssApi origin = loadOssApi();
                    // The new client replaces the origin only if its encrypted password differs;
                    // otherwise the original exception is rethrown unchanged.
                    if (!Misc.eq(origin.getEncryptedPassword(), ekey)) {
                        m_Origin = origin;
                        // Any failure of this second attempt propagates directly; there is no
                        // further retry.
                        ret = m_Origin.getObject(bucket, path, version, retry);
                        dee = null;
                    }
                }
            }
            if (dee != null) {
                throw dee;
            }
        }
        // A version was requested but the object returned carries another one, so the caller gets
        // null rather than the wrong version.
        if (ret != null && !Misc.isEmpty(version)) {
            if (!Misc.eq(version, ret.getVersion())) {
                if (_Logger.isTraceEnabled()) // 版本变化
                    _Logger.trace("GET(" + path + ")[" + version + "]版本不对["
                            + ret.getVersion() + "]");
                return null;
            }
        }
        return ret;
    }

    @Override
    public OssObject headObject(String bucket, String path, String version)
            throws IOException {
        // Same routing rule as getObject(): the extension answers when usable and direct HEAD is
        // off or a version is given, or whenever the origin is unreadable.
        if (isExtensible() && (OPTION_HEAD_OSS != (m_Options & OPTION_HEAD_OSS)
                // 指定输出版本的走扩展接口
                || !Misc.isEmpty(version))
                || !isOriginReadable()) {
            OssObject ret = super.headObject(bucket, path, version);
            // A found object is returned at once; a null is returned only when HEAD_SURE_OSS is
            // off, otherwise control falls through to ask the direct client.
            if (ret != null || OPTION_HEAD_SURE_OSS != (OPTION_HEAD_SURE_OSS
                    & m_Options)) { // 虽然找不到，但找OSS确认
                return ret;
            }
        }
        OssObject ret = m_Origin.headObject(bucket, path, version);
        // Direct HEAD results get the same version check as getObject(): a mismatching version
        // yields null.
        if (ret != null && !Misc.isEmpty(version)) {
            if (!Misc.eq(version, ret.getVersion())) {
                if (_Logger.isTraceEnabled()) // 版本变化
                    _Logger.trace("HEAD(" + path + ")[" + version + "]版本不对["
                            + ret.getVersion() + "]");
                return null;
            }
        }
        return ret;
    }

    /**
     * Deletes go to the direct client only when OSS writes are enabled and the extension is not
     * usable; in every other case the extension handles them.
     */
    @Override
    public boolean deleteObject(String bucket, String path) throws IOException {
        // 对于使用扩展接口的系统，就用扩展接口
        if (OPTION_OSS_WRITABLE == (m_Options & OPTION_OSS_WRITABLE)
                && !isExtensible()) {
            return m_Origin.deleteObject(bucket, path);
        }
        return super.deleteObject(bucket, path);
    }

    /**
     * Mirrors deleteObject(): the direct client stores data only when OSS writes are enabled and
     * the extension is not usable.
     */
    @Override
    public OssObject putObject(OssObject object, byte[] data, int offset,
            int length, int timeout) throws IOException {
        // 对于使用扩展接口的系统不写OSS
        if (OPTION_OSS_WRITABLE == (m_Options & OPTION_OSS_WRITABLE)
                && !isExtensible()) {
            return m_Origin.putObject(object, data, offset, length, timeout);
        }
        return super.putObject(object, data, offset, length, timeout);
    }

    /**
     * Listing goes to the direct client only if the extension is unusable and the origin is
     * readable; otherwise the extension lists.
     */
    @Override
    public Iterable<String> listObject(String bucket, String dir)
            throws IOException {
        if (!isExtensible() && isOriginReadable()) {
            return m_Origin.listObject(bucket, dir);
        }
        return super.listObject(bucket, dir);
    }

    @Override
    public List<String> listDir(String bucket, String superDir)
            throws IOException {
        if (!isExtensible() && isOriginReadable()) {
            return m_Origin.listDir(bucket, superDir);
        }
        // The extension path calls the three-argument base listDir with an empty string as its
        // middle argument.
        return super.listDir(bucket, "", superDir);
    }

    /**
     * Carries one parsed response: exactly one of the two fields is filled, json for JSON content
     * types and xml (the root element) otherwise.
     */
    static class ResultData {
        public Element xml;
        public JsonMapped json;
    }

    /**
     * 按给定查询参数分页搜索目录。
     * 
     * @param page
     *            返回数据的分页
     * @param count
     *            每页最大返回记录数
     * @param who
     *            目录查询参数
     * @param givenParams
     *            其它查询参数
     * @return 查询结果，目录不存在时返回null
     */
    protected ResultData search(int page, int count, String who,
            final String givenParams) throws IOException {
        // The caller's parameters come first and paging is appended, e.g. "op=searchRange&first=a"
        // becomes "op=searchRange&first=a&MaxKeys=100&Page=2".
        StringBuilder params = new StringBuilder(String.valueOf(givenParams));
        params.append("&MaxKeys=").append(count).append("&Page=").append(page);
        if (_Logger.isTraceEnabled()) {
            _Logger.trace("GET[searchXXX](" + who + ") " + params.toString());
        }
        // The catalog is sent as the object path, so it is encoded and appended to the prefix path
        // by escapePath().
        HttpRequest req = openRequest("GET", getBucket(), who,
                params.toString(), null, null, null);
        try {
            int ret = req.getResponseCode();
            // A missing catalog is reported as null, which the public search methods turn into an
            // empty result page.
            if (404 == ret) {
                return null;
            }
            if (SimpleHttp.isHttpError(ret)) {
                String errstr = req.getResponseError();
                throw exception(ret, errorMsg(ret, "GET[search]", who, null,
                        params.toString()), errstr);
            }

            // The body may be gzip-compressed; the stream is unwrapped according to
            // Content-Encoding before parsing.
            InputStream in = req.getInputStream();
            in = wrapGzipInputStream(in, req.getResponseHead("Content-Encoding"));
            ResultData ret2 = new ResultData();
            // JSON and XML bodies are parsed differently, and the resulting ResultData tells the
            // page classes which loader to run.
            if (isJson(req.getResponseHead("Content-Type"))) {
                String str = CachedInputStream.readString(in, 32768, "UTF-8");
                ret2.json = new JsonMapped(str);
            } else {
                Document doc = XmlHelper.valueOf(in).getDocument();
                ret2.xml = doc.getDocumentElement();
                in.close();
            }

            // Reached only after the body has been parsed without an exception.
            super.resetStat();
            return ret2;
        } catch (IOException ex) {
            throw ioError(ex);
        }
    }

    /**
     * Case-insensitive substring test, so "Application/JSON; charset=UTF-8" counts as JSON and
     * null counts as not JSON.
     */
    public static boolean isJson(String contentType) {
        if (null != contentType) {
            String temp = contentType.toLowerCase();
            if (temp.indexOf("application/json") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A page of object keys from a search; it keeps the catalog and query so later pages can be
     * fetched with the same request.
     */
    class Result extends AbstractResultPage<String> {
        /**
         * Absolute index of the first entry in m_Data; together with m_Data.size() it defines
         * which indexes are answerable without a new request.
         */
        int m_Position; // 开始数据点
        /**
         * Total number of matches reported by the server, not the size of the loaded page.
         */
        int m_Count;
        List<String> m_Data;
        String m_Catalog;
        String m_Params;

        /**
         * Loads the first page from the response already fetched by the caller, so no extra
         * request is made here.
         */
        public Result(ResultData data, String catalog, String params) {
            m_Catalog = catalog;
            m_Params = params;
            if (data.json != null)
                loadJson(data.json);
            else
                loadXml(data.xml);
        }

        @SuppressWarnings("deprecation")
        void loadJson(JsonMapped json) {
            // Missing count or position default to 0.
            m_Count = json.getInt("count", 0);
            m_Position = json.getInt("position", 0);
            Variant var = json.get("contents");
            if (var != null && var.getObject() != null) {
                StringBuilder sb = new StringBuilder(256);
                String name = json.getString("name");
                // Each property of the contents object is one entry whose key field holds the
                // object name.
                List<Variant> vs = ((JsonMapped) var.getObject()).properties();
                List<String> ls = new ArrayList<String>(vs.size());
                for (int i = 0; i < vs.size(); i++) {
                    var = vs.get(i);
                    if (var != null && var.getObject() != null) {
                        json = ((JsonMapped) var.getObject());
                        String key = json.getString("key");
                        sb.setLength(0);
                        // JSON keys are returned as "name/key", with name read from the top-level
                        // name field; keys from XML are used as they are.
                        sb.append(name).append('/').append(key);
                        key = sb.toString();
                        if (!Misc.isEmpty(key))
                            ls.add(key);
                    }
                }
                if (ls.size() > 0) {
                    m_Data = ls;
                    return;
                }
            }
            m_Data = Collections.emptyList();
        }

        /**
         * XML pages list each hit as a Contents child with a Key; Count and Position come from
         * child elements of the root.
         */
        void loadXml(Element doc) {
            m_Count = Misc.toInt(XmlHelper.getChildElementText(doc, "Count"));
            m_Position = Misc.toInt(XmlHelper.getChildElementText(doc,
                    "Position"));
            NodeList nodes = doc.getChildNodes();
            List<String> ls = new ArrayList<String>(nodes.getLength());
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node != null) {
                    // Only Contents elements are collected; other children of the root, such as
                    // Count and Position, are skipped.
                    if ("Contents".equals(node.getNodeName())) {
                        String key = XmlHelper
                                .getChildElementText(node, "Key");
                        if (!Misc.isEmpty(key))
                            ls.add(key);
                    }
                }
            }

            // An empty page is stored as the shared empty list rather than the unused ArrayList.
            if (ls.size() == 0) {
                m_Data = Collections.emptyList();
            } else {
                m_Data = ls;
            }
        }

        @Override
        public int getCount() {
            return m_Count;
        }

        @Override
        protected String get(int index) {
            // Refetches when nothing is loaded or the index lies outside the window, e.g. with
            // position 20 and 10 loaded keys, indexes 20..29 are served locally and index 35
            // triggers a request.
            if (null == m_Data || index < m_Position
                    || index >= m_Position + m_Data.size()) {
                // The new page is requested with the page number and page size reported by
                // AbstractResultPage, then replaces both the window and the counts.
                try {
                    ResultData data = OssApiExt.this.search(getPage(), getPageSize(),
                            m_Catalog, m_Params);
                    if (data.json != null)
                        loadJson(data.json);
                    else
                        loadXml(data.xml);
                } catch (IOException ex) {
                    // get() cannot declare IOException, so request failures are rethrown wrapped
                    // in InvokeException.
                    throw new InvokeException(ex);
                }
            }
            // Converts the absolute index to an offset in the loaded page: index 23 with position
            // 20 reads m_Data element 3.
            return m_Data.get(index - m_Position);
        }
    }

    /**
     * 按对象名称范围搜索目录内的对象。
     * 
     * @param catalog
     *            目录搜索参数
     * @param begin
     *            开始查询对象名称
     * @param end
     *            结束查询对象名称
     * @return 多页结果列表，目录不存在时返回空结果。每页大小取默认分页大小
     * @throws IOException
     */
    public ResultPage<String> searchRange(String catalog, String begin,
            String end) throws IOException {
        // When the extension cannot be used, the search is handed to the origin only if it is
        // itself an OssApiExt; a plain OssApi origin falls through to the extension request below.
        if (!isExtensible() && isOriginReadable()) {
            if (m_Origin instanceof OssApiExt) {
                return ((OssApiExt) m_Origin).searchRange(catalog, begin, end);
            }
        }

        StringBuilder sb = new StringBuilder();
        // Either bound may be omitted: an empty begin or end leaves out its first or last
        // parameter, giving an open-ended range.
        sb.append("op=searchRange");
        if (!Misc.isEmpty(begin)) {
            sb.append("&first=");
            Misc.encodeUrl(begin, sb);
        }
        if (!Misc.isEmpty(end)) {
            sb.append("&last=");
            Misc.encodeUrl(end, sb);
        }

        String params = sb.toString();
        // Always starts at page 1 with the default page size; further pages come from
        // Result.get().
        ResultData data = search(1, getDefaultPageSize(), catalog, params);
        // A 404 for the catalog becomes an empty page instead of null.
        if (null == data)
            return ResultPages.empty();
        return new Result(data, catalog, params);
    }

    /**
     * 按时间范围搜索目录内的对象。
     * 
     * @param catalog
     *            目录搜索参数
     * @param begin
     *            开始时间
     * @param end
     *            结束时间
     * @return 多页结果列表，目录不存在时返回空结果。每页大小取默认分页大小
     * @throws IOException
     */
    public ResultPage<String> searchLately(String catalog, Date begin, Date end)
            throws IOException {
        if (!isExtensible() && isOriginReadable()) {
            if (m_Origin instanceof OssApiExt) {
                return ((OssApiExt) m_Origin).searchLately(catalog, begin, end);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("op=searchLately");
        // Null dates leave the range open on that side; given dates are written in the compact GMT
        // form.
        if (begin != null) {
            sb.append("&begin=");
            TimeUtil.formatCompactGMT(begin, sb);
        }
        if (end != null) {
            sb.append("&end=");
            TimeUtil.formatCompactGMT(end, sb);
        }
        String params = sb.toString();
        ResultData data = search(1, getDefaultPageSize(), catalog, params);
        if (null == data)
            return ResultPages.empty();
        return new Result(data, catalog, params);
    }

    /**
     * 搜索指定时间戳以后的同步信息列表。
     * 
     * @param catalog
     *            目录搜索参数
     * @param lately
     *            最近的一次时间戳
     * @return 同步信息列表，元素为：对象标识、版本、时间戳，事件。目录不存在时返回null
     * @throws IOException
     */
    public List<SyncEntity> syncLately(String catalog, Date lately)
            throws IOException {

        // Unlike the search methods, there is no delegation to the origin here; the request always
        // goes to the extension.
        StringBuilder sb = new StringBuilder();
        sb.append("op=synclately");
        // Without a timestamp no lately parameter is sent, leaving the starting point to the
        // server.
        if (lately != null) {
            sb.append("&lately=");
            TimeUtil.formatCompactGMT(lately, sb);
        }
        String params = sb.toString();

        if (_Logger.isTraceEnabled()) {
            _Logger.trace("GET[syncLately](" + catalog + ") " + params.toString());
        }

        HttpRequest req = openRequest("GET", getBucket(), catalog,
                params.toString(), null, null, null);

        try {
            int ret = req.getResponseCode();
            // A missing catalog gives null, while an existing catalog without contents gives an
            // empty list.
            if (404 == ret) {
                return null;
            }
            if (SimpleHttp.isHttpError(ret)) {
                String errstr = req.getResponseError();
                throw exception(ret, errorMsg(ret, "GET[searchLately]", catalog, params.toString(),
                        null), errstr);
            }

            List<SyncEntity> ls;
            InputStream in = req.getInputStream();
            in = wrapGzipInputStream(in, req.getResponseHead("Content-Encoding"));
            // Both branches build one SimpleSyncEntity per entry with a key, from the namespace,
            // key, version, timestamp and event.
            if (!isJson(req.getResponseHead("Content-Type"))) {

                Document doc = XmlHelper.valueOf(in).getDocument();
                Element root = doc.getDocumentElement();
                in.close();

                NodeList nodes = root.getChildNodes();
                ls = new ArrayList<SyncEntity>(nodes.getLength());
                // The namespace for every EntityKey is the Name child of the root, shared by all
                // entries of the response.
                String namespace = XmlHelper.getChildElementText(root, "Name");

                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node != null) {
                        if ("Contents".equals(node.getNodeName())) {
                            String key = XmlHelper.getChildElementText(node, "Key");
                            if (!Misc.isEmpty(key)) {
                                // Entries without a Key are dropped before any of their other
                                // fields are read.
                                Date timestamp = TimeUtil.parseDate(XmlHelper
                                        .getChildElementText(node, "Timestamp"));
                                String version = XmlHelper.getChildElementText(node, "Version");
                                // An Event child that is missing or does not parse falls back to
                                // 4, the same value the JSON branch uses when event is absent.
                                int event = Misc.toInt(
                                        XmlHelper.getChildElementText(node, "Event"),
                                        4);
                                SimpleSyncEntity syncEntity = new SimpleSyncEntity(
                                        EntityKey.valueOf(namespace, key), version, timestamp, event);
                                ls.add(syncEntity);
                            }
                        }
                    }
                }
            } else {
                // In JSON the namespace is the top-level name field and each property of contents
                // is one sync record.
                String str = CachedInputStream.readString(in, 32768, "UTF-8");
                JsonMapped json = new JsonMapped(str);
                Variant var = json.get("contents");
                if (var != null && var.getObject() != null) {

                    String namespace = json.getString("name");
                    List<Variant> events = ((JsonMapped) var.getObject()).properties();
                    ls = new ArrayList<SyncEntity>(events.size());

                    for (int i = 0; i < events.size(); i++) {
                        var = events.get(i);
                        if (var != null && var.getObject() != null) {
                            json = ((JsonMapped) var.getObject());
                            String key = json.getString("key");
                            if (!Misc.isEmpty(key)) {
                                var = json.get("timestamp");
                                // The timestamp is taken as a date directly from the JSON value; a
                                // missing field gives a null timestamp.
                                Date timestamp = (var == null ? null : var.getDate());
                                String version = json.getString("version");
                                int event = json.getInt("event", 4);
                                SimpleSyncEntity syncEntity = new SimpleSyncEntity(
                                        EntityKey.valueOf(namespace, key), version, timestamp, event);
                                ls.add(syncEntity);
                            }
                        }

                    }
                } else {
                    // A response without a contents object yields an empty list.
                    ls = Collections.emptyList();
                }
            }

            // Runs only after the whole response has been converted without an exception.
            super.resetStat();
            return ls;

        } catch (IOException ex) {
            throw ioError(ex);
        }
    }

    /**
     * Fetches one page of the version history of relpath; returns null on 404 and otherwise the
     * parsed body, JSON or XML by Content-Type.
     */
    ResultData getVersions(int page, int size, String relpath)
            throws IOException {
        if (_Logger.isTraceEnabled()) {
            _Logger.trace("GET[versions]" + relpath);
        }

        String bucket = getBucket();
        // JSON is asked for in the query, yet the XML branch below still handles a reply that is
        // not JSON.
        String param = new StringBuilder("op=versions").append("&Page=")
                .append(page).append("&MaxKeys=").append(size)
                .append("&format=application/json").toString();

        HttpRequest req = openRequest("GET", bucket, relpath, param, null,
                null, null);
        int ret = req.getResponseCode();
        if (404 == ret) {
            return null;
        }
        if (SimpleHttp.isHttpError(ret)) {
            String errstr = req.getResponseError();
            throw exception(ret, errorMsg(ret, "GET[versions]", null, relpath, param.toString()),
                    errstr);
        }

        // The stream is unwrapped for gzip before parsing, as in search().
        InputStream in = req.getInputStream();
        in = wrapGzipInputStream(in, req.getResponseHead("Content-Encoding"));
        ResultData ret2 = new ResultData();
        if (isJson(req.getResponseHead("Content-Type"))) {
            String str = CachedInputStream.readString(in, 32768, "UTF-8");
            ret2.json = new JsonMapped(str);
        } else {
            Document doc = XmlHelper.valueOf(in).getDocument();
            ret2.xml = doc.getDocumentElement();
            in.close();
        }
        return ret2;
    }

    /**
     * A page of version records for one object, paged the same way as Result but refetched through
     * getVersions(int, int, String).
     */
    class VersionsResult extends AbstractResultPage<EntityVersion> {
        int m_Position; // 开始数据点
        int m_Count;
        List<EntityVersion> m_Data;
        String m_Object;

        /**
         * Loads the first page from the response already fetched by the caller.
         */
        public VersionsResult(ResultData data, String object) {
            m_Object = object;
            if (data.json != null)
                loadJson(data.json);
            else
                loadXml(data.xml);
        }

        /**
         * Each Versions child of the root becomes one OssVersion from its Time, Version and
         * Comment text.
         */
        void loadXml(Element doc) {
            m_Count = Misc.toInt(XmlHelper.getChildElementText(doc, "Count"));
            m_Position = Misc.toInt(XmlHelper.getChildElementText(doc,
                    "Position"));
            NodeList nodes = doc.getChildNodes();
            List<EntityVersion> ls = new ArrayList<EntityVersion>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node != null) {
                    if ("Versions".equals(node.getNodeName())) {
                        // Time is parsed from text, so a missing or unparseable value depends on
                        // how TimeUtil.parseDate treats it.
                        EntityVersion v = new OssVersion(TimeUtil.parseDate(XmlHelper
                                .getChildElementText(node, "Time")),
                                XmlHelper.getChildElementText(node, "Version"),
                                XmlHelper.getChildElementText(node, "Comment"));
                        ls.add(v);
                    }
                }
            }

            if (ls.size() == 0) {
                m_Data = Collections.emptyList();
            } else {
                m_Data = ls;
            }
        }

        @SuppressWarnings("deprecation")
        private void loadJson(JsonMapped json) {
            m_Count = json.getInt("count", 0);
            m_Position = json.getInt("position", 0);
            // Each property of the versions object holds time, version and comment fields.
            Variant var = json.get("versions");
            if (var != null && var.getObject() != null) {
                List<Variant> vs = ((JsonMapped) var.getObject()).properties();
                List<EntityVersion> ls = new ArrayList<EntityVersion>(vs.size());
                for (int i = 0; i < vs.size(); i++) {
                    var = vs.get(i);
                    if (var != null && var.getObject() != null) {
                        json = ((JsonMapped) var.getObject());
                        EntityVersion v = new OssVersion(
                                TimeUtil.parseDate(json.getString("time")),
                                json.getString("version"),
                                json.getString("comment"));
                        ls.add(v);
                    }
                }
                if (ls.size() > 0) {
                    m_Data = ls;
                    return;
                }
            }
            m_Data = Collections.emptyList();
        }

        @Override
        public int getCount() {
            return m_Count;
        }

        /**
         * Same window rule as Result.get(): an index outside [position, position + loaded size)
         * triggers a request for the page AbstractResultPage reports.
         */
        @Override
        protected EntityVersion get(int index) {
            if (null == m_Data || index < m_Position
                    || index >= m_Position + m_Data.size()) {
                try {
                    ResultData data = OssApiExt.this.getVersions(getPage(), getPageSize(),
                            m_Object);
                    if (data.json != null)
                        loadJson(data.json);
                    else
                        loadXml(data.xml);
                } catch (IOException ex) {
                    throw new InvokeException(ex);
                }
            }
            // Offset inside the loaded page, e.g. index 12 with position 10 reads element 2.
            return m_Data.get(index - m_Position);
        }
    }

    /**
     * Returns the version history as a paged result, starting at page 1 with the default page
     * size; a 404 gives an empty page.
     */
    public ResultPage<EntityVersion> getVersions(String relpath)
            throws IOException {
        // Delegation to the origin happens only if it is an OssApiExt; otherwise the extension
        // request is sent even though it is not usable.
        if (!isExtensible() && isOriginReadable()) {
            if (m_Origin instanceof OssApiExt) {
                return ((OssApiExt) m_Origin).getVersions(relpath);
            }
        }

        ResultData data = getVersions(1, getDefaultPageSize(), relpath);
        if (null == data)
            return ResultPages.empty();
        return new VersionsResult(data, relpath);
    }

    /**
     * Long-polls the extension for events after timestamp, waiting up to timeout milliseconds; an
     * empty list means nothing arrived, and null means the events resource was not found.
     */
    public List<SimpleSyncEntity> getEvents(String namespace, long timestamp,
            int timeout) throws IOException, SocketTimeoutException {
        if (!isExtensible() && isOriginReadable()) { // 非扩展接口时
            if (m_Origin instanceof OssApiExt) { // 以原来的来
                return ((OssApiExt) m_Origin).getEvents(namespace, timestamp,
                        timeout);
            }
        }

        if (_Logger.isTraceEnabled()) {
            _Logger.trace("GET[events]" + namespace);
        }

        String bucket = getBucket();
        StringBuilder params = new StringBuilder(64);
        // The timestamp is sent as the raw long value.
        params.append("timestamp=").append(timestamp);
        params.append("&timeout=").append(timeout / 1000); // 输入毫秒，转换为秒
        // Without a namespace no storages filter is sent.
        if (!Misc.isEmpty(namespace))
            params.append("&storages=").append(namespace);
        params.append("&format=application/json");

        HttpRequest req = openRequest("GET", bucket, "~events",
                params.toString(), null, null, null);
        // The client waits one second longer than the server-side wait, e.g. timeout 30000 sends
        // timeout=30 and sets 31000 ms locally, so the server normally answers first.
        req.setTimeout(timeout + 1000);

        try {
            int ret = req.getResponseCode();
            // 404 yields null, unlike the other outcomes below, which yield an empty list.
            if (404 == ret) {
                return null;
            }
            if (204 == ret // 说明在规定时间内无新增时间点
                    || 408 == ret) { // 服务器端超时
                return Collections.emptyList();
            }
            // A response code of -1 is returned as an empty list before any error text is read.
            if (SimpleHttp.isHttpError(ret)) {
                if (-1 == ret) // 客户端自身超时
                    return Collections.emptyList();
                String errstr = req.getResponseError();
                throw exception(ret, errorMsg(ret, "GET[event]", namespace, null, params.toString()),
                        errstr);
            }
            // A declared zero-length body is treated as no events; a missing or unparseable length
            // gives -1 and the body is read.
            int len = Misc.toInt(req.getResponseHead("Content-Length"), -1);
            if (len == 0)
                return Collections.emptyList();

            // Starts as the empty list so the JSON branch without an events object returns it
            // unchanged.
            List<SimpleSyncEntity> ls = Collections.emptyList();
            InputStream in = req.getInputStream();
            in = wrapGzipInputStream(in, req.getResponseHead("Content-Encoding"));
            // The parsing branch follows Content-Type even though JSON is requested.
            if (!isJson(req.getResponseHead("Content-Type"))) {
                Document doc = XmlHelper.valueOf(in).getDocument();
                Element root = doc.getDocumentElement();

                NodeList nodes = root.getChildNodes();
                // Small responses get an exact capacity; at 100 or more child nodes the list
                // starts at 16 and grows.
                ls = new ArrayList<SimpleSyncEntity>(
                        nodes.getLength() < 100 ? nodes.getLength() : 16);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node != null) {
                        if ("Events".equals(node.getNodeName())) {
                            // XML events build the EntityKey from the Key text alone; their Event
                            // text is converted without a fallback value.
                            SimpleSyncEntity e = new SimpleSyncEntity(
                                    EntityKey.valueOf(XmlHelper
                                            .getChildElementText(node, "Key")),
                                    XmlHelper.getChildElementText(node,
                                            "Version"),
                                    TimeUtil.parseDate(XmlHelper
                                            .getChildElementText(node, "Timestamp")),
                                    Misc.toInt(XmlHelper.getChildElementText(node, "Event")));
                            ls.add(e);
                        }
                    }
                }
            } else {
                JsonMapped json = new JsonMapped(
                        CachedInputStream.readString(in, 32768, "UTF-8"));
                // Each property of the events object is one event, with event defaulting to 4 when
                // missing.
                Variant var = json.get("events");
                if (var != null && var.getObject() != null) {
                    List<Variant> events = ((JsonMapped) var.getObject())
                            .properties();
                    ls = new ArrayList<SimpleSyncEntity>(events.size());
                    for (int i = 0; i < events.size(); i++) {
                        var = events.get(i);
                        if (var != null && var.getObject() != null) {
                            json = ((JsonMapped) var.getObject());
                            SimpleSyncEntity e = new SimpleSyncEntity(EntityKey
                                    .valueOf(json.getString("key")),
                                    json.getString("version"),
                                    TimeUtil.parseDate(json
                                            .getString("timestamp")),
                                    json.getInt("event", 4));
                            ls.add(e);
                        }
                    }
                }
            }

            // Reached only after the whole response has been converted without an exception.
            super.resetStat();
            // An empty result is replaced by the shared empty list.
            if (ls.size() == 0)
                return Collections.emptyList();
            return ls;

        } catch (IOException ex) {
            throw ioError(ex);
        }
    }

    /**
     * 从服务端管理台自动更新OSS访问信息。该信息包括OSS的KeyID，KeySecret等访问参数，以及连接超时等系统参数
     * 
     * @throws IOException
     */
    public OssApi loadOssApi() throws IOException, SocketTimeoutException {
        if (_Logger.isTraceEnabled()) {
            _Logger.trace("GET[account]");
        }

        // The account is requested under this object's current bucket.
        String bucket = getBucket();
        // The account resource is parsed only as XML; there is no JSON branch here.
        HttpRequest req = openRequest("GET", bucket, "~account", null, null,
                null, null);
        int ret = req.getResponseCode();
        if (SimpleHttp.isHttpError(ret)) {
            String errstr = req.getResponseError();
            throw exception(ret, errorMsg(ret, "GET[account]", null, null, null), errstr);
        }

        InputStream in = req.getInputStream();
        in = wrapGzipInputStream(in, req.getResponseHead("Content-Encoding"));
        Document doc = XmlHelper.valueOf(in).getDocument();
        Element root = doc.getDocumentElement();
        // The response must contain an Account element; otherwise an IOException carrying at most
        // 100 characters of the root's text is thrown.
        Node nodeAccount = XmlHelper.getChildElement(root, "Account");
        if (nodeAccount == null) {
            throw new IOException(
                    "XML格式异常：" + Misc.limit(root.toString(), 100));
        }
        // NodeId replaces m_NodeId only when present, so an earlier value survives a response
        // without it.
        String temp = XmlHelper.getChildElementText(nodeAccount, "NodeId");
        if (!Misc.isEmpty(temp)) {
            m_NodeId = temp; // 管理台单位的ID号
        }

        OssApi api;
        // A PrefixUrl in the account makes the new client an OssApiExt of its own; otherwise it is
        // a plain OssApi.
        temp = XmlHelper.getChildElementText(nodeAccount, "PrefixUrl");
        // A malformed PrefixUrl fails here with MalformedURLException before any other field is
        // applied.
        if (!Misc.isEmpty(temp)) {
            OssApiExt apiExt = new OssApiExt();
            apiExt.setPrefixUrl(temp);
            api = apiExt;
        } else {
            api = new OssApi();
        }

        // For an OssApiExt built above, this Host replaces the host that setPrefixUrl took from
        // the prefix, but its request URLs still come from the prefix.
        api.setHost(XmlHelper.getChildElementText(nodeAccount, "Host"));
        api.setAccessKeyId(XmlHelper.getChildElementText(nodeAccount, "KeyId"));
        api.setAccessKeySecret(
                XmlHelper.getChildElementText(nodeAccount, "KeySecret"));
        api.setBucket(XmlHelper.getChildElementText(nodeAccount, "Bucket"));
        // Missing or unparseable timeouts keep the values the new client already had.
        api.setConnectTimeout(Misc.toInt(
                XmlHelper.getChildElementText(nodeAccount, "ConnectTimeout"),
                api.getConnectTimeout()));
        api.setReadTimeout(Misc.toInt(
                XmlHelper.getChildElementText(nodeAccount, "ReadTimeout"),
                api.getReadTimeout()));
        // The encrypted password is only set when BfKey is present; getObject() compares it to
        // detect a changed account password.
        temp = XmlHelper.getChildElementText(nodeAccount, "BfKey"); // 可以为空
        if (!Misc.isEmpty(temp)) {
            api.setEncryptedPassword(temp);
        }

        _Logger.info(
                "{op:\"加载OSS参数\",nodeId:" + m_NodeId + "," + api + "}" + this);
        // Reached only after the account response has been fully applied to the new client.
        super.resetStat();
        return api;
    }

    /**
     * Writes prefix URL, default page size, options as hex and the base API details, then the
     * nested origin description when an origin exists.
     */
    @Override
    public StringBuilder toString(StringBuilder sb) {
        sb.append("{prefixUrl:").append(m_PrefixUrl).append(",dps:")
                .append(m_DefaultPageSize).append(",ops:");
        Misc.toHex(m_Options, sb);
        sb.append(',');
        super.dumpApiInfo(sb);
        if (null != m_Origin) {
            sb.append(",oss:");
            m_Origin.toString(sb);
        }
        sb.append("}");
        return sb;
    }

    /**
     * Builds the same text as toString(StringBuilder) in a new builder with an initial capacity of
     * 128.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        return this.toString(sb).toString();
    }
}
