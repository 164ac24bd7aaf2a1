/*
 * Declares the storage side of paged arrays: loading a page, saving a dirty page and returning its
 * id, and begin and commit calls for saving.
 */
package com.norsato.tern.array.big.simple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ArrayPersister<E> {
	final static Logger _Logger = LoggerFactory.getLogger(ArrayPersister.class); 

	/**
	 * 加载页
	 */
	public void loadPage(final PageLoad<E> load);

	/**
	 * 保存未保存（脏）的页
	 * @return 返回页的保存id
	 */
	public String savePage(final Page<E> page);

	public void savePageBegin();

	public void savePageCommit();
}
