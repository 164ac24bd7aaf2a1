/*
 * Stores each entity version's content in a filesystem storage, either inside a shared append-only
 * zip store or, once that overflows, in a dedicated file per version. The entity's token records
 * where content went: a hex position with ".z" for the zip store, or a hex CRC32 with ".c" for a
 * file. Writers get an OutputStreamOnVersion whose close commits length and token through
 * applyVersion only while its version is still current. Readers decode the token in
 * getDirectContent, verifying the CRC when one is recorded. Synchronizing on m_Key guards entity
 * info changes, and storage is notified after each commit.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.storage.ContentOutputStream;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.EntityVersion;
import com.norsato.tern.storage.ext.AbstractEntity;
import com.norsato.tern.storage.ext.EntityInfo;
import com.norsato.tern.storage.ext.StorageContent;
import com.norsato.tern.util.ByteBufferInputStream;
import com.norsato.tern.util.Misc;
import com.norsato.tern.zip.ZipEntityOutput;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.zip.CRC32;

public class FsEntityOfVersion extends AbstractEntity {

  /**
   * Subtracted from the current time before the timestamp is hex-encoded into generated ids.
   */
  private static final long SINCE_2010_MS = -1280385024L;

  protected final FsStorage m_Storage;
  protected final String m_File;
  /**
   * Set by markChanged and cleared by applyVersion; flush persists info only while it is true.
   */
  protected volatile boolean m_InfoChanged;

  public FsEntityOfVersion(FsStorage service, EntityKey key, String file, EntityInfo info) {
    super(key, info);
    m_Storage = service;
    m_File = file;
  }

  public String getFile() {
    return m_File;
  }

  /**
   * 非规范的字符使用HASH运算。
   *
   * @return 规范的ID原样返回，否则返回由HASH及时间生成的ID
   */
  public static String genId(EntityKey key) {
    // Ids of at most 30 characters made only of letters, digits and the listed symbols are kept,
    // so "report_2.txt" is returned unchanged. Any other id, such as "a/b", becomes the id's
    // 32-bit hash in hex, '~', then the low 16 bits of the timestamp's upper word and its lower 32
    // bits.
    String id = key.getId();
    if (id.length() <= 30) {
      int i;
      for (i = id.length() - 1; i >= 0; i--) {
        char ch = id.charAt(i);
        // 只允许字母、数字及少量符号
        if ((!Misc.isLetter(ch)) && (!Misc.isNumber(ch)) &&
                (ch != '.') && (ch != '_') &&
                (ch != '$') && (ch != '!') && (ch != '-') &&
                (ch != '@') && (ch != '#') && (ch != '~')) {
          break;
        }
      }
      if (i < 0) {
        return id;
      }

    }
    int hash = Misc.hashInt32(id, 0);
    StringBuilder sb = new StringBuilder(21);
    Misc.toHex(hash, sb);
    sb.append('~');
    long timestamp = System.currentTimeMillis();
    timestamp -= SINCE_2010_MS;
    Misc.toHexFixed((short) ((timestamp >> 32) & 0xFFFF), sb);
    Misc.toHexFixed((int) (timestamp & ~0L), sb);
    return sb.toString();
  }

  @Override
  public void flush() {
    if (!m_InfoChanged) {
      return;
    }
    // The flag is checked again under the lock because another thread may have committed between
    // the first check and acquiring m_Key.
    synchronized (m_Key) {
      if(!m_InfoChanged){
        return;
      }
      // Passing the current version always matches, so this refreshes lastupdate, drops the cached
      // content and clears the comment.
      applyVersion(getVersion(), length(), getToken(), null);
    }
    onContentChanged();
  }

  @Override
  public ContentOutputStream openContentStream() throws IOException {
    OutputStreamOnVersion out;
    synchronized (m_Key) {
      out = new OutputStreamOnVersion(getVersion());
    }
    return out;
  }

  /**
   * 从存储中读取实体的版本列表。
   */
  @Override
  public ResultPage<EntityVersion> getVersions() {
    return m_Storage.getEntityVersions(m_Key);
  }

  @Override
  public InputStream getContentAsStream() throws IOException {
    synchronized (m_Key) {
      StorageContent content = getEntityInfo().content;
      if (content != null) {
        return content.getStream();
      }
      InputStream in = getDirectContent();
      // Content is cached only when the configured buffer limit covers the length and the limit is
      // under 1 MiB; otherwise the direct stream is returned uncached.
      if (m_Storage.getInBufferMaxLength() >= length() && m_Storage.getInBufferMaxLength() < 1048576) {
        content = new StorageContent(in, (int) (length() & 0x7fffffffL));
        getEntityInfo().content = content;
        return content.getStream();
      }
      return in;
    }
  }

  @Override
  public InputStream getCompressStream(int format) throws IOException {
    // 不支持压缩流。
    return null;
  }

  /**
   * 读取当前版本的内容。
   */
  protected InputStream getDirectContent() throws IOException {
    String token = getToken();
    // A ".z" token means the content lives in the zip store at that offset; any other token falls
    // through to the per-version file.
    long pos = getZipPostion(token);
    if (pos >= 0) {
      String id = getZipStoreId(getVersion());
      InputStream in = m_Storage.getZipEntity(pos, id);
      return in;
    }
    File file = m_Storage.getFile(m_File, getVersion(), false);
    if (!file.exists()) {
      // A missing file is acceptable only for empty content, for example after emptyContent
      // renamed it away.
      if (0l == length()) {
        return StorageContent._nilInputStream;
      }
      throw new IOException("存储项文件丢失：" + this + " => " + file);
    }
    int crc = 0;
    // A token like "1a2b3c4d.c" gives the expected CRC 0x1a2b3c4d; crc 0 disables checking in
    // InputStreamOnVersion.
    if (token != null && token.endsWith(".c")) {
      crc = Misc.parseHex(token.substring(0, token.length() - ".c".length()), -1, 0);
    }
    InputStreamOnVersion in = new InputStreamOnVersion(file, crc);
    return in;
  }

  static long getZipPostion(String token) {
    if (token != null && token.endsWith(".z")) {
      // The prefix is parsed as hex, so "1a2f.z" yields offset 6703.
      long pos = Long.parseLong(token.substring(0, token.length() - ".z".length()), 16);
      return pos;
    }
    return -1;
  }


  @Override
  public boolean lock(int timeout) {
    return false; // 因为有synchronized，所以不用锁。
  }

  @Override
  public void unlock() {
  }

  @Override
  protected void markChanged() {
    m_InfoChanged = true;
  }

  protected void onContentChanged() {
    m_Storage.onChanged(this, 4);
  }

  @Override
  protected StorageContent cachedContent(StorageContent content) {
    // Returning null tells the base class not to keep content longer than the storage's buffer
    // limit.
    return content.length() <= m_Storage.getInBufferMaxLength() ? content : null;
  }

  @Override
  public void setContent(byte[] data, int pos, int len) {
    // A zero length is routed to emptyContent so no zero-byte file or zip entry is written.
    if (len == 0) {
      try {
        emptyContent();
        return;
      } catch (IOException e) {
        throw new WrapToDataAccessException(e);
      }
    }
    super.setContent(data, pos, len);
  }

  protected void emptyContent() throws IOException {
    synchronized (m_Key) {
      File file = m_Storage.getFile(getFile(), getVersion(), false);
      if (file.exists()) {
        // The existing file is renamed with a ".b" suffix instead of being deleted.
        File bak = new File(file.getPath() + ".b");
        file.renameTo(bak);
      }
      // A null token makes applyVersion generate a fresh token with genToken.
      applyVersion(getVersion(), 0, null, null);
    }
    onContentChanged();
  }

  /**
   * 不存在也会创建。
   * 关闭时若写入的版本已不是当前版本，抛出异常。
   */
  class OutputStreamOnVersion extends ContentOutputStream {

    final String m_Version;
    volatile OutputStream m_Out;
    long m_Timestamp;
    String m_Comment;

    public OutputStreamOnVersion(String version) throws IOException {
      // Output starts in the shared zip store under the id "file.version"; onOverfull switches to
      // a dedicated file. It reads m_Version, which is assigned before any write can trigger it.
      ZipEntityOutput zip = new ZipEntityOutput(m_Storage.getAppendZipStorage(), getZipStoreId(version)) {
        @Override
        protected void onOverfull(byte[] b, int off, int len) throws IOException {
          // 超出压缩存储容量时改写到单独的文件
          FileContentOutputStream fo = new FileContentOutputStream(FsEntityOfVersion.this.m_Storage.getFile(
                  FsEntityOfVersion.this.getFile(), OutputStreamOnVersion.this.m_Version, true));
          // Bytes already buffered in the zip output are copied first so the file holds the
          // complete content, then the chunk that overflowed.
          fo.write(m_Buffer, 0, getSize());
          fo.write(b, off, len);
          OutputStreamOnVersion.this.m_Out = fo;
          cancel();
        }
      };
      m_Out = zip;
      m_Version = version;
      m_Timestamp = System.currentTimeMillis();
    }

    @Override
    public void close() throws IOException {
      synchronized (m_Key) {
        if (m_Out == null) {
          return;
        }
        m_Out.close();
        long length;
        String token = "";
        // A file output records its CRC as "hex.c" unless the CRC is 0; a zip output records its
        // offset as "hex.z" only when something was written, otherwise the token stays empty.
        if (m_Out instanceof FileContentOutputStream) {
          FileContentOutputStream fo = (FileContentOutputStream) m_Out;
          length = fo.length();
          int crc = fo.getCrc();
          if (crc != 0) {
            token = Misc.toHex(crc, new StringBuilder()).append(".c").toString();
          }
        } else {
          ZipEntityOutput zip = (ZipEntityOutput) m_Out;
          long pos = zip.getPosition();
          length = zip.getSize();
          if (length > 0) {
            token = Misc.toHex(pos, new StringBuilder()).append(".z").toString();
          }
        }
        // The stream counts as closed before the version check, so a stale-version failure still
        // leaves it closed and a second close returns quietly.
        m_Out = null;
        // The commit fails when the entity's version moved on while this stream was writing.
        if (!applyVersion(m_Version, length, token, m_Comment)) {
          throw new IOException("版本太旧或冲突！" + m_Version + "/" + FsEntityOfVersion.this.getVersion());
        }
      }
      onContentChanged();
    }

    @Override
    public void cancel() throws IOException {
      // Discards whichever target is active; calling it after close or a previous cancel throws.
      synchronized (m_Key) {
        if (m_Out == null) {
          throw new IOException("存储项输出流已关闭");
        }
        if (m_Out instanceof FileContentOutputStream) {
          ((FileContentOutputStream) m_Out).cancel();
        } else {
          ((ZipEntityOutput) m_Out).cancel();
        }
        m_Out = null;
      }
    }

    @Override
    public String getVersion() {
      return m_Version;
    }

    @Override
    public Entity getEntity() {
      return FsEntityOfVersion.this;
    }

    @Override
    public void seek(long pos) throws IOException {
      if (m_Out == null) {
        throw new IOException("存储项输出流已关闭");
      }
      if (m_Out instanceof FileContentOutputStream) {
        ((FileContentOutputStream) m_Out).seek(pos);
      } else {
        ((ZipEntityOutput) m_Out).seek(pos);
      }
    }

    @Override
    public void write(int b) throws IOException {
      m_Out.write(b);
      m_Timestamp = System.currentTimeMillis();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      m_Out.write(b, off, len);
      m_Timestamp = System.currentTimeMillis();
    }

    @Override
    public void flush() throws IOException {
      m_Out.flush();
    }

    @Override
    public long getTimestamp() {
      return m_Timestamp;
    }

    @SuppressWarnings("FinalizeCalled")
    @Override
    protected void finalize() throws Throwable {
      // A stream dropped without close or cancel discards its partial output when it is finalized.
      if (m_Out != null) {
        cancel();
      }
    }

    @Override
    public void setComment(String comment) throws IOException {
      // The comment is committed by close, so it must be set while the stream is still open.
      if (m_Out == null) {
        throw new EOFException("输出已关闭 " + FsEntityOfVersion.this);
      }
      m_Comment = comment;
    }
  } // OutputStreamOnVersion

  /**
   * 仅当版本与当前版本一致时更新实体信息。
   */
  protected boolean applyVersion(String version, long length, String token, String comment) {
    // Any commit with a version other than the current one is rejected without changing the entity
    // info.
    if (!equals(version, getVersion())) {
      return false;
    }
    EntityInfo info = getEntityInfo();
    // Clearing the cached content forces the next read to reload through getDirectContent.
    info.content = null;
    info.length = length;
    info.lastupdate = new Date();
    info.token = token == null ? info.genToken() : token;
    info.comment = comment;
    m_InfoChanged = false;
    return true;
  }

  protected String getZipStoreId(String version) {
    // For example file "abc" and version "3" give "abc.3"; the same id is used when writing to and
    // reading from the zip store.
    return getFile() + '.' + version;
  }

  static class InputStreamOnVersion extends ByteBufferInputStream {

    final RandomAccessFile m_FileAccess;
    long m_Position;
    final CRC32 m_Crc;
    /**
     * Expected CRC32 of the whole file; 0 means no verification.
     */
    final int m_Token;

    public InputStreamOnVersion(File file, int crc) throws FileNotFoundException {
      super(null);
      m_FileAccess = new RandomAccessFile(file, "r");
      m_Token = crc;
      m_Crc = crc == 0 ? null : new CRC32();
    }

    @Override
    protected boolean fillBuffer() throws IOException {
      if (m_Buffer != null && m_Buffer.remaining() > 0) {
        return true;
      }
      long rem = m_FileAccess.length() - m_Position;
      if (rem < 1) {
        if (m_Crc != null) {
          checkCrc();
        }
        return false;
      }
      // The file is mapped read-only in chunks of at most 32768 bytes, so a 70000-byte file is
      // read as 32768, 32768 and 4464 bytes.
      if (rem > 32768L) {
        rem = 32768L;
      }
      ByteBuffer buffer = m_FileAccess.getChannel().map(FileChannel.MapMode.READ_ONLY, m_Position, rem);
      cleanDirectBuffer(m_Buffer);
      m_Buffer = buffer;
      if (m_Crc != null) {
        // Every byte of the chunk feeds the CRC, and the buffer is rewound so the reader still
        // sees it from the start.
        while (m_Buffer.hasRemaining()) {
          m_Crc.update(m_Buffer.get());
        }
        m_Buffer.rewind();
      }
      m_Position += m_Buffer.limit();
      // The CRC is checked once the last chunk is mapped, so a mismatch surfaces before the final
      // bytes are consumed.
      if (m_Crc != null && m_FileAccess.length() <= m_Position) {
        checkCrc();
      }
      return true;
    }

    @Override
    public void close() throws IOException {
      // Position -1 marks the stream closed, which makes repeated close calls harmless.
      if (-1 != m_Position) {
        super.close();
        m_Position = -1;
        m_FileAccess.close();
      }
    }

    void checkCrc() throws IOException {
      if (m_Crc != null && m_Token != (int) m_Crc.getValue()) {
        throw new IOException("invalid data CRC (expected 0x" + Misc.toHex32(m_Token) + " but got 0x" + Misc.toHex32((int) m_Crc.getValue()) + ")");
      }
    }

  } // InputStreamOnVersion

}
