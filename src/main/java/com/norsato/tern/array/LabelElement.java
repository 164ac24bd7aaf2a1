/*
 * Exposes a string id for an element used with LabelSet, as IdElement does with its own id.
 */
package com.norsato.tern.array;

public interface LabelElement {
    String getIdForLabel();
}
