package com.norsato.tern.counter.ext;

import com.norsato.tern.counter.Counter;
import com.norsato.tern.util.Destroyable;

/**
 * 计数器容器。
 */
public interface CounterHub extends Destroyable, Iterable<Counter> {

    /**
     * 创建计数器，同名的返回已建的计数器。
     *
     * @param name 计数器名称
     * @return 计数器
     */
    Counter createCounter(String name);

    /**
     * 获取计数器，不存在则返回null.
     *
     * @param name 名称
     * @return 计数器
     */
    Counter getCounter(String name);
}
