/*
 * Runtime type-level marker; AnnotationMetadata reads its presence to carry field scanning into
 * the superclass, and does not read name.
 */
package com.norsato.tern.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段继承标注。
 * <p>
 * 带此标注的类型在解析时会继续解析其父类的字段，父类中与子类同名的字段由子类覆盖。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inherited {
	String name() default "";
}
