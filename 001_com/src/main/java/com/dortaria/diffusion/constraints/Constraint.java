package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;

/**
 * Base class for all implementations of {@link UpdateConstraint}. All constraints
 * are immutable.
 *
 */
public abstract class Constraint implements UpdateConstraint {
    /**
     * Constant values returned by {@link #getId()} that uniquely identify each
     * constraint.
     */
    public static final byte UNCONSTRAINED = (byte) 0;
    /**
     * These ids are written as the leading type byte by AbstractUpdateConstraintSerialiser, so
     * values must stay unique and unchanged.
     */
    public static final byte CONJUNCTION = (byte) 1;
    public static final byte TOPIC_VALUE = (byte) 2;
    public static final byte NO_VALUE = (byte) 3;
    public static final byte LOCKED = (byte) 4;
    public static final byte NO_TOPIC = (byte) 5;
    public static final byte PARTIAL_JSON = (byte) 6;
    public static final byte DISJUNCTION = (byte) 7;

    private final byte id;

    Constraint(final byte id) {
        this.id = id;
    }

    /**
     * Return a byte value associated to this instances {@link Class}.
     *
     * @return an identifier for this constraint
     */
    public final byte getId() {
        return id;
    }

    /**
     * Only the same instance is rejected, and an equal but distinct one is allowed. The other
     * constraint must be a Constraint, or the cast fails.
     */
    @Override
    public final UpdateConstraint and(final UpdateConstraint other) {
        if (this == other) {
            throw new IllegalArgumentException("Cannot 'and' a constraint with itself");
        }
        if (andBlockedFor((Constraint) other)) {
            throw new IllegalArgumentException("Constraint could not be satisfied");
        }
        return new Conjunction(this, other);
    }

    @Override
    public final UpdateConstraint or(final UpdateConstraint other) {
        if (this == other) {
            throw new IllegalArgumentException("Cannot 'or' a constraint with itself");
        }
        return new Disjunction(this, other);
    }

    /**
     * By default any 'and' is allowed; subclasses override this to refuse combinations that can
     * never be satisfied.
     */
    boolean andBlockedFor(@SuppressWarnings("unused") final Constraint other) {
        return false;
    }

}
