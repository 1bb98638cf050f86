/*
 * Tracks the session locks this client holds and keeps their owned flags in step with the session
 * state. lock asks the server for a named lock, and handleAcquisistion records the granted lock in
 * a map keyed by name, under that map's monitor. unlock sends a release and removes the map entry.
 * A state listener installed in the constructor releases locks on connection loss and on close. On
 * RECOVERING_RECONNECT, locks scoped UNLOCK_ON_CONNECTION_LOSS are released at once, and a
 * conversation is opened whose discard releases all the rest. On CONNECTED_ACTIVE, that
 * conversation is answered so the remaining locks are kept.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Client-side management of session locks.
 */
@ThreadSafe
public final class ClientSessionLocksImpl implements ClientSessionLocks {

    private final ServiceReference<SessionLockRequest, SessionLockAcquisition> acquireLock;
    private final ServiceReference<SessionLockRequestCancellation, Void> cancelLockRequest;
    private final ServiceReference<SessionLockAcquisition, Boolean> releaseLock;
    /**
     * Content guarded by locks.
     */
    @GuardedBy("Content guarded by locks")
    private final Map<String, SessionLockImpl> locks = new HashMap<>();
    /**
     * Each lock call takes the next id, starting at 0, so a cancellation can name the exact
     * request it refers to.
     */
    private final AtomicLong nextRequestId = new AtomicLong();
    /**
     * Holds the reconnection-watch conversation between RECOVERING_RECONNECT and CONNECTED_ACTIVE,
     * and is null otherwise. The field is volatile because the state listener writes it.
     */
    private volatile ConversationId failoverDetectionCid = null;

    /**
     * Constructor.
     *
     * @param internalSession the internal session
     */
    public ClientSessionLocksImpl(InternalSession internalSession) {
        final ServiceLocator serviceLocator = internalSession.getServiceLocator();

        this.acquireLock =
            serviceLocator.obtainService(CommonServices.ACQUIRE_SESSION_LOCK);
        this.cancelLockRequest =
            serviceLocator.obtainService(CommonServices.CANCEL_ACQUIRE_SESSION_LOCK);
        this.releaseLock =
            serviceLocator.obtainService(CommonServices.RELEASE_SESSION_LOCK);

        // listen for connection loss and reconnections
        // At reconnection detection, release locks where scope
        // is UNLOCK_ON_CONNECTION_LOSS
        internalSession.addListener(
            (session, oldState, newState) -> {
                if (newState == Session.State.RECOVERING_RECONNECT) {
                    // Release all locks with scope == UNLOCK_ON_CONNECTION_LOSS
                    synchronized (locks) {
                        for (SessionLockImpl lock : locks.values()) {
                            if (lock.getScope() == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                                // Only the flag is cleared and the entry stays in the map. A later
                                // lock call for this name still finds it not owned, sends a fresh
                                // request, and handleAcquisistion replaces the entry if the
                                // sequence differs.
                                lock.setReleased();
                            }
                        }
                    }

                    // Remaining locks are released if this conversation is discarded
                    // before the session becomes active again.
                    failoverDetectionCid =
                        internalSession
                            .getConversations()
                            .newConversation(new ResponseHandler() {

                                @Override
                                public boolean onResponse(ConversationId id, Object response) {
                                    // If any message is received, detach
                                    return true;
                                }

                                // If this conversation is discarded before the session is active
                                // again, every remaining lock is marked released and the map is
                                // emptied.
                                @Override
                                public void onDiscard(ConversationId id, Throwable reason) {
                                    // Release all remaining locks
                                    releaseAllLocks();
                                }
                            });
                } else if (newState == Session.State.CONNECTED_ACTIVE) {
                    // Detach from the failover detection conversation so that
                    // the remaining locks are kept
                    if (failoverDetectionCid != null) {
                        // Responding with null reaches onResponse, whose true return ends the
                        // conversation instead of discarding it. As a result, onDiscard does not
                        // release the locks that survived the loop above.
                        internalSession.getConversations().respondIfPresent(failoverDetectionCid, null);
                        // Clearing the field makes a later CONNECTED_ACTIVE with no reconnection
                        // in between do nothing.
                        failoverDetectionCid = null;
                    }
                } else if (newState.isClosed()) {
                    // On close, all locks are released
                    releaseAllLocks();
                }
            });
    }

    //
    // Private life cycle methods
    //

    private void releaseAllLocks() {
        // Used for both conversation discard and session close. Every lock is marked not owned and
        // the map is emptied under the same monitor that lock and unlock use.
        synchronized (locks) {
            for (SessionLockImpl lock : locks.values()) {
                lock.setReleased();
            }
            locks.clear();
        }
    }

    @Override
    public CompletableFuture<Session.SessionLock> lock(String lockName, Session.SessionLockScope scope) {
        final Session.SessionLock existingLock;
        synchronized (locks) {
            // Only the lookup holds the monitor. An owned lock is returned as it is, without
            // contacting the server, so repeated calls for one held name return the same instance.
            existingLock = locks.get(lockName);
        }
        if (existingLock != null && existingLock.isOwned()) {
            return CompletableFuture.completedFuture(existingLock);
        }

        // For example, the first call sends request id 0 and the next sends id 1, whatever the
        // lock names are.
        final long requestId = nextRequestId.getAndIncrement();
        final CompletableFuture<Session.SessionLock> result = new WaitProtectedCompletableFuture<>();
        acquireLock.sendCommand(new SessionLockRequest(lockName, requestId, scope))
            .whenComplete(
                (acquisition, e) -> {
                    if (acquisition != null) {
                        final Session.SessionLock newLock = handleAcquisistion(lockName, acquisition);
                        // complete returns false if the caller already cancelled or failed result.
                        // The lock just granted is then unlocked at once so that no lock is held
                        // with nobody to release it.
                        if (!result.complete(newLock)) {
                            // Request was cancelled/failed
                            newLock.unlock();
                        }
                    } else {
                        result.completeExceptionally(e);
                    }
                });

        // This runs on any completion but acts only on cancellation. It then tells the server to
        // drop the pending request identified by name and request id.
        result.whenComplete(
            (ignoredResult, ignoredExcepton) -> {
                if (result.isCancelled()) {
                    cancelLockRequest.sendCommand(new SessionLockRequestCancellation(lockName, requestId));
                }
            });

        return result;
    }

    /**
     * The sequence decides whether an entry is reused. If the map holds sequence 5 for a name, an
     * acquisition with sequence 5 returns that same instance, while sequence 6 marks the old one
     * released and stores a new one.
     */
    private Session.SessionLock handleAcquisistion(String lockName, SessionLockAcquisition acquisition) {
        // Handle lock response
        synchronized (locks) {
            final SessionLockImpl old = locks.get(lockName);
            final SessionLockImpl sessionLock;
            if (old != null) {
                if (old.getSequence() != acquisition.getSequence()) {
                    // The old instance is being replaced by a new one
                    old.setReleased();
                    sessionLock = new SessionLockImpl(acquisition);
                    locks.put(lockName, sessionLock);
                } else {
                    // use the existing instance
                    sessionLock = old;
                }
            } else {
                // store the new instance
                sessionLock = new SessionLockImpl(acquisition);
                locks.put(lockName, sessionLock);
            }
            return sessionLock;
        }
    }

    /**
     * This is an inner class so that unlock can reach releaseLock and the shared map.
     */
    private final class SessionLockImpl implements Session.SessionLock {
        private final SessionLockAcquisition acquisition;
        /**
         * Instances are created only after the server grants the lock, so they start owned.
         */
        private final AtomicBoolean owned = new AtomicBoolean(true);

        SessionLockImpl(SessionLockAcquisition acquisition) {
            this.acquisition = acquisition;
        }

        @Override
        public String getName() {
            return acquisition.getLockName();
        }

        @Override
        public long getSequence() {
            return acquisition.getSequence();
        }

        @Override
        public boolean isOwned() {
            return owned.get();
        }

        @Override
        public Session.SessionLockScope getScope() {
            return acquisition.getScope();
        }

        @Override
        public CompletableFuture<Boolean> unlock() {
            // compareAndSet lets only the first unlock send a release. Later calls, and calls
            // after setReleased, return a completed false without contacting the server.
            if (owned.compareAndSet(true, false)) {
                return releaseLock.sendCommand(acquisition)
                    .whenComplete(
                        (r, e) -> {
                            // This runs whether the release succeeded or failed. The entry is
                            // removed only if it still maps to this instance, because
                            // handleAcquisistion may have replaced it with a newer lock.
                            synchronized (locks) {
                                final String name = acquisition.getLockName();
                                if (locks.get(name) == this) {
                                    locks.remove(name);
                                }
                            }
                        });
            } else {
                return CompletableFuture.completedFuture(false);
            }
        }

        void setReleased() {
            owned.set(false);
        }

        @Override
        public int hashCode() {
            // Equality and hash depend only on the acquisition, so the owned flag plays no part in
            // them.
            return acquisition.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SessionLockImpl)) {
                return false;
            }
            final SessionLockImpl other = (SessionLockImpl) o;
            return acquisition.equals(other.acquisition);
        }

        @Override
        public String toString() {
            return "SessionLock[name=" + getName()
                + ", sequence=" + getSequence()
                + ", scope=" + getScope()
                + ", owned=" + isOwned()
                + "]";
        }
    }
}
