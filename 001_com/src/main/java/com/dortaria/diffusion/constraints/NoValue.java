package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * Specify that the resulting constraint should only apply when the topic does
 * not exist or the topic exists but is not a value topic.
 *
 */
@Immutable
public final class NoValue extends NoValueConstraint {
    /**
     * One shared instance behind a private constructor, so every NoValue is the same object and
     * Constraint.and rejects anding it with itself.
     */
    private static final NoValue INSTANCE = new NoValue();

    private NoValue() {
        super(Constraint.NO_VALUE);
    }

    @Override
    public String toString() {
        return "NoValue";
    }

    /**
     * Factory instance.
     */
    public static NoValue get() {
        return INSTANCE;
    }
}
