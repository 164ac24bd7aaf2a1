package com.norsato.tern.version;

import java.io.IOException;
import java.util.Date;

/**
 * Implementations let registered objects be told that a named data range changed.
 */
public interface Synchro {

    /**
     * 注册同步对象
     */
    public void register(VersionAccordable synchronizeObj);

    /**
     * 通知同步对象
     * @param name  名称
     * @param time  时间
     */
    void inform(VersionAccordable synchronizeObj, String name, Date time) throws IOException;

}
