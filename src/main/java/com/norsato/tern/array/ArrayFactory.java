/*
 * Loads and saves Array contents in a directory through a Mapper that converts elements. A Flusher
 * is exposed for pushing out pending writes, and GcCleanable is inherited.
 */
package com.norsato.tern.array;

import com.norsato.tern.Mapper;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;

import java.io.IOException;

public interface ArrayFactory extends GcCleanable {
    /**
     * 元素的类型已经存储在Info中
     *
     * @return 返回Array对象
     * @throws IOException
     */
    <E> Array<E> loadArray(Mapper<E> loader, String dir, String name, String suffix)
            throws IOException;

    /**
     * @return 返回内容MD5
     * @throws IOException
     */
    <E> String saveArray(Mapper<E> mapper, String dir, Listable<E> list, String suffix)
            throws IOException;

    /**
     * 要保证所有对象的刷入
     */
    Flusher getFlusher();
}
