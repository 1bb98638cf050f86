package com.dortaria.diffusion.utils.tuple;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Two values.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
@Immutable
public final class Pair<F, S> {

    private final F first;
    private final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Create a pair.
     *
     * @param first the first value
     * @param second the second value
     * @param <F> the type of the first value
     * @param <S> the type of the second value
     * @return the pair
     */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    /**
     * @return the first value
     */
    public F getFirst() {
        return first;
    }

    /**
     * @return the second value
     */
    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are erased, so pairs holding equal values are equal whatever types they
        // were declared with. A null value on either side is allowed.
        if (!(o instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // This matches equals, because a null value hashes to 0. Example: hashes 1 and 2 give 1 *
        // 31 + 2 = 33. The pair is only as immutable as the values it holds.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
