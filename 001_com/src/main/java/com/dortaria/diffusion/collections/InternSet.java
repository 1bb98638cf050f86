package com.dortaria.diffusion.collections;

/**
 * Maps equal values to one canonical instance.
 *
 * @param <E> the value type
 */
public interface InternSet<E> {

    /**
     * Get the canonical instance of a value, making the value canonical if no equal value is
     * held.
     *
     * @param e the value
     * @return the canonical instance equal to {@code e}, or null if {@code e} is null
     */
    E intern(E e);
}
