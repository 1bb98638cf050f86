package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;
import com.dortaria.diffusion.journal.Journable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Represents a request to acquire a lock. It equals another instance if they have the same lock name,
 * requestID, and scope.
 */
@Immutable
public final class SessionLockRequest implements Journable {
    /**
     * These fields are final. The lock name and scope must be non-null for hashCode and equals to
     * work.
     */
    private final String lockName;
    private final long requestId;
    private final Session.SessionLockScope scope;

    /**
     * Constructor.
     *
     * @param lockName lock name
     * @param requestId requestId for the request
     * @param scope lock scope
     */
    public SessionLockRequest(String lockName, long requestId, Session.SessionLockScope scope) {
        this.lockName = lockName;
        this.requestId = requestId;
        this.scope = scope;
    }

    /**
     * @return the lock name
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * @return requestId identifying the request
     */
    public long getRequestId() {
        return requestId;
    }

    /**
     * @return scope of this request.
     */
    public Session.SessionLockScope getScope() {
        return scope;
    }

    @Override
    public int hashCode() {
        // The hash combines the same fields as equals, in the same order, with the usual
        // multiplier of 31.
        int result = lockName.hashCode();
        result = 31 * result + Java7.longHashCode(requestId);
        result = 31 * result + scope.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionLockRequest)) {
            return false;
        }
        SessionLockRequest other = (SessionLockRequest) o;
        // Two requests with the same name and scope but a different requestId are distinct.
        return requestId == other.requestId &&
            scope == other.scope &&
            lockName.equals(other.lockName);
    }

    @Override
    public String toString() {
        return "SessionLockRequest[" + lockName + "," + requestId + ", " + scope + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // This returns an unmodifiable view of a fresh map. The requestId is boxed as a Long.
        final Map<String, Object> context = new HashMap<>(3);
        context.put("lock", lockName);
        context.put("requestId", requestId);
        context.put("scope", scope);
        return Collections.unmodifiableMap(context);
    }
}
