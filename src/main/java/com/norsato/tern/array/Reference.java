/*
 * A Cleanable object that can be bound to a label of any LabelElement type.
 */
package com.norsato.tern.array;

import com.norsato.tern.util.Cleanable;

public interface Reference extends Cleanable {
    void bind(Label<? extends LabelElement> refLabel);
}
