/*
 * Holds a whole record file in memory and serves records from it by id, in the id~hexoffset form
 * that OssAppend.getRecordId produces. The constructor builds the byte buffer from the given
 * stream once. getRecord checks the id against this file and its size. It then returns a stream
 * from the record's offset to the end of the data, so a record runs on into any records that
 * follow it.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.remote.exception.NotFoundException;
import com.norsato.tern.util.Bytes;
import com.norsato.tern.util.BytesOutputStream;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OssRead {

    String m_Id;
    Bytes m_Bytes;

    public OssRead(String id, InputStream in) throws IOException {
        long t = 0;
        if (OssApi._Logger.isTraceEnabled()) {
            t = System.currentTimeMillis();
        }
        BytesOutputStream buf = new BytesOutputStream(in);
        m_Bytes = buf.getBytes();
        buf.close();
        m_Id = id;
        if (t > 0) {
            OssApi._Logger.trace("unzip:" + (System.currentTimeMillis() - t) + "ms,size:" + m_Bytes.getSize() + ",id:" + id);
        }
    }

    public String getId() {
        return m_Id;
    }

    public Bytes getBytes() {
        return m_Bytes;
    }

    public int size() {
        return m_Bytes.getSize();
    }

    public static String getFileId(String id) {
        int idx = id.lastIndexOf('~');
        if (-1 == idx) {
            return null;
        }
        return id.substring(0, idx);
    }

    /**
     * Checks in this order: a tilde is present; the hex text after it parses to a non-negative
     * offset; that offset is at most size, where an equal offset gives an empty stream; and the
     * text before the tilde ends with this file's id. Each failed check throws NotFoundException.
     */
    public InputStream getRecord(String id) throws IOException {
        int idx = id.lastIndexOf('~');
        if (-1 == idx) {
            throw new NotFoundException("{id:" + id + ",fail:未知ID格式,file:" +
                    getId() + ",size:" + size() + "}");
        }
        int offset = Misc.parseHex(id.substring(idx + 1), -1, -1);
        if (offset < 0) {
            throw new NotFoundException("{id:" + id + ",fail:未知ID格式,file:" +
                    getId() + ",size:" + size() + "}");
        }
        if (offset > size()) {
            throw new NotFoundException("{id:" + id + ",fail:不在数据中,file:" +
                    getId() + ",size:" + size() + "}");
        }
        if (!id.substring(0, idx).endsWith(getId())) {
            throw new NotFoundException("{id:" + id + ",fail:ID不匹配,file:" +
                    getId() + ",size:" + size() + "}");
        }
        ByteArrayInputStream in = new ByteArrayInputStream(m_Bytes.getBytes(), offset,
                m_Bytes.getSize() - offset);
        return in;
    }

    @Override
    public String toString() {
        return "{id:" + m_Id + ",size:" + size() +
                ",data:" + Bytes.toString(null, m_Bytes.getBytes(),
                Math.min(size(), 100)) + "}";
    }

}
