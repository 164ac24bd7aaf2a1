package com.norsato.tern.util;

/**
 * 可以先发出停止信号的可销毁对象
 */
public interface DestroyableExt extends Destroyable {

	/**
	 * 发出停止信号，不等待
	 * @return 是否已经全部停止
	 */
	boolean destroySignal();
}
