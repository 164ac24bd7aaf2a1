/*
 * Storage interface for array pages: savePage stores a page and returns the id that the page's
 * flush then records, and loadPage reads pages through a PageLoad.
 */
package com.norsato.tern.index.array;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ArrayPersister<E> {

    static final Logger _Logger = LoggerFactory.getLogger(ArrayPersister.class);

    public abstract void loadPage(PageLoad<E> pageload);

    public abstract void savePageBegin();

    public abstract String savePage(Page<E> page);

    public abstract void savePageCommit();

}
