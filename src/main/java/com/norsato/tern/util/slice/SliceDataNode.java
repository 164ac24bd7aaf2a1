/*
 * Holds one run of elements in the inherited Slice storage and maps each global index to a local
 * position as index - offset, where offset is the global index of the first element and count is
 * how many are held.
 */
package com.norsato.tern.util.slice;

/**
 * SliceNode实现类之一，保存数据的节点。
 */
public class SliceDataNode<E> extends Slice<E> implements SliceNode<E> {
	/** 偏移量 */
	private int offset;
	/** 当前SliceNode元素数 */
	private int count;

	// --------------------------------------------------------------------------------------------

	@Override
	public int size() {
		return count;
	}

	/**
	 * The readable range runs from offset inclusive to offset + count exclusive; offset 10 with
	 * count 3 accepts 10 to 12.
	 */
	private void checkIndex(int index) throws IndexOutOfBoundsException {
		if (index < offset || index >= offset + size()) {
			throw new IndexOutOfBoundsException(index + " over " + offset + "~" + size());
		}
	}

	@Override
	public void add(int index, E e) {
		// Unlike checkIndex, this allows index equal to offset + size() so add can append.
		if (index < offset || index > offset + size()) {
			throw new IndexOutOfBoundsException(index + " over " + offset + "~" + size());
		}
		// 是否已达到sliceMaxSize, 是的话分割并将元素一同加入SliceNodes
		if (size() >= sliceMaxSize()) {
			SliceNodeDi<E> p = null; // FIXME 应该从横向TreeNode获得
			SliceNode<E> d = p.split(this, index);
			d.add(index, e);
		} else {
			// TODO 考虑类型S的数量，位移优化
			int i = index - offset;
			// Inserting before the end moves the tail starting at i first; appending, where i
			// equals size(), skips the move.
			if (i < size()) {
				sliceMove(i, size() - i, i + 1);
			}
			sliceSet(i, e);
			count++;
		}
	}

	@Override
	public E get(int index) {
		checkIndex(index);
		return sliceGet(index - offset);
	}

	@Override
	public E set(int index, E e) {
		return set(null, index, e);
	}

	public E set(SliceNodeDi<E> pn, int index, E e) {
		checkIndex(index);
		return sliceSet(index - offset, e);
	}

	@Override
	public E remove(int index) {
		// Reading first returns the removed element and lets the range check fail before anything
		// changes.
		E r = get(index);
		remove(null, index);
		return r;
	}

	public SliceDataNode<E> remove(SliceNodeDi<E> pn, int index) {
		checkIndex(index);
		// TODO 考虑类型S的数量，位移优化
		sliceRemove(index - offset);
		count--;
		return this;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}
}
