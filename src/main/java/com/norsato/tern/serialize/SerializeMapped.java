/*
 * Converts objects into a metadata-described tree of properties and writes it through a
 * Serializer, and rebuilds such a tree from an Unserializer. toMapped fills a mapped through a
 * Mapper for writing, while prepareMapped creates an empty one that readFrom fills. writeElements
 * and writeVariant recurse through nested mapped values and arrays, writing a type name before
 * values whose type the declaration does not fix; readElements and readVariant follow the same
 * layout back. Every mapped in one tree, including children made by createChildMapped, shares one
 * MetadataSet, which the reader uses to resolve names to metadata.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapped;
import com.norsato.tern.ext.TransientMetadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 序列者映射者。
 * 
 */
public class SerializeMapped extends AbstractMapped {
	/**
	 * Metadata shared by this mapped and every child it creates; readVariant looks nested type
	 * names up here, and onMetadataDetected adds to it.
	 */
	final MetadataSet m_Metadatas;
	String m_Name;

	/**
	 * 将指定对象转换为序列器映射者<br>
	 * @param <E>
	 * @param object
	 * @param mapper
	 * @param metadatas 附加到在返回映射者中的，若为null则将创建一个新的元数据记录集合
	 * @return
	 */
	public static <E> SerializeMapped toMapped(E object, Mapper<E> mapper, MetadataSet metadatas) {
		// A mapper without its own metadata gets transient metadata built from the object's
		// runtime class, so in that case a null object fails with a NullPointerException.
		Metadata metadata = mapper.getMetadata();
		if (metadata == null) {
			metadata = new TransientMetadata(object.getClass());
		}
		final SerializeMapped mapped = new SerializeMapped(metadata, metadatas);

		// init prepares the mapped before the mapper stores properties into it.
		mapped.init();
		mapper.toMapped(object, mapped);
		// The root's own metadata joins the shared set, so the set describes the root type as well
		// as nested ones.
		mapped.m_Metadatas.put(mapped.getMetadata());
		return mapped;
	}

	/**
	 * 准备好以将数据从流中填入
	 * @param metadata
	 * @param metadatas 外部的元数据记录集，若为null则将创建一个新的元数据记录集合
	 * @return 
	 */
	public static SerializeMapped prepareMapped(Metadata metadata, MetadataSet metadatas) {
		// No init here, unlike toMapped; readFrom fills the properties directly.
		return new SerializeMapped(metadata, metadatas);
	}

	private SerializeMapped(Metadata metadata, MetadataSet metadatas){
		super(metadata);
		if(metadatas==null) {
			metadatas=new MetadataSet();
		}
		m_Metadatas =metadatas;
	}

	public void setName(String name) {
		m_Name =name;
	}
	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public void init() {
		super.init();
	}

	public void writeTo(Serializer writer) throws IOException {
		writeElements(writer, this);
	}

	public void readFrom(Unserializer reader)throws IOException{
		readElements(reader);
	}

	public MetadataSet getMetadatas() {
		return m_Metadatas;
	}
	/**
	 * Array metadata gets an element count followed by each element written as VARIANT, so each
	 * carries its own type name, or as NULL for a missing element. Other metadata writes one value
	 * per metaitem in declaration order with the item's declared type and no count or names, so
	 * reader and writer must agree on the metadata. Example: a record with an INT32 and a STRING
	 * field writes the int and then the string, nothing else.
	 */
	protected static void writeElements(Serializer writer, AbstractMapped mapped) throws IOException {
		final Metadata metadata = mapped.getMetadata();
		if (metadata == null) {
			throw new IOException("没有元数据！");
		}
		final List<Variant> ps = mapped.properties();
		if(mapped.getMetadata().isArray()) {
			final int size =ps.size();

			writer.write(size);
			for(int i=0;i<size;++i) {
				final Variant v=ps.get(i);
				if(v==null) {
					writeVariant(writer, Metatype.NULL, null);
				} else {
					writeVariant(writer, Metatype.VARIANT, v);
				}
			}
		} else {
			for (int i = 0; i < metadata.size(); ++i) {
				final Metaitem item = metadata.get(i);
				writeVariant(writer, item.getType(), ps.get(i));
			}
		}
	}

	/**
	 * 写入变量。
	 * @param writer
	 * @param type
	 * @param value
	 * @throws IOException
	 */
	public static void writeVariant(Serializer writer, Metatype type, Variant value) throws IOException {
		// Null references and null variants both write a null byte range of length zero, whatever
		// the declared type.
		if (value == null || value.isNull()) {
			writer.write(null, 0, 0);
			return;
		}
		Variant variant = value;
		if (variant.getType() == Metatype.MAPPED) {
			final AbstractMapped mapped = (AbstractMapped) value.getObject();

			// A VARIANT slot has no declared structure, so the nested metadata name precedes its
			// fields; readVariant reads that name back to find the metadata.
			if (Metatype.VARIANT == type) {
				writer.write(mapped.getMetadata().getName());
				writeElements(writer, mapped);
				return;
			}
			// Array-shaped mapped values declared as a typed array are written element by element
			// with the matching scalar type, giving a count-then-items layout like a plain typed
			// array. Example: under ARRAY_INT64 a three-item list writes 3, then three longs. Any
			// other declared type falls back to writeElements, which tags each item.
			if (mapped.getMetadata().isArray()) {
				Metatype itemType = null;

				if (Metatype.ARRAY_STRING == type || Metatype.ARRAY_ID == type) {
					itemType = Metatype.STRING;
				} else if (Metatype.ARRAY_INT16 == type || Metatype.ARRAY_INT32 == type) {
					itemType = Metatype.INT32;
				} else if (Metatype.ARRAY_INT64 == type) {
					itemType = Metatype.INT64;
				} else if (Metatype.ARRAY_DATE == type) {
					itemType = Metatype.DATE;
				} else if (Metatype.ARRAY_DOUBLE == type) {
					itemType = Metatype.DOUBLE;					
				}
				if (itemType != null) {
					final List<Variant> ps = mapped.properties();
					final int size = ps.size();

					writer.write(size);
					for (int i = 0; i < size; ++i) {
						final Variant v = ps.get(i);
						if (v == null) {
							writeVariant(writer, Metatype.NULL, null);
						} else {
							writeVariant(writer, itemType, v);
						}
					}
					return;
				}
				writeElements(writer, mapped);
				return;
			}
			// A "*" marker stands for the declared type's own name, which readVariant expands
			// back.
			if(type.equals(mapped.getMetadata())){
				writer.write("*");
			} else {
				//不是同一元数据时，写入其名称后当作嵌套映射者处理。
				writer.write(mapped.getMetadata().getName());
			}
			writeElements(writer, mapped);
			return;
		}
		// Scalars are written untagged because the declared type tells the reader how to decode
		// them.
		if (Metatype.INT16 == type) {
			writer.write(variant.getShort());
			return;
		}
		if (Metatype.INT32 == type) {
			writer.write(variant.getInt());
			return;
		}
		if (Metatype.STRING.equals(type) || Metatype.KEY.equals(type) || Metatype.ID.equals(type)) {
			writer.write(variant.getString());
			return;
		}
		if (Metatype.BYTES == type) {
			final byte[] bytes = variant.getBytes();
			writer.write(bytes, 0, bytes == null ? 0 : bytes.length);
			return;
		}
		if (Metatype.DATE == type) {
			writer.write(variant.getDate());
			return;
		}
		if (Metatype.ID == type||Metatype.REFERENCE==type) {
			writer.write(variant.getString());
			return;
		}
		if (Metatype.INT64 == type) {
			writer.write(variant.getLong());
			return;
		}
		if (Metatype.DOUBLE == type) {
			writer.write(variant.getDouble());
			return;
		}
		// A VARIANT holding a plain value is prefixed with its runtime type name, then written
		// under that type.
		if (Metatype.VARIANT == type) {
			writer.write(variant.getType().getName());			
			writeVariant(writer, variant.getType(), variant);
			return;
		}
		// Typed arrays write their length first, then each element with no per-element tag.
		if (Metatype.ARRAY_INT32 == type) {
			final int[] array = variant.getArray((int[]) null);
			writer.write(array.length);
			for (int element : array) {
				writer.write(element);
			}
			return;
		}
		if (Metatype.ARRAY_INT16 == type) {
			final short[] array = variant.getArray((short[]) null);
			writer.write(array.length);
			for (short element : array) {
				writer.write(element);
			}
			return;
		}
		if (Metatype.ARRAY_STRING == type||Metatype.ARRAY_ID==type) {
			final String[] array = variant.getArray((String[]) null);
			writer.write(array.length);
			for (String element : array) {
				writer.write(element);
			}
			return;
		}
		if (Metatype.ARRAY_DATE == type) {
			final Date[] array = variant.getArray((Date[]) null);
			writer.write(array.length);
			for (Date element : array) {
				writer.write(element);
			}
			return;
		}
		if (Metatype.ARRAY_INT64 == type) {
			final long[] array = variant.getArray((long[]) null);
			writer.write(array.length);
			for (long element : array) {
				writer.write(element);
			}
			return;
		}
		if(Metatype.ARRAY==type){//变量列表
			final Object[] array =variant.getArray((Object[])null);
			final int size =array.length;

			writer.write(size);
			// Elements of a general ARRAY may differ in type, so each is tagged as VARIANT and a
			// null element is written as NULL.
			for(int i=0;i<size;++i) {
				// Elements must be Variant instances; anything else fails the cast.
				final Variant v=(Variant) array[i];
				if(v==null) {
					writeVariant(writer, Metatype.NULL, null);
				} else {
					writeVariant(writer, Metatype.VARIANT, v);
				}
			}
			return;
		}
		// Types without a branch here, including NULL paired with a non-null, non-mapped value,
		// fail with IOException.
		throw new IOException("不支持的类型："+type);
	}

	/**
	 *	读入元素
	 */
	protected void readElements(Unserializer reader) throws IOException {
		// Array metadata reads a count and appends that many VARIANT values; other metadata
		// overwrites each slot by index in metaitem order, mirroring writeElements.
		if (isArray()) {
			int len = reader.readInt32();

			for (int i = 0; i < len; ++i) {
				final Variant value=readVariant(reader, Metatype.VARIANT);
				m_Properties.add(value);
			}
			return;
		}
		for (int i = 0; i < m_Metadata.size(); ++i) {
			final Metaitem item = m_Metadata.get(i);
			final Variant value = readVariant(reader, item.getType());
			m_Properties.set(i, value);
		}
	}

	/**
	 * 读入一个元素
	 * @param reader
	 * @param elementIndex
	 * @throws IOException
	 */
	public void readElement(Unserializer reader, int elementIndex) throws IOException {
		// Reads a single field at elementIndex using its declared type; the reader must already be
		// positioned at that field's data.
		final Metaitem item = m_Metadata.get(elementIndex);
		final Variant value=readVariant(reader, item.getType());
		m_Properties.set(elementIndex, value);
	}

	/**
	 * Base and typed-array types decode directly; every other type, including VARIANT and nested
	 * metadata types, is preceded by a name: null gives a NULL variant, "*" means the declared
	 * type's name, a name in the shared set builds a child mapped, and otherwise the name must be
	 * a base or base-array type.
	 */
	public Variant readVariant(Unserializer reader, Metatype type) throws IOException {
		if (Metatype.INT16 == type) {
			return Variant.valueOf(reader.readInt16());
		}
		if (Metatype.INT32 == type) {
			return Variant.valueOf(reader.readInt32());
		}
		if (Metatype.STRING.equals(type) || Metatype.KEY.equals(type) || Metatype.ID.equals(type)) {
			return Variant.valueOf(reader.readString());
		}
		if (Metatype.BYTES == type) {
			return Variant.valueOf(reader.readBytes());
		}
		if (Metatype.DATE == type) {
			return Variant.valueOf(reader.readDate());
		}
		if (Metatype.ID == type) {
			return Variant.valueOf(reader.readString());
		}
		if (Metatype.INT64 == type) {
			return Variant.valueOf(reader.readInt64());
		}
		if (Metatype.DOUBLE == type) {
			return Variant.valueOf(Double.valueOf(reader.readDouble()));
		}
		if (Metatype.ARRAY_INT32 == type) {
			final int len = reader.readInt32();
			// A non-positive length yields the shared empty array; otherwise capacity grows
			// through nextCapacity as elements arrive, so a large declared length is not allocated
			// before its elements are read.
			int[] array = NIL_ARRAY_INT;

			if (len > 0) {
				array = new int[nextCapacity(0, len)];
				for (int i = 0; i < len; ++i) {
					if (i == array.length) {
						array = Arrays.copyOf(array, nextCapacity(i, len));
					}
					array[i] = reader.readInt32();
				}
			}
			return Variant.valueOf(array, type);
		}
		if (Metatype.ARRAY_INT16 == type) {
			final int len = reader.readInt32();
			short[] array = NIL_ARRAY_SHORT;

			if (len > 0) {
				array = new short[nextCapacity(0, len)];
				for (int i = 0; i < len; ++i) {
					if (i == array.length) {
						array = Arrays.copyOf(array, nextCapacity(i, len));
					}
					array[i] = reader.readInt16();
				}
			}
			return Variant.valueOf(array, type);
		}
		if (Metatype.ARRAY_STRING == type||Metatype.ARRAY_ID==type) {
			final int len = reader.readInt32();
			String[] array = NIL_ARRAY_STRING;
			if (len > 0) {
				array = new String[nextCapacity(0, len)];
				for (int i = 0; i < len; ++i) {
					if (i == array.length) {
						array = Arrays.copyOf(array, nextCapacity(i, len));
					}
					array[i] = reader.readString();
				}
			}
			return Variant.valueOf(array, Metatype.ARRAY_STRING);
		}
		if (Metatype.ARRAY_DATE == type) {
			final int len = reader.readInt32();
			Date[] array = NIL_ARRAY_DATE;
			if (len > 0) {
				array = new Date[nextCapacity(0, len)];
				for (int i = 0; i < len; ++i) {
					if (i == array.length) {
						array = Arrays.copyOf(array, nextCapacity(i, len));
					}
					array[i] = reader.readDate();
				}
			}
			return Variant.valueOf(array, type);
		}
		if (Metatype.ARRAY_INT64 == type) {
			final int len = reader.readInt32();
			long[] array = NIL_ARRAY_LONG;
			if (len > 0) {
				array = new long[nextCapacity(0, len)];
				for (int i = 0; i < len; ++i) {
					if (i == array.length) {
						array = Arrays.copyOf(array, nextCapacity(i, len));
					}
					array[i] = reader.readInt64();
				}
			}
			return Variant.valueOf(array, type);
		}
		if(Metatype.ARRAY==type){
			final int len = reader.readInt32();
			// Unlike the typed arrays, a negative length is rejected here; zero gives an empty
			// array because nextCapacity(0, 0) is 0.
			if (len < 0) {
				throw new IOException("数组长度无效：" + len);
			}
			Object[] array = new Object[nextCapacity(0, len)];

			for (int i = 0; i < len; ++i) {
				if (i == array.length) {
					array = Arrays.copyOf(array, nextCapacity(i, len));
				}
				// Each element is read as VARIANT, matching the tagged elements writeVariant emits
				// for ARRAY.
				array[i] = readVariant(reader, Metatype.VARIANT);
			}
			return Variant.valueOf(array, type);
		}
		// References are read back as plain strings.
		if(Metatype.REFERENCE==type) {
			return Variant.valueOf(reader.readString());
		}
		String name = reader.readString();
		if (name == null) {
			return Variant.valueOf((Object) null, Metatype.NULL);
		}
		if ("*".equals(name)) {
			name = type.getName();//* 表示与声明类型同名的元数据；若未定义则按基本类型处理
		}
		final Metadata childMetadata = m_Metadatas.get(name);

		// Names not in the metadata set fall back to base types and typed array types, so a VARIANT
		// holding a primitive or a typed array reads back through the name written by writeVariant.
		if (childMetadata == null) {
			final Metatype baseType = Metatype.valueOf(name);
			if (baseType.isBaseType() || baseType.isBaseArrayType()) {
				return readVariant(reader, baseType);
			} else {
				throw new NoSuchElementException("没能找到相应的对象元数据：" + name);
			}
		}
		// The child shares this mapped's metadata set, so names nested deeper still resolve.
		final SerializeMapped next = createChildMapped(childMetadata);

		next.readElements(reader);
		return Variant.valueOf(next, Metatype.MAPPED);
	}

	/**
	 * 按已读入的元素数逐步扩展数组容量，不超过声明的长度
	 */
	private static int nextCapacity(int current, int len) {
		// Starts at 1024 and then grows by half, capped at len; an int overflow also falls back to
		// len. Example with len 3000: 1024, then 1536, 2304, and finally 3000 instead of 3456.
		// With len 5 the first capacity is 5.
		final int grown = current < 1024 ? 1024 : current + (current >> 1);
		return (grown < 0 || grown > len) ? len : grown;
	}

	@Override
	public SerializeMapped createChildMapped(Metadata metadata) {
		// Children share the metadata set and keep this mapped as their upper link.
		final SerializeMapped child = new SerializeMapped(metadata, m_Metadatas);
		child.m_Upper = this;
		return child;
	}

	@Override
	protected void onMetadataDetected(final Mapped mapped, final int field) {
		// The detected metadata joins the shared set; fetchMetadatas runs only when the mapped
		// does not already share this set, so children from createChildMapped skip it.
		m_Metadatas.put(mapped.getMetadata());
		if (!(mapped instanceof SerializeMapped) || ((SerializeMapped) mapped).m_Metadatas != m_Metadatas) {
			fetchMetadatas(m_Metadatas, mapped);
		}
	}

}
