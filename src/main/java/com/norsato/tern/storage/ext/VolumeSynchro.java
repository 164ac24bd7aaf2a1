/*
 * Declares a named data-volume synchronizer whose event mode, sync catalogs, resync interval and
 * repeat count are set through its setters, and which is handed a Node by standby. A Node exposes
 * one callback, onUpdated, that receives the synchronizer itself.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.Nameable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据卷同步器。
 */
public interface VolumeSynchro extends Nameable {
    static final Logger _Logger = LoggerFactory.getLogger(VolumeSynchro.class);
    static interface Node {
        void onUpdated(VolumeSynchro sync);
    }

    StorageVolumeExt getVolume();
    // 设置为真表示可以使用事件同步。
    void setEventEnabled(boolean isAble);
    boolean isEventEnabled();
    // 设置同步目录。
    void setSyncCatalogs(List<String> catalogs);
    List<String> getSyncCatalogs();
    // 设置同步间隔时间。
    void setResyncInterval(int interval);
    // 设置 sync 重复次数。
    void setSyncRepeat(int repeat);
    // 设置同步结点。
    void standby(Node syncNode);
}
