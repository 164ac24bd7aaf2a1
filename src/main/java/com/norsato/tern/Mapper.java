/*
 * Interface for a converter between one business type E and a Mapped record, in both directions,
 * described by its own Metadata. It also shares a logger and level flags with its implementations.
 */
package com.norsato.tern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把业务对象和列表描述联系起来.
 * <p>
 * 当<code>E</code>为Mapped时，我们可以把它看作一个桥梁.
 * </p>
 */
public interface Mapper<E> {
    static final Logger _Logger = LoggerFactory.getLogger(Mapper.class);

    /**
     * Interface fields are static final, so these flags are read once when the interface is
     * initialized, and later changes to the logger level are not seen through them.
     */
    public static final boolean _DebugEnabled = _Logger.isDebugEnabled();
    public static final boolean _TraceEnabled = _Logger.isTraceEnabled();
    public static final boolean _InfoEnabled = _Logger.isInfoEnabled();
    public static final boolean _WarnEnabled = _Logger.isWarnEnabled();

    /**
     * 将自已对象映射到以及子对象关联. 此方法可以直接拥有其子对象.
     */
    public void toMapped(E e, Mapped mm);

    /**
     * 将以及映射关联到自已对象. 此方法可以直接拥有其子对象.
     */
    public E fromMapped(Mapped mm);

    /** 此类型的描述 */
    public Metadata getMetadata();
}
