package com.norsato.tern.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段扩展描述。
 * @see ReferenceId
 * @see ReferenceIdOptional
 * @see ReferenceIdArray
 * @see Reference
 * @see javax.annotation.Resource
 * @see Markup
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceExt {
	String name() default "";
	/**
	 * Object.class here means the field's declared type is used.
	 */
	Class<?> type() default Object.class;
	Class<?> component() default Object.class;
	int options() default 0;
}
