/*
 * A Relation that also carries the keyword it was indexed under; COMP_KEYWORD orders and searches
 * these by keyword alone via Misc.compareTo, and LightSearcher uses it to order its primary-key
 * map.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

/**
 * @计划 主索引键值关联对象，用于主键查询
 */
public class PkRelation extends Relation {

    protected String m_Keyword;

    public PkRelation(RelationDi di, String id, int rate, String keyword) {
        super(di, id, rate);
        m_Keyword = keyword;
    }

    public String getKeyword() {
        return m_Keyword;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Printed as keyword,key!rate, for example ab,doc1!5.
        sb.append(m_Keyword).append(",").append(m_Key).append('!').append(m_Rate);
        return sb.toString();
    }

    public static final ComparatorExt<PkRelation, String> COMP_KEYWORD = new ComparatorExt<PkRelation, String>() {

        @Override
        public int compareTo(PkRelation element, String key) {
            return Misc.compareTo(element.getKeyword(), key);
        }

        @Override
        public int compare(PkRelation o1, PkRelation o2) {
            return compareTo(o1, o2.getKeyword());
        }

    };

}
