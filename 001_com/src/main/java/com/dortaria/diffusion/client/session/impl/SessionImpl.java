/*
 * Presents an internal session to applications. Identity, state and close go straight to the
 * internal session, while attributes, features and locks are looked up as components of the
 * session's container on each call. Listeners are wrapped in adapters that pass this public
 * session, not the internal one, to the application.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.ClientSessionLocks;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionId;
import org.picocontainer.PicoContainer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The public view of a client session. Its features are the components of the session's
 * container.
 */
@ThreadSafe
public final class SessionImpl implements Session {

    private final PicoContainer sessionDependencies;
    private final InternalSession internalSession;
    /**
     * Maps each application listener to the adapter registered with the internal session, so that
     * removal can find and unregister that same adapter object.
     */
    private final Map<Listener, InternalSession.InternalSessionListener> listeners = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param sessionDependencies the session's container
     * @param internalSession the internal session
     */
    public SessionImpl(PicoContainer sessionDependencies, InternalSession internalSession) {
        this.sessionDependencies = sessionDependencies;
        this.internalSession = internalSession;
    }

    @Override
    public SessionId getSessionId() {
        return internalSession.getSessionId();
    }

    @Override
    public String getPrincipal() {
        return internalSession.getPrincipal();
    }

    @Override
    public SessionAttributes getAttributes() {
        return sessionDependencies.getComponent(SessionAttributes.class);
    }

    @Override
    public State getState() {
        return internalSession.getState();
    }

    @Override
    public void close() {
        internalSession.close();
    }

    @Override
    public <T extends Feature> T feature(Class<T> featureClazz) {
        Objects.requireNonNull(featureClazz, "featureClazz is null");
        // The container is asked by class on every call. A class it has no component for gives
        // IllegalArgumentException rather than null.
        final T feature = sessionDependencies.getComponent(featureClazz);
        if (feature == null) {
            throw new IllegalArgumentException("Unknown feature " + featureClazz.getName());
        }
        return feature;
    }

    @Override
    public void addListener(Listener listener) {
        Objects.requireNonNull(listener, "listener is null");
        final InternalSession.InternalSessionListener adapter =
            (session, oldState, newState) -> listener.onSessionStateChanged(this, oldState, newState);
        // putIfAbsent makes adding the same listener twice a no-op, so the listener is notified
        // once per change and a single remove undoes it. The adapter built for the duplicate is
        // dropped.
        if (listeners.putIfAbsent(listener, adapter) == null) {
            internalSession.addListener(adapter);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        final InternalSession.InternalSessionListener adapter = listeners.remove(listener);
        if (adapter != null) {
            internalSession.removeListener(adapter);
        }
    }

    @Override
    public CompletableFuture<SessionLock> lock(String name) {
        // The one-argument form uses the scope that releases the lock when the session is lost.
        return lock(name, SessionLockScope.UNLOCK_ON_SESSION_LOSS);
    }

    @Override
    public CompletableFuture<SessionLock> lock(String name, SessionLockScope scope) {
        // A null name or scope throws NullPointerException before ClientSessionLocks.lock is
        // called, so no lock request is made.
        return sessionDependencies.getComponent(ClientSessionLocks.class).lock(
            Objects.requireNonNull(name, "name is null"),
            Objects.requireNonNull(scope, "scope is null"));
    }

    @Override
    public String toString() {
        return "Session " + internalSession.getSessionId() + " " + getState();
    }
}
