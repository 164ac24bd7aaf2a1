package com.norsato.tern.version;

/**
 * 同前端的交互跟踪对象
 */

public interface Versioning {

    /**
     * 键。
     */
    String getKey();

    /**
     * 版本号。
     */
    String getVersion();

}
