/*
 * Stores the pages of a copy-on-write big array as records in a Volume, and reads them back. Each
 * saved record starts with a five-byte file id, followed by a hex-serialized body. Node pages hold
 * child ids and sizes; data pages hold metadata followed by records. save puts "P|" or "I|" in
 * front of the record id so that loadPage, flush and stat can tell the page kind. Those methods
 * strip the prefix before they address the volume. stat gathers the record range and sizes over
 * many pages, and renew passes that range to the volume's markPart for this persister's part name.
 */
package com.norsato.tern.array.big.factory;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.DataPage;
import com.norsato.tern.array.big.cow.EmptyPage;
import com.norsato.tern.array.big.cow.NodePage;
import com.norsato.tern.array.big.cow.Page;
import com.norsato.tern.array.big.cow.PagePersister;
import com.norsato.tern.array.big.cow.RemovablePage;
import com.norsato.tern.elfin.Bucket;
import com.norsato.tern.elfin.RecordOutputStream;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大数组到三角堆文件格式的转换器。
 */
public class ElfinPersister<E> implements PagePersister<E> {
   static final Logger _Logger = LoggerFactory.getLogger(ElfinPersister.class);

   /**
    * 打开三角堆文件的超时。
    */
   public static int ELFIN_OPEN_TIMEOUT = 1000;

   /**
    * 文件ID字节数。
    */
   public static final int FILE_ID_LENGTH = 5;
   /**
    * 索引页文件ID。
    */
   public static final byte[] FILE_ID_INDEX_1 = { 'H', 'B', 'I', '.', '1' };
   /**
    * 数据页文件ID。
    */
   public static final byte[] FILE_ID_PAGE_2 = { 'H', 'B', 'P', '.', '2' };

   /**
    * save puts this in front of the record id of a non-empty data page; for example, record "abc"
    * becomes "P|abc".
    */
   public static final String ID_PREFIX_DATA_PAGE = "P|";

   /**
    * save puts this in front of the record id of a non-empty node page; for example, record "abc"
    * becomes "I|abc".
    */
   public static final String ID_PREFIX_NODE_PAGE = "I|";

   protected final Mapper<E> m_Mapper;
   protected final Flusher m_Flusher;
   protected final String m_Name;
   // 数据卷
   protected final Volume m_Volume;
   // 页项目是否可清理
   protected boolean m_ToBeCleaned;

   public ElfinPersister(Mapper<E> mapper, Volume volume, Flusher flusher, String name) {
      m_Mapper = mapper;
      m_Volume = volume;
      m_Flusher = flusher;
      // A null or empty name falls back to "_noname", and that name is the part name in every
      // volume call.
      m_Name = Misc.isEmpty(name) ? "_noname" : name;
   }

   /**
    * 在指定目录建立三角堆体，并从其中读取数据建立大数组（若有）。
    * 
    * @param <E>
    *           大数组项类型
    * @param mapper
    *           元数对象
    * @param path
    *           存储目录
    * @param flusher
    *           刷写线程
    * @param name
    *           三角堆Volume中的part名字，一般应唯一
    * @return 大数组
    * @throws IOException
    *            读取错误
    */
   public static <E> CowBigArray<E> openArray(Mapper<E> mapper, String path, Flusher flusher, String name)
         throws IOException {
      // The Volume is opened on the path that touchDirs returns, not on the argument as given.
      path = Misc.touchDirs(path, null);
      Volume vol = new Volume(path);
      Shutdown.unregister(vol);
      ElfinPersister<E> ep = new ElfinPersister<E>(mapper, vol, flusher, name);
      return new CowBigArray<E>(ep);
   }

   /**
    * 从三角堆体文件中加载页对象。
    */
   @Override
   public Page<E> loadPage(Page<E> pending) throws IOException {
      String id = pending.getId();
      // Refuses to load while memory is critically low, throwing OverloadException instead of
      // decoding the page.
      if (GcCleaner.isCriticalSuspend(true)) {
         throw new OverloadException("内存不足，中止加载页[" + id + "]" + GcCleaner.getMemory());
      }
      // The volume only knows bare record ids. Passing removable=false makes a data page decode
      // all of its elements.
      InputStream in = m_Volume.getRecord(trimIdPrefix(id)).buffered();
      try {
         return loadPage(id, in, m_Mapper, false);
      } finally {
         in.close();
      }
   }

   @Override
   public Page<E> loadTop() throws IOException {
      // The last record written to this part is taken as the top page. An empty id means nothing
      // was saved, so the array starts empty.
      String id = m_Volume.getLastRecordId(getName());
      if (Misc.isEmpty(id)) {
         return EmptyPage.empty();
      }
      InputStream in = m_Volume.getRecord(trimIdPrefix(id)).buffered();
      try {
         // removable=true means a top data page comes back as a RemovablePage holding only its
         // size and id, not decoded elements.
         return loadPage(id, in, m_Mapper, true);
      } finally {
         in.close();
      }
   }

   /**
    * Strips at most one known prefix; an id without a prefix is returned unchanged, for example
    * "I|xyz" gives "xyz" and "xyz" stays "xyz".
    */
   String trimIdPrefix(String id) {
      if (id.startsWith(ID_PREFIX_DATA_PAGE)) {
         return id.substring(ID_PREFIX_DATA_PAGE.length());
      }
      if (id.startsWith(ID_PREFIX_NODE_PAGE)) {
         return id.substring(ID_PREFIX_NODE_PAGE.length());
      }
      return id;
   }

   /**
    * 保存页到三角堆体文件，返回页号。
    */
   @Override
   public String save(Page<E> page, boolean top) throws IOException {
      // Waits up to ELFIN_OPEN_TIMEOUT for the record. Any exception before the close below
      // cancels the record in the finally block.
      RecordOutputStream out = m_Volume.openRecord(getName(), ELFIN_OPEN_TIMEOUT);
      try {
         String idPrefix;
         // An empty page is written as the file id plus two null metadata marks; loadPage reads
         // both as null and returns EmptyPage. Its id gets no prefix.
         if (page.size() == 0) {
            //空数据页
            out.write(FILE_ID_PAGE_2);
            out.write(HexSerializer.MARK_NULL);
            out.write(HexSerializer.MARK_NULL);
            idPrefix = null;
         } else if (page instanceof NodePage<?>) {
            //索引页
            saveNodePage((NodePage<?>) page, out);
            idPrefix = ID_PREFIX_NODE_PAGE;
         } else {
            //数据页
            saveDataPage(page, out, m_Mapper);
            idPrefix = ID_PREFIX_DATA_PAGE;
         }
         // The record must be closed before its id is read. Setting out to null afterwards keeps
         // the finally block from cancelling a record that has been written.
         out.close();
         String id = out.getId();
         out = null;
         if (idPrefix != null) {
            id = idPrefix + id;
         }
         return id;
      } finally {
         if (out != null) {
            out.cancel();
         }
      }
   }

   @Override
   public void flush(Page<E> top) throws IOException {
      // With an empty top, the whole part is flushed and marked with a null range and size 0.
      // Otherwise the flush goes up to the top page's bare record id.
      if (top.size() == 0) {
         //空首页，刷写所有三角堆数据
         m_Volume.flush(getName(), null);
         //没有新加内容
         m_Volume.markPart(getName(), null, null, 0L);
      } else {
         m_Volume.flush(getName(), trimIdPrefix(top.getId()));
      }
   }

   @Override
   public void mark(Flushable flushing) {
      m_Flusher.mark(flushing);
   }

   @Override
   public String getName() {
      return m_Name;
   }

   /**
    * 从输入流中读取页对象。
    * 
    * @param id
    *           页号
    * @param in
    *           输入流
    * @param mapper
    *           映射器
    * @param removable
    *           结果是否可释放
    * @return 加载的页
    * @see #loadPage(Page)
    */
   Page<E> loadPage(String id, InputStream in, Mapper<E> mapper, boolean removable) throws IOException {
      // 文件ID
      byte[] fileId = new byte[FILE_ID_LENGTH];

      // The five id bytes must arrive in one read call; a shorter read is rejected even if more
      // bytes would follow.
      if (fileId.length != in.read(fileId)) {
         throw new IOException("页文件/流格式无效[" + id + "]");
      }
      Unserializer unserializer = new HexUnserializer(in);
      if (Misc.compareTo(fileId, FILE_ID_INDEX_1) == 0) {
         //索引页
         //索引项目数
         int nodeSize = unserializer.readInt32();
         // A node page holds at most 16 children; a larger count is treated as a corrupt stream.
         if (nodeSize > 16) {
            throw new IOException("节点页项数应<=16，但现在为" + nodeSize);
         }
         ArrayList<Page<E>> ls = new ArrayList<Page<E>>(nodeSize);
         for (int i = 0; i < nodeSize; i++) {
            // Each entry starts at a record boundary that matches writeBor in saveNodePage. The
            // total that saveNodePage writes at the end is not read here.
            unserializer.seekBor();
            String pageId = unserializer.readString();
            int pageSize = unserializer.readInt32();
            ls.add(new RemovablePage<E>(this, pageSize, pageId));
         }
         NodePage<E> node = new NodePage<E>(ls, id);
         return node;
      }
      MetadataSet metadatas = null;
      if (Misc.compareTo(fileId, FILE_ID_PAGE_2) == 0) {
         //数据页
         //最外层的元数
         Metadata metadata = unserializer.readMetadata();
         //内含的元数
         Metadata next = unserializer.readMetadata();
         if (next != null) {
            metadatas = new MetadataSet();
            do {
               //保存所有可递归元数
               metadatas.put(next);
               next = unserializer.readMetadata();
            } while (next != null);
         }
         if (metadatas != null) {
            //含总元数
            metadatas.put(metadata);
         }

         // A null top metadata is the empty page that save writes for size 0.
         if (metadata == null) {
            //空页
            return EmptyPage.<E> empty();
         }
         int size = unserializer.readInt32();
         if (size > 16) {
            throw new IOException("数据页项数应<=16，但现在为" + size);
         }

         // For a removable result only the element count and id are kept, and the records are left
         // undecoded.
         if (removable) {
            return new RemovablePage<E>(this, size, id);
         }

         // One mapped buffer is reused for every record; init() after each fromMapped clears it
         // for the next record.
         SerializeMapped mapped = SerializeMapped.prepareMapped(metadata, metadatas);
         mapped.setName(getName());
         ArrayList<E> ls = new ArrayList<E>(size);
         for (int i = 0; i < size; i++) {
            unserializer.seekBor();
            //防止多读
            for (int j = 0, jlen = metadata.size(); j < jlen; j++) {
               //不读到下一条的起始位置，第一个字段不判断边界符
               if (j > 0 && unserializer.isEor()) {
                  break;
               }
               mapped.readElement(unserializer, j);
            }
            //数据读取完毕
            E obj = mapper.fromMapped(mapped);
            //释放内存
            mapped.init();
            ls.add(obj);
         }
         DataPage<E> page = new DataPage<E>(ls, id);
         return page;
      }
      // A file id that matches neither format is reported as hex.
      throw new IOException("页文件/流未知格式[" + id + "] " + Misc.toHex(fileId, null));
   }

   /**
    * 向输出流保存数据页。
    * 
    * @param <E>
    *           元素类型
    * @param page
    *           数据页
    * @param out
    *           保存到
    */
   public static <E> void saveDataPage(Page<E> page, OutputStream out, Mapper<E> mapper) throws IOException {
      // All elements are mapped first, because mapping collects the nested metadata, and the
      // metadata section must come before the records.
      MetadataSet metadatas = new MetadataSet();
      List<SerializeMapped> mappeds = new ArrayList<SerializeMapped>(page.size());
      for (int i = 0; i < page.size(); i++) {
         E p = page.get(i);
         SerializeMapped mapped = SerializeMapped.toMapped(p, mapper, metadatas);
         mappeds.add(mapped);
      }

      out.write(FILE_ID_PAGE_2);
      Serializer serializer = new HexSerializer(out);
      // (1) mapper
      Metadata top = mapper.getMetadata();
      // Written in this order: top metadata, then each collected metadata except one equal to the
      // top, then the size, then one boundary-prefixed record per element.
      serializer.write(top);
      // (2) metadata+
      for (Metadata md : metadatas.values()) {
         //跳过自己
         if (md.equals(top)) {
            continue;
         }
         serializer.write(md);
      }
      // Nulled to drop the references before the record loop.
      top = null;
      metadatas = null;
      // (3) size
      serializer.write(page.size());
      // (4) record*
      for (int i = 0; i < mappeds.size(); i++) {
         serializer.writeBor();
         SerializeMapped mapped = mappeds.get(i);
         mapped.writeTo(serializer);
      }
   }

   /**
    * 向输出流保存节点页。
    * 
    * @param page
    *           节点页
    * @param out
    *           保存到
    */
   public static void saveNodePage(NodePage<?> page, OutputStream out) throws IOException {
      // Layout: index file id, child count, then for each child a boundary, its id and its
      // bigSize, and finally the sum of the sizes written as a string.
      out.write(FILE_ID_INDEX_1);
      Serializer serializer = new HexSerializer(out);
      serializer.write(page.getNodeSize());
      long total = 0L;
      for (int i = 0; i < page.getNodeSize(); i++) {
         Page<?> p = page.getPage(i);
         // A child without an id only logs a warning and is still written.
         if (Misc.isEmpty(p.getId())) {
            _Logger.warn("节点页没有ID:" + p);
         }
         serializer.writeBor();
         serializer.write(p.getId());
         serializer.write(p.bigSize());
         total += p.bigSize();
      }
      serializer.write(String.valueOf(total));
   }

   @Override
   public boolean toBeCleaned(Page<E> page) {
      // The same flag applies to every page, whatever its content.
      return m_ToBeCleaned;
   }

   @Override
   public void enableCleanable(Class<? super E> clazz) {
      // Passing null turns cleaning off. A class that does not implement Cleanable is rejected,
      // and the flag is left unchanged.
      if (clazz == null) {
         m_ToBeCleaned = false;
         return;
      }
      if (!Cleanable.class.isAssignableFrom(clazz)) {
         throw new IllegalStateException("数组项类必须实现Cleanable接口才能开启清理功能！" + clazz);
      }
      m_ToBeCleaned = true;
   }

   @Override
   public void cleanup() {
   }

   @Override
   public void onGcCleanup(int policy) {
   }

   @Override
   public String toString() {
      return "{name:" + m_Name + ",volume:" + m_Volume + "}";
   }

   /**
    * 统计页所在三角堆记录的范围及大小，id为"+"时取卷的整体统计。
    */
   @Override
   public int stat(String id, Page.PageStat stat) throws IOException {
      if (id == null) {
         throw new NullPointerException("id不能null");
      }
      // Fills the stat with the part's own range and sizes, if the part exists. Returns 0x1000
      // when hold(null) fails, otherwise 0.
      if ("+" == id) {
         //整个part的统计
         Volume.VolumePart vp = m_Volume.getVolumePart(getName());
         if (vp != null) {
            stat.rangeSize = vp.rangeSize();
            stat.realSize = vp.realSize();
            stat.rangeMax = vp.getLast();
         }
         if (!m_Volume.hold(null)) {
            return 0x1000;
         }
         return 0;
      }
      // The type is 1 for a data page, 2 for a node page and 0 for an id with no prefix. An id
      // without a prefix adds size 0 and is not counted as a page.
      int type = 0;
      int size = 0;
      if (id.startsWith(ID_PREFIX_DATA_PAGE)) {
         //数据页
         type = 1;
         id = id.substring(ID_PREFIX_DATA_PAGE.length());
         size = Bucket.getSize(id);
      } else if (id.startsWith(ID_PREFIX_NODE_PAGE)) {
         //节点页
         type = 2;
         id = id.substring(ID_PREFIX_NODE_PAGE.length());
         size = Bucket.getSize(id);
      }
      stat.realSize += size;
      if (size > 0) {
         stat.pages++;
      }

      final String bid = Bucket.getBucketId(id);
      final String offset = Bucket.getOffsetId(id);
      // Widens the min/max range using bucket-then-offset order. The stored bounds are bare ids,
      // without prefix.
      if (stat.rangeMin == null || compareTo(stat.rangeMin, bid, offset) > 0) {
         stat.rangeMin = id;
      }
      if (stat.rangeMax == null || compareTo(stat.rangeMax, bid, offset) < 0) {
         stat.rangeMax = id;
      }
      m_Volume.hold(id);
      return type;
   }

   @Override
   public void renew(Page.PageStat stat) throws IOException {
      // The shared zero stat is marked exactly as given. Any other stat with an incomplete range
      // leaves the part unmarked.
      if (Page._zeroStat == stat) {
         //没有新加内容
         m_Volume.markPart(getName(), stat.rangeMin, stat.rangeMax, stat.getRealSize());
         return;
      } else if (stat.rangeMin == null || stat.rangeMax == null) {
         return;
      }
      //设置新的索引范围
      stat.rangeSize = m_Volume.markPart(getName(), stat.rangeMin, stat.rangeMax, stat.getRealSize());
   }

   /**
    * Compares bucket, then offset. Within each, a shorter string sorts first and equal lengths
    * compare lexically, so bucket "9" sorts before "10" (1 - 2 = -1) even though "9" > "1" as
    * text.
    */
   private int compareTo(String id, String bucket, String offset) {
      //比较桶
      String part = Bucket.getBucketId(id);
      int ret = part.length() - bucket.length();
      if (ret == 0) {
         ret = part.compareTo(bucket);
         if (ret == 0) {
            part = Bucket.getOffsetId(id);
            ret = part.length() - offset.length();
            if (ret == 0) {
               ret = part.compareTo(offset);
            }
         }
      }
      return ret;
   }
}
