/*
 * Base for constraints built from two operand constraints, which are kept in order and must not be
 * null. Equality needs the same concrete class and equal operands in the same positions, so
 * swapping the operands gives a different constraint.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A constraint combining two others.
 */
@Immutable
public abstract class CompoundConstraint extends Constraint {

    private final UpdateConstraint left;
    private final UpdateConstraint right;

    /**
     * Constructor.
     *
     * @param id the constraint id
     * @param left the left operand
     * @param right the right operand
     */
    CompoundConstraint(byte id, UpdateConstraint left, UpdateConstraint right) {
        super(id);
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
    }

    /**
     * @return the left operand
     */
    public final UpdateConstraint getLeft() {
        return left;
    }

    /**
     * @return the right operand
     */
    public final UpdateConstraint getRight() {
        return right;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing concrete classes keeps two different subclasses with equal operands unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CompoundConstraint other = (CompoundConstraint) o;
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public final int hashCode() {
        // Mixes the id, then the left hash, then the right hash, with multiplier 31; for id 1,
        // left hash 2 and right hash 3 this gives 31 * (31 + 2) + 3 = 1026.
        return 31 * (31 * getId() + left.hashCode()) + right.hashCode();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '[' + left + ", " + right + ']';
    }
}
