/*
 * Lookup from a relation's document key to its Document.
 */
package com.norsato.tern.search.array;

public interface RelationDi {

    Document getDocument(String docId);

}
