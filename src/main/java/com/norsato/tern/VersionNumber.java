/*
 * Declares a single accessor that returns a version as a string.
 */
package com.norsato.tern;

/**
 * 持有版本号
 */
public interface VersionNumber {

    public String getVersion();

}
