/*
 * Holds the two halves of a split; best picks page2 for any index at or past page1's size.
 */
package com.norsato.tern.array.big.cow;

public class SplitResult<E> {
    public final Page<E> page1;
    public final Page<E> page2;

    public SplitResult(Page<E> page1, Page<E> page2) {
        this.page1 = page1;
        this.page2 = page2;
    }

    public Page<E> best(long index) {
        return index >= page1.bigSize() ? page2 : page1;
    }
}
