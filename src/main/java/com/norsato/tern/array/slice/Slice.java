/*
 * Stores up to sixteen elements of a slice in sixteen volatile fields and maps an index from 0 to
 * 15 onto them through switch statements. Subclasses report how many leading slots are in use
 * through sliceSize. New slices are built copy-on-write: each *OnCopy helper copies the used slots
 * of this slice into a fresh destination while inserting, removing, setting or replacing one
 * position, and leaves this slice unchanged. Unused slots stay null. calcSplitPosition chooses
 * where a full slice is cut in two.
 */
package com.norsato.tern.array.slice;

/**
 * 分片的基类，给子类的操作提供一种缩写的方式：使用具体变量而不是数组，这样可以缩减代码量。
 * 将slice的最大和最小功能作为接口提供给子类处理
 */
public abstract class Slice<E> {
    public final static int MAX_SIZE = 16;//分片的容量。

    //分片最大容量为16。
    protected volatile E v00, v01, v02, v03, v04, v05, v06, v07, v08, v09, v10, v11, v12, v13, v14, v15;

    protected Slice() {
        super();//不写也可以编译
    }

    protected E sliceGet(int index) throws IndexOutOfBoundsException {
        // The labels 00 to 07 are octal literals with the same values as decimal 0 to 7, so the
        // cases cover exactly 0 to 15.
        switch (index) {
            case 00:
                return v00;
            case 01:
                return v01;
            case 02:
                return v02;
            case 03:
                return v03;
            case 04:
                return v04;
            case 05:
                return v05;
            case 06:
                return v06;
            case 07:
                return v07;
            case 8:
                return v08;
            case 9:
                return v09;
            case 10:
                return v10;
            case 11:
                return v11;
            case 12:
                return v12;
            case 13:
                return v13;
            case 14:
                return v14;
            case 15:
                return v15;
            default:
                throw new IndexOutOfBoundsException("下标越界(0~" + (sliceMaxSize() - 1) + ")：" + index);
        }
    }

    public E sliceSet(int index, E value) throws IndexOutOfBoundsException {
        // Returns the previous slot value, which is null for a slot that was never written.
        E old = null;
        switch (index) {
            case 00:
                old = v00;
                v00 = value;
                break;
            case 01:
                old = v01;
                v01 = value;
                break;
            case 02:
                old = v02;
                v02 = value;
                break;
            case 03:
                old = v03;
                v03 = value;
                break;
            case 04:
                old = v04;
                v04 = value;
                break;
            case 05:
                old = v05;
                v05 = value;
                break;
            case 06:
                old = v06;
                v06 = value;
                break;
            case 07:
                old = v07;
                v07 = value;
                break;
            case 8:
                old = v08;
                v08 = value;
                break;
            case 9:
                old = v09;
                v09 = value;
                break;
            case 10:
                old = v10;
                v10 = value;
                break;
            case 11:
                old = v11;
                v11 = value;
                break;
            case 12:
                old = v12;
                v12 = value;
                break;
            case 13:
                old = v13;
                v13 = value;
                break;
            case 14:
                old = v14;
                v14 = value;
                break;
            case 15:
                old = v15;
                v15 = value;
                break;
            default:
                throw new IndexOutOfBoundsException("下标越界(0~" + (sliceMaxSize() - 1) + ")：" + index);
        }
        return old;
    }

    protected void copyTo(Slice<E> des, final int srcPos, final int desPos, final int length) {
        // Copies one element at a time through the index switches, so every source and destination
        // position must lie within 0 to 15; otherwise IndexOutOfBoundsException is thrown after
        // some elements have already been copied.
        for (int i = 0; i < length; i++) {
            des.sliceSet(i + desPos, sliceGet(i + srcPos));
        }
    }

    protected abstract int sliceSize();

    /**
     * The destination must have room for sliceSize()+1 items. Example: size 3, index 1 copies slot
     * 0 to 0 and slots 1 and 2 to 2 and 3, then writes v at 1.
     */
    protected void insertOnCopy(Slice<E> des, final int index, final E v) {
        if (index > 0) copyTo(des, 0, 0, index);//复制
        if (index < sliceSize()) copyTo(des, index, index + 1, sliceSize() - index);//复制
        des.sliceSet(index, v);//增加
    }

    /**
     * Drops the item at index by copying everything after it one place to the left, so the
     * destination holds sliceSize()-1 items. When index is the last slot, the second copy has
     * length zero.
     */
    protected void removeOnCopy(Slice<E> des, final int index) {
        if (index > 0) copyTo(des, 0, 0, index);//复制
        if (index < sliceSize()) copyTo(des, index + 1, index, sliceSize() - (1 + index));//复制
    }

    /**
     * The result has the same layout as this slice with only slot index changed, so the
     * destination must be as large as this slice.
     */
    protected void setOnCopy(Slice<E> des, final int index, final E v) {
        if (index > 0) copyTo(des, 0, 0, index);//复制
        des.sliceSet(index, v);//设置
        if (index + 1 < sliceSize()) copyTo(des, index + 1, index + 1, sliceSize() - (index + 1));//复制
    }

    /**
     * Writes v1 over the item at index and inserts v2 right after it, so the destination grows by
     * one. Example: size 4, index 2 gives items 0, 1, v1, v2, then old item 3 at position 4.
     */
    protected void replaceOnCopy(Slice<E> des, final int index, final E v1, final E v2) {
        if (index > 0) copyTo(des, 0, 0, index);//复制
        des.sliceSet(index, v1);//替换
        des.sliceSet(index + 1, v2);//替换
        if (index + 1 < sliceSize()) copyTo(des, index + 1, index + 2, sliceSize() - (index + 1));//复制
    }

    /**
     * 为了多线程的可见性，需要写一个屏障。如果不写屏障，则不能保证fields的赋值线程的可见性。
     * 本方法依赖于 java的volatile语义。比如，在可被其他线程读到的那个域变量上，加上volatile使得其在写时一定会后于之前的其它变量的写。
     * final字段，本身就有这个效果。在构造器里给final字段赋值的，肯定在建立引用之前就赋好值了。
     * 记住，此屏障的方式多线程下的slice访问，如果再在其上对slice的域变量的赋值时，一定要带volatile属性。
     */
    public void barrier() {
        //当前对象的引用对其他线程发布后，之前的赋值才可见。
    }

    /**
     * 单片的大小默认为16
     */
    public int sliceMaxSize() {
        // SliceData compares its size with this value in add and isFull, and the index errors
        // quote it.
        return MAX_SIZE;
    }

    /**
     * 计算分片点
     */
    public static int calcSplitPosition(int pos, int size) {
        // Example for size 16 (half 8): pos 3 is not above half/2=4, so split is 8; pos 6 stays 6;
        // pos 12 is within the limit 16-8/4=14 and stays 12; pos 15 is capped at 14; pos 8 gives
        // 8.
        int split;
        int half = size / 2;
        if (pos < half) {//pos在前半段时，过于靠前则取中分点
            split = pos > (half / 2) ? pos : half;
        } else if (pos > half) {//pos在后半段时，不超过上限则取pos，否则取上限
            int limit = size - half / 4;
            split = pos <= limit ? pos : limit;
        } else {
            split = half;
        }
        return split;
    }
}
