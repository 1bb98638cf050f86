package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Message used in the session lock notification stream indicating that a session lock request should be cancelled.
 */
@Immutable
public final class SessionLockRequestCancellation implements Journable {

    private final String lockName;
    private final long requestId;

    /**
     * Constructor.
     *
     * @param lockName the lock name.
     * @param requestId the request id.
     */
    public SessionLockRequestCancellation(String lockName, long requestId) {
        this.lockName = lockName;
        this.requestId = requestId;
    }

    /**
     * @return the lock name being cancelled.
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * @return the lock request id being cancelled.
     */
    public long getRequestId() {
        return requestId;
    }

    @Override
    public int hashCode() {
        // lockName must be non-null here and in equals; the constructor does not check it, so a
        // null name fails with a NullPointerException on first hash or comparison.
        int result = lockName.hashCode();
        // Combines the name hash with the 64-bit request id folded to an int, so two cancellations
        // of different requests on the same lock usually hash apart.
        result = 31 * result + Java7.longHashCode(requestId);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionLockRequestCancellation)) {
            return false;
        }
        SessionLockRequestCancellation other = (SessionLockRequestCancellation) o;
        return requestId == other.requestId && lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        return "SessionLockRequestCancellation[" + lockName + "," + requestId + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Capacity of 2 matches the two entries put below; the map is then wrapped so journal
        // consumers cannot alter it.
        Map<String, Object> context = new HashMap<>(2);
        context.put("lock", lockName);
        // The long request id is autoboxed to a Long in the context map.
        context.put("requestId", requestId);
        return Collections.unmodifiableMap(context);
    }
}
