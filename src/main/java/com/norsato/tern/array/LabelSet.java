/*
 * Declares a named set of labels over LabelElement values. Labels can be paged through, searched
 * by prefix or by name range, and fetched or opened by name. Elements within a label can be added,
 * replaced, read and removed. LabelSetHub registers each set under its getName.
 */
package com.norsato.tern.array;

import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;

public interface LabelSet<E extends LabelElement> extends Nameable {
    ResultPage<Label<E>> getLabels();

    /**
     * 前缀查询，含边界
     */
    ResultPage<Label<E>> startsWith(String first);

    /**
     * 包含查询，左右边界可为null，但不能同时为null；含左不含右
     *
     * @param first 含" "作为key的开始
     * @param last  0xffff作为key的结束
     */
    BigListable<Label<E>> searchRange(String first, String last);

    Label<E> getLabel(String name);

    /**
     * 如果标签不存在，将自动创建
     */
    void add(String key, E element);

    /**
     * 可删除关联或整个标签
     */
    E remove(String field, String key);

    boolean remove(String field);

    void removeAll();

    /**
     * 如果标签不存在，将自动创建
     */
    E put(String field, E element);

    /**
     * 如果标签不存在，将自动创建
     */
    boolean putIfAbsent(String field, E element);

    E get(String field, String key);

    Label<E> openLabel(String field);
}
