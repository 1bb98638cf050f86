package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Session;

/**
 * Generic constraint an update must satisfy to be applied.
 */
public interface UpdateConstraint {

    /**
     * Logically AND this constraint with another constraint.
     *
     * @param other constraint to AND
     * @return a constraint which is the AND of this constraint and another
     */
    UpdateConstraint and(UpdateConstraint other);

    /**
     * Logically OR this constraint with another constraint.
     *
     * @param other constraint to OR
     * @return a constraint which is the OR of this constraint and another
     */
    UpdateConstraint or(UpdateConstraint other);

    /**
     * Comparison operator.
     */
    enum Operator {
        /**
         * IS is the default used by Factory.value(Object); the others are ordered comparisons
         * whose meaning for each value type is decided by the implementation.
         */
        IS, EQ, NE, GT, GE, LT, LE
    }

    /**
     * Factory for update constraints.
     */
    interface Factory {

        /**
         * Create a constraint requiring a session lock.
         *
         * @param lock lock
         * @return a locked topic constraint
         */
        UpdateConstraint locked(Session.SessionLock lock);

        /**
         * Create a value constraint using the {@link Operator#IS} operator.
         *
         * @param value value the current value of a topic must match for this constraint to be satisfied
         * @return a value constraint
         * @throws IllegalArgumentException if the value cannot be used in a valid constraint
         */
        default UpdateConstraint value(Object value) throws IllegalArgumentException {
            // Shortcut for an IS constraint, so value(x) and value(Operator.IS, x) behave the
            // same.
            return value(Operator.IS, value);
        }

        /**
         * Create a value constraint.
         *
         * @param op operator
         * @param value value the current value of a topic must match for this constraint to be satisfied
         * @return a value constraint
         */
        UpdateConstraint value(Operator op, Object value);

        /**
         * Create a no value constraint.
         *
         * @return a no value constraint
         */
        UpdateConstraint noValue();

        /**
         * Create a no topic constraint.
         *
         * @return a no topic constraint
         */
        UpdateConstraint noTopic();

        /**
         * Create a JSON partial value constraint.
         *
         * @return an empty partial JSON constraint
         */
        PartialJSON jsonValue();
    }

    /**
     * A partial JSON value constraint.
     */
    interface PartialJSON extends UpdateConstraint {

        /**
         * Specify a constraint on a value in a JSON topic at a given path.
         *
         * @param path JSON path
         * @param type value type
         * @param value value
         * @return a partial constraint enforcing the given constraints
         * @param <V> type of the value
         * @deprecated replaced by {@link #with(String, Operator, Object)}
         */
        @Deprecated
        <V> PartialJSON with(String path, Class<V> type, V value);

        /**
         * Specify a constraint on a value in a JSON topic at a given path.
         *
         * @param path JSON path
         * @param oper operator
         * @param value value
         * @return a partial constraint enforcing the given constraints
         */
        PartialJSON with(String path, Operator oper, Object value);

        /**
         * Specify a constraint that there is no value at a given path.
         *
         * @param path JSON path
         * @return a partial constraint enforcing the given constraints
         */
        PartialJSON without(String path);
    }
}
