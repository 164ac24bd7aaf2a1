/*
 * Contract for a stored entry that exposes its version, time point, element and id. _rejected is a
 * shared sentinel with a null version, time point 0, and null element and id. Callers compare
 * against it by identity and use its 0 as "no previous time point".
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.array.LabelElement;

public interface RevisionElement<E extends LabelElement> {
    /**
     * 拒绝的数据。取回版本为空。
     */
    public final static RevisionElement<?> _rejected = new RevisionElement<LabelElement>() {

	@Override
	public String getVersion() {
	    return null;
	}

	@Override
	public int getTimePoint() {
	    return 0;
	}

	@Override
	public <T extends LabelElement> T getElement() {
	    return null;
	}

	@Override
	public String getId() {
	    return null;
	}

    };
    /**
     * 版本保存场合：<br>
     * <pre>
     * 	<li>若为Version，保存为原样的版本号；</li>
     * 	<li>若为TimePoint，则存储版本=null，而timepoint为校正值</li></pre>
     */
    public String getVersion();

    public int getTimePoint();

    /**
     * 若返回实际用于比较的对象，则同时返回元素。<br>
     * 否则，应返回应用层业务对象，同时不提供有效getIdForLabel()。
     */
    <T extends E> T getElement();

    public String getId();

}
