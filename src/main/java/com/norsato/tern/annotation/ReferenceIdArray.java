package com.norsato.tern.annotation;

/**
 * 字段成份对某种实现<code>Mapped</code>接口对象数组的引用。
 * @see PersistenceId
 * @see ReferenceId
 * @see ReferenceIdOptional
 * @see Reference
 */
public final class ReferenceIdArray {
}
