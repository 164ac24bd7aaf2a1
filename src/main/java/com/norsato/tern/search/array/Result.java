/*
 * Holds the relations that answer one query, built either as the intersection of several index
 * entries or from a given list, and sorted by descending rate when sorts is "__rate". Each
 * newResultPage call wraps the elements in a Page that callers can re-sort by a document
 * attribute. The key is the hex hash of the entry list, and empty results share the page of the
 * _nil instance.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.util.Misc;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Result {

    /**
     * Result page over relations; sort swaps m_Elements for a SliceArray view ordered by the
     * chosen comparator, then reinit resets the page.
     */
    static class Page extends AbstractResultPage<IndexResult> implements IndexResults {

        private Listable<Relation> m_Elements;

        Page(Listable<Relation> elements) {
            m_Elements = elements;
        }

        @Override
        protected IndexResult get(int index) {
            return m_Elements.get(index);
        }

        @Override
        public int getCount() {
            return m_Elements.size();
        }

        /**
         * Bit 0 of option picks the direction: 1 or 3 sort descending, 0 or 2 ascending. An empty
         * attribute throws, and fewer than two elements need no sorting.
         */
        @Override
        public void sort(String attribut, int option) {
            if (Misc.isEmpty(attribut)) {
                throw new IllegalArgumentException("\u8981\u6392\u5e8f\u7684[attribut]\u4e0d\u80fd\u7a7a");
            }
            if (m_Elements.size() < 2) {
                return;
            }
            Comparator<Relation> comp;
            if (1 == (1 & option)) {
                comp = new DescendingAttributeComparator(this, attribut);
            } else {
                comp = new AscendingAttributeComparator(this, attribut);
            }
            m_Elements = new SliceArray<Relation>(m_Elements, comp);
            reinit();
        }
    }

    /**
     * Must be declared before _nilResult, whose initializer calls _nil.newResultPage() during
     * class initialization.
     */
    public static final Result _nil = new Result();
    private static final IndexResults _nilResult = _nil.newResultPage();

    public static final IndexResults empty() {
        return _nilResult;
    }

    public static final IndexResults singleton(IndexResult result) {
        return new IndexResults.Singleton(result);
    }

    final String m_Key;// 结果键
    final Listable<Relation> m_Elements;// 结果元素
    final List<Indexe> m_Entrys;// 查询的索引项

    private Result() {
        m_Entrys = Collections.emptyList();
        m_Elements = ArrayUtils.emptyArray();
        m_Key = "";
    }

    /**
     * Intersects the entries bounded by limit and prefix; joinKey hashes only the entry list, so
     * limit and prefix do not change the key.
     */
    public Result(List<Indexe> entrys, int limit, String prefix, String sorts) {
        Listable<Relation> elements = Indexe.intersect(entrys, limit, prefix);
        m_Key = joinKey(entrys, limit, prefix);
        m_Entrys = entrys;
        if ((elements == null) || (elements.size() == 0)) {
            // 无结果
            m_Elements = ArrayUtils.emptyArray();
        } else {
            if ("__rate".equals(sorts)) {
                m_Elements = sort(elements, Relation.COMP_RATE);
            } else {
                m_Elements = elements;
            }
        }
    }

    public Result(String key, Listable<Relation> elements, String sorts) {
        m_Key = key;
        m_Entrys = Collections.emptyList();
        if ((elements == null) || (elements.size() == 0)) {
            // 无结果
            m_Elements = ArrayUtils.emptyArray();
        } else {
            if ("__rate".equals(sorts)) {
                m_Elements = sort(elements, Relation.COMP_RATE);
            } else {
                m_Elements = elements;
            }
        }
    }

    /**
     * An Array is sorted in place, which reorders the caller's list; any other Listable gets a
     * SliceArray ordered by c.
     */
    @SuppressWarnings("unchecked")
    public static Listable<Relation> sort(Listable<Relation> elements, Comparator<? super Relation> c) {
        if (elements.size() < 2) {
            return elements;
        }

        Array<Relation> array;
        if (elements instanceof Array) {
            array = (Array<Relation>) elements;
            array.sort(c);
        } else {
            array = new SliceArray<Relation>(elements, c);
        }

        return array;
    }

    /**
     * An empty index entry maps to the shared empty result.
     */
    public static IndexResults toIndexResults(Indexe indexe) {
        if (0 == indexe.getCount()) {
            return empty();
        }

        return new Page(indexe.getItems());
    }

    /**
     * Only the union list's hash makes up the key; the other arguments do not affect it.
     */
    public static final String unionKey(Listable<Indexe> unionEntrys, List<Indexe> joinEntrys, int limit,
            String sorts) {
        return Misc.toHex32(unionEntrys.hashCode());
    }

    public static final String joinKey(List<Indexe> joinEntrys, int limit, String sorts) {
        return Misc.toHex32(joinEntrys.hashCode());
    }

    public String getKey() {
        return m_Key;
    }

    public List<Indexe> getEntrys() {
        return m_Entrys;
    }

    /**
     * Each call builds a new Page, so sorting one page reassigns only that page's reference.
     */
    public IndexResults newResultPage() {
        return new Page(m_Elements);
    }

    public int size() {
        return m_Elements.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{size:").append(size()).append(",");
        sb.append("key:").append(getKey()).append("}");
        return sb.toString();
    }

}
