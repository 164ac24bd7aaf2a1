/*
 * A SimpleArray that, once it holds maxSize elements, drops the oldest element (index 0) to take a
 * new one instead of throwing, so its size stays fixed.
 */
package com.norsato.tern.array.ext;

public class RollingArray<E> extends SimpleArray<E> {

	public RollingArray() {
		super();
	}

	public RollingArray(int capacity) {
		super(capacity);
	}

	/**
	 * 清除最老的记录,然后再将新的记录插入,出现于 maxSize 情况下.
	 */
	@Override
	protected void overfull(int pos, E element) {
		if (0 == pos) {
			unsafeSet(pos, element);
			return;
		}
		//校验pos是否已经为最后一个？
		Object[] elems = allocate(size());
		if (size() == pos) { //插入位置在末尾,新记录放到最后一个位置
			pos--;
			System.arraycopy(m_Elements, 1, elems, 0, pos); //不应该包括最后一个了, 因而 -1
		} else {
			// Example: [a,b,c,d] and pos 2 make pos 1, keep b before the gap and c,d after it,
			// giving [b,x,c,d].
			pos--;
			System.arraycopy(m_Elements, 1, elems, 0, pos);
			System.arraycopy(m_Elements, pos + 1, elems, pos + 1, size() - pos - 1);
		}
		elems[pos] = element;

		effect((E[]) elems, elems.length);
	}
}
