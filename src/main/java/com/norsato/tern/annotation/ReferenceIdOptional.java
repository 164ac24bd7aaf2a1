package com.norsato.tern.annotation;

/**
 * 字段成份对某个实现<code>Mapped</code>接口对象的引用，并且可以为null。
 * @see PersistenceId
 * @see ReferenceId
 * @see ReferenceIdArray
 * @see Reference
 * @see ResourceExt
 */
public final class ReferenceIdOptional {
}
