/*
 * Declares one accessor through which an implementer exposes its name.
 */
package com.norsato.tern;

public interface Nameable {
  String getName();
}
