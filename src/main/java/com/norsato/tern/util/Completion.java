package com.norsato.tern.util;

/**
 * 异步完成的回调
 *
 * @param <R> 结果
 * @param <P> 参数
 */
public interface Completion<R, P> {

	/**
	 * Called with the result when the asynchronous work ends normally.
	 */
	boolean completed(R result);

	boolean failed(Exception e);

	P getParameter();
}
