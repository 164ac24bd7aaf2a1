/*
 * Keeps child SliceNodes in its Slice storage; add(pn, index, e) turns the global index into a
 * local one, forwards the insert to the first child covering it, then re-chains the offsets of
 * later children.
 */
package com.norsato.tern.util.slice;

/**
 * SliceNode实现类之一，节点，负责与下级SliceNode的同步。
 */
public class SliceNodes<E> extends Slice<SliceNode<E>> implements SliceNode<E>, SliceNodeDi<E> {
	/** 偏移量 */
	private int offset;

	/** 横向SliceNode数量 （纵向SliceNode的总和） */
	public int getNodeSize() {
		return 0;
	}

	@Override
	public int size() {
		return 0;
	}

	public SliceNode<E> add(SliceNodeDi<E> pn, int index, E e) {
		if ((index < offset) || (index > offset + size())) {
			throw new IndexOutOfBoundsException(index + " over " + offset + "~" + size());
		}
		index -= offset;
		int ti = 0;
		SliceNode<E> row = null;
		// 查找包含index的下级row
		for (int i = 0; i < getNodeSize(); i++) {
			row = sliceGet(i);
			// The end is inclusive: a child at offset 0 with size 4 also takes index 4, appending
			// there.
			if (index >= row.getOffset() && index <= row.getOffset() + row.size()) {
				ti = i;
				break;
			}
			row = null;
		}
		// With no match, ti is set past the last child, so the offset loop runs zero times.
		if (row == null) {
			ti = getNodeSize();
		}
		if (row != null) {
			row.add(index, e);
		}
		// 变更上级中其他row的偏移量
		for (int i = ti + 1; i < getNodeSize(); i++) {
			SliceNode<E> r = sliceGet(i);
			// Offsets chain: 0+5 gives 5, then 5+3 gives 8, keeping the children contiguous.
			r.setOffset(row.getOffset() + row.size());
			row = r;
		}
		return this;
	}

	@Override
	public E get(int i) {
		return null;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int o) {
		this.offset = o;
	}

	@Override
	public void add(int index, E element) {
	}

	@Override
	public E remove(int index) {
		return null;
	}

	@Override
	public E set(int index, E element) {
		return null;
	}

	@Override
	public SliceNode<E> split(SliceNode<E> row, int index) {
		return null;
	}
}
