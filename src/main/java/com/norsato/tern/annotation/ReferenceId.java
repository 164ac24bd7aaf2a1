package com.norsato.tern.annotation;

/**
 * 字段成份对某个实现<code>Mapped</code>接口对象的引用。
 * @see PersistenceId
 * @see ReferenceIdOptional
 * @see ReferenceIdArray
 * @see Reference
 */
public final class ReferenceId {
}
