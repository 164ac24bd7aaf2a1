package com.norsato.tern.util;

/**
 * 可以被取消的对象
 */
public interface Cancelable {
	/**
	 * 执行取消
	 * @throws IllegalStateException
	 * @throws UnsupportedOperationException
	 */
	public void cancel() throws IllegalStateException,UnsupportedOperationException;
}
