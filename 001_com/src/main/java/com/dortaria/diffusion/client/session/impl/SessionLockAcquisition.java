package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents an acquisition of a lock by a session. It equals another instance if they have the same lock name,
 * sequence and scope.
 */
@ThreadSafe
public final class SessionLockAcquisition implements Journable {
    /**
     * The fields are final and set only in the constructor. A null name or scope makes hashCode
     * and equals throw.
     */
    private final String lockName;
    private final long sequence;
    private final Session.SessionLockScope scope;

    /**
     * Constructor.
     *
     * @param lockName lock name
     * @param sequence acquisition sequence for this lock
     * @param scope lock scope
     */
    public SessionLockAcquisition(String lockName, long sequence, Session.SessionLockScope scope) {
        this.lockName = lockName;
        this.sequence = sequence;
        this.scope = scope;
    }

    /**
     * @return the lock name
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * @return sequence identifying the acquisition
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * @return scope of this acquisition
     */
    public Session.SessionLockScope getScope() {
        return scope;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so instances that are equal hash alike.
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(sequence);
        result = 31 * result + scope.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionLockAcquisition)) {
            return false;
        }
        SessionLockAcquisition other = (SessionLockAcquisition) o;
        // Scopes are compared by identity, which holds for enum constants.
        return sequence == other.sequence &&
            scope == other.scope &&
            lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        return "SessionLockAcquisition[" + lockName + ", " + sequence + ", " + scope + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The map is read-only, so the journal cannot change it. The sequence is boxed as a Long.
        final Map<String, Object> context = new HashMap<>(3);
        context.put("lock", lockName);
        context.put("sequence", sequence);
        context.put("scope", scope);
        return Collections.unmodifiableMap(context);
    }
}
