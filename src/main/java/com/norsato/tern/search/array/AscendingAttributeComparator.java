/*
 * Orders relations ascending by one named attribute of their resolved elements, using
 * Misc.compareTo on the two values; a relation whose element resolves to null sorts after all
 * others, and identical or both-null elements compare equal.
 */
package com.norsato.tern.search.array;

import com.norsato.tern.search.IndexElement;
import com.norsato.tern.util.Misc;

import java.util.Comparator;

/**
 * 先实现一下自然序，升序
 */
class AscendingAttributeComparator implements Comparator<Relation> {
    /**
     * Page that asked for the sort; compare does not read it.
     */
    final Result.Page page;
    private final String attribut;
    AscendingAttributeComparator(Result.Page page, String attribut){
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
        return Misc.compareTo(e1.getAttribute(attribut), e2.getAttribute(attribut));
    }

}
