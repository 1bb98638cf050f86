package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

import java.util.concurrent.CompletableFuture;

/**
 * The session locks held or requested by a client session.
 */
public interface ClientSessionLocks {

    /**
     * Acquire a named lock.
     *
     * @param lockName the lock name
     * @param scope the scope of the lock
     * @return the lock, once acquired
     */
    CompletableFuture<Session.SessionLock> lock(String lockName, Session.SessionLockScope scope);
}
