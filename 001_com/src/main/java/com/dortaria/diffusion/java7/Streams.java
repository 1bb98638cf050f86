package com.dortaria.diffusion.java7;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class Streams {

    private Streams() {
        // Prevent instances
    }

    /**
     * @param collection the collection
     * @param <T> the element type
     * @return a sequential stream of the elements of the collection
     */
    public static <T> Stream<T> stream(Collection<? extends T> collection) {
        // The unchecked cast only widens each element's static type from a subtype of T to T;
        // elements are unchanged.
        return collection.stream().map(t -> (T) t);
    }

    /**
     * @param value the value
     * @param <T> the value type
     * @return a stream of the single value
     */
    public static <T> Stream<T> streamOf(T value) {
        return Stream.of(value);
    }
}
