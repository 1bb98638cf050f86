package com.dortaria.diffusion.collections;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * An unmodifiable set that keeps the order in which elements were first added. The
 * {@code with} and {@code without} methods return a new set, or this set if nothing changes.
 * Suited to small sets that are read far more often than changed.
 *
 * @param <E> the element type
 */
@Immutable
public final class ImmutableSet<E> extends AbstractSet<E> {

    /**
     * Shared by every method that produces an empty set, including of() with no arguments.
     */
    private static final ImmutableSet<?> EMPTY = new ImmutableSet<>(new Object[0]);

    private final Object[] elements;

    /**
     * The array is kept without copying; callers must pass an array nothing else holds or writes
     * to afterwards.
     */
    private ImmutableSet(Object[] elements) {
        this.elements = elements;
    }

    /**
     * @param <E> the element type
     * @return the empty set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> empty() {
        return (ImmutableSet<E>) EMPTY;
    }

    /**
     * Create a set of the given elements; repeated elements are held once.
     *
     * @param elements the elements
     * @param <E> the element type
     * @return the set
     */
    @SafeVarargs
    public static <E> ImmutableSet<E> of(E... elements) {
        return from(Arrays.asList(elements));
    }

    /**
     * Create a set of the elements of a collection; returns the collection itself if it is
     * already an {@link ImmutableSet}.
     *
     * @param elements the elements
     * @param <E> the element type
     * @return the set
     */
    @SuppressWarnings("unchecked")
    public static <E> ImmutableSet<E> from(Collection<? extends E> elements) {
        // The argument itself is returned, not a copy.
        if (elements instanceof ImmutableSet) {
            return (ImmutableSet<E>) elements;
        }
        if (elements.isEmpty()) {
            return empty();
        }
        // LinkedHashSet drops repeats and keeps first-occurrence order: of(b, a, b) holds [b, a].
        // Null elements are allowed.
        return new ImmutableSet<>(new LinkedHashSet<>(elements).toArray());
    }

    /**
     * @param e the element to add
     * @return a set that also holds {@code e}, or this set if it already does
     */
    public ImmutableSet<E> with(E e) {
        // contains is a linear scan, so each call costs a scan plus a full copy of the array.
        if (contains(e)) {
            return this;
        }
        // The new element goes last, keeping insertion order for iteration.
        final Object[] result = Arrays.copyOf(elements, elements.length + 1);
        result[elements.length] = e;
        return new ImmutableSet<>(result);
    }

    /**
     * @param predicate selects the elements to remove
     * @return a set without the selected elements, or this set if none is selected
     */
    @SuppressWarnings("unchecked")
    public ImmutableSet<E> without(Predicate<? super E> predicate) {
        // Sized for keeping every element, then trimmed to n below.
        final Object[] result = new Object[elements.length];
        int n = 0;
        for (Object e : elements) {
            if (!predicate.test((E) e)) {
                result[n++] = e;
            }
        }
        // Returning this when nothing is removed lets callers detect no change by identity.
        if (n == elements.length) {
            return this;
        }
        // Removing every element gives the shared empty set.
        return n == 0 ? empty() : new ImmutableSet<>(Arrays.copyOf(result, n));
    }

    /**
     * @param predicate selects the element to remove
     * @return a set without the first selected element, or this set if none is selected
     */
    @SuppressWarnings("unchecked")
    public ImmutableSet<E> withoutFirst(Predicate<? super E> predicate) {
        for (int i = 0; i < elements.length; ++i) {
            if (predicate.test((E) elements[i])) {
                if (elements.length == 1) {
                    return empty();
                }
                final Object[] result = new Object[elements.length - 1];
                // Copies the elements before i, then shifts those after i down by one: for 4
                // elements and i = 1, element 0 is copied, then elements 2 and 3 go to positions 1
                // and 2.
                System.arraycopy(elements, 0, result, 0, i);
                System.arraycopy(elements, i + 1, result, i, result.length - i);
                return new ImmutableSet<>(result);
            }
        }
        return this;
    }

    @Override
    public boolean contains(Object o) {
        for (Object e : elements) {
            // Null-aware, matching the null elements that from accepts.
            if (e == null ? o == null : e.equals(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int size() {
        return elements.length;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < elements.length;
            }

            @Override
            @SuppressWarnings("unchecked")
            public E next() {
                // Past the end, the Iterator contract requires NoSuchElementException. remove is
                // not overridden, so the set cannot be changed through its iterator.
                if (next >= elements.length) {
                    throw new NoSuchElementException();
                }
                return (E) elements[next++];
            }
        };
    }
}
