/*
 * Pairs two update constraints as a logical 'and' under the CONJUNCTION id, and decides when a
 * further 'and' with this conjunction must be refused.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * Conjunction constraint.
 *
 */
@Immutable
public final class Conjunction extends CompoundConstraint {

    /**
     * Construct a new conjunction of the given left and right conditions.
     */
    public Conjunction(
            final UpdateConstraint left,
            final UpdateConstraint right) {
        super(Constraint.CONJUNCTION, left, right);
    }

    /**
     * Refuses an 'and' with a topic constraint if this conjunction already holds a no-value
     * constraint somewhere inside it.
     */
    @Override
    boolean andBlockedFor(final Constraint other) {
        return other instanceof TopicConstraint && hasNoValueConstraint();
    }

    /**
     * Searches only through nested conjunctions, so a no-value constraint inside a disjunction is
     * not found. For example, (NoTopic and A) and B returns true through the left branch.
     */
    private boolean hasNoValueConstraint() {
        final UpdateConstraint left = getLeft();
        final UpdateConstraint right = getRight();
        if (left instanceof NoValueConstraint
                || right instanceof NoValueConstraint) {
            return true;
        }
        return left instanceof Conjunction
                && ((Conjunction) left).hasNoValueConstraint()
                || right instanceof Conjunction
                && ((Conjunction) right).hasNoValueConstraint();
    }
}
