/*
 * Mapping exception thrown when a class yields no annotated fields or its simple name cannot be
 * read; INSTANCE is a shared instance with a generic message.
 */
package com.norsato.tern.annotation;

import com.norsato.tern.exception.MappingException;

public class UnspecifiedResource extends MappingException{
	private static final long serialVersionUID = 1L;

	public UnspecifiedResource(String message) {
		super(message);
	}
	public UnspecifiedResource(Class<?> clazz){
		super(clazz.getName() + "类没有任何属性使用注解@Resource进行定义，或是内部类");
	}
	
	public static final UnspecifiedResource INSTANCE = new UnspecifiedResource("类没有任何属性使用注解@Resource进行定义");
}
