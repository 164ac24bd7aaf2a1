package com.norsato.tern.annotation;

/**
 * 标识字段对主键的引用。
 */
public final class PersistenceId {
}
