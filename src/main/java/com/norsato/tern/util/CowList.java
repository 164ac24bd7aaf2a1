/*
 * A CopyOnWriteArrayList with a commit that does nothing, because each write already installs a
 * fresh array copy.
 */
package com.norsato.tern.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 写时复制的列表
 */
public class CowList<E> extends CopyOnWriteArrayList<E> {

	private static final long serialVersionUID = 1L;

	/** 每次写入都已复制，提交无事可做 */
	public void commit() {
	}
}
