/*
 * Callback invoked with a remote persistent object on reload.
 */
package com.norsato.tern.support;

import com.norsato.tern.RemotePersistent;

/**
 * 代理对象重加载回调。
 */
public interface ProxyReloadable<E extends RemotePersistent> {
    public boolean onReload(E target);
}
