package com.norsato.tern.ns;

/**
 * 通道消息响应行为
 *
 */
public enum NsAction{
	/** 本列表自己消费 */	OWN,
	/** 忽略 */			IGNORE,
	/** 继续传递 */		CONTINUE,
	/** 消息废除 */		DELETE,
	/**
	 * Callers branch on the returned constant, so renaming or removing a value changes what each
	 * listener's result means.
	 */
	;
}
