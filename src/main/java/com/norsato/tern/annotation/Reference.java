package com.norsato.tern.annotation;

/**
 * 字段成份对某个实现<code>Mapped</code>接口对象的引用。
 * @see PersistenceId
 * @see ReferenceId
 * @see ReferenceIdOptional
 * @see ReferenceIdArray
 */
public final class Reference {
}
