/*
 * Describes one stored object: its bucket, object name, an optional content stream and a header
 * dictionary, along with constants for header names. The static headers methods build that
 * dictionary from StringPair arguments, optionally layered over an existing dictionary. getHeader,
 * getVersion and getContentType read from the headers, and close releases the content stream once.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.KvPair;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.Dictionary;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.StringPair;

import java.io.IOException;
import java.io.InputStream;

public class OssObject {
    /**
     * Header names; the metadata names all begin with OSS_META_PREFIX.
     */
    public static final String OSS_X_PREFIX = "x-oss-";
    public static final String OSS_COPY_SOURCE = "x-oss-copy-source";
    public static final String OSS_NOT_FOUND = "x-oss-none";
    public static final String OSS_META_PREFIX = "x-oss-meta-";
    public static final String OSS_META_NAME = "x-oss-meta-name";
    public static final String OSS_META_VERSION = "x-oss-meta-ver";
    public static final String OSS_META_COMMENT = "x-oss-meta-com";
    public static final String OSS_META_TOKEN = "x-oss-meta-token";
    public static final String OSS_META_LENGTH = "x-oss-meta-len";
    public static final String OSS_META_LASTUPDATE = "x-oss-meta-lastupdate";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String ETAG = "ETag";

    /**
     * Returns ArrayUtils' empty dictionary when there are no pairs, so no map is allocated;
     * otherwise it builds a new one with no original.
     */
    public static Dictionary<String, KvPair<String, String>> headers(StringPair... pairs) {
        if (null == pairs || pairs.length == 0) {
            return ArrayUtils.emptyDictionary();
        }
        return headers(null, pairs);
    }

    /**
     * Sizes the map for both sources. It copies the original first, entry by entry unless the
     * original is already an ArrayMap, which is copied directly. It then puts each pair under its
     * key, so the pairs are added after the original entries.
     */
    public static Dictionary<String, KvPair<String, String>> headers(Dictionary<String, KvPair<String, String>> original,
                                                                     StringPair... pairs) {
        ArrayMap<String, ArrayMap.KeyAndValue<String>> array = ArrayMap.stringMap(String.class,
                pairs.length + (null == original ? 0 : original.size()));
        if (null != original) {
            if (!(original instanceof ArrayMap)) {
                for (int i = 0; i < original.size(); i++) {
                    KvPair<String, String> p = original.get(i);
                    ArrayMap.KeyAndValue<String> kv = new ArrayMap.KeyAndValue<String>(p.getKey(), p.getValue());
                    array.put(kv.getKey(), kv);
                }
            } else {
                array.copy((ArrayMap) original);
            }
        }
        for (int i = 0; i < pairs.length; i++) {
            KvPair<String, String> p = pairs[i];
            ArrayMap.KeyAndValue<String> kv = new ArrayMap.KeyAndValue<String>(p.getKey(), p.getValue());
            array.put(kv.getKey(), kv);
        }
        return (Dictionary) array;
    }

    protected String m_Bucket;
    protected String m_Object;
    protected InputStream m_Content;
    protected Dictionary<String, KvPair<String, String>> m_Headers;
    protected String m_ContentType;

    /**
     * Headers come only from the pairs, and the content stays null.
     */
    public OssObject(String bucket, String object, StringPair... headers) {
        m_Bucket = bucket;
        m_Object = object;
        m_ContentType = "t";
        m_Headers = headers(headers);
    }

    public OssObject(String bucket, String object, InputStream content, Dictionary<String, KvPair<String, String>> headers) {
        m_Bucket = bucket;
        m_Object = object;
        // A null headers argument becomes an empty dictionary, so getHeader never meets a null
        // map.
        if (headers == null) {
            headers = ArrayUtils.emptyDictionary();
        }
        m_Headers = headers;
        m_Content = content;
    }

    public String getBucket() {
        return m_Bucket;
    }

    public String getObject() {
        return m_Object;
    }

    public InputStream getContent() {
        return m_Content;
    }

    public Dictionary<String, KvPair<String, String>> getHeaders() {
        return m_Headers;
    }

    public String getHeader(String name) {
        KvPair<String, String> kv = m_Headers.get(name);
        return kv == null ? null : kv.getValue();
    }

    @Override
    public String toString() {
        return getBucket() + "." + getObject();
    }

    /**
     * Null is stored as an empty string, so getContentType will not fall back to the header later.
     */
    public void setContentType(String type) {
        if (null == type) {
            type = "";
        }
        m_ContentType = type;
    }

    /**
     * Falls back to the Content-Type header only while no type is set, then caches the result. The
     * first constructor sets a type, so with it the header is never consulted.
     */
    public String getContentType() {
        if (null == m_ContentType) {
            m_ContentType = getHeader(CONTENT_TYPE);
        }
        return m_ContentType;
    }

    public String getVersion() {
        return getHeader(OSS_META_VERSION);
    }

    /**
     * Clears the field before closing, so a second call does nothing; an IOException from close is
     * ignored.
     */
    public void close() {
        InputStream is = m_Content;
        if (is != null) {
            m_Content = null;
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
