package com.norsato.tern.support;

import java.io.IOException;

/**
 * 实现了从数据中枢中抽取处理数据依赖的代理方法
 *
 */
public interface ProxyDi<V> {
    /**
     * Reserved for the container's internal async path. reload returns null at once for this
     * value.
     */
    public static final int TIMEOUT_ASYNC = -1;//异步的数据读取过程

    /**
     * Proxy对象在准备读取Vo是向数据中枢请求读入数据。
     *
     * @param p
     * @return
     */
    public V reload(AbstractProxy<?, V> p, int timeout) throws InterruptedException, IOException;

    /**
     * Proxy对象在准备写入Vo是向数据中枢申请处理。
     *
     * @param p
     * @param vo
     * @return
     */
    public String flush(AbstractProxy<?, V> p, V vo) throws IOException;

    /**
     * 返回过期的时间数字
     *
     * @return
     */
    int getExpiry();

    /**
     * 同步Proxy离线化
     *
     * @param p
     */
    public void updateOffline(AbstractProxy<?, V> p);

    /**
     * 返回Proxy对象过期校验结果
     *
     * @param proxy    校验的代理对象
     * @param lastMini 最后访问的时间
     * @return true if proxy expiry
     */
    boolean isExpiry(AbstractProxy<?, V> proxy, int lastMini);
}
