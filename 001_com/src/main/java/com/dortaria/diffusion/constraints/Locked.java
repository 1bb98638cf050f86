/*
 * Constraint that requires a named session lock, identified by its name and sequence number.
 * Equality covers both fields, so two instances for the same lock acquisition compare equal and
 * hash alike.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * Single condition that is evaluated against the session holding a named
 * session lock.
 *
 */
@Immutable
public final class Locked extends SimpleConstraint {

    private final String lockName;
    private final long sequence;

    /**
     * Copies the name and sequence out of the lock, so the constraint does not keep the lock
     * object itself.
     */
    Locked(Session.SessionLock lock) {
        this(lock.getName(), lock.getSequence());
    }

    /**
     * Constructor
     *
     * @param lockName the lock name.
     * @param sequence the lock sequence number.
     */
    public Locked(String lockName, long sequence) {
        super(Constraint.LOCKED);
        this.lockName = lockName;
        this.sequence = sequence;
    }

    public String getLockName() {
        return lockName;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "Locked[" + lockName + ", " + sequence + ']';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Locked locked = (Locked) o;
        // Both fields must match, so the same lock name with another sequence is a different
        // constraint.
        return lockName.equals(locked.lockName) && (sequence == locked.sequence);
    }

    @Override
    public int hashCode() {
        int result = lockName.hashCode();
        // Combines the name hash and the sequence hash with the usual multiplier of 31, using the
        // same fields as equals.
        result = 31 * result + Java7.longHashCode(sequence);
        return result;
    }
}
