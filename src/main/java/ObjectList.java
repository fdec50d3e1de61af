/*
 * Growable object array that is also its own Enumeration, so it has just one cursor. Each call to
 * elements() resets that cursor, contains included, so iterations cannot be nested. Enumeration
 * stops at the first null slot, and remove and removeAt compact the array so that no gaps are left
 * before the end.
 */
import java.util.Enumeration;

public final class ObjectList implements Enumeration {
	private Object[] items;
	private int size = 0;
	private int cursor;

	public ObjectList(final int size) {
		items = new Object[size];
	}

	public ObjectList() {
		items = new Object[5];
	}

	public final Object[] getItems() {
		return items;
	}

	/**
	 * When full, capacity doubles, so the sixth add to a default list grows it from 5 to 10 slots.
	 */
	public final void add(final Object a) {
		if (size >= items.length) {
			final Object[] newItems = new Object[items.length * 2];
			final int len = items.length;
			for (int i = 0; i < len; i++) {
				newItems[i] = items[i];
			}
			items = newItems;
		}
		items[size] = a;
		size++;
	}

	/**
	 * Writes the slot directly without changing size, so setting null leaves a gap that ends any
	 * enumeration there.
	 */
	public final void set(final Object a, final int index) {
		items[index] = a;
	}

	public final Object get(final int index) {
		return items[index];
	}

	/**
	 * Only the first equal item is removed; compaction is skipped when it sat in the last slot,
	 * since nothing follows it.
	 */
	public final void remove(final Object a) {
		final int len = items.length;
		for (int i = 0; i < len; i++) {
			if (items[i] != null && items[i].equals(a)) {
				items[i] = null;
				if (i != items.length - 1) {
					compact();
				}
				size--;
				return;
			}
		}
	}

	/**
	 * Copies the non-null items forward into a new array of the same capacity, keeping their
	 * order.
	 */
	private final void compact() {
		int trail = 0;
		final Object[] newItems = new Object[items.length];
		final int len = items.length;
		for (int i = 0; i < len; i++) {
			if (items[i] != null) {
				newItems[trail] = items[i];
				trail++;
			}
		}
		items = newItems;
	}

	public final Object first() {
		return items[0];
	}

	public final void clear() {
		final int len = items.length;
		for (int i = 0; i < len; i++) {
			items[i] = null;
		}
		size = 0;
	}

	public final void removeAt(final int index) {
		items[index] = null;
		size--;
		compact();
	}

	public final Enumeration elements() {
		cursor = 0;
		return this;
	}

	public final boolean contains(final Object obj) {

		Enumeration elements = elements();

		while (elements.hasMoreElements()) {

			if (!elements.nextElement().equals(obj))
				continue;
			return true;

		}

		return false;

	}

	public final int size() {
		return size;
	}

	/**
	 * The cursor stops at capacity or at the first null slot, whichever comes first.
	 */
	public final boolean hasMoreElements() {
		if (cursor >= items.length || items[cursor] == null) {
			return false;
		}
		return true;
	}

	public final Object nextElement() {
		return items[cursor++];
	}

}
