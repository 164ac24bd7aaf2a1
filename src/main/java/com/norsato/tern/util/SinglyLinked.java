package com.norsato.tern.util;

/**
 * 单向链表，按加入顺序（FIFO）保存元素。
 * <p>
 * Mutators are synchronized on the list. The head and the links are volatile, so a reader may
 * walk from {@link #getHead()} without a lock. Every node is made by {@link #createNode}, which a
 * subclass may override to supply its own node type.
 */
public class SinglyLinked<E> {

	/**
	 * 链表节点的公共部分：只读的值和下一节点。
	 */
	public abstract static class SinglyLinkedNode<E> {
		public final E value;

		protected SinglyLinkedNode(E value) {
			this.value = value;
		}

		/** @return 下一节点，末尾为null */
		public abstract SinglyLinkedNode<E> getNext();

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * SinglyLinked的节点。The link is set by the list only.
	 */
	public static class Node<E> extends SinglyLinkedNode<E> {
		volatile Node<E> m_Next;

		public Node(Node<E> next, E value) {
			super(value);
			m_Next = next;
		}

		@Override
		public Node<E> getNext() {
			return m_Next;
		}
	}

	protected volatile Node<E> m_Head;
	protected Node<E> m_Tail;
	protected volatile int m_Size;

	public SinglyLinked() {
		super();
	}

	/**
	 * 创建节点，所有节点都经由此方法创建，子类可覆盖以返回自己的节点类型。
	 */
	protected Node<E> createNode(Node<E> next, E value) {
		return new Node<E>(next, value);
	}

	/**
	 * 不存在（equals）时加到末尾。
	 *
	 * @return 加入时为true
	 */
	public synchronized boolean addIfAbsent(E e) {
		// Linear scan under the lock; a null element matches only a stored null.
		for (Node<E> n = m_Head; n != null; n = n.m_Next) {
			if (e == null ? n.value == null : e.equals(n.value)) {
				return false;
			}
		}
		addTail(e);
		return true;
	}

	/**
	 * 加到末尾。
	 */
	public synchronized void addTail(E e) {
		Node<E> node = createNode(null, e);
		// A null tail means the list is empty, so the new node becomes the head as well.
		if (m_Tail == null) {
			m_Head = node;
		} else {
			// Writing the volatile link publishes the node to readers walking the chain without
			// the lock.
			m_Tail.m_Next = node;
		}
		m_Tail = node;
		m_Size++;
	}

	/**
	 * 取出首节点。The removed node keeps its link, so a reader already on it can go on.
	 *
	 * @return 首节点，为空时返回null
	 */
	public synchronized Node<E> removeHead() {
		Node<E> head = m_Head;
		if (head == null) {
			return null;
		}
		m_Head = head.m_Next;
		// Clearing the tail when the last node leaves keeps addTail from linking onto a node no
		// longer in the list.
		if (m_Head == null) {
			m_Tail = null;
		}
		m_Size--;
		return head;
	}

	/**
	 * Read without the lock; the chain seen from here may grow at the tail while it is walked.
	 */
	public Node<E> getHead() {
		return m_Head;
	}

	public boolean isEmpty() {
		return m_Head == null;
	}

	/**
	 * Read without the lock, so it can briefly disagree with a walk made from getHead().
	 */
	public int size() {
		return m_Size;
	}

	public synchronized void clear() {
		m_Head = null;
		m_Tail = null;
		m_Size = 0;
	}

}
