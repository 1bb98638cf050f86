package com.dortaria.diffusion.constraints;

import net.jcip.annotations.Immutable;

/**
 * Specify that the resulting constraint should only apply when the topic does
 * not exist.
 *
 */
@Immutable
public final class NoTopic extends NoValueConstraint {
    /**
     * One shared instance behind a private constructor, so every NoTopic is the same object and
     * Constraint.and rejects anding it with itself.
     */
    private static final NoTopic INSTANCE = new NoTopic();

    private NoTopic() {
        super(Constraint.NO_TOPIC);
    }

    @Override
    public String toString() {
        return "NoTopic";
    }

    /**
     * Factory instance.
     */
    public static NoTopic get() {
        return INSTANCE;
    }
}
