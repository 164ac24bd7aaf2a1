package com.norsato.tern.array;

/**
 * 标签系统的数据可以快照
 * 在一个RPC过程中，不管BigArray是否写变，始终都是原有内容（即写时复制语义）
 */
public interface Snapshotting {
}
