/*
 * Leaf node that holds up to sixteen elements in the inherited Slice fields, with m_Size counting
 * the used leading slots. Every change copies into a fresh SliceData made by instance and returns
 * it, leaving this node unchanged. add returns the needExpand marker instead of growing past
 * sixteen. split cuts the node at the point chosen by Slice.calcSplitPosition.
 */
package com.norsato.tern.array.slice;

/**
 * 分片数据。
 */
public class SliceData<E> extends Slice<E> implements SliceNode<E> {
    /**
     * Number of used slots, from 0 to 16. get never reads slots at or beyond it.
     */
    int m_Size;

    private SliceData(int size) {
        m_Size = size;
    }

    @Override
    public int size() {
        return m_Size;
    }

    private final int checkIndex(int index) throws IndexOutOfBoundsException {
        if (index >= 0 && index < size()) return index;
        throw new IndexOutOfBoundsException(index + " over " + "[0..." + size() + "]");
    }

    /**
     * 此方法包含它所返回的新对象的barrier()，只有这样才能保证这个对象在返回给外界时，里面的数据是安全的。
     * @return sliceNode
     */
    @Override
    public SliceNode<E> add(int index, E value) {
        int pos = index;
        // index may equal size(), which appends.
        if (pos < 0 || pos > size()) {//多写一道判断。
            throw new IndexOutOfBoundsException(index + " over " + "[0..." + size() + "]");
        }
        // A full node refuses with the shared marker so that the caller can expand the tree.
        if (size() >= sliceMaxSize()) return SliceEmpty.needExpand();
        int size = size();
        SliceData<E> cow = instance(size + 1);//空数据。
        insertOnCopy(cow, pos, value);
        cow.barrier();//屏障
        return cow;
    }

    @Override
    public E get(int index) {
        index = checkIndex(index);
        return sliceGet(index);
    }

    @Override
    public SliceNode<E> remove(int index, int count) {
        int idx = checkIndex(index);
        // Rejects a range that runs past the end. Because index + count then fits, count can equal
        // m_Size only at index 0, and that case empties the node.
        if (count + index > m_Size) {
            throw new IndexOutOfBoundsException(index + idx + " over size[" + m_Size + "]");
        } else if (count == m_Size) {
            return SliceEmpty.empty();
        } else {//size>count
            // Example: size 5, index 1, count 2 copies slot 0, then slots 3 and 4 to positions 1
            // and 2, giving size 3.
            SliceData<E> cow = instance(m_Size - count);
            if (index > 0) copyTo(cow, 0, 0, idx);
            if (index + count < sliceSize()) copyTo(cow, idx + count, idx, sliceSize() - (idx + count));
            cow.barrier();//产生了新的结构，给方法退出做一个屏障。
            return cow;
        }
    }

    @Override
    public SliceNode<E> set(int index, E value) {
        index = checkIndex(index);
        // Copies every slot first, then overwrites the one at index.
        SliceData<E> cow = instance(m_Size);//空数据。
        copyTo(cow, 0, 0, m_Size);
        cow.sliceSet(index, value);
        cow.barrier();//产生了新的结构，给方法退出做一个屏障。
        return cow;
    }

    @Override
    public boolean isFull() {
        if (size() == sliceMaxSize()) return true;
        return false;
    }

    /**
     * 按calcSplitPosition算出的位置分为两片；index不小于size时，前片为当前数据，后片为空。
     */
    @Override
    public SplitNode<E> split(int index) {
        // Example: size 16 and index 5 give split position 5, so page1 holds items 0 to 4 and
        // page2 holds the other 11.
        if (index >= size()) {
            SliceNode<E> page2 = SliceEmpty.empty();
            return new SplitNode<E>(this, page2);
        } else {
            int pos = Slice.calcSplitPosition(index, size());
            SliceData<E> page1 = instance(pos);
            copyTo(page1, 0, 0, pos);
            SliceData<E> page2 = instance(size() - pos);
            copyTo(page2, pos, 0, size() - pos);
            page1.barrier();
            page2.barrier();
            return new SplitNode<E>(page1, page2);
        }
    }

    @Override
    public int getNodeHeight(int baseHeight) {
        // A leaf adds one level to the height passed in.
        return 1 + baseHeight;
    }

    @Override
    public String toString() {
        return "[" + size() + "]";
    }

    @Override
    protected int sliceSize() {
        return m_Size;
    }

    public static <E> SliceData<E> instance(int size) {
        return new SliceData<E>(size);
    }

    /**
     * @see {@link com.norsato.tern.array.slice.SliceNode#sub(int, int)}
     */
    @Override
    public SliceNode<E> sub(int fromIndex, int toIndex) {
        // The whole range returns this node itself, with no copy.
        if (fromIndex == 0 && (toIndex == size())) return this;
        checkIndex(fromIndex);
        checkIndex(toIndex - 1);
        int size = toIndex - fromIndex;
        SliceData<E> cow = instance(size);
        copyTo(cow, fromIndex, 0, size);
        cow.barrier();
        return cow;
    }
}
