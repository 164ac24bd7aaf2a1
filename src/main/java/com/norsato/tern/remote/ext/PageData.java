/*
 * Holds one page of a paged result: the total count, the offset of the page's first item, and the
 * page's ids as strings. It can be built from a ResultPage of persistent objects or of ids.
 * _Mapper converts it to and from a mapped form with the fields c, p and d.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.Misc;

/**
 * 页数据。
 */
public class PageData {

	public final int count; // 总共结果数。
	public final int position; // 当前偏移。

	public final String[] elements; // 本页的元素。

	public PageData(int count, int position, String[] elements) {
		this.count = count;
		this.position = position;
		this.elements = elements;
	}

	public PageData(ResultPage<? extends Persistent> rp) {
		this.count = rp.getCount();
		// A count of 0, or page 0 below, gives an empty page at offset 0.
		if (count == 0) {
			this.elements = Misc._nilStrings;
			this.position = 0;
			return;
		}
		int page = rp.getPage();
		if (page == 0) {
			this.elements = Misc._nilStrings;
			this.position = 0;
			return;
		}
		int size = rp.getPageSize();
		// Pages start at 1. The size is cut to what remains: with count 25 and size 10, page 3
		// gives offset 20 and 5 elements, and page 4 gives offset 30 and 0 elements.
		this.position = (page - 1) * size;
		if (size + position > count) {
			size = Math.max(count - position, 0);
		}
		this.elements = new String[size];

		Persistent p;
		for (int i = 0; i < size; i++) {
			p = rp.next();
			// A null from next leaves that slot null and does not end the loop.
			if (p != null) {
				elements[i] = p.getPersistenceId().getId();
			}
		}
	}

	/** 加载分页数据。 */
	public static PageData valueOf(ResultPage<String> ids) {
		// Uses the same paging arithmetic as the constructor, but copies each id from next
		// unchanged, nulls included.
		int count = ids.getCount();
		String id;
		if (count == 0) {
			return new PageData(count, 0, Misc._nilStrings);
		}
		int page = ids.getPage();
		if (page == 0) {
			return new PageData(count, 0, Misc._nilStrings);
		}

		int size = ids.getPageSize();
		int position = (page - 1) * size;
		if (size + position > count) {
			size = Math.max(count - position, 0);
		}
		String[] elements = new String[size];

		for (int i = 0; i < size; i++) {
			id = ids.next();
			elements[i] = id;
		}
		return new PageData(count, position, elements);
	}

	/**
	 * Field d is optional: toMapped writes it only for a non-empty array, and fromMapped reads its
	 * absence as an empty array.
	 */
	public static final Mapper<PageData> _Mapper = new AbstractMapper<PageData>(
			Metadata.valueOf(PageData.class, new Metaitem[] { //
					Metaitem.valueOf(Metatype.INT32, "c"), //
					Metaitem.valueOf(Metatype.INT32, "p"), //
					Metaitem.valueOf(Metatype.ARRAY_STRING, "d"), //
			})) {

		@Override
		public PageData fromMapped(Mapped mapped) {
			Variant d = mapped.get("d");
			PageData result = new PageData(mapped.get("c").getInt(),
					mapped.get("p").getInt(), null == d ? Misc._nilStrings
							: d.getArray((String[]) null));
			return result;
		}

		@Override
		public void toMapped(PageData object, Mapped mapped) {
			mapped.put("c", Variant.valueOf(object.count));
			mapped.put("p", Variant.valueOf(object.position));
			if (null != object.elements && object.elements.length > 0) {
				mapped.put("d", toVariant(mapped, object.elements,
						Metatype.ARRAY_STRING));
			}
		}
	};
}
