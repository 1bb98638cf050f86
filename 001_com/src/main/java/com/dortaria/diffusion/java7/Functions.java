package com.dortaria.diffusion.java7;

import java.util.function.Function;

/**
 * Function helpers.
 */
public final class Functions {

    private Functions() {
        // Prevent instances
    }

    /**
     * The identity function; useful to widen the result type of a future, as in
     * {@code future.thenApply(Functions.identity())}.
     *
     * @param <T> the value type
     * @return a function that returns its argument
     */
    public static <T> Function<T, T> identity() {
        // Each call returns a new lambda; the value passes through unchanged and only its static
        // type widens.
        return t -> t;
    }
}
