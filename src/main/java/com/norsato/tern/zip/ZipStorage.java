/*
 * Keeps one file of a ZIP store that occupies a global address range starting at m_Position, and
 * gives random reads, entry readers and writers over it. The RandomAccessFile is opened lazily by
 * open() and closed by close() or standby(); m_LastAccess records the ticker of each use so idle
 * files can be closed. All file access synchronizes on getWriteLock(), which subclasses may
 * replace with a shared lock. Only one StorageOutputStream may be live at a time:
 * openOutputStream() registers it weakly in m_OutStream and its close() clears the registration.
 * Writers always append at the current end of the file.
 */
package com.norsato.tern.zip;

import com.norsato.tern.util.ByteBufferInputStream;
import com.norsato.tern.util.ClockTick;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZIP存储项管理器|可写的ZIP文件，会在ZipVolume中自动创建。
 * 用途：存储ZIP文件。
 * 写操作靠getWriteLock()返回的锁维护，缺省为this。
 */
public class ZipStorage {

    static final Logger _Logger = LoggerFactory.getLogger(ZipStorage.class);

    /**
     * ZIP存储文件的后缀。
     */
    public static final String POSTFIX_ZIP = ".z";

    /**
     * Global address of byte 0 of this file; getUnzipEntity subtracts it from caller positions,
     * and writers add it to file offsets.
     */
    private final long m_Position;
    /**
     * File length captured in the constructor; size() and toString() report it for read-only
     * storages, so growth after construction is not seen by them.
     */
    private final long m_Size;

    /**
     * 文件名称。
     */
    private final File m_File;

    /**
     * 文件访问，为Null则未打开。
     */
    private RandomAccessFile m_ZipFile;

    /**
     * 写状态，rw或r。
     */
    final boolean m_Writeable;

    /**
     * 正在输出的流。
     */
    WeakReference<StorageOutputStream> m_OutStream;

    /**
     * LastAccess可以说是一个Ticker，为了避免频繁访问时间，由ClockTick维护。
     */
    int m_LastAccess;

    private static final ClockTick _Tick = ClockTick.getInstance(1);

    /**
     * Passes -1 and writable, so the start address is taken from the first entry's extra field, or
     * 0 if that yields nothing.
     */
    public ZipStorage(File zipFile) throws IOException {
        this(zipFile, -1, true);
    }

    /**
     * 表示一段带索引存储的记录组成的文件(如果可以写)，有必要的话，会自动创建。
     * 读写操作都在ZipStorage中(尽管有可能是在子类中执行)，写操作要有维护锁。
     * @param zipFile Z文件，
     * @param position 当前ZIP文件起始的偏移位置，为-1时从ZIP文件的辅助信息中读取。
     * @param writeable
     * @throws IOException
     */
    public ZipStorage(File zipFile, long position, boolean writeable) throws IOException {
        m_File = zipFile;
        m_Writeable = writeable;
        ZipEntry ze = null;
        m_Size = zipFile.length();
        // 整个文件为0，就不去判断ZIP格式
        if (position < 0 && 0 != m_Size) {
            // 也许会抛出异常哟~
            UnzipEntity unzip = new UnzipEntity(this, 0);
            // Reads the local header at file offset 0; a null result means the file does not start
            // with a ZIP entry and construction fails below, after the file is closed.
            ze = unzip.readLoc();
            unzip.close();
            // 关闭打开的文件
            close();
            if (null == ze) {
                throw new IOException("不是ZIP存储文件：" + zipFile);
            }
        }
        // 为-1，先取0，再尝试从辅助信息中读取
        if (-1 == position) {
            position = 0;
            // ze可能为null的
            if (null != ze) {
                // The extra field of the first entry is treated as the hex text of the start
                // address; any parse failure is logged and the address stays 0.
                byte[] extra = ze.getExtra();

                // At most 16 characters, the most hex digits a long can need.
                if (null != extra && extra.length > 0 && extra.length <= 16) {
                    try {
                        String hex = new String(extra);
                        // 如果转换不成功，position不变
                        position = Long.parseLong(hex, 16);
                    } catch (Exception e) {
                        _Logger.error("获取存储卷位置异常：" + zipFile, e);
                    }
                }
            }
        }
        m_Position = position;
    }

    /**
     * 获取打开的文件对象。
     * @return
     * @throws IOException
     */
    RandomAccessFile open() throws IOException{
        // Creates the handle on first use under the write lock, so concurrent callers share a
        // single RandomAccessFile; mode follows m_Writeable.
        RandomAccessFile raf;
        synchronized (getWriteLock()) {
            if (null == m_ZipFile) {
                if (isWriteable()) {
                    m_ZipFile = new RandomAccessFile(m_File, "rw");
                }else{
                    m_ZipFile = new RandomAccessFile(m_File, "r");
                }
                m_LastAccess = _Tick.getTicker();
            }
            raf = m_ZipFile;
        }
        return raf;
    }

    /**
     * 以可写方式重新创建当前存储。
     */
    public ZipStorage writeable() throws IOException{
        // Builds a separate writable instance over the same file and start address; this instance
        // and its open handle are left as they are.
        return new ZipStorage(m_File, m_Position, true);
    }

    public boolean isWriteable() {
        return m_Writeable;
    }
    
    public File getFile(){
        return m_File;
    }

    public long getPosition() {
        return m_Position;
    }

    /**
     * 读取ZipStorage的数据。
     * 参数：
     *      位置：读取的位置，前面已经有偏移了。
     *      长度：读取的数据长度，这里会按文件剩余长度重新计算。
     *      存储：这里有直接写到Buff的过程。
     * @param offset 文件中的位置
     * @param maxSize 期望读取的字节数。
     * @param buf
     * @return 调整flip过的ByteBuffer。
     * @throws IOException
     */
    public ByteBuffer read(long offset, int maxSize, ByteBuffer buf) throws IOException {
        // Reading uses the shared channel under the lock, and open() may reopen a file closed by
        // standby().
        synchronized (getWriteLock()) {
            m_LastAccess = _Tick.getTicker();
            RandomAccessFile zipFile = open();
            //剩余的字节数：
            long rem = zipFile.length() - offset;
            // Clamps the request to the bytes left; e.g. length 100, offset 90, maxSize 50 gives
            // maxSize 10.
            if (maxSize > rem) {
                maxSize = (int) rem;
            }
            // Reading exactly at the end returns null instead of an empty buffer.
            if (0 == maxSize) {
                return null;
            }
            //只有配置了DMEM模式才映射文件到内存：
            if(maxSize >= 32 * 1024 && ByteBufferInputStream.isDmemUsed()){
                // Requests of 32 KiB or more are served as a read-only mapping when direct memory
                // mode is on; the caller's buffer is then ignored.
                buf = zipFile.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, maxSize);
                return buf;
            }
            // The caller's buffer is reused only if it is a heap buffer big enough; a mapped
            // buffer from an earlier call is replaced because it cannot be written.
            if (null == buf || buf.capacity() < maxSize || buf instanceof MappedByteBuffer) {
                buf = ByteBuffer.allocate(maxSize);
            } else {
                buf.clear();
                buf.limit(maxSize);
            }
            // A single positional read; it does not loop, so the buffer may hold fewer than
            // maxSize bytes.
            zipFile.getChannel().read(buf, offset);
            // Flipped so the caller reads from position 0 up to the bytes actually read.
            buf.flip();
            return buf;
        }
    }

    /**
     * 相当于getUnzipEntity().uncompress()。
     * @param position ZIP文件中的指针。
     * @param id
     * @return
     * @throws IOException
     */
    public InputStream getEntity(long position, String id) throws IOException{
        return getUnzipEntity(position, id).uncompress(id);
    }
    
    /**
     * 获取给定存储进行解压得到的输入流。
     * @param position zip中的指针。
     * @return 永远不会为Null。
     * @throws IOException
     */
    public UnzipEntity getUnzipEntity(long position, String id) throws IOException{
        //把调用者的position转换为文件的偏移位置。
        long offset = position - m_Position;
        // The position must fall inside this file after subtracting m_Position.
        if(offset < 0 || offset >= size()){
            // Rejects positions before the start address or at or past the current size, e.g.
            // start 0x1000 and size 0x400 accept 0x1000 to 0x13FF.
            throw new IOException("没有要读取的存储项["+id+"]("+ Long.toHexString(position)+")"+ this);
        }
        // The offset passed on is relative to this file, not the global address.
        UnzipEntity in = new UnzipEntity(this, offset);
        return in;
    }

    /**
     * 创建写入给定ID存储项的输出。
     * @return 永远不会为Null的。
     */
    public ZipEntityOutput putEntity(String id) throws IOException {
        // Entry writing is handed to ZipEntityOutput, which receives this storage.
        ZipEntityOutput out = new ZipEntityOutput(this, id);
        return out;
    }

    /**
     * 关闭打开的文件。
     */
    public void close() throws IOException {
        synchronized (getWriteLock()) {
            // Returns quietly when nothing is open, so repeated close() calls are harmless.
            RandomAccessFile zipFile = m_ZipFile;
            if(null == zipFile){
                return;
            }
            zipFile.close();
            // Clearing the field makes isStandby() true and lets open() reopen later.
            m_ZipFile = null;
            m_LastAccess = _Tick.getTicker();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the handle if the object is collected while still open.
        close();
    }

    public String toString(){
        long size;
        if(isWriteable()){
            // Writable files can grow, so the live handle length is preferred, falling back to the
            // length on disk.
            RandomAccessFile zipFile = m_ZipFile;
            if(null != zipFile){
                try {
                    size=zipFile.length();
                } catch (IOException e) {
                    size=m_File.length();
                }
            }else{
                size=m_File.length();
            }
        } else {
            size=m_Size;
        }
        StringBuilder buf = new StringBuilder();
        // Prints start and end addresses in hex, with end being start plus size; sb is T when the
        // file is closed.
        buf.append('{').append("b:0x").append(Long.toHexString(m_Position))
        .append(",e:0x").append(Long.toHexString(m_Position + size))
        .append(",s:").append(size)
        .append(",wr:").append(isWriteable()?'T':'F')
        .append(",sb:").append(null==m_ZipFile?'T':'F')
        .append(",f:").append(m_File).append("}");
        return buf.toString();
    }
    
    /**
     * 获取写操作使用的锁，扩展类可重载。
     * @return
     */
    public Object getWriteLock(){
        // Every synchronized block in this class, including those in StorageOutputStream, uses
        // this lock.
        return this;
    }
    
    /**
     * 是否是一个待机ZipStorage。
     * 文件处于关闭状态，就是待机的ZIP文件。
     * @return
     */
    public boolean isStandby(){
        return null == m_ZipFile;
    }
    
    /**
     * 空闲超过给定时间的ZIP文件，就待机之，即关闭之。
     * 扩展类可以重载此方法，以避免不需要的ZipStorage变成待机状态。
     * @param idleTime 自最后一次访问起允许的空闲时间。
     */
    public boolean standby(int idleTime){
        // Standby is decided under the write lock so it cannot close the file during a read or
        // write.
        synchronized (getWriteLock()) {
            //有未关闭的输出流时不待机:
            WeakReference<StorageOutputStream> out = m_OutStream;
            // A writer that is still reachable keeps the file open, whatever its idle time.
            if (null != out && null != out.get()) {
                return false;
            }
            //空闲超时则关闭:
            if(m_LastAccess + idleTime < _Tick.getTicker()){
                // Closes once more than idleTime ticks have passed since the last access, e.g.
                // last access 100, idle 600, ticker 701.
                try{
                    close(); 
                } catch (IOException e) {
                    _Logger.warn(toString(), e);
                }
                return true;
            }else if(null == m_ZipFile){
                // An already closed file also counts as standing by.
                return true;
            }
            return false;
        }
    }

    /**
     * 输出流，继承同步写，采用flush机制。
     * 缓冲在同步函数中，是线程安全的。
     */
    public class StorageOutputStream extends OutputStream {
        /**
         * Global address where this stream's first byte lands: start address plus file length when
         * it was opened.
         */
        protected final long m_VolumeOffset;

        /**
         * 缓冲区，只有在同步函数中才是安全的。
         */
        protected final byte[] m_Buffer = new byte[8 * 1024];

        /**
         * 指针位置，0是开始位置，指向的就是等待下一个写入的地方。
         */
        protected int m_Pointer;

        /**
         * 从当前文件的末尾开始写入。
         */
        protected StorageOutputStream() throws IOException {
            try{
                // Opening or seeking failure closes the storage and rethrows, so no half-open
                // stream exists.
                RandomAccessFile zipFile = open();
                long offset=zipFile.length();
                // 将globalOffset的位置设置为所要求的offset
                // Buffer中的指针为0，表示写在offset指向的地方。
                m_VolumeOffset = ZipStorage.this.getPosition()+offset;
                // Positions the shared handle at the end; all writes go through this handle, so
                // nothing else may move its pointer while the stream is live.
                zipFile.seek(offset);
            } catch (IOException e) {
                _Logger.warn("IO异常只好关闭它："+ZipStorage.this.toString(), e);
                //关闭之，无需处理之。
                ZipStorage.this.close();
                throw e;
            }
        }

        /**
         * 获取流相关的存储在总Volume中的偏移位置。
         * @return
         */
        public long getPosition() {
            return m_VolumeOffset;
        }

        public void write(int b) throws IOException {
            synchronized (getWriteLock()) {
                // A full buffer is written out before the byte is stored, so the buffer is never
                // overrun.
                if (m_Pointer >= m_Buffer.length) {
                    this.flush();
                }
                m_Buffer[m_Pointer++] = (byte) b;
            }
        }

        /**
         * 一次处理缓冲区能容纳的字节，并递归下去。
         */
        public void write(byte b[], int off, int len) throws IOException {
            if (len <= 0) {
                return;
            }
            synchronized (getWriteLock()) {
                // With an empty buffer and a block at least as large as the buffer, bytes go
                // straight to the file without copying.
                if (0 == m_Pointer && len >= m_Buffer.length) {
                    // 不修改buf里的内容：
                    m_LastAccess = _Tick.getTicker();
                    m_ZipFile.write(b, off, len);
                    return;
                }
                // E.g. pointer 8000 of 8192 and len 500: 192 bytes fill the buffer, it is flushed,
                // and the remaining 308 bytes are written by recursion into an empty buffer.
                int remain = m_Buffer.length - m_Pointer;
                if (len > remain) {
                    System.arraycopy(b, off, m_Buffer, m_Pointer, remain);
                    m_Pointer += remain;
                    // 写盘之剩余的
                    this.flush();
                    this.write(b, off + remain, len - remain);
                    return;
                }
                System.arraycopy(b, off, m_Buffer, m_Pointer, len);
                m_Pointer += len;
                // A buffer filled exactly is written at once.
                if (m_Pointer >= m_Buffer.length) {
                    this.flush();
                }
            }
        }

        /**
         * 检查&写出。
         */
        public void flush() throws IOException {
            // The empty check runs before taking the lock, so an empty flush costs no locking.
            if (m_Pointer<=0) {
                return;
            }
            synchronized (getWriteLock()) {
                m_LastAccess = _Tick.getTicker();
                // Writes at the handle's current file pointer, which the constructor set to the
                // end.
                m_ZipFile.write(m_Buffer, 0, m_Pointer);
                m_Pointer = 0;
            }
        }

        /**
         * 竟然会有多次close的情况呀，重复调用直接返回。
         */
        public void close() throws IOException {
            synchronized (getWriteLock()) {
                // A pointer of -1 marks a closed stream, so a second close returns without
                // checking or flushing.
                if (-1 == m_Pointer) {
                    return;
                }
                WeakReference<StorageOutputStream> out = m_OutStream;
                
                //非法的关闭操作
                if (null == out || this != out.get()) {
                    // Closing a stream that is no longer the registered writer is refused.
                    throw new IOException("不应该是别人啊：" + m_OutStream);
                }
                flush();
                // Clearing the registration lets openOutputStream() hand out a new writer.
                m_OutStream = null;
                m_Pointer = -1;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            close();
        }
        
        public String toString(){
            return new StringBuilder().append('{').append("pos:").append(Long.toHexString(getPosition()))
                    .append(",zip:").append(ZipStorage.this).append("}").toString();
        }
    }

    /**
     * 获取一个写入文件的输出流。
     * 获取ZipStorage写入流。
     * synchronized会影响性能。
     * 上一个writer如果没有关闭，就不能获取新的：
     */
    public StorageOutputStream openOutputStream() throws IOException {
        // The check and the registration share one lock, so two callers cannot both get a writer.
        synchronized (getWriteLock()) {
            WeakReference<StorageOutputStream> out = m_OutStream;
            // Only a writer that is still reachable blocks; one that was dropped and collected
            // does not.
            if (null != out && null != out.get()) {
                throw new IOException("上个输出流未关闭，不允许并发写入：" + out.get());
            }
            StorageOutputStream storageOut = new StorageOutputStream();
            // Held weakly so a forgotten writer does not block later writers forever.
            m_OutStream = new WeakReference<ZipStorage.StorageOutputStream>(storageOut);
            return storageOut;
        }
    }

    public long size() {
        // Read-only storages report the length taken in the constructor without opening the file.
        if (!isWriteable()) {
            return m_Size;
        }

        try {
            // For writable storages this opens the file if it is closed.
            return open().length();
        } catch (IOException e) {
            _Logger.error(String.valueOf(m_File), e);
            // A failure to open is logged and reported as size 0.
            return 0;
        }
    }

    /**
     * sync的机会。
     * 内存或RAF的buff中的数据，强制写入磁盘。
     */
    public void flush() {
        synchronized (getWriteLock()) {
            // Only an open file is synced; a closed one has nothing buffered and is not reopened.
            RandomAccessFile zipFile = m_ZipFile;
            if(null == zipFile){
                //未打开，不再打开：
                return;
            }
            m_LastAccess = _Tick.getTicker();
            try {
                // Forces the file's data to the storage device; failures are logged, not thrown.
                zipFile.getFD().sync();
            } catch (Exception e) {
                _Logger.error("sync失败"+toString(), e);
            }
        }
    }

}
