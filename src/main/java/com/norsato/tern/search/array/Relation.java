/*
 * Links an index entry to one document key with an integer rate, resolving the Document lazily
 * through a RelationDi. maxRate throws in the base class and only raises the rate in
 * RelationMaxRate, while result derives a copy at another rate. COMP_ID orders by key and
 * COMP_RATE by descending rate.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.array.LabelElement;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.util.ComparatorExt;

import java.util.Comparator;

/**
 * @计划 倒排引擎内部使用的索引-文档映射元素。
 */
public class Relation implements LabelElement, IndexResult {

    protected final RelationDi m_Di;
    protected final String m_Key;
    protected int m_Rate;
    protected Document m_Doc;

    public Relation(RelationDi di, String key, int rate) {
        m_Di = di;
        m_Key = key;
        m_Rate = rate;
    }

    public Relation(Relation rel, int rate) {
        this(rel.m_Di, rel.m_Key, rate);
    }

    @Override
    public String getIdForLabel() {
        return getKey();
    }

    /**
     * Resolves the document on first call and keeps it in m_Doc; a null lookup is not kept, so the
     * next call asks RelationDi again.
     */
    @Override
    public IndexElement getElement() {
        Document c = m_Doc;

        if (c == null) {
            c = m_Di.getDocument(m_Key);
            m_Doc = c;
        }

        return c;
    }

    @Override
    public int getRate() {
        return m_Rate;
    }

    @Override
    public String getKey() {
        return m_Key;
    }

    /**
     * 留合并权值时使用
     */
    public void maxRate(int rate) {
        throw new UnsupportedOperationException("maxRate\u65b9\u6cd5\u9700\u8981\u7531RelationMaxRate\u5b50\u7c7b\u652f\u6301");
    }

    /**
     * Returns this when the rate already matches, else a plain Relation with the same key and
     * cached document, so a RelationMaxRate yields a base Relation.
     */
    public Relation result(int rate) {
        if (getRate() == rate) {
            return this;
        }
        Relation ret = new Relation(m_Di, m_Key, rate);
        ret.m_Doc = m_Doc;
        return ret;
    }

    /* 支持取最大权值的子类型 */
    public static class RelationMaxRate extends Relation {

        public RelationMaxRate(Relation rel, int rate) {
            super(rel, rate);
        }

        @Override
        public void maxRate(int rate) {
            if (m_Rate < rate) {
                m_Rate = rate;
            }
        }

    };

    public static final ComparatorExt<Relation, String> COMP_ID = new ComparatorExt<Relation, String>() {

        @Override
        public int compareTo(Relation element, String key) {
            return element.getKey().compareTo(key);
        }

        @Override
        public int compare(Relation o1, Relation o2) {
            return o1.getKey().compareTo(o2.getKey());
        }

    };

    /**
     * Descending by rate: for rates 3 and 8 compare gives 8-3 = 5, so the 8 sorts first.
     */
    public static final Comparator<Relation> COMP_RATE = new Comparator<Relation>() {
        @Override
        public int compare(Relation o1, Relation o2) {
            return o2.getRate() - o1.getRate();
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_Key).append('!').append(m_Rate);
        return sb.toString();
    }

}
