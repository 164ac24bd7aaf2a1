/*
 * Presents several Listable parts as one read-only sequence in their given order. The total size
 * is summed on first use and cached, and get walks the parts from the front, subtracting each
 * part's size until the index falls inside one.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.array.Listable;

/**
 * 多个线性表的组合表
 */
public class UnionListable<E> implements Listable<E> {
    /**
     * Skips the wrapper when it can: no parts gives the shared empty listable, and a single part
     * is returned as it is.
     */
    public static <E> Listable<E> union(Listable<Listable<E>> unions) {
        if (unions.size() == 0) return ArrayUtils.emptyBigListable();

        if (1 == unions.size()) return unions.get(0);

        return new UnionListable<E>(unions);
    }

    int m_Size;
    Listable<Listable<E>> m_Unions;

    public UnionListable(Listable<Listable<E>> unions) {
        m_Unions = unions;
        // -1 means the total has not been summed yet; size() stores it once and later calls reuse
        // it.
        m_Size = -1;
    }

    @Override
    public int size() {
        int size = m_Size;
        if (size < 0) {
            size = 0;
            for (int i = m_Unions.size() - 1; i >= 0; i--) {
                Listable<E> ls = m_Unions.get(i);
                size += ls.size();
            }
            m_Size = size;
            return size;
        }
        return size;
    }

    @Override
    public E get(int index) {
        // size()会在首次调用时计算并缓存总项数
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index) + "/" + m_Size);
        }
        // Example: parts of sizes 3 and 4 with index 5: 5 is not below 3, so j becomes 2, which is
        // below 4, giving item 2 of the second part.
        int j = index;
        for (int i = 0; i < m_Unions.size(); i++) {
            Listable<E> ls = m_Unions.get(i);
            if (j < ls.size()) {
                return ls.get(j);
            } else {
                j -= ls.size();
            }
        }
        throw new IndexOutOfBoundsException(String.valueOf(index) + "/" + j + "/" + m_Size);
    }
}
