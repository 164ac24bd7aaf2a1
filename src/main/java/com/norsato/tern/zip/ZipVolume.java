/*
 * Maps one directory of .z files onto a single growing address space, each file covering the range
 * from its start address to start plus size. load() scans the directory once, keeps the storages
 * sorted by start address in m_ZipStorages, and reopens the highest one as the only writable
 * ZipStorageExt held in m_Append. Reads locate a storage by binary search with
 * COMP_ZIP_BY_POSITION; writes go through the append storage, which starts a new file once the
 * current one reaches maxZipSize(). Changes to the list and all append writes lock m_ZipStorages,
 * and GC callbacks close idle or non-append files to free handles.
 */
package com.norsato.tern.zip;

import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZIP存储卷。
 */
public class ZipVolume implements GcCleanable {

    static final Logger _Logger = LoggerFactory.getLogger(ZipVolume.class);

    public static final String POSTFIX_ZIP = ".z";

    /**
     * 存储卷存储的目录。
     */
    protected final String m_Path;
    /**
     * 存储的子文件，按照地址排序。
     * 所有引发修改的操作，都得锁定它。
     */
    protected final SimpleArray<ZipStorage> m_ZipStorages;

    /**
     * 可写的Storage，只能有1个。
     */
    protected volatile ZipStorage m_Append;

    /**
     * 存储卷。
     * @param path 存储卷对应的文件路径。
     */
    public ZipVolume(String path){
        // Registering with GcCleaner makes onGcCleanup run on its cleanup passes.
        m_Path = Misc.touchDirs(path, null);
        m_ZipStorages = new SimpleArray<>();
        GcCleaner.register(this);
    }
    
    /**
     * ZIP文件最大的长度。
     * 本方法暂时不考虑无限大的存储卷设置。
     */
    public int maxZipSize(){
        // 64 MiB; the append storage rolls over to a new file once it reaches this size.
        return 64 * 1024 * 1024;
    }

    /**
     * 获取包含位置的ZIP卷。
     * @param position 全局中的地址。
     * @return 如果找不到就null。
     */
    public ZipStorage getStorage(long position) throws IOException{
        load();
        // Finds the storage whose range contains the position; a negative index means no file
        // covers it.
        int idx = m_ZipStorages.binarySearch(COMP_ZIP_BY_POSITION, position);
        return idx < 0 ? null : m_ZipStorages.get(idx);
    }
    
    public InputStream getEntity(long position, String id) throws IOException{
        ZipStorage zip = getStorage(position);
        if(null == zip) {
            return null;
        }
        return zip.getEntity(position, id);
    }
    
    public ZipStorage getAppend() throws IOException{
        // Loading is lazy; the first caller pays for the directory scan.
        load();
        return m_Append;
    }
    
    void load() throws IOException{
        // m_Append is volatile and set last in load(), so a non-null value means the list is
        // complete; the second check under the lock stops a double scan.
        if(null != m_Append) {
            return;
        }
        synchronized(m_ZipStorages) {
            if(null != m_Append) {
                return;
            }
            final SimpleArray<ZipStorage> zips = new SimpleArray<>();
            File dir = new File(m_Path);
            // The filter is used only for its side effect of building zips and returns false for
            // every file, so the returned array is ignored.
            dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    if (name.endsWith(ZipStorage.POSTFIX_ZIP)) {
                        
                        ZipStorage zs;
                        try {
                            // Read-only with -1, so each start address comes from the file's first
                            // entry; files that fail this are logged and skipped.
                            zs = new ZipStorage(pathname, -1, false);
                        } catch (IOException e) {
                            _Logger.error(e.getMessage(), e);
                            return false;
                        }
                        //确保全局position不会冲突：
                        int idx = zips.binarySearch(COMP_ZIP_BY_POSITION, zs.getPosition());
                        // A non-negative index means an existing storage already covers this start
                        // address, so the file is skipped.
                        if(idx >= 0){
                            _Logger.error("晕，有重叠位置的ZIP存储项："+pathname+"/"+zips.get(idx));
                            return false;
                        }
                        // A miss returns -1-insertionPoint, so this insert keeps zips sorted by
                        // start address.
                        zips.add(-1-idx,zs);
                    }
                    return false;
                }});
            //可写的存储，在zips的最后，取自最后一个Z文件：
            ZipStorage last;
            if(0 == zips.size()){
                // An empty directory gets a first writable file at address 0.
                last = new ZipStorageExt(new File(m_Path+0+ZipStorage.POSTFIX_ZIP),0);
                zips.add(last);
            }else {
                last = zips.get(zips.size() - 1);
                ZipStorage old = last;
                // The last file is reopened writable with its known start address and replaces the
                // read-only entry.
                last = new ZipStorageExt(last.getFile(), last.getPosition());
                zips.set(zips.size()-1,last);
                //关闭只读的旧对象:
                old.close();
            }
            zips.trimToSize();
            // Readers see the complete list at once rather than a partial scan.
            m_ZipStorages.attach(zips);
            // Set after attach so that a non-null m_Append implies the list is loaded.
            m_Append = last;
        }
    }

    /**
     * 回收ZIP文件的打开句柄：
     * 紧急或低内存时关闭append以外的所有文件，否则只让空闲的文件待机。
     */
    public void onGcCleanup(int policy){
        // Only the low byte holds the policy level.
        policy &= 0xFF;
        List<ZipStorage> ls = m_ZipStorages.getList();
        // Under low memory every file except the append one is closed, regardless of idle time.
        if(GcCleanable.POLICY_CRITICAL == policy || GcCleanable.POLICY_LOW == policy){
            for(ZipStorage z:ls){
                if(z!=m_Append){
                    try{
                        z.close();
                    }catch(IOException e){
                        _Logger.warn(z.toString(), e);
                    }
                }
            }
            return;
        }
        
        int count = 0;
        for(ZipStorage z:ls){
            // Otherwise files idle for more than 600 ticks are closed; the append one answers
            // through its own standby().
            if(z.standby(600)){
                ++count;
            }
        }
        
        if(count > 0){
            _Logger.info("已待机["+count+"]"+this);
        }
    }

    /**
     * 附加数据，可写的一定是最后一个。
     * Append的存在本身是同步的，但可以异步获取它。
     */
    class ZipStorageExt extends ZipStorage{

        public ZipStorageExt(File zipFile,long pos) throws IOException {
            // Always writable, with the start address given by the caller instead of the file's
            // header.
            super(zipFile, pos,true);
        }

        public StorageOutputStream openOutputStream() throws IOException{
            // The size test is repeated under the lock because another thread may already have
            // rolled over.
            if(size() >= maxZipSize()){
                synchronized(m_ZipStorages){
                    //是不是仍需切换Append：
                    if(m_Append == this && size() >= maxZipSize()){
                        //把数据同步到磁盘:
                        flush();
                        StringBuilder sb = new StringBuilder(m_Path.length()+ZipStorage.POSTFIX_ZIP.length()+16);
                        // The new file starts where this one ends, e.g. start 0 and size 0x4000010
                        // give 0x4000010, which is also written into its name via Misc.toHex.
                        long pos = getPosition()+size();
                        sb.append(m_Path);
                        Misc.toHex(pos, sb).append(ZipStorage.POSTFIX_ZIP);
                        ZipStorageExt last = new ZipStorageExt(new File(sb.toString()),pos);
                        // Changes are made on a copy that is then attached, so readers of the list
                        // see the old or the new list, never one in between.
                        SimpleArray<ZipStorage> zips = m_ZipStorages.clone();
                        // 列表中的自己换成只读的普通ZipStorage
                        zips.replace(this, new ZipStorage(getFile(), getPosition(), false));
                        zips.add(last);
                        zips.trimToSize();
                        m_ZipStorages.attach(zips);
                        m_Append = last;
                        // This instance's handle is closed; the same file stays readable through
                        // the read-only replacement.
                        close();
                    }
                }
                // Callers are redirected to whichever storage is now the append one.
                return m_Append.openOutputStream();
            }
            return super.openOutputStream();
        }
        
        public Object getWriteLock() {
            // Sharing the list's lock makes append writes, reads and rollover exclusive with each
            // other.
            return m_ZipStorages;
        }
        
        /**
         * append不会因空闲而关闭。
         */
        public boolean standby(int idleTime){
            // Reports whether the file is closed but never closes it, so the append file stays
            // open when idle.
            return isStandby();
        }
    }

    /**
     * 比较和排序：
     * 1. 位置落在ZIP文件范围内即相等
     * 2. 按起始位置排序
     */
    static final ComparatorExt<ZipStorage,Long> COMP_ZIP_BY_POSITION = new ComparatorExt<ZipStorage,Long>() {
        public int compareTo(ZipStorage element, Long key) {
            // A key equals a storage when it falls in [start, start + size), e.g. start 0x1000,
            // size 0x400 and key 0x1200 give v 0x200 and 0.
            long v = key - element.getPosition();
            if(0 == v || (v > 0 && v < element.size())){
                //不需要比较，都在Zip文件里了：
                return 0;
            }

            // A key before the start makes the storage larger, a key past the end makes it
            // smaller, as binary search over ascending start addresses needs.
            return v < 0 ? 1 : -1;
        }

        public int compare(ZipStorage pi1, ZipStorage pi2) {
            long v = pi1.getPosition() - pi2.getPosition();
            // Compares by sign rather than casting the difference, so a large long difference is
            // not cut to int.
            return v > 0 ? 1 : (v < 0 ? -1 : 0);
        }
    };

    public String toString(){
        long size = -1;
        ZipStorage append = m_Append;
        if(null != append){
            // The end of the append file is the highest address written so far; -1 means the
            // volume is not loaded.
            size = append.size() + append.getPosition();
        }
        StringBuilder buf = new StringBuilder();
        buf.append('{').append("files:").append(m_ZipStorages.size())
        .append(",size:").append(size)
        .append(",fmax:").append(maxZipSize())
        .append(",path:").append(m_Path).append("}");
        return buf.toString();
    }
    
    public void dump(PrintStream printer){
        printer.append("{path:").append(m_Path);
        ZipStorage append = m_Append;
        long size = -1;
        if(null != append){
            size = append.size() + append.getPosition();
        }
        printer.append(",\nsize:").append(String.valueOf(size));
        printer.append(",\ncount:").append(String.valueOf(m_ZipStorages.size()));
        
        printer.append(",\nfiles:[");
        List<ZipStorage> list=m_ZipStorages.getList();
        int standbys = 0;
        for(ZipStorage z:list){
            printer.append(z.toString()).append(",\n");
            if(z.isStandby()) {
                ++standbys;
            }
        }
        printer.append("],\nstandbys:").append(String.valueOf(standbys)).append("}");
    }
}
