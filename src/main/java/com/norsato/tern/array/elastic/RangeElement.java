/*
 * Holds one element of a label in the shared sorted range array, together with a version string
 * and a time point that revise() can replace in place. A label-only instance has no element and no
 * version and serves as a range boundary key.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.array.LabelElement;

public class RangeElement<E extends LabelElement> implements RevisionElement<E> {
    final String m_Label;
    final E m_Element;

    volatile String m_Version;
    private volatile int m_TimePoint;

    /**
     * 用于创建范围比较的边界值。
     */
    public RangeElement(String label) {
	m_Label = label;
	m_Element = null;
	m_Version = null;
	m_TimePoint = 0;
    }

    public RangeElement(String label, E element, String version, int timePoint) {
	m_Label = label;
	m_Element = element;
	m_Version = version;
	m_TimePoint = timePoint;
    }

    public String getLabel() {
	return m_Label;
    }

    @Override
    public <T extends E> T getElement() {
	return (T) m_Element;
    }

    @Override
    public String getVersion() {
	return m_Version;
    }

    @Override
    public int getTimePoint() {
	// Time points stored as second timestamps are converted by fixTimepoint on read, so callers
	// always receive time-point units.
	return Revision.fixTimepoint(m_TimePoint);
    }

    /**
     * 修订版本。
     */
    public void revise(String version, int timePoint) {
	m_Version = version;
	m_TimePoint = timePoint;
    }

    @Override
    public String toString() {
	return new StringBuilder().append("{lab:").append(m_Label).append(";ver:").append(m_Version).append(";tp:")
		.append(m_TimePoint).append(";e:").append(m_Element).append("}").toString();
    }

    @Override
    public String getId() {
	// Boundary keys have no element and so report a null id.
	return null == m_Element ? null : m_Element.getIdForLabel();
    }

}
