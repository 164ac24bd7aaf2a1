/*
 * Pairs a label element with its version tag and time point, and wraps a listable of such pairs as
 * a big listable of the bare elements.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.ext.ArrayUtils;

public class ArrayElement<E extends LabelElement> implements RevisionElement<E> {

    volatile String m_Version;
    private volatile int m_TimePoint;

    final E m_Element;

    public ArrayElement(E element) {
	m_Element = element;
    }

    public ArrayElement(E element, String version, int timepoint) {
	m_Element = element;
	m_Version = version;
	m_TimePoint = timepoint;
    }

    public E getElement() {
	return m_Element;
    }

    public String getVersion() {
	return m_Version;
    }

    public int getTimePoint() {
	// The stored time point passes through Revision.fixTimepoint on each read, while toString
	// prints the raw value.
	return Revision.fixTimepoint(m_TimePoint);
    }

    /**
     * Updates version and time point in place; the element itself is final and is never replaced.
     */
    public void revise(String version, int timePoint) {
	m_Version = version;
	m_TimePoint = timePoint;
    }

    @Override
    public String toString() {
	return "{ver:" + m_Version + ";tp:" + m_TimePoint + ";e:" + m_Element + "}";
    }

    @Override
    public String getId() {
	E e = getElement();
	return e == null ? null : e.getIdForLabel();
    }

    public static <E extends LabelElement> BigListable<E> wrap(final Listable<ArrayElement<E>> ls) {
	// Sizes 0 and 1 get the empty or singleton forms; a single entry that is null yields a
	// singleton holding null.
	if (ls.size() == 0) {
	    return ArrayUtils.emptyBigListable();
	} else if (1 == ls.size()) {
	    final ArrayElement<E> e = ls.get(0);
	    return ArrayUtils.singleton(e == null ? null : e.getElement());
	} else {
	    return new BigListable<E>() {
		@Override
		public int size() {
		    // bigSize is masked to the non-negative int range; the source size is already an int,
		    // so for example 5 stays 5.
		    return (int) (0x7FFFFFFF & bigSize());
		}

		@Override
		public E get(int index) {
		    return get((long) index);
		}

		@Override
		public long bigSize() {
		    return ls.size();
		}

		@Override
		public E get(long index) {
		    // Indexes above Integer.MAX_VALUE return null instead of failing; any other index is
		    // cast to int.
		    if (index > Integer.MAX_VALUE) {
			return null;
		    } else {
			final ArrayElement<E> e = ls.get((int) (0x7FFFFFFF & index));
			return e == null ? null : e.getElement();
		    }
		}
	    };
	}
    }

}
