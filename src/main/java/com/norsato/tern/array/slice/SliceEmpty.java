/*
 * Stateless node for a tree with no items. Two shared instances exist: _Empty for an empty tree
 * and _NeedExpand as the signal from add that a node is full, and callers tell them apart only by
 * identity. Every index access throws, while add at index 0 creates a one-element SliceData.
 */
package com.norsato.tern.array.slice;

/**
 * 单元数据。空数据对象，而不是空指针。
 */
public class SliceEmpty<E> implements SliceNode<E> {

    private SliceEmpty() {
        super();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public SliceNode<E> add(int index, E value) {
        // Only index 0 is valid on an empty node, as an append.
        if (index != 0) {//多写一道判断。
            throw new IndexOutOfBoundsException(index + " over {0}");
        }
        SliceData<E> cow = SliceData.instance(1);//空数据。
        cow.sliceSet(index, value);
        cow.barrier();//屏障
        return cow;
    }

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException(index + " over {0}");
    }

    @Override
    public SliceNode<E> remove(int index, int count) {
        throw new IndexOutOfBoundsException(index + " over {0}");
    }

    @Override
    public SliceNode<E> set(int index, E value) {
        throw new IndexOutOfBoundsException(index + " over {0}");
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public SplitNode<E> split(int index) {
        throw new IndexOutOfBoundsException(index + " over {0}");
    }

    @Override
    public int getNodeHeight(int baseHeight) {
        return 1 + baseHeight;
    }

    @Override
    public String toString() {
        return "[empty]";
    }

    public static <E> SliceNode<E> needExpand() {
        // One instance serves every element type because it holds no elements.
        return (SliceNode<E>) _NeedExpand;
    }

    public static <E> SliceNode<E> empty() {
        return (SliceNode<E>) _Empty;
    }
    /**
     * Behaves exactly like _Empty and differs only by reference, so it must be compared with ==.
     */
    public static final SliceNode<?> _NeedExpand = new SliceEmpty<Object>();//节点满，试图加入数据时返回的给算法的信号。
    public static final SliceNode<?> _Empty = new SliceEmpty<Object>();

    @Override
    public SliceNode<E> sub(int fromIndex, int toIndex) {
        throw new IndexOutOfBoundsException(fromIndex + "," + toIndex + " over {0}");
    }

}
