/*
 * Exposes a string key meant to uniquely identify the implementing object.
 */
package com.norsato.tern;

/**
 * 唯一键.
 */
public interface UniqueKey {
  public String getKey();
}
