/*
 * Runtime field annotation; AnnotationMetadata maps such fields even without @Resource and
 * prefixes their mapped name with '!'.
 */
package com.norsato.tern.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 简单映射标注。表明这是一个简单映射实例，并指定映射编号。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Markup {
	String number();
}
