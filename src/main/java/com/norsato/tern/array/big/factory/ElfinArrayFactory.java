/*
 * Opens copy-on-write big arrays backed by a Volume under a base directory, and stores small
 * arrays as single records in volumes cached by uri. saveArray converts elements to mapped form,
 * writes the top metadata, any nested metadata, the count and one record per element, then marks
 * that record as the latest. loadArray reads the same layout back, by default from the latest
 * record. The cached volumes are destroyed or told of GC cleanup together, and the factory
 * registers itself for shutdown.
 */
package com.norsato.tern.array.big.factory;

import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.ArrayMap;
import com.norsato.tern.array.BigArrayFactory;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.big.cow.CowBigArray;
import com.norsato.tern.array.big.cow.CowBigMap;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.elfin.RecordOutputStream;
import com.norsato.tern.elfin.Volume;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.io.OverSizeException;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElfinArrayFactory implements BigArrayFactory, Destroyable {
    protected Flusher m_Flusher;
    protected String m_Path;
    protected ArrayMap<String, Volume> m_Volumes;
    /**
     * In fast mode an empty array writes no record, and the latest id is updated on the volume
     * part instead of by a volume flush.
     */
    protected boolean m_FastMode;

    public ElfinArrayFactory(Flusher flusher, String path) {
        this.m_Flusher = flusher;
        this.m_Path = Misc.touchDirs(path, null);
        this.m_Volumes = ArrayMap.nameMap(Volume.class, 0);
        this.m_FastMode = true;
        Shutdown.register(this);
    }

    public Flusher getFlusher() {
        return this.m_Flusher;
    }

    public String getPath() {
        return this.m_Path;
    }

    @Override
    public <E> CowBigArray<E> openBigArray(Mapper<E> mapper, String uri, String name)
            throws IOException {
        // Each call opens a fresh Volume, outside the cache, and registers it for shutdown on its
        // own.
        String path = Misc.touchDirs(uri, m_Path);
        Volume vol = new Volume(path);
        Shutdown.register(vol);
        ElfinPersister<E> ep = new ElfinPersister<E>(mapper, vol, m_Flusher, name);
        return new CowBigArray<E>(ep);
    }

    public <K, E> CowBigMap<K, E> openBigArrayMap(Mapper<E> mapper,
            ComparatorExt<E, K> comparator, String uri, String name) throws IOException {
        CowBigMap<K, E> map = new CowBigMap<K, E>(openBigArray(mapper, uri, name), comparator);
        return map;
    }

    @Override
    public <E> Array<E> loadArray(Mapper<E> mapper, String uri, String token, String name)
            throws IOException {
        final Volume vol = openVolume(uri);
        // Without a token the last record id for the uri is used; if there is none the result is
        // null, not an empty array.
        if (token == null) {
            token = vol.getLastRecordId(uri);
            if (Misc.isEmpty(token)) {
                return null;
            }
        }
        InputStream in = vol.getRecord(token);
        if (in == null) {
            return null;
        }
        MetadataSet metadatas = null;
        try {
            HexUnserializer src = new HexUnserializer(in);
            src.setOption(1);
            Metadata topMetadata = src.readMetadata();
            // Nested metadata follow the top one until a null read; when any exist the top one
            // joins the set too, so the mapping sees every type.
            Metadata nestedMetadata = src.readMetadata();
            if (nestedMetadata != null) {
                metadatas = new MetadataSet();
                do {
                    metadatas.put(nestedMetadata);
                    nestedMetadata = src.readMetadata();
                } while (nestedMetadata != null);
            }
            if (metadatas != null) {
                metadatas.put(topMetadata);
            }
            // A null top metadata or a zero count both yield an empty array.
            if (topMetadata == null) {
                return new SliceArray<E>();
            }
            int size = src.readInt32();
            // Counts over getMaxSmallArray are refused before any element is read.
            if (size > getMaxSmallArray()) {
                throw new OverSizeException(
                        new StringBuilder().append("[").append(name).append("]小数组超最大项数：")
                                .append(getMaxSmallArray()).toString());
            }
            if (size == 0) {
                return new SliceArray<E>();
            }
            SerializeMapped mapped = SerializeMapped.prepareMapped(topMetadata, metadatas);
            mapped.setName(name);
            SliceArray<E> ret = new SliceArray<E>();
            for (int i = 0; i < size; i++) {
                // Each element starts at a record boundary; the first field is always read and
                // later ones stop at end of record, so shorter records still load.
                src.seekBor();
                for (int j = 0; j < topMetadata.size() && (j <= 0 || !src.isEor()); j++) {
                    mapped.readElement(src, j);
                }
                E e = mapper.fromMapped(mapped);
                // The mapped holder is reused, so it is reset after each element is built.
                mapped.init();
                ret.add(e);
            }
            ret.clean(ret);
            return ret;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public <E> String saveArray(Mapper<E> mapper, String uri, Listable<E> array, String name)
            throws IOException {
        // The size is checked before the volume is opened, so an oversize array leaves nothing
        // behind.
        if (array.size() > getMaxSmallArray()) {
            throw new OverSizeException(new StringBuilder().append("[").append(name)
                    .append("]小数组项数太多：").append(array.size()).append("/")
                    .append(getMaxSmallArray()).toString());
        }
        final Volume volume = openVolume(uri);
        List<SerializeMapped> mappeds;
        MetadataSet metadatas = new MetadataSet();
        if (array.size() != 0) {
            mappeds = new ArrayList<SerializeMapped>(array.size());
            for (int i = 0; i < array.size(); i++) {
                E element = array.get(i);
                // Converting every element first gathers all metadata types, which must be written
                // ahead of any element.
                SerializeMapped om = SerializeMapped.toMapped(element, mapper, metadatas);
                mappeds.add(om);
            }
        } else {
            if (isFastMode()) {
                // Fast mode records an empty array by setting the latest id to null and returns
                // null without writing a record.
                volume.openVolumePart(uri).updateLast(null);
                return null;
            }
            mappeds = Collections.emptyList();
        }
        RecordOutputStream out = null;
        String ret = null;
        try {
            out = volume.openRecord(uri, 0);
            HexSerializer dest = new HexSerializer(out);
            Metadata topMetadata = mapper.getMetadata();
            dest.write(topMetadata);
            for (Metadata metadata : metadatas.values()) {
                // The top metadata is already written first, so its entry in the set is skipped;
                // loadArray expects this order.
                if (metadata.equals(topMetadata)) {
                    continue;
                }
                dest.write(metadata);
            }
            topMetadata = null;
            metadatas = null;
            dest.write(mappeds.size());
            for (int i = 0; i < mappeds.size(); i++) {
                dest.writeBor();
                SerializeMapped element = mappeds.get(i);
                element.writeTo(dest);
            }
            // The stream is closed before its id is read and then dropped, so the finally block
            // cancels it only when writing failed.
            out.close();
            ret = out.getId();
            out = null;
            // The new record becomes the latest either on the volume part in fast mode or through
            // a volume flush.
            if (isFastMode()) {
                volume.openVolumePart(uri).updateLast(ret);
            } else {
                volume.flush(uri, ret);
            }
        } finally {
            if (out != null) {
                out.cancel();
            }
        }
        return ret;
    }

    public String toString() {
        return new StringBuilder().append("{path:").append(m_Path).append(",volumes:")
                .append(m_Volumes).append("}").toString();
    }

    @Override
    public void onGcCleanup(final int left) {
        for (int i = m_Volumes.size() - 1; i >= 0; i--) {
            m_Volumes.get(i).onGcCleanup(left);
        }
    }

    protected Volume openVolume(String uri) {
        // The lock is taken only on a miss, and the second lookup keeps two threads from creating
        // two volumes for one uri.
        Volume vol = m_Volumes.get(uri);
        if (vol == null) {
            synchronized (this) {
                vol = m_Volumes.get(uri);
                if (vol == null) {
                    String path = Misc.touchDirs(uri, m_Path);
                    vol = new Volume(path, uri);
                    m_Volumes.put(uri, vol);
                }
            }
        }
        return vol;
    }

    public int getMaxSmallArray() {
        // Fixed item limit shared by loadArray and saveArray.
        return 100000;
    }

    public void destroy() {
        for (int i = m_Volumes.size() - 1; i >= 0; i--) {
            Volume vol = m_Volumes.get(i);
            if (vol != null) {
                vol.destroy();
            }
        }
    }

    public boolean isFastMode() {
        return m_FastMode;
    }

    public void setFastMode(boolean fastMode) {
        m_FastMode = fastMode;
    }

    /**
     * Loads the last small array of "__small" from the folder given as the first argument
     * (default "cow-array/test/" under the working directory).
     */
    public static void main(String[] args) throws IOException {
        // A null token makes loadArray pick the latest record under the uri.
        ElfinArrayFactory taf = new ElfinArrayFactory(new DelayFlusher(60), args.length > 0 ? args[0] : "cow-array/test/");
        taf.loadArray(PrimitiveTypeMappers.getMapper(String.class), "__small", null,
                "SimpleRoute$07722b03-14b920170422");
    }
}
