/*
 * Implements an inner tree node whose children each hold a run of consecutive positions. Reads
 * walk the children and add up their sizes to find the child covering an index, then recurse with
 * a local index. Each update builds a new node through instance, fills its child slots, calls
 * barrier and returns it, so callers must keep the returned node. When a child's add returns
 * SliceEmpty.needExpand(), that child is split; removals can drop a level by returning a lone
 * child.
 */
package com.norsato.tern.array.slice;

public class SliceNodes<E> extends Slice<SliceNode<E>> implements SliceNode<E> {

	/**
	 * Cached element total; 0 means unknown, so size() sums the children and stores the result.
	 */
	int m_Size;
	/**
	 * Number of child slots in use; remove() lowers it on a copy after writing fewer children than
	 * it allocated.
	 */
	int m_NodeSize;

	public SliceNodes(int size, int nodeSize) {
		m_Size = size;
		m_NodeSize = nodeSize;
	}

	public int getNodeSize() {
		return m_NodeSize;
	}

	/**
	 * Counts the nodes beneath this one: its direct children, plus the children under each child
	 * that is itself a SliceNodes, recursively; this node is not counted.
	 */
	public int getNodeCount() {
		int count = getNodeSize();
		for (int i = getNodeSize() - 1; i >= 0; i--) {
			SliceNode<E> node = sliceGet(i);
			if (node instanceof SliceNodes) {
				count += ((SliceNodes<?>) node).getNodeCount();
			}
		}
		return count;
	}

	/**
	 * A root whose children are all leaves gives 2 for getNodeHeight(0); a root with such a node
	 * as a child gives 3, so each level of SliceNodes adds one.
	 */
	@Override
	public int getNodeHeight(int baseHeight) {
		baseHeight++;
		int max = baseHeight + 1;
		for (int i = getNodeSize() - 1; i >= 0; i--) {
			SliceNode<E> node = sliceGet(i);
			if (node instanceof SliceNodes) {
				int d = ((SliceNodes<?>) node).getNodeHeight(baseHeight);
				if (d > max) {
					max = d;
				}
			}
		}
		return max;
	}

	@Override
	public int size() {
		int size = m_Size;
		// Recomputed only when the cache is zero and children exist, so nodes built with
		// instance(0, n) get their size on the first call; an all-empty node stays at zero and
		// sums again on each call.
		if (size == 0 && m_NodeSize > 0) {
			for (int i = getNodeSize() - 1; i >= 0; i--) {
				SliceNode<E> node = sliceGet(i);
				size += node.size();
			}
			m_Size = size;
		}
		return size;
	}

	/**
	 * On a hit, packs the child position into the high 32 bits and that child's start offset into
	 * the low 32; index 5 over children of sizes 3 and 4 gives (1 << 32) | 3. Negative or
	 * past-the-end indices give -1.
	 */
	private final long indexOf(int index) {
		// index点不能再List中延伸
		SliceNode<E> node = null;
		int offset = 0;
		for (int i = 0; i < getNodeSize(); i++) {
			node = sliceGet(i);
			if (index < offset) {
				// 未在内容范围内
				return -1L;
			}
			if (index < offset + node.size()) {
				// 在offset内
				return (0xFFFFFFFFL & i) << 32 | offset;
			}
			offset += node.size();
		}
		return -1L;
	}

	/**
	 * The int cast keeps the low 32 bits, which recovers the offset packed by indexOf.
	 */
	private final int getOffset(long found) {
		return (int) (found & ~0L);
	}

	private final int getNodeIndex(long found) {
		return (int) ((found >> 32) & ~0L);
	}

	@Override
	public E get(int index) {
		// index点不能再List中延伸
		if (getNodeSize() == 0) {
			throw new IndexOutOfBoundsException(index + " over {0}");
		}
		long found = indexOf(index);
		if (found < 0) {
			throw new IndexOutOfBoundsException(index + " not in " + size());
		}
		int offset = getOffset(found);
		int pos = getNodeIndex(found);
		SliceNode<E> node = sliceGet(pos);
		// Subtracting the child's start offset turns the global index into the child's local
		// index.
		return node.get(index - offset);
	}

	@Override
	public SliceNode<E> add(int index, E e) {
		if (index < 0 || index > size()) {
			throw new IndexOutOfBoundsException(index + " over " + size());
		}
		// !子节点没有完全，且更新内部节点（SliceEmpty.NeedExpand）
		if (size() == 0) {
			if (1 == m_NodeSize) {
				SliceNodes<E> cow = instance(0, 1);
				SliceNode<E> node = sliceGet(0);
				node = node.add(0, e);
				cow.sliceSet(0, node);
				cow.barrier();
				return cow;
			}
			if (m_NodeSize == 0) {
				SliceNodes<E> cow = instance(1, 1);
				SliceNode<E> node = SliceEmpty.empty();
				node = node.add(0, e);
				cow.sliceSet(0, node);
				cow.barrier();
				return cow;
			}
		}
		int found = -1;
		SliceNode<E> node = null;
		int offset = 0;
		int last = 0;
		// For children of sizes 3 and 4, index 5 stops at child 1 with offset 3, so the local
		// index becomes 2.
		for (int i = 0; i < getNodeSize(); i++) {
			offset = last;
			node = sliceGet(i);
			if (index < offset) {
				// 未在内容范围内
				return null;
			}
			last = offset + node.size();
			if (index < last) {
				// 在offset内
				found = i;
				break;
			}
		}
		// Here index equals size(), so e is appended to the last child, whose start offset the
		// loop left in offset.
		if (found < 0) {
			if (size() != index) {
				throw new IndexOutOfBoundsException(index + " not in " + size());
			}
			found = m_NodeSize - 1;
		}
		index -= offset;
		SliceNode<E> ret = node.add(index, e);
		// The child could not take the element: split it, insert e into the half best() picks, and
		// store both halves in a copy with one more slot; at sliceMaxSize children the sentinel
		// goes up to the caller instead.
		if (SliceEmpty.needExpand() == ret) {
			if (m_NodeSize >= sliceMaxSize()) {
				// !长度越界，另需要上下商榷
				return SliceEmpty.needExpand();
			}
			SliceNodes<E> cow = instance(m_Size + 1, m_NodeSize + 1);
			SplitNode<E> slitting = node.split(index);
			SliceNode<E> p1, p2;
			if (slitting.best(index) == slitting.page1) {
				p1 = slitting.page1.add(index, e);
				p2 = slitting.page2;
			} else {
				p1 = slitting.page1;
				// Page2 positions begin after page1's elements, so the local index is shifted by
				// page1's size.
				p2 = slitting.page2.add(index - slitting.page1.size(), e);
			}
			replaceOnCopy(cow, found, p1, p2);
			cow.barrier();
			return cow;
		}
		node = ret;
		SliceNodes<E> cow = instance(m_Size + 1, m_NodeSize);
		setOnCopy(cow, found, node);
		cow.barrier();
		return cow;
	}

	@Override
	public SliceNode<E> remove(int index, int count) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException(index + " over " + size());
		}
		long found = indexOf(index);
		if (found < 0) {
			throw new IndexOutOfBoundsException(index + " not in " + size());
		}
		if (count + index > size()) {
			throw new IndexOutOfBoundsException((count + index) + " over size[" + size() + "]");
		}
		if (count < 1) {
			throw new IllegalArgumentException("count不能小于1：" + count);
		}
		if (size() == count) {
			return SliceEmpty.empty();
		}
		int nodeBegin = getNodeIndex(found);
		SliceNode<E> first = sliceGet(nodeBegin);
		int offsetFirst = getOffset(found);
		// If removing one element empties its child, that child is dropped, and a node left with a
		// single child returns that child in its place.
		if (1 == count) {
			first = first.remove(index - offsetFirst, count);
			if (0 == first.size()) {
				if (2 == m_NodeSize) {
					return sliceGet(nodeBegin == 0 ? 1 : 0);
				}
				SliceNodes<E> cow = instance(m_Size - 1, m_NodeSize - 1);
				removeOnCopy(cow, nodeBegin);
				return cow;
			}
			SliceNodes<E> cow = instance(m_Size - 1, m_NodeSize);
			setOnCopy(cow, nodeBegin, first);
			cow.barrier();
			return cow;
		}
		int end = index + count;
		long foundEnd = indexOf(end - 1);
		if (foundEnd < 0) {
			throw new IndexOutOfBoundsException(
					(index + count - 1) + " unexpected not found[" + size() + "]");
		}
		int nodeEnd = getNodeIndex(foundEnd);
		int size = size() - count;
		// The copy gets room for the untouched children plus the first and last ones; resetting
		// m_NodeSize below cuts off any slots left unwritten.
		int nodes = m_NodeSize - (nodeEnd - nodeBegin);
		SliceNodes<E> cow = instance(size, nodes + 1);
		nodes = 0;
		for (int i = 0; i < nodeBegin; i++) {
			cow.sliceSet(nodes++, sliceGet(i));
		}
		// The first child is kept, trimmed, unless the range starts at its start and covers all of
		// it. Children 3, 4, 5 with remove(2, 7) trim child 0 to 2 elements, drop child 1 and take
		// 2 from child 2, leaving 5 elements in 2 children.
		if (offsetFirst != index || count < first.size()) {
			index -= offsetFirst;
			if (index + count > first.size()) {
				int trim = first.size() - index;
				first = first.remove(index, trim);
			} else {
				first = first.remove(index, count);
			}
			cow.sliceSet(nodes++, first);
		}
		if (nodeEnd > nodeBegin) {
			int offsetLast = getOffset(foundEnd);
			// This is the number of the last child's elements that fall inside the range; the
			// child is dropped when all of them are removed.
			count = end - offsetLast;
			if (count > 0) {
				SliceNode<E> last = sliceGet(nodeEnd);
				if (count != last.size()) {
					last = last.remove(0, count);
					cow.sliceSet(nodes++, last);
				}
			}
		}
		for (int i = nodeEnd + 1; i < m_NodeSize; i++) {
			cow.sliceSet(nodes++, sliceGet(i));
		}
		cow.m_NodeSize = nodes;
		// A single surviving child is returned instead of a one-child node.
		if (1 == cow.getNodeSize()) {
			return cow.sliceGet(0);
		}
		cow.barrier();
		return cow;
	}

	@Override
	public SliceNode<E> set(int index, E e) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException(index + " over " + size());
		}
		long found = indexOf(index);
		if (found < 0) {
			throw new IndexOutOfBoundsException(index + " not in " + size());
		}
		int offset = getOffset(found);
		int pos = getNodeIndex(found);
		SliceNode<E> node = sliceGet(pos);
		node = node.set(index - offset, e);
		SliceNodes<E> cow = instance(m_Size, m_NodeSize);
		setOnCopy(cow, pos, node);
		cow.barrier();
		return cow;
	}

	@Override
	public boolean isFull() {
		// The node is full only if it has sliceMaxSize children and each of them is full.
		if (getNodeSize() != sliceMaxSize()) {
			return false;
		}
		for (int i = getNodeSize() - 1; i >= 0; i--) {
			SliceNode<E> node = sliceGet(i);
			if (!node.isFull()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public SplitNode<E> split(int index) {
		// Appending past the end of a node that has the most children keeps this node as page1 and
		// makes page2 an empty leaf raised to the same height.
		if (m_NodeSize >= sliceMaxSize() && index >= size()) {
			SliceNode<E> page2 = SliceEmpty.empty();
			page2 = balance(page2);
			return new SplitNode<>(this, page2);
		}
		long found = indexOf(index);
		if (found < 0) {
			throw new IndexOutOfBoundsException(index + " not in " + size());
		}
		int pos = getNodeIndex(found);
		// calcSplitPosition picks the cut from the child holding index; both pages start with size
		// 0, so size() sums their children when first called.
		pos = calcSplitPosition(pos, m_NodeSize);
		SliceNodes<E> page1 = instance(0, pos);
		copyTo(page1, 0, 0, pos);
		SliceNodes<E> page2 = instance(0, m_NodeSize - pos);
		copyTo(page2, pos, 0, getNodeSize() - pos);
		page1.barrier();
		page2.barrier();
		return new SplitNode<>(page1, page2);
	}

	/**
	 * Wraps node in one-child SliceNodes until its getNodeHeight(0) reaches this node's height, so
	 * siblings sit at equal depth.
	 */
	private SliceNode<E> balance(SliceNode<E> node) {
		int height = getNodeHeight(0);
		for (int i = node.getNodeHeight(0); i < height; i++) {
			SliceNodes<E> nodes = instance(0, 1);
			nodes.sliceSet(0, node);
			node = nodes;
		}
		return node;
	}

	public static <E> SliceNode<E> expand(SliceNode<E> node, int index, E e) {
		// Appending to an inner node builds a two-child root from the old node and a one-element
		// leaf raised by balance. Otherwise node is wrapped in a one-child node and add runs on
		// that wrapper, where a child that cannot take e gets split.
		if (node.size() == index && node instanceof SliceNodes) {
			SliceNodes<E> nodes = (SliceNodes<E>) node;
			SliceNodes<E> cow = instance(node.size() + 1, 2);
			cow.sliceSet(0, nodes);
			node = SliceEmpty.empty();
			node = node.add(0, e);
			node = nodes.balance(node);
			cow.sliceSet(1, node);
			cow.barrier();
			return cow;
		}
		SliceNodes<E> cow = instance(node.size(), 1);
		cow.sliceSet(0, node);
		node = cow.add(index, e);
		return node;
	}

	@Override
	public String toString() {
		// Formats as [size;nodeCount;height].
		return new StringBuilder("[").append(size()).append(";").append(getNodeCount()).append(";")
				.append(getNodeHeight(0)).append("]").toString();
	}

	@Override
	protected int sliceSize() {
		return m_NodeSize;
	}

	@Override
	public SliceNode<E> sub(int fromIndex, int toIndex) {
		// When the range covers the whole node, this node is shared instead of copied.
		if (fromIndex == 0 && toIndex == size()) {
			return this;
		}
		long foundFrom = indexOf(fromIndex);
		if (foundFrom < 0) {
			throw new IndexOutOfBoundsException(fromIndex + " not in " + size());
		}
		long foundTo = indexOf(toIndex - 1);
		if (foundTo < 0) {
			throw new IndexOutOfBoundsException(toIndex + " not in " + size());
		}
		int nodeFrom = getNodeIndex(foundFrom);
		int nodeTo = getNodeIndex(foundTo);
		SliceNode<E> first = sliceGet(nodeFrom);
		int offsetFirst = getOffset(foundFrom);
		if (nodeFrom == nodeTo) {
			// 在一个内部节点之内
			return first.sub(fromIndex - offsetFirst, toIndex - offsetFirst);
		}
		// A range that spans several children is copied as a trimmed first child, whole middle
		// children and a trimmed last child; children 3, 4, 5 with sub(2, 9) give sizes 1, 4 and
		// 2, totalling 7.
		int size = (toIndex - fromIndex);
		SliceNodes<E> cow = instance(size, nodeTo - nodeFrom + 1);
		if (offsetFirst == fromIndex) {
			cow.sliceSet(0, first);
		} else {
			first = first.sub(fromIndex - offsetFirst, first.size());
			cow.sliceSet(0, first);
		}
		final int end = cow.m_NodeSize - 1;
		for (int begin = 1; begin < end; begin++) {
			cow.sliceSet(begin, sliceGet(begin + nodeFrom));
		}
		SliceNode<E> last = sliceGet(nodeTo);
		int offsetLast = getOffset(foundTo);
		// The last child is kept whole when toIndex reaches its end.
		if (toIndex == last.size() + offsetLast) {
			cow.sliceSet(end, last);
		} else {
			last = last.sub(0, toIndex - offsetLast);
			cow.sliceSet(end, last);
		}
		cow.barrier();
		return cow;
	}

	/**
	 * The copies in this class are made here; passing size 0 leaves the element count to be summed
	 * later by size().
	 */
	static public <E> SliceNodes<E> instance(int size, int nodeSize) {
		return new SliceNodes<>(size, nodeSize);
	}
}
