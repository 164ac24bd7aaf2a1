package com.norsato.tern.array;

public interface SnapshottingBigArray<E> extends BigArray<E>, Snapshotting {

    /**
     * Be used in a RPC
     *
     * @return native snapshot
     */
    SnapshottingBigArray<E> snapshot();

    /**
     * Returns the narrower type, so the result stays snapshot-capable.
     */
    SnapshottingBigArray<E> isolated();
}
