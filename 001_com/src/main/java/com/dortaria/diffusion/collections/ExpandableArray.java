package com.dortaria.diffusion.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * Array of objects that only grows.
 * <P>
 * Use with objects numbered incrementally from 0.
 *
 * @param <E> the type.
 */
@NotThreadSafe
public final class ExpandableArray<E> implements Iterable<E> {

    /**
     * Also the default capacity when no size is given; indexes beyond it trigger growth.
     */
    private static final int INITIAL_CAPACITY = 256;

    private Object[] elementData;

    /**
     * Constructor.
     */
    public ExpandableArray() {
        this(INITIAL_CAPACITY);
    }

    /**
     * Constructor.
     *
     * @param initialCapacity to pre-allocate.
     */
    public ExpandableArray(int initialCapacity) {
        elementData = new Object[initialCapacity];
    }

    /**
     * Grow as necessary.
     *
     * @param minCapacity desired capacity.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elementData.length;
        // Written as a difference so an overflowed minCapacity is not mistaken for a small one.
        if (minCapacity - oldCapacity > 0) {
            grow(minCapacity, oldCapacity);
        }
    }

    private void grow(int minCapacity, int oldCapacity) {
        // overflow-conscious code
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        elementData = Arrays.copyOf(elementData, newCapacity);
    }

    /**
     * Set a value into the array, growing as necessary.
     *
     * @param i the position in the array.
     * @param e the value
     */
    public void set(int i, E e) {
        // Grows to reach index i; a negative i causes no growth and the store throws.
        ensureCapacity(i + 1);
        elementData[i] = e;
    }

    /**
     * Set a value into the array, growing as necessary newValue.
     *
     * @param i the position in the array
     * @param newValue the value
     * @return the previous value.
     */
    @SuppressWarnings("unchecked")
    public E getAndSet(int i, E newValue) {
        // An index beyond the array reads as null, then set grows the array before storing.
        final E result = get(i);
        set(i, newValue);
        return result;
    }

    /**
     * Fetch value from array.
     *
     * @param i the position in the array.
     * @return the value, or null if the position is outside the array.
     */
    @SuppressWarnings("unchecked")
    public E get(int i) {
        // Reads outside the array return null rather than throwing, matching an unset slot.
        if ((i < 0) || (i >= elementData.length)) {
            return null;
        }
        return getUnchecked(i);
    }

    /**
     * Access array without overhead of range checking.
     * <P>
     * You MUST use this method only when you have a guarantee the array
     * position is within range.
     *
     * @param i the position in the array.
     * @return the value.
     */
    @SuppressWarnings("unchecked")
    public E getUnchecked(int i) {
        E result = (E) elementData[i];
        return result;
    }

    /**
     * Put, if absent.
     *
     * @param i position in the array.
     * @param supplier of the value.
     * @return the existing value or the new value.
     */
    public E computeIfAbsent(int i, Supplier<? extends E> supplier) {
        // Growing first makes the unchecked read below in range for non-negative i.
        ensureCapacity(i + 1);

        E existing = getUnchecked(i);
        // Null counts as absent, so a supplier returning null is called again next time.
        if (existing != null) {
            return existing;
        }

        E newValue = supplier.get();
        this.elementData[i] = newValue;
        return newValue;
    }

    private int findNext(int old) {
        final int length = elementData.length;
        // Null slots are skipped, so iteration visits only stored values in index order.
        for (int i = old + 1; i < length; i++) {
            if (elementData[i] != null) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // The next non-null index is found ahead of time; -1 means none remain.
            private int next = findNext(-1);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public E next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }

                E result = getUnchecked(next);
                next = findNext(next);
                return result;
            }

            @Override
            public void remove() {
                // Elements cannot be removed through the iterator.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Visit all objects in the array.
     *
     * @param action to perform.
     */
    @Override
    public void forEach(Consumer<? super E> action) {
        for (int i = findNext(-1); i >= 0; i = findNext(i)) {
            action.accept(getUnchecked(i));
        }
    }
}
