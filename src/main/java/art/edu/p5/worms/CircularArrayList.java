package art.edu.p5.worms;

import java.util.AbstractList;

/**
 * A list of fixed capacity kept as a ring: index 0 is the oldest element and add() appends at the
 * newest end.
 */
public class CircularArrayList<E> extends AbstractList<E> {

	private final Object[] ring;
	private int head = 0;
	private int size = 0;

	public CircularArrayList(int capacity) {
		ring = new Object[capacity];
	}

	public int capacity() {
		return ring.length;
	}

	public int size() {
		return size;
	}

	@SuppressWarnings("unchecked")
	public E get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
		return (E) ring[(head + index) % ring.length];
	}

	public boolean add(E element) {
		if (size == ring.length) {
			throw new IllegalStateException("list is full");
		}
		ring[(head + size) % ring.length] = element;
		size++;
		return true;
	}

	public E remove(int index) {
		E removed = get(index);
		// The older elements move up one place, so removing the oldest only advances the head.
		for (int i = index; i > 0; i--) {
			ring[(head + i) % ring.length] = ring[(head + i - 1) % ring.length];
		}
		ring[head] = null;
		head = (head + 1) % ring.length;
		size--;
		return removed;
	}
}
