/*
 * Persists the pages of a large array, either as standalone files under one root directory or as
 * entries in a zip volume when that mode is switched on. Data pages and index pages share a header
 * format: a five-byte tag followed by hex-serialized content, which loadPageFromStream reads back.
 * Writes go through a per-thread Pending batch. Channels of newly written files, files to swap
 * into place and old files to delete are queued during savePage. They are applied in
 * savePageCommit, so a caller is expected to run savePageBegin, then savePage once or more, then
 * savePageCommit on the same thread.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.ext.MapperExt;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.MapFileInputStream;
import com.norsato.tern.util.MapFileOutputStream;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.zip.ZipEntityOutput;
import com.norsato.tern.zip.ZipStorage;
import com.norsato.tern.zip.ZipVolume;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 简单文件系统数组页存储器，用于将数组页存储为独立的文件。
 *
 * @param <E> 元素类型
 */
public class SimpleFsPersister<E> implements ArrayPersister<E> {

    /**
     * Byte length of every page tag below; loadPageFromStream reads exactly this many bytes before
     * choosing a format.
     */
    public static final int FILE_ID_LENGTH = 5;

    /**
     * 数组的索引页文件存储标识
     */
    public static final byte[] FILE_ID_INDEX_1 = {'H', 'B', 'I', '.', '1'};

    /**
     * 数组的数据页文件存储标识（元数据取自映射器）
     */
    public static final byte[] FILE_ID_PAGE_1 = {'H', 'B', 'P', '.', '1'};

    /**
     * 数组的数据页文件存储标识（元数据写在文件中）
     */
    public static final byte[] FILE_ID_PAGE_2 = {'H', 'B', 'P', '.', '2',};

    /**
     * Root directory, ending in a separator when the constructor could find or create the
     * directory; file names are built by plain string appends onto it.
     */
    protected final String m_Path;
    protected final Mapper<E> m_Mapper;
    /**
     * Each thread gets its own batch, created lazily in savePage, so concurrent savers never share
     * queued channels, renames or deletions.
     */
    protected final ThreadLocal<Pending> m_Pending;
    /**
     * Volume that holds zipped pages; its entry positions double as page ids ending in ".z".
     */
    protected final ZipVolume m_ZipVolume;
    protected final boolean m_IsSubdirectory;
    /**
     * Not final; read on every save, so changing it affects only pages written afterwards.
     */
    protected boolean m_MetadataDetect;

    /**
     * A pending swap of a fully written temporary file onto the real page file, applied at commit;
     * the page is kept so it can be marked dirty if the swap fails.
     */
    static class ReplaceFile {
        public final File newFile;
        public final File destFile;
        public final Page<?> page;

        ReplaceFile(File newFile, File destFile, Page<?> page) {
            this.newFile = newFile;
            this.destFile = destFile;
            this.page = page;
        }
    }

    /**
     * A page file written through a FileOutputStream whose channel stays open until commit forces
     * and closes it.
     */
    static class AddingPage {
        public final FileChannel fileChannel;
        public final Page<?> page;

        AddingPage(FileChannel fileChannel, Page<?> page) {
            this.fileChannel = fileChannel;
            this.page = page;
        }
    }

    /**
     * Per-thread queue of unfinished file work for one save batch; it is emptied either by commit,
     * which applies it, or by clear, which drops it.
     */
    static class Pending {
        final SinglyLinked<AddingPage> adding = new SinglyLinked<AddingPage>();
        final SinglyLinked<ReplaceFile> replace = new SinglyLinked<ReplaceFile>();
        final SinglyLinked<File> deleting = new SinglyLinked<File>();

        Pending() {
            super();
            // A new batch starts empty, so this call only resets the trace text.
            begin();
        }

        /**
         * Appended to the warning that clear logs when it discards work; commit and clear both
         * reset it to null.
         */
        String trace;

        public boolean isEmpty() {
            if (deleting.isEmpty() && adding.isEmpty() && replace.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Mirrors a global MapFileOutputStream setting, so every batch on every thread chooses the
         * same output path in savePageToFile.
         */
        public boolean isMapped() {
            return MapFileOutputStream.isMmapUsed();
        }

        public void traceBegin() {
        }

        /**
         * Starting a batch discards anything left over from an earlier batch that was never
         * committed.
         */
        public void begin() {
            clear();
        }

        /**
         * 清理待完成队列和关闭文件
         */
        public void clear() {
            // A batch with nothing queued returns without logging.
            if (isEmpty()) return;
            _Logger.warn("待完成列表不为空，A:" + adding.size() + "/R:" + replace.size() + "/D:" + deleting.size() + "\n" + trace);

            // 已完成的页文件添加表
            for (SinglyLinked.Node<AddingPage> p = adding.removeHead(); null != p; p = adding.removeHead()) {
                try {
                    // Channels are closed without forcing, since the batch is being abandoned; a
                    // page whose channel fails to close is marked dirty so it is written again
                    // later.
                    if (p.value.fileChannel != null) {
                        p.value.fileChannel.close();
                    }
                } catch (ClosedChannelException ex) {
                    // ignore
                } catch (IOException ex) {
                    p.value.page.dirty();
                    _Logger.warn("关闭文件出错：" + p.value);
                }
            }
            // Queued renames and deletions are simply forgotten, so temporary ".t" files and old
            // page files stay on disk.
            deleting.clear();
            replace.clear();
            trace = null;
        }

        /**
         * Flushes each new page file to the device with force(false), which syncs content but not
         * necessarily metadata, then closes its channel; savePageToFile also calls this early to
         * release handles.
         */
        public void submitAdding() {

            // 已完成的页文件添加表
            for (SinglyLinked.Node<AddingPage> p = adding.removeHead(); null != p; p = adding.removeHead()) {
                try {
                    if (p.value.fileChannel != null) {
                        p.value.fileChannel.force(false);
                        p.value.fileChannel.close();
                    }
                } catch (ClosedChannelException ex) {
                    // A channel closed elsewhere only logs, while any other I/O failure marks the
                    // page dirty and aborts with an exception.
                    _Logger.warn("已关闭：" + p.value, ex);
                } catch (IOException ex) {
                    p.value.page.dirty();
                    throw new WrapToDataAccessException("完成新增页文件失败：" + p.value.page, ex);
                }
            }
        }

        /**
         * Order matters: new files are made durable first, then temporaries are renamed over their
         * targets, and only then are old files deleted, so a failure midway never removes the last
         * good copy.
         */
        public void commit() {
            submitAdding();

            // 已完成的页文件替换表
            for (SinglyLinked.Node<ReplaceFile> p = replace.removeHead(); null != p; p = replace.removeHead()) {
                // A failed swap marks the page dirty and throws, which stops the commit before any
                // deletion runs.
                if (!replaceFile(p.value.newFile, p.value.destFile)) {
                    p.value.page.dirty();
                    throw new DataAccessException("替换页文件失败：" + p.value.destFile);
                }
            }

            // 待删除的页文件
            for (SinglyLinked.Node<File> p = deleting.getHead(); null != p; p = p.getNext()) {
                // A delete that fails because the file is already gone counts as done and the loop
                // moves on.
                if (!p.value.delete()) {
                    if (p.value.exists()) {
                        _Logger.warn("删除页文件失败：" + p.value);
                    } else {
                        continue;
                    }
                    p.value.deleteOnExit();
                    break;
                }
            }
            // The deletion list is cleared whatever happened to individual files.
            deleting.clear();

            trace = null;
        }
    }

    /**
     * Uses the flat layout, with array name and page id joined by '~' in one directory.
     */
    public SimpleFsPersister(String path, Mapper<E> mapper) {
        this(path, mapper, false);
    }

    /**
     * @param path            路径
     * @param mapper          页的元素映射器
     * @param subdirectory    是否使用二级目录存储数组文件
     */
    public SimpleFsPersister(String path, Mapper<E> mapper, boolean subdirectory) {
        // Resolved to an absolute path first; the trailing separator is added only when the
        // directory exists or could be created, otherwise the path is used as given.
        path = Misc.getAbsolutePath(path, null);
        File dir = new File(path);

        if (dir.isDirectory() || dir.mkdirs()) {
            path = dir.getPath();
            // For example "/data/pages" becomes "/data/pages/", so later appends yield
            // "/data/pages/a~7.x" rather than "/data/pagesa~7.x".
            char last = path.charAt(path.length() - 1);
            if (('\\' != last) && ('/' != last)) {
                path += File.separatorChar;
            }
        }

        if (_Logger.isTraceEnabled()) {
            _Logger.trace("数组页存储路径" + (subdirectory ? "（使用子目录）：" : "：") + path);
        }

        m_IsSubdirectory = subdirectory;
        m_Path = path;
        m_Mapper = mapper;
        m_Pending = new ThreadLocal<Pending>();

        // The zip volume shares the same root directory as the page files.
        m_ZipVolume = new ZipVolume(m_Path);
    }

    /**
     * @return 是否使用二级目录存储数组文件{默认是：false}。
     */
    public boolean isSubdirectory() {
        return m_IsSubdirectory;
    }

    public String getPath() {
        return m_Path;
    }

    /**
     * 是否自动检测元数据并生成数组页文件。<p>
     * 仅针对生成数组页文件时有效，读取无效。
     *
     * @param enabled 是否启用动态元数据检测
     */
    public void setMetadataDetect(boolean enabled) {
        m_MetadataDetect = enabled;
    }

    /**
     * Builds the current file name for a page; escaping is applied to both array name and id. If
     * escaping leaves the names unchanged, root "/data/", array "a" and id "7" give "/data/a~7.x"
     * flat, "/data/a/7.x" with subdirectories, and "/data/7.x" when the array name is empty.
     */
    protected File getPageFile(String id, String arrayName, boolean readonly) {
        File file;

        // 合并目录
        if (Misc.isEmpty(arrayName)) {
            StringBuilder fname = new StringBuilder(m_Path.length() + 32);
            fname.append(m_Path);
            Misc.escapeFileName(id, fname).append(".x");
            file = new File(fname.toString());
        } else {
            StringBuilder fname = new StringBuilder(m_Path.length() + 32);
            fname.append(m_Path);
            Misc.escapeFileName(arrayName, fname);

            // 子目录
            if (isSubdirectory()) {
                // Only writers create the per-array subdirectory; a reader just builds the path,
                // so a missing directory simply makes the file not exist. mkdir returning false,
                // including when the directory exists, is not an error.
                if (!readonly) {
                    File subdir = new File(fname.toString());
                    if (subdir.mkdir() && _Logger.isTraceEnabled()) {
                        _Logger.trace("创建数组页“" + arrayName + "”子目录：" + subdir.getAbsolutePath());
                    }
                }
                fname.append(File.separatorChar);
            } else {
                fname.append('~');
            }

            Misc.escapeFileName(id, fname).append(".x");
            file = new File(fname.toString());
        }

        return file;
    }

    /**
     * Gives the names used by an older layout so existing pages still load. With subdirectories
     * on, it first tries the escaped flat "~" name. Otherwise, or when that is absent, it falls
     * back to the unescaped array name and id, and an empty array name likewise uses the raw id.
     */
    protected File getCompatiblePageFile(String id, String arrayName) {
        File file;

        // 合并目录
        if (Misc.isEmpty(arrayName)) {
            StringBuilder fname = new StringBuilder(m_Path.length() + 32);
            fname.append(m_Path).append(id).append(".x");
            file = new File(fname.toString());
        } else {

            // 子目录
            if (isSubdirectory()) {
                StringBuilder fname = new StringBuilder(m_Path.length() + 32);
                fname.append(m_Path);
                Misc.escapeFileName(arrayName, fname).append('~');
                Misc.escapeFileName(id, fname).append(".x");
                File subFile = new File(fname.toString());
                if (subFile.exists()) {
                    return subFile;
                }
            }
            StringBuilder fname = new StringBuilder(m_Path.length() + 32);
            fname.append(m_Path).append(arrayName).append('~').append(id).append(".x");
            file = new File(fname.toString());
        }

        return file;
    }

    /**
     * 获取数组页文件对应的临时文件。<p>
     * 在打开文件通道的情况下，一般不能删除或重命名文件，所以提供该方法。
     *
     * @param file 数组页文件
     * @return 对应的临时文件
     */
    public static File getTmpFile(File file) {
        // For example "/data/a~7.x" gives "/data/a~7.x.t"; replaceFile uses a ".b" suffix for its
        // backup, so the three names never collide.
        return new File(file.getPath() + ".t");
    }

    /**
     * 将数据页保存到输出流，并自动关闭输出流。
     *
     * @param page   数组页
     * @param out    输出流
     * @param mapper 数据映射器
     * @param <E>    元素类型
     */
    public static <E> void saveDataPage(Page<E> page, OutputStream out, Mapper<E> mapper) {
        // Layout written: tag "HBP.2", the mapper's main metadata, any extra metadata, the record
        // count, then per record a begin-of-record marker and one value per main metadata item.
        try {
            out.write(FILE_ID_PAGE_2);
            Serializer serializer = new HexSerializer(out);

            // 获取元数据
            MetadataSet metadatas = null;
            // Only an extended mapper contributes extra metadata, derived from the first element
            // of the page, or from null for an empty page.
            if (mapper instanceof MapperExt) {
                metadatas = new MetadataSet();
                E top = null;
                if (page.size() > 0) {
                    top = page.get(page.getPosition());
                }
                ((MapperExt<E>) mapper).fetchMetadatas(metadatas, top);
            }

            Metadata metadata = mapper.getMetadata();
            serializer.write(metadata);

            // 写入扩展元数据
            if (metadatas != null && metadatas.size() > 0) {
                for (Metadata md : metadatas.values()) {
                    serializer.write(md);
                }
            }

            serializer.write(page.size()); // 元素个数
            // One mapped buffer is reused for every record and reset after each one, so values
            // from a previous record cannot leak into the next.
            RawMapped mapped = new RawMapped(metadata, page.getArrayName());
            for (int i = 0; i < page.size(); i++) {
                E p = page.get(page.getPosition() + i);
                mapper.toMapped(p, mapped);
                serializer.writeBor(); // beginOfRecord
                for (int j = 0; j < metadata.size(); j++) {
                    Metaitem mi = metadata.get(j);
                    SerializeMapped.writeVariant(serializer, mi.getType(), mapped.get(j));
                }
                // 下一次使用复位图
                mapped.init();
            }

            // Closing is part of success, so an error while flushing on close is reported as a
            // data access failure; the finally block then only closes a stream that has not been
            // closed yet and merely logs.
            out.close();
            out = null;
        } catch (IOException ex) {
            throw new WrapToDataAccessException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    _Logger.warn(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * 将数据页保存到输出流，并自动关闭输出流。
     * <p> 先将所有记录映射并自动检测元数据，而后再写入。
     *
     * @param page   数组页
     * @param out    输出流
     * @param mapper 数据映射器
     */
    public static <E> void saveDataPageAuto(Page<E> page, OutputStream out, Mapper<E> mapper) {
        // Differs from saveDataPage by mapping every record before writing anything, so metadata
        // discovered in any record, not only the first, is written ahead of the data. All mapped
        // records are held in memory at once.
        try {
            MetadataSet metadatas = new MetadataSet();
            // The page size is narrowed to int for the list capacity.
            List<SerializeMapped> mappeds = new ArrayList<SerializeMapped>((int) page.size());
            for (int i = 0; i < page.size(); i++) {
                E p = page.get(page.getPosition() + i);
                SerializeMapped mapped = SerializeMapped.toMapped(p, mapper, metadatas);
                mappeds.add(mapped);
            }

            out.write(FILE_ID_PAGE_2);
            Serializer serializer = new HexSerializer(out);

            Metadata top = mapper.getMetadata();
            serializer.write(top);
            // The main metadata was already written first; an equal entry found during detection
            // is skipped so it appears only once.
            for (Metadata md : metadatas.values()) {
                // 跳过已写入的顶层元数据
                if (md.equals(top)) {
                    continue;
                }
                serializer.write(md);
            }
            // Cleared early so the metadata set can be collected while the records are still being
            // written.
            top = null;
            metadatas = null;

            // 写入元素
            serializer.write(page.size()); // 元素个数
            // The record count written just before comes from page.size(), which matches the
            // number of mapped records collected in the first loop.
            for (int i = 0; i < mappeds.size(); i++) {
                serializer.writeBor(); // beginOfRecord
                SerializeMapped mapped = mappeds.get(i);
                mapped.writeTo(serializer);
            }

            out.close();
            out = null;
        } catch (IOException ex) {
            throw new WrapToDataAccessException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    _Logger.warn(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * 保存索引页。<p>
     * 索引页只能使用该方法保存，不能随意采用定长/自动检测方式存储。
     *
     * @param page ArrayNodePage
     * @param out  OutputStream
     */
    public static void saveNodePage(ArrayNodePage<?> page, OutputStream out) {
        // Layout written: tag "HBI.1", child count, then per child a begin-of-record marker, its
        // id and its element count, and finally the summed count as a string.
        try {
            out.write(FILE_ID_INDEX_1);
            Serializer serializer = new HexSerializer(out);
            serializer.write(page.getPageCount()); // 子元素个数
            long count = 0;
            for (int i = 0; i < page.getPageCount(); i++) {
                Page<?> p = page.getChildPage(i);
                // A child without an id is only logged and is still written, with whatever id it
                // has.
                if (Misc.isEmpty(p.getId())) {
                    _Logger.warn("节点页没有ID:" + p);
                }
                serializer.writeBor(); // beginOfRecord
                serializer.write(p.getId());
                serializer.write(p.size());

                count += p.size();
            }

            // For example children holding 100 and 50 elements end the stream with "150".
            serializer.write(String.valueOf(count)); // 结尾写入总数

            out.close();
            out = null;
        } catch (IOException ex) {
            throw new WrapToDataAccessException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    _Logger.warn(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Index pages always use the fixed index format; data pages use automatic metadata detection
     * only when setMetadataDetect(true) was called.
     */
    protected void savePageToStream(Page<E> page, OutputStream out) {
        if (page instanceof ArrayNodePage) {
            saveNodePage((ArrayNodePage<?>) page, out);
        } else {
            if (m_MetadataDetect) {
                saveDataPageAuto(page, out, m_Mapper);
            } else {
                saveDataPage(page, out, m_Mapper);
            }
        }
    }

    /**
     * Static variant without access to the detection flag, so data pages are always written with
     * saveDataPage.
     */
    public static <E> void savePageToStream(Page<E> page, OutputStream out, Mapper<E> mapper) {
        if (page instanceof ArrayNodePage) {
            saveNodePage((ArrayNodePage<?>) page, out);
        } else {
            saveDataPage(page, out, mapper);
        }
    }

    /**
     * 替换已存在的页文件，失败时需要进行异常处理，否则可能会丢失数据。
     *
     * @param newFile 新的页文件
     * @param file    旧的页文件
     * @return 是否替换成功
     */
    public static boolean replaceFile(final File newFile, final File file) {
        // Steps: the old file is moved to a ".b" backup, or deleted if the move fails; the new
        // file is renamed into place; if that rename fails the backup is moved back. Returns
        // false, having kept or restored the old file where possible, on any failed step. A null
        // newFile just moves the old file aside and returns true.
        File bakFile = null;

        if (file.exists()) {
            // Any backup left from an earlier replacement is removed first, so the rename below
            // does not collide with it.
            bakFile = new File(file.getPath() + ".b");
            bakFile.delete(); // 删除上次的备份
            if (file.renameTo(bakFile)) {
                if (_Logger.isTraceEnabled()) {
                    _Logger.trace("备份文件：" + bakFile);
                }
            } else {
                // Without a backup there is nothing to restore if the following rename fails.
                if (file.delete()) {
                    _Logger.warn("备份失败，直接删除旧文件：" + file);
                } else {
                    _Logger.error("不能删除旧的文件：" + file);
                    return false;
                }
            }
        }

        if (newFile != null && !newFile.renameTo(file)) {
            // Old file absent and new file not renamed: nothing changed on disk.
            if (bakFile == null) return false;
            if (bakFile.renameTo(file)) {
                _Logger.error("替换文件失败：" + newFile + " => " + file + " 由备份文件恢复回旧文件");
                return false;
            }

            _Logger.error("替换文件失败：" + newFile + " => " + file + " 且未能由备份文件恢复 " + bakFile);
            return false;
        }

        // The backup is kept until the JVM exits, so a good copy survives a crash during the rest
        // of the commit.
        if (bakFile != null) {
            try {
                bakFile.deleteOnExit();
            } catch (IllegalStateException ex) {
                // ignore
            }
        }

        return true;
    }

    @Override
    public void loadPage(PageLoad<E> page) {
        long timestamp = System.currentTimeMillis();

        String id = page.getId();
        InputStream in;

        // 如果已改为压缩存储，则使用独立文件就找不到了
        if (id != null && id.endsWith(".z")) {
            // A zipped page id is the entry position in hex plus ".z"; for example position 8000
            // is saved as its hex text with ".z" and parsed back here with radix 16 to 8000.
            long pos = Long.parseLong(id.substring(0, id.length() - ".z".length()), 16);
            try {
                ZipStorage zip = m_ZipVolume.getStorage(pos);
                if (null == zip) throw new DataAccessException("没能找到页：" + id + " pos " + pos);
                in = zip.getEntity(pos, null);
            } catch (IOException ex) {
                throw new WrapToDataAccessException(ex);
            }
        } else {
            // Readonly lookup, so no subdirectory is created while loading.
            File file = getPageFile(id, page.getArrayName(), true);
            if (!file.exists()) {

                // 兼容之前的存储结构
                File compatible = getCompatiblePageFile(id, page.getArrayName());
                if (!compatible.exists()) {
                    // A page recorded with zero elements may have no file, because savePage only
                    // queues deletion of empty pages; it loads as nothing.
                    if (0 == page.getSize()) {
                        return;
                    }
                    throw new DataAccessException("丢失页文件：" + file + "/" + compatible);
                }
                file = compatible;
            }
            try {
                try {
                    in = MapFileInputStream.wrap(file);
                } catch (FileNotFoundException ex) {
                    _Logger.warn(ex.toString(), ex);
                    // Opening can fail while another mapping still holds the file. If GcCleaner.gc
                    // reports success, the open is retried once after a 100 ms pause, keeping the
                    // thread's interrupt flag if the pause is cut short.
                    if (GcCleaner.gc()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex1) {
                            Thread.currentThread().interrupt();
                        }
                        in = MapFileInputStream.wrap(file);
                    } else {
                        throw new DataAccessException(ex);
                    }
                }
            } catch (IOException ex) {
                throw new DataAccessException(ex);
            }
        }

        // The stream is closed by loadPageFromStream in every case.
        int size = loadPageFromStream(page, in, m_Mapper);

        if (_Logger.isTraceEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("装入页（").append(size).append("）").append(System.currentTimeMillis() - timestamp).append("(ms)");

            msg.append(id);
            _Logger.trace(msg.toString());
        }
    }

    /**
     * Used only in error messages, as arrayName~id.
     */
    private static String getPageFullId(PageLoad<?> page) {
        return page.getArrayName() + '~' + page.getId();
    }

    /**
     * 从输入流装入页，并自动关闭输入流。
     *
     * @param page   页的装载回调
     * @param in     输入流
     * @param mapper 数据映射器
     * @param <E>    元素类型
     * @return 实际读取的记录数
     */
    public static <E> int loadPageFromStream(PageLoad<E> page, InputStream in, Mapper<E> mapper) {
        try {
            // The tag must arrive in a single read: a stream yielding fewer than five bytes on
            // this call is rejected as an invalid page.
            byte[] fileId = new byte[FILE_ID_LENGTH];
            if (fileId.length != in.read(fileId)) {
                throw new DataAccessException("格式无效的页文件/流：" + getPageFullId(page));
            }

            Unserializer unserializer = new HexUnserializer(in);

            // Index page: each child is added with its starting element offset. For example child
            // sizes 100 and 50 add children at offsets 0 and 100, leaving pos at 150.
            if (0 == Misc.compareTo(fileId, FILE_ID_INDEX_1)) {
                int itemCount = unserializer.readInt32();
                page.init(2, itemCount); // 节点页
                long pos = 0;
                for (int i = 0; i < itemCount; i++) {
                    unserializer.seekBor();
                    String id = unserializer.readString();
                    int pageSize = unserializer.readInt32(); // count of child Node or Record
                    page.add(id, pos, pageSize);
                    pos += pageSize;
                }

                // When the caller already knows the page size, the summed child sizes must match
                // it exactly; a known size of zero skips the check.
                if (page.getSize() > 0 && page.getSize() != pos) {
                    throw new DataAccessException(getPageFullId(page)
                            + " 节点页文件(流)/索引的项数不符 " + pos + "/" + page.getSize());
                }

                return itemCount;
            }

            Metadata metadata;
            MetadataSet metadatas = null;

            // "HBP.1" files take their metadata from the mapper; "HBP.2" files carry the main
            // metadata followed by extra entries, read until readMetadata returns null.
            if (0 == Misc.compareTo(fileId, FILE_ID_PAGE_1)) {
                metadata = mapper.getMetadata();
            } else if (0 == Misc.compareTo(fileId, FILE_ID_PAGE_2)) {
                // 存在的元数据
                metadata = unserializer.readMetadata();
                Metadata md = unserializer.readMetadata();
                if (md != null) {
                    metadatas = new MetadataSet();
                    do {
                        metadatas.put(md);
                        md = unserializer.readMetadata();
                    } while (md != null);
                }
                // The main metadata is added to the set only when extra metadata exists; otherwise
                // the set stays null.
                if (metadatas != null) {
                    metadatas.put(metadata);
                }
            } else {
                throw new DataAccessException("格式无效的页文件/流：" + getPageFullId(page));
            }

            // As with index pages, a non-zero expected size must equal the stored record count.
            int itemCount = unserializer.readInt32();
            if (page.getSize() > 0 && page.getSize() != itemCount) {
                throw new DataAccessException(getPageFullId(page)
                        + " 页文件(流)/索引的项数不符 " + itemCount + "/" + page.getSize());
            }
            page.init(1, itemCount); // 数据页

            // Built once from the file's metadata and reused for every record.
            SerializeMapped mapped = SerializeMapped.prepareMapped(metadata, metadatas);
            mapped.setName(page.getArrayName());

            for (int i = 0; i < itemCount; i++) {
                unserializer.seekBor(); // 定位到记录开始
                // The first field is always read, and later ones only until an end-of-record
                // marker appears. For example a record saved with 3 fields under 5-field metadata
                // reads fields 0 to 2 and leaves the rest unset.
                for (int j = 0; j < metadata.size() && (0 == j || !unserializer.isEor()); j++) {
                    mapped.readElement(unserializer, j);
                }

                E obj = mapper.fromMapped(mapped);
                // Reset before the next record, after the mapper has turned the buffer into an
                // object.
                mapped.init();

                page.add(obj);
            }
            return itemCount;
        } catch (IOException ex) {
            throw new WrapToDataAccessException(getPageFullId(page) + " " + ex.getMessage(), ex);
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                _Logger.warn(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 保存数组页，并返回页的新ID。
     */
    @Override
    public String savePage(Page<E> page) {

        // A page without an id has never been saved, so there is no old file to replace or delete.
        String id = page.getId();
        File old = null;
        if (!Misc.isEmpty(id)) {
            old = getPageFile(id, page.getArrayName(), false);
        }
        // Lazily creates this thread's batch; it lives until the thread ends and is reused by
        // later batches.
        Pending pending = m_Pending.get();
        if (null == pending) {
            pending = new Pending();
            m_Pending.set(pending);
        }
        pending.traceBegin();

        // An empty page writes nothing and keeps its id; its old file, if one exists, is only
        // queued for deletion at commit.
        if (0 == page.size()) {
            if (_Logger.isTraceEnabled()) _Logger.trace("废弃页：" + id);
            if (old != null && old.isFile() && old.exists()) pending.deleting.addIfAbsent(old);
            return id;
        }

        // Zip storage is used only for new or already-zipped data pages, and only when the system
        // property com.norsato.tern.BigArray.ZIP is "true". Index pages always go to standalone
        // files.
        if (Misc.isEmpty(id) || id.endsWith(".z")) {

            // The property is read on every call; with any value other than "true", new pages go
            // to standalone files.
            if (!(page instanceof ArrayNodePage) && "true".equals(System.getProperty("com.norsato.tern.BigArray.ZIP", ""))) {
                try {
                    ZipEntityOutput zip = new ZipEntityOutput(m_ZipVolume.getAppend(),
                            page.getArrayName(), 128 * 0x40000); // 32M
                    savePageToStream(page, zip);
                    zip.close();
                    // The id becomes the entry position in hex plus ".z", which loadPage decodes
                    // to find the entry again.
                    id = Misc.toHex(zip.getPosition(), new StringBuilder()).append(".z").toString();
                    return id;
                } catch (IOException ex) {
                    // A zip write failure drops the whole batch, including work queued by earlier
                    // savePage calls on this thread.
                    pending.clear();
                    throw new WrapToDataAccessException(ex);
                }
            }
        }

        // Pages that already have a plain file id always stay in standalone files, even when zip
        // mode is on.
        return savePageToFile(page, pending, old);
    }

    /**
     * 保存页文件。
     *
     * @param page          数组页
     * @param pending       待处理文件列表
     * @param old           数组页原存储文件
     * @return 数组页保存之后的身份ID
     */
    String savePageToFile(Page<E> page, Pending pending, File old) {
        // The new id comes from the page itself, and whether the new file name equals the old one
        // decides between an in-place swap and write-then-delete.
        String id = page.genId();
        File file = getPageFile(id, page.getArrayName(), false);

        // 如果老文件就是保存文件，则先写入临时文件，提交时再替换；否则提交时删除老文件。
        File tmp = null;
        // Writing straight over a file that is still the current copy could lose it on failure, so
        // the content goes to the ".t" file and is swapped in at commit.
        if (old != null && old.equals(file)) {
            tmp = getTmpFile(file);
        } else {
            if (old != null && old.isFile() && old.exists()) pending.deleting.addIfAbsent(old);
        }

        long timestamp = System.currentTimeMillis();

        OutputStream out = null;
        try {
            // Memory-mapped output is closed by savePageToStream itself and is not queued in the
            // adding list.
            if (pending.isMapped()) {
                out = new MapFileOutputStream(tmp == null ? file : tmp, false);
            } else {
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(tmp == null ? file : tmp);
                } catch (FileNotFoundException ex) {
                    _Logger.warn(ex.toString(), ex);
                    // One retry after closing every channel this batch is holding, to release file
                    // handles, before the second attempt's error propagates.
                    pending.submitAdding();
                    fos = new FileOutputStream(tmp == null ? file : tmp);
                }

                // 关闭时只刷新缓冲，文件通道在提交时才关闭
                out = new BufferedOutputStream(fos, 32768) {
                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                };

                // Queued so commit can force the data to disk and close the channel; the
                // overridden close above only flushes into it.
                pending.adding.addTail(new AddingPage(fos.getChannel(), page));
            }
        } catch (IOException ex) {
            pending.clear();
            throw new WrapToDataAccessException(ex);
        }

        // A serialization failure here throws after the channel was queued; the batch keeps it
        // until the next begin or clear.
        savePageToStream(page, out);

        // The swap is queued only after the temporary file is fully written.
        if (null != tmp) {
            pending.replace.addTail(new ReplaceFile(tmp, file, page));
        }

        if (_Logger.isTraceEnabled()) {
            StringBuilder msg = new StringBuilder();
            msg.append("存储页文件（").append(page.size()).append("）");
            msg.append(System.currentTimeMillis() - timestamp).append("(ms)：").append(file);
            _Logger.trace(msg.toString());
        }

        return id;
    }

    @Override
    public void savePageBegin() {
        // No batch yet means nothing to discard; one is created by the first savePage.
        Pending pending = m_Pending.get();
        if (null != pending) {
            pending.begin();
        }
    }

    @Override
    public void savePageCommit() {
        Pending pending = m_Pending.get();
        // Nothing queued, including a batch filled only with zip saves or memory-mapped writes of
        // new files, makes commit a no-op.
        if (null == pending || pending.isEmpty()) {
            return;
        }
        pending.commit();
    }

    @Override
    public String toString() {
        // Shows the mapper's metadata name, whether subdirectories are used, and the root path.
        return m_Mapper.getMetadata().getName() + "(" + m_IsSubdirectory + ") " + m_Path;
    }

}
