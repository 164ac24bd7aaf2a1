/*
 * Orders relations descending by one named attribute by swapping the operands passed to
 * Misc.compareTo, but the null handling is not reversed, so null elements still sort last:
 * attribute values [null, a, b] with a < b come out as [b, a, null].
 */
package com.norsato.tern.search.array;

import com.norsato.tern.search.IndexElement;
import com.norsato.tern.util.Misc;

import java.util.Comparator;

/**
 * 先实现一下降序排序
 */
class DescendingAttributeComparator implements Comparator<Relation> {

    final Result.Page page;
    private final String attribut;
    DescendingAttributeComparator(Result.Page page, String attribut){
        this.page = page;
        this.attribut = attribut;
    }
    @Override
    public int compare(Relation o1, Relation o2) {
        IndexElement e1 = o1.getElement();
        IndexElement e2 = o2.getElement();

        if (e1 == e2) {
            return 0;
        }
        if (e1 == null) {
            return 1;
        }
        if (e2 == null) {
            return -1;
        }
        return Misc.compareTo(e2.getAttribute(attribut), e1.getAttribute(attribut));
    }

}
