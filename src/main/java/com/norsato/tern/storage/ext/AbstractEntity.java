/*
 * Base entity that keeps a fixed key and a swappable info record, and reads every metadata getter
 * from whatever record is current. Content is loaded lazily from getContentAsStream under a lock
 * on the key, then handed to the cachedContent hook and stored in info.content so later reads skip
 * the stream. Writes go through openContentStream, closing the stream on success and cancelling it
 * on failure. setType and setName change the record under the same lock and call markChanged only
 * for a real change. Equality and hashing depend on the key alone.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public abstract class AbstractEntity implements Entity {
    protected final EntityKey m_Key;
    /**
     * Volatile so that a record replaced through setEntityInfo is seen by getters, which read it
     * without locking.
     */
    private volatile EntityInfo m_Info;

    protected void setEntityInfo(EntityInfo info) { m_Info = info; }

    public AbstractEntity(EntityKey key, EntityInfo info) {
        m_Key = key;
        m_Info = info;
    }

    public EntityInfo getEntityInfo() { return m_Info; }

    // 标注为修改
    protected abstract void markChanged();

    protected abstract StorageContent cachedContent(StorageContent content);

    protected StorageContent loadContent() {
        // Checking info.content inside the key lock means callers synchronizing on the same key
        // instance load the stream once; later callers get the cached value.
        synchronized (m_Key) {
            StorageContent content = m_Info.content;
            if (content != null) {
                return content;
            }

            try {
                // The mask keeps the low 31 bits, so the int is never negative, but lengths above
                // Integer.MAX_VALUE wrap: 5,000,000,000 becomes 705,032,704.
                content = new StorageContent(getContentAsStream(), (int) (m_Info.length & 0x7fffffff));
            } catch (IOException error) {
                // The checked IOException becomes an unchecked StorageException whose message
                // starts with this entity's key, version and token.
                throw new StorageException(toString() + " " + error.getMessage(), error);
            }
            // What cachedContent returns is cached, but this caller gets the freshly loaded
            // object; if the hook returns null, the next call loads the stream again.
            m_Info.content = cachedContent(content);
            return content;
        }
    }

    public String toString() {
        return "{key:" + getKey() + ",ver:" + Misc.toString(getVersion()) + ",token:" + Misc.toString(getToken()) + "}";
    }

    // 取得内容
    @Override
    public byte[] getContent() {
        return loadContent().getBytes();
    }

    @Override
    public String getContentAsString() {
        return loadContent().getString();
    }

    // 取得实体的关键字
    @Override
    public EntityKey getKey() {
        return m_Key;
    }

    // 取得最后一次更新时间
    @Override
    public Date getLastupdate() {
        return m_Info.lastupdate;
    }

    // 取得类型
    @Override
    public String getType() {
        return m_Info.type;
    }

    // 取得名称
    @Override
    public String getName() {
        return m_Info.name;
    }

    // 取得令牌
    @Override
    public String getToken() {
        return m_Info.token;
    }

    // 取得版本
    @Override
    public String getVersion() {
        return m_Info.version;
    }

    // 取得注解
    @Override
    public String getComment() {
        return m_Info.comment;
    }

    @Override
    public long length() {
        return m_Info.length;
    }

    @Override
    public void setContent(byte[] data) {
        // Null is treated as zero length, so a stream is still opened and closed with nothing
        // written.
        setContent(data, 0, (data == null ? 0 : data.length));
    }

    @Override
    public void setContent(byte[] data, int pos, int len) {
        ContentOutputStream out = null;
        try {
            out = openContentStream();
            if (len > 0) {
                out.write(data, pos, len);
            }
            out.close();
            // Cleared only after a successful close, so the catch cancels only a stream whose
            // write or close failed.
            out = null;
        } catch (IOException error) {
            if (out != null) {
                try {
                    out.cancel();
                } catch (IOException error2) {
                    // A failing cancel is only logged; the original write error is still the one
                    // thrown.
                    Storage._Logger.warn(toString(), error2);
                }
            }
            throw new StorageException(error);
        }
    }

    // 设置内容
    @Override
    public void setContentAsStream(InputStream in) throws IOException {
        // Unlike setContent, IOException propagates here; the finally always closes the input and
        // cancels the output if it did not close.
        ContentOutputStream out = openContentStream();
        try {
            out.write(in);
            out.close();
            out = null;
        } finally {
            in.close();
            if (out != null) {
                out.cancel();
            }
        }
    }

    @Override
    public void setContentAsString(String data) {
        try {
            // Encoded as UTF-8; null data goes on as null and so as zero length.
            setContent(data == null ? null : data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException error) {
            throw new StorageException(error);
        }
    }

    // 比较字符串
    protected static final boolean equals(String s1, String s2) {
        // Null-safe: two nulls are equal, and null never equals a non-null string.
        if (s1 == s2 || (s1 != null && s1.equals(s2))) {
            return true;
        }
        return false;
    }

    @Override
    public void setType(String type) {
        synchronized (m_Key) {
            // Returning early on an equal value keeps markChanged from firing when nothing
            // changed; markChanged runs after the lock is released.
            if (equals(getType(), type)) {
                return;
            }
            m_Info.type = type;
        }
        markChanged();
    }

    @Override
    public void setName(String name) {
        synchronized (m_Key) {
            if (equals(getName(), name)) {
                return;
            }
            m_Info.name = name;
        }
        markChanged();
    }

    @Override
    public void download(OutputStream out) throws IOException {
        // Reads the stream directly, bypassing the cached content, and leaves the caller's output
        // stream open.
        InputStream in = getContentAsStream();
        byte[] buf = new byte[1024];
        try {
            int ret;
            do {
                // Copies in 1 KB chunks until read returns -1; a zero-byte read just loops again.
                ret = in.read(buf);
                if (ret > 0) {
                    out.write(buf, 0, ret);
                }
            } while (ret >= 0);
        } finally {
            in.close();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Entity) {
            // Any Entity with an equal key is equal, whatever its class, which keeps this
            // consistent with hashCode.
            return getKey().equals(((Entity) obj).getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
