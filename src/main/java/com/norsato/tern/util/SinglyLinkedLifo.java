package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 单向链表栈（LIFO），新元素加在表头。
 * <p>
 * Mutators are synchronized on the list, so callers may also lock the list object to group
 * calls. Nodes never change once made: a removal rebuilds the nodes in front of the removed one.
 * A reader can therefore walk from {@link #getHead()} without a lock, and a walk already running
 * stays valid whatever the writers do.
 */
public class SinglyLinkedLifo<E> {

	/**
	 * 不可变节点。
	 */
	public static class Node<E> extends SinglyLinked.SinglyLinkedNode<E> {
		public final Node<E> next;

		public Node(Node<E> next, E value) {
			super(value);
			this.next = next;
		}

		@Override
		public Node<E> getNext() {
			return next;
		}
	}

	/**
	 * 遍历由{@link SinglyLinkedLifo#detachIt()}分离出的链。The iterator owns the detached chain;
	 * {@link #remove()} drops the last element returned, and
	 * {@link SinglyLinkedLifo#insertHead(LinkedIterator)} puts the rest back.
	 */
	public static class LinkedIterator<E> implements Iterator<E> {
		Node<E> m_Next;
		/** Elements returned by next() and not removed, in chain order. */
		final ArrayList<E> m_Kept = new ArrayList<E>();
		boolean m_CanRemove;

		LinkedIterator(Node<E> first) {
			m_Next = first;
		}

		@Override
		public boolean hasNext() {
			return m_Next != null;
		}

		@Override
		public E next() {
			Node<E> node = m_Next;
			if (node == null) {
				throw new NoSuchElementException();
			}
			m_Next = node.next;
			m_Kept.add(node.value);
			m_CanRemove = true;
			return node.value;
		}

		@Override
		public void remove() {
			if (!m_CanRemove) {
				throw new IllegalStateException();
			}
			// Drops the value next() just returned; the chain itself is left untouched, so other
			// walkers still see it.
			m_Kept.remove(m_Kept.size() - 1);
			m_CanRemove = false;
		}
	}

	protected volatile Node<E> m_Head;
	protected volatile int m_Size;

	public SinglyLinkedLifo() {
		super();
	}

	/**
	 * 不存在（equals）时加到表头。
	 *
	 * @return 加入时为true
	 */
	public synchronized boolean addIfAbsent(E e) {
		for (Node<E> n = m_Head; n != null; n = n.next) {
			if (eq(e, n.value)) {
				return false;
			}
		}
		addHead(e);
		return true;
	}

	/**
	 * 加到表头，不检查重复。
	 */
	public synchronized void addHead(E e) {
		// A single volatile write publishes the new node and the rest of the chain at once.
		m_Head = new Node<E>(m_Head, e);
		m_Size++;
	}

	/**
	 * 删除第一个相等（equals）的元素。
	 *
	 * @return 删除时为true
	 */
	public synchronized boolean remove(E e) {
		int index = 0;
		Node<E> found = m_Head;
		// index counts the nodes in front of the match; these are the ones rebuilt.
		for (; found != null; found = found.next, index++) {
			if (eq(e, found.value)) {
				break;
			}
		}
		if (found == null) {
			return false;
		}
		// The nodes in front of the removed one are copied, so the old chain stays intact for
		// readers already walking it.
		Object[] front = new Object[index];
		Node<E> n = m_Head;
		for (int i = 0; i < index; i++, n = n.next) {
			front[i] = n.value;
		}
		// Example: A→B→C→D removing C gives index 2 and front [A,B], and the new head is A'→B'→D.
		// The old A→B→C→D is left as it was.
		m_Head = link(front, index, found.next);
		m_Size--;
		return true;
	}

	/** @return 表头节点，为空时返回null */
	public Node<E> getHead() {
		return m_Head;
	}

	/**
	 * 取走整条链，链表变为空。
	 *
	 * @return 原表头节点，为空时返回null
	 */
	public synchronized Node<E> detach() {
		Node<E> head = m_Head;
		m_Head = null;
		m_Size = 0;
		return head;
	}

	/**
	 * 取走整条链并返回其迭代器。
	 */
	public synchronized LinkedIterator<E> detachIt() {
		return new LinkedIterator<E>(detach());
	}

	/**
	 * 把迭代器中未删除的元素按原顺序放回表头，位于期间新加入的元素之前。The iterator is emptied, so
	 * a second call adds nothing.
	 */
	public synchronized void insertHead(LinkedIterator<E> it) {
		if (it == null) {
			return;
		}
		ArrayList<E> values = it.m_Kept;
		// Unvisited nodes follow the kept values, so the original chain order is preserved.
		for (Node<E> n = it.m_Next; n != null; n = n.next) {
			values.add(n.value);
		}
		// Emptying the iterator makes a second insertHead add nothing and makes remove() throw.
		it.m_Next = null;
		it.m_CanRemove = false;
		int count = values.size();
		if (count == 0) {
			return;
		}
		// The new nodes go in front of the current head, so elements added since detachIt() end up
		// behind them.
		m_Head = link(values.toArray(), count, m_Head);
		m_Size += count;
		values.clear();
	}

	public int size() {
		return m_Size;
	}

	public boolean isEmpty() {
		return m_Head == null;
	}

	/**
	 * 按values的顺序建出新节点，末尾接到tail。
	 */
	@SuppressWarnings("unchecked")
	private static <E> Node<E> link(Object[] values, int count, Node<E> tail) {
		Node<E> head = tail;
		// Built from the last value back, so values[0] ends up as the new head.
		for (int i = count - 1; i >= 0; i--) {
			head = new Node<E>(head, (E) values[i]);
		}
		return head;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

}
