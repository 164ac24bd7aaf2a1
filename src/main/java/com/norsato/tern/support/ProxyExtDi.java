/*
 * Lets a ProxyDi be bound to its container and return it.
 */
package com.norsato.tern.support;

public interface ProxyExtDi<V> extends ProxyDi<V> {
    void bind(ProxyContainer<?, V> container);

    ProxyContainer<?, V> getProxyContainer();
}
