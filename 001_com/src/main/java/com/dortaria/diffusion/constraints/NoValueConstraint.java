package com.dortaria.diffusion.constraints;

/**
 * Base class for constraints that do not forward 'and', but support 'or'.
 *
 */
abstract class NoValueConstraint extends TopicConstraint {

    /**
     * Constructor.
     *
     * @param id
     *            the constraint id.
     */
    NoValueConstraint(byte id) {
        super(id);
    }

    /**
     * An 'and' is blocked when the other constraint is a topic constraint, or
     * a compound constraint that is itself blocked for this constraint.
     */
    @Override
    final boolean andBlockedFor(final Constraint other) {
        // For a Conjunction the delegated check blocks only when it already contains a NoValue or
        // NoTopic, because this is a TopicConstraint.
        return other instanceof TopicConstraint
                || other instanceof CompoundConstraint
                && other.andBlockedFor(this);
    }
}
